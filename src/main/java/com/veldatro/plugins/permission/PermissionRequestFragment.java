/*
 * Asks for one Android runtime permission from a headless fragment and reports the outcome to a
 * Unity object. onCreate reads the receiver, callback name, dialog messages and permission name
 * from the arguments. Each onResume calls showDialog, which does one of three things: reports a
 * granted permission, shows an education dialog that leads to the system request, or shows a
 * dialog pointing to app settings. onRequestPermissionsResult updates the PermissionInfo and runs
 * showDialog again, and onPause dismisses both dialogs so the next resume rebuilds them. Every
 * report ends by removing the fragment by its tag.
 */
package com.veldatro.plugins.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

import java.util.Arrays;

/**
 * Do not touch this file, unless you are The Owner.<br/>
 * This class is responsible for Displaying Dialog and asking for Permission.<br/>
 * It is Added on Current Activity as a Headless Fragment which Never draws.<br/>
 * It is Removed as soon as Result is Given back to Unity.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class PermissionRequestFragment extends Fragment {
    /**
     * removeFragment looks the instance up by this tag, so the fragment must be added under it or
     * it stays attached after reporting.
     */
    static final String FRAGMENT_NAME = "PermissionRequestFragment";
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult; a result with any
     * other code is only logged before showDialog runs again.
     */
    private static final int REQUEST_CODE = 1234598966;
    /**
     * Unity receiver object and method name; every report is sent to this pair.
     */
    private String gameObjectName;
    private String functionName;
    /**
     * Both messages go through Html.fromHtml, so they may carry HTML markup.
     */
    private String educationMessage;
    private String appSettingsMessage;
    /**
     * Stays null only when no arguments were given; in that case the report is an empty JSON
     * string instead of an array.
     */
    @Nullable
    private PermissionInfo permissionInfo;
    /**
     * The dialogs are kept so that showDialog can skip while one is showing and onPause can
     * dismiss them.
     */
    @Nullable
    private AlertDialog educationDialog;
    @Nullable
    private AlertDialog appSettingsDialog;

    /**
     * Entrypoint to this Fragment<br/>
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        // Without arguments the fragment reports at once from onCreate, and every later showDialog
        // call returns early because permissionInfo stays null.
        if (arguments != null) {
            gameObjectName = arguments.getString("gameObject");
            functionName = arguments.getString("functionName");
            educationMessage = arguments.getString("educationalMessage");
            appSettingsMessage = arguments.getString("appSettingsMessage");
            String permissionName = arguments.getString("permissionName");
            // Built from the name only; the rationale and already-asked state are filled in after
            // the system request returns.
            permissionInfo = new PermissionInfo(permissionName);
        } else {
            printLog("Arguments are null, so cannot show permission dialog");
            sendPermissionStatusToUnity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        printLog("PermissionRequestFragment.onCreateView()");
        // A blank transparent view, so the fragment has a view that shows nothing.
        View v = new View(getActivity());
        v.setBackgroundColor(Color.TRANSPARENT);
        return v;
    }

    /**
     * 1. Check if Permission is Already Granted, return true to Unity<br/>
     * 2. Check if it Can Show Rationale<br/>
     * 3. Check if it has not Asked for Permission,<br/>
     */
    private void showDialog() {
        // onResume and the permission result can both reach this method, and these checks keep a
        // second dialog from opening over a visible one.
        if (educationDialog != null && educationDialog.isShowing()) {
            return;
        }
        if (appSettingsDialog != null && appSettingsDialog.isShowing()) {
            return;
        }
        // Without arguments the result was already sent in onCreate() and removal is pending.
        if (permissionInfo == null) {
            return;
        }
        printLog("PermissionRequestFragment.showDialog()");
        // The order matters: a granted permission is reported first; otherwise canAskPermission
        // picks the education dialog; only when it refuses is the settings dialog used.
        if (isPermissionGranted(getActivity(), permissionInfo.getName())) {
            sendPermissionStatusToUnity();
        } else if (canAskPermission(getActivity(), permissionInfo)) {
            if (educationDialog == null || !educationDialog.isShowing()) {
                showEducationDialog();
            }
        } else { // App Settings Dialog should only be shown on case when educational dialog has already been asked.
            if (appSettingsDialog == null || !appSettingsDialog.isShowing()) {
                showAppSettingDialog();
            } else {
                sendPermissionStatusToUnity();
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on first show and again on return from the system popup or the settings screen, so
        // a permission granted in settings is noticed here and reported.
        printLog("Called Resume: " + this.toString());
        super.onResume();
        showDialog();
    }

    @Override
    public void onPause() {
        printLog("Called pause: " + this.toString());
        super.onPause();
        // Dismissed dialogs report isShowing as false, which lets showDialog build them fresh on
        // the next resume.
        if (educationDialog != null) {
            educationDialog.dismiss();
        }
        if (appSettingsDialog != null) {
            appSettingsDialog.dismiss();
        }
    }

    /**
     * <b>Gets called when permission Popup is dismissed by its buttons. So, Can't be used to detect Dialog Cancel</b>
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        printLog("PermissionRequestFragment.onRequestPermissionsResult()->>called, Permissions: " + Arrays.toString(permissions));
        if (requestCode == REQUEST_CODE) {
            // Records whether the system still offers a rationale and marks the permission as
            // asked; canAskPermission reads both values to choose between the two dialogs.
            permissionInfo.setCanShowRationalDialog(PermissionManager.canShowRationalDialog(getActivity(), permissionInfo.getName()));
            permissionInfo.setHasAskedAlready(getActivity());
        } else {
            printLog("Request Code is not matched: " + requestCode);
        }
        // Re-evaluates after the popup: granted reports; denied while a rationale is still allowed
        // shows education again; denied for good leads to the settings dialog.
        showDialog();
    }

    /**
     * Sends Permission Status to Unity in JSON Format
     */
    private void sendPermissionStatusToUnity() {
        if (permissionInfo != null) {
            // A single-element array, so Unity receives a JSON array when info exists and a JSON
            // empty string otherwise.
            PermissionInfo[] permissionInfoArray = new PermissionInfo[1];
            permissionInfoArray[0] = permissionInfo;
            printLog("Returning " + new Gson().toJson(permissionInfoArray));
            UnityController.sendMessageToUnity(gameObjectName, functionName, new Gson().toJson(permissionInfoArray));
        } else {
            printLog("Returning null");
            UnityController.sendMessageToUnity(gameObjectName, functionName, new Gson().toJson(""));
        }
        // Each report is followed by removal, so one fragment yields one answer.
        removeFragment();
    }

    /**
     * Returns true if Rationale Can Be Shown, also if not Asked Permission Yet
     *
     * @param activity
     */
    private static boolean canAskPermission(Activity activity, PermissionInfo permissionInfo) {
        // Example: never asked gives true (education); denied once with a rationale allowed gives
        // true; denied with no rationale after asking gives false (settings).
        if (isPermissionGranted(activity, permissionInfo.getName())) {
            return false;
        } else {
            return PermissionManager.canShowRationalDialog(activity, permissionInfo.getName()) || !permissionInfo.isHasAskedAlready(activity);
        }
    }

    /**
     * After Communicating Status to Unity, This Instance Should Be Removed
     */
    private void removeFragment() {
        // Relies on the fragment still being attached, which holds for the lifecycle and dialog
        // callbacks that lead here.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_NAME);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Android Way to Ask For Permission
     */
    private void askPermissions() {
        // The answer arrives in onRequestPermissionsResult with this same request code.
        requestPermissions(new String[]{permissionInfo.getName()}, REQUEST_CODE);
    }

    /**
     * Shows Alert Dialog
     */
    private void showEducationDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        alertDialog.setMessage(Html.fromHtml(educationMessage));
        // Together with the key listener, this makes the buttons the only way to close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.education_popup_title);
        // A fresh listener instance for each button; onClick tells them apart by which.
        alertDialog.setPositiveButton(R.string.rg_proceed, new EducationPopupDialogListener());
        alertDialog.setNegativeButton(R.string.rg_not_now, new EducationPopupDialogListener());
        educationDialog = alertDialog.create();
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }

    /**
     * Shows Dialog to let user open App Settings Page
     */
    private void showAppSettingDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        alertDialog.setMessage(Html.fromHtml(appSettingsMessage));
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.app_settings_popup_title);
        alertDialog.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        alertDialog.setNegativeButton(R.string.rg_not_now, new AppSettingsPopupDialogListener());
        appSettingsDialog = alertDialog.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }

    private static void printLog(@NonNull String msg) {
        Log.d("RG_Permission", msg);
    }

    /**
     * To NEVER Allow Dialog to be cancelled by user
     */
    @NonNull
    private DialogInterface.OnKeyListener getOnKeyListener() {
        // Used by both dialogs.
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Util.showToast(getActivity(), "Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
                }
                // Returns true for every key, not only back, so the dialog never handles any key
                // itself.
                return true;
            }
        };
    }

    /**
     * Static so that canAskPermission, which is also static, can use it.
     */
    protected static boolean isPermissionGranted(Context context, String permission) {
        return Util.isPermissionGranted(context, permission);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private class EducationPopupDialogListener implements DialogInterface.OnClickListener {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // The dialog is dismissed without reporting; the report comes later, through
                    // onRequestPermissionsResult and showDialog.
                    askPermissions();
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    // Declining sends the current, ungranted status and removes the fragment.
                    sendPermissionStatusToUnity();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    dialog.dismiss();
                    // Nothing is reported here; onResume re-checks the permission when the user
                    // returns from settings.
                    Util.openAppSettings(getActivity());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    // As with the education dialog, declining reports the ungranted status and
                    // ends the request.
                    sendPermissionStatusToUnity();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
