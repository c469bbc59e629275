package com.ali.babasecurity.dispatch.model;

import a.aa;

public final class DetailedResponse extends StatusResponse {
    
    /**
     * This starts null, so readers must check before use.
     */
    public aa detail = null;
}
