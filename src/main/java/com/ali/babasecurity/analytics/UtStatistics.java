/*
 * Implements the analytics contract on the UT analytics SDK by turning each call into a Message
 * for one background HandlerThread. start() must run first: until it creates the handler,
 * onResume, onEvent and onPause only log a warning and drop the call. handleMessage runs each
 * message on that one thread, so currentPage, referPage and the resume/pause timestamps are read
 * and written only there. Init configures the SDK and begins a heartbeat event that re-posts
 * itself. A pause that matches the current page produces a page hit with its duration and
 * referring page.
 */
package com.ali.babasecurity.analytics;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.util.DeviceUtils;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders.UTCustomHitBuilder;
import com.ut.mini.UTHitBuilders.UTPageHitBuilder;
import com.ut.mini.UTTracker;
import com.ut.mini.core.sign.UTSecuritySDKRequestAuthentication;

import java.util.HashMap;
import java.util.Map;

public final class UtStatistics implements Handler.Callback, StatisticsApi {

    private final Application application;
    /**
     * Wall-clock millis of the last accepted resume; the pause case subtracts it to get time on
     * page.
     */
    private long lastResumeTime = 0;
    /**
     * Empty string means no page is open; the pause case calls equals on it, so it must not become
     * null.
     */
    private String currentPage = "";
    /**
     * Page most recently paused, sent as the referrer of the next page hit; cleared when a resume
     * comes more than 60 s after the last pause.
     */
    private String referPage = null;
    private long lastPauseTime = 0;

    /**
     * Assigned under the lock in start and read without it in handleMessage, hence volatile.
     */
    private volatile Handler handler;

    public UtStatistics(Application application) {
        this.application = application;
    }

    @Override
    public final void start() {
        // Synchronized so concurrent start calls create only one thread; a later call reuses the
        // handler but posts MSG_INIT again, and each init begins its own repeating MSG_REMAIN
        // chain.
        synchronized (this) {
            Handler h = this.handler;
            if (h == null) {
                HandlerThread thread = new HandlerThread("Statistic");
                thread.start();
                this.handler = h = new Handler(thread.getLooper(), this);
                LogUtil.warn("DefaultStatistic", "init, start looper");
            }
            h.obtainMessage(MSG_INIT).sendToTarget();
        }
    }

    @Override
    public final void onResume(String pageName) {
        synchronized (this) {
            // Used only to log how long queuing took.
            long start = System.currentTimeMillis();
            Handler h = this.handler;
            if (h == null) {
                LogUtil.warn("DefaultStatistic", "handler is null, onResume:"
                        + pageName);
            } else {
                Message msg = h.obtainMessage(MSG_RESUME);
                // The page name travels in the message Bundle under "pageName", the key the
                // handler reads back.
                Bundle data = obtainBundle(msg);
                data.putString("pageName", pageName);
                h.sendMessage(msg);
                LogUtil.debug("DefaultStatistic", "onResume:"
                        + pageName
                        + " [elapse]:"
                        + (System.currentTimeMillis() - start));
            }
        }
    }

    @Override
    public final void onEvent(String eventName, Map<String, String> params) {
        synchronized (this) {
            long start = System.currentTimeMillis();
            Handler h = this.handler;
            if (h == null) {
                LogUtil.warn("DefaultStatistic", "handler is null, onEvent:"
                        + eventName);
            } else {
                Message msg = h.obtainMessage(MSG_EVENT);
                Bundle data = obtainBundle(msg);
                data.putString("eventName", eventName);
                if (params != null) {
                    try {
                        // Copies params into a HashMap so the Bundle holds a Serializable snapshot
                        // that later changes to the caller's map don't reach; if this fails the
                        // event is still sent, without properties.
                        data.putSerializable("map", new HashMap(params));
                    } catch (Exception e) {
                        LogUtil.warn("DefaultStatistic", e.toString());
                    }
                }
                h.sendMessage(msg);
                LogUtil.debug("DefaultStatistic", "onEvent:"
                        + eventName
                        + " [elapse]:"
                        + (System.currentTimeMillis() - start));
            }
        }
    }

