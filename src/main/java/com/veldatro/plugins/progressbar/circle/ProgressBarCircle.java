/*
 * Shows a spinning image. The constructors decode one or two images from bytes and resize both to
 * one square size. drawProgressBar starts a thread that requests a redraw every 20 ms until the
 * inherited shouldDraw flag is cleared. Each onDraw call paints the first image rotated about its
 * centre, puts the optional second image unrotated on top, and advances the angle.
 */
package com.veldatro.plugins.progressbar.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class ProgressBarCircle extends RGProgressBarView implements RGDebugTags {
    /**
     * Static, so every instance shares it: each construction overwrites it with the width of its
     * decoded rotating image, and both of that instance's images are resized from it.
     */
    private static int baseBitmapRotateWidth;
    private Matrix matrixProgressBar;
    private Bitmap bitmapRotate;
    private Bitmap bitmapNotRotate;

    private float rotateDegrees;

    public ProgressBarCircle(Context context, byte[] rotateByteArr, byte[] notRotateByteArr, int screenWidth, int screenHeight) {
        // Chaining first sets baseBitmapRotateWidth, so the second image is resized to the same
        // square as the rotating one whatever its own size.
        this(context, rotateByteArr, screenWidth, screenHeight);
        this.bitmapNotRotate = BitmapFactory.decodeByteArray(notRotateByteArr, 0, notRotateByteArr.length);
        RGPluginsLog.importantLog(TAG, "Second Image Data Rotate Loaded Successfully, Height:" + bitmapNotRotate.getHeight());
        bitmapNotRotate = resizeProgressBarImage(bitmapNotRotate);
    }

    public ProgressBarCircle(Context context, byte[] rotateByteArr, int screenWidth, int screenHeight) {
        super(context, screenWidth, screenHeight);

        this.matrixProgressBar = new Matrix();

        this.bitmapRotate = BitmapFactory.decodeByteArray(rotateByteArr, 0, rotateByteArr.length);
        RGPluginsLog.importantLog(TAG, "First Image Loaded Successfully, Height:" + bitmapRotate.getHeight());
        baseBitmapRotateWidth = bitmapRotate.getWidth();

        padding = (int) getScaledWidth(padding);
        bitmapRotate = resizeProgressBarImage(bitmapRotate);
        // The pivot is taken after resizing so it matches the drawn size; a 120 by 120 result
        // gives a centre of 60, 60.
        progressBarCenterX = bitmapRotate.getWidth() / 2.0f;
        progressBarCenterY = bitmapRotate.getHeight() / 2.0f;
    }

    @Override
    public void resetPosition(final String position, int padding, final int screenWidth, final int screenHeight) {
        setPosition(bitmapRotate, position, padding, screenWidth, screenHeight);
    }

    @Override
    public void drawProgressBar() {
        shouldDraw = true;
        isProgressBarRunning = true;
        // Each call starts a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (shouldDraw) {
                    try {
                        Thread.sleep(20);
                        postInvalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (shouldDraw) {
                matrixProgressBar.reset();
                // Rotating about the centre before translating keeps the pivot in the image's own
                // coordinates; in the other order the image would swing around the wrong point.
                matrixProgressBar.postRotate(rotateDegrees, progressBarCenterX, progressBarCenterY);
                matrixProgressBar.postTranslate(bitmapLeft, bitmapTop);
                canvas.drawBitmap(bitmapRotate, matrixProgressBar, paintBitmap);
                if (bitmapNotRotate != null)
                    canvas.drawBitmap(bitmapNotRotate, bitmapLeft, bitmapTop, paintBitmap);
                // At 4 degrees per frame and about 50 redraw requests a second, a full turn takes
                // 90 frames, close to 1.8 seconds.
                rotateDegrees += 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // scales width and height according to current resoluton
    private Bitmap resizeProgressBarImage(Bitmap bitmap) {
        // Both sides come from the rotating image's base width, so the result is always square.
        return Bitmap.createScaledBitmap(bitmap, (int) getScaledWidth(baseBitmapRotateWidth), (int) getScaledWidth(baseBitmapRotateWidth), true);
    }
}
