package com.ali.babasecurity.privacyknight.packages;

/**
 * Handed to the notification-lock list's comparator, which sorts by the labels' sort keys
 * (TextKeyUtil) itself; it carries no state of its own.
 */
public final class LabelSortHelper {
}
