// Stand-in for Google Play services location (a device service, not part of this library): the location
// settings are met when the GPS or the network provider is on.
package com.google.android.gms.location;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final FusedLocationProviderClient client;

    SettingsClient(FusedLocationProviderClient client) {
        this.client = client;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (client.isAnyProviderOn()) {
            return new Task<>(new LocationSettingsResponse(), null);
        }
        return new Task<>(null, new ResolvableApiException());
    }
}
