/*
 * Polls a configurable list of URLs with HEAD requests on a background thread and publishes
 * connectivity to RGInternetConnectionUtil. start creates the single shared instance, copies the
 * config into it and launches one thread. That thread's loop checks, picks a sleep interval and
 * sleeps until the running flag clears. Connectivity is true when any URL answers with a status
 * not in the configured invalid list, and the status is pushed when it changes and on every failed
 * check. stop clears the flag and the instance; the loop notices only after its current sleep.
 */
package com.veldatro.plugins.internetcheck;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Responsible for checking the internet connectivity in a separate thread.
 * This class implements a singleton pattern to ensure only one instance of the thread is running at any given time.
 *
 * It periodically checks the connectivity by sending requests to a set of URLs specified in the configuration.
 * The interval between checks can be adjusted dynamically based on the current connectivity status.
 */
class RGInternetCheckThread {
	private static RGInternetCheckThread _instance; // Singleton instance of the thread
	private String[] urlArray; // Array of URLs to check for connectivity
	private long updateIntervalInMillis; // Interval between checks in milliseconds
	private long updateIntervalInMillisIfNotReachable; // Interval between checks if not connected, in milliseconds
	private List<Integer> invalidStatusCodeList; // List of HTTP status codes considered invalid

	private int timeoutInMillis; // Connection timeout in milliseconds
	/**
	 * Volatile because stop() writes it from the caller's thread while the loop reads it on the
	 * checking thread.
	 */
	private volatile boolean isThreadRunning; // Flag indicating if the thread is running

	private long updateTimeInterval; // Dynamically adjusted update interval
	private long updateTimeIncrement; // Dynamic increment for the update interval

	/**
	 * Static, so the value survives stop() and a later start() until the next check overwrites it.
	 */
	private static boolean isInternetAvailable; // Current internet connectivity status
	private static boolean lastInternetStatus; // Last internet connectivity status

	// Private constructor for singleton pattern
	private RGInternetCheckThread() {
		Log.d("Log","Called");
	}

	// Create a new instance if none exists
	private static void createInstance() {
		if (_instance == null) {
			_instance = new RGInternetCheckThread();
		}
	}

