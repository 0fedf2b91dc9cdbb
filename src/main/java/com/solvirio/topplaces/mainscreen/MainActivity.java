/*
 * Runs the app's home screen: it finds the device location, offers place suggestions as the user
 * types, and opens the results, details, saved or search screens from category tiles, menu items
 * and picked suggestions. A lookup starts in getLocation, which asks MyLocation for a fix. The fix
 * returns through MyLocationResult and is handled off the UI thread by OnLocationResult, which
 * stores coordinates and a place name in preferences and then runs any pending action.
 * updateLocationData resolves the lat and lon fields from a manual location, a fresh fix or stored
 * values, and every launch reads those fields. Preferences, LocationHelper's shared state and the
 * findingLocation flag are what tie these paths together.
 */
package com.solvirio.topplaces.mainscreen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.ATextUtils;
import com.solvirio.topplaces.Util.AsyncUtils;
import com.solvirio.topplaces.Util.C;
import com.solvirio.topplaces.Util.PlacesHelper;
import com.solvirio.topplaces.Util.SearchTracking;
import com.solvirio.topplaces.Util.ServerHelper;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.solvirio.topplaces.ads.AdsHelper;
import com.solvirio.topplaces.location.LocationHelper;
import com.solvirio.topplaces.location.MyLocation;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.mainscreen.search.FilterResultObject;
import com.solvirio.topplaces.mainscreen.search.SearchResultActivity;
import com.solvirio.topplaces.more.MoreActivity;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.objects.RecentPlace;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;
import com.solvirio.topplaces.restaurant.PlaceManager;
import com.solvirio.topplaces.restaurant.RestaurantsActivity;
import com.solvirio.topplaces.restaurant.asyncTasks.GetMultiplePlacesForRecentlySeenDbAsyncTask;
import com.solvirio.topplaces.saved.SavedActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.util.AQUtility;
import com.initlib.InitLib;
import com.norbelor.lib.BannerPosition;
import com.norbelor.lib.NorbeLor;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Both search-query callbacks below return false. onClick dispatches the category and shortcut
 * tiles by view id, and onLocationUpdated feeds library fixes into the current lookup's result
 * handler.
 */
