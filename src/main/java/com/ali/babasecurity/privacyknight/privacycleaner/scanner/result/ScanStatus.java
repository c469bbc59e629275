/*
 * Carries the integer code that picks which browser data a scan reads; 0 by default.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.scanner.result;

public final class ScanStatus {
    public int code = 0;
}