    @Override
    public final void onPause(String pageName) {
        synchronized (this) {
            long start = System.currentTimeMillis();
            Handler h = this.handler;
            if (h == null) {
                LogUtil.warn("DefaultStatistic", "handler is null, onPause:"
                        + pageName);
            } else {
                Message msg = h.obtainMessage(MSG_PAUSE);
                Bundle data = obtainBundle(msg);
                data.putString("pageName", pageName);
                h.sendMessage(msg);
                LogUtil.debug("DefaultStatistic", "onPause:"
                        + pageName
                        + " [elapse]:"
                        + (System.currentTimeMillis() - start));
            }
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean result = true;
        // Non-null here, since messages arrive only through the handler that start creates.
        final Handler h = this.handler;
        switch (msg.what) {
            case MSG_INIT: {
                LogUtil.debug("DefaultStatistic", "doInit");
                
                Application application = this.application;
                {
                    UTAnalytics instace = UTAnalytics.getInstance();
                    
                    instace.setContext(application);
                    
                    instace.setAppApplicationInstance(application);
                    instace.setChannel(DeviceUtils.getChannel(this.application));
                    instace.turnOffCrashHandler();

                    instace.setRequestAuthentication(new UTSecuritySDKRequestAuthentication(AppConfig.instance.getIdentifier()));
                    
                    if (DeviceUtils.getEnvironment(application) == 2) {
                        instace.turnOnDebug();
                    }
                }
                
                // Heartbeat starts only after the SDK is configured, because MSG_REMAIN sends
                // through the default tracker.
                h.sendEmptyMessage(MSG_REMAIN);                
                break;
            }
            case MSG_EVENT: {
                String eventName = msg.getData().getString("eventName");
                // Read as Object and type-checked, so a missing map leaves map null and the event
                // goes out with no properties.
                Object mapExtra = msg.getData().get("map");
                Map map = null;
                if (mapExtra instanceof Map) {
                    map = (Map) mapExtra;
                }

                UTCustomHitBuilder eventBuilder = new UTCustomHitBuilder(
                        eventName);

                // Properties are attached only when a map arrived and DeviceUtils allows the
                // region; otherwise just the event name is sent.
                if (map != null  && DeviceUtils.isRegionAllowed(application)) {
                    eventBuilder.setProperties(map);
                    LogUtil.debug("DefaultStatistic", "doEvent : " + eventName
                            + " param : " + map.toString());
                } else {
                    LogUtil.debug("DefaultStatistic", "doEvent : " + eventName
                            + " param : " + null);
                }

                UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();

                tracker.send(eventBuilder.build());
                break;
            }
            case MSG_RESUME:
                LogUtil.debug("DefaultStatistic", "doResume:" + msg);
                String pn = msg.getData().getString("pageName");
                // A null or empty name is ignored, leaving the previous page state as it was.
                if (!TextUtils.isEmpty(pn)) {
                    currentPage = pn;
                    lastResumeTime = System.currentTimeMillis();
                    // Example: pause at t=0 and resume at t=90 000 ms gives 90 000 > 60 000, so
                    // the next hit has no referrer; resuming at t=30 000 keeps it. lastPauseTime
                    // starts at 0, so the first resume always clears referPage.
                    if (System.currentTimeMillis() - lastPauseTime > 60000) {
                        referPage = null;
                    }
                }
                break;
            case MSG_PAUSE:
                LogUtil.debug("DefaultStatistic", "doPause:" + msg);
                pn = msg.getData().getString("pageName");
                // A pause whose name differs from currentPage is ignored; after a reported pause
                // currentPage is reset to empty, so a second pause for the same page no longer
                // matches.
                if (currentPage.equals(pn)) {
                    lastPauseTime = System.currentTimeMillis();
                    UTPageHitBuilder pageBuilder = new UTPageHitBuilder(pn);
                    // Example: resume at 1 000 ms and pause at 4 500 ms gives a duration of 3 500
                    // ms.
                    pageBuilder.setDurationOnPage(System.currentTimeMillis()
                            - lastResumeTime);
                    pageBuilder.setReferPage(referPage);

                    UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
                    tracker.send(pageBuilder.build());

                    // The page just left becomes the referrer of the next page hit.
                    referPage = currentPage;
                    currentPage = "";
                }
                break;
            case MSG_REMAIN:
                LogUtil.debug("DefaultStatistic", "doRemain");
                // Sends a fixed-name custom event, then re-queues MSG_REMAIN on the same handler,
                // so the chain keeps going while the looper runs; 3600000*2 is 7 200 000 ms and
                // fits in an int.
                UTCustomHitBuilder eventBuilder = new UTCustomHitBuilder(
                        "dummy_event");

                UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
                tracker.send(eventBuilder.build());

                // repeats itself every two hours
                h.sendEmptyMessageDelayed(MSG_REMAIN, 3600000*2);
                break;
            case MSG_DUMMY_SESSION:
                LogUtil.debug("DefaultStatistic", "doDummySession");
                // Sends a 10 000 ms placeholder page hit with no referrer, only while a page is
                // open and the last pause was more than 60 s ago.
                if (!TextUtils.isEmpty(currentPage)) {
                    if (System.currentTimeMillis() - lastPauseTime > 60000) {
                        UTPageHitBuilder pageBuilder = new UTPageHitBuilder("dummy_page");
                        
                        pageBuilder.setDurationOnPage(10*1000);

                        pageBuilder.setReferPage(null);

                        UTTracker tr = UTAnalytics.getInstance().getDefaultTracker();
                        tr.send(pageBuilder.build());
                    }
                }
                break;
            default:
                // Returning false lets Handler fall through to its own handleMessage for unknown
                // codes.
                result = false;
        }

        return result;
    }

    /**
     * handleMessage switches on msg.what, so each code must stay distinct.
     */
    private final static int MSG_INIT = 1;
    private final static int MSG_EVENT = 2;
    private final static int MSG_RESUME = 3;
    private final static int MSG_PAUSE = 4;
    private final static int MSG_DUMMY_SESSION = 5;
    private final static int MSG_REMAIN = 6;

    /**
     * Returns the message's Bundle, creating and attaching one if getData yields null, so callers
     * can write into it in place.
     */
    private static final Bundle obtainBundle(Message msg) {
        Bundle data = msg.getData();
        if (data == null) {
            data = new Bundle();
            msg.setData(data);
        }
        return data;
    }
}
