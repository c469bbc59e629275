/*
 * Base for requests: keeps the Context, optional Handler and ResultCallback that tasks use to
 * deliver results.
 */
package com.ali.babasecurity.dispatch;

import android.content.Context;
import android.os.Handler;

public abstract class RequestTask {
    Context context = null;
    /**
     * Takes a sequence number from IdGenerator, not a clock time.
     */
    private long startTime = IdGenerator.next();
    protected Handler handler = null;
    public ResultCallback callback = null;

    public interface ResultCallback {
        void onSuccess(TaskResult result);

        void onFailure(TaskResult.ErrorInfo error);
    }

    public RequestTask(Context context) {
        this.context = context;
    }

    /**
     * false selects HttpTask's "ec" reply check; a subclass returning true gets the "ret" check.
     */
    public boolean isEnabled() {
        return false;
    }
}
