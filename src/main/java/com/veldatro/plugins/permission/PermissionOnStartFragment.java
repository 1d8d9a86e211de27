package com.veldatro.plugins.permission;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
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
import androidx.core.app.ActivityCompat;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This fragment is use to ask permission before starting the game.
 *
 */

@RequiresApi(api = Build.VERSION_CODES.M)
public class PermissionOnStartFragment extends Fragment
{
    /**
     * Only results carrying this code update the stored permission state; other codes are only
     * logged.
     */
    private static final int REQUEST_CODE = 12345698;
    private AlertDialog educationDialog;
    private AlertDialog appSettingsDialog;

    /**
     * PermissionManager adds and later removes this fragment by this tag.
     */
    static final String FRAGMENT_NAME = "RGPermissionManagerFragment";
    private boolean isErrorInPermission = false;
    private HashMap<String,PermissionInfo> permissionsMap;
    private boolean isAskingOptionalPermissionOnly;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shares the static map from PermissionManager, building it on first access.
        permissionsMap = PermissionManager.getPermissionsMap(getActivity());
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // Create a frameless, transparent View to show popup dialogs on
        View layout = new View(getActivity());
        // Transparent, so the game stays visible behind the dialogs.
        layout.setBackgroundColor(Color.TRANSPARENT);
        return layout;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
            return;
        }

        // Optional Permission Check before Required Permission .......................................

        // When allPermission are asked before
        // Force page to move ahead
        if(PermissionManager.askOnlyOptionalPermissions && !isOptionalPermissionAlreadyAsked())
        {
            // Optional-only mode runs once per install. After its result the pref is set, and
            // later launches fall through to the required check below.
            isAskingOptionalPermissionOnly = true;

            // Check any permission can ask or not, and the dialog is not already showing
            if(canAskPermissions(permissionsMap) && (educationDialog == null || !educationDialog.isShowing()))
            {
                showEducationDialog();
            }

            // Otherwise move the call to Unity Callback function
            else
            {
                // Nothing left to ask, so the game starts even if required permissions are still
                // missing in this mode.
                PermissionManager.sendGameLaunchAckToUnity(getActivity());
            }

            // Dont Process Further
            return;
        }

        //.............................................................................................
        //Optional Permission Check Completed




        // Required Permission Check .........................................................
        if(!PermissionManager.isAllRequiredPermissionsGranted(getActivity()))
        {
            // Check any permission can ask or not
            if(canAskPermissions(permissionsMap))
            {
                // Don't init the dialog again if it is already showing
                if(educationDialog == null || !educationDialog.isShowing())
                {
                    showEducationDialog();
                }
            }

            // Show App Settings Dialog when all permissions cant show
            else
            {
                // Don't init the dialog again if it is already showing
                if(appSettingsDialog == null || !appSettingsDialog.isShowing())
                {
                    showAppSettingsDialog();
                }
            }
        }

        //All required Permission granted
        else
        {
            // Move to Unity Callback function, Allow the game to Run
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }
        //.................................................................................
    }

    @Override
    public void onPause()
    {
        printLog("Called pause");
        super.onPause();

        // Dialogs are dismissed on pause. onResume rebuilds them, so returning from app settings
        // re-evaluates the state.
        if(appSettingsDialog != null)
        {
            appSettingsDialog.dismiss();
        }

        if(educationDialog != null)
        {
            educationDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        printLog("onRequestPermissionsResult()->>called, Permissions: "+Arrays.toString(permissions));

        if(requestCode == REQUEST_CODE)
        {
            for (String permission: permissions)
            {
                // Results are keyed by permission name; every requested name came from this map.
                PermissionInfo permissionInfo = permissionsMap.get(permission);

                // Check Isn't rationalDialog can be Opened
                boolean canShowRationalDialog = canShowRationalDialog(permissionInfo.getName());

                permissionInfo.setCanShowRationalDialog(canShowRationalDialog);
                // Persists the asked flag that canAskPermission and getPermissionsToAsk read
                // later.
                permissionInfo.setHasAskedAlready(getActivity());
            }
        }
        else
        {
            printLog("Request Code is not matched: "+requestCode);
        }

        for(PermissionInfo permissionInfo : permissionsMap.values())
        {
            printLog("Permission Check: "+permissionInfo.toString());
        }

        // In optional-only mode any outcome, granted or denied, marks the step done and starts the
        // game.
        if(isAskingOptionalPermissionOnly)
        {
            setOptionalPermissionAlreadyAsked();

            // Move to Unity Callback function, Allow the game to Run
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }
        else if(PermissionManager.isAllRequiredPermissionsGranted(getActivity()))
        {
            printLog("All Required Permissions Granted, Allowing game to Procees");
            // Move to Unity Callback function, Allow the game to Run
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }

        // Do All Check of Required and Optional Again
        else
        {
            // Makes the education dialog show the retry/quit wording from now on.
            isErrorInPermission = true;

            // there are still some permission which can ask
            if(canAskPermissions(permissionsMap))
            {
                showEducationDialog();
            }

            // There are no permission which can be ask, So open applicaiton settings
            else
            {
                printLog("Show App settings dialog");
                showAppSettingsDialog();
            }
        }

    }

    /// Function ////////////////////////////////////////////////////////////////////////////

    /**
     * This function requests all permissions which still need to be asked,
     * or lets the game start if there are none
     */
    private void askPermissions()
    {
        String[] permissionsToAsk = getPermissionsToAsk();
        // An empty request list starts the game directly instead of calling the system dialog.
        if(permissionsToAsk.length > 0)
        {
            // The outcome arrives in onRequestPermissionsResult with REQUEST_CODE.
            requestPermissions(permissionsToAsk, REQUEST_CODE);
        }
        else
        {
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }
    }

    /**
     * This function return all permissions which is not yet acquired and
     * if permission rationalShould show false and can ask at First time only
     * @return array of permissions to ask
     */
    private String[] getPermissionsToAsk()
    {
        ArrayList<String> permissionToAskArrayList = new ArrayList<>();
        for(PermissionInfo permissionInfo : permissionsMap.values())
        {
            // If permission is already granted, No need to ask
            if(PermissionManager.isPermissionGranted(getActivity(), permissionInfo.getName()))
            {
                continue;
            }

            //If Permission is Required Permission, ask permission
            if(permissionInfo.isRequired())
            {
                // Required permissions are requested every time until granted. The system itself
                // stops prompting after "don't ask again".
                permissionToAskArrayList.add(permissionInfo.getName());
            }
            // If Permission is Optional Permission,Ask permission once
            else
            {
                // Allow Optional Permission to ask only once system dialog
                // When permission is already denied(Not Granted but already asked) before from system then never ask permission, the user can still grant it from the app settings.
                if(!permissionInfo.isCanShowRationalDialog() && !permissionInfo.isHasAskedAlready(getActivity()))
                {
                    permissionToAskArrayList.add(permissionInfo.getName());
                }
            }

        }

        String[] permissionArray = new String[permissionToAskArrayList.size()];
        permissionToAskArrayList.toArray(permissionArray);
        return permissionArray;
    }




    /**
     * This method check permission can ask by system dialog or not
     * @param permissionInfoHashMap
     * @return True if any of Permission which can be ask by system, else False
     */
    private boolean canAskPermissions(HashMap<String,PermissionInfo> permissionInfoHashMap)
    {
        for(PermissionInfo permissionInfo : permissionInfoHashMap.values())
        {
            if(canAskPermission(permissionInfo))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * This method check the permission can ask by system
     * @param permissionInfo
     * @return
     */
    private boolean canAskPermission(PermissionInfo permissionInfo)
    {
        boolean isPermissionGranted = PermissionManager.isPermissionGranted(getActivity(), permissionInfo.getName());

        if(isPermissionGranted)
        {
            return false;
        }

        // Required: askable while a rationale would show or it was never asked. Optional: askable
        // only if never asked.
        if(permissionInfo.isRequired())
        {
            boolean canShowRationalDialog = canShowRationalDialog(permissionInfo.getName());
            return (canShowRationalDialog || !permissionInfo.isHasAskedAlready(getActivity()));
        }
        else
        {
            return !permissionInfo.isHasAskedAlready(getActivity());
        }


    }

    /**
     * This method return True If RationalDialog can open by system i.e After System dialog
     * When user Deny the permission and click the Do not ask again then rational dialog wont show than it return false
     * @param permission
     * @return
     */
    private boolean canShowRationalDialog(String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }


   /**
    * This function open up Education popup dialog to educate user to give permission to app
    */
    private void showEducationDialog()
    {
        String info;

        if(isErrorInPermission)
        {
            // After a failed attempt, the text switches to the app-settings message but still
            // offers a retry through the system dialog.
            info = getString(R.string.app_settings_popup_message) + prepareTextForEducationPopup(permissionsMap);
        }
        else
        {
            info = getString(R.string.education_popup_message) + prepareTextForEducationPopup(permissionsMap);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        // HTML is needed because the permission list uses <br/> and <b> tags. Names and messages
        // are inserted without escaping.
        builder.setMessage(Html.fromHtml(info));
        // Not cancelable, and the key listener swallows keys, so only the buttons can close the
        // dialog.
        builder.setCancelable(false);

        if(isErrorInPermission)
        {
            builder.setTitle(R.string.app_settings_popup_title);
            builder.setPositiveButton(R.string.rg_retry, new EducationPopupDialogListener());
            builder.setNegativeButton(R.string.rg_quit, new EducationPopupDialogListener());
        }
        else
        {
            builder.setTitle(R.string.education_popup_title);
            // With no negative button, the first-time dialog gives no way to quit.
            builder.setPositiveButton(android.R.string.ok, new EducationPopupDialogListener());
        }
        educationDialog = builder.create();
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }

    /**
     * This function open Application settings popup which enable user manually provide access to app permission
     */
    private void showAppSettingsDialog()
    {
        // Shown when no permission can be requested any more; only the app settings can grant
        // them.
        String info = getString(R.string.app_settings_popup_message) + prepareTextForEducationPopup(permissionsMap);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setTitle(R.string.app_settings_popup_title);
        builder.setMessage(Html.fromHtml(info));
        builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        builder.setNegativeButton(R.string.rg_quit, new AppSettingsPopupDialogListener());
        builder.setCancelable(false);
        appSettingsDialog = builder.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }

    /**
     * This function edit/format text to create a message for Education Popup Dialog
     * @param permissionInfoHashMap
     * @return return text to show up in education dialog
     */
    private String prepareTextForEducationPopup(HashMap<String,PermissionInfo> permissionInfoHashMap)
    {
        StringBuilder builderRequired = new StringBuilder();
        StringBuilder builderOptional = new StringBuilder();

        if(permissionInfoHashMap != null)
        {
            for (PermissionInfo permissionInfo : permissionInfoHashMap.values())
            {
                // Ignore those permission which is already granted
                if(PermissionManager.isPermissionGranted(getActivity(), permissionInfo.getName()))
                {
                    continue;
                }

                if(permissionInfo.isRequired())
                {
                    // Required permissions are listed before optional ones in the text.
                    builderRequired.append("<br/><b>"+permissionInfo.getDisplayableName()+"</b>: ");
                    builderRequired.append(permissionInfo.getEducationMessage());
                }
                // bold key Description
                else
                {
                    // Don't add to message, If already asked once
                    if(!permissionInfo.isHasAskedAlready(getContext()))
                    {
                        builderOptional.append("<br/><b>"+permissionInfo.getDisplayableName()+"</b>: ");
                        builderOptional.append(permissionInfo.getEducationMessage());
                    }

                }
            }
        }




        return builderRequired.toString()+builderOptional.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case AlertDialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // Opens the system settings; when the user returns, onResume checks again.
                    Util.openAppSettings(((AlertDialog)dialog).getContext());
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    printLog("BUTTON_NEGATIVE Pressed");
                    closeGame();
                    break;
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private class EducationPopupDialogListener implements DialogInterface.OnClickListener
    {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case AlertDialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    askPermissions();
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    closeGame();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;
            }
        }

    }

    private static void printLog(String msg)
    {
        Log.d("RG_Permission", msg);
    }

    private DialogInterface.OnKeyListener getOnKeyListener()
    {
        return new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Every key is consumed (returns true), not only back. The toast appears only for
                // back.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    Util.showToast(getActivity(),"Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
                }

                return true;
            }
        };
    }


    /**
     * This method check are all optional permission already asked to user
     * @return true if already asked, else false
     */
    private boolean isOptionalPermissionAlreadyAsked()
    {
        // Stored value 1 means the optional step is done; any other value means it is not.
        return Util.getIntFromSharedPref(getActivity(), "rg_permission_pref_optional_asked") == 1;
    }

    /**
     * This method set all Optional Permission asked completed
     */
    private void setOptionalPermissionAlreadyAsked()
    {
        Util.putIntInSharedPref(getActivity(), "rg_permission_pref_optional_asked", 1);
    }


    /**
     * This method use to quite game, call when error occurs
     */
    private void closeGame()
    {
        // Finishing the activity sends no launch message to Unity.
        getActivity().finish();
    }

}
