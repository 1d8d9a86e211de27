package com.veldatro.plugins.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This Class is responsible for managing all permissions, Including:
 * - Hold Permission Details which pass from Unity
 * - Hold Permissions declare in Manifest file
 * - Ask Permissions
 * - Allow to start the Game
 *
 *
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionManager
{
    /**
     * Meta-data keys holding comma-separated permission lists. Missing required permissions block
     * game launch; missing optional ones never do.
     */
    private static final String KEY_REQUIRED_PERMISSIONS = "rg_permissions_required";
    private static final String KEY_OPTIONAL_PERMISSIONS = "rg_permissions_optional";
    /**
     * Built once per process and then reused by every check. A list passed from Unity after the
     * map exists is never parsed.
     */
    private static HashMap<String,PermissionInfo> permissionsMap = null;
    private static ArrayList<String> permissionsToAskList = null;
    /**
     * Read in PermissionOnStartFragment.onResume, so it must be set before that fragment is added.
     */
    static boolean askOnlyOptionalPermissions = false;

    /**
     * This method parse all permissions (Required and Optional) and check it is declared or not
     * in manifest file
     * @return true if all required permissions are granted, otherwise false
     */
    public static boolean isAllRequiredPermissionsGranted(Context context)
    {
        // Below API 23 permissions are granted at install, so there is nothing to wait for.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        //Parse all Permissions from Manifest, This above function parse only once.
        if(permissionsMap == null)
        {
            permissionsMap = getPermissionsMap(context);
        }

        if(permissionsMap == null)
        {
            printLog("Permission Map is Null, So cannot check Permissions");
            // Treated as granted so the game can still start without a permission map.
            return true;
        }


        for(PermissionInfo permissionInfo : permissionsMap.values())
        {
            if(permissionInfo.isRequired() && !isPermissionGranted(context, permissionInfo.getName()))
            {
                // From API 25 on, a missing WRITE_EXTERNAL_STORAGE never holds the game back, even
                // when listed as required.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && permissionInfo.isRequired()
                        && permissionInfo.getName().equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    PermissionManager.printLog("Will not ask Write external Storage permission, device API is >= 25");
                    continue;
                }
                return false;
            }
        }

        return true;
    }

    /**
     * This Method allow you to ask permission before starting the game
     * @param context
     * @param permissionsToAsk - JSON list of permissions to ask, if empty then the permissions from the manifest meta-data are used
     * @param askOnlyOptionalPermissions - true to ask only the optional permissions, if they were not asked before
     */

    public static void askOnlyOptionalPermissions(Context context, String permissionsToAsk, boolean askOnlyOptionalPermissions)
    {
        // Null or empty JSON keeps whatever list was stored earlier. Malformed JSON is only
        // printed and also keeps the earlier list.
        if(permissionsToAsk != null && !permissionsToAsk.isEmpty())
        {
            try
            {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                permissionsToAskList = gson.fromJson(permissionsToAsk, type);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Stored before the fragment is added because its onResume reads this flag.
        PermissionManager.askOnlyOptionalPermissions = askOnlyOptionalPermissions;
        askPermissions(context);
    }


    /**
     * Uses the previously stored Unity list, or the manifest meta-data when none was stored.
     */
    public static void askOnlyOptionalPermissions(Context context, boolean askOnlyOptionalPermissions)
    {
        askOnlyOptionalPermissions(context, null, askOnlyOptionalPermissions);
    }

    /**
     * This function allow you to ask permission, it adds the fragment which asks
     * the permissions before starting the game.
     */
    public static void askPermissions(Context context)
    {
        // The fragment is added under FRAGMENT_NAME because sendGameLaunchAckToUnity looks it up
        // by that tag to remove it. The context must be an Activity, or the cast fails.
        PermissionOnStartFragment permissionOnStartFragment = new PermissionOnStartFragment();
        ((Activity)context).getFragmentManager().beginTransaction().add(android.R.id.content, permissionOnStartFragment, PermissionOnStartFragment.FRAGMENT_NAME).commit();
    }

    /**
     * Same as askPermissions(Context), but the bundle becomes the fragment's arguments.
     */
    public static void askPermissions(Context context, Bundle bundle)
    {
        PermissionOnStartFragment permissionOnStartFragment = new PermissionOnStartFragment();
        permissionOnStartFragment.setArguments(bundle);
        ((Activity)context).getFragmentManager().beginTransaction().add(android.R.id.content, permissionOnStartFragment, PermissionOnStartFragment.FRAGMENT_NAME).commit();
    }

    public static void askSelectivePermission(Context context, String gameObject, String functionName, String educationalMessage, String appSettingsMessage, String permissionName)
    {
        // These keys are the argument names the request fragment reads; renaming one here breaks
        // that lookup.
        Bundle bundle = new Bundle();
        bundle.putString("permissionName", permissionName);
        bundle.putString("gameObject", gameObject);
        bundle.putString("functionName", functionName);
        bundle.putString("educationalMessage", educationalMessage);
        bundle.putString("appSettingsMessage", appSettingsMessage);
        Fragment permissionRequestFragment = new PermissionRequestFragment();
        permissionRequestFragment.setArguments(bundle);
        ((Activity)context).getFragmentManager().beginTransaction().add(android.R.id.content, permissionRequestFragment, PermissionRequestFragment.FRAGMENT_NAME).commit();
    }

    /**
     * This function list down checks permission to android system and return
     * @param permission
     * @return true if permission is granted from system or else false
     */
    protected static boolean isPermissionGranted(Context context, String permission)
    {
        return Util.isPermissionGranted(context, permission);
    }

    /**
     * This Function sends acknowledgment to unity, to start the game
     * Before sending ACK to unity we must remove the permission manager fragment so that
     * back pressed will not call onBack() interface of Unity
     */
    protected static void sendGameLaunchAckToUnity(Context context)
    {
        // The fragment is removed before the message is sent, so a later back press does not reach
        // it.
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(PermissionOnStartFragment.FRAGMENT_NAME);
        fragmentManager.beginTransaction().remove(fragment).commit();

        // Send to game with Successfully grant all permission
        UnityController.sendMessageToUnity("RGPermissionPluginObject", "OnAllRequiredPermissionGrantedCallback", "StartGameFromAndroid");
        printLog("Send Game Launch message to unity");
    }



    /**
     * This Method Parse All Permissions and return Details which declare in Manifest
     * @param context
     * @return map of Permission Info
     */
    protected static HashMap<String,PermissionInfo> getPermissionsMap(Context context)
    {
        // Lazy, single build; every caller shares the same map instance.
        if(permissionsMap == null)
        {
            permissionsMap = parseAllPermissionsFromManifest(context);
        }

        return permissionsMap;
    }

    /**
     * This method parse permission which is passed from Unity or rg_permissions_required, rg_permissions_optional keys
     * @param context
     * @return HashMap of Permissions, (Permission Name, Object of Permission Infomation)
     */
    private static HashMap<String,PermissionInfo> parseAllPermissionsFromManifest(Context context)
    {
        //Check all permissions which pass from Unity, if specified.
        if(permissionsToAskList != null && permissionsToAskList.size()>0)
        {
            // Builds a comma list from the Unity entries. Every element is followed by a comma,
            // e.g. ["A","B"] gives "A,B,". String.split drops trailing empty strings, so this
            // still yields two names.
            StringBuilder permissionsToAskFrom = new StringBuilder();
            for(int index=0; index<permissionsToAskList.size(); index++)
            {
                permissionsToAskFrom.append(permissionsToAskList.get(index));
                if(index-1 < permissionsToAskList.size())
                {
                    permissionsToAskFrom.append(",");
                }
            }

            printLog("permissionsToAskFrom Unity: " + permissionsToAskFrom.toString());
            // Entries from Unity are parsed as optional (isRequired false), so with a Unity list
            // isAllRequiredPermissionsGranted always returns true.
            permissionsMap = parsePermissions(context, permissionsToAskFrom.toString(), false);
        }

        // Check rg_permissions_required and rg_permissions_optional Keys of Meta-data
        else
        {
            //Parse All required and optional Permissions
            String requiredPermissions = getMetaData(context, KEY_REQUIRED_PERMISSIONS);
            // Either value may be null when the key is absent; parsePermissions turns null into an
            // empty map.
            String optionalPermissions = getMetaData(context, KEY_OPTIONAL_PERMISSIONS);

            HashMap<String,PermissionInfo> requiredPermissionsMap = parsePermissions(context, requiredPermissions, true);
            HashMap<String,PermissionInfo> optionalPermissionsMap = parsePermissions(context, optionalPermissions, false);

            // Optional entries are put after required ones, so a permission listed under both keys
            // ends up optional.
            permissionsMap = new HashMap<>();
            permissionsMap.putAll(requiredPermissionsMap);
            permissionsMap.putAll(optionalPermissionsMap);
        }

        return permissionsMap;
    }

    /**
     * This method return value for app bundled meta-data
     * @param context
     * @param key name of meta-data
     * @return value if exist, else null
     */

    private static String getMetaData(Context context, String key)
    {
        try
        {
            // When the application has no meta-data, metaData is null. The resulting exception is
            // caught below and null is returned.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            printLog("Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch(Exception e)
        {
            printLog("Failed to load meta-data, Message: " + e.getMessage());
        }
        catch(Error e)
        {
            printLog("Failed to load meta-data, Message: " + e.getMessage());
        }

        return null;
    }

    /**
     * This method parse permission set in manifest file, Rejects other permission which does not declare in manifest
     * @return return map of different permission which is declare in manifest
     */
    private static HashMap<String,PermissionInfo> parsePermissions(Context context, String permissionsString, boolean isRequired)
    {
        HashMap<String,PermissionInfo> permissionMap = new HashMap<>();
        // Null input gives an empty map, never null.
        if(permissionsString == null)
        {
            return permissionMap;
        }

        // Remove unwanted spaces and new lines for final parsing
        permissionsString = permissionsString.replaceAll(" ", "");
        permissionsString = permissionsString.replaceAll("\n", "");

        // An empty string splits into one empty name, which fails the manifest check and is only
        // logged.
        String[] permissionsArray = permissionsString.split(",");

        // A name listed twice just overwrites its own entry.
        for(String eachPermission : permissionsArray)
        {
            // Check permission is declare in Manifest Files so that Application wont get crashed
            if(isPermissionExistInManifest(context, eachPermission))
            {
                // Only permissions known to the plugin have a name and description
                String permissionName = getPermissionName(context, eachPermission);
                String permissionMsg = getPermissionDescription(context, eachPermission);
                // getPermissionName doubles as an allow-list: a permission declared in the
                // manifest but missing from its switch is dropped.
                if(permissionName != null)
                {
                    PermissionInfo permissionInfo = new PermissionInfo(eachPermission, permissionName, permissionMsg, isRequired);
                    // Seeds the entry with the persisted asked state, so a restart remembers
                    // earlier requests.
                    permissionInfo.setHasAskedAlready(permissionInfo.isHasAskedAlready(context));
                    permissionMap.put(eachPermission, permissionInfo);
                }
                else
                {
                    printLog("Permission description is not exist in Plugin, Please add in Jar file");
                }

            }
            else
            {
                printLog("Permission is not declared in manifest, Permission: "+eachPermission);
            }
        }

        return permissionMap;
    }

    /**
     * This method read all permission which is mentioned in Manifest and find out permission also exist in manifest file
     * @param context
     * @param permissionName
     * @return True if found else false
     */
    public static boolean isPermissionExistInManifest(Context context, String permissionName)
    {
        // Exact, case-sensitive match against the manifest's requested permissions. Any lookup
        // failure returns false.
        boolean isPermissionExist = false;
        try
        {
            //Fetch all permission from application into listPermission
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            // Check all permission is mentioned in manifest or not
            if (packageInfo.requestedPermissions != null)
            {
                for (String permission : packageInfo.requestedPermissions)
                {
                    if (permission.equals(permissionName))
                    {
                        isPermissionExist = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isPermissionExist;
    }

    /**
     * @param context
     * @param permissionName
     * @return return True if permission is not granted and the system can still ask it, i.e. rational dialog can show or it was never asked
     */
    public static boolean canAskPermission(Context context, String permissionName)
    {
        // A throwaway entry, used only for its name and the persisted asked flag.
        PermissionInfo permissionInfo = new PermissionInfo(permissionName);
        boolean isPermissionGranted = isPermissionGranted(context, permissionInfo.getName());

        // System should not ask permission again, if permission is already granted
        if(isPermissionGranted)
        {
            return false;
        }
        // Requires an Activity context for the rationale check.
        boolean canShowRational = PermissionManager.canShowRationalDialog((Activity)context, permissionInfo.getName());
        boolean isPermissionAlreadyAsked = permissionInfo.isHasAskedAlready(context);

        // True if the user denied once without "don't ask again" (rationale shown) or was never
        // asked. False after a permanent denial, when only the app settings can grant it.
        if(canShowRational || !isPermissionAlreadyAsked)
        {
            return true;
        }

        return false;
    }


    /**
     * Check whether the system would show the rationale for the permission
     * @param activity
     * @param permissionName
     * @return
     */
    public static boolean canShowRationalDialog(Activity activity, String permissionName)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
    }

    /**
     * Returns null for permissions outside this list. Both location permissions share one
     * description.
     */
    private static String getPermissionDescription(Context context, String permission)
    {
        switch (permission)
        {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return context.getString(R.string.rg_perm_desc_write_external_storage);

            case Manifest.permission.BLUETOOTH:
                return context.getString(R.string.rg_perm_desc_bluetooth);

            case Manifest.permission.CAMERA:
                return context.getString(R.string.rg_perm_desc_camera);

            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return context.getString(R.string.rg_perm_desc_access_location);

            case Manifest.permission.RECORD_AUDIO:
                return context.getString(R.string.rg_perm_desc_record_audio);

            case Manifest.permission.GET_ACCOUNTS:
                return context.getString(R.string.rg_perm_desc_get_accounts);

            case Manifest.permission.READ_PHONE_STATE:
                return context.getString(R.string.rg_perm_desc_read_phone_state);
            default:
                return null;
        }
    }

    /**
     * Keep these cases in sync with getPermissionDescription. A permission missing here is never
     * stored in the map.
     */
    private static String getPermissionName(Context context, String permission)
    {
        switch (permission)
        {

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return context.getString(R.string.rg_perm_name_write_external_storage);

            case Manifest.permission.BLUETOOTH:
                return context.getString(R.string.rg_perm_name_bluetooth);

            case Manifest.permission.CAMERA:
                return context.getString(R.string.rg_perm_name_camera);

            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return context.getString(R.string.rg_perm_name_access_location);

            case Manifest.permission.RECORD_AUDIO:
                return context.getString(R.string.rg_perm_name_record_audio);

            case Manifest.permission.GET_ACCOUNTS:
                return context.getString(R.string.rg_perm_name_get_accounts);

            case Manifest.permission.READ_PHONE_STATE:
                return context.getString(R.string.rg_perm_name_read_phone_state);

            default:
                return null;
        }
    }

    private static void printLog(String msg)
    {
        Log.d("RG_Permission", msg);
    }


}
