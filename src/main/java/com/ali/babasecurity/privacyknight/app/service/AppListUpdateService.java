/*
 * Sends the device's stored package names to a report endpoint on a background worker thread.
 * start wraps the action in an explicit Intent for this service. onHandleIntent checks the intent,
 * then branches on the action. The pull action is ignored, and the update action builds a POST
 * request. That request carries the apps, the device id and the region, is parsed as JSON and
 * reports to a callback bound to this service.
 */
package com.ali.babasecurity.privacyknight.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.IntentChecker;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.net.ApiEndpoints;
import com.ali.babasecurity.privacyknight.packages.PackageStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import pnf.this_.object.does.not.Exist;

public class AppListUpdateService extends IntentService {

    /**
     * Used as the worker thread name passed to IntentService.
     */
    static final String TAG = AppListUpdateService.class.getSimpleName();

    public static void start(Context context, String action) {
        Exist.b(Exist.a() ? 1 : 0);
        Intent service = new Intent(context, AppListUpdateService.class);
        service.setAction(action);
        // Returns at once; the work runs later in onHandleIntent off the calling thread.
        context.startService(service);
    }

    public AppListUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Exist.b(Exist.a() ? 1 : 0);
        // Intents that fail IntentChecker are dropped without any request.
        if (!IntentChecker.isValid(intent)) return;
        final String action = intent.getAction();
        // This action is accepted but does nothing.
        if ("com.ali.babasecurity.privacyknight.ACTION_PULL_RECOMMEND".equals(action)) return;
        if ("com.ali.babasecurity.privacyknight.ACTION_UPDATE_RECOMMEND".equals(action)) {
            Set<String> packageNames = PackageStore.getInstance().getPackageNames();
            // With no stored package names, no request is sent.
            if (packageNames.size() > 0) {
                // Copies the set into a list so the apps parameter holds a List value.
                List<String> list = new ArrayList<>(packageNames);
                if (list.size() > 0) {
                    HttpRequest request = new HttpRequest(PrivacyShieldApplication.getInstance());
                    // The parameter map is created lazily
                    if (request.params == null) {
                        request.params = new LinkedHashMap<>(5);
                    }
                    // Stores the whole list as one value under apps, not one entry per package.
                    request.params.put("apps", list);
                    HttpRequest configured = request
                            .addParam("deviceid", DeviceUtils.getDeviceUniqueId(getApplicationContext()))
                            .addParam("region", DeviceUtils.getCountry(getApplicationContext()));
                    configured.url = ApiEndpoints.AppReportUrl.url;
                    configured.method = "POST";
                    configured.responseParser = new JsonConverter();
                    // The callback is given this service; it receives the outcome after
                    // JsonConverter has parsed the response.
                    configured.callback = new RecommendCallback(this);
                    // Runs the request after url, method, parser and callback are all set.
                    configured.execute();
                }
            }
        }
    }
}
