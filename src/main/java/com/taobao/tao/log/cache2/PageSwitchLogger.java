/*
 * Logs a "PageSwitch" user-option entry each time an activity stops, naming the stopped activity
 * and the most recently started one. The other lifecycle callbacks do nothing.
 */
package com.taobao.tao.log.cache2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.taobao.tao.log.TLog;

/**
 * 界面跳转时的日志记录
 */
@TargetApi(14)
public final class PageSwitchLogger implements Application.ActivityLifecycleCallbacks {

    private String stoppedPage;
    /**
     * On Android the incoming activity's onStart runs before the outgoing one's onStop, so this
     * usually holds the destination page when onActivityStopped() fires.
     */
    private String startedPage;

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {
        startedPage = activity.getLocalClassName();
    }

    @Override
    public final void onActivityResumed(Activity activity) {

    }

    @Override
    public final void onActivityPaused(Activity activity) {

    }

    @Override
    public final void onActivityStopped(Activity activity) {
        stoppedPage = activity.getLocalClassName();
        // The message reads "<stopped>_pushTo_<started>". Before any start it holds the text
        // "null".
        TLog.userOptionLog("PageSwitch", "navi", null, stoppedPage + "_pushTo_" + startedPage);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {

    }

}
