package com.veldatro.plugins.progressbar.circle;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class ProgressBarCircleManager implements RGDebugTags {

	/**
	 * One view is shared by the whole app; every method below works on it.
	 */
	private static RGProgressBarView progressBarView;

	/**
	 * When progressBar has only one image i.e. rotating circle.
	 *
	 * @param context             The context of the application this progressbar has to live in.
	 * @param imageByteArrRotate  byte data of image that will rotate.
	 */
	public static void setImagesAndLayout(Context context, byte[] imageByteArrRotate) {
		// Only the first call builds the view; images passed in later calls are ignored while it
		// exists.
		if (progressBarView == null) {
			RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "Initializing ProgressBar View Start");
			progressBarView = new ProgressBarCircle(context, imageByteArrRotate, RGProgressBar.getScreenWidth(context), RGProgressBar.getScreenHeight(context));
		}

	}

	/**
	 * Set images and initialize progressBarView.
	 *
	 * @param context             The context of the application this progressbar has to live in.
	 * @param imageByteArrRotate  byte data of images that will rotate.
	 * @param imageByteArrNotRotate  byte data of image that will not rotate.
	 */
	public static void setImagesAndLayout(Context context, byte[] imageByteArrRotate, byte[] imageByteArrNotRotate) {

		if (progressBarView == null) {
			RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "Initializing ProgressBar View Start");
			progressBarView = new ProgressBarCircle(context,imageByteArrRotate, imageByteArrNotRotate, RGProgressBar.getScreenWidth(context), RGProgressBar.getScreenHeight(context));
		}

	}

	public static boolean isImagesAlreadyInitialized() {
		return progressBarView != null;
	}

	public static void showProgressBar(final Context context, final String position, final int padding) {

		if (progressBarView == null) {
			RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "Please set images first");
			return;
		}
		// The view sets the running flag when it starts drawing; hideProgressBar clears it.
		if (progressBarView != null && progressBarView.isProgressBarRunning) {
			RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "Progress Bar is already running");
			return;
		}

		RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "Start Showing Progress bar");
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup group = (ViewGroup) ((Activity) context).getWindow().getDecorView();
				ViewGroup layout = group.findViewById(android.R.id.content);
				//Add view if not added otherwise just resize with landscape or potrait image position
				if (layout.indexOfChild(progressBarView) < 0)
					layout.addView(progressBarView);

				// The content layout's size is used, not the screen size from construction, so an
				// orientation change is picked up.
				progressBarView.resetPosition(position, padding, layout.getWidth(), layout.getHeight());
				progressBarView.drawProgressBar();
			}
		});

	}

	/**
	 * Drawing stops at once, but the view is removed 100 ms later; progressBarView stays set, so
	 * showProgressBar can reuse it.
	 */
	public static void hideProgressBar(Context context) {
		try {
			ViewGroup group = (ViewGroup) ((Activity) context).getWindow().getDecorView();
			if (progressBarView != null) {
				stopProgressBar();
				final ViewGroup layout = group.findViewById(android.R.id.content);
				layout.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A bar shown again within the 100 ms stays.
						if (layout != null && progressBarView != null && !progressBarView.isProgressBarRunning)
							layout.removeView(progressBarView);
					}
				}, 100);
				progressBarView.isProgressBarRunning = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void stopProgressBar() {
		progressBarView.shouldDraw = false;
	}

	private static RGProgressBarView getView(Context context, String position, byte[] imageByteArrRotate, byte[] imageByteArrNotRotate) {
		return new ProgressBarCircle(context, imageByteArrRotate,imageByteArrNotRotate, RGProgressBar.getScreenWidth(context), RGProgressBar.getScreenHeight(context));
	}

	/**
	 * Returns false when images were never set.
	 */
	public static boolean isProgressBarRunning() {
		if (progressBarView != null)
			return progressBarView.isProgressBarRunning;
		else
			return false;
	}

	public static void printLog(String msg) {
		RGPluginsLog.d(TAG,msg);
	}

}
