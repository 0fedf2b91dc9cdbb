/*
 * Keeps one process-wide best-known device location in CURRENT_LOCATION and mirrors it into the
 * app preferences. On first use the static block builds the LocationManager and a SmartLocation
 * control and reads the provider flags. It then seeds the location from saved preferences and last
 * known fixes, and asks for one fresh fix. Every candidate, whether a last known fix or a live
 * update, passes through locationIsBetterThan before updateCurrentLocation0 stores it, persists it
 * and notifies the application context. Place names ride along in the Location extras bundle.
 */
package com.solvirio.topplaces.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.Util.ATextUtils;
import com.solvirio.topplaces.Util.DistanceCalc;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

@TargetApi(14)
@SuppressLint("StaticFieldLeak")
public final class LocationHelper
{
	public static final LocationManager LOCATION_MANAGER;
	public static final SmartLocation SMART_LOCATION;
	public static final SmartLocation.LocationControl SMART_LOCATION_CONTROL;
	/**
	 * Volatile because these are written from location callbacks and, through
	 * updateLastKnownLocation, from MyLocation's timer thread; the two flags start false and
	 * change only in updateLocationServiceFlags.
	 */
	public volatile static Location CURRENT_LOCATION;
	public volatile static boolean LOCATION_GPS_ENABLED;
	public volatile static boolean LOCATION_NETWORK_ENABLED;

	private final static OnLocationUpdatedListener locationListener = new LocationUpdatedListener();
	
	/**
	 * Order matters: LOCATION_MANAGER must exist before updateLocationServiceFlags reads it, and
	 * SMART_LOCATION_CONTROL before updateLastKnownLocation and listenForLocation use it.
	 */
	static
	{
		Application application = Application.getInstance();
		LOCATION_MANAGER = (LocationManager)application.getSystemService(Context.LOCATION_SERVICE);
		updateLocationServiceFlags();
		SMART_LOCATION = new SmartLocation.Builder(application)
				.logging(false)
				.build();
		SMART_LOCATION_CONTROL = SMART_LOCATION.location(new LocationGooglePlayServicesWithFallbackProvider(application));
		// Fresh fixes are requested at medium accuracy with a 150 m distance step.
		if (SMART_LOCATION_CONTROL != null)
			SMART_LOCATION_CONTROL.config(new LocationParams.Builder()
					.setAccuracy(LocationAccuracy.MEDIUM)
					.setDistance(150)
					.setInterval(10000)	// 10 seconds
					.build());

		updateLastKnownLocation();
		listenForLocation(true);
	}

	/**
	 * Starts either a single fix or continuous updates. Every result goes through
	 * LocationUpdatedListener and so through the same better-than filter; without a control
	 * nothing is started.
	 */
	public static void listenForLocation(boolean oneFix)
	{
		if (SMART_LOCATION_CONTROL != null)
			try
			{
				(oneFix ? SMART_LOCATION_CONTROL.oneFix() : SMART_LOCATION_CONTROL.continuous()).start(locationListener);
			}
			catch (final Throwable e)
			{
				// "no providers found for criteria" is only logged as a warning
				boolean emulatorErrorOnly = !"no providers found for criteria".equals(e.getMessage());
				final String errorMessage = "Can't listen for location: " + e;
				if (emulatorErrorOnly)
					SmartLog.e("LocationHelper", e, errorMessage);
				else
					SmartLog.w("LocationHelper", errorMessage);
			}
	}

	/**
	 * Returns null for coordinates that checkCoordinates rejects, e.g. (0, 11.5). Otherwise it
	 * returns a new Location with provider name "TopPlaces", carrying the name in its extras when
	 * one is given.
	 */
	public static Location fromData(double latitude, double longitude, String name)
	{
		if (checkCoordinates(latitude, longitude))
		{
			Location location = new Location("TopPlaces");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			if (!TextUtils.isEmpty(name))
				saveNameToLocation(location, name);
			return location;
		}
		return null;
	}

	/**
	 * Reads the name that saveNameToLocation stores under "location_name"; returns null when the
	 * location or its extras are missing.
	 */
	public static String nameFromLocation(Location location)
	{
		if (location != null)
		{
			Bundle locationBundle = location.getExtras();
			return locationBundle != null ? ATextUtils.notEmptyOrNull(locationBundle.getString("location_name")) : null;
		}
		else
			return null;
	}

