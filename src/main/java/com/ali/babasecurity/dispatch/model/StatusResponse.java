/*
 * Adds an integer status to the base response, 0 until set.
 */
package com.ali.babasecurity.dispatch.model;

public class StatusResponse extends ResponseBase {
    
    public int status = 0;
}
