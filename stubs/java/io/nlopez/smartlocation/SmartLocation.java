// Stand-in for SmartLocation (not served here): location fixes from Android's LocationManager, from
// the GPS and network providers, with the given accuracy, distance and interval.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public LocationControl location(LocationGooglePlayServicesWithFallbackProvider provider) {
        return new LocationControl((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder logging(boolean logging) {
            return this;
        }

        public SmartLocation build() {
            return new SmartLocation(context);
        }
    }

    public static class LocationControl {
        private final LocationManager manager;
        private LocationParams params = new LocationParams.Builder().build();
        private boolean oneFix;

        LocationControl(LocationManager manager) {
            this.manager = manager;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        public LocationControl continuous() {
            oneFix = false;
            return this;
        }

        /** Listens on the best enabled provider; without the location permission nothing arrives. */
        public void start(final OnLocationUpdatedListener listener) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(params.accuracy == LocationAccuracy.HIGH ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
            String provider = manager.getBestProvider(criteria, true);
            if (provider == null) {
                return;
            }
            try {
                manager.requestLocationUpdates(provider, params.interval, params.distance, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (oneFix) {
                            manager.removeUpdates(this);
                        }
                        listener.onLocationUpdated(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            } catch (SecurityException e) {
                // no location permission: no fixes
            }
        }

        /** The newest last known fix of the providers, or null. */
        public Location getLastLocation() {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    // no location permission
                }
            }
            return newest;
        }
    }
}
