/*
 * Describes one permission for Unity and remembers across launches whether it was asked.
 * setHasAskedAlready(Context) stores 1 under a key built from the permission name.
 * isHasAskedAlready(Context) reads that back and refreshes the field. toString serializes every
 * field with Gson, so hasAskedAlready in the JSON is current only after one of those two calls.
 */
package com.veldatro.plugins.permission;

import android.content.Context;

import com.google.gson.Gson;
import com.veldatro.plugins.utilities.Util;

/**
 * One permission as Unity sees it: sent to Unity as JSON. Whether it was asked already is stored
 * in the preferences, so every PermissionInfo of the same permission reads it back.
 */
public class PermissionInfo
{
    /**
     * Put in front of the permission name to form the preference key, e.g.
     * rg_permission_asked_android.permission.CAMERA; Util adds its int suffix on top.
     */
    private static final String KEY_ASKED_PREFIX = "rg_permission_asked_";

    private String name;
    private String displayableName;
    private String educationMessage;
    private boolean isRequired;
    private boolean hasAskedAlready;
    private boolean canShowRationalDialog;

    public PermissionInfo(String name)
    {
        this.name = name;
    }

    public PermissionInfo(String name, String displayableName, String educationMessage, boolean isRequired)
    {
        this(name);
        this.displayableName = displayableName;
        this.educationMessage = educationMessage;
        this.isRequired = isRequired;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayableName()
    {
        return displayableName;
    }

    public String getEducationMessage()
    {
        return educationMessage;
    }

    public boolean isRequired()
    {
        return isRequired;
    }

    public boolean isCanShowRationalDialog()
    {
        return canShowRationalDialog;
    }

    public void setCanShowRationalDialog(boolean canShowRationalDialog)
    {
        this.canShowRationalDialog = canShowRationalDialog;
    }

    /**
     * Sets only the field and stores nothing, unlike the Context overload, so the value is lost on
     * the next isHasAskedAlready(Context) read.
     */
    public void setHasAskedAlready(boolean hasAskedAlready)
    {
        this.hasAskedAlready = hasAskedAlready;
    }

    /**
     * Marks the permission as asked and stores that.
     */
    public void setHasAskedAlready(Context context)
    {
        hasAskedAlready = true;
        Util.putIntInSharedPref(context, KEY_ASKED_PREFIX + name, 1);
    }

    /**
     * Reads the stored asked state back into this object.
     */
    public boolean isHasAskedAlready(Context context)
    {
        // Overwrites the field from storage; a key never stored reads as 0 and so as false.
        hasAskedAlready = Util.getIntFromSharedPref(context, KEY_ASKED_PREFIX + name) == 1;
        return hasAskedAlready;
    }

    @Override
    public String toString()
    {
        return new Gson().toJson(this);
    }
}
