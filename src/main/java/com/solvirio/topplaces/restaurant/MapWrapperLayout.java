package com.solvirio.topplaces.restaurant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map and passes touches to the info window that is showing, so that views inside it
 * can react; the info window is drawn bottomOffsetPixels above its marker.
 */
public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap map;
    private int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (marker != null && infoWindow != null && map != null && infoWindow.isShown()) {
            MotionEvent copy = MotionEvent.obtain(event);
            int[] window = new int[2];
            int[] self = new int[2];
            infoWindow.getLocationOnScreen(window);
            getLocationOnScreen(self);
            copy.offsetLocation(self[0] - window[0], self[1] - window[1] + bottomOffsetPixels);
            handled = infoWindow.dispatchTouchEvent(copy);
            copy.recycle();
        }
        return handled || super.dispatchTouchEvent(event);
    }
}
