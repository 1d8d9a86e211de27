/*
 * A simpler permission flow that asks the system once per call, with no rationale dialog, and
 * reports results to a configurable Unity target. askForPermission(Context, String) answers at
 * once for a granted permission. Otherwise it shows this fragment as an invisible dialog whose
 * onShow issues the request. onRequestPermissionsResult stores "granted" or "denied" in shared
 * preferences under the permission name and sends JSON. canAskForPermission later reads that
 * stored string, together with the system's rationale flag, to decide whether to ask again.
 */
package com.veldatro.plugins.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

/**
 * Marks the class as targeting API 23, where requestPermissions on a fragment is available.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtil extends DialogFragment implements ActivityCompat.OnRequestPermissionsResultCallback, DialogInterface.OnShowListener {

    private static final String DIALOG_TAG = "PermissionDialog";
    private static final String KEY_PERMISSION_REQUESTED = "askedPermission";
    private static final String TAG = "RGPermissionUtil_Native";
    private static final String PERMISSION_GRANTED = "granted";
    private static final String PERMISSION_DENIED = "denied";
    private static int requestCode = 123423;

    private String permission;

    /**
     * Public and mutable, so callers can change where later results are delivered.
     */
    public static String gameObjectName = "RGPluginManager";
    public static String functionName = "OnPermissionRequestResult";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent, frameless host, so only the system permission prompt is visible.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        this.permission = getArguments().getString(KEY_PERMISSION_REQUESTED);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(this);
        return dialog;
    }

    public void askForPermission() {
        Log.d(TAG, "Permission: " + permission);
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        askForPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissions.length > 0) {
            Log.d(TAG, "PermissionUtil.onRequestPermissionsResult(), Permission:" + permissions[0] + ": Granted:" + grantResults[0]);
            // Only the first entry is stored and reported, since this fragment asks for one
            // permission at a time.
            Util.putStringInSharedPref(getContext(), permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED ? PERMISSION_GRANTED : PERMISSION_DENIED);
            sendResultToUnity(getContext(), permissions[0], grantResults[0]);
        } else {
            // An empty result array, as when the request is interrupted, is reported as a denial
            // of the stored permission.
            sendResultToUnity(getContext(), permission, PackageManager.PERMISSION_DENIED);
        }
        // Removes the invisible host in every case.
        dismiss();
    }

    private static void sendResultToUnity(Context context, String permission, int grantResult) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("permission", permission);
            jsonObject.put("grantResult", grantResult);
            // Computed at send time from the Activity, so it reflects the state right after the
            // user's answer.
            jsonObject.put("canShowRationalDialog", canAskPermissionRational(context, permission));
            RGPluginsLog.importantLog(TAG, "Data Send To Unity: " + jsonObject.toString());
            UnityController.sendMessageToUnity(gameObjectName, functionName, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void askForPermission(Context context, String permission) {
        if (isPermissionGranted(context, permission)) {
            sendResultToUnity(context, permission, PackageManager.PERMISSION_GRANTED);
            return;
        }
        // Null or empty input returns without any message to Unity.
        if(permission == null || permission.isEmpty()) {
            Log.d(TAG, "PermissionUtil: Permission is empty or null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PERMISSION_REQUESTED, permission);
        PermissionUtil permissionUtil = new PermissionUtil();
        permissionUtil.setArguments(bundle);
        permissionUtil.show(((Activity) context).getFragmentManager(), DIALOG_TAG);
    }

    public static boolean canAskPermissionRational(Context context, String permission) {
        // Before API 23 there is no rationale state, so false is returned; from API 23 on, the
        // context must be an Activity.
        if (DeviceUtility.getDeviceAPILevel() < Build.VERSION_CODES.M) {
            return false;
        }
        return ((Activity) context).shouldShowRequestPermissionRationale(permission);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return Util.isPermissionGranted(context, permission);
    }

    public static boolean canAskForPermission(Context context, String permission) {
        String value = Util.getStringFromPref(context, permission);
        Log.d("RGPlugins", "Pref Key: " + value);
        // No stored result means the permission has not been asked yet
        if (value == null || value.isEmpty()) {
            return true;
        } else if (!value.equalsIgnoreCase(PERMISSION_GRANTED) && !value.equalsIgnoreCase(PERMISSION_DENIED)) {
            return true;
        } else {
            // After a recorded result, asking again is allowed only while the system says a
            // rationale should be shown.
            return canAskPermissionRational(context, permission);
        }
    }
}
