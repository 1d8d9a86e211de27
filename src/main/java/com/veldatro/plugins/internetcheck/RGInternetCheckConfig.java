/*
 * Carries the watcher's settings from Unity's JSON to RGInternetCheckThread. There are no setters,
 * so Gson's parse is what fills the fields. Any key missing from the JSON is left at null or 0.
 */
package com.veldatro.plugins.internetcheck;

import java.util.Arrays;
import java.util.List;

/**
 * The watcher's settings, read by Gson from Unity's JSON, e.g.
 * {"urlArray":["https://example.com"],"updateIntervalInSec":5,"updateIntervalInSecIfNotReachable":2,
 * "timeOutInSec":3,"invalidStatusCodeList":[404,500]}
 */
class RGInternetCheckConfig {
	private String[] urlArray;
	private long updateIntervalInSec;
	private long updateIntervalInSecIfNotReachable;
	private int timeOutInSec;
	/**
	 * Package-private with no getter, so code in this package reads it directly. In the test,
	 * listing 503 here makes a 503 answer count as not reachable.
	 */
	List<Integer> invalidStatusCodeList;

	String[] getUrlArray() {
		return urlArray;
	}

	long getUpdateIntervalInSec() {
		return updateIntervalInSec;
	}

	long getUpdateIntervalInSecIfNotReachable() {
		return updateIntervalInSecIfNotReachable;
	}

	int getTimeOutInSec() {
		return timeOutInSec;
	}

	@Override
	public String toString() {
		return "RGInternetCheckConfig{urlArray=" + Arrays.toString(urlArray)
				+ ", updateIntervalInSec=" + updateIntervalInSec
				+ ", updateIntervalInSecIfNotReachable=" + updateIntervalInSecIfNotReachable
				+ ", timeOutInSec=" + timeOutInSec
				+ ", invalidStatusCodeList=" + invalidStatusCodeList + "}";
	}
}
