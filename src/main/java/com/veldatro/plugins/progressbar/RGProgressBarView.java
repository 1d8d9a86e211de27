/*
 * Serves as the base for progress bar views. It derives scale factors from a 1080 by 720 design
 * size, sets up a filtering Paint, and places a bitmap's top-left corner at a named spot.
 * Subclasses supply drawProgressBar and resetPosition, and ProgressBarManager sets shouldDraw and
 * isProgressBarRunning directly.
 */
package com.veldatro.plugins.progressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;

import com.veldatro.plugins.utilities.RGPluginsLog;

public abstract class RGProgressBarView extends View {
    /**
     * setPosition uses its padding parameter, not this field.
     */
    public int padding = 5;
    protected Paint paintBitmap;
    public float progressBarCenterY;
    public float progressBarCenterX;
    /**
     * Static, so the most recently built view sets the factors for every caller of getScaledHeight
     * and getScaledWidth.
     */
    private static float scaleFactorForHeight;
    private static float scaleFactorForWidth;
    public boolean shouldDraw;
    public boolean isProgressBarRunning;
    public int bitmapLeft;
    public int bitmapTop;

    public RGProgressBarView(Context context, int screenWidth, int screenHeight) {
        super(context);
        // Example: a screen 2160 wide gives 2.0 against 1080, and a height of 1440 gives 2.0
        // against 720.
        scaleFactorForWidth = getScaleFactorWidth(context, 1080, screenWidth);
        scaleFactorForHeight = getScaleFactorHeight(context, 720, screenHeight);
        this.paintBitmap = new Paint();
        paintBitmap.setDither(true);
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
    }

    protected float getScaleFactorWidth(Context context, int designScreenWidth, int screenWidth) {
        return (float) screenWidth / designScreenWidth;
    }

    protected float getScaleFactorHeight(Context context, int designScreenHeight, int screenHeight) {
        return (float) screenHeight / designScreenHeight;
    }

    public static float getScaledHeight(float height) {
        return height * scaleFactorForHeight;
    }

    public static float getScaledWidth(float width) {
        return width * scaleFactorForWidth;
    }

    public abstract void drawProgressBar();

    public abstract void resetPosition(String position, int padding, int screenWidth, int screenHeight);

    public void setPosition(Bitmap bitmapLoading, String position, int padding, int screenWidth, int screenHeight) {
        RGPluginsLog.d("Progress Bar Position: " + position + ", Padding: " + padding);
        // Matched case-insensitively; an unknown name leaves bitmapLeft and bitmapTop as they
        // were, starting at 0, and a null name throws.
        switch (position.toLowerCase()) {
            case "center":
                //center start
                bitmapLeft = (screenWidth / 2) - (bitmapLoading.getWidth() / 2);
                bitmapTop = (screenHeight / 2) - (bitmapLoading.getHeight() / 2);
                break;
            case "left_bottom":
                //bottom left start
                bitmapLeft = 0 + padding;
                // Example: height 720, bitmap 100 tall, padding 5 gives a top of 615.
                bitmapTop = screenHeight - bitmapLoading.getHeight() - padding;
                break;
            case "left_top":
                //up left start
                bitmapLeft = 0 + padding;
                bitmapTop = 0 + padding;
                break;
            case "right_top":
                //up right start
                bitmapLeft = screenWidth - bitmapLoading.getWidth() - padding;
                bitmapTop = 0 + padding;
                break;
            case "right_bottom":
                //bottom right start
                bitmapLeft = screenWidth - bitmapLoading.getWidth() - padding;
                bitmapTop = screenHeight - bitmapLoading.getHeight() - padding;
                break;
            default:
                break;
        }
    }
}
