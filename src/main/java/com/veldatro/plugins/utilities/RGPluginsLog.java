/*
 * Static logging front end for the plugin. importantLog always writes to logcat at error level.
 * The d, e, v and w helpers write only when the static isDebug flag is true. In that case they
 * also append the line to a file on external storage through writeLogsToFile, which keeps one
 * stream open in a static field.
 */
package com.veldatro.plugins.utilities;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Custom wrapper for reducing number of code lines and for customized logging
 *
 */
public class RGPluginsLog implements RGDebugTags
{
	/**
	 * Public switch read on every gated call; false by default, so the gated helpers do nothing
	 * until it is set.
	 */
	public static boolean isDebug = false;
	private static FileOutputStream fileOutputStream = null;

	/**
	 * Ignores both the tag argument and isDebug: every non-null message goes to logcat as an error
	 * under RGDebugTags.TAG.
	 */
	public static void importantLog(String tag,String message)
	{
		if(message != null)
		Log.e(RGDebugTags.TAG,RGDebugTags.TAG+message);
	}


	public static void d(Object message) {
		d(TAG, message);

	}

	public static void d(String tag, Object message) {
		try {
			if (isDebug && message != null) {
				Log.d(tag, tag + message.toString());
				writeLogsToFile(tag + message.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void e(Object message) {
		try {
			if (isDebug && message != null) {
				Log.e(TAG, TAG + message.toString());
				writeLogsToFile(TAG + message.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void v(Object message) {
		try {
			if (isDebug && message != null) {
				Log.v(TAG, TAG + message.toString());
				writeLogsToFile(TAG + message.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void w(Object message)
	{
		w(TAG,message);
	}

	public static void w(String tag,Object message)
	{
		try {
			if (isDebug && message != null) {
				Log.w(tag, tag + (message.toString()));
				writeLogsToFile(tag + (message.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Logs the exception class and message, writes only the message to the file, then logs the
	 * stack trace cut to its first 200 characters; any exception inside is swallowed.
	 */
	public static void e(String tag,Exception e)
	{
		try {
			if (isDebug) {
				if (e.getMessage() != null) {
					Log.e(tag, tag + e.getClass() + ", " + e.getMessage());
					writeLogsToFile(tag + e.getMessage());
				}
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				Log.e(tag, tag + e.getClass() + ", " + errors.toString().substring(0,200));
			}
		}catch(Exception ex){}
	}

	public static void e(Exception e)
	{
		e(TAG,e);
	}

	public static void e(String tag,String message) {
		try {
			if (isDebug && message != null) {
				Log.e(tag, tag + message);
				writeLogsToFile(tag + message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void e(String message)
	{
		e(TAG,message);
	}

	private static synchronized void writeLogsToFile(String message)
	{
		try{
			// The first write in the process deletes any existing RGLogs/ABDownloaderLogs.txt, so
			// each run starts a fresh file.
			if (fileOutputStream == null) {
				File dir = new File(Environment.getExternalStorageDirectory(), "RGLogs");
				dir.mkdirs();
				File file = new File(dir, "ABDownloaderLogs" + ".txt");
				if (file.exists())
					file.delete();
				file.createNewFile();
				fileOutputStream = new FileOutputStream(file);
			}
			String logs = message+"\n";
			fileOutputStream.write(logs.getBytes());
			fileOutputStream.flush();
		}catch (Exception ex){
			// On any failure the message is lost; only an RG_Errors directory is created.
			File files = new File(Environment.getExternalStorageDirectory(),"RG_Errors");
			files.mkdirs();
		}
	}

}
