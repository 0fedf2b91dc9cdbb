// Stand-in for Google Maps (Play services host): the map's controls, kept as settings.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls;
    boolean myLocationButton;
    boolean mapToolbar;
    boolean compass;
    boolean zoomGestures;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
