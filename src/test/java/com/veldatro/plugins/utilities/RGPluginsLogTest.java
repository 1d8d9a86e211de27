/*
 * Checks that RGPluginsLog writes its d and e lines to RGLogs/ABDownloaderLogs.txt under external
 * storage only while its static isDebug flag is set. Before each test, Host.reset is given the
 * class's fileOutputStream and isDebug fields, and after each test the flag is turned off again.
 */
package com.veldatro.plugins.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.veldatro.plugins.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RGPluginsLogTest {
    private final File logFile = new File(Environment.getExternalStorageDirectory(), "RGLogs/ABDownloaderLogs.txt");

    @Before
    public void setUp() throws Exception {
        Host.reset(RGPluginsLog.class, "fileOutputStream", "isDebug");
    }

    @After
    public void tearDown() {
        RGPluginsLog.isDebug = false;
    }

    @Test
    public void debugLinesReachTheLogFile() throws Exception {
        RGPluginsLog.isDebug = true;
        RGPluginsLog.d("first line");
        RGPluginsLog.e("Tag: ", "second line");
        // A d line gets the "RG_Utils: " prefix, while e puts its first argument ("Tag: ") before
        // the message as given, and the lines appear in call order.
        assertEquals(Arrays.asList("RG_Utils: first line", "Tag: second line"),
                Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void nothingIsWrittenWithDebugOff() {
        RGPluginsLog.d("quiet");
        RGPluginsLog.e("quiet");
        // With isDebug off, the file must not even be created, so the logger may open it only when
        // debug output is on.
        assertFalse(logFile.exists());
    }
}
