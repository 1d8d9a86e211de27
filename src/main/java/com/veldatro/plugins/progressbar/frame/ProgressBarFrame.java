/*
 * Plays a frame-by-frame animation from images read out of the app's assets. The constructor loads
 * and resizes the frames. drawProgressBar starts a thread that requests a redraw once per frame
 * interval while the inherited shouldDraw flag is set. Each onDraw call shows the next frame in
 * turn at the inherited bitmapLeft/bitmapTop position. resetPosition places the view using the
 * first frame.
 */
package com.veldatro.plugins.progressbar.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class ProgressBarFrame extends RGProgressBarView {

    private Bitmap[] bitmapArray;
    private int lastDrawBitmapIndex = -1;
    private int timeInSecToCompleteAnimation;

    public ProgressBarFrame(Context context, int screenWidth, int screenHeight, int timeInSec, String[] imageNameList) {
        super(context, screenWidth, screenHeight);

        // A value of zero or less falls back to 3 seconds for one pass through all frames.
        timeInSecToCompleteAnimation = timeInSec > 0 ? timeInSec : 3;

        if (imageNameList != null) {
            bitmapArray = new Bitmap[imageNameList.length];
            for (int i = 0; i < bitmapArray.length; i++) {
                // An image that cannot be read leaves a null slot, which onDraw skips with a log
                // message. Each loaded image is scaled to a square from its own width. The centre
                // is overwritten for each image, so the last loaded image sets it.
                Bitmap img = Util.readBitmapFromAssets(context, imageNameList[i]);
                if (img != null) {
                    img = resizeProgressBarImage(img, img.getWidth());
                    progressBarCenterX = img.getWidth() / 2.0f;
                    progressBarCenterY = img.getHeight() / 2.0f;
                    bitmapArray[i] = img;
                } else {
                    RGPluginsLog.d("RGProgressbar.ProgressBarFrame()->>Unable to read image from StreamingAssets folder: " + imageNameList[i]);
                }
            }
            padding = (int) getScaledWidth(padding);
            RGPluginsLog.importantLog(RGDebugTags.TAG_PROGRESS_BAR, "ProgressBarFrame(0->>Images Loaded Successfully, Size: " + bitmapArray.length);
        } else {
            RGPluginsLog.importantLog(RGDebugTags.TAG_PROGRESS_BAR, "ProgressBarFrame(0->>Images list is null");
        }
    }

    @Override
    public void drawProgressBar() {

        if (bitmapArray != null && bitmapArray.length > 0) {
            // Spreads one pass over the frames: 3 seconds and 10 images give 300 ms per frame.
            // With no images nothing starts, and the running flag stays false.
            final int delayTimeInMillis = (int) ((timeInSecToCompleteAnimation / (float)bitmapArray.length) * 1000);
            shouldDraw = true;
            isProgressBarRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (shouldDraw) {
                        try {
                            Thread.sleep(delayTimeInMillis);
                            postInvalidate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }).start();
        }

    }

    @Override
    public void resetPosition(final String position, int padding, final int screenWidth, final int screenHeight) {
        if (bitmapArray != null && bitmapArray.length > 0)
            setPosition(bitmapArray[0], position, padding, screenWidth, screenHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (shouldDraw && bitmapArray != null && bitmapArray.length > 0) {
                // The index starts at -1, so the first draw shows frame 0. It advances on every
                // onDraw call, including redraws the system requests.
                int i = (++lastDrawBitmapIndex) % bitmapArray.length;
                if (bitmapArray[i] != null)
                    canvas.drawBitmap(bitmapArray[i], bitmapLeft, bitmapTop, paintBitmap);
                else {
                    RGPluginsLog.importantLog(RGDebugTags.TAG_PROGRESS_BAR, "ProgressBarFrame.onDraw()->>image is null at index: " + i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // scales width and height according to current resoluton
    private Bitmap resizeProgressBarImage(Bitmap bitmap, int width) {
        // The one width is used for both sides, so frames come out square.
        return Bitmap.createScaledBitmap(bitmap, (int) getScaledWidth(width), (int) getScaledWidth(width), true);
    }
}
