/*
 * Shows a place's name and address from the launching intent, marks the place on a map, reads the
 * name and address aloud and opens the place in an external maps app. onCreate reads the extras
 * and the saved traffic setting and requests the map, and onMapReady configures the map, adds the
 * marker and centers the camera once layout completes. Each speak tap creates a new text-to-speech
 * engine, whose onInit picks the voice from the country extra and speaks. Pausing stops speech,
 * while stopping or destroying shuts the engine down.
 */
package com.solvirio.topplaces.restaurant.details;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.solvirio.topplaces.log.SmartLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class BigAddressActivity extends AppBaseActivity implements TextToSpeech.OnInitListener, View.OnClickListener, OnMapReadyCallback {

	private ImageButton speakButton, mapButton;
	private String name, address;
	private LatLng latLon, currentPosition;
	private GoogleMap mMap;
	/**
	 * Lowercase country code to a locale whose language part may carry a "_country" suffix, which
	 * getLocale strips.
	 */
	private HashMap<String, Locale> localeMap;
	/**
	 * Voice chosen from the country extra; null makes onInit fall back to the device default.
	 */
	private Locale locale = null;
	/**
	 * Engine for the current speech request; replaced on each speak tap and set to null by
	 * releaseSpeech.
	 */
	private TextToSpeech tts;
	private CheckBox trafficCheckBox;
	/**
	 * Traffic layer state, written to preferences under "showTraffic" each time showTraffic()
	 * toggles it.
	 */
	private boolean showTraffic;
	private MarkerOptions placeMarker, currentPositionMarker;
	private ArrayList<MarkerOptions> markerList;

	void initLanguageMap() {
		localeMap = new HashMap<String, Locale>();
		localeMap.put("au", new Locale("en_au", "au"));
		localeMap.put("dk", new Locale("da", "dk"));
		localeMap.put("pl", new Locale("pl_pl", "pl"));
		localeMap.put("br", new Locale("pt_br", "br"));
		localeMap.put("al", new Locale("sq", "al"));
		localeMap.put("se", new Locale("sv", "se"));
		localeMap.put("jp", new Locale("ja_jp", "jp"));
		localeMap.put("tr", new Locale("tr_tr", "tr"));
		localeMap.put("ru", new Locale("ru_ru", "ru"));
		localeMap.put("id", new Locale("in_id", "id"));
		localeMap.put("in", new Locale("hi_in", "in"));
		localeMap.put("hk", new Locale("yue_hk", "hk"));
		localeMap.put("kr", new Locale("ko_kr", "kr"));
		localeMap.put("sp", new Locale("sr", "sp"));
		localeMap.put("no", new Locale("no", "no"));

		localeMap.put("in", new Locale("en_in", "in"));
		localeMap.put("it", new Locale("it_it", "it"));
		localeMap.put("hk", new Locale("zh_hk", "hk"));
		localeMap.put("fi", new Locale("fi", "fi"));
		localeMap.put("mx", new Locale("es_mx", "mx"));
		localeMap.put("cz", new Locale("cs", "cz"));
		localeMap.put("es", new Locale("ca", "es"));
		localeMap.put("hr", new Locale("hr", "hr"));
		localeMap.put("de", new Locale("de_de", "de"));
		localeMap.put("us", new Locale("en", "us"));
		localeMap.put("cn", new Locale("zh_cn", "cn"));
		localeMap.put("sk", new Locale("sk", "sk"));
		localeMap.put("es", new Locale("es_es", "es"));
		localeMap.put("tw", new Locale("zh_tw", "tw"));
		localeMap.put("th", new Locale("th_th", "th"));
		localeMap.put("ke", new Locale("sw", "ke"));
		localeMap.put("be", new Locale("fr_be", "be"));
		localeMap.put("gb", new Locale("en_gb", "gb"));
		localeMap.put("nl", new Locale("nl_nl", "nl"));
		localeMap.put("fr", new Locale("fr_fr", "fr"));
		localeMap.put("pt", new Locale("pt_pt", "pt"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_view);

		// Defaults to true when no value has been saved yet.
		showTraffic = Application.getPreferences().getBoolean("showTraffic", true);
		initLanguageMap();
		Location lastLoc = Utils.getLastKnownLocation(this);

		if (lastLoc != null) {
			currentPosition = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
			currentPositionMarker = new MarkerOptions().position(currentPosition);
		}

		speakButton = (ImageButton) findViewById(R.id.speak);
		mapButton = (ImageButton) findViewById(R.id.mapButton);
		speakButton.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		TextView nameText = (TextView) findViewById(R.id.name);
		TextView addressText = (TextView) findViewById(R.id.address);
		trafficCheckBox = (CheckBox) findViewById(R.id.trafficCheckbox);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			address = b.getString("address");
			name = b.getString("name");
			if (b.containsKey("country")) {
				String country = b.getString("country");
				if (country != null) {
					// Lowercased because the table keys are lowercase, so "GB" finds "gb".
					locale = getLocale(country.toLowerCase());
				}
			}

			// Without an address there is nothing to read, so the speak button stays disabled and
			// dimmed.
			if (address == null) {
				speakButton.setEnabled(false);
				speakButton.setAlpha(0.5f);
			}
			if (b.containsKey("latLon")) {
				// Expects "latitude,longitude", e.g. "52.2,21.0" gives LatLng(52.2, 21.0).
				String[] latLonString = b.getString("latLon").split(",");
				latLon = new LatLng(Double.parseDouble(latLonString[0]), Double.parseDouble(latLonString[1]));
			}
		}

		nameText.setText(name);
		// Each comma becomes a line break, so "Main St 1, Springfield" shows on two lines.
		addressText.setText(address != null ? address.replaceAll(",", "\n") : null);

		placeMarker = new MarkerOptions().position(latLon).title(name).snippet(address);
		markerList = new ArrayList<MarkerOptions>();
		markerList.add(placeMarker);
		markerList.add(currentPositionMarker);
		// Example: when onMapReady calls setChecked(true) on an unchecked box with showTraffic
		// true, the listener sets the flag to false, and showTraffic() flips it back to true,
		// enables the layer and saves true.
		trafficCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// showTraffic() flips the flag, so store the opposite of the new state first
				showTraffic = !isChecked;
				showTraffic();
			}
		});

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.map);
		mapFragment.getMapAsync(this);

	}

	/**
	 * Builds a locale from the table entry, e.g. "gb" maps to ("en_gb", "gb") and yields language
	 * "en" with country "GB"; codes not in the table give the device default.
	 */
	private Locale getLocale(String country) {

		if (localeMap.containsKey(country)) {
			Locale locale = localeMap.get(country);
			SmartLog.d("locale  found: " + locale.getLanguage() + " " + locale.getCountry());
			// many entries give "language_country" as the language, such as "en_gb"
			return new Locale(locale.getLanguage().split("_")[0], locale.getCountry());
		}

		return Locale.getDefault();
	}

	@Override	
	public void onMapReady(GoogleMap googleMap) {
		this.mMap = googleMap;
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setZoomGesturesEnabled(true);

		// Throws SecurityException when location permission is not granted; the map then runs
		// without the my-location layer.
		try {
			mMap.setMyLocationEnabled(true);
		} catch (SecurityException e) {
		}
		if (showTraffic) {
			mMap.setTrafficEnabled(true);
		}
		// Fires the checkbox listener if the state changes, which through the flip in
		// showTraffic() reapplies and saves the setting.
		trafficCheckBox.setChecked(showTraffic);

		addMarkers();

		// Camera moves need the map view to have a size, so the move is deferred to the first
		// global layout.
		View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
		if (mapView != null && mapView.getViewTreeObserver().isAlive()) {

			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						@Override
						// We check which build version we are using.
						public void onGlobalLayout() {
							// Removing the listener first makes the camera move happen once; the
							// older removal method is used below API 16.
							if (Build.VERSION.SDK_INT < 16) {
								mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							// Zoom 11, centered on the last known position when there is one,
							// otherwise on the place.
							if (currentPosition != null) {
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 11));
							} else {
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(placeMarker.getPosition(), 11));
							}
						}
					});
		}
		mMap.setOnMapClickListener(null);


	}

	private void addMarkers() {
		// The place marker is added only when the intent supplied coordinates.
		if (latLon != null) {
			mMap.addMarker(placeMarker);
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.speak:
				speak();
				break;
			case R.id.mapButton:
				openInMaps();
				break;
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onInit(int status) {
		// Called for the engine created in speak(). setLanguage results of LANG_AVAILABLE (0) or
		// higher mean a usable voice, so the name, a period and the address are spoken, replacing
		// anything queued. Missing voice data (-1) shows nothing, and an unsupported language
		// shows a toast.
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(locale != null ? locale : Locale.getDefault());
			tts.setSpeechRate((float) 0.9);
			if (result >= TextToSpeech.LANG_AVAILABLE) {
				if (address != null) {
					tts.speak(name + "." + address, TextToSpeech.QUEUE_FLUSH, null);
				}
			} else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Utils.makeToast(this, getString(R.string.language_not_supported));
			}
		}

	}

	private void speak() {

		// A tap during speech only stops it. Otherwise the button is disabled for 1000 to 2999 ms
		// so repeated taps cannot start engines back to back, and any earlier engine is shut down
		// before a new one is created, whose onInit does the speaking.
		if (!StopSpeech()) {
			speakButton.setEnabled(false);
			speakButton.setAlpha(0.5f);
			speakButton.postDelayed(new Runnable() {
				public void run() {
					speakButton.setEnabled(true);
					speakButton.setAlpha(1f);
				}
			}, 1000 + new Random().nextInt(2000));

			if (tts != null) {
				tts.shutdown();
			}
			tts = new TextToSpeech(this, this);
			tts.setSpeechRate((float) 0.7);
			Utils.sendEventToGa(this, "user_action", "BigAddressActivity", "speak" + showTraffic, null);
		}
	}

	/**
	 * Stops the engine if it is speaking and shuts it down; the next tap creates a new one.
	 */
	void releaseSpeech() {
		if (tts != null) {
			if (tts.isSpeaking()) {
				tts.stop();
			}
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * Returns true only if speech was in progress and has been stopped, which lets speak() treat
	 * that tap as a stop.
	 */
	boolean StopSpeech() {
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Speech stops when the screen leaves the foreground, but the engine is kept until onStop.
		StopSpeech();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseSpeech();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseSpeech();

	}

	/**
	 * Toggles the flag only once the map exists, then applies it to the layer and saves it; the
	 * analytics event is sent either way.
	 */
	void showTraffic() {
		if (mMap != null) {
			showTraffic = !showTraffic;
			mMap.setTrafficEnabled(showTraffic);
			Application.getPreferences().setBoolean("showTraffic", showTraffic);
		}
		Utils.sendEventToGa(this, "user_action", "BigAddressActivity", "showTraffic:" + showTraffic, null);
	}



	private void openInMaps() {
		// Without coordinates there is nothing to open.
		if (latLon == null) return;

		String coordinates = latLon.latitude + "," + latLon.longitude;
		// Builds a geo URI centered on the coordinates, whose query holds the coordinates with the
		// name in parentheses as a label, e.g. "geo:52.2,21.0?q=52.2%2C21.0(Cafe)".
		String geo = "geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + name + ")");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));

		try {
			BigAddressActivity.this.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			try {
				String webMapsUrl = "http://maps.google.com/maps?&daddr=" + Uri.encode(coordinates + "(" + name + ")");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webMapsUrl)));
			} catch (Exception e) {
				try {
					final String urlAddress = "geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + name + ")");
					final Intent mapsAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));
					mapsAppIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(mapsAppIntent);
				} catch (final ActivityNotFoundException e2) {
					SmartLog.e(e2);
					Utils.makeToast(BigAddressActivity.this, "Maps app not found");
				} catch (Exception ex2) {
					SmartLog.e(ex2);
				}
			}

		}
		Utils.sendEventToGa(this, "user_action", "BigAddressActivity", "openMap", null);
	}
}
