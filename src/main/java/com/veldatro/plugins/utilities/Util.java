/*
 * Static helpers shared by the plugins. All preference reads and writes go to one private file,
 * with ints under a suffixed key. Writes use apply, so they return before reaching disk while
 * later reads in the process already see them. Each reading method opens a stream, hands it to
 * BitmapFactory or readDataFromInputStream, and closes it in finally through closeStream.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared helpers: preferences, permissions, app settings, toasts, assets, files and streams.
 */
public final class Util implements RGDebugTags
{
	/**
	 * The one preferences file of the library.
	 */
	private static final String PREF_NAME = "rg_plugins_pref";
	/**
	 * Int values are kept under their own keys, so an int and a String stored under one name (a
	 * permission, say) don't overwrite each other.
	 */
	private static final String INT_KEY_SUFFIX = "_int";

	private static SharedPreferences getPref(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns 0 when nothing is stored under the key.
	 */
	public static int getIntFromSharedPref(Context context, String key)
	{
		// Uses the same suffixed key as putIntInSharedPref; e.g. key rg_permission_asked_x is read
		// as rg_permission_asked_x_int.
		return getPref(context).getInt(key + INT_KEY_SUFFIX, 0);
	}

	public static void putIntInSharedPref(Context context, String key, int value)
	{
		// apply queues the disk write in the background and reports no failure.
		getPref(context).edit().putInt(key + INT_KEY_SUFFIX, value).apply();
	}

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public static String getStringFromPref(Context context, String key)
	{
		return getPref(context).getString(key, null);
	}

	public static void putStringInSharedPref(Context context, String key, String value)
	{
		getPref(context).edit().putString(key, value).apply();
	}

	public static boolean isPermissionGranted(Context context, String permission)
	{
		// True only for a permission the app holds now; a denied or never-asked one gives false.
		return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Opens this app's page in the system settings, where the user can grant its permissions.
	 */
	public static void openAppSettings(Context context)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		// NEW_TASK lets this start from a context that is not an activity, such as the
		// application; without it, such a context throws on startActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showToast(Context context, String message, int duration)
	{
		Toast.makeText(context, message, duration).show();
	}

	/**
	 * Returns null when the asset can't be read or decoded.
	 */
	public static Bitmap readBitmapFromAssets(Context context, String fileName)
	{
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(fileName);
			return BitmapFactory.decodeStream(inputStream);
		} catch (IOException e) {
			RGPluginsLog.e(TAG, e);
			return null;
		} finally {
			// Runs after the return value is computed, so the stream is closed on success and on
			// failure. A null stream from a failed open is skipped by closeStream.
			closeStream(inputStream);
		}
	}

	/**
	 * Reads a file of the app's assets folder through the class loader, which sees the app's
	 * package, so no Context is needed. Returns null when it can't be read.
	 */
	public static String readFileFromAsset(String fileName)
	{
		// getResourceAsStream returns null, not an exception, when the entry is absent; the check
		// below turns that into a null result.
		InputStream inputStream = Util.class.getClassLoader().getResourceAsStream("assets/" + fileName);
		try {
			return inputStream != null ? readDataFromInputStream(inputStream) : null;
		} catch (IOException e) {
			RGPluginsLog.e(TAG, e);
			return null;
		} finally {
			closeStream(inputStream);
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text. The caller closes it.
	 */
	public static String readDataFromInputStream(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The 4 KB buffer is refilled each pass, and only bytesRead bytes are copied, since the
		// last read is usually short.
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		// Decoding once at the end rather than per chunk keeps a multibyte UTF-8 character that is
		// split across two reads intact.
		return outputStream.toString("UTF-8");
	}

	/**
	 * Closes the stream if there is one, logging a failure instead of throwing it.
	 */
	public static void closeStream(Closeable stream)
	{
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				RGPluginsLog.e(TAG, e);
			}
		}
	}

	/**
	 * Makes the file's folders and the file itself, if they don't exist yet.
	 */
	public static void createFile(String path) throws IOException
	{
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// Throws IOException if the folder still doesn't exist; for a file that already exists, it
		// returns false and changes nothing.
		file.createNewFile();
	}
}
