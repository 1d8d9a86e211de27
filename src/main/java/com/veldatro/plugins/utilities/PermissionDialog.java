/*
 * Runs a runtime-permission request for Unity, with a custom rationale dialog, and reports
 * outcomes to RGPluginManager as JSON. The static requestForPermission settles granted or
 * pre-API-23 cases at once. Otherwise it shows this fragment as an invisible, frameless dialog.
 * Showing it fires onShow, which either asks the system directly or shows the rationale. That
 * choice uses a per-permission counter in shared preferences plus
 * shouldShowRequestPermissionRationale. System results return to onRequestPermissionsResult,
 * rationale buttons either ask again or report a denial, and the static instance field lets
 * cancelDialog close the most recently constructed host.
 */
package com.veldatro.plugins.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

/**
 * Suppresses API-level lint for the framework permission calls; the static entry point creates the
 * fragment only on API 23 or later.
 */
@SuppressLint("NewApi")
public class PermissionDialog extends DialogFragment implements ActivityCompat.OnRequestPermissionsResultCallback, DialogInterface.OnShowListener {

    private static final String DIALOG_TAG = "PermissionDialog";
    private static final String KEY_PERMISSION_REQUESTED = "askedPermission";
    private static final String KEY_TEXT_POSITIVE_BUTTON = "positiveBtnText";
    private static final String KEY_RATIONAL_MSG = "rational_Msg";
    private static final String KEY_TEXT_NEGATIVE_BUTTON = "negativeButtonText";
    private static final String KEY_TEXT_NEUTRAL_BUTTON = "neutralButtonText";
    /**
     * Used for every requestPermissions call here; results carrying another code are logged and
     * ignored.
     */
    private static final int REQUEST_CODE = 12324;
    /**
     * Last constructed fragment, shared by cancelDialog and the result callback; each new dialog
     * replaces it.
     */
    private static PermissionDialog instance;

    private String requestedPermission;
    private String msgRational;
    private String txtPositiveBtn;
    private String txtNegativeBtn;
    private String txtNeutralBtn;

    /**
     * Holds the last grant value reported by the system, -1 until a result arrives.
     */
    private int grantResult=-1;

    public PermissionDialog() {
        instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host dialog is transparent and frameless, so the user sees only the system prompt or
        // the rationale dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        // Expects the arguments set by the static requestForPermission; without them
        // getArguments() returns null and this throws.
        requestedPermission = getArguments().getString(KEY_PERMISSION_REQUESTED);
        msgRational = getArguments().getString(KEY_RATIONAL_MSG);

        txtPositiveBtn = getArguments().getString(KEY_TEXT_POSITIVE_BUTTON);
        txtNegativeBtn = getArguments().getString(KEY_TEXT_NEGATIVE_BUTTON);
        txtNeutralBtn = getArguments().getString(KEY_TEXT_NEUTRAL_BUTTON);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Starting the flow from the show listener means the permission request begins only once
        // the host dialog is on screen.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        requestForPermission();
    }

