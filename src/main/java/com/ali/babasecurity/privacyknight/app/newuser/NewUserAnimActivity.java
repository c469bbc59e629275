/*
 * Plays the first-run privacy scan animation and then moves on to MainActivity. While resumed, the
 * activity listens to the shared NewUserDataLoader. When the data is ready it counts the issue
 * categories found and lets a tap on the scan view skip ahead. On the UI thread it then shows the
 * count on the scan view after two seconds, logs it as an analytics event, and leaves 300 ms after
 * the scan view's animation ends. Each exit path starts MainActivity and finishes this activity,
 * and a non-zero count adds a fade transition.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.widget.PrivacyScanView;

import java.util.HashMap;

public class NewUserAnimActivity extends BaseActivity
        implements NewUserDataLoader.DataReadyListener {
    /**
     * Written by onDataReady and read when the click, delayed and animation callbacks run, so each
     * of them uses the latest count, not the one from when it was created.
     */
    int issueCount = 0;
    PrivacyScanView scanView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa);

        scanView = (PrivacyScanView) findViewById(R.id.dr);
        // Starts the scanning animation at once, before any data has arrived.
        scanView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the listener stops data callbacks from reaching this activity while it is
        // paused.
        NewUserDataLoader.InstanceHolder.instance.setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NewUserDataLoader.InstanceHolder.instance.setListener(this);
        // The listener is set before this call, so a readiness report made from it reaches this
        // activity.
        NewUserDataLoader.InstanceHolder.instance.notifyIfReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * One issue is counted per result category, giving 0 to 3. issueCount is recounted from 0 on
     * every call, so a later reload does not add onto the first total.
     */
    @Override
    public void onDataReady() {
        issueCount = 0;
        // 看有没有各种结果
        if (NewUserDataLoader.InstanceHolder.instance.hasUnlockedApps()) {
            issueCount++;
        }

        if (NewUserDataLoader.InstanceHolder.instance.hasImages()) {
            issueCount++;
        }

        if (NewUserDataLoader.InstanceHolder.instance.hasVideos()) {
            issueCount++;
        }
        // A tap leaves at once without waiting for the animation, and no click listener is set
        // here until the data is ready.
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Zero issues uses the default transition; otherwise the fade_in and R.anim.m
                    // pair is applied right after startActivity.
                    if(issueCount == 0){
                        Intent intent = new Intent(NewUserAnimActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }else {
                        Intent intent = new Intent();
                        intent.setClass(NewUserAnimActivity.this, MainActivity.class);
                        startActivity(intent);
                        // 启动过渡动画
                        overridePendingTransition(android.R.anim.fade_in, R.anim.m);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Runs the UI work on the main thread, since nothing here fixes which thread calls
        // onDataReady.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (issueCount < 0) {
                    try {
                        if(issueCount == 0){
                            Intent intent = new Intent();
                            intent.setClass(NewUserAnimActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }else {
                            Intent intent = new Intent();
                            intent.setClass(NewUserAnimActivity.this, MainActivity.class);
                            startActivity(intent);
                            // 启动过渡动画
                            overridePendingTransition(android.R.anim.fade_in, R.anim.m);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // reflect the data in 2s
                scanView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanView.setStage(issueCount);
                    }
                }, 2000);

                HashMap<String, String> params = new HashMap<>(1);
                // The count goes out as a string under privacy_issue_count with the
                // show_scan_result event.
                params.put("privacy_issue_count", String.valueOf(issueCount));
                StatisticsFacade.trackEvent("show_scan_result", params);

                // This replaces any earlier animation listener on the scan view, and only the end
                // callback acts.
                scanView.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // redirect to Main Activity

                        scanView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(issueCount == 0){
                                        Intent intent = new Intent(NewUserAnimActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else {
                                        Intent intent = new Intent();
                                        intent.setClass(NewUserAnimActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        // 启动过渡动画
                                        overridePendingTransition(android.R.anim.fade_in, R.anim.m);
                                        finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 300);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }
}
