/*
 * Plays everything around the library for tests. declare writes manifest permissions and
 * meta-data, grant and setRationale set the platform's answers, and pendingRequest and answer
 * inspect and reply to the permission request the library starts. awaitUnity reads Unity's
 * messages from the log. Most helpers first drain the main looper, since work the library posts
 * there has not run until then.
 */
package com.veldatro.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helper: plays the game's side (its manifest, the user, Unity) around the library. */
public final class Host {
    /**
     * The extra keys under which a permission request carries the asked names and, in the reply,
     * the grant results.
     */
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** Sets the named static fields of a class back to null, false or 0L. */
    public static void reset(Class<?> type, String... fields) throws Exception {
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Class<?> t = field.getType();
            // Only boolean and long fields get a primitive default; every other field type gets
            // null.
            field.set(null, t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : null);
        }
    }

    public static void idle() {
        // Runs every task already queued on the main looper, so posted callbacks finish before the
        // test checks their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's manifest: its requested permissions and meta-data. */
    public static void declare(String required, String optional, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // Edits the package info that the shadow package manager hands out, so the library reads
        // these permissions and meta-data as if the manifest declared them.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = permissions;
        Bundle metaData = new Bundle();
        metaData.putString("rg_permissions_required", required);
        metaData.putString("rg_permissions_optional", optional);
        info.applicationInfo.metaData = metaData;
    }

    public static void setRationale(String permission, boolean show) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    public static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** The permissions of the pending system request, or null when none is pending. */
    public static String[] pendingRequest(Activity activity) {
        idle();
        // peek leaves the request queued so a later answer still finds it; answer uses get, which
        // removes it.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        return request == null ? null : request.intent.getStringArrayExtra(EXTRA_NAMES);
    }

    /** Answers the pending system permission request as the user would. */
    public static void answer(Activity activity, boolean grant) {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(EXTRA_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (grant) {
                // Granting first makes later permission checks agree with the results in the
                // reply.
                grant(names[i]);
            }
            // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
            results[i] = grant ? 0 : -1;
        }
        Intent data = new Intent().putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results);
        // Delivers the reply to the activity as the system would, then idles so code the library
        // posts from its result handling runs.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** Waits for the next message that Unity receives at gameObject.method and returns it. */
    public static String awaitUnity(String gameObjectAndMethod) throws InterruptedException {
        List<String> messages = awaitUnityMessages(gameObjectAndMethod, 1);
        return messages.get(0);
    }

    /** Waits until Unity has received count messages at gameObject.method and returns them all. */
    public static List<String> awaitUnityMessages(String gameObjectAndMethod, int count) throws InterruptedException {
        // Unity log lines read "gameObject.method: payload", so the prefix selects one target;
        // e.g. "RGInternetManager.OnInternetStatusNativeCallback: true" yields "true".
        String prefix = gameObjectAndMethod + ": ";
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 100 && messages.size() < count; i++) {
            // The first round checks without waiting and later ones wait 50 ms each, about 5
            // seconds in all. The list is rebuilt from the whole log each round.
            Thread.sleep(i == 0 ? 0 : 50);
            messages.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                if (item.msg.startsWith(prefix)) {
                    messages.add(item.msg.substring(prefix.length()));
                }
            }
        }
        if (messages.size() < count) {
            throw new AssertionError("Unity did not receive " + count + " message(s) at " + gameObjectAndMethod + ": " + messages);
        }
        return messages;
    }
}
