/*
 * Reports the device's connectivity through ConnectivityManager's active network: a coarse label
 * for its kind, whether any network is available, and whether it is a connected Wi-Fi link, plus
 * the address of a non-loopback network interface. The methods are independent and keep no state.
 * A null context yields "no" or false.
 */
package com.ali.babasecurity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 网络工具类
 */
public final class NetworkUtils {
	/**
	 * 获取网络类型
	 * <p/>
	 * "WIFI"：wifi网络；"2G"：2G网络；"3G"：3G网络；"4G"：4G网络；"no"：无网络；</>
	 *
	 * @return 网络类型
	 */
	public static String getNetworkType(Context context) {
		// 网络类型
		String strNetworkType = "no";
		if (context == null) {
			strNetworkType = "no";
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				strNetworkType = "no";
			} else {
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetInfo == null) {
					strNetworkType = "no";
				} else {
					// Only a connected mobile network is classified, by its radio subtype from
					// TelephonyManager; e.g. NETWORK_TYPE_LTE gives "4G", EDGE "2G" and HSPA "3G".
					// A subtype in none of the lists, a network type other than mobile or Wi-Fi,
					// or a state other than CONNECTED all leave the label at "no" even when some
					// network is up.
					if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED
							&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						TelephonyManager telephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						int nSubType = telephonyManager.getNetworkType();
						if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
								|| nSubType == TelephonyManager.NETWORK_TYPE_CDMA
								|| nSubType == TelephonyManager.NETWORK_TYPE_EDGE
								|| nSubType == TelephonyManager.NETWORK_TYPE_1xRTT
								|| nSubType == TelephonyManager.NETWORK_TYPE_IDEN) {
							strNetworkType = "2G";
						} else if (nSubType == TelephonyManager.NETWORK_TYPE_HSPAP
								|| nSubType == TelephonyManager.NETWORK_TYPE_UMTS
								|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
								|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
								|| nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
								|| nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
								|| nSubType == TelephonyManager.NETWORK_TYPE_HSPA
								|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B || nSubType == TelephonyManager.NETWORK_TYPE_EHRPD) {
							// 3G   联通的3G为UMTS或HSDPA 电信的3G为EVDO
							strNetworkType = "3G";
						} else if (nSubType == TelephonyManager.NETWORK_TYPE_LTE) {
							strNetworkType = "4G";
						}
					} else if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED
							&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						strNetworkType = "WIFI";
					}
				}
			}
		}
		return strNetworkType;
	}

	/**
	 * 获取本机的非回环网络地址
	 *
	 * @return 最后找到的非回环IP地址，没有则为空串
	 */
	public static String getLocalIpAddress() {
		// Every non-loopback address on every interface overwrites hostIP, so the result is the
		// last one enumerated, which may be IPv4 or IPv6; link-local addresses are not filtered
		// out.
		String hostIP = "";
		try {
			Enumeration nis = NetworkInterface.getNetworkInterfaces();
			InetAddress ia = null;
            /* Query each network interface */
			while (nis.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) nis.nextElement();
				Enumeration enumeration = ni.getInetAddresses();
				while (enumeration.hasMoreElements()) {
					ia = (InetAddress) enumeration.nextElement();
					if (ia.isLoopbackAddress() == false)
						hostIP = ia.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return hostIP;
	}


	/**
	 * 网络连接状态
	 *
	 * @param context 上下文
	 * @return true为网络连接正常，否则为异常
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm;
		NetworkInfo info;
		if (context != null) {
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = cm.getActiveNetworkInfo();
			// Tests isAvailable, not the CONNECTED state used by isWifiConnected and
			// getNetworkType, so this check and those can disagree for the same network.
			return info != null && info.isAvailable();
		}
		return false;
	}

	/**
	 * 是否连接到wifi
	 *
	 * @param context 上下文
	 * @return 是否连接到wifi
	 */
	public static boolean isWifiConnected(Context context) {
		boolean isWiFiNetwork = false;
		if (context == null) {
			isWiFiNetwork = false;
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				isWiFiNetwork = false;
			} else {
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetInfo == null) {
					isWiFiNetwork = false;
				} else {
					// True only when the active network is Wi-Fi and CONNECTED; a Wi-Fi link that
					// is not the active network does not count.
					if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED
							&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						isWiFiNetwork = true;
					} else {
						isWiFiNetwork = false;
					}
				}
			}
		}
		return isWiFiNetwork;
	}
}
