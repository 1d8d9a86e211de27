/*
 * Wraps one MediaPlayer in a SurfaceView. The constructor loads, prepares and starts the video
 * before any surface exists. The surface callbacks attach the player's output when the surface is
 * made and detach it when the surface goes away.
 */
package com.veldatro.plugins.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A SurfaceView that owns the MediaPlayer of one video: playback starts when the view is made,
 * and the picture is shown once the surface exists.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public MediaPlayer mediaPlayer;

    public VideoSurfaceView(Context context, String videoPath) throws IOException {
        super(context);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(context, Uri.parse(videoPath));
        // prepare blocks the calling thread until the source is ready and throws IOException for
        // an unreadable path, which the constructor passes on.
        mediaPlayer.prepare();
        getHolder().addCallback(this);
        mediaPlayer.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching here keeps the player from drawing into a surface that no longer exists.
        mediaPlayer.setDisplay(null);
    }
}
