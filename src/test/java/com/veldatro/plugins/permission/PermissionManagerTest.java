/*
 * Robolectric tests walk PermissionManager's dialog flows from start to finish: an explanation
 * dialog, a system request answered through Host.answer, and then either a Unity launch message, a
 * Retry dialog or an app-settings dialog. As the tests use it, Host.declare takes the required
 * permission, then the optional permission, then the permissions declared in the manifest, and
 * null means none. Host.setRationale controls what the rationale check reports, which decides
 * between Retry and App Settings after a denial. Every step posts to the main looper, so the
 * helpers idle after each click and before each dialog is read.
 */
package com.veldatro.plugins.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.veldatro.plugins.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    /**
     * LAUNCH and SELECTIVE are the Unity object.method targets the tests wait on; SELECTIVE joins
     * the object and method names passed to askSelectivePermission.
     */
    private static final String LAUNCH = "RGPermissionPluginObject.OnAllRequiredPermissionGrantedCallback";
    private static final String SELECTIVE = "GameObject.OnPermission";
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // These static fields hold the permission lists and the optional-only flag across calls,
        // so they are reset before every test.
        Host.reset(PermissionManager.class, "permissionsMap", "permissionsToAskList", "askOnlyOptionalPermissions");
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Dialogs are created from posted work, so the helper idles first, then takes the latest
     * AlertDialog and fails unless it is showing.
     */
    private static AlertDialog shownDialog() {
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Idling after the click lets whatever the button posts (a system request, another dialog, a
     * fragment removal) run before the assertions.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void missingRequiredPermissionIsExplainedAskedAndThenTheGameStarts() throws Exception {
        Host.declare(CAMERA, null, CAMERA);
        assertFalse(PermissionManager.isAllRequiredPermissionsGranted(activity));

        PermissionManager.askPermissions(activity);
        AlertDialog education = shownDialog();
        assertTrue(text(education).startsWith("The game needs these permissions to run:"));
        assertTrue(text(education).contains("Camera: Takes pictures and videos in the game."));
        click(education, DialogInterface.BUTTON_POSITIVE);
        // The positive button on the explanation leads to a system request for exactly the missing
        // required permission.
        assertArrayEquals(new String[]{CAMERA}, Host.pendingRequest(activity));
        Host.answer(activity, true);

        assertEquals("StartGameFromAndroid", Host.awaitUnity(LAUNCH));
        assertTrue(PermissionManager.isAllRequiredPermissionsGranted(activity));
        // After the launch message, the start fragment is expected to have removed itself.
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionOnStartFragment.FRAGMENT_NAME));
    }

    @Test
    public void deniedWithNoRationaleLeftOpensAppSettingsAndQuitEndsTheGame() throws Exception {
        Host.declare(CAMERA, null, CAMERA);
        PermissionManager.askPermissions(activity);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // No rationale was set, so a denial here counts as permanent and leads to App Settings
        // rather than Retry.
        Host.answer(activity, false);

        AlertDialog appSettings = shownDialog();
        assertEquals("App Settings", appSettings.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(text(appSettings).contains("Camera"));
        click(appSettings, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Pausing and resuming stands in for coming back from Settings; the dialog is expected to
        // appear again on resume, and its negative button finishes the activity.
        controller.pause().resume();
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedWithRationaleOffersRetryThatAsksAgain() throws Exception {
        Host.declare(CAMERA, null, CAMERA);
        PermissionManager.askPermissions(activity);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // Rationale is set before the answer so that the denial path finds the system still
        // willing to ask, and therefore offers Retry.
        Host.setRationale(CAMERA, true);
        Host.answer(activity, false);

        AlertDialog retry = shownDialog();
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(retry, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{CAMERA}, Host.pendingRequest(activity));
    }

    @Test
    public void optionalOnlyModeRunsOnceThenFallsThroughToTheRequiredCheck() throws Exception {
        Host.declare(AUDIO, CAMERA, CAMERA, AUDIO);
        // Optional-only mode asks for the optional CAMERA first; even after a denial it sends the
        // launch message, because optional permissions do not block the start.
        PermissionManager.askOnlyOptionalPermissions(activity, true);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.answer(activity, false);
        assertEquals("StartGameFromAndroid", Host.awaitUnity(LAUNCH));

        // On the second call the optional step has already run, so the flow falls through to the
        // required check; AUDIO was never granted, and the denied dialog names Microphone.
        PermissionManager.askOnlyOptionalPermissions(activity, true);
        AlertDialog appSettings = shownDialog();
        assertEquals("Permissions denied", shadowOf(appSettings).getTitle().toString());
        assertTrue(text(appSettings).contains("Microphone"));
    }

    @Test
    public void unityListReplacesTheManifestListsAndUndeclaredPermissionsAreLeftOut() throws Exception {
        Host.declare(AUDIO, null, CAMERA, AUDIO);
        // The Unity list replaces both manifest lists: PHONE is dropped because it is not
        // declared, AUDIO is not asked for, and the required check then passes because the
        // required list is empty.
        PermissionManager.askOnlyOptionalPermissions(activity, "[\"" + CAMERA + "\",\"" + PHONE + "\"]", true);

        String education = text(shownDialog());
        assertTrue(education.contains("Camera"));
        assertFalse(education.contains("Microphone"));
        assertFalse(education.contains("Phone"));
        assertTrue(PermissionManager.isAllRequiredPermissionsGranted(activity));
    }

    @Test
    public void selectivePermissionProceedAndGrantReportsItToTheGivenObject() throws Exception {
        Host.declare(null, null, CAMERA);
        // The arguments are the Unity object, the method, the explanation text, the settings text
        // and the permission.
        PermissionManager.askSelectivePermission(activity, "GameObject", "OnPermission", "We need the camera", "Open settings", CAMERA);
        AlertDialog education = shownDialog();
        assertEquals("We need the camera", text(education));
        click(education, DialogInterface.BUTTON_POSITIVE);
        Host.answer(activity, true);

        // The callback carries a JSON array whose first entry holds the permission name and
        // whether it has been asked already.
        JSONObject info = new JSONArray(Host.awaitUnity(SELECTIVE)).getJSONObject(0);
        assertEquals(CAMERA, info.getString("name"));
        assertTrue(info.getBoolean("hasAskedAlready"));
        assertTrue(PermissionManager.isPermissionGranted(activity, CAMERA));
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionRequestFragment.FRAGMENT_NAME));
    }

    @Test
    public void selectivePermissionNotNowReportsItNotGranted() throws Exception {
        PermissionManager.askSelectivePermission(activity, "GameObject", "OnPermission", "We need the camera", "Open settings", CAMERA);
        // Choosing the negative button before any system request reports hasAskedAlready as false
        // and leaves no request pending.
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);

        JSONObject info = new JSONArray(Host.awaitUnity(SELECTIVE)).getJSONObject(0);
        assertFalse(info.getBoolean("hasAskedAlready"));
        assertFalse(PermissionManager.isPermissionGranted(activity, CAMERA));
        assertNull(Host.pendingRequest(activity));
    }

    @Test
    public void requestFragmentWithoutArgumentsRemovesItselfAndAsksNothing() {
        // The fragment is added directly, without the arguments the manager would give it, and is
        // expected to remove itself without asking for anything.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new PermissionRequestFragment(), PermissionRequestFragment.FRAGMENT_NAME).commit();
        Host.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionRequestFragment.FRAGMENT_NAME));
        assertNull(Host.pendingRequest(activity));
    }

    @Test
    public void selectivePermissionDeniedForGoodOffersAppSettingsAndItsNotNowReportsIt() throws Exception {
        PermissionManager.askSelectivePermission(activity, "GameObject", "OnPermission", "We need the camera", "Open settings", CAMERA);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.answer(activity, false);

        AlertDialog appSettings = shownDialog();
        assertEquals("Open settings", text(appSettings));
        // After a permanent denial in selective mode, the dialog shows the caller's settings text;
        // its negative button still reports the result, with hasAskedAlready true.
        click(appSettings, DialogInterface.BUTTON_NEGATIVE);
        JSONObject info = new JSONArray(Host.awaitUnity(SELECTIVE)).getJSONObject(0);
        assertTrue(info.getBoolean("hasAskedAlready"));
        assertFalse(PermissionManager.isPermissionGranted(activity, CAMERA));
    }

    @Test
    public void canAskPermissionFollowsGrantRationaleAndTheStoredAskedState() throws Exception {
        Host.declare(null, null, CAMERA);
        assertTrue(PermissionManager.isPermissionExistInManifest(activity, CAMERA));
        assertFalse(PermissionManager.isPermissionExistInManifest(activity, AUDIO));

        // The expected outcomes are: a fresh permission can be asked; once its stored asked state
        // is set it cannot; when a rationale can be shown it can be asked again; once it is
        // granted it cannot.
        assertTrue(PermissionManager.canAskPermission(activity, CAMERA));
        new PermissionInfo(CAMERA).setHasAskedAlready(activity);
        assertFalse(PermissionManager.canAskPermission(activity, CAMERA));
        Host.setRationale(CAMERA, true);
        assertTrue(PermissionManager.canShowRationalDialog(activity, CAMERA));
        assertTrue(PermissionManager.canAskPermission(activity, CAMERA));
        Host.grant(CAMERA);
        assertFalse(PermissionManager.canAskPermission(activity, CAMERA));
    }
}
