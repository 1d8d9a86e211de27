/*
 * Robolectric tests with native graphics show the frame, circle and sliding progress bars on a
 * fixed 1080×720 mdpi screen, draw each view into a bitmap and check single pixels. By the
 * assertions, the first frame (a.png) is expected to draw RED, the second (b.png) GREEN, and the
 * scooter image the yellow that scooterX looks for. Hiding a bar stops it at once but removes its
 * view only after a main-looper delay, so the tests idle before they count children. setUp resets
 * each manager's stored view, and tearDown hides all three, so no view carries over to the next
 * test.
 */
package com.veldatro.plugins.progressbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.plugins.Host;
import com.veldatro.plugins.progressbar.circle.ProgressBarCircleManager;
import com.veldatro.plugins.progressbar.hoteltran2.ProgressBarView;
import com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h720dp-mdpi")
public class ProgressBarTest {
    private static final int RED = Color.rgb(220, 30, 30);
    private static final int GREEN = Color.rgb(30, 160, 30);
    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        Host.reset(ProgressBarManager.class, "progressBarView");
        Host.reset(ProgressBarCircleManager.class, "progressBarView");
        Host.reset(RGProgressBar.class, "progressBarView");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // Idling lets the layout pass give content its size before draw() builds a bitmap from it.
        idleFor(100);
    }

    @After
    public void tearDown() {
        ProgressBarManager.hideProgressBar(activity);
        ProgressBarCircleManager.hideProgressBar(activity);
        RGProgressBar.destroy(activity);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Each call runs one onDraw; the frame bar moves on by one frame per draw, which is why two
     * calls in a row give RED then GREEN.
     */
    private Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The helper checks shouldDraw every 20 ms, up to 100 times (about 2 s), and returns the view
     * even if the flag never turns true, which leaves the assertions that follow to fail.
     */
    private static RGProgressBarView awaitDrawing(View view) throws InterruptedException {
        RGProgressBarView bar = (RGProgressBarView) view;
        for (int i = 0; i < 100 && !bar.shouldDraw; i++) {
            Thread.sleep(20);
        }
        return bar;
    }

    /**
     * The tag includes the colon and the trailing space exactly as the bars log it.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("RG_Utils: ").stream().anyMatch(item -> item.msg.contains(message));
    }

    @Test
    public void frameProgressBarShowsStepsThroughFramesAndHides() throws Exception {
        // Showing the bar before any images are set only logs a message and adds no view.
        ProgressBarManager.showProgressBar(activity, "center", 5);
        assertTrue(logged("Please set images first"));
        assertEquals(0, content.getChildCount());

        ProgressBarManager.setImageAndLayoutForFrameProgressBar(activity, 2, "a.png,b.png");
        assertTrue(ProgressBarManager.isImagesAlreadyInitialized());
        ProgressBarManager.showProgressBar(activity, "center", 5);
        RGProgressBarView bar = awaitDrawing(content.getChildAt(0));
        assertTrue(ProgressBarManager.isProgressBarRunning());
        int width = content.getWidth();
        int height = content.getHeight();
        // For center, left is 1080/2 − 64/2 = 508 and top is 720/2 − 32 = 328, which assumes the
        // frame is 64 px square at this density.
        assertEquals(width / 2 - 64 / 2, bar.bitmapLeft);
        assertEquals(height / 2 - 64 / 2, bar.bitmapTop);
        int first = draw(bar).getPixel(bar.bitmapLeft + 1, bar.bitmapTop + 1);
        int second = draw(bar).getPixel(bar.bitmapLeft + 1, bar.bitmapTop + 1);
        assertEquals(RED, first);
        assertEquals(GREEN, second);

        ProgressBarManager.hideProgressBar(activity);
        assertFalse(ProgressBarManager.isProgressBarRunning());
        // The view stays until the looper runs past the removal delay, and then it is gone.
        assertEquals(1, content.getChildCount());
        idleFor(100);
        assertEquals(0, content.getChildCount());

        ProgressBarManager.showProgressBar(activity, "right_top", 5);
        // The old `bar` reference is still checked, so show is expected to reuse the same view:
        // right_top with margin 5 gives left = 1080 − 64 − 5 = 1011 and top = 5.
        assertEquals(width - 64 - 5, bar.bitmapLeft);
        assertEquals(5, bar.bitmapTop);
        ProgressBarManager.hideProgressBar(activity);
        idleFor(100);
        ProgressBarManager.showProgressBar(activity, "left_bottom", 5);
        assertEquals(5, bar.bitmapLeft);
        assertEquals(height - 64 - 5, bar.bitmapTop);

        ProgressBarManager.hideProgressBar(activity);
        // Showing again before the pending removal runs must keep the view attached and running.
        ProgressBarManager.showProgressBar(activity, "left_bottom", 5);
        idleFor(100);
        assertEquals(1, content.getChildCount());
        assertTrue(ProgressBarManager.isProgressBarRunning());
    }

    @Test
    public void missingFrameIsLoggedAndTheOthersStillDraw() throws Exception {
        ProgressBarManager.setImageAndLayoutForFrameProgressBar(activity, 3, "a.png,missing.png,b.png");
        ProgressBarManager.showProgressBar(activity, "center", 0);
        RGProgressBarView bar = awaitDrawing(content.getChildAt(0));
        int x = bar.bitmapLeft + 1;
        int y = bar.bitmapTop + 1;
        assertEquals(RED, draw(bar).getPixel(x, y));
        // The middle frame failed to load, so its draw leaves the pixel transparent and the load
        // failure is logged with index 1.
        assertEquals(Color.TRANSPARENT, draw(bar).getPixel(x, y));
        assertEquals(GREEN, draw(bar).getPixel(x, y));
        assertTrue(logged("image is null at index: 1"));
    }

    @Test
    public void circleProgressBarRotatesWithOneImageAndKeepsTheSecondStill() throws Exception {
        ProgressBarCircleManager.setImagesAndLayout(activity, asset("a.png"));
        ProgressBarCircleManager.showProgressBar(activity, "left_top", 10);
        RGProgressBarView circle = awaitDrawing(content.getChildAt(0));
        assertTrue(ProgressBarCircleManager.isProgressBarRunning());
        CountDownLatch otherTask = new CountDownLatch(1);
        // An unrelated AsyncTask has to finish within 2 s, which shows the running circle bar does
        // not tie up that executor.
        AsyncTask.execute(otherTask::countDown);
        assertTrue(otherTask.await(2, TimeUnit.SECONDS));
        assertEquals(10, circle.bitmapLeft);
        // With left_top and margin 10, pixel (11, 11) lies just inside the image: RED on the first
        // draw, then transparent on the twelfth once the rotation has turned the corner away.
        int corner = draw(circle).getPixel(11, 11);
        for (int i = 0; i < 10; i++) {
            draw(circle);
        }
        assertEquals(RED, corner);
        assertEquals(Color.TRANSPARENT, draw(circle).getPixel(11, 11));
        ProgressBarCircleManager.hideProgressBar(activity);
        idleFor(100);
        assertEquals(0, content.getChildCount());

        // The reset drops the one-image view so the two-image setup builds a fresh one.
        Host.reset(ProgressBarCircleManager.class, "progressBarView");
        ProgressBarCircleManager.setImagesAndLayout(activity, asset("a.png"), asset("b.png"));
        ProgressBarCircleManager.showProgressBar(activity, "left_top", 10);
        RGProgressBarView twoImages = awaitDrawing(content.getChildAt(0));
        for (int i = 0; i < 11; i++) {
            // With a second image, the pixel stays GREEN through 11 draws, so the second image
            // stays still and covers the rotating one.
            assertEquals(GREEN, draw(twoImages).getPixel(11, 11));
        }
        ProgressBarCircleManager.hideProgressBar(activity);
        ProgressBarCircleManager.showProgressBar(activity, "left_top", 10);
        idleFor(100);
        assertEquals(1, content.getChildCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1440dp-mdpi")
    public void heightsScaleWithTheScreenHeight() throws Exception {
        ProgressBarCircleManager.setImagesAndLayout(activity, asset("a.png"));
        // At a screen height of 1440, twice the 720 used elsewhere, a height of 64 is expected to
        // scale to 128.
        assertEquals(128f, RGProgressBarView.getScaledHeight(64), 0f);
    }

    @Test
    public void slidingProgressBarMovesTheScooterAndIsReplacedThenDestroyed() throws Exception {
        RGProgressBar.show(activity, asset("bar.png"), asset("scooter.png"));
        idleFor(50);
        assertEquals(1, content.getChildCount());
        ProgressBarView bar = (ProgressBarView) content.getChildAt(0);
        int start = scooterX(draw(bar));
        // The scooter moves in real time without the looper being idled, so a plain sleep is
        // enough to see it move.
        Thread.sleep(400);
        assertNotEquals(start, scooterX(draw(bar)));

        RGProgressBar.show(activity, asset("bar.png"), asset("scooter.png"));
        idleFor(50);
        assertEquals(1, content.getChildCount());
        // A second show replaces the view rather than adding one; the old view's scooter is then
        // expected to stay at the same x across 200 ms.
        assertNotSame(bar, content.getChildAt(0));
        Thread.sleep(200);
        int replaced = scooterX(draw(bar));
        Thread.sleep(200);
        assertEquals(replaced, scooterX(draw(bar)));
        RGProgressBar.destroy(activity);
        idleFor(50);
        assertEquals(0, content.getChildCount());
    }

    /** The left edge of the scooter on the bottom row of a drawn sliding bar. */
    private static int scooterX(Bitmap drawn) {
        // The scan covers the bottom row from the left and returns −1 if no pixel matches the
        // scooter colour.
        for (int x = 0; x < drawn.getWidth(); x++) {
            if (drawn.getPixel(x, drawn.getHeight() - 1) == Color.rgb(240, 200, 20)) {
                return x;
            }
        }
        return -1;
    }
}
