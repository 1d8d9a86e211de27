/*
 * Plays a video from the app's raw resources by adding a view over the current activity's window,
 * and removes that view when playback stops or ends. playVideo stores the context in the
 * singleton, stops any earlier video, and then, on the UI thread, builds the view with
 * getVideoView and adds it to the decor view. getVideoView stores the new view in the static view
 * field, which pauseVideo, resumeVideo, stopVideo and isPlaying all act on. The singleton instance
 * is the completion listener, so createInstance must run before getVideoView registers it;
 * onCompletion then calls stopVideo to take the view down.
 */
package com.veldatro.plugins.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.veldatro.plugins.utilities.RGPluginsLog;

/**
 * A singleton whose only instance method is the completion callback; every public operation is
 * static.
 */
public final class RGVideoPlayer implements MediaPlayer.OnCompletionListener {
    public static final String TAG = "RG_VideoPlayer: ";
    /**
     * Registered as the completion listener in getVideoView; it stays null until playVideo has run
     * once.
     */
    private static RGVideoPlayer instance = null;
    /**
     * Holds the view created by the latest getVideoView call, either a VideoSurfaceView or a
     * VideoView.
     */
    private static View view = null;
    private static Context context;

    /**
     * The context is kept in a static field so that onCompletion can remove the view. Only the
     * first call creates the instance, but each call keeps its own context, so the view is removed
     * from the activity that shows it.
     */
    private RGVideoPlayer(Context context) {
        RGVideoPlayer.context = context;
    }

    /**
     * The constructor runs only on the first call, but the context is replaced on every call, so
     * onCompletion uses the newest one.
     */
    private static void createInstance(Context context) {
        if (instance == null) {
            instance = new RGVideoPlayer(context);
        }
        RGVideoPlayer.context = context;
    }


    public static void playVideo(final Context context, final String fileName) {
        createInstance(context);
        // A video still shown is stopped and removed first, so only one plays at a time.
        stopVideo(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        final Activity activity = (Activity) context;
        // stopVideo posts its removal before this runnable, so the old view is taken off before
        // the new one is added.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
                View videoView = getVideoView(context, fileName);
                if (videoView != null) {
                    rootView.addView(videoView);
                }
            }
        });
    }

    public static void pauseVideo() {
        if (view != null) {
            // The VideoSurfaceView's MediaPlayer is driven directly, and pause is called only
            // while it reports that it is playing.
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView videoView = (VideoSurfaceView) view;
                if (videoView.mediaPlayer != null) {
                    if (videoView.mediaPlayer.isPlaying()) {
                        videoView.mediaPlayer.pause();
                    }
                }
            } else if (view instanceof VideoView) {
                VideoView videoView = (VideoView) view;
                videoView.pause();
            }
        }
    }

    public static void resumeVideo() {
        if (view != null) {
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView videoView = (VideoSurfaceView) view;
                if (videoView.mediaPlayer != null) {
                    // start is called only when the player is not already playing.
                    if (!videoView.mediaPlayer.isPlaying()) {
                        videoView.mediaPlayer.start();
                    }
                }
            } else if (view instanceof VideoView) {
                VideoView videoView = (VideoView) view;
                videoView.start();
            }
        }
    }


    public static void stopVideo(Context context) {
        try {
            if (view != null) {
                if (view instanceof VideoSurfaceView) {
                    VideoSurfaceView videoView = (VideoSurfaceView) view;
                    if (videoView.mediaPlayer != null) {
                        if (videoView.mediaPlayer.isPlaying()) {
                            videoView.mediaPlayer.stop();
                        }
                    }
                } else if (view instanceof VideoView) {
                    VideoView videoView = (VideoView) view;
                    videoView.stopPlayback();
                }
                // Playback is stopped on the calling thread, but the view is removed on the UI
                // thread, as view-tree changes require.
                final Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
                        contentView.removeView(view);
                    }
                });
            }
        } catch (IllegalStateException e) {
            RGPluginsLog.e(e);
        } catch (Exception e) {
            RGPluginsLog.e(e);
        }
    }

    public static boolean isPlaying() {
        if (view != null) {
            // Returns true only when a MediaPlayer exists and reports playing; otherwise control
            // falls through to false.
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView videoView = (VideoSurfaceView) view;
                if (videoView.mediaPlayer != null) {
                    if (videoView.mediaPlayer.isPlaying()) {
                        return videoView.mediaPlayer.isPlaying();
                    }
                }
            } else if (view instanceof VideoView) {
                VideoView videoView = (VideoView) view;
                return videoView.isPlaying();
            }
        }
        return false;
    }


    public static View getVideoView(Context context, String fileName) {
        Log.d(TAG, TAG + "FileName: " + fileName);
        String videoPath = getFilePathFromRawFolder(context, fileName);
        // API 14 and above use VideoSurfaceView; older versions use a VideoView that starts
        // playing at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.d(TAG, TAG + "Playing Video with API >= 14");
            try {
                VideoSurfaceView videoSurfaceView = new VideoSurfaceView(context, videoPath);
                videoSurfaceView.mediaPlayer.setOnCompletionListener(instance);
                view = videoSurfaceView;
                return view;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, TAG + "Playing Video with API < 14");
            VideoView videoView = new VideoView(context);
            videoView.setVideoURI(Uri.parse(videoPath));
            videoView.requestFocus();
            videoView.setOnCompletionListener(instance);
            videoView.setZOrderOnTop(true);
            videoView.start();
            view = videoView;
            return view;
        }
        return null;
    }

    private static String getFilePathFromRawFolder(Context context, String fileName) {
        // The name is cut at its first dot, so "intro.mp4" becomes "intro" and "a.b.mp4" becomes
        // "a".
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.indexOf('.'));
        }
        int resourceId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
        if (resourceId <= 0) {
            Log.d(TAG, "No resource found with name: " + fileName);
        }
        return "android.resource://" + context.getPackageName() + "/" + resourceId;
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        Log.d(TAG, "On Completion Listener Called, Video Finished, Removinf Video View from Main Window");
        // Uses the context of the latest playVideo call, which shows the view.
        stopVideo(context);
    }

}