    private void requestForPermission() {

        // The stored int becomes 1 once a rationale has been shown for this permission; nothing in
        // this class resets it.
        boolean isRequestPermissionCalled = Util.getIntFromSharedPref(getContext(), requestedPermission) > 0;

        // Branch trace: a first request, with counter 0 and no rationale flag, takes the last
        // branch. After one denial the flag is true, so the third branch stores 1 and shows the
        // rationale. Later calls with the flag still true take the first branch. Once the flag
        // turns false with counter 1, the second branch asks the system again.
        if(isRequestPermissionCalled && shouldShowRequestPermissionRationale(requestedPermission)) // deny for first time
        {
            Util.putIntInSharedPref(getContext(),requestedPermission,1); // permission requested
            showRationalDialog(getContext(),msgRational,txtPositiveBtn,txtNegativeBtn,txtNeutralBtn);
        }
        else if(isRequestPermissionCalled && !shouldShowRequestPermissionRationale(requestedPermission)) // deny with don't ask again
            requestPermissions(new String[]{requestedPermission}, REQUEST_CODE);
        else if(shouldShowRequestPermissionRationale(requestedPermission))
        {
            Util.putIntInSharedPref(getContext(),requestedPermission,1); // permission requested
            showRationalDialog(getContext(),msgRational,txtPositiveBtn,txtNegativeBtn,txtNeutralBtn);
        }else { // permission not requested yet
            requestPermissions(new String[]{requestedPermission}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Closes the transparent host before anything else so it does not stay on screen; a
            // missing dialog throws into the catch below.
            getDialog().dismiss();
            if (requestCode != REQUEST_CODE) {
                RGPluginsLog.importantLog(RGDebugTags.TAG, "request code does not match, Request Code: " + requestCode);
                return;
            }
            if (permissions != null) {
                // Empty arrays send nothing to Unity; grantResults is indexed in step with
                // permissions.
                if (permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        RGPluginsLog.importantLog(RGDebugTags.TAG, "Permission: " + permissions[i] + ", Granted: " + grantResults[i]);
                        grantResult = grantResults[i];

                        // Both flags are read after the user has answered, so they describe the
                        // state following this decision.
                        boolean isRequestPermissionCalled = Util.getIntFromSharedPref(getContext(), requestedPermission) > 0;
                        boolean isRationalAsked = shouldShowRequestPermissionRationale(requestedPermission);
                        // Each permission in the result produces its own message to Unity.
                        sendResultToUnity(instance.getContext(), permissions[i], grantResult, isRequestPermissionCalled, isRationalAsked, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRationalDialog(final Context context, String msg, String positiveBtnText, String negativeBtnText, String neutralText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        // Not cancelable, so back or an outside tap cannot close it; only a button ends it.
        builder.setCancelable(false);
        builder.setMessage(msg);

        // A null or empty label leaves this button out entirely.
        if(negativeBtnText != null && !negativeBtnText.isEmpty()) {
            builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RGPluginsLog.importantLog(RGDebugTags.TAG, "Dialog Cancel Button Pressed");
                    boolean isRequestPermissionCalled = Util.getIntFromSharedPref(context, requestedPermission) > 0;
                    boolean isRationalAsked = shouldShowRequestPermissionRationale(requestedPermission);
                    // isExitClicked set to true tells Unity the user declined from the rationale
                    // dialog.
                    sendResultToUnity(context, requestedPermission, PackageManager.PERMISSION_DENIED, isRequestPermissionCalled, isRationalAsked, true);
                    // Closes the host, unless cancelDialog() already has.
                    cancelDialog();
                }
            });
        }

        if(positiveBtnText != null && !positiveBtnText.isEmpty()) {
            builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RGPluginsLog.importantLog(RGDebugTags.TAG, "Dialog Positive Button Pressed");
                    // The result of this second request comes back to this fragment's
                    // onRequestPermissionsResult. After cancelDialog() the fragment is gone and
                    // nothing is asked.
                    if (isAdded())
                        requestPermissions(new String[]{requestedPermission}, REQUEST_CODE);
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Targets RGPluginManager.OnPermissionRequestResult; the "isRationalAsked" key carries whether
     * the stored counter is positive, while "canShowRationalDialog" carries the system's rationale
     * flag.
     */
    private static void sendResultToUnity(Context context, String permission,int grantResult,boolean isRequestPermissionCalled,boolean isRationalAsked,boolean isExitClicked) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("permission", permission);
            jsonObject.put("grantResult", grantResult);
            jsonObject.put("isRationalAsked", isRequestPermissionCalled);
            jsonObject.put("canShowRationalDialog",isRationalAsked);
            jsonObject.put("isExitClicked",isExitClicked);
            RGPluginsLog.importantLog(RGDebugTags.TAG, "Data Send To Unity: " + jsonObject.toString());
            UnityController.sendMessageToUnity("RGPluginManager", "OnPermissionRequestResult", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestForPermission(Context context, String permission, String rationalMsg, String positiveBtn, String negativeBtn, String neutralBtn)
    {
        // Below API 23 permissions are granted at install time, so the result is reported as
        // granted with no UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // A granted permission is reported without showing anything.
            if (Util.isPermissionGranted(context, permission))
            {
                sendResultToUnity(context, permission, PackageManager.PERMISSION_GRANTED,false,false,false);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString(KEY_PERMISSION_REQUESTED, permission);
            bundle.putString(KEY_RATIONAL_MSG, rationalMsg);

            bundle.putString(KEY_TEXT_NEGATIVE_BUTTON, negativeBtn);
            bundle.putString(KEY_TEXT_POSITIVE_BUTTON, positiveBtn);
            bundle.putString(KEY_TEXT_NEUTRAL_BUTTON, neutralBtn);

            PermissionDialog dialog = new PermissionDialog();
            dialog.setArguments(bundle);
            System.out.println("Show Called");
            // The context must be an Activity; the cast is unchecked and any failure reaches the
            // caller.
            dialog.show(((Activity) context).getFragmentManager(), DIALOG_TAG);
        }
        else
        {
                RGPluginsLog.importantLog(RGDebugTags.TAG, "API level less than 23, so no requirement to check permission");
                sendResultToUnity(context, permission, PackageManager.PERMISSION_GRANTED,false,false,false);
        }
    }

    /**
     * Cancels the host dialog of the last constructed instance, if it is still open.
     */
    public static void cancelDialog()
    {
       // Both checks matter: no fragment may have been constructed yet, or its dialog may not
       // exist yet or may already be gone.
       if(instance != null && instance.getDialog() != null)
       {
           RGPluginsLog.importantLog(RGDebugTags.TAG,"Cancel Open Dialog if Any");
           instance.getDialog().cancel();
       }
       else
           RGPluginsLog.importantLog(RGDebugTags.TAG,"No Dialog open to cancel");
    }



}
