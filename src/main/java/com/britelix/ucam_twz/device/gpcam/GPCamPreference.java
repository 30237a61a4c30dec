/*
 * Stores camera connection settings in the private SharedPreferences file "gpcam_spfclient"
 * through a process-wide instance. initPreference must run before get, which otherwise returns
 * null. Setters store a null or empty value as "" and commit synchronously, and getters return ""
 * when a key is missing. Wi‑Fi passwords use the SSID itself as the key, in the same file as the
 * fixed keys.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class GPCamPreference {
	private SharedPreferences	mPreference;
	private static GPCamPreference sPreference;
	public static final String SPF_GPWIFI_NAME = "gpcam_wifi_name";
	public static final String SPF_GPWIFI_ADDR = "gpcam_wifi_addr";
	public static final String SPF_GPCAM_VERSION = "gpcam_version";
	public static final String SPF_GPCAM_DEVICEID = "gpcam_deviceid";
	public static final String SPF_GPCAM_LASTDEVICE = "gpcam_lastdevice";
	
	public static GPCamPreference get(){
		return sPreference;
	}
	
	public static void initPreference(Context context){
		// Each call replaces the shared instance, so callers keep whichever one they fetched
		// earlier.
		sPreference = new GPCamPreference(context);
	}

	public GPCamPreference(Context context){
		mPreference = context.getSharedPreferences("gpcam_spfclient", Context.MODE_PRIVATE);
	}

	public String getServerName(){
		return mPreference.getString(SPF_GPWIFI_NAME, "");
	}

	public String getServerAddr(){
		return mPreference.getString(SPF_GPWIFI_ADDR, "");
	}

	public void setServerName(String devname){
		Editor editor = mPreference.edit();	
		// commit writes to disk on the calling thread; its result is ignored.
		editor.putString(SPF_GPWIFI_NAME, TextUtils.isEmpty(devname)?"":devname);
		editor.commit();
	}

	public void setServerAddr(String addr){
		Editor editor = mPreference.edit();
		editor.putString(SPF_GPWIFI_ADDR, TextUtils.isEmpty(addr)?"":addr);
		editor.commit();
	}

	public String getGpCamVersion() {
		return mPreference.getString(SPF_GPCAM_VERSION, "");
	}

	public void setGpCamVersion(String version) {
		String	szVersion = "";
		if ( !TextUtils.isEmpty(version) ) {
			szVersion = version;
		}
		Editor editor = mPreference.edit();
		editor.putString(SPF_GPCAM_VERSION, szVersion);
		editor.commit();
	}

	public String getGpCamDeviceId() {
		return mPreference.getString(SPF_GPCAM_DEVICEID, "");
	}

	public void setGpCamDeviceId(String devId) {
		String	deviceId = "";
		if ( !TextUtils.isEmpty(devId) ) {
			deviceId = devId;
		}
		Editor editor = mPreference.edit();
		editor.putString(SPF_GPCAM_DEVICEID, deviceId);
		editor.commit();
	}

	public String getGpCamLastDevice() {
		return mPreference.getString(SPF_GPCAM_LASTDEVICE, "");
	}

	public void setGpCamLastDevice(String devSSID) {
		String szLastDevice = "";
		if ( !TextUtils.isEmpty(devSSID) ) {
			szLastDevice = devSSID;
		}
		Editor editor = mPreference.edit();
		editor.putString(SPF_GPCAM_LASTDEVICE, szLastDevice);
		editor.commit();
	}

	public void setGpWiFiPassWord(String SSID, String Password){
		// Stores only when both values are non-empty, so this call cannot clear a saved password.
		if ( !TextUtils.isEmpty(SSID) && !TextUtils.isEmpty(Password)) {
			Editor editor = mPreference.edit();
			editor.putString(SSID, Password);
			editor.commit();
		}
	}

	/**
	 * Returns the saved password for this SSID, or a fixed default when none was saved.
	 */
	public String	getGpWiFiPassWord(String SSID) {
		return mPreference.getString(SSID, "12345678");
	}

}
