/*
 * These tests check the permission result that goes to the Unity target in UNITY as JSON, with the
 * permission, a grantResult of 0 for granted or −1 for denied, and the isExitClicked and
 * isRationalAsked flags. PermissionDialog shows its rationale dialog from a fragment tagged
 * "PermissionDialog", and its stored instance is reset before each test so that cancelDialog acts
 * only on the current request. PermissionUtil also stores "granted" or "denied" under the
 * permission's name, and canAskForPermission combines that stored answer with the rationale state.
 */
package com.veldatro.plugins.utilities;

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

import com.veldatro.plugins.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** PermissionDialog (rationale dialog) and PermissionUtil (plain request). */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String UNITY = "RGPluginManager.OnPermissionRequestResult";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset(PermissionDialog.class, "instance");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void grantedPermissionIsReportedAtOnceWithNothingShown() throws Exception {
        // An already granted permission is reported at once with grantResult 0; no fragment is
        // left behind and no system request is made.
        Host.grant(CAMERA);
        PermissionDialog.requestForPermission(activity, CAMERA, "Photos", "Allow", "Deny", "");
        Host.idle();

        JSONObject result = new JSONObject(Host.awaitUnity(UNITY));
        assertEquals(CAMERA, result.getString("permission"));
        assertEquals(0, result.getInt("grantResult"));
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionDialog"));
        assertNull(Host.pendingRequest(activity));
    }

    @Test
    public void deniedOnceThenRationaleDialogAndItsNegativeButtonReportsExit() throws Exception {
        PermissionDialog.requestForPermission(activity, CAMERA, "Photos need the camera", "Allow", "Deny", "Later");
        // Without a rationale the first call goes straight to the system request, and denying it
        // reports −1 with isExitClicked false.
        assertArrayEquals(new String[]{CAMERA}, Host.pendingRequest(activity));
        Host.answer(activity, false);
        JSONObject denied = new JSONObject(Host.awaitUnity(UNITY));
        assertEquals(-1, denied.getInt("grantResult"));
        assertFalse(denied.getBoolean("isExitClicked"));

        Host.setRationale(CAMERA, true);
        PermissionDialog.requestForPermission(activity, CAMERA, "Photos need the camera", "Allow", "Deny", "Later");
        Host.idle();
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photos need the camera", shadowOf(rationale).getMessage().toString());
        assertEquals("Deny", rationale.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // With a rationale, the dialog shows the message and the deny text first, and no system
        // request is made yet.
        assertNull(Host.pendingRequest(activity));

        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // Two messages are awaited: the earlier denial and the one from the negative button, which
        // reports exit together with isRationalAsked.
        List<String> messages = Host.awaitUnityMessages(UNITY, 2);
        JSONObject exit = new JSONObject(messages.get(1));
        assertEquals(-1, exit.getInt("grantResult"));
        assertTrue(exit.getBoolean("isExitClicked"));
        assertTrue(exit.getBoolean("isRationalAsked"));
    }

    @Test
    public void rationaleDialogPositiveButtonAsksTheSystemAgain() throws Exception {
        Host.setRationale(CAMERA, true);
        PermissionDialog.requestForPermission(activity, CAMERA, "Photos need the camera", "Allow", "Deny", "");
        Host.idle();
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button asks the system again, and granting then reports 0.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertArrayEquals(new String[]{CAMERA}, Host.pendingRequest(activity));
        Host.answer(activity, true);
        JSONObject granted = new JSONObject(Host.awaitUnity(UNITY));
        assertEquals(0, granted.getInt("grantResult"));
        assertFalse(granted.getBoolean("isExitClicked"));
    }

    @Test
    public void cancelDialogClosesTheOpenRequestAndForeignResultsAreIgnored() throws Exception {
        PermissionDialog.requestForPermission(activity, CAMERA, "Photos", "Allow", "Deny", "");
        Host.idle();
        PermissionDialog dialog = (PermissionDialog) activity.getFragmentManager().findFragmentByTag("PermissionDialog");
        // A result for request code 1 is passed straight to the fragment; afterwards the fragment
        // is expected to be gone, and the empty "Unity" log checked at the end shows nothing was
        // logged there in this test.
        dialog.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{-1});
        Host.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionDialog"));

        PermissionDialog.requestForPermission(activity, CAMERA, "Photos", "Allow", "Deny", "");
        Host.idle();
        PermissionDialog.cancelDialog();
        Host.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionDialog"));
        // A second cancel with no dialog open has to pass without error.
        PermissionDialog.cancelDialog();
        Thread.sleep(200);
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void rationaleButtonsAfterCancelDialogAskNothingMore() throws Exception {
        Host.setRationale(CAMERA, true);
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            PermissionDialog.requestForPermission(activity, CAMERA, "Photos", "Allow", "Deny", "");
            Host.idle();
            AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The dialog is cancelled before its button is clicked; for both buttons, the click
            // must not start a system request.
            PermissionDialog.cancelDialog();
            Host.idle();
            rationale.getButton(button).performClick();
            assertNull(Host.pendingRequest(activity));
        }
        assertTrue(new JSONObject(Host.awaitUnity(UNITY)).getBoolean("isExitClicked"));
    }

    @Test
    public void grantedAnswerIsStoredAndSentToUnity() throws Exception {
        assertTrue(PermissionUtil.canAskForPermission(activity, CAMERA));
        PermissionUtil.askForPermission(activity, CAMERA);
        assertArrayEquals(new String[]{CAMERA}, Host.pendingRequest(activity));
        Host.answer(activity, true);

        JSONObject result = new JSONObject(Host.awaitUnity(UNITY));
        assertEquals(0, result.getInt("grantResult"));
        // The answer is stored as "granted" under the permission's name.
        assertEquals("granted", Util.getStringFromPref(activity, CAMERA));
        assertTrue(PermissionUtil.isPermissionGranted(activity, CAMERA));
    }

    @Test
    public void deniedAnswerIsStoredAndCanAskFollowsTheRationale() throws Exception {
        PermissionUtil.askForPermission(activity, CAMERA);
        Host.answer(activity, false);

        assertEquals(-1, new JSONObject(Host.awaitUnity(UNITY)).getInt("grantResult"));
        assertEquals("denied", Util.getStringFromPref(activity, CAMERA));
        // After a stored denial, asking is refused until the rationale check returns true.
        assertFalse(PermissionUtil.canAskForPermission(activity, CAMERA));
        Host.setRationale(CAMERA, true);
        assertTrue(PermissionUtil.canAskPermissionRational(activity, CAMERA));
        assertTrue(PermissionUtil.canAskForPermission(activity, CAMERA));
    }

    @Test
    public void emptyPermissionAsksNothing() {
        // An empty permission string starts no system request.
        PermissionUtil.askForPermission(activity, "");
        assertNull(Host.pendingRequest(activity));
    }

    @Test
    public void rationaleDialogStillWorksAfterAPlainRequestOfTheSamePermission() throws Exception {
        PermissionUtil.askForPermission(activity, CAMERA);
        Host.answer(activity, false);
        Host.awaitUnity(UNITY);
        Host.setRationale(CAMERA, true);

        PermissionDialog.requestForPermission(activity, CAMERA, "Photos need the camera", "Allow", "Deny", "");
        Host.idle();
        // The rationale dialog still appears after a plain PermissionUtil denial of the same
        // permission, and showing it leaves the stored "denied" in place.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("denied", Util.getStringFromPref(activity, CAMERA));
    }
}
