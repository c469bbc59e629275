/*
 * Shared upload settings whose enabled flag gates two checks. isNetworkAllowed matches the current
 * network against allowedNetworks, and isTimeAllowed turns enabled back on once expireTime has
 * passed.
 */
package com.taobao.tao.log.upload;

import android.content.Context;
import android.util.Log;

import com.taobao.tao.log.LogInitializer;
import com.taobao.tao.log.LogUtils;

import java.util.Map;

public class UploadConfig {
	
	private static final String TAG = UploadConfig.class.getSimpleName();
	private static UploadConfig INSTANCE = new UploadConfig();	

	public Map<String, String> params;

	public long startTime = -1;
	public long expireTime = -1;
	public long lastUploadTime = -1;
	
	public int  maxFileCount = 30;
	public int  maxRetries = 30;
	public int  maxRecords = 200;
	
	public Map<String,Integer> limits;
	public int         threadCount = 1;
	public String []   allowedNetworks;

	
	public boolean	   enabled       = true;
	
	
	public static UploadConfig getInstance() {
		return INSTANCE;
	}

    /**
     * Restores only the switches and times; counts, limits, params and threadCount keep their
     * values.
     */
    public final void reset(){
    	allowedNetworks = null;
    	enabled = true;
    	expireTime = -1;
    	lastUploadTime = -1;
    }
    
    
    /**
     * Returns false while enabled is true. Otherwise a configured list must contain the network
     * type, ignoring case, and with no list every network passes. A null context gives a null
     * type, which matches no listed entry.
     */
    public final boolean isNetworkAllowed(){
    	if(enabled){
    		return false;
    	}
		Context context = LogInitializer.getContext();
		
		String networkType = null;
		if(context==null){
			networkType = null;
		}else{
			networkType =  LogUtils.getNetworkType(context);
		}
    	
    	if(this.allowedNetworks!=null&&this.allowedNetworks.length>0){
    		for(String net:allowedNetworks){
    			if(net.equalsIgnoreCase(networkType))
    				return true;
    		}
    		return false;
    	}else{
    		//未配置网络列表时，任意网络均允许
    		if("WIFI".equals(networkType))
    			return true;
    		else
    			return true;
    	}
    }
    
    /**
     * While disabled, returns false until the clock reaches expireTime, then sets enabled and
     * returns true. For example, an expireTime 5000 ms ahead logs 5000 and returns false.
     */
    public final boolean isTimeAllowed(){
    	if(!enabled){
			long currentTime = System.currentTimeMillis();
			Log.i(TAG, "The remain time is : "+(expireTime-currentTime));
			if(currentTime<expireTime)
				return false;
			else{
				enabled = true;
				return true;
			}
		}else{
			return true;
		}
    }
    
}
