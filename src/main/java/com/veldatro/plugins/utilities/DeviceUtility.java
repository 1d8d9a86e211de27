/*
 * Returns the running device's Android API level, as Build.VERSION.SDK_INT.
 */
package com.veldatro.plugins.utilities;

import android.os.Build;

public final class DeviceUtility
{
	public static int getDeviceAPILevel()
	{
		return Build.VERSION.SDK_INT;
	}
}
