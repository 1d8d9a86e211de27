/*
 * Bridges Unity and the watcher thread. start parses the JSON config with Gson and hands it on,
 * and stop and isInternetConnected forward to RGInternetCheckThread. updateInternetStatus and
 * printLog are package-private so the package's own code can report statuses and log.
 */
package com.veldatro.plugins.internetcheck;

import com.google.gson.Gson;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;

/**
 * The internet watcher that Unity starts and stops. Each status is sent to Unity as "true" or
 * "false".
 */
public class RGInternetConnectionUtil {

	/**
	 * Starts the watcher with Unity's JSON config; refused, with a log line, while it runs.
	 */
	public static void start(String configJson) {
		// Malformed JSON makes Gson throw before the thread is touched; valid JSON with missing
		// keys leaves those settings at 0 or null.
		RGInternetCheckThread.start(new Gson().fromJson(configJson, RGInternetCheckConfig.class));
	}

	public static void stop() {
		RGInternetCheckThread.stop();
	}

	public static boolean isInternetConnected() {
		return RGInternetCheckThread.isInternetConnected();
	}

	static void updateInternetStatus(boolean isConnected) {
		UnityController.sendMessageToUnity("RGInternetManager", "OnInternetStatusNativeCallback", String.valueOf(isConnected));
	}

	static void printLog(String msg) {
		RGPluginsLog.d("RG_InternetCheck: ", msg);
	}
}
