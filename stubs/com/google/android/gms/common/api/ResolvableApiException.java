// Stand-in for Google Play services location (a device service, not part of this library): a settings
// check that failed and that the user can fix in the location settings.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class ResolvableApiException extends Exception {

    public ResolvableApiException() {
        super("Location settings are not satisfied");
    }

    /** Opens the location settings; the activity gets the result under requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) {
        // Unlike the library, which starts its status's resolution, this opens location settings.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
