// Stand-in for SmartLocation's fused-location provider (not served here): without Google Play
// services' fused location it falls back to Android's LocationManager, as its name says.
package io.nlopez.smartlocation.location.providers;

import android.content.Context;

public class LocationGooglePlayServicesWithFallbackProvider {
    public LocationGooglePlayServicesWithFallbackProvider(Context context) {
    }
}
