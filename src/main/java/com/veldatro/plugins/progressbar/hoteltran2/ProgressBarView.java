/*
 * Paints the bar and the scooter from bitmaps the caller hands in. setTranslateX only stores the
 * offset and does not invalidate, so the scooter moves when the view is next drawn.
 */
package com.veldatro.plugins.progressbar.hoteltran2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the bar at the bottom left of the view and the scooter on it at translateX, which
 * fillProgressBar moves on. A bitmap that could not be decoded (null) is not drawn.
 */
public class ProgressBarView extends View {
    private final Bitmap progressBarBitmap;
    private final Bitmap scooterBitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * volatile, so a value written from another thread is seen by the next onDraw.
     */
    private volatile float translateX;

    public ProgressBarView(Context context, Bitmap progressBarBitmap, Bitmap scooterBitmap) {
        super(context);
        this.progressBarBitmap = progressBarBitmap;
        this.scooterBitmap = scooterBitmap;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progressBarBitmap != null) {
            // Subtracting the bitmap's height from the view's puts the bitmap's bottom edge on the
            // view's bottom; e.g. a 40 px bitmap in a 100 px view is drawn from y 60.
            canvas.drawBitmap(progressBarBitmap, 0, getHeight() - progressBarBitmap.getHeight(), paint);
        }
        if (scooterBitmap != null) {
            canvas.drawBitmap(scooterBitmap, translateX, getHeight() - scooterBitmap.getHeight(), paint);
        }
    }
}
