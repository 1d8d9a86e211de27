/*
 * Obtains the device location through the fused location provider and caches it in static state
 * for Unity callers. A lazily created client is shared by every method. Both location reads and
 * update requests store their results in lastKnownLocation, which getUserLastLocation serializes
 * to JSON. Update requests are short-lived: each asks for at most two fixes, and none is issued
 * while a cached location with non-zero coordinates exists. askForLocationService checks the
 * device settings and, when they can be resolved, shows the system dialog from the given context,
 * which must then be an Activity.
 */
package com.veldatro.plugins.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

public class RGFuseLocationService {
    /**
     * Created once by initialize and reused; every method that touches it calls initialize first.
     */
    private static FusedLocationProviderClient fusedLocationClient;
    /**
     * Holds only the most recent callback; each new update request replaces the reference.
     */
    private static LocationCallback locationCallback;
    /**
     * Written from Play services callbacks; null until the first fix arrives.
     */
    private static Location lastKnownLocation;
    /**
     * Time of the last re-request made from onLocationAvailability, used to space such re-requests
     * at least 30 seconds apart. It starts at 0, so the first availability report always passes
     * the time test.
     */
    private static long lastLocationRequestMillis;

    private static void initialize(final Context context) {
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    public static void startLocationUpdates(Context context) {
        if(!isLocationPermissionGranted(context) || !isLocationServiceEnabled(context)){
            return;
        }

        initialize(context);
        requestLocationUpdate(context);
    }

    public static String getUserLastLocation(final Context context){
        // Without permission or a cached fix, the default RGLocation is serialized.
        RGLocation myLocation = new RGLocation();
        if(isLocationPermissionGranted(context)){
            initialize(context);
            // The last-location query is asynchronous, so the JSON returned now reflects the value
            // cached by an earlier call. This call's result only lands in the cache for next time.
            requestUserLastLocation(context);
            if(lastKnownLocation != null){
                myLocation = new RGLocation(lastKnownLocation);
            }
        }
        // Runs even without permission; requestLocationUpdate does its own permission and service
        // checks.
        requestLocationUpdate(context);

        Gson gson = new Gson();
        return gson.toJson(myLocation);
    }

    public static void requestUserLastLocation(final Context context) {
        if(!isLocationPermissionGranted(context)){
            return;
        }

        initialize(context);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null location, meaning none is known yet, keeps the previous cache.
                        if (location != null) {
                            lastKnownLocation = location;
                            printLog("requestUserLastLocation()->>LastKnownLocation: " + lastKnownLocation.toString());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        printLog("requestUserLastLocation()->>Fail to get Location");
                    }
                });
    }

    public static void askForLocationService(final Context context) {
        if(isLocationServiceEnabled(context)){
            // When services are already on, Unity is notified with an empty message and no
            // settings check runs. The success path below does not send this message.
            UnityController.sendMessageToUnity("RGLocationManager","OnLocationServiceNativeCallback","");
            return;
        }

        initialize(context);
        LocationRequest locationRequest = getLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // The check uses the same high-accuracy request as updates, so the settings must support
        // that request to succeed.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                printLog("onSuccessListener, Now Requesting Location Updates");
                requestLocationUpdate(context);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().

                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // The cast fails unless context is an Activity, and that exception is
                        // caught and printed. The dialog's result arrives in that Activity's
                        // onActivityResult with request code 10005.
                        resolvable.startResolutionForResult((Activity) context, 10005);
                    } catch (Exception sendEx) {
                        sendEx.printStackTrace();
                    }
                }
            }
        });
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        if(locationManager != null){
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Either provider counts. For example, GPS off but network on reports enabled.
            gpsEnabled = (gpsEnabled || networkEnabled);
        }

        printLog("isLocationServiceEnabled(0->>Result: " + gpsEnabled);
        return gpsEnabled;
    }

    public static void requestLocationUpdate(final Context context){
        // A cached fix with both coordinates non-zero satisfies the request. A fix at latitude or
        // longitude exactly 0 is treated as not yet valid and triggers a new request.
        if (lastKnownLocation != null && lastKnownLocation.getLatitude() != 0 && lastKnownLocation.getLongitude() != 0){
            printLog("requestLocationUpdate()->>Last Location is not null so not calling location update");
            return;
        }
        if (!isLocationPermissionGranted(context) || !isLocationServiceEnabled(context)) {
            return;
        }

        initialize(context);
        LocationRequest locationRequest = getLocationRequest();

        // Stored in the static field so the result handler below can unregister it.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                printLog("requestLocationUpdate()->>onLocationResult Called");
                if(locationResult != null && locationResult.getLastLocation() != null) {
                    lastKnownLocation = locationResult.getLastLocation();
                    printLog("requestLocationUpdate()->>onLocationResult, LastKnownLocation: " + lastKnownLocation.toString());
                }
                else
                    printLog("requestLocationUpdate()->>onLocationResult, locationResult or last location is Null");

                // Unregisters after the first result, even though the request allows two updates.
                if(locationCallback != null){
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                printLog("requestLocationUpdate()->>onLocationAvailability, Is Location Available:" + locationAvailability.isLocationAvailable());
                if(locationAvailability.isLocationAvailable()) {
                    // Re-requests when more than 30 seconds have passed since the last re-request,
                    // or when the cached fix has a zero coordinate. The nested call returns early
                    // if a fix with non-zero coordinates is already cached.
                    if (System.currentTimeMillis() > lastLocationRequestMillis + 30000
                            || (lastKnownLocation != null && (lastKnownLocation.getLatitude() == 0 || lastKnownLocation.getLongitude() == 0))) {

                        requestLocationUpdate(context);
                        // Stamped after the call, so the 30-second window counts from this
                        // re-request.
                        lastLocationRequestMillis = System.currentTimeMillis();
                    }
                }
            }
        };
        // A null Looper makes the client deliver callbacks on the calling thread's looper.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private static LocationRequest getLocationRequest() {
        LocationRequest locationRequest = new LocationRequest ();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for an update every second at high accuracy and ends after two fixes.
        locationRequest.setNumUpdates(2);

        return locationRequest;
    }

    private static boolean isLocationPermissionGranted(Context context) {
       // Runtime permissions exist from API 23 (M); below that the manifest grant is assumed and
       // true is returned.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean isPermissionGranted = Util.isPermissionGranted(context, locationPermission);
            printLog("RGLocationManager()->>isLocationPermissionGranted: " + isPermissionGranted);
            return isPermissionGranted;
        }
        return true;
    }

    private static void printLog(String text){
        RGPluginsLog.d("RGLocationManager()->>" + text);
    }

    private static final String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
}
