/*
 * Copies only latitude and longitude out of an Android Location, so Gson's JSON of it has just
 * those two keys.
 */
package com.veldatro.plugins.location;

import android.location.Location;

/**
 * The location that Unity reads, as Gson gives it. The empty one has both coordinates at 0.
 */
public class RGLocation {
    private double latitude;
    private double longitude;

    public RGLocation() {
    }

    public RGLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }
}