	/**
	 * Skips an empty name or one equal to the stored name. A different name is written and the
	 * "nameLookupLock" key is cleared. If this very object is CURRENT_LOCATION it is stored again,
	 * so preferences and the listener see the name. The location must be non-null here, since
	 * locationBundle reads its extras.
	 */
	public static void saveNameToLocation(Location location, String locationName)
	{
		if (!TextUtils.isEmpty(locationName))
			if (!locationName.equals(nameFromLocation(location)))
			{
				Bundle locationBundle = locationBundle(location);
				locationBundle.putString("location_name", locationName);
				locationBundle.remove("nameLookupLock");
				if (location == CURRENT_LOCATION)
					updateCurrentLocation0(location);
			}
	}

	/**
	 * Attaches an empty extras bundle when none exists, so the caller can always write into it.
	 */
	private static Bundle locationBundle(Location location)
	{
		Bundle locationBundle = location.getExtras();
		if (locationBundle == null)
		{
			locationBundle = new Bundle();
			location.setExtras(locationBundle);
		}
		return locationBundle;
	}

	/**
	 * Null input and input equal to the current location are ignored; anything else is kept only
	 * when locationIsBetterThan accepts it.
	 */
	public static void updateCurrentLocation(Location newLocation)
	{
		Location location = CURRENT_LOCATION;
		if (newLocation != null && !newLocation.equals(location))
		{
			if (locationIsBetterThan(newLocation, location)) 
				updateCurrentLocation0(newLocation);
			else 
				SmartLog.v("LocationHelper", "ignored location update to: %s", newLocation);
		}
	}

	/**
	 * CURRENT_LOCATION is assigned first, so it keeps the new value even if saving to preferences
	 * or the listener call throws; those errors are only logged.
	 */
	private static void updateCurrentLocation0(Location location)
	{
		try
		{
			CURRENT_LOCATION = location;
			Application.getPreferences().setMyLocation(location);
			Context appContext = Application.getContext();
			// external listener
			if (appContext instanceof OnLocationUpdatedListener)
				((OnLocationUpdatedListener)appContext).onLocationUpdated(location);
		}
		catch (final Throwable e)
		{
			SmartLog.e("LocationHelper", e, "updateCurrentLocation error: " + e);
		}
	}

