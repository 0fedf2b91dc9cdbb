// Stand-in for Google Maps (Play services host): a plain map without tiles. Markers are buttons in
// a list that can be tapped; the info window, made by the app's adapter, shows above them and can be
// tapped too; the camera position is kept.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final Context context;
    private final FrameLayout infoWindow;
    private final LinearLayout markerViews;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private LatLng cameraTarget;
    private float cameraZoom;
    private boolean trafficEnabled;

    GoogleMap(FrameLayout mapView) {
        context = mapView.getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        infoWindow = new FrameLayout(context);
        markerViews = new LinearLayout(context);
        markerViews.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(markerViews);
        column.addView(infoWindow);
        column.addView(scroll);
        mapView.addView(column);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Button view = new Button(context);
        view.setText(options.getTitle() != null ? options.getTitle() : String.valueOf(options.getPosition()));
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, view, () -> showInfoWindow(marker[0]));
        view.setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker[0])) {
                marker[0].showInfoWindow();
            }
        });
        markers.add(marker[0]);
        markerViews.addView(view);
        return marker[0];
    }

    private void showInfoWindow(final Marker marker) {
        View view = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (view == null && infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            TextView text = new TextView(context);
            text.setText(marker.getTitle() + (marker.getSnippet() != null ? "\n" + marker.getSnippet() : ""));
            view = text;
        }
        infoWindow.removeAllViews();
        infoWindow.addView(view);
        infoWindow.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }
}
