/*
 * Drives RGVideoPlayer's static play, pause, resume and stop calls against a Robolectric activity,
 * with ShadowMediaPlayer reporting a 3000 ms video for the URI the player builds. While a video
 * plays, the decor view must hold exactly one VideoSurfaceView. That view must be gone after a
 * stop or after the video ends, and never appear when the source cannot be opened.
 */
package com.veldatro.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.plugins.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RGVideoPlayerTest {
    private Activity activity;
    private ViewGroup decorView;
    private Uri video;

    @Before
    public void setUp() throws Exception {
        Host.reset(RGVideoPlayer.class, "instance", "view", "context");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The game's raw video "intro" is not in this library, so the code builds the URI of id 0.
        video = Uri.parse("android.resource://" + activity.getPackageName() + "/0");
        // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay, so the four-second
        // idle in finishedVideoRemovesItsView runs past the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Only direct children of the decor view are searched, so the tests expect the player to add
     * its view there.
     */
    private List<VideoSurfaceView> videoViews() {
        List<VideoSurfaceView> views = new ArrayList<>();
        for (int i = 0; i < decorView.getChildCount(); i++) {
            View child = decorView.getChildAt(i);
            if (child instanceof VideoSurfaceView) {
                views.add((VideoSurfaceView) child);
            }
        }
        return views;
    }

    @Test
    public void playPauseResumeAndStop() {
        RGVideoPlayer.playVideo(activity, "intro.mp4");
        Host.idle();
        assertEquals(1, videoViews().size());
        assertTrue(RGVideoPlayer.isPlaying());

        RGVideoPlayer.pauseVideo();
        assertFalse(RGVideoPlayer.isPlaying());
        RGVideoPlayer.resumeVideo();
        assertTrue(RGVideoPlayer.isPlaying());

        RGVideoPlayer.stopVideo(activity);
        Host.idle();
        assertFalse(RGVideoPlayer.isPlaying());
        assertTrue(videoViews().isEmpty());
    }

    @Test
    public void finishedVideoRemovesItsView() {
        RGVideoPlayer.playVideo(activity, "intro.mp4");
        Host.idle();
        assertEquals(1, videoViews().size());
        // Four seconds of main-looper time pass the 3000 ms duration, so completion alone must
        // stop playback and remove the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(RGVideoPlayer.isPlaying());
        assertTrue(videoViews().isEmpty());
    }

    @Test
    public void videoThatCannotBeOpenedAddsNoView() {
        // The shadow throws this when the data source is set, so playVideo must give up before
        // adding any view.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, video), new IOException("unreadable"));
        RGVideoPlayer.playVideo(activity, "intro.mp4");
        Host.idle();
        assertTrue(videoViews().isEmpty());
    }
}
