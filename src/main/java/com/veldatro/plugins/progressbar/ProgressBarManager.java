/*
 * Keeps one shared progress bar view and attaches it to the activity's content view.
 * setImageAndLayoutForFrameProgressBar must run first to build a frame-based view from a
 * comma-separated image list. showProgressBar then adds the view on the UI thread, positions it
 * and starts drawing. hideProgressBar stops drawing and detaches the view after a short delay. The
 * view's running flag guards against a double show and against removing a view that was shown
 * again.
 */
package com.veldatro.plugins.progressbar;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.veldatro.plugins.progressbar.frame.ProgressBarFrame;
import com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class ProgressBarManager implements RGDebugTags {

    /**
     * Static, so one view serves every activity passed in and outlives any one of them.
     */
    @Nullable
    private static RGProgressBarView progressBarView;

    public static void setImageAndLayoutForFrameProgressBar(Context context, int timeInSec, String spritesheetImages) {
        // Created only once; later calls with other images are ignored. A null or empty list
        // leaves the view unset, and showProgressBar then only logs.
        if (progressBarView == null) {
            RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "ProgressBarFrameManager()->>Initializing ProgressBar View Start");
            if (spritesheetImages != null && !spritesheetImages.isEmpty()) {
                // Example: "a.png,b.png" gives two entries; the parts are not trimmed.
                String[] imagesArray = spritesheetImages.split(",");
                progressBarView = new ProgressBarFrame(context, RGProgressBar.getScreenWidth(context), RGProgressBar.getScreenHeight(context), timeInSec, imagesArray);
            }
        }
    }

    public static void showProgressBar(final Context context, final String position, final int padding) {
        if (progressBarView == null) {
            RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "Please set images first");
            return;
        }
        if (isProgressBarRunning()) {
            RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "Progress Bar is already running");
            return;
        }
        RGPluginsLog.importantLog(TAG_PROGRESS_BAR, "Start Showing Progress bar");
        // The context must be an Activity; here, unlike in hideProgressBar, a failed cast is not
        // caught.
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                ViewGroup contentView = decorView.findViewById(android.R.id.content);
                // A view that was hidden and shown again within 100 ms is still attached, and this
                // check keeps it from being added twice.
                if (contentView.indexOfChild(progressBarView) < 0) {
                    contentView.addView(progressBarView);
                }
                // Set before drawing, so isProgressBarRunning turns true as soon as the runnable
                // runs.
                progressBarView.isProgressBarRunning = true;
                progressBarView.resetPosition(position, padding, contentView.getWidth(), contentView.getHeight());
                progressBarView.drawProgressBar();
            }
        });
    }

    public static void hideProgressBar(final Context context) {
        // Every exception, including a failed Activity cast, is caught and printed.
        try {
            ViewGroup decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            if (progressBarView != null) {
                stopProgressBar();
                final ViewGroup layout = decorView.findViewById(android.R.id.content);
                // Drawing stops at once and the running flag clears at once. The view itself is
                // detached from the content view 100 ms later, unless it was shown again by then.
                layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checks the flag at run time, so a show within the delay keeps the
                        // view attached.
                        if (layout != null && progressBarView != null && !progressBarView.isProgressBarRunning) {
                            layout.removeView(progressBarView);
                        }
                    }
                }, 100);
                // Cleared right away, so isProgressBarRunning reports false before the view is
                // detached.
                progressBarView.isProgressBarRunning = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopProgressBar() {
        // Callers must check for null first, because the field is read without a check.
        progressBarView.shouldDraw = false;
    }

    public static boolean isImagesAlreadyInitialized() {
        return progressBarView != null;
    }

    public static boolean isProgressBarRunning() {
        if (progressBarView != null) {
            return progressBarView.isProgressBarRunning;
        }
        return false;
    }
}