public class MainActivity extends AppBaseActivity implements
		SearchView.OnQueryTextListener,
		View.OnClickListener, OnLocationUpdatedListener {

	private Toolbar toolbar;
	public Typeface tfLight;
	private PlaceManager placeManager;
	AutoCompleteTextView locationAutoCompTextView;
	private ArrayList<String> placeTypeArray;
	/**
	 * Set true once OnLocationResult has a fix and false when a lookup ends with none;
	 * searchFromAutoComplete only runs a typed search when this or a manual location is set.
	 */
	protected boolean foundLocation;

	/**
	 * True while a lookup is in flight. It is volatile because OnLocationResult clears it on a
	 * background thread while getLocation and searchFromAutoComplete read it on the UI thread.
	 */
	private volatile boolean findingLocation;

	/**
	 * Pending work for the end of a lookup: locationFoundCallback runs only after a fix was
	 * stored, actionAfterLocation whenever the lookup finishes. Each is cleared before it runs, so
	 * it fires once.
	 */
	private Runnable locationFoundCallback, actionAfterLocation;
	/**
	 * Guards locationFoundCallback so a queued typed search is replayed at most once, even if the
	 * runnable is invoked again.
	 */
	protected boolean locationFoundCallbackConsumed;
	int radius;

	protected String foundLocName;

	boolean km;

	private ProgressBar locationProgress;

	/**
	 * Number of times this screen has been created, read from preferences and copied to
	 * Application.runNum.
	 */
	int runNumber;

	boolean showGpsPopup;

	private ArrayList<FrameLayout> recentlySeenPlacesFrameLayouts;
	private ArrayList<ImageView> recentlySeenPlacesImageViews;
	private ArrayList<TextView> recentlySeenPlacesTextViews;
	String country, city;

	/**
	 * Index into placeTypeArray of the category last chosen, persisted under "lastNavPosition".
	 */
	int lastNavPosition;
	Resources res;

	/**
	 * Built-in cuisine keys mapped to localized names; filled by populateCustomCuisineMap before
	 * mixDefaultCuisinesWithCustom reads it.
	 */
	private HashMap<String, String> cuisine_map_translated;

	private Location previousLocation;
	private PlacesAutoCompleteAdapter autocompleteAdapter;
	private MainActivityHelper helper;
	private Context context;
	private MyLocation myLocation;
	private MyLocation.LocationResult locationResult;
	private ImageView currentLocationButton;
	/**
	 * Refused permission requests since the last restart; the third opens the settings screen and
	 * resets it, and onRestart also sets it back to zero.
	 */
	private int getLocationPermissionFailCount;
	private boolean prepareActionbar = true;
	/**
	 * Coordinates last resolved by updateLocationData. gotoRestaurantActivity treats a zero in
	 * either one as no location.
	 */
	private double lat, lon;
	private String placeType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_two);

		// Tints the indeterminate spinner with the app colour; the bar stays visible for the whole
		// of a lookup.
		locationProgress = (ProgressBar) findViewById(R.id.locationProgress);
		locationProgress.getIndeterminateDrawable().setColorFilter(
				getResources().getColor(R.color.background_new),
				PorterDuff.Mode.SRC_IN);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

		context = this;

		// Created before getLocation below, which reaches it through showGPSDialog.
		helper = new MainActivityHelper(this, context);

		// Refreshes the GPS and network flags before the first lookup reads them.
		LocationHelper.updateLocationServiceFlags();

		locationAutoCompTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
		// Shows a saved manual location name as the hint before the automatic lookup can replace
		// it.
		setLocationAutoCompleteInitHint();

		// Must exist before the getLocation call on the next line, which asks it for a fix.
		myLocation = new MyLocation();

		// Launch-time lookup that does not count as a user click, so a manual location name
		// already in the hint is left alone.
		getLocation(false);

		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		toolbar.setLogo(R.drawable.ic_launcher);
		setSupportActionBar(toolbar);
		updateToolbarTitle();

		updateLastKnownLocation();
		prepareActionbarListNav();

		TopPlacesAppPreferences prefs = Application.getPreferences();
		showGpsPopup = prefs.getShowGpsPopup();
		runNumber = prefs.getAndIncrementMainActivityRunNum();

		Application.runNum = runNumber;
		// Every eighth run after the first turns the GPS popup back on; for example counts 8 and
		// 16 set it, while 0 and 9 do not.
		if (runNumber % 8 == 0 && runNumber != 0) {
			prefs.setShowGpsPopup(true);
		}

		res = getResources();

		// Refreshes the stored country on each launch and drops the stored administrative area.
		country = Utils.getCountry(MainActivity.this);
		prefs.setCountry(country);
		prefs.removeAdministrativeAreaLevel1();
		city = prefs.getCity();

		currentLocationButton = (ImageView) findViewById(R.id.imgBtnSearch);

		tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		placeManager = new PlaceManager(this);

		radius = prefs.getRadius();
		km = prefs.getShowKilometerUnit();

		// The adapter's filter calls the prediction service as the user types; see
		// PlacesAutoCompleteAdapter.
		autocompleteAdapter = new PlacesAutoCompleteAdapter(this,
				R.layout.list_item);
		locationAutoCompTextView.setAdapter(autocompleteAdapter);

		locationAutoCompTextView.setHintTextColor(Utils.getColor(this,
				R.color.autoComHintColour));

		locationAutoCompTextView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// A picked suggestion becomes the hint, the text is cleared and the
						// keyboard hidden. Its name and reference go to placeManager together with
						// the progress bar shown here.
						PlacesAutoCompleteAdapter adapter = (PlacesAutoCompleteAdapter) adapterView.getAdapter();
						String place = adapter.getItem(position);
						foundLocName = place;
						String ref = adapter.getItemRef(position);
						locationProgress.setVisibility(View.VISIBLE);
						setLocationAutoCompleteWithHint(foundLocName);
						locationAutoCompTextView.clearFocus();
						helper.hideKeyboard(locationAutoCompTextView);
						placeManager.saveCoordsOfSelectedLocation(foundLocName,ref,locationProgress);
					}
				});

		currentLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A user-triggered lookup; the true flag lets the result replace a saved manual
				// location (see OnLocationResult).
				getLocation(true);
			}
		});

		// Turns off the keyboard's own word suggestions while the place suggestion list is
		// showing.
		locationAutoCompTextView
				.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		ServerHelper.loadConfig();
		Utils.bCheck(MainActivity.this);

		// The visit-number analytics event is only sent when the configured sample rate is at
		// least 100.
		if (ServerHelper.GOOGLE_ANALYTICS_SAMPLE_RATE >= 100.0F) {
			Utils.sendEventToGa(context, "app_stats", "visit_number", ""
					+ runNumber, null);
		}

		loadOfferRing();

		// Ad setup is skipped for pro users, as it is in every lifecycle hook below.
		if (!isPro()) {
			AdsHelper.setupFacebook(this);
		}

		InitLib.getInstance(getApplicationContext()).reportConversion();
	}

	/**
	 * Places the bottom banner when the base class reports that banners are enabled.
	 */
	@Override
	protected void onBannersEnabled() {
		NorbeLor.placeBanner(this, "1", BannerPosition.BOTTOM);
	}

	/**
	 * Pro users see the pro app name. The title is set on both the toolbar and the action bar,
	 * each checked for null.
	 */
	private void updateToolbarTitle() {
		String title = getString(isPro() ? R.string.app_name_pro
				: R.string.app_name);
		if (toolbar != null) {
			toolbar.setTitle(title);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(title);
		}
	}

	/**
	 * Only hides the feedback menu item, and only when ads are not shown. While mainMenu is still
	 * null it does nothing, so the outcome depends on the options menu having been created first.
	 */
	private void setupAds() {
		try {
			// show ads
			boolean showAds = !isPro() && ServerHelper.BANNERS_ENABLED;
			if (!showAds) {
				if (mainMenu != null) {
					MenuItem feedbackItem = mainMenu
							.findItem(R.id.menu_feedback);
					if (feedbackItem != null) {
						feedbackItem.setVisible(false);
					}

				}
			}

		} catch (Throwable t) {
			SmartLog.e("MainActivity", "setupAds", t);
		}

	}

	/**
	 * Keeps the manual-location flag consistent with the stored name: a flag set without a usable
	 * name is cleared, so later checks fall back to the device location.
	 */
	private void setLocationAutoCompleteInitHint() {
		TopPlacesAppPreferences prefs = Application.getPreferences();
		if (prefs.hasUserManualLocation()) {
			String locationName = prefs.getUserManualLocationName();
			if (!ATextUtils.isBlank(locationName)) {
				setLocationAutoCompleteWithHint(locationName);
			} else {
				prefs.setHasUserManualLocation(false);
			}
		}
	}

	private void setLocationAutoCompleteWithHint(CharSequence hint) {
		setLocationAutoCompleteWithHint(hint, true);
	}

	/**
	 * When reset is true the text is cleared so the hint becomes visible. The change is posted
	 * through runOnUiThread because callers include the autocomplete filter's worker thread and
	 * OnLocationResult on a background thread.
	 */
	private void setLocationAutoCompleteWithHint(final CharSequence hint,
			final boolean reset) {
		SmartLog.v("MainActivity", "setLocationAutoCompleteWithHint: " + hint);
		final TextView textView = locationAutoCompTextView;
		if (textView == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (reset) {
					textView.setText("");
				}
				textView.setHint(hint);
			}
		});
	}

	/**
	 * Starts a lookup unless one is running, permission is missing, or both location services are
	 * off with no manual location to fall back on. The result comes back through MyLocationResult;
	 * if MyLocation does not start a lookup, the progress bar and hint are restored at once.
	 */
	protected void getLocation(boolean userClickedLocationButton) {

		SmartLog.v("MainActivity", "getLocation(userClickedLocationButton="
				+ userClickedLocationButton + ")");

		// A running lookup ends this call after the toast. A queued actionAfterLocation on its own
		// only shows the toast, and a new lookup still starts.
		if (findingLocation || actionAfterLocation != null) {
			Utils.makeToast(R.string.finding_your_location_);
			if (findingLocation) {
				return;
			}
		}

		// the permission is being asked for; a refusal is told in onRequestPermissionsResult
		if (!checkHasLocPermission(userClickedLocationButton)) {
			return;
		}

		TopPlacesAppPreferences prefs = Application.getPreferences();
		// showGPSDialog returns false only when GPS and network location are both off. A saved
		// manual location still lets the lookup go ahead in that case.
		if (!showGPSDialog() && !prefs.hasUserManualLocation()) {
			return;
		}

		findingLocation = true;
		previousLocation = LocationHelper.CURRENT_LOCATION;

		// always visible as progress by default, it will be hide when the
		// search is done
		locationProgress.setVisibility(View.VISIBLE);

		// The hint is replaced with the "finding" text only when the user asked or no manual
		// location is set.
		if (userClickedLocationButton || !prefs.hasUserManualLocation()) {
			setLocationAutoCompleteWithHint(
					getString(R.string.finding_your_location_), false);
		}

		locationResult = new MyLocationResult(userClickedLocationButton);
		// A false return means no lookup started, so the flag is cleared here and the block below
		// undoes the progress UI.
		if (!myLocation.getLocation(context, locationResult,
				userClickedLocationButton)) {
			findingLocation = false;
		}

		if (!findingLocation) {
			locationProgress.setVisibility(View.GONE);
			setLocationAutoCompleteInitHint();
		}
	}

	private static void updateLastKnownLocation() {
		LocationHelper.updateLastKnownLocation();
	}

	/**
	 * Refreshes the service flags. When both services are off it marks the lookup as failed, asks
	 * for an address and forces the popup on. The dialog appears when the popup preference is on
	 * and at least one service is off. Returns false only when both are off.
	 */
	private boolean showGPSDialog() {
		SmartLog.v("MainActivity", "location: showGPSDialog");
		boolean result = true;

		LocationHelper.updateLocationServiceFlags();

		boolean gpsOff = !LocationHelper.LOCATION_GPS_ENABLED;
		boolean mobileNetworkOff = !LocationHelper.LOCATION_NETWORK_ENABLED;
		boolean showGPSPopup = Application.getPreferences()
				.getShowGpsPopup();
		if (gpsOff && mobileNetworkOff) {
			result = false;
			// Stored, so later checks keep showing the popup until the preference is changed
			// elsewhere.
			Application.getPreferences().setShowGpsPopup(true);
			setLocationAutoCompleteWithHint(getString(R.string.enter_a_location));
			findingLocation = false;
			foundLocation = false;
			showGPSPopup = true;
		}

		// The local copy was forced true above when both services are off, so that case always
		// reaches the dialog.
		if (showGPSPopup && (gpsOff || mobileNetworkOff)) {
			String intendedMsg = getString(R.string.alternatively_your_can_type_an_address_in_the_search_box);
			String addition = "\n" + intendedMsg + "\n";

			String prompt = getString(R.string.enable_gps);
			String msg = getString(R.string.gps_is_switched_off_it_is_recommended_that_you_enable_gps_in_order_to_get_accurate_results_)
					+ addition;

			String enableAction = getString(R.string.enable_gps);
			// GPS on with network off gives the network prompt. GPS off with network on gives the
			// GPS prompt. Both off gives the GPS prompt with a last argument of true.
			if (mobileNetworkOff && !gpsOff) {
				prompt = getString(R.string.enable_mobile_network_location)
						+ "?";
				msg = getString(R.string.wi_fi_mobile_network_location_is_turned_off_for_quicker_location_finding_this_feature_must_be_enabled_)
						+ addition;

				enableAction = getString(R.string.enable_location_access);
			}
			try {
				helper.showGpsDialog(prompt, msg,
						enableAction, gpsOff && mobileNetworkOff);
			} catch (Exception e) {
				// If the dialog cannot be shown, a long toast gives the same advice instead.
				SmartLog.e("MainActivity", e);
				String toastMessage = getString(R.string.you_must_allow_location_access_or_type_an_address_in_the_search_box);
				Utils.makeToastLongSerious(context, toastMessage);
			}
		}
		// true if at least one location service is enabled
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Location listening resumes every time the screen returns to the front.
		LocationHelper.listenForLocation(true);

		Application.resetVariables();
		TopPlacesAppPreferences prefs = Application.getPreferences();
		LocationHelper.updateLocationServiceFlags();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Reloads the last chosen category, which other screens may have changed.
		lastNavPosition = prefs.getInt("lastNavPosition", 0);
		// Rebuilds the recently-seen row, since places viewed elsewhere may have been added.
		setRecentlySeen();

		if (!isPro()) {
			AdsHelper.onResume(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isPro()) {
			AdsHelper.onStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!isPro()) {
			AdsHelper.onStop(this);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AdsHelper.showAdOnAppExitIfNeeded(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Syncs the checkmarks with preferences each time the menu is shown, which is why the
		// recently-viewed toggle in onOptionsItemSelected only writes the preference. A failure
		// shows a toast and the menu still opens.
		try {
			TopPlacesAppPreferences prefs = Application.getPreferences();
			km = prefs.getShowKilometerUnit();

			if (km) {
				menu.findItem(R.id.menu_unit).setChecked(true);

			} else {
				menu.findItem(R.id.menu_unit).setChecked(false);
			}
			menu.findItem(R.id.menu_recently_viewed).setChecked(
					prefs.getBoolean("recentlyViewedOnMain", true));
		} catch (Throwable e) {
			SmartLog.e("MainActivity", e);
			Utils.makeToastLongSerious(context,
					"Error due to device incompatibility");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens the results screen for the current coordinates, or defers it. Offline, nothing
	 * happens. If either coordinate is zero, only a lookup starts and nothing is queued.
	 */
	private void gotoRestaurantActivity() {

		if (!Utils.isOnline(this, true)) {
			return;
		}

		updateLocationData();

		// Zero in either field means updateLocationData found no coordinates at all.
		if (lat == 0 || lon == 0) {
			getLocation(false);
		} else {
			TopPlacesAppPreferences prefs = Application.getPreferences();

			long timeSinceLastLoc = System.currentTimeMillis()
					- prefs.getMyLocationLastUpdate();
			long maxLocationAge = 21600000; // 6 hours

			// With no manual location, a running lookup or a fix older than the limit queues the
			// launch in actionAfterLocation. The runnable reads the lat and lon fields when it
			// runs, so it uses whatever OnLocationResult has resolved by then.
			if (!prefs.hasUserManualLocation() && (findingLocation || //
					timeSinceLastLoc > maxLocationAge)) {
				// wants us to get location before continuing
				actionAfterLocation = new Runnable() {
					@Override
					public void run() {
						// gets called when we get location and then launch the
						// activity
						placeManager.launchRestActivityByLoc(lat, lon,
								MainActivity.this, false);
					}
				};
				// If a lookup is already running, getLocation returns early with a toast, but the
				// queued launch still runs when that lookup ends.
				getLocation(false); // will launch activity later
			} else {
				placeManager
						.launchRestActivityByLoc(lat, lon, this, false); // launch
																			// immediately
			}
		}
	}

	/**
	 * Loads the stored category list and the last chosen index; onActivityResult edits this list
	 * in place.
	 */
	private void prepareActionbarListNav() {
		TopPlacesAppPreferences prefs = Application.getPreferences();

		placeTypeArray = prefs.getPlaceTypeArrayList();
		lastNavPosition = prefs.getInt("lastNavPosition", 0);
	}

	/**
	 * Handles the place type chosen on the "more" screen (request 10) and the
	 * result of the search screen (request 11); anything else goes to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Request 10 comes from the "more" screen. A new type is inserted just before the last
		// entry, after first dropping the second-to-last entry when the list has more than six.
		// For example, with 7 entries at indexes 0 to 6, index 5 is removed, the new type goes in
		// at index 5, and lastNavPosition becomes 5. A type already in the list just selects its
		// index.
		if (requestCode == 10) {
			prepareActionbar = false;
			if (resultCode == Activity.RESULT_OK) {
				String newPlaceType = result.getStringExtra("result");

				if (!placeTypeArray.contains(newPlaceType)) {
					if (placeTypeArray.size() > 6) {
						placeTypeArray.remove(placeTypeArray.size() - 2);
					}
					placeTypeArray.add(placeTypeArray.size() - 1, newPlaceType);

					lastNavPosition = placeTypeArray.size() - 2;
					saveNavList(newPlaceType);
				} else {
					// place type already exists, just navigate to it
					lastNavPosition = getIndex(newPlaceType, placeTypeArray);
				}

				Application.getPreferences().setInt(
						"lastNavPosition", lastNavPosition);

				// Opens results for the chosen type, which was saved as lastNavPosition above.
				gotoRestaurantActivity();
			}

		}

		else if (requestCode == 11) {
			// Request 11 comes from the search screen. A picked suggestion takes priority over a
			// typed term, and only one of them is passed on, because searchFromAutoComplete
			// ignores calls that carry both.
			if (resultCode == Activity.RESULT_OK) {

				if (result.hasExtra("resultObject")) {
					FilterResultObject res = (FilterResultObject) result
							.getSerializableExtra("resultObject");

					try {
						searchFromAutoComplete(res, null);
					} catch (Exception e) {
						SmartLog.e("MainActivity", e);
					}

				} else if (result.hasExtra("searchTerm")) {
					String searchTerm = result.getStringExtra("searchTerm");
					try {
						searchFromAutoComplete(null, searchTerm);
					} catch (Exception e) {
						SmartLog.e("MainActivity", e);
					}
				}

			}
		} else {
			super.onActivityResult(requestCode, resultCode, result);
		}

	}

	/**
	 * Updates the comma-separated list of added types in preferences. Occurrences of the new type
	 * next to a comma are first replaced with a bare comma. The string is then split, only item 1
	 * is kept, and the new type is appended: stored "a,c" with new "d" becomes "c,d". An empty
	 * stored string becomes just the new type, and a null or empty type writes nothing.
	 */
	private static void saveNavList(String newPlaceType) {
		if (newPlaceType == null || newPlaceType.isEmpty()) {
			return;
		}

		TopPlacesAppPreferences prefs = Application.getPreferences();
		String array = prefs.getPlaceTypeArrayString();

		if (!array.isEmpty()) {

			// remove duplicated items
			array = array.replace("," + newPlaceType, ",");
			array = array.replace(newPlaceType + ",", ",");

			String[] items = array.split(",");
			if (items.length >= 2) {
				array = items[1];
			}

			array = array + ',' + newPlaceType;
		} else {
			array = newPlaceType;
		}

		prefs.setPlaceTypeArrayString(array);

	}

	/**
	 * Returns the position of the first equal entry, or 0 when either argument is null or nothing
	 * matches, so an unknown type falls back to the first category.
	 */
	public static int getIndex(String lastNavPosition, ArrayList<String> list) {
		if (lastNavPosition == null || list == null) {
			return 0;
		}

		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (lastNavPosition.equals(list.get(i))) {
				return i;
			}
		}
		return 0;

	}

	private void goToPlaceDetails(String placeId) {
		placeManager.loadPlaceDetails(placeId, true);
	}

	/**
	 * Asks for predictions of the "geocode" type. It is called from the adapter's filter on its
	 * worker thread.
	 */
	ArrayList<String> autocomplete(String input) {
		return getPrediction(input, "geocode");
	}

	private ArrayList<String> getPrediction(String input, String searchType) {

		ArrayList<String> resultList = new ArrayList<String>(16);

		// At exactly two typed characters, any running lookup is aborted and the hint shows the
		// stored location name, falling back to the manual location name.
		if (input.length() == 2) {
			myLocation.abort();
			TopPlacesAppPreferences prefs = Application.getPreferences();
			String locName = prefs.getStringNullable("location_name");
			if (locName == null) {
				locName = prefs.getString("manual_location_name");
			}
			setLocationAutoCompleteWithHint(locName, false);
		}

		return PlacesHelper.getPlacePredictions(input,
				searchType, LocationHelper.CURRENT_LOCATION);
	}

	/**
	 * Each entry holds fields joined by "#@#": field 0 is the display text and field 2 the place
	 * reference. Filtering calls autocomplete on the Filter's worker thread, and the results
	 * replace resultList on the UI thread.
	 */
	private class PlacesAutoCompleteAdapter extends ArrayAdapter<String>
			implements Filterable {

		ArrayList<String> resultList = new ArrayList<String>();

		public PlacesAutoCompleteAdapter(Context context,
				int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			if (resultList == null) {
				return 0;
			} else {
				return resultList.size();
			}
		}

		@Override
		public String getItem(int index) {
			// An index past the end returns an empty string instead of throwing.
			if (index >= resultList.size()) {
				return "";
			}

			String name = resultList.get(index).split("#@#")[0];
			return name;
		}

		public String getItemRef(int index) {

			if (index >= resultList.size()) {
				return "";
			}

			// The reference is the third "#@#" field; it is passed to placeManager when a
			// suggestion is picked.
			String name = resultList.get(index).split("#@#")[2];
			return name;

		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					ArrayList<String> list = new ArrayList<String>();
					// Null or empty input gives an empty list without calling the prediction
					// service.
					if (constraint != null && constraint.length() != 0) {
						list = autocomplete(constraint.toString());
					}
					filterResults.values = list;
					filterResults.count = list.size();

					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					resultList = (ArrayList<String>) results.values;
					// A non-empty result refreshes the list; an empty one invalidates the data
					// set.
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
			return filter;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TopPlacesAppPreferences prefs = Application.getPreferences();

		switch (item.getItemId()) {

		// Opens the search screen for request 11, passing the last known coordinates as strings,
		// or "0" when they are unknown.
		case R.id.search:
			if (Utils.isOnline(context, true)) {
				Intent i = new Intent(MainActivity.this,
						SearchResultActivity.class);
				i.putExtra("lat", prefs.getString("lastknownLat", "0"));
				i.putExtra("lon", prefs.getString("lastknownLon", "0"));
				startActivityForResult(i, 11);
				Utils.sendEventToGa(context, "user_action", "menu_click",
						"searchActivity", null);
			}
			return true;

		case R.id.menu_facebook:
			goToFacebook();
			return true;

		case R.id.menu_share_this:
			helper.shareThisApp("optionsMenuItem");
			Utils.sendEventToGa(this, "user_action", "share_app", null, null);
			return true;

		case R.id.cookies:
			showEuCookieConsent();
			Utils.sendEventToGa(context, "user_action", "menu_click",
					"showCookiesDialog", null);
			return true;

		case R.id.privacy_policy:
			Intent i = new Intent(MainActivity.this,
					PrivacyPolicyActivity.class);
			startActivity(i);
			Utils.sendEventToGa(context, "user_action", "menu_click",
					"showPrivacyPolicy", null);
			return true;

		// Toggles the stored unit, read from preferences rather than from the item, and sets the
		// checkmark to match.
		case R.id.menu_unit:
			km = prefs.getShowKilometerUnit();

			if (km) {
				item.setChecked(false);
				prefs.setShowKilometerUnit(false);
				Utils.makeToast(this, "Miles");
				Utils.sendEventToGa(context, "user_action", "miles",
						"main_activity", null);
			} else {
				item.setChecked(true);
				prefs.setShowKilometerUnit(true);
				Utils.makeToast(this, "Kilometers");
				Utils.sendEventToGa(context, "user_action", "kilometers",
						"main_activity", null);
			}

			return true;

		// Stores the inverse of the current checkmark. onPrepareOptionsMenu redraws the checkmark,
		// and setRecentlySeen shows or hides the row at once.
		case R.id.menu_recently_viewed:
			SmartLog.d("menu recent click");
			prefs.setBoolean("recentlyViewedOnMain",
					!item.isChecked());

			Utils.sendEventToGa(context, "user_action", "ShowHideRecentSeen",
					!item.isChecked() ? "show" : "hide", null);
			setRecentlySeen();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onDestroy() {
		// Detaches the location listeners so later fixes do not reach this destroyed screen.
		if (myLocation != null) {
			myLocation.removeListeners();
		}
		((Application) getApplication()).stopCallCountTimer();
		// only when this is the root activity of the task
		if (isTaskRoot()) {
			// Only when this screen is the task root: trims the image cache with the two size
			// limits, cancels pending requests and prunes history.
			AQUtility.cleanCacheAsync(this, 15000000, 10000000);
			AbstractAjaxCallback.cancel();
			placeManager.pruneHistory();
		}
		super.onDestroy();
		if (!isPro()) {
			AdsHelper.onDestroy(this);
		}
	}

	@Override
	protected void onPause() {
		prepareActionbar = true;
		super.onPause();
		if (!isPro()) {
			AdsHelper.onPause(this);
		}
	}

	@Override
	public void onClick(View view) {
		// The four category tiles map to indexes 0 to 3, which are saved as lastNavPosition before
		// the launch. "More" opens the type picker for request 10 and uses 99 so no ad is shown.
		// Favourites and any other id keep 0 without being a category, so they show an ad.
		// Favourites is given the resolved coordinates.
		boolean wasCategory = false;
		int theCategory = 0;
		switch (view.getId()) {
		case R.id.restaurant_ll:
			theCategory = 0;
			wasCategory = true;
			break;

		case R.id.cafe_ll:
			
			theCategory = 1;
			wasCategory = true;
			break;

		case R.id.takeaway_ll:
			
			// go to Takeaway
			theCategory = 2;
			wasCategory = true;
			break;

		case R.id.bakery_ll:
			
			// go to Bakery
			theCategory = 3;
			wasCategory = true;
			break;

		case R.id.more_ll:
			Intent goToMoreActivity = new Intent(context, MoreActivity.class);
			startActivityForResult(goToMoreActivity, 10);
			theCategory = 99;
			break;

		case R.id.favrouties_ll:
			Intent goToSavedActivity = new Intent(context, SavedActivity.class);
			updateLocationData();
			goToSavedActivity.putExtra("lat", lat);
			goToSavedActivity.putExtra("lon", lon);
			startActivity(goToSavedActivity);
		}

		if (wasCategory) {
			Application.getPreferences().setInt(
					"lastNavPosition", theCategory);
			gotoRestaurantActivity();
		} else {
			if (theCategory < 4) {
				AdsHelper.showAd(MainActivity.this);
			}
		}

		// Moves focus to the main layout so the autocomplete box loses it.
		if (mainLayout != null) {
			mainLayout.requestFocus();
		}
	}

	private void showEuCookieConsent() {
		try {
			AlertDialog.Builder builder;
			// Uses the Material light alert style from Lollipop on, and the default style before
			// that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(context,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(context);
			}

			builder.setTitle(R.string.cookies);

			builder.setMessage(R.string.eucookie);

			builder.setPositiveButton(R.string.got_it,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int w) {
							try {
								Utils.sendEventToGa(context, "user_action",
										"eu_cookie", "ok", null);
								dialog.dismiss();
							} catch (Exception e) {
								SmartLog.e("MainActivity", e);
							}
						}

					});

			builder.setNeutralButton(R.string.see_details,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int w) {
							try {
								// The help page is opened with the app's language code appended.
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://support.google.com/analytics/answer/2700409?hl="
												+ Utils.getLanguageCode()));
								startActivity(intent);
								Utils.sendEventToGa(context, "user_action",
										"eu_cookie", "more info", null);
							} catch (Exception e) {
								SmartLog.e("MainActivity", e);
							}
						}

					});

			builder.show();
		} catch (Exception e) {
			SmartLog.e("MainActivity", e);
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		getLocationPermissionFailCount = 0;
	}

	/**
	 * Shows or hides the recently-seen row according to the preference, which defaults to on. When
	 * it is on, a background task reads up to four recent places and the callback fills the views
	 * on the UI thread. When the list is empty or null, every slot is hidden.
	 */
	private void setRecentlySeen() {
		AQuery aq = new AQuery(MainActivity.this);

		TopPlacesAppPreferences prefs = Application.getPreferences();

		if (prefs.getBoolean("recentlyViewedOnMain", true)) {
			aq.id(R.id.recentlySeenBody).visibility(View.VISIBLE);
			aq.id(R.id.recentlySeenDivider).visibility(View.VISIBLE);
			initRecentlySeenViews();
			GetMultiplePlacesForRecentlySeenDbAsyncTask.MultiplePlacesDResults results = new GetMultiplePlacesForRecentlySeenDbAsyncTask.MultiplePlacesDResults() {

				@Override
				public void gotResults(final ArrayList<Place> placeArr) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (placeArr != null && placeArr.size() > 0) {
								// At most four places are shown, matching the four views. Places
								// without a photo are skipped and their frame stays hidden.
								for (FrameLayout frame : recentlySeenPlacesFrameLayouts) {
									frame.setVisibility(View.GONE);
								}
								int max = 4;
								if (placeArr.size() <= max) {
									max = placeArr.size();
								}
								for (int i = 0; i < max; i++) {
									final Place p = placeArr.get(i);
									// only places with a photo are shown
									if (p.getFeaturePhoto64() == null
											|| p.getFeaturePhoto64().isEmpty()) {
										continue;
									}

									// Place i always goes into slot i, so a skipped place leaves a
									// hidden gap rather than moving later places up.
									ImageView iv = recentlySeenPlacesImageViews
											.get(i);
									TextView tv = recentlySeenPlacesTextViews
											.get(i);
									FrameLayout fl = recentlySeenPlacesFrameLayouts
											.get(i);

									iv.setImageBitmap(Utils.decodeBase64(p
											.getFeaturePhoto64()));
									// Default photos are shown whole; real photos are cropped to
									// fill the frame.
									if (p.isDefaultFeaturePhoto()) {
										iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									} else {
										iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}
									tv.setText(p.getName());
									fl.setVisibility(View.VISIBLE);

									// Online, the details are reloaded by id; offline, the stored
									// Place object is shown instead.
									fl.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											if (Utils.isOnline(context, false)) {
												placeManager.loadPlaceDetails(
														p.getId(),
														false);
												Utils.sendEventToGa(context,
														"user_action",
														"recently seen click",
														"with internet", null);
											} else {
												placeManager.loadPlaceDetails(
														p, false);
												Utils.sendEventToGa(context,
														"user_action",
														"recently seen click",
														"no internet", null);
											}
										}
									});
								}
							} else {
								for (FrameLayout frame : recentlySeenPlacesFrameLayouts) {
									frame.setVisibility(View.GONE);
								}
							}

						}
					});
				}
			};
			// Matches the four view slots built in initRecentlySeenViews.
			int max = 4;

			new GetMultiplePlacesForRecentlySeenDbAsyncTask(context, results,
					RecentPlace.class, max).execute();
		} else {
			aq.id(R.id.recentlySeenBody).visibility(View.GONE);
			aq.id(R.id.recentlySeenDivider).visibility(View.GONE);
		}
	}

	/**
	 * Looks up the four slots only once. The lists stay non-null afterwards, so later calls skip
	 * the lookup, and nothing is built while the preference is off.
	 */
	private void initRecentlySeenViews() {

		if ((recentlySeenPlacesTextViews == null
				|| recentlySeenPlacesImageViews == null || recentlySeenPlacesFrameLayouts == null)
				&& Application.getPreferences().getBoolean(
						"recentlyViewedOnMain", true)) {
			TextView tv1 = (TextView) findViewById(R.id.recentlySeenText1);
			ImageView iv1 = (ImageView) findViewById(R.id.recentlySeenImage1);

			TextView tv2 = (TextView) findViewById(R.id.recentlySeenText2);
			ImageView iv2 = (ImageView) findViewById(R.id.recentlySeenImage2);

			TextView tv3 = (TextView) findViewById(R.id.recentlySeenText3);
			ImageView iv3 = (ImageView) findViewById(R.id.recentlySeenImage3);

			TextView tv4 = (TextView) findViewById(R.id.recentlySeenText4);
			ImageView iv4 = (ImageView) findViewById(R.id.recentlySeenImage4);

			FrameLayout fl1 = (FrameLayout) findViewById(R.id.recentlySeenFl1);
			FrameLayout fl2 = (FrameLayout) findViewById(R.id.recentlySeenFl2);
			FrameLayout fl3 = (FrameLayout) findViewById(R.id.recentlySeenFl3);
			FrameLayout fl4 = (FrameLayout) findViewById(R.id.recentlySeenFl4);

			recentlySeenPlacesTextViews = new ArrayList<TextView>();
			recentlySeenPlacesImageViews = new ArrayList<ImageView>();
			recentlySeenPlacesFrameLayouts = new ArrayList<FrameLayout>();

			recentlySeenPlacesTextViews.add(tv1);
			recentlySeenPlacesTextViews.add(tv2);
			recentlySeenPlacesTextViews.add(tv3);
			recentlySeenPlacesTextViews.add(tv4);

			recentlySeenPlacesImageViews.add(iv1);
			recentlySeenPlacesImageViews.add(iv2);
			recentlySeenPlacesImageViews.add(iv3);
			recentlySeenPlacesImageViews.add(iv4);

			recentlySeenPlacesFrameLayouts.add(fl1);
			recentlySeenPlacesFrameLayouts.add(fl2);
			recentlySeenPlacesFrameLayouts.add(fl3);
			recentlySeenPlacesFrameLayouts.add(fl4);
		}
	}

	/**
	 * If the package lookup succeeds, the page opens in that app. A missing package throws, and
	 * the page then opens in the browser. The analytics event is sent in either case.
	 */
	void goToFacebook() {
		try {
			// check facebook installed
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.facebook.katana", 0);

			if (info != null) {
				// open the page in the Facebook app
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("fb://page/000000000000000"));
				startActivity(intent);
			}
		} catch (Exception e) {
			// fall back to browser
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/sampleappspage"));
			startActivity(intent);

		}
		Utils.sendEventToGa(context, "user_action", "social_button_click",
				"facebook", null);
	}

	/**
	 * When permission is missing, asks for both coarse and fine location with request code 1 and
	 * returns false. The answer arrives in onRequestPermissionsResult, which retries getLocation
	 * if permission is granted.
	 */
	boolean checkHasLocPermission(boolean userClickedLocationButton) {
		boolean hasPermission = LocationHelper.isLocationPermissionGranted();
		if (!hasPermission) {
			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION },
					1);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request code 1 is the location request made in checkHasLocPermission; only the first
		// grant result is checked.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				Utils.sendEventToGa(context, "app_stats", "location_permission", "granted", null);
				getLocation(false); // try once again

			} else {

				String value = getString(R.string.location_permission_was_not_granted);
				Utils.makeToastLong(this, value);
				getLocationPermissionFailCount++;

				Utils.sendEventToGa(context, "app_stats", "location_permission", "blocked", null);

				// third failed attempt
				if (getLocationPermissionFailCount >= 3) {
					getLocationPermissionFailCount = 0;
					Utils.sendEventToGa(context, "app_stats", "location_permission", "denied and trying", null); 

					// First tries the settings page for this app's package, then the general app
					// list; if both fail, nothing happens.
					try {
						// try to open application settings screen
						Intent intent = new Intent(
								Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.parse("package:com.solvirio.topplaces");

						intent.setData(uri);
						startActivity(intent);
					} catch (ActivityNotFoundException activityNotFound) {
						try {
							// try to open a more generic screen
							startActivity(new Intent(
									Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
						} catch (Exception e) {

						}
					}

				}
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Only dialog id 2, for billing not supported, is built; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retVal = null;
		switch (id) {
		case 2:
			retVal = createDialog(
					"Billing",
					getString(R.string.billing_not_supported_by_device_os_version));
			break;
		default:
			break;
		}

		return retVal;
	}

	/**
	 * The dialog cannot be cancelled by tapping outside it; the OK button closes it.
	 */
	private Dialog createDialog(String title, String body) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title).setIcon(
				android.R.drawable.stat_sys_warning).setMessage(body)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null);
		return dialogBuilder.create();
	}

	@Override
	protected void onProStatusChanged() {
		try {
			// Ad setup only runs for non-pro users, while the title is refreshed in both cases.
			if (!isPro()) {
				setupAds();
			}
			updateToolbarTitle();
		} catch (Throwable t) {
			SmartLog.e("MainActivity", t);
		}
		super.onProStatusChanged();
	}

	@Override
	protected void onProAvailabilityChanged() {
		// Forces the options menu to be rebuilt.
		invalidateOptionsMenu();
	}

	/**
	 * Returning false leaves the search view's default handling in place.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Takes either a picked suggestion or a typed term, and returns at once if both are given. A
	 * suggestion whose types include "establishment" opens its details; any other suggestion has
	 * its coordinates looked up and searched. The search is then tracked. A typed term needs a
	 * known location; otherwise it is queued in locationFoundCallback while a lookup runs, or a
	 * new lookup is started.
	 */
	void searchFromAutoComplete(final FilterResultObject resultObject,
			final String searchTerm) throws Exception {

		if (resultObject != null && searchTerm != null) {
			// leave
			return;
		}

		SmartLog.d("MainActivity",
				"searchFromAutoComplete. " + "searchTerm: " + searchTerm
						+ ";  resultObject: " + resultObject);
		TopPlacesAppPreferences prefs = Application.getPreferences();

		boolean establishment = false;
		if (resultObject != null) {
			String selectedPlaceValue = resultObject.getDescription();
			String selectedPlaceTypes = resultObject.getTypesStr();
			String selectedPlaceRef = resultObject.getPlaceId();

			establishment = selectedPlaceTypes != null
					&& selectedPlaceTypes.contains("establishment");
			if (establishment) {
				goToPlaceDetails(selectedPlaceRef);
			} else {
				placeManager.getCoordsAndSearch(selectedPlaceRef, this,
						false);
			}

			updateLastKnownLocation();
			// The fields as last set by updateLocationData are the fallback when no manual,
			// current or stored coordinates apply.
			double searchedLocationLat = lat;
			double searchedLocationLon = lon;

			if (prefs.hasUserManualLocation()) {

				searchedLocationLat = Double.parseDouble(prefs.getString(
						"manual_location_lat", "0"));
				searchedLocationLon = Double.parseDouble(prefs.getString(
						"manual_location_lon", "0"));

			} else {
				Location loc = LocationHelper.CURRENT_LOCATION;

				if (loc != null) {
					searchedLocationLat = loc.getLatitude();
					searchedLocationLon = loc.getLongitude();
				} else if (!"0".equals(prefs.getString(
						"lastknownLat", "0"))
						&& !"0".equals(prefs.getString(
								"lastknownLon", "0"))) {

					searchedLocationLat = Double.parseDouble(prefs.getString(
							"lastknownLat", "0"));
					searchedLocationLon = Double.parseDouble(prefs.getString(
							"lastknownLon", "0"));
				}
			}

			// Place types are sent only for results that are not establishments.
			SearchTracking
					.trackSearch(this, searchedLocationLat, searchedLocationLon,
							establishment ? null : selectedPlaceTypes, null,
							resultObject.getSearchTerm());

			Utils.sendEventToGa(context, "user_action",
					"autocomSearch", selectedPlaceValue, null);
			Utils.sendEventToGa(context, "user_action",
					"autocomplete", "list_click", null);

		} else if (searchTerm != null) {

			// Terms of one character are ignored. Without a found or manual location, the search is
			// queued for when one arrives, or a lookup is started.
			if (searchTerm.length() > 1) {
				// One-character terms were filtered out above. Here a found fix or a saved manual
				// location is required before the results screen opens.
				if (foundLocation || prefs.hasUserManualLocation()) {
					Intent intent = new Intent(this,
							RestaurantsActivity.class);
					Utils.sendEventToGa(context, "user_action",
							"autocomplete", "search_button_click", null);
					Utils.sendEventToGa(context, "user_action",
							"searchBoxSearch", searchTerm, null);

					// Fills the intent with either a matched cuisine or the term as a free-text
					// location.
					tryToSearchByCuisine(searchTerm, intent);

					updateLastKnownLocation();
					// The "lastKnownLocation" extra is a "lat,lon" string from the manual
					// location, the current fix or the stored last known values, in that order. If
					// none is available, a warning toast is shown and the screen still opens
					// without the extra.
					if (prefs.getBoolean("user_manual_location", false)) {
						intent.putExtra(
								"lastKnownLocation",
								prefs.getString("manual_location_lat",
										"0")
										+ ","
										+ prefs.getString(
												"manual_location_lon",
												"0"));

					} else {
						Location loc = LocationHelper.CURRENT_LOCATION;

						if (loc != null) {
							intent.putExtra("lastKnownLocation",
									loc.getLatitude() + "," + loc.getLongitude());
						} else if (!"0"
								.equals(prefs.getString(
										"lastknownLat", "0"))
								&& !"0".equals(prefs.getString(
										"lastknownLon", "0"))) {
							intent.putExtra(
									"lastKnownLocation",
									prefs.getString("lastknownLat",
											"0")
											+ ","
											+ prefs.getString(
													"lastknownLon",
													"0"));
						} else {
							Utils.makeToastLongSerious(
									context,
									getString(R.string.your_location_is_unknown_make_sure_you_include_your_location_in_the_search_query));
						}
					}

					intent.putExtra("placeType", placeType);
					intent.putExtra("placeTypeFormatted", placeType);

					startActivity(intent);

				} else {
					// The replay is started by OnLocationResult once a fix is stored. By then
					// foundLocation is true, so the term takes the first branch.
					if (findingLocation) {
						locationFoundCallbackConsumed = false;
						locationFoundCallback = new Runnable() {
							@Override
							public void run() {
								try {
									if (!locationFoundCallbackConsumed) {
										locationFoundCallbackConsumed = true;
										searchFromAutoComplete(resultObject,
												searchTerm);
									}
								} catch (Exception e) {
									SmartLog.e("MainActivity",
											e);
								}
							}
						};
					} else {
						// location unknown and not being looked up: start
						// finding it
						getLocation(false);
					}
				}

			}
		}
	}

	/**
	 * Compares the trimmed term, ignoring case, with each entry of the mixed cuisine list. The
	 * first match sets the cuisine extras and resets lastNavPosition to 0. With no match, the term
	 * is sent as "location" with byMainKeyword true. lastCuisinePosition is the index in the mixed
	 * list, where 0 and 1 are the add and any entries, so the first real cuisine is at index 2. A
	 * null term does nothing.
	 */
	void tryToSearchByCuisine(String searchTerm, Intent goToRestaurant) {
		if (searchTerm == null) {
			return;
		}
		searchTerm = searchTerm.trim();

		String matchedCuisineStr = null;
		populateCustomCuisineMap();
		ArrayList<String> temp_cuisine_array_list_real = mixDefaultCuisinesWithCustom();

		for (int i = 0; i < temp_cuisine_array_list_real.size(); i++) {
			if (searchTerm.equalsIgnoreCase(temp_cuisine_array_list_real.get(i))) {
				matchedCuisineStr = temp_cuisine_array_list_real.get(i);

				goToRestaurant.putExtra("cuisine", matchedCuisineStr);
				goToRestaurant.putExtra("lastCuisinePosition", i);
				goToRestaurant.putExtra("byMainKeyword", false);
				goToRestaurant.putExtra("smartCuisineMainSearch", true);

				Application.getPreferences().setInt(
						"lastNavPosition", 0);

				Utils.sendEventToGa(context, "app_stats",
						"cuisine smart search from main", searchTerm, null);
				break;
			}
		}

		if (matchedCuisineStr == null) {
			goToRestaurant.putExtra("location", searchTerm);
			goToRestaurant.putExtra("byMainKeyword", true);
		}
	}

	/**
	 * Builds the list from two fixed entries followed by the built-in and user-added cuisines.
	 * These are sorted by their untranslated keys and shown translated where the map has a
	 * translation, raw otherwise, so the shown order follows the keys and not the translated text.
	 */
	private ArrayList<String> mixDefaultCuisinesWithCustom() {
		ArrayList<String> temp_cuisine_array_list_real = new ArrayList<String>(
				C.CUISINES_SET);

		TopPlacesAppPreferences prefs = Application.getPreferences();
		Set<String> customCuisines = prefs.getAddedCuisines();

		if (!customCuisines.isEmpty()) {
			temp_cuisine_array_list_real.addAll(customCuisines);
		}

		Collections.sort(temp_cuisine_array_list_real);
		ArrayList<String> temp_cuisine_array_list = new ArrayList<String>();

		temp_cuisine_array_list.add("+ " + getString(R.string.add_cuisine));
		temp_cuisine_array_list.add(getString(R.string.any_cuisine));

		for (String itemToTranslate : temp_cuisine_array_list_real) {
			try {
				String translatedItem = cuisine_map_translated
						.get(itemToTranslate);
				if (translatedItem != null) {
					temp_cuisine_array_list.add(translatedItem);
					// in case is null
				} else {
					temp_cuisine_array_list.add(itemToTranslate);
				}
			} catch (Exception e) {
				SmartLog.e("MainActivity", e);
				temp_cuisine_array_list.add(itemToTranslate);
			}
		}

		return temp_cuisine_array_list;
	}

	/**
	 * Refills the map on every call with current locale strings, so repeated calls keep one entry
	 * per key. Lookups are exact, so a list entry spelled differently, case included, is shown
	 * raw.
	 */
	public void populateCustomCuisineMap() {
		if (cuisine_map_translated == null) {
			cuisine_map_translated = new HashMap<String, String>();
		}
		cuisine_map_translated.put("African",
				getString(R.string.african));
		cuisine_map_translated.put("Breakfast",
				getString(R.string.breakfast));
		cuisine_map_translated.put("American",
				getString(R.string.american));
		cuisine_map_translated.put("BBQ",
				getString(R.string.bbq));
		cuisine_map_translated.put("Buffet",
				getString(R.string.buffet));
		cuisine_map_translated.put("Caribbean",
				getString(R.string.caribbean));
		cuisine_map_translated.put("Chinese",
				getString(R.string.chinese));
		cuisine_map_translated.put("East European",
				getString(R.string.east_european));
		cuisine_map_translated.put("French",
				getString(R.string.french));
		cuisine_map_translated.put("Greek",
				getString(R.string.greek));
		cuisine_map_translated.put("Halal",
				getString(R.string.halal));
		cuisine_map_translated.put("Indian",
				getString(R.string.indian));
		cuisine_map_translated.put("Italian",
				getString(R.string.italian));
		cuisine_map_translated.put("Japanese",
				getString(R.string.japanese));
		cuisine_map_translated.put("Kosher",
				getString(R.string.kosher));
		cuisine_map_translated.put("Lebanese",
				getString(R.string.lebanese));
		cuisine_map_translated.put("Mexican",
				getString(R.string.mexican));
		cuisine_map_translated.put("Moroccan",
				getString(R.string.moroccan));
		cuisine_map_translated.put("Pizza",
				getString(R.string.pizza));
		cuisine_map_translated.put("SeaFood",
				getString(R.string.seafood));
		cuisine_map_translated.put("Spanish",
				getString(R.string.spanish));
		cuisine_map_translated.put("Steakhouse",
				getString(R.string.steakhouse));
		cuisine_map_translated.put("Sushi",
				getString(R.string.sushi));
		cuisine_map_translated.put("Thai",
				getString(R.string.thai));
		cuisine_map_translated.put("Turkish",
				getString(R.string.turkish));
		cuisine_map_translated.put("Vegan",
				getString(R.string.vegan));
		cuisine_map_translated.put("Vegetarian",
				getString(R.string.vegetarian));
		cuisine_map_translated.put("Vietnamese",
				getString(R.string.vietnamese));
	}

	/**
	 * Resolves coordinates without a fresh fix, using the same fallback order.
	 */
	public void updateLocationData() {
		updateLocationData(0, 0);
	}

	/**
	 * Priority order: the manual location if checkCoordinates accepts it, then the parameters,
	 * then LocationHelper.CURRENT_LOCATION, then the "lastknownLat/Lon" strings, then the float
	 * copies. Each accepted or final value ends up in the fields and is copied to the Application
	 * instance.
	 */
	public void updateLocationData(double latParam, double lonParam) {
		// update lat lon according to user manual location

		TopPlacesAppPreferences prefs = Application.getPreferences();

		boolean useUserLoc = false;
		// Rejected manual values are overwritten by a later step, because useUserLoc stays false.
		if (prefs.getBoolean("user_manual_location", false)) {
			lat = Double.parseDouble(prefs.getString(
					"manual_location_lat", "0"));
			lon = Double.parseDouble(prefs.getString(
					"manual_location_lon", "0"));

			useUserLoc = LocationHelper.checkCoordinates(lat, lon);
		}

		if (!useUserLoc) {
			if (LocationHelper.checkCoordinates(latParam, lonParam)) {
				lat = latParam;
				lon = lonParam;

			} else {
				Location loc = LocationHelper.CURRENT_LOCATION;
				if (loc != null) {
					lat = loc.getLatitude();
					lon = loc.getLongitude();

					if (LocationHelper.checkCoordinates(lat, lon)) {

						// useUserLoc is reused here to mean the current fix is valid, so the
						// stored fallbacks are skipped.
						useUserLoc = true;
					}
				}

				if (!useUserLoc) {
					lat = Double.parseDouble(prefs.getString(
							"lastknownLat", "0"));
					lon = Double.parseDouble(prefs.getString(
							"lastknownLon", "0"));
					// If the string copies fail the check, the float copies are used;
					// OnLocationResult writes both together.
					if (!LocationHelper.checkCoordinates(lat, lon)) {
						lat = prefs.getFloat("myLocationLat", 0);
						lon = prefs.getFloat("myLocationLon", 0);
					}
				}
			}
		}

		Application instance = Application.getInstance();
		if (instance != null) {
			instance.latitude = lat;
			instance.longitude = lon;
		}

	}

	/**
	 * Library fixes follow the same path as the active lookup. They are ignored until the first
	 * getLocation has created locationResult.
	 */
	@Override
	public void onLocationUpdated(Location location) {
		if (locationResult != null) {
			locationResult.gotLocation(location, false);
		}
	}

	/**
	 * Handles one lookup result on a background thread. Whether or not a fix arrived, it clears
	 * findingLocation, hides the progress bar and runs actionAfterLocation at the end.
	 */
	private class OnLocationResult implements Runnable {

		private final Location location;
		private final boolean forceStopped;
		private final boolean userClickedLocationButton;

		OnLocationResult(Location location, boolean forceStopped,
				boolean userClickedLocationButton) {
			this.location = location;
			this.forceStopped = forceStopped;
			this.userClickedLocationButton = userClickedLocationButton;
		}

		@Override
		public void run() {

			Location location = this.location;

			SmartLog.v("MainActivity",
					"OnLocationResult: " + location);

			final TopPlacesAppPreferences prefs = Application.getPreferences();

			// geocoder must run using background thread.
			if (location == null) {

				// A lookup that was force-stopped without a fix fails silently; only a lookup that
				// ends on its own shows the message.
				if (!forceStopped) {
					foundLocation = false;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							String manualLocationName = prefs.getString(
									"manual_location_name", "");
							boolean manualLocation = false;
							if (prefs.getBoolean(
									"user_manual_location", false)) {
								if (!ATextUtils
										.isBlank(manualLocationName)) {
									manualLocation = true;
								}
							}

							// With a saved manual location and an automatic lookup, nothing is
							// shown and the manual name is kept. When the user pressed the button,
							// the failure message appears, the manual name is restored as the hint
							// and the manual flag is cleared.
							if (!manualLocation || userClickedLocationButton) {
								setLocationAutoCompleteWithHint(
										getString(R.string.enter_a_location), false); // clean previous state
								

								String message = getString(R.string.location_not_found_please_type_an_address);
								// The message asks the user to enable location services when
								// either service is off.
								if (!LocationHelper.LOCATION_GPS_ENABLED || !LocationHelper.LOCATION_NETWORK_ENABLED) {
									message = getString(R.string.location_not_found_type_an_address_or_enable_all_location_access_services);
								}
								Utils.makeToastLongSerious(context, message);
								Utils.sendEventToGa(MainActivity.this, "user_errors", "location_not_found", null, null);
								locationAutoCompTextView.requestFocus();
								((InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(locationAutoCompTextView, InputMethodManager.SHOW_IMPLICIT);
								if (manualLocation) {
									// restore previous location name
									setLocationAutoCompleteWithHint(manualLocationName);
									prefs.setBoolean(
											"user_manual_location",
											false);
								}
							}

						}
					});
				}
			} else {

				if (userClickedLocationButton) {
					// set manual location to false becauser user click current
					// location button
					// so user doesn't need to set it manually by typing
					prefs.setBoolean(
							"user_manual_location", false);
				}

				double lat = location.getLatitude();
				double lon = location.getLongitude();
				foundLocation = true;

				// While a manual location is still saved, the fix is only logged, and the fields
				// and preferences keep the manual place.
				if (!prefs.getBoolean(
						"user_manual_location", false)) {

					updateLocationData(lat, lon);

					// These fields come from updateLocationData and may hold a fallback value
					// instead of this fix.
					double newLat = MainActivity.this.lat;
					double newLon = MainActivity.this.lon;

					// check the provided parameters as another location
					// provider could have updated the global location and
					// change it again before this code executes
					if (LocationHelper.checkCoordinates(newLat, newLon)) {
						SharedPreferences.Editor editor = prefs.edit();

						editor.putFloat("myLocationLat",
								(float) newLat);
						editor.putFloat("myLocationLon",
								(float) newLon);
						editor.putString("lastknownLat",
								Double.toString(newLat));
						editor.putString("lastknownLon",
								Double.toString(newLon));
						editor.putLong("myLocationLastUpdate",
								System.currentTimeMillis());

						String locName = helper.getAddress(newLat, newLon);

						// The name taken from the Location object itself is used only when the
						// stored coordinates equal the reported fix, so it is not attached to a
						// different place.
						if (ATextUtils.isBlank(locName) && newLat == lat
								&& newLon == lon) {
							locName = LocationHelper.nameFromLocation(location);
						}

						if (locName != null && !locName.isEmpty()) {
							LocationHelper.saveNameToLocation(location,
									locName);
							editor.putString(
									"location_name",
									locName);
							// A found name replaces the manual name so the hint and the stored
							// name agree.
							editor.remove("manual_location_name");
							setLocationAutoCompleteWithHint(locName);
						} else {
							setLocationAutoCompleteWithHint(MainActivity.this.getString(R.string.current_location));
						}

						// Applies all the location writes at once.
						editor.apply();

						// A queued typed search runs only after a fix was stored, and on this
						// background thread; the reference is cleared first so it runs once.
						Runnable cb = locationFoundCallback;
						if (cb != null) {
							locationFoundCallback = null;
							cb.run();
						}
					}
				} else {
					SmartLog.i(
							"MainActivity",
							"current location not stored because manual location is saved ("
									+ lat + ", " + lon + ")");
				}

			}
			// Cleared for every outcome so a new getLocation can start.
			findingLocation = false;
			
			AsyncUtils.onUiThreadRaw(new Runnable() {

				@Override
				public void run() {
					ProgressBar progress = MainActivity.this.locationProgress;
					if (progress != null) {
						progress.setVisibility(View.GONE);
					}
				}
			});

			
			// Runs even when no fix arrived; the queued launch from gotoRestaurantActivity then
			// uses whatever lat and lon hold.
			Runnable callback = actionAfterLocation;
			if (callback != null) {
				actionAfterLocation = null;
				callback.run();
			}

		}
	}

	/**
	 * Receives fixes from MyLocation and from onLocationUpdated. Each fix is published to
	 * LocationHelper first, so updateLocationData can see it, and is then handed to a background
	 * OnLocationResult that carries the click flag of the lookup that created this handler.
	 */
	private class MyLocationResult implements MyLocation.LocationResult {

		private final boolean userClickedLocationButton;

		MyLocationResult(boolean userClickedLocationButton) {
			this.userClickedLocationButton = userClickedLocationButton;
		}

		@Override
		public void gotLocation(final Location location, boolean forceStopped) {

			SmartLog.v("MainActivity",
					"MyLocationResult.gotLocation(forceStopped = " + forceStopped
							+ "): " + location);

			LocationHelper.updateCurrentLocation(location);

			AsyncUtils.asyncRaw(new OnLocationResult(location, forceStopped,
					userClickedLocationButton));
		}

	}

}
