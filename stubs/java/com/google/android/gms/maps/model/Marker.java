// Stand-in for Google Maps (Play services host): a marker on the map, drawn as a button that can be
// tapped; showInfoWindow asks the map to show its info window.
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.widget.Button;

public final class Marker {
    private final MarkerOptions options;
    private final Button view;
    private final Runnable showInfoWindow;

    public Marker(MarkerOptions options, Button view, Runnable showInfoWindow) {
        this.options = options;
        this.view = view;
        this.showInfoWindow = showInfoWindow;
        setIcon(options.icon);
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setAnchor(float u, float v) {
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon = icon;
        view.setTextColor(Color.HSVToColor(new float[]{icon.hue, 1f, 0.8f}));
    }

    public void showInfoWindow() {
        showInfoWindow.run();
    }
}
