/*
 * Concrete TaskResult that a task fills with either an error or a response, then hands to the
 * request's callback.
 */
package com.ali.babasecurity.dispatch;

import com.ali.babasecurity.dispatch.model.ResponseBase;

public final class CallbackDelivery extends TaskResult {

    /**
     * Keeps the request so notifyCallback can reach its callback.
     */
    protected CallbackDelivery(RequestTask requestTask) {
        this.task = requestTask;
    }

    public final void setError(final ErrorInfo error) {
        this.error = error;
    }

    @Override
    public final ResponseBase getResponse() {
        return this.response;
    }

    public final void setResponse(final ResponseBase response) {
        this.response = response;
    }
}
