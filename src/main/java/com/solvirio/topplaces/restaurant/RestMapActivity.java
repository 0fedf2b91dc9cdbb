package com.solvirio.topplaces.restaurant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.DistanceCalc;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norbelor.lib.BannerPosition;
import com.norbelor.lib.NorbeLor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@SuppressLint({"NewApi", "ObsoleteSdkInt"})
public class RestMapActivity extends AppBaseActivity implements GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMarkerDragListener {


    private GoogleMap mMap; // Null until the map is ready.
	private Marker mPerth;
	private Marker mAdelaide;
	private double lat;
	private double lng;
	private boolean kilometers;
	private View infoWindow;
	private TextView textName;
	private RatingBar ratingBar;
	private TextView textType;
	private TextView textOpen;
	private TextView textAddress;
	private TextView textDistance;
	private Context context;
	private ArrayList<Place> placeList;
    Map<Integer, Place> placeHashMap;
	private ImageView clockImage;
	private HashMap<String, String> translatedMap;
	private Toolbar toolbar;
    MapWrapperLayout mapWrapperLayout;
    private Typeface tfCon;
    private Typeface tfBoldCon;
    private Typeface tfLight;
    private ArrayList<LatLng> markersLatLong;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_fragment);
        context = this;

        //Set up toolbar
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        setSupportActionBar(toolbar);

        //back navigation
        try {
            toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RestMapActivity.this.onBackPressed();
                }
            });
        } catch (Exception e) {
            SmartLog.e(e);
        }


        Bundle extras = getIntent().getExtras();
        String title = null;
        String subtitle = null;
        translatedMap = ((Application) getApplication()).getTranslatedPlaceTypeMap();
        if (extras != null) {
            title = getIntent().getExtras().getString("title");
            subtitle = getIntent().getExtras().getString("subtitle");
        }
        if (title != null && title.length() > 1) setTitle(title);
        // A subtitle of two or more characters is shown below the title.
        if (subtitle != null && subtitle.length() > 1) toolbar.setSubtitle(subtitle);
        markersLatLong = new ArrayList<>();
        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
        placeList = Application.placesMasterList;
        // finish() does not return from onCreate, so the remaining setup still runs with a null
        // list; addMarkersTask checks for null.
        if (placeList == null) finish();//kill the activity if the list is null


        tfBoldCon = Typeface.createFromAsset(context.getAssets(), "Roboto-BoldCondensed.ttf");
        tfCon = Typeface.createFromAsset(context.getAssets(), "Roboto-Condensed.ttf");
        tfLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");


        TopPlacesAppPreferences pref = Application.getPreferences();
        kilometers = pref.getShowKilometerUnit();
        isPro();
        // Stored as floats, so the coordinates carry float precision only.
        lat = pref.getFloat("myLocationLat", 0);
        lng = pref.getFloat("myLocationLon", 0);
    }

	@Override
	protected void onBannersEnabled() {

		NorbeLor.placeBanner(this, "3", BannerPosition.BOTTOM);
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (placeList == null) finish();//kill the activity if the list is null
        setUpMapIfNeeded();
    }

    /**
	 * Requests the map asynchronously if it has not already been obtained, and calls {@link #setUpMap()} once it
	 * is ready. Called from {@link #onResume()}.
	 */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {

            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // mMap stays null if no map arrives, so the next onResume requests it
                            // again.
                            if (googleMap != null) {
                                mMap = googleMap;
                                setUpMap();
                            }
                        }
                    });

        }
    }


    /**
	 * Sets listeners and map options, fits the camera to the place markers, sets up the info window and adds the
	 * place markers.
	 * <p>
	 * This should only be called when we are sure that {@link #mMap} is not null.
	 */
    private void setUpMap() {

        // set an offset for the info window so that you can see it
        mapWrapperLayout.init(mMap, Utils.getPixelsFromDp(this, 59));

        mMap.setOnMarkerClickListener(this);
        mMap.setOnMarkerDragListener(this);

        try {
            // Without the location permission the call throws and the map just shows no
            // my-location layer.
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
            //(ignored)
        }
        mMap.setBuildingsEnabled(true);
        mMap.setIndoorEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(isPro());

		/* Move the camera so that all markers are in frame (fit camera) */

        View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
        ViewTreeObserver vto = null;
        if (mapView != null) {
            vto = mapView.getViewTreeObserver();
        }
        final ViewTreeObserver finalVto = vto;
        if (vto != null && vto.isAlive()) {

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    try {

                        // markersLatLong is filled by addMarkersTask on a background thread, so if
                        // layout runs before the task finishes the bounds cover only the markers
                        // added so far.
                        ArrayList<LatLng> latLngs = markersLatLong;
                        if (latLngs != null) {
                            final int size = latLngs.size();
                            for (int i = 0; i < size; i++) {
                                builder.include(latLngs.get(i));
                            }

                        }
                        // With no points included build() throws, which the catch below logs; the
                        // camera then keeps its initial position.
                        LatLngBounds bounds = builder.build();


                        // The listener is removed before moving the camera so the fit happens
                        // once; later layouts would otherwise refit and undo user panning.
                        unbindListener();

                        // newLatLngBounds needs the map view to have a size, which is why this
                        // runs from a global layout callback rather than directly in setUpMap. The
                        // 50 is padding in pixels around the bounds.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                    } catch (Exception e) {
                        SmartLog.e("RestMap", e, "setUpMap moveCamera");
                    }
                }

                private void unbindListener() {
                    try {
                        // Below API 16 only the older removeGlobalOnLayoutListener name exists.
                        if (Build.VERSION.SDK_INT < 16) {
                            finalVto.removeGlobalOnLayoutListener(this);
                        } else {
                            finalVto.removeOnGlobalLayoutListener(this);
                        }
                    } catch (Exception ex) {
                        try {

                            //try again w/ new observer
                            ViewTreeObserver vto = mapView.getViewTreeObserver();
                            if (vto != null && vto.isAlive()) {
                                if (Build.VERSION.SDK_INT < 16) {
                                    vto.removeGlobalOnLayoutListener(this);
                                } else {
                                    vto.removeOnGlobalLayoutListener(this);
                                }
                            }
                        } catch (Throwable ignored) {
                            SmartLog.w("RestMap", "setUpMap unbindListener: " + ignored);
                        }
                    }

                }
            });
        }

        infoWindow = getLayoutInflater().inflate(R.layout.map_info_content, null);
        initWindowInfo();

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {

                // Returning null keeps the default window frame and asks getInfoContents for the
                // inner view only.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                //Note: the marker snippet holds the place's position in
                //      the list plus one, converted to string.
                //
                int placeKey = 0;
                try {
                    placeKey = Integer.parseInt(marker.getSnippet());
                } catch (Exception e) {
                    SmartLog.e(e);
                }
                //a zero key means there is no place for this marker
                if (placeKey == 0) return null;

                // placeHashMap is built in the background task; lookups only succeed for markers
                // that task added, so this runs after onPostExecute.
                Place place = placeHashMap.get(placeKey);

                if (place != null) {
                    textName.setText(place.getName());

                    if (place.getRating() > 0) {
                        ratingBar.setVisibility(View.VISIBLE);
                        // The rating is passed through a string to turn it into a float whatever
                        // numeric type getRating returns.
                        ratingBar.setRating(Float.parseFloat(place.getRating() + ""));
                    } else {
                        ratingBar.setVisibility(View.GONE);
                    }

                    //Retrieve all place types assigned to this place
                    String text = "";
                    String splitPlaceArray[] = place.getType().split(",");

                    //Translate each place type
                    for (int i = 0; i < splitPlaceArray.length; i++) {
                        if (!splitPlaceArray[i].isEmpty()) {
                            // A type with no translation adds only a space; trim below removes the
                            // leading and trailing spaces this leaves.
                            text = text + (translatedMap.get(Utils.toCamelCase(splitPlaceArray[i])) != null ? translatedMap.get(Utils.toCamelCase(splitPlaceArray[i])) : "") + " ";
                        }
                    }

                    textType.setText(text.trim());

                    // Unknown opening time hides both the label and the clock, whatever isOpenNow
                    // reports.
                    if (place.isOpenNow() && !place.isUnknownOpeningTime()) {
                        textOpen.setTextColor(Utils.getColor(context, R.color.Green));
                        textOpen.setText(getString(R.string.open));
                        textOpen.setVisibility(View.VISIBLE);
                        clockImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_clock));
                        clockImage.setVisibility(View.VISIBLE);
                    } else if (!place.isOpenNow() && !place.isUnknownOpeningTime()) {
                        textOpen.setTextColor(Utils.getColor(context, R.color.Red));
                        textOpen.setText(getString(R.string.closed));
                        textOpen.setVisibility(View.VISIBLE);
                        clockImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_clock_cl));
                        clockImage.setVisibility(View.VISIBLE);
                    } else {
                        textOpen.setVisibility(View.GONE);
                        clockImage.setVisibility(View.GONE);
                    }

                    textAddress.setText(place.getAddress());

                    //Distance between the user location and the place
                    try {
                        // Zero for either coordinate is read as no stored location, so a user
                        // exactly on the equator or prime meridian sees no distance.
                        if (lat != 0 && lng != 0) {
                            if (kilometers) {

                                double distance = place.getDistance(lat, lng);
                                // getDistance returns miles; for example 3.0 mi is shown as about
                                // 4.8km.
                                textDistance.setText(String.format("%.1f", DistanceCalc.milesToKm(distance)) + "km");

                            } else {
                                double distance = place.getDistance(lat, lng);
                                textDistance.setText(String.format("%.1f",distance) + "mi");
                            }
                            //The user location is not known
                        } else {
                            textDistance.setText("");
                        }
                    } catch (Throwable error) {
                        SmartLog.e(error);
                        textDistance.setText("");
                    }

                }

                // Setting up the infoWindow with current's marker info
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                // We must call this to set the current marker and infoWindow references
                // to the MapWrapperLayout
                return infoWindow;
            }

        });

        // Set a listener for info window events.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                //Note: the marker snippet holds the place's position in
                //      the list plus one, converted to string.
                //
                try {
                    int placeKey = Integer.parseInt(marker.getSnippet());
                    //a zero key means there is no place for this marker
                    if (placeKey == 0) return;
                    Place place = placeHashMap.get(placeKey);
                    PlaceManager placeManager = new PlaceManager(context);
                    // A missing place makes getReference throw, which lands in the catch and shows
                    // the toast.
                    placeManager.loadPlaceDetails(place.getReference(), true);


                } catch (Exception e) {
                    Toast.makeText(context, R.string.oops_unable_to_get_details, Toast.LENGTH_SHORT).show();
                }
            }
        });

        addMarkersToMap();
    }


    /*
	 * Looks up the views of the place info window and sets its fonts and width
	 */
    private void initWindowInfo() {
        // Getting view from the layout file

        textName = (TextView) infoWindow.findViewById(R.id.rest_name);
        textName.setTypeface(tfBoldCon);

        ratingBar = (RatingBar) infoWindow.findViewById(R.id.myRatingBar);

        textType = (TextView) infoWindow.findViewById(R.id.rest_type);
        textType.setTypeface(tfLight);

        textOpen = (TextView) infoWindow.findViewById(R.id.rest_open);
        textOpen.setTypeface(tfCon);

        clockImage = (ImageView) infoWindow.findViewById(R.id.rest_clock);

        textAddress = (TextView) infoWindow.findViewById(R.id.rest_address);
        textAddress.setTypeface(tfCon);

        textDistance = (TextView) infoWindow.findViewById(R.id.txtDistance);
        textDistance.setTypeface(tfCon);

        //the info window takes 75% of the screen width
        int width = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();  // deprecated but fine
            double widthPercentage = 0.75;
            // For example a 1080 pixel wide screen gives an info window 810 pixels wide.
            width = (int) (width * widthPercentage);
        } catch (Throwable e) {
            //ignore
        }

        if (width > 100) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    width, // width
                    ViewGroup.LayoutParams.WRAP_CONTENT // height
            );

            infoWindow.setLayoutParams(lp);
        }
    }

    /**
	 * Builds the place markers in the background and adds them to the map
	 */
    private void addMarkersToMap() {

        new addMarkersTask().execute();
    }

    class addMarkersTask extends AsyncTask<Void, Void, Void> {

        ArrayList<MarkerOptions> markerList = new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {

            if (placeList != null) {
                // The map is replaced on each run, so info windows opened during a run may miss
                // places until it completes.
                placeHashMap = new HashMap<>();
                for (int i = 0; i < placeList.size(); i++) {
                    try {

                        Place place = placeList.get(i);

                        // The marker snippet carries this key, the place's position plus one, and
                        // getInfoContents/onInfoWindowClick parse it back to look the place up.
                        int hashcode = i + 1;

                        LatLng latLng = new LatLng(place.getLat(), place.getLon());

                        float markerColor = BitmapDescriptorFactory.HUE_RED;

                        // Ratings from 4.6 up to but not including 5 are violet; a rating of
                        // exactly 5 stays red.
                        if (place.getRating() >= 4.6 && place.getRating() < 5)
                            markerColor = BitmapDescriptorFactory.HUE_VIOLET;
                        // This list is appended to, not cleared, so running the task twice
                        // duplicates points; duplicates do not change the bounds.
                        markersLatLong.add(latLng);

                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(latLng)  //This latitude and longitude location of the marker
                                .snippet(hashcode+"")
                                .title(place.getName()) //when user clicks on marker body of text shown
                                .icon(BitmapDescriptorFactory.defaultMarker(markerColor)); //change color of marker

                        markerList.add(markerOptions);
                        placeHashMap.put(hashcode, place);

                    } catch (Exception e) {
                        SmartLog.e(e);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            for (MarkerOptions markerOptions : markerList) {
                // Markers are added on the UI thread because the map may only be touched there;
                // mMap is set before this task starts.
                mMap.addMarker(markerOptions);
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onMarkerClick(final Marker marker) {

        // mPerth and mAdelaide are never assigned here, so these branches only match if they are
        // set elsewhere.
        if (marker.equals(mPerth)) {
            // This causes the marker to bounce into position when it is clicked.
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final long duration = 1500;

            final Interpolator interpolator = new BounceInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // t goes from 1 to 0 over 1500 ms; the anchor moves from 3.0 down to 1.0, so
                    // the marker drops onto its point with a bounce.
                    float t = Math.max(
                            1 - interpolator.getInterpolation((float) elapsed
                                    / duration), 0);
                    marker.setAnchor(0.5f, 1.0f + 2 * t);

                    if (t > 0.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    }
                }
            });
        } else if (marker.equals(mAdelaide)) {
            // This causes the marker at Adelaide to change color.
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(new Random().nextFloat() * 360));
        }
        // We return false to indicate that we have not consumed the event and that we wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {


    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }


}
