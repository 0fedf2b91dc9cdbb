/*
 * Shows every place in the application-wide master list as a marker on a Google map, then fits the
 * camera around all of them once the map view has been laid out. onCreate reads the title, the
 * list, the fonts, the unit preference and the last saved user location. onResume then builds the
 * map once, through setUpMapIfNeeded, setUpMap and addMarkers. Each marker's snippet holds its
 * place's address hash, and getInfoContents parses it back to find the Place in placesById. One
 * inflated info view is reused for every marker, and its two buttons get touch listeners that act
 * on whichever marker they were last given.
 */
package com.solvirio.topplaces.restaurant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.objects.Place;
import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Only the two marker click callbacks do work: one bounces bounceMarker and one recolours
 * randomIconMarker. The three drag callbacks are empty.
 */
@SuppressWarnings("deprecation")
public class RestMap extends SherlockFragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {
    /**
     * Holds the same list object as Application.placesMasterList, not a copy; a null list makes
     * the activity finish.
     */
    private ArrayList<Place> places;

    private Context context;
    private SharedPreferences prefs;
    /**
     * Last saved location read from preferences; a value of 0 on either axis is treated as
     * unknown, and the distance is then left blank.
     */
    private double userLat, userLng;
    private boolean useKilometers;

    // custom info window attributes
    private View infoView;
    /**
     * Both buttons live inside infoView and are assigned in setUpInfoWindow, so they are null
     * until that runs.
     */
    private Button infoButton, navigateButton;

    /**
     * Compared in onMarkerClick; while null, clicks on ordinary markers match neither branch.
     */
    private Marker bounceMarker, randomIconMarker;
    private GoogleMap map;
    /**
     * Receives the map and a 59 dp offset in setUpMap, and the current marker plus infoView each
     * time an info window's contents are built.
     */
    MapWrapperLayout mapLayout;
    /**
     * Their marker is replaced in getInfoContents, so a confirmed click always acts on the marker
     * whose window was built last.
     */
    private OnInfoWindowElemTouchListener infoTouchListener, navigateTouchListener;

    private Typeface boldCondensedFont, condensedFont, lightFont;

    private TextView nameView, addressView, distanceView, openView, typeView;
    private RatingBar ratingBar;
    /**
     * Every place position added in addMarkers; used only to fit the camera bounds after layout.
     */
    private ArrayList<LatLng> positions;
    private ImageView clockIcon;

    /**
     * Decides both whether ads are hidden and whether the map's zoom controls are shown.
     */
    private boolean isProVersion;
    // map of places for smart access - key is hashcode of address
    Map<Integer, Place> placesById;

    // ads
    private AdView adView;

    /**
     * Built in setUpInfoWindow: the pressed variants use gray_holo and the normal ones light gray.
     */
    private IconicFontDrawable infoNormalIcon, infoPressedIcon, navigateNormalIcon, navigatePressedIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before the layout or the action bar is touched.
        super.onCreate(savedInstanceState);

        // Starts the crash-reporting session before the rest of setup, so failures during setup
        // can be reported.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.map_fragment);

        this.context = this;
        ActionBar ab = getSupportActionBar();
        // The up arrow is handled in onOptionsItemSelected by finishing the activity.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color));

        // Stays null unless the launching intent carries a "title" extra.
        String newTitle = null;
        
