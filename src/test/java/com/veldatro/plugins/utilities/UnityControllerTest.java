/*
 * Sends interleaved messages to two Unity object names, 20 each, and checks that every name
 * receives all of its own messages. It also checks that the call with an empty object name and the
 * call with a null message add no line to the Unity log, which holds exactly 40 entries.
 */
package com.veldatro.plugins.utilities;

import static org.junit.Assert.assertEquals;

import com.veldatro.plugins.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityControllerTest {

    @Test
    public void messagesSentTogetherEachReachTheirOwnObjectAndEmptyTargetsAreDropped() throws Exception {
        for (int i = 0; i < 20; i++) {
            UnityController.sendMessageToUnity("First", "OnMessage", "first " + i);
            UnityController.sendMessageToUnity("Second", "OnMessage", "second " + i);
        }
        UnityController.sendMessageToUnity("", "OnMessage", "nowhere");
        UnityController.sendMessageToUnity("First", "OnMessage", null);

        assertEquals(20, Host.awaitUnityMessages("First.OnMessage", 20).stream().filter(m -> m.startsWith("first ")).count());
        assertEquals(20, Host.awaitUnityMessages("Second.OnMessage", 20).stream().filter(m -> m.startsWith("second ")).count());
        // The pause gives any late or stray send time to reach the log, so a count above 40 would
        // be caught.
        Thread.sleep(200);
        assertEquals(40, ShadowLog.getLogsForTag("Unity").size());
    }
}
