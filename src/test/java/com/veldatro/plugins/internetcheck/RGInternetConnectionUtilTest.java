/*
 * Runs the internet watcher against a local HTTP server whose status the test sets through status,
 * and follows what Unity is told. Unity hears true on 200, and false on the listed 503 or once the
 * server is gone. After stop it hears nothing. Debug logging is on so the refused second start
 * shows in the log.
 */
package com.veldatro.plugins.internetcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.veldatro.plugins.Host;
import com.veldatro.plugins.utilities.RGPluginsLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RGInternetConnectionUtilTest {
    private static final String UNITY = "RGInternetManager.OnInternetStatusNativeCallback";
    private final AtomicInteger status = new AtomicInteger(200);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The watcher's instance and last statuses are static, so they are cleared before each
        // test.
        Host.reset(RGInternetCheckThread.class, "_instance", "isInternetAvailable", "lastInternetStatus");
        RGPluginsLog.isDebug = true;
        // Port 0 lets the system pick a free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // -1 sends no body, so each check gets only the status.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        RGInternetConnectionUtil.stop();
        server.stop(0);
        RGPluginsLog.isDebug = false;
    }

    /** Waits until Unity's latest status is the given one and returns how many it has heard. */
    private static int awaitStatus(String expected, int atLeast) throws InterruptedException {
        // Asks for one more message each round until the newest equals expected, and returns the
        // total heard for the next wait's minimum. If nothing new comes, awaitUnityMessages
        // throws, which ends the loop.
        for (int heard = atLeast; ; heard++) {
            List<String> messages = Host.awaitUnityMessages(UNITY, heard);
            if (messages.get(messages.size() - 1).equals(expected)) {
                return messages.size();
            }
        }
    }

    @Test
    public void watcherReportsReachableThenInvalidStatusThenServerGoneAndStops() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        RGInternetConnectionUtil.start("{\"urlArray\":[\"" + url + "\"],\"updateIntervalInSec\":1,"
                + "\"updateIntervalInSecIfNotReachable\":1,\"timeOutInSec\":1,\"invalidStatusCodeList\":[503]}");
        assertEquals(1, awaitStatus("true", 1));
        assertTrue(RGInternetConnectionUtil.isInternetConnected());
        assertTrue(HttpURLConnection.getFollowRedirects());

        // Refused while running, so this config with only the url never replaces the first.
        RGInternetConnectionUtil.start("{\"urlArray\":[\"" + url + "\"]}");
        assertTrue(ShadowLog.getLogsForTag("RG_InternetCheck: ").stream()
                .anyMatch(item -> item.msg.endsWith("RGInternetCheckThread.start()->>Already Running")));

        status.set(503);
        int heard = awaitStatus("false", 2);
        assertFalse(RGInternetConnectionUtil.isInternetConnected());
        status.set(200);
        awaitStatus("true", heard + 1);
        // With the server gone, the request fails, which the watcher reports as false, as in the
        // 503 case.
        server.stop(0);
        heard = awaitStatus("false", heard + 1);

        RGInternetConnectionUtil.stop();
        // Two waits longer than the 1 s intervals; a watcher still running after stop would raise
        // the count between them.
        Thread.sleep(2500);
        int afterStop = Host.awaitUnityMessages(UNITY, 1).size();
        Thread.sleep(2500);
        assertEquals(afterStop, Host.awaitUnityMessages(UNITY, 1).size());
        assertFalse(RGInternetCheckThread.isAlreadyRunning());
    }
}