        // set boolean for future references
        this.isProVersion = Utils.isProversion(this);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            newTitle = getIntent().getExtras().getString("title");
        }
        
        // set the title
        if ((newTitle != null) && newTitle.length() > 1) {
            // Only titles longer than one character replace the default, so an empty or one-letter
            // title keeps the activity label.
            this.setTitle(newTitle);
        }
        
        // Created here so that addMarkers, reached later from onResume, has a list to fill.
        positions = new ArrayList<LatLng>();
        mapLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
        places = Application.placesMasterList;
        
        if (places == null) {
            // finish() does not return early, so the rest of onCreate still runs; onResume checks
            // for null again.
            finish();
        }
        
        // load typefaces
        boldCondensedFont = Typeface.createFromAsset(context.getAssets(), "Roboto-BoldCondensed.ttf");
        condensedFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Condensed.ttf");
        lightFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        prefs = context.getSharedPreferences("TopPlaces", Context.MODE_PRIVATE);
        // Defaults to false, which means distances are shown in miles.
        useKilometers = prefs.getBoolean("kilometers", false);
        
        // ads
        adView = (AdView) findViewById(R.id.buttonsLL);
        // Pro users get a hidden, disabled ad view; everyone else goes through loadAd, which may
        // still keep it hidden.
        if (isProVersion) {
            adView.setVisibility(View.GONE);
            adView.setEnabled(false);
        } else {
            loadAd();
        }
        
        // get users latest location position
        userLat = (double) prefs.getFloat("lat", 0);
        // Coordinates are stored as floats, so precision beyond float is lost; an unset preference
        // gives 0.
        userLng = (double) prefs.getFloat("lng", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            // adView can be null here if loadAd failed and cleared it.
            adView.resume();
        }

        if (places == null) {
            finish();
        }

        // Called on every resume, but only the first resume that gets a map does any work.
        setUpMapIfNeeded();
    }

    /**
     * Sets up the map if needed. Here we check if the map is already instantiated. If not, then we instantiate this map.
     */
    private void setUpMapIfNeeded() {
        // The null check keeps later resumes from adding markers and listeners a second time.
        if (map == null) {
            // get the map fragment
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            // With no map yet, setup is skipped and retried on the next onResume.
            if (map != null) {
                setUpMap();
            }
        }

    }

    private void setUpMap() {
        // The 59 dp value is handed to the wrapper layout as a pixel offset together with the map.
        mapLayout.init(map, Utils.getPixelsFromDp(this, 59));
        // Markers are added before the layout listener is registered, so positions is already
        // filled when that listener fires.
        this.addMarkers();
        map.setOnMarkerClickListener(this);
        map.setOnMarkerDragListener(this);
        map.setMyLocationEnabled(true);
        map.setBuildingsEnabled(true);
        map.setIndoorEnabled(true);
        
        // Zoom buttons appear only in the pro version.
        map.getUiSettings().setZoomControlsEnabled(isProVersion);
        final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();

        if (mapView.getViewTreeObserver().isAlive()) {
            // The bounds camera update needs the map view to have a size, so fitting waits for the
            // first layout pass.
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // fit the camera to all the markers
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (int i = 0; i < positions.size(); i++) {
                        builder.include(positions.get(i));
                    }
                    // build() throws if no position was added, so an empty place list keeps the
                    // camera where it is.
                    if (positions.isEmpty()) return;
                    // Example: two places give a box with one place at each corner; a single place
                    // gives a box of zero size around that point.
                    LatLngBounds bounds = builder.build();

                    // need to check to see which version of Android this is as
                    // removeGlobalOnLayoutListener() was deprecated in API level 16
                    if (Build.VERSION.SDK_INT < 16) {
                        // The listener removes itself after the first fit, so later layout passes
                        // do not reset the camera the user has moved. With an empty list it stays
                        // registered and simply returns on every pass.
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // The 50 px padding keeps markers off the screen edges.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                }
            });
        }

        // Inflated without a parent and reused for every marker; its layout params are set in
        // setUpInfoWindow.
        infoView = getLayoutInflater().inflate(R.layout.map_info_content, null);
        // Must run before the listeners below, because it assigns the buttons and icons they
        // capture.
        setUpInfoWindow();

        // infoPressedIcon is passed as the normal background and infoNormalIcon as the pressed
        // one. At rest the button therefore shows the gray_holo icon, matching the background set
        // in setUpInfoWindow.
        infoTouchListener = new OnInfoWindowElemTouchListener(infoButton, this.infoPressedIcon, this.infoNormalIcon) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                try {
                    // The snippet is the address hash as decimal text. A parse failure, or a hash
                    // with no place so that getReference hits null, lands in the catch and shows
                    // the toast.
                    int hashId = Integer.parseInt(marker.getSnippet());
                    if (hashId != 0) {
                        Place place = placesById.get(hashId);
                        // Place details are fetched by the place's reference string through
                        // PlaceManager.
                        PlaceManager plManager = new PlaceManager(context);
                        plManager.loadPlaceDetails(place.getReference());
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.oops_unable_to_get_details, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // set the button touch listener
        infoButton.setOnTouchListener(infoTouchListener);

        navigateTouchListener = new OnInfoWindowElemTouchListener(navigateButton, this.navigatePressedIcon, this.navigateNormalIcon) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Navigation uses the marker's own position and title, not the Place object.
                Utils.navigateToOnGMap(RestMap.this, marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle());
                // send event to GA
                Utils.sendEventToGa(context, "user_action", "map_directions_RESTMAP", (String) null, (Long) null);
            }
        };

        // set the button touch listener
        navigateButton.setOnTouchListener(navigateTouchListener);

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here keeps the default window frame and asks getInfoContents for
                // the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = null;
                // Stays 0 when the snippet does not parse, which makes this method return null so
                // the map falls back to its default contents.
                int hashId = 0;
                try {
                    hashId = Integer.parseInt(marker.getSnippet());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (hashId != 0) {
                    // If the place is missing, the views are not refreshed and keep the text of
                    // the previously shown place.
                    Place place = placesById.get(hashId);
                    
                    if (place != null) {
                        // the place is found go ahead and populate the info window
                        nameView.setText(place.getName());
                        
                        // hide the rating bar
                        if ((place.getRating() > 0) == true) {
                            // A rating above 0 shows the bar, for example 4.2 stars; 0 or less
                            // hides it.
                            ratingBar.setVisibility(View.VISIBLE);
                            ratingBar.setRating(Float.parseFloat("" + place.getRating()));
                        } else {
                            ratingBar.setVisibility(View.GONE);
                        }
                        
                        typeView.setText(place.getType());
                        
                        // Three states: open (green), closed (red), or unknown hours, which show a
                        // dash and hide the clock icon.
                        if (place.isOpenNow() && !place.isUnknownopeningTime()) {
                            openView.setTextColor(Utils.getColor(context, R.color.Green));
                            openView.setText(getString(R.string.open));
                            clockIcon.setVisibility(View.VISIBLE);
                        } else if (!place.isOpenNow() && !place.isUnknownopeningTime()) {
                            openView.setTextColor(Utils.getColor(context, R.color.Red));
                            openView.setText(getString(R.string.closed));
                            clockIcon.setVisibility(View.VISIBLE);
                        } else {
                            openView.setTextColor(Utils.getColor(context, R.color.Black));
                            openView.setText("-");
                            clockIcon.setVisibility(View.GONE);
                        }
                        
                        // set the address
                        addressView.setText(place.getAddress());
                        try {
                            // Either coordinate being exactly 0 counts as having no saved
                            // location.
                            if ((userLat != 0) && (userLng != 0)) {
                                if (useKilometers) {
                                    double dist = place.getDistance(userLat, userLng);
                                    distanceView.setText(String.format("%.1f", Utils.milesToKm(dist)) + "km");
                                } else {
                                    double dist = place.getDistance(userLat, userLng);
                                    // String.format uses the default locale, so a distance of
                                    // 2.345 shows as 2.3mi, or 2,3mi where the locale uses a comma
                                    // separator.
                                    distanceView.setText(String.format("%.1f", dist) + "mi");
                                }
                            } else {
                                distanceView.setText("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while computing or formatting leaves the distance blank
                            // instead of aborting the info window.
                            distanceView.setText("");
                        }
                    }

                    // Both listeners are pointed at this marker so their confirmed clicks use its
                    // snippet, position and title.
                    infoTouchListener.setMarker(marker);
                    navigateTouchListener.setMarker(marker);

                    // The wrapper layout is given the marker and view, which lets touches reach
                    // the buttons inside the info window.
                    mapLayout.setMarkerWithInfoWindow(marker, infoView);
                    v = infoView;
                }

                // Returns the shared infoView for a known hash, or null otherwise.
                return v;
            }
        });
    }

    /**
     * sets up the info window and all its settings
     */
    @SuppressLint("NewApi")
    private void setUpInfoWindow() {
        // The same colour is used for the pressed state of both icons.
        int pressedColor = Utils.getColor(context, R.color.gray_holo);
        
        // setup the iconic fonts
        this.navigatePressedIcon = new IconicFontDrawable(context);
        this.navigatePressedIcon.setIcon(EntypoIcon.DIRECTION);
        this.navigatePressedIcon.setIconColor(pressedColor);
        
        this.navigateNormalIcon = new IconicFontDrawable(context);
        this.navigateNormalIcon.setIcon(EntypoIcon.DIRECTION);
        this.navigateNormalIcon.setIconColor(Color.LTGRAY);
        
        this.infoPressedIcon = new IconicFontDrawable(context);
        this.infoPressedIcon.setIcon(FontAwesomeIcon.INFO_SIGN);
        this.infoPressedIcon.setIconColor(pressedColor);
        
        this.infoNormalIcon = new IconicFontDrawable(context);
        this.infoNormalIcon.setIcon(FontAwesomeIcon.INFO_SIGN);
        this.infoNormalIcon.setIconColor(Color.LTGRAY);
        
        // setting up the views
        nameView = ((TextView) infoView.findViewById(R.id.rest_name));
        // Name, type, open state, address and distance each get their own Roboto face, loaded in
        // onCreate.
        nameView.setTypeface(boldCondensedFont);
        ratingBar = (RatingBar) infoView.findViewById(R.id.myRatingBar);
        
        typeView = ((TextView) infoView.findViewById(R.id.rest_type));
        typeView.setTypeface(lightFont);
        
        openView = ((TextView) infoView.findViewById(R.id.rest_open));
        openView.setTypeface(condensedFont);
        
        clockIcon = ((ImageView) infoView.findViewById(R.id.rest_clock));
        
        addressView = ((TextView) infoView.findViewById(R.id.rest_address));
        addressView.setTypeface(condensedFont);
        
        distanceView = ((TextView) infoView.findViewById(R.id.txtDistance));
        distanceView.setTypeface(condensedFont);
        
        // get the buttons
        infoButton = ((Button) infoView.findViewById(R.id.map_button_info));
        navigateButton = ((Button) infoView.findViewById(R.id.map_button_navigate));

        // SET the background drawables
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists only from API 16 (Jelly Bean); older versions need the
            // deprecated setBackgroundDrawable.
            this.infoButton.setBackground(this.infoPressedIcon);
            this.navigateButton.setBackground(this.navigatePressedIcon);
        } else {
            this.infoButton.setBackgroundDrawable(this.infoPressedIcon);
            this.navigateButton.setBackgroundDrawable(this.navigatePressedIcon);
        }
        
        // Stays 0 if the display lookup throws, which skips the width override below.
        int dynamicWidth = 0;
        // setting the layout to three quarters of the screen width
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Example: a 1080 px wide display gives 810 px.
            dynamicWidth = (int) (display.getWidth() * 0.75);
        } catch (Exception e) {
            // keep the default width
        }
        
        // make sure this is not too small
        if (dynamicWidth > 100) {
            // Only widths above 100 px are applied; otherwise the inflated layout keeps its own
            // width.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dynamicWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            infoView.setLayoutParams(params);
        }
    }

    private void addMarkers() {
        // With no list, no markers are added and placesById stays null.
        if (places != null) {
            // create a map of places
            placesById = new HashMap<Integer, Place>();

            for (int i = 0; i < places.size(); i++) { // adds the markers
                // Each place has its own try, so one bad entry is skipped and the rest are still
                // added.
                try {
                    Place place = places.get(i);
                    // The address hash is the lookup key. A null address throws and skips the
                    // place. Two places with the same address share a key, so the later one
                    // replaces the earlier in placesById.
                    int hashCode = place.getAddress().hashCode();

                    // red markers by default, violet for high rated places
                    LatLng placeLatlng = new LatLng(place.getLat(), place.getLan());
                    float color = BitmapDescriptorFactory.HUE_RED;
                    // Example: a rating of 4.5 gets a violet marker, and 4.4 stays red.
                    if (place.getRating() >= 4.5) {
                        // purple marker for high rated restaurants
                        color = BitmapDescriptorFactory.HUE_VIOLET;
                    }

                    // The position is recorded before addMarker, so it is part of the camera
                    // bounds even if adding the marker then throws.
                    positions.add(placeLatlng);
                    // add the markers to the map
                    MarkerOptions markerOptions = new MarkerOptions().position(placeLatlng).snippet("" + hashCode).title(place.getName()).icon(BitmapDescriptorFactory.defaultMarker(color));
                    map.addMarker(markerOptions);
                    // Stored after the marker is added, so the snippet-to-place lookup only covers
                    // markers that were actually created.
                    placesById.put(hashCode, place);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // equals against a null field is false, so neither branch runs until these markers are
        // assigned.
        if (marker.equals(bounceMarker)) {
            // Bounces the marker into position when it is clicked.
            final Handler handler = new Handler();
            // uptimeMillis does not jump when the wall clock changes, so elapsed time stays
            // steady.
            final long startTime = SystemClock.uptimeMillis();

            final Interpolator interpolator = new BounceInterpolator();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - startTime;
                    // t falls from 1 to 0 over 1500 ms. At elapsed 0 the interpolation is 0, t is
                    // 1 and the anchor is at 3, so the marker sits well above its point. From 1500
                    // ms on the interpolation is 1 and t is 0, so the anchor settles at 1.
                    // Math.max clamps any overshoot below 0.
                    float t = Math.max(1 - interpolator.getInterpolation((float) elapsed / 1500), 0);
                    marker.setAnchor(0.5f, 1 + 2 * t);

                    // Reposting every 16 ms gives about 60 frames per second and stops once t
                    // reaches 0.
                    if (t > 0.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    }
                }
            });
        } else if (marker.equals(randomIconMarker)) {
            // Gets a random color.
            Random rand = new Random();
            // Hue is drawn uniformly from 0 up to 360 degrees.
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(rand.nextFloat() * 360));
        }
        // Returning false keeps the map's default behaviour of centring on the marker and opening
        // its info window.
        return false;
    }

    /**
     * The drag callbacks are required by OnMarkerDragListener and do nothing.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    // handles the action bar home button
    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        if (menu != null) {
            switch (menu.getItemId()) {
                // The action bar up arrow enabled in onCreate closes this screen.
                case android.R.id.home:
                    finish();
                    return true;
                default:
            }
        }
        // Returning false leaves every other menu item to be handled elsewhere.
        return false;
    }

    @Override
    public void onStart() {
        // A screen view named RestMap is sent to analytics on every start, not only on the first
        // creation.
        super.onStart();
        // Get tracker.
        Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("RestMap");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // pause the adview
        if (adView != null) {
            // The ad is paused before super.onPause.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // destory the ad
        if (adView != null) {
            // The ad is destroyed before super.onDestroy.
            adView.destroy();
        }
        super.onDestroy();
    }

    private void loadAd() {
        // Also guards against a missing ad view in the layout.
        if (adView != null) {
            // only load at least 3 runs in
            final SharedPreferences prefs = Utils.getPrefs(RestMap.this);
            // get the current run number
            final int runNumber = prefs.getInt("mainActivityRunNumber", 1);

            // The run number defaults to 1, so ads first load on the third run; for example, run 3
            // passes and runs 1 and 2 keep the ad view as laid out.
            if (runNumber > 2) {
                adView.setVisibility(View.VISIBLE);
                adView.setEnabled(true);
                try {
                    adView.loadAd(Utils.getAdRequest(RestMap.this));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the field makes onResume, onPause and onDestroy skip the ad from
                    // then on.
                    adView = null;
                }
            }
        }
    }
}
