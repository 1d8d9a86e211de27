/*
 * Drives the plugin the way a Unity game would, from a Robolectric test. It builds a running
 * activity and then sets up the device state the plugin reads: camera and fine location granted,
 * one store product, and a GPS fix. It then calls the permission, product-query and location entry
 * points in turn. What Unity received is read back from the log lines tagged "Unity" and printed.
 */
package com.veldatro.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.veldatro.plugins.iap.RGIAPManager;
import com.veldatro.plugins.iap.RGSkuDetails;
import com.veldatro.plugins.location.RGFuseLocationService;
import com.veldatro.plugins.utilities.PermissionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * Plays Unity's part under Robolectric: calls a few entry points with the game's activity, as a
 * game would, and prints every message that Unity receives. Run: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runAsTheGame() throws Exception {
        // setup() takes the activity through create, start and resume, so the plugin is handed a
        // running activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The player has granted the camera and the location; the store sells one item.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Only gems_100 is added to the store, so of the two ids queried below, coins_500 is one
        // the store lacks.
        BillingClient.addSkuDetails(new SkuDetails("{\"sku\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\","
                + "\"description\":\"A pouch of gems\",\"price\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}"));
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.7128);
        location.setLongitude(-74.006);
        // The provider must be enabled and hold a last known fix at 40.7128, -74.006 for the
        // location lookup below to find one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        PermissionDialog.requestForPermission(activity, Manifest.permission.CAMERA, "The camera takes photos", "Allow", "Deny", "");
        // The last argument is the purchase listener (RGIAPManagerTest passes one there); it is
        // null here because nothing is bought.
        RGIAPManager.querySKUDetails(activity, Arrays.asList("gems_100", "coins_500"), BillingClient.SkuType.INAPP,
                (skuDetailsList, responseCode) -> {
                    System.out.println("Product query: " + RGIAPManager.parseBillingResponse(responseCode));
                    for (SkuDetails skuDetails : skuDetailsList) {
                        System.out.println("  " + new RGSkuDetails(skuDetails).toJsonString());
                    }
                }, null);
        System.out.println("Location JSON: " + RGFuseLocationService.getUserLastLocation(activity));
        RGFuseLocationService.askForLocationService(activity);

        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        // Unity messages can arrive from other threads, so the log is polled every 50 ms for up to
        // 100 rounds (about 5 seconds) until at least two are there. After that, whatever arrived
        // is printed.
        for (int i = 0; i < 100 && messages.size() < 2; i++) {
            Thread.sleep(50);
            messages = ShadowLog.getLogsForTag("Unity");
        }
        System.out.println("Messages Unity received:");
        for (ShadowLog.LogItem message : messages) {
            System.out.println("  " + message.msg);
        }
    }
}
