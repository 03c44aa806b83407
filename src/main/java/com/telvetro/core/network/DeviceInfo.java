/*
 * Turns the app name, app version, device and advertising identifiers and the device model into
 * JSON with Gson, then logs it. The latest string is kept in a static field, which ApiClient's
 * interceptor sends as the Device-Info header. getLastDeviceInfo returns null until logDeviceInfo
 * has run.
 */
package com.telvetro.core.network;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

public class DeviceInfo {
    private static String lastDeviceInfo;
    private final String applicationName;
    private final String applicationVersion;
    private final String deviceIdentifier;
    private final String advertisingIdentifier;
    private final String deviceModel;

	private DeviceInfo(String applicationName, String applicationVersion, String deviceIdentifier, String advertisingIdentifier) {
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
		this.deviceIdentifier = deviceIdentifier;
		this.advertisingIdentifier = advertisingIdentifier;
		// The model comes from Build rather than a parameter, so it always reports the device the
		// app runs on.
		this.deviceModel = Build.MODEL;
	}

    public static void logDeviceInfo(String applicationName, String applicationVersion, String deviceIdentifier, String advertisingIdentifier) {
        String json = new Gson().toJson(new DeviceInfo(applicationName, applicationVersion, deviceIdentifier, advertisingIdentifier));
	    lastDeviceInfo = json;
        Log.d("Device-Info", json);
    }

    public static String getLastDeviceInfo() {
        return lastDeviceInfo;
    }
}
