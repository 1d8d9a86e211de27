// Stand-in for Google Play services location (a device service, not part of this library): whether a
// provider is on.
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean isLocationAvailable;

    LocationAvailability(boolean isLocationAvailable) {
        this.isLocationAvailable = isLocationAvailable;
    }

    public boolean isLocationAvailable() {
        return isLocationAvailable;
    }
}
