/*
 * Robolectric tests drive RGFuseLocationService through a shadowed LocationManager and check the
 * coordinates in the JSON that getUserLastLocation returns. Each test grants a permission or
 * leaves it out, then either feeds a location update to the shadow or sets a last-known fix on it,
 * and reads the JSON again. setUp hands the service's static fields to Host.reset before building
 * the activity, then turns GPS on and the network provider off, so every test starts from the same
 * provider state. The last test checks which way askForLocationService branches depending on
 * whether any provider is enabled.
 */
package com.veldatro.plugins.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.veldatro.plugins.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class RGFuseLocationServiceTest {
    private Activity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        // These field names match what the service stores between calls; passing them here means
        // no client, callback or location from an earlier test is seen by the next one.
        Host.reset(RGFuseLocationService.class, "fusedLocationClient", "locationCallback", "lastKnownLocation", "lastLocationRequestMillis");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // With only GPS enabled, isLocationServiceEnabled starts out true, so the last test can
        // switch GPS off to see false and then switch the network provider on to see true again.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Only provider, coordinates and time are set; the times 2000 and 3000 used below make the
     * network fix newer than the GPS update.
     */
    private static Location at(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private JSONObject lastLocation() throws Exception {
        return new JSONObject(RGFuseLocationService.getUserLastLocation(activity));
    }

    @Test
    public void lastKnownLocationThenUpdatesReachTheJson() throws Exception {
        Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        RGFuseLocationService.startLocationUpdates(activity);
        locationManager.simulateLocation(at(LocationManager.GPS_PROVIDER, 52.52, 13.40, 2000));
        // Idling after simulateLocation lets the queued update reach the service's callback before
        // the JSON is read.
        Host.idle();
        JSONObject updated = lastLocation();
        assertEquals(52.52, updated.getDouble("latitude"), 1e-9);
        assertEquals(13.40, updated.getDouble("longitude"), 1e-9);

        // There is no idle after this line, yet the assertions expect the newer network fix
        // (48.85, 2.35) to replace the GPS update at 2000, so getUserLastLocation has to look at
        // last-known locations each time it is read.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, 3000));
        JSONObject newest = lastLocation();
        assertEquals(48.85, newest.getDouble("latitude"), 1e-9);
        assertEquals(2.35, newest.getDouble("longitude"), 1e-9);
    }

    @Test
    public void requestLocationUpdateAsTheFirstCallStartsTheClientItself() throws Exception {
        Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // No startLocationUpdates call comes first; the reading after idle expects
        // requestLocationUpdate to have started updates by itself.
        RGFuseLocationService.requestLocationUpdate(activity);
        locationManager.simulateLocation(at(LocationManager.GPS_PROVIDER, 35.68, 139.69, 2000));
        Host.idle();
        assertEquals(35.68, lastLocation().getDouble("latitude"), 1e-9);
    }

    @Test
    public void withoutPermissionTheLocationIsEmptyAndNothingIsRequested() throws Exception {
        // A last-known fix already exists, but without a granted permission the JSON is still
        // expected to report 0 for both coordinates.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 48.85, 2.35, 3000));
        JSONObject empty = lastLocation();
        assertEquals(0, empty.getDouble("latitude"), 0);
        assertEquals(0, empty.getDouble("longitude"), 0);
        RGFuseLocationService.startLocationUpdates(activity);
        RGFuseLocationService.requestLocationUpdate(activity);
        // Neither call may register a listener when the permission is missing.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void askForLocationServiceCallsUnityOrOpensTheLocationSettings() throws Exception {
        assertTrue(RGFuseLocationService.isLocationServiceEnabled(activity));
        RGFuseLocationService.askForLocationService(activity);
        // With GPS enabled, an empty message is expected at the named Unity callback instead of a
        // settings screen.
        assertEquals("", Host.awaitUnity("RGLocationManager.OnLocationServiceNativeCallback"));

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(RGFuseLocationService.isLocationServiceEnabled(activity));
        RGFuseLocationService.askForLocationService(activity);
        // With both providers off, the settings screen is started for a result, and the request
        // code asserted below is the one the service passes.
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        assertEquals(10005, resolution.requestCode);

        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(RGFuseLocationService.isLocationServiceEnabled(activity));
    }
}
