/*
 * Supplies device id, app version and user id from a Context, and an app key.
 */
package com.taobao.tao.log;

import android.content.Context;

public interface LogInfoProvider {

    public String getDeviceId(Context context);
    
    public String getAppVersion(Context context);
    
    public String getUserId(Context context);

    public String getAppKey();
}
