// Stand-in for Google Play services location (a device service, not part of this library): the stand-in's
// settings check needs no more than a provider that is on, so the requests are not kept.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
