/*
 * Shows a ProgressBarView built from two decoded images on the activity's content layout and
 * animates it. A background thread repeatedly advances a horizontal offset passed to setTranslateX
 * and requests a redraw. The shared state is progressBarView and the shouldRunThread flag. show
 * always calls destroy first, which clears the flag and posts removal of the old view. A loop also
 * stops when the field points to a different view.
 */
package com.veldatro.plugins.progressbar.hoteltran2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class RGProgressBar implements RGDebugTags {
    /**
     * A single flag is shared by every animation thread, so clearing it stops all running loops. A
     * loop also ends once its view is no longer progressBarView.
     */
    private static volatile boolean shouldRunThread;

    /**
     * Volatile because animation threads compare their own view against it on every step.
     */
    public static volatile ProgressBarView progressBarView;

    public static void show(final Context context, final byte[] progressBarData, final byte[] scooterData) {
        //Destroy existing progressbar view
        destroy(context);

        // destroy has already cleared the flag and posted removal of the first ProgressBarView
        // child. The new view is built and added on the UI thread.
        final Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup group = (ViewGroup) activity.getWindow().getDecorView();
                group = group.findViewById(android.R.id.content);

                Bitmap progressBarBitmap = BitmapFactory.decodeByteArray(progressBarData, 0, progressBarData.length);
                System.out.println(progressBarBitmap);
                Bitmap scooterBitmap = BitmapFactory.decodeByteArray(scooterData, 0, scooterData.length);
                System.out.println(scooterBitmap);
                // Assigning the field makes any earlier loop see a different view and end.
                progressBarView = new ProgressBarView(context, progressBarBitmap, scooterBitmap);
                group.addView(progressBarView);
                fillProgressBar(progressBarView, activity);
            }
        });

    }

    public static void destroy(Context context){
        try {
            ViewGroup group = (ViewGroup) ((Activity)context).getWindow().getDecorView();
            if (progressBarView != null) {
                stopProgressBar(progressBarView);
                final ViewGroup layout = group.findViewById(android.R.id.content);
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first ProgressBarView child is removed. The break also stops
                        // iterating once removeViewAt has shifted the remaining indexes.
                        for (int i = 0; i < layout.getChildCount(); i++){
                            if (layout.getChildAt(i) instanceof ProgressBarView) {
                                layout.removeViewAt(i);
                                layout.invalidate();
                                printLog("remove view");
                                break;
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void fillProgressBar(final ProgressBarView progressBar, final Activity activity) {
        // The extra 100 pixels let the moving image travel past the right edge before it wraps to
        // -100.
        final int screenWidth = getScreenWidth(activity) + 100;

        new Thread(new Runnable() {
            // Speed in pixels per millisecond, set so one pass over the width plus 100 takes 15
            // seconds of sleep time. For example, a 1080-pixel screen gives 1180 / 15000, about
            // 0.079, so each 10 ms step adds about 0.79 pixels.
            float translateValue = (getScreenWidth(activity) + 100) / 15000f;
            int sleepTimeValue = 10;
            float translateX = 0;

            @Override
            public void run() {
                // Setting the flag here re-arms it after an earlier destroy cleared it.
                shouldRunThread = true;

                while (shouldRunThread && progressBar == progressBarView) {
                    try {
                        Thread.sleep(sleepTimeValue);
                        if (translateX >= screenWidth)
                            translateX = -100;
                        progressBar.setTranslateX(translateX);
                        progressBar.postInvalidate();
                        translateX += (translateValue * sleepTimeValue);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private static void stopProgressBar(ProgressBarView progressBar) {
        // Clears the shared flag, so every running loop ends at its next check.
        shouldRunThread = false;
    }

    @SuppressLint("NewApi")
    public static int getScreenWidth(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // From API 17 the real size of the whole display is read, including system decoration
        // areas. Older versions use the Display width.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            return size.x;
        } else {
            return display.getWidth();
        }
    }

    @SuppressLint("NewApi")
    public static int getScreenHeight(Context context){
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Same API 17 split as getScreenWidth, for the height.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            printLog("getScreenHeight->>API is 17");
            display.getRealSize(size);
            return size.y;
        } else {
            printLog("API is less than 17");
            return display.getHeight();
        }
    }

    /**
     * Prints logs
     *
     * @param msg message to log
     */
    public static void printLog(String msg) {
        RGPluginsLog.importantLog(TAG,msg);
    }
}
