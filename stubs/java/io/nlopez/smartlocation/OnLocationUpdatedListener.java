// Stand-in for SmartLocation (not served here): hears new location fixes.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