	/**
	 * A zero latitude or longitude is rejected without logging. NaN, infinite or out-of-range
	 * values such as (91, 10) are logged as errors and rejected.
	 */
	public static boolean checkCoordinates(double latitude, double longitude)
	{
		if (latitude == 0d || longitude == 0d)
			return false;
		else if (Utils.isNotFinite(latitude) || Utils.isNotFinite(longitude) ||
				latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
		{
			SmartLog.e("LocationHelper", "Invalid coordinates: " + latitude + ", " + longitude);
			return false;
		}
		else
			return true;
	}

	public static boolean isLocationPermissionGranted()
	{
		Context context = Application.getContext();
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Each provider is checked in its own try, so a failure on one still lets the other flag
	 * update.
	 */
	public static void updateLocationServiceFlags()
	{
		LocationManager lm = LOCATION_MANAGER;

		if (lm != null)
		{
			try
			{
				LOCATION_GPS_ENABLED = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			catch (final SecurityException e)
			{
				// no permission, keep the previous flag
			}
			catch (final Throwable e)
			{
				SmartLog.e("LocationHelper", "location gps_enabled error: "+e,e);
			}
			try
			{
				LOCATION_NETWORK_ENABLED = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch (final SecurityException e)
			{
				// no permission, keep the previous flag
			}
			catch (final Throwable e)
			{
				SmartLog.e("LocationHelper", "location network_enabled error: "+e,e);
			}
		}

		SmartLog.v("LocationHelper", "updateLocationServiceFlags: gps_enabled=%s, network_enabled=%s", LOCATION_GPS_ENABLED, LOCATION_NETWORK_ENABLED);
	}

	/**
	 * Picks the best of four sources in order: saved preferences, the SmartLocation last location,
	 * then the GPS and network last known fixes. Each candidate is compared only against the best
	 * one so far, and a failing source is skipped, so a later source can replace an earlier one.
	 * If every source yields null, CURRENT_LOCATION is left unchanged.
	 */
	public static void updateLastKnownLocation()
	{
		Location myLocation = CURRENT_LOCATION;
		
		Location appLocation = Application.getPreferences().getMyLocation();
		if (locationIsBetterThan(appLocation, myLocation))
		{
			myLocation = appLocation;
			SmartLog.v("LocationHelper", "last location from app data: %s", myLocation);
		}

		SmartLocation.LocationControl smartLocationControl = SMART_LOCATION_CONTROL;
		if (smartLocationControl != null)
			try
			{
				Location lastKnown = smartLocationControl.getLastLocation();
				if (locationIsBetterThan(lastKnown, myLocation))
				{
					myLocation = lastKnown;
					SmartLog.v("LocationHelper", "last location from locationControl: %s", myLocation);
				}
			}
			catch (final Throwable e)
			{
				SmartLog.e("LocationHelper", "updateLastKnownLocation locationControl error: "+e,e);
			}

		LocationManager lm = LOCATION_MANAGER;
		if (lm != null)
		{
			try
			{
				Location lastKnown = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (locationIsBetterThan(lastKnown, myLocation))
				{
					myLocation = lastKnown;
					SmartLog.v("LocationHelper", "last location from LocationManager GPS: %s", myLocation);
				}
			}
			catch (final SecurityException e)
			{
				// no permission, skip this provider
			}
			catch (final Throwable e)
			{
				SmartLog.e("LocationHelper", "updateLastKnownLocation LocationManager GPS error: "+e,e);
			}
			try
			{
				Location lastKnown = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (locationIsBetterThan(lastKnown, myLocation))
				{
					myLocation = lastKnown;
					SmartLog.v("LocationHelper", "last location from LocationManager Network: %s", myLocation);
				}
			}
			catch (final SecurityException e)
			{
				// no permission, skip this provider
			}
			catch (final Throwable e)
			{
				SmartLog.e("LocationHelper", "updateLastKnownLocation LocationManager Network error: "+e,e);
			}
		}

		updateCurrentLocation(myLocation);
	}

	/**
	 * Returns true when the new fix should replace the old one. A new fix more than 900000 ms (15
	 * minutes) newer wins outright. An older or similar-age fix falls through to the distance
	 * test.
	 */
	private static boolean locationIsBetterThan(Location newLocation, Location oldLocation)
	{
		if (oldLocation == null || oldLocation == newLocation) 	//old saved location may not exists
			return true;                                        //accept any another
		if (newLocation == null)                    //any new is worse
			return false;

		if (newLocation.getTime() - oldLocation.getTime() > 15*60*1000)         //more then 15 minute later
			return true;

		double distance = DistanceCalc.distInMetersFrom(newLocation.getLatitude(), newLocation.getLongitude(), 
												oldLocation.getLatitude(), oldLocation.getLongitude());

		float newAccuracy = newLocation.getAccuracy();
		float oldAccuracy = oldLocation.getAccuracy();
		// Example: old accuracy 250 (band 2), new accuracy 120 (band 1) and distance 50 give 1 >=
		// 2 false, so the new fix is accepted; with new accuracy 280 (band 2) it is rejected. A
		// distance beyond either radius always accepts.
		if (distance <= newAccuracy &&      // points are inside both accuracy circles
				distance <= oldAccuracy &&
				((int)(newAccuracy / 100)) >= ((int)(oldAccuracy / 100)))      // and accuracy is not better by a 100 m step
			return false;

		return true;
	}


	/**
	 * Adapts SmartLocation's callback to the platform LocationListener. onLocationUpdated is final
	 * and forwards to onLocationChanged, so subclasses override only onLocationChanged.
	 */
	public static class NoOpLocationListener implements LocationListener, OnLocationUpdatedListener
	{
		public final void onLocationUpdated(final Location location)
		{
			onLocationChanged(location);
		}

		public void onLocationChanged(final Location location)
		{
		}

		public void onStatusChanged(final String provider, int status, final Bundle extras)
		{
		}

		public void onProviderEnabled(final String provider)
		{
		}

		public void onProviderDisabled(final String provider)
		{
		}
	}

	/**
	 * Receives the fixes started by listenForLocation and routes them through
	 * updateCurrentLocation.
	 */
	private static class LocationUpdatedListener implements OnLocationUpdatedListener
	{
		@Override
		public void onLocationUpdated(Location location)
		{
			SmartLog.i("LocationHelper", "LocationUpdatedListener.onLocationChanged: " + location);
			updateCurrentLocation(location);
		}
	}

}
