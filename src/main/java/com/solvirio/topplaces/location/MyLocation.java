/*
 * Runs one request for a device fix and reports it through LocationResult.gotLocation. A fresh
 * LocationHelper.CURRENT_LOCATION answers at once. Otherwise a 20 second timer starts, GPS and
 * network listeners register, and a recent last known fix may answer straight away. A listener
 * fix, the timer or abort each removes both listeners and cancels the timer, and a new getLocation
 * call does the same for the previous request on this instance.
 */
package com.solvirio.topplaces.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation
{
	public interface LocationResult
	{
		void gotLocation(Location location, boolean aborted);
	}

	private Timer timer;
	private LocationResult locationResult;
	/**
	 * Accuracy in whole meters of the fix already delivered; 0 means nothing has been delivered
	 * yet.
	 */
	private int foundAccuracy;

	private final LocationListener locationListenerGps = new LocationListenerGps();
	private final LocationListener locationListenerNetwork = new LocationListenerNetwork();


	// returns true means wait update
	@SuppressLint("MissingPermission")
	public boolean getLocation(Context context, LocationResult result, boolean lastKnown)
	{
		// Returns false only when there is no LocationManager, and then no callback is made. Every
		// other path returns true, with the answer either delivered already or still to come. A
		// lastKnown value of false is what enables the last known fix checks below.
		boolean noResult = false;
		foundAccuracy = 0;
		
		locationResult = result;

		removeListeners();
		
		Location initLocation = LocationHelper.CURRENT_LOCATION;
		// A current location at most 180000 ms old with accuracy up to 1000 m is delivered before
		// any listener or timer is set up.
		if (initLocation != null)
			if (System.currentTimeMillis() - initLocation.getTime() <= 3*60*1000)       //less then the 3 minutes
				if (initLocation.getAccuracy() <= 1000)
					if (foundAccuracy == 0 || foundAccuracy > initLocation.getAccuracy())
					{
						foundAccuracy = (int)initLocation.getAccuracy();
						locationResult.gotLocation(initLocation, noResult);
						removeListeners();
						return true;
					}

		// The timer starts before any listener registers, so the listeners' timer.cancel() calls
		// always find one.
		delayedRemoveListeners();

		LocationHelper.updateLocationServiceFlags();

		LocationManager lm = LocationHelper.LOCATION_MANAGER;
		if (lm == null)
			return noResult;

		if (context == null)
			context = Application.getContext();

		// may throw SecurityException if the location permission is missing
		if (LocationHelper.LOCATION_GPS_ENABLED)
		{
			try
			{
				// Updates are requested with no minimum time and a 20 m minimum distance. A
				// failure is reported to the user and to analytics rather than thrown.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 20, locationListenerGps);
			}
			catch (final Throwable e)
			{
				SmartLog.e("MyLocation", e);
				Utils.sendEventToGa(context, "app_errors", "location", "gps not granted", null);
				Utils.makeToastLongSerious(context, "Error, Location permission might not be granted");
			}
			if (!lastKnown)
			{
				// This fix, or the initial location when there is none, answers at once if under
				// 15 minutes old and within 600 m; that also stops the listener and timer just
				// started.
				Location newLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);        //GPS may don't have last information
				if (newLocation == null)
					newLocation = initLocation;

				if (newLocation != null)
				{
					long timestamp = newLocation.getTime();
					if (System.currentTimeMillis() - timestamp < 15*60*1000 &&      //less then 15 minute old
							newLocation.getAccuracy() <= 600)
						if (foundAccuracy == 0 || foundAccuracy > newLocation.getAccuracy())
						{
							foundAccuracy = (int)newLocation.getAccuracy();
							locationResult.gotLocation(newLocation, noResult);
							removeListeners();
						}
				}
			}
		}

		// Once a last-known fix has answered and the listeners are removed, none is registered
		// again.
		if (LocationHelper.LOCATION_NETWORK_ENABLED && foundAccuracy == 0)
		{
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 20, locationListenerNetwork);
			if (!lastKnown)
			{
				Location newLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);        //NETWORK may don't have last information
				if (newLocation == null)
					newLocation = initLocation;

				if (newLocation != null)
				{
					long timestamp = newLocation.getTime();
					if (System.currentTimeMillis() - timestamp < 15*60*1000 &&      //less then 15 minute old
							newLocation.getAccuracy() <= 600)
						if (foundAccuracy == 0 || foundAccuracy > newLocation.getAccuracy())
						{
							foundAccuracy = (int)newLocation.getAccuracy();
							locationResult.gotLocation(newLocation, noResult);
							removeListeners();
						}
				}
			}
		}

		return true;
	}

	/**
	 * Reports (null, true) whenever a callback was set, even if a result was already delivered.
	 */
	public void abort()
	{
		SmartLog.d("MyLocation", "aborting location finding");
		removeListeners();
		if (locationResult != null)
			locationResult.gotLocation(null, true);
	}

	private void delayedRemoveListeners()
	{
		timer = new Timer();
		timer.schedule(new GetLastLocation(), 20*1000);        //wait max 20 seconds
	}

	public void removeListeners()
	{
		if (timer != null)
			timer.cancel();

		LocationManager lm = LocationHelper.LOCATION_MANAGER;
		
		if (lm != null)
			try
			{
				lm.removeUpdates(locationListenerGps);
			}
			catch (final Throwable e)
			{
				SmartLog.e("MyLocation", e); 
			}
		if (lm != null)
			try
			{
				lm.removeUpdates(locationListenerNetwork);
			}
			catch (final Throwable e)
			{
				SmartLog.e("MyLocation", e);
			}

	}

	/**
	 * Accepts the first GPS fix under 1000 m, saves it to preferences rather than to
	 * CURRENT_LOCATION, and records its accuracy.
	 */
	private class LocationListenerGps extends LocationHelper.NoOpLocationListener
	{
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				if (location.getAccuracy() < 1000)
				{
					timer.cancel();
					// save it to app preferences
					Application.getPreferences().setMyLocation(location);
					foundAccuracy = (int)location.getAccuracy();
					locationResult.gotLocation(location, false);
					removeListeners();
				}
			}
		}
	}

	/**
	 * With GPS enabled, a network fix is delivered only if it is under 15 minutes old, under 1000
	 * m and better than any fix already delivered; it changes neither foundAccuracy nor
	 * preferences. Without GPS the first non-null fix is taken.
	 */
	private class LocationListenerNetwork extends LocationHelper.NoOpLocationListener
	{
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				if (LocationHelper.LOCATION_GPS_ENABLED) 		//wait GPS result
				{
					long timestamp = location.getTime();
					if (System.currentTimeMillis() - timestamp < 15*60*1000 &&  //less then 15 minute old
							location.getAccuracy() < 1000)
						if (foundAccuracy == 0 || foundAccuracy > location.getAccuracy())
						{
							timer.cancel();
							locationResult.gotLocation(location, false);
							removeListeners();
						}
				}
				else 				//not have GPS, accept the first
				{
					timer.cancel();
					locationResult.gotLocation(location, false);
					removeListeners();
				}
			}
		}
	}


	/**
	 * Runs on the Timer's own thread, so this callback arrives off the calling thread. It delivers
	 * the refreshed CURRENT_LOCATION, which may be null.
	 */
	private class GetLastLocation extends TimerTask
	{
		@Override
		public void run()
		{
			removeListeners();
			LocationHelper.updateLastKnownLocation();
			locationResult.gotLocation(LocationHelper.CURRENT_LOCATION, false); 	//timeout result, not aborted
		}
	}
}
