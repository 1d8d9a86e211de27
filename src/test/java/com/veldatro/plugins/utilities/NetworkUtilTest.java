/*
 * These tests run NetworkUtil against a JDK HTTP or HTTPS server on a free loopback port. For
 * HTTPS, the server's key is loaded from a PKCS12 store in the directory named by the tls.dir
 * system property: server.p12 is expected to carry the certificate NetworkUtil accepts, and
 * other.p12 one it refuses. NetworkUtil works in the background, so the tests poll the log or the
 * file system instead of reading a return value. The server field is set by every test and stopped
 * in tearDown.
 */
package com.veldatro.plugins.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    private final AtomicInteger requests = new AtomicInteger();
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() {
        // Debug logging is switched on so that the server response reaches the log that
        // responseLogged reads; it is switched off again after each test.
        RGPluginsLog.isDebug = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        RGPluginsLog.isDebug = false;
    }

    /** Serves "hello from the server" over HTTPS with the key of the given test key store. */
    private String startHttpsServer(String keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("tls.dir"), keyStore))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the context use the defaults; only the
        // server's key matters here.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is then read back into the URL.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server = https;
        serve();
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/hello";
    }

    private void serve() {
        server.createContext("/", exchange -> {
            // The counter only rises when a request reaches the handler, so a refused TLS
            // handshake leaves it at 0.
            requests.incrementAndGet();
            byte[] body = "hello from the server".getBytes(StandardCharsets.UTF_8);
            // The body is 21 bytes, the same length the download test waits for.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static boolean responseLogged() {
        return ShadowLog.getLogsForTag(RGDebugTags.TAG).stream()
                .anyMatch(item -> item.msg.equals(RGDebugTags.TAG + "Server Response: hello from the server"));
    }

    @Test
    public void getRequestToTheServerOfThePinnedCertificateLogsTheResponse() throws Exception {
        NetworkUtil.sendGetRequestToURL(startHttpsServer("server.p12"), activity);
        // Polls every 50 ms, up to 100 times, since the response is logged from the background
        // work.
        for (int i = 0; i < 100 && !responseLogged(); i++) {
            Thread.sleep(50);
        }
        assertTrue(responseLogged());
    }

    @Test
    public void serverWithAnotherCertificateIsRefused() throws Exception {
        // A socket factory is still built; the refusal happens during the handshake with the
        // unknown certificate.
        assertNotNull(NetworkUtil.getSSLSocketFactory(activity));
        NetworkUtil.sendGetRequestToURL(startHttpsServer("other.p12"), activity);
        // A fixed wait gives a request time to arrive; none is expected to.
        Thread.sleep(1500);
        assertEquals(0, requests.get());
        assertFalse(responseLogged());
    }

    @Test
    public void downloadWritesTheFileAndMakesItsFolders() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve();
        File file = new File(activity.getCacheDir(), "downloads/level1/data.txt");
        // The call returns true before the file is necessarily complete, so the loop waits until
        // the file exists and holds all 21 bytes; the downloads/level1 folders do not exist
        // beforehand.
        assertTrue(NetworkUtil.downloadFileFromURL("http://127.0.0.1:" + server.getAddress().getPort() + "/data", file.getPath()));
        for (int i = 0; i < 100 && (!file.exists() || file.length() < 21); i++) {
            Thread.sleep(50);
        }
        assertEquals("hello from the server", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
