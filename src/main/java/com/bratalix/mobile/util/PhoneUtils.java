/*
 * Static helpers that read device identity, connectivity and screen size from Android system
 * services, keeping no state between calls. getMacAddress falls back to getDeviceId when Wi-Fi
 * info or its MAC is null, and getDeviceId falls back in turn to the ANDROID_ID secure setting. So
 * a MAC request can return a telephony ID or ANDROID_ID instead.
 */
package com.bratalix.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.andruby.logutils.FLog;

public class PhoneUtils {
	/**
	 * 获取mac
	 * @param mContext
	 * @return
	 */
	public static String getMacAddress(Context mContext) {
		String macAddress = "";
		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Both the WifiInfo and its MAC are checked; if either is null the result is not a MAC but
		// whatever getDeviceId yields.
		if (info != null && info.getMacAddress() != null) {
			macAddress = info.getMacAddress();
		} else {
			FLog.i("log", "info.getMacAddress() is null");
			macAddress = getDeviceId(mContext);
		}
		return macAddress;
	}
	
	/**
	 * 网络是否可用
	 * @param mContext
	 * @return
	 */
    public static boolean isNetworkAvailable(Context mContext) {
        boolean flag=false;
        ConnectivityManager cwjManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so the flag stays
        // false in that case.
        NetworkInfo netWorkInfo = cwjManager.getActiveNetworkInfo();
        if (netWorkInfo != null)
            flag=netWorkInfo.isAvailable();
        	return flag;
    }
    
    /**
     * 获取DeviceId
     * @param mContext
     * @return
     */
	public static String getDeviceId(Context mContext) {
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		// A null telephony ID drops through to ANDROID_ID, so callers get the secure-settings ID
		// instead.
		if (deviceId != null) {
			return deviceId;
		}
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 获取IMSI
	 * @param mContext
	 * @return
	 */
	public static String getImsi(Context mContext) {
		TelephonyManager mTm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = mTm.getSubscriberId();
        // A null subscriber ID is turned into "" so callers never receive null from this method.
        if(imsi == null){
        	imsi = "";
        }
		return imsi;
	}
	
	/**
	 * 获取手机分辨率
	 * @param mContext
	 * @return
	 */
	public static String getResolution(Context mContext){
		WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int width = mWindowManager.getDefaultDisplay().getWidth();
		int height = mWindowManager.getDefaultDisplay().getHeight();
		// Formats width and height as "w*h", e.g. a 1080 by 1920 display gives "1080*1920".
		return width + "*" + height;
	}
}