	// Start the thread for internet connectivity checks
	private void startThread() {
		try {
			new Thread(getRunnable()).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Define the main runnable logic for the thread
	private Runnable getRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// Set here rather than in start(), so isAlreadyRunning reports true only once the
				// thread has actually begun.
				isThreadRunning = true;
				while (isThreadRunning) {
					try {
						checkInternetInThread(); // Perform internet check
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Update the interval between checks based on connectivity status
					updateTimeInterval = isInternetAvailable ? updateIntervalInMillis + updateTimeIncrement : updateIntervalInMillisIfNotReachable;

					// Increment update time while connected and the interval is within limits
					updateTimeIncrement = isInternetAvailable && (updateTimeInterval <= 20000) ? updateTimeIncrement + 500 : 0;

					// Worked example with updateIntervalInMillis 5000 while connected: sleeps run
					// 5000, 5500, 6000 and so on up to 20500. Then the computed interval exceeds
					// 20000, the increment resets to 0, and the next sleep is 5000 again. While
					// disconnected, the unreachable interval is used and the increment stays 0.
					try {
						// Log interval details
						RGInternetConnectionUtil.printLog("RGInternetCheckThread()->>updateTimeIntervals: " + updateTimeInterval + ", isConnected: " + isInternetAvailable);

						// Pause execution based on the update interval
						Thread.sleep(updateTimeInterval);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached only after stop() clears the flag. Interrupted sleeps are caught and the
				// loop carries on.
				isThreadRunning = false;
			}
		};
	}

	// Execute internet connectivity check on the checking thread, so the next interval uses its result
	private void checkInternetInThread() {
		// With no URL list configured, the check is skipped and the previous status stands.
		if (urlArray == null) return;
		try {
			boolean isConnected = false;
			// Check each URL in the list for connectivity
			for (int i= 0; i< urlArray.length; i++) {
				try {
					isConnected = isInternetConnected(urlArray[i], timeoutInMillis);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// URLs are tried in order and the first success ends the loop. A failure leaves
				// isConnected false and moves on to the next URL.
				if (isConnected) break; // Exit loop if connectivity is found
			}

			isInternetAvailable = isConnected;

			// Check if connectivity status has changed
			boolean internetStatusChanged = lastInternetStatus != isInternetAvailable;
			// Reports on every change and also on every failed check, so a disconnected state is
			// pushed each cycle while a steady connected state is not.
			if (internetStatusChanged || !isInternetAvailable) {
				lastInternetStatus = isConnected;

				// Notify the status change if applicable
				RGInternetConnectionUtil.updateInternetStatus(isInternetAvailable);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Check if the internet is connected by sending a HEAD request to a URL
	private boolean isInternetConnected(String testUrl, int timeOut) {
		try {
			long startTime = System.currentTimeMillis();

			// Configure the connection settings
			URL url = new URL(testUrl);
			HttpURLConnection connectionHead = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so a 302 reply is judged as 302 against the invalid list
			// rather than by its target.
			connectionHead.setInstanceFollowRedirects(false);
			connectionHead.setConnectTimeout(timeOut);
			connectionHead.setReadTimeout(timeOut);
			connectionHead.setRequestMethod("HEAD");
			connectionHead.connect();

			// Check the response code for validity
			 boolean isValid = !isHttpCodeInvalid(connectionHead.getResponseCode());

			// Calculate response time
			float timeTakenInSec =  (System.currentTimeMillis() - startTime)/1000.0f;

			// Log the result of the connectivity check
			RGInternetConnectionUtil.printLog("RGInternetCheckThread.isInternetConnected()->>TimeTakenInSec: " + timeTakenInSec + ", StatusCode: "+ connectionHead.getResponseCode()+ ", Url: " + testUrl );
			connectionHead.disconnect();
			return isValid;

		} catch (Exception e) {
			e.printStackTrace();
		}
		catch (Error e){
			e.printStackTrace();
		}
		// Any exception or Error, including a connect or read timeout, yields false.
		return false;
	}

	// Check if an HTTP status code is invalid
	private boolean isHttpCodeInvalid(int code){
		// With no list configured every status counts as valid, so any reply at all means
		// connected.
		if(invalidStatusCodeList != null) {
			return this.invalidStatusCodeList.contains(code);
		}
		else
			return false;
	}

	// Start the internet check thread with the provided configuration
	public static void start(RGInternetCheckConfig config) {
		if (isAlreadyRunning()) {
			RGInternetConnectionUtil.printLog("RGInternetCheckThread.start()->>Already Running");
			return;
		}
		createInstance();
		// Config goes in before the thread starts, so the first loop iteration already sees the
		// URLs and timeouts.
		updateConfigData(config);
		_instance.startThread();
	}

	// Update the configuration data for the thread
	public static void updateConfigData(RGInternetCheckConfig config){
		// Can be called while running; the new values take effect from the next loop iteration.
		// Resetting the interval and increment restarts the growth from the base interval. Before
		// start() it only logs.
		RGInternetConnectionUtil.printLog("RGInternetCheckThread()->>updateConfigData: " + config.toString());
		if(_instance != null) {
			_instance.urlArray = config.getUrlArray();
			// Seconds to milliseconds; for example, 5 becomes 5000.
			_instance.updateIntervalInMillis = config.getUpdateIntervalInSec() * 1000;
			_instance.updateIntervalInMillisIfNotReachable = config.getUpdateIntervalInSecIfNotReachable() * 1000;

			_instance.timeoutInMillis = config.getTimeOutInSec() * 1000;
			_instance.invalidStatusCodeList = config.invalidStatusCodeList;

			_instance.updateTimeInterval = 0L;
			_instance.updateTimeIncrement = 0L;
		}
	}

	// Stop the internet check thread and reset the instance
	public static void stop() {
		try {
			if(_instance != null){
				_instance.isThreadRunning = false;
				// Dropping the instance lets the next start() build a fresh one, while the old
				// thread finishes its current sleep and exits.
				_instance = null;
			}
			else
				RGInternetConnectionUtil.printLog("RGInternetCheckThread.stop()->>instance is null");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Check if the thread is already running
	public static boolean isAlreadyRunning() {
		return (_instance != null && _instance.isThreadRunning);
	}

	// Get the current internet connectivity status
	public static boolean isInternetConnected() {
		// Last result written by the checking thread; false until a check reports a connection.
		return isInternetAvailable;
	}
}
