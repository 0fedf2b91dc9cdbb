/*
 * Turns a place id or a stored Place into a launch of the place detail screen, and starts the
 * database tasks that save, check, remove, list and prune places. For an id, loadPlaceDetails
 * starts LoadPlaceDetailsTask, which prepares a delayed progress dialog and hands the id to
 * getPlaceUrl. getPlaceUrl runs the details request on a background job, copies the result fields
 * into Intent extras, starts PlaceDetailActivityNew and then hides the dialog. The progress field
 * is shared between the task that creates the dialog and hideProgress. Coordinates from a details
 * lookup either open the place list at that spot or are written to preferences as the user's
 * manual location.
 */
package com.solvirio.topplaces.restaurant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.ATextUtils;
import com.solvirio.topplaces.Util.AsyncUtils;
import com.solvirio.topplaces.Util.PlacesHelper;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.objects.RecentPlace;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;
import com.solvirio.topplaces.restaurant.asyncTasks.GetMultiplePlacesDetailsFromDbAsyncTask;
import com.solvirio.topplaces.restaurant.asyncTasks.IsPlaceSavedAsyncTask;
import com.solvirio.topplaces.restaurant.asyncTasks.PruneDbAsyncTask;
import com.solvirio.topplaces.restaurant.asyncTasks.RemoveMultiplePlacesInDbAsyncTask;
import com.solvirio.topplaces.restaurant.asyncTasks.RemovePlaceInDbAsyncTask;
import com.solvirio.topplaces.restaurant.asyncTasks.StoreSavedPlaceInDbAsyncTask;
import com.solvirio.topplaces.restaurant.details.PlaceDetailActivityNew;
import com.solvirio.topplaces.saved.SavedActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceManager {
	Context context;
	Activity act;
	private ProgressDialog progress;
	
	/**
	 * The context is also kept as an Activity, so it must be one; any other Context makes the cast
	 * throw.
	 */
	public PlaceManager(Context context){
		this.context = context;
		this.act = (Activity)context;
	}
	
	/**
	 * Holds the most recent task so that the dialog's dismiss listener can cancel it; each call to
	 * loadPlaceDetails replaces it.
	 */
	LoadPlaceDetailsTask task;
	@SuppressLint("NewApi")
	public void loadPlaceDetails(String placeId,boolean updateDb){
		
		if(placeId!=null){
			
			task = new LoadPlaceDetailsTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On API 11 and later the task goes to the shared thread pool, so it runs
				// alongside other tasks instead of waiting in the default serial queue. The
				// boolean travels as "Y" or "N" because the task only takes String parameters.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,placeId, updateDb?"Y":"N");
			} else {
				task.execute(placeId, updateDb?"Y":"N");
			}
		

		}

	}
	
	class LoadPlaceDetailsTask extends AsyncTask<String,Void,Void>{

		/**
		 * Set on the UI thread in onPostExecute and read by the delayed Runnable, so the dialog is
		 * shown only if the task has not ended within the delay.
		 */
		volatile boolean finished = false;
		
		@Override
		protected void onPreExecute() {
			
			try{

				progress = new ProgressDialog(context);
				progress.setMessage(act.getString(R.string.loading_place_details)+"...");
	
				// Dismissing the dialog, whether by the user or by hideProgress, cancels the
				// current task.
				progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
					@Override
					public void onDismiss(DialogInterface dialog) {
						task.cancel(true);
						
					}
				});
				
				
				// The dialog appears only after one second, so loads that finish sooner show no
				// dialog at all.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						if(!finished && progress!=null){
							try{
								progress.show();
							}catch(Exception e){
								SmartLog.e("PlaceManager",e);
							}
						}
						
					}
				}, 1000);
			}catch (Exception e) {
				SmartLog.e("PlaceManager",e);
			}
			super.onPreExecute();
		}
		

		
		@Override
		protected void onPostExecute(Void result) {
			finished   = true;
			super.onPostExecute(result);
		}



		@Override
		protected Void doInBackground(String... params) {
			
			
			// params[0] is the place id and params[1] the "Y"/"N" save flag; getPlaceUrl starts
			// its own background job and returns at once.
			getPlaceUrl(params[0],params[1]);
			
			
			return null;
		}
		
	}
	
	/**
	 * Builds the detail screen's extras from a Place already in memory instead of from a network
	 * request, using the same keys as getPlaceUrl. The fromSaved extra marks this source for the
	 * screen.
	 */
	public void loadPlaceDetails(Place place,boolean updateDb){
		
			
			
			Intent i  = new Intent(context, PlaceDetailActivityNew.class);
			i.putExtra("name", place.getName());
			i.putExtra("fromSaved", true);
			i.putExtra("html_attributions",place.getAttributions());
			i.putExtra("formatted_address", place.getAddress());
			i.putExtra("types", place.getType());
			i.putExtra("website", place.getWebSite());
			i.putExtra("formatted_phone_number", place.getPhoneNumber());
			i.putExtra("international_phone_number", place.getPhoneNumber());
			i.putExtra("opening_hours", place.getOpeningHours());
			i.putExtra("address_components", place.getAddressComponent());
			i.putExtra("price_level", place.getPriceLevel()+"");
			i.putExtra("icon", place.getIcon());

			i.putExtra("photos", place.getPhotos());
			i.putExtra("place_id", place.getReference());
			
			// This put uses the same place_id key as the line above, so the screen receives
			// getId() and not getReference().
			i.putExtra("place_id", place.getId());
			
			i.putExtra("user_ratings_total", place.getTotalVotes());
			i.putExtra("rating", place.getRating());

			i.putExtra("saveRecent", updateDb);
			i.putExtra("permanentlyClosed", place.isPermanentlyClosed());
			i.putExtra("lat", place.getLat()+"");
			i.putExtra("lon", place.getLon()+"");
			i.putExtra("coords", place.getLat()+","+place.getLon());
			
			i.putExtra("reviews", ATextUtils.getNotNull(place.getReviews()));
			
			
			context.startActivity(i);
			
		
		
	}

	
	
	/**
	 * Fetches place details off the UI thread and, when the response has a result with a url,
	 * starts PlaceDetailActivityNew with its fields as extras. Any throw before startActivity,
	 * including a missing result or url, is logged and falls through to hiding the dialog and
	 * showing the cannot-retrieve toast.
	 */
	public void getPlaceUrl(final String place_id,final String saveAsRecent) {

			AsyncUtils.asyncRaw(new Runnable() {
				
				@Override
				public void run() {
					final JSONObject json = PlacesHelper.getPlaceDetails(
							null, place_id);
					if(json!=null){
						try{
							
							JSONObject r = json.getJSONObject("result");
							String url = r.getString("url");
							
							Intent i  = new Intent(context, PlaceDetailActivityNew.class);

							i.putExtra("name", r.optString("name"));
							i.putExtra("url", url);
							i.putExtra("html_attributions", json.optJSONArray("html_attributions").toString());
							i.putExtra("formatted_address", r.optString("formatted_address"));
							i.putExtra("vicinity", r.optString("vicinity"));
							
							i.putExtra("types", r.optString("types"));
							
							
							i.putExtra("website", r.optString("website"));
							i.putExtra("formatted_phone_number", r.optString("formatted_phone_number"));
							i.putExtra("international_phone_number", r.optString("international_phone_number"));
							i.putExtra("opening_hours", r.optString("opening_hours"));
							i.putExtra("address_components", r.optString("address_components"));
							i.putExtra("price_level", r.optString("price_level"));
							i.putExtra("icon", r.optString("icon"));
							i.putExtra("photos", r.optString("photos"));
							i.putExtra("place_id", r.optString("place_id"));
							
							i.putExtra("user_ratings_total", r.optInt("user_ratings_total"));
							
							i.putExtra("rating", r.optDouble("rating"));
							
							i.putExtra("permanentlyClosed", r.has("permanently_closed"));
							
							
							// Only an explicit "N" adds saveRecent=false; for "Y" the extra is
							// left out, so the detail screen's default applies.
							if("N".equalsIgnoreCase(saveAsRecent)){
								i.putExtra("saveRecent", false);
							}
							// Coordinates are optional here: if geometry or location is missing,
							// the error is logged and the screen still opens without lat, lon and
							// coords.
							try{
								JSONObject geometry = r.optJSONObject("geometry");
								JSONObject location = geometry.optJSONObject("location");
								String lat = location.optString("lat");
								String lon = location.optString("lng");
								i.putExtra("lat", lat);
								i.putExtra("lon", lon);
								i.putExtra("coords", lat+","+lon);
							}catch(Throwable t){
								SmartLog.e("PlaceManager",t);
							}
							
							
							// Scans every address component whose types text contains "country"
							// and stores its short and long names; when several match, the last
							// one wins.
							try{
								JSONArray address_components = r.optJSONArray("address_components");
								
								if(address_components!=null){
									for(int x = 0 ; x < address_components.length() ; x++){
										
										JSONObject addr = address_components.optJSONObject(x);
										if(addr.optJSONArray("types").toString().toLowerCase().contains("country")){
											i.putExtra("country_short_name", addr.getString("short_name"));
											i.putExtra("country_long_name", addr.getString("long_name"));
										}
										
									}
									
									
								}
							}catch (Throwable e) {
								SmartLog.e("PlaceManager",e);
							}
							// An empty string stands for no reviews, so the reviews extra is
							// present on both branches.
							JSONArray reviews =  r.optJSONArray("reviews");
							if(reviews!=null){
								i.putExtra("reviews", reviews.toString());
							}else{
								i.putExtra("reviews", "");
							}
							
							
							
							context.startActivity(i);
							
							// Returning here skips the failure toast below.
							hideProgress();
							
							
							return;
							
						}catch (Throwable e) {
							SmartLog.e("PlaceManager",e);
						}
						
						
					}
					
					hideProgress();
					Utils.makeToast(R.string.cannot_retreive_place);
					
				}
			});
			
			
		}

			
	/**
	 * Dismisses the shared dialog only when it is showing. Any exception thrown while dismissing
	 * is logged rather than passed on.
	 */
	public void hideProgress(){
		if(progress!=null){
			try{
			if(progress.isShowing()){
				progress.dismiss();
			}
			}catch(Exception ex){
				SmartLog.e("PlaceManager",ex);
			}
			
		}
	}
	
	@SuppressLint("NewApi")
	public void storePlaceInDb(Place place){
		StoreSavedPlaceInDbAsyncTask task = new StoreSavedPlaceInDbAsyncTask();
		
		try
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,place);
			} else {
				task.execute(place);
			}
			
        }
        catch(Throwable t){
    		Utils.makeToast(R.string.unable_to_save_place_please_inform_support_from_the_main_menu_);
        	SmartLog.e("PlaceManager",t);
        	
        }
	}
	

	
	@SuppressLint("NewApi")
	public  static boolean isPlaceSaved(Context applicationContext, String reference){
		
		IsPlaceSavedAsyncTask task = new IsPlaceSavedAsyncTask(applicationContext);
		try
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				
				return (Boolean) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,reference).get();
			} else {
				return (Boolean) task.execute(reference).get();
			}
			
        }
        catch(Exception e){
        	SmartLog.e("PlaceManager",e);
        	
        }
		return false;
		
		
	}
	
	/**
	 * Starts the removal of the row with this reference from the table given by tableClass and
	 * returns without waiting for it.
	 */
	public void removePlaceInDb(String reference,Class<?> tableClass){
		
		
		RemovePlaceInDbAsyncTask task = new RemovePlaceInDbAsyncTask(tableClass);
		
		try
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,reference);
			} else {
				task.execute(reference);
			}
			
        }
        catch(Exception e){
        	SmartLog.e("PlaceManager",e);
        	
        }
		
		
		
	}

	@SuppressLint("NewApi")
	public void removeMultiplePlacesInDb(ArrayList<Place> places, Class<?> tableClass){
		RemoveMultiplePlacesInDbAsyncTask task = new RemoveMultiplePlacesInDbAsyncTask(context,tableClass,null);
		try
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,places);
			} else {
				task.execute(places);
			}
		}catch(Exception e){
	    	SmartLog.e("PlaceManager",e);
	    }
	}
	
	public void removeMultiplePlacesInDb(ArrayList<Place> places, Class<?> tableClass, Runnable ifSuccessfullyRemoved){
		RemoveMultiplePlacesInDbAsyncTask task = new RemoveMultiplePlacesInDbAsyncTask(context,tableClass,ifSuccessfullyRemoved);
		try
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,places);
			} else {
				task.execute(places);
			}
		}catch(Exception e){
	    	SmartLog.e("PlaceManager",e);
	    }
	}
	
	@SuppressLint("NewApi")
	public void populateSavedList(SavedActivity act, Class<?> tableClass, double savedLat, double savedLon){
		// Loads places from the table given by tableClass into the given SavedActivity, passing
		// 100 and the saved coordinates to the task. The (Void[]) null cast selects the varargs
		// executeOnExecutor call with no parameters.
		GetMultiplePlacesDetailsFromDbAsyncTask task = new GetMultiplePlacesDetailsFromDbAsyncTask(context,act,tableClass,100, savedLat, savedLon);
		try
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				task.execute();
			}
			
        }
        catch(Exception e){
        	SmartLog.e("PlaceManager",e);
        
        }
	}
	
	public void pruneHistory(){
		// RecentPlace.class selects the recent-places table for pruning.
		PruneDbAsyncTask task = new PruneDbAsyncTask(context,RecentPlace.class);
		
		try
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				task.execute();
			}
			
        }
        catch(Exception e){
        	SmartLog.e("PlaceManager",e);
        
        }
		
	}

	/**
	 * Looks up a place's coordinates in the background and opens the place list around them. The
	 * null check drops the work when asyncSafe hands back no Activity. Missing geometry or numbers
	 * that fail to parse are logged and end in the toast.
	 */
	public void getCoordsAndSearch(final String place_id, final Activity act, final boolean closePrevActivity){

		AsyncUtils.asyncSafe(act, new AsyncUtils.ContextConsumer<Activity>() {
			@Override
			public void accept(Activity activity) {
				if (activity == null) {
					return;
				}

				JSONObject json = PlacesHelper.getPlaceDetails(null, place_id);

				if (json != null) {
					try {
						JSONObject r = json.getJSONObject("result");
						JSONObject geometry = r.optJSONObject("geometry");
						JSONObject location = geometry.optJSONObject("location");
						String lat = location.optString("lat");
						String lon = location.optString("lng");

						// Uses the act argument, not the activity parameter, for the launch and
						// for the optional finish.
						launchRestActivityByLoc(Double.parseDouble(lat), Double.parseDouble(lon), act, closePrevActivity);
						return;
					} catch (Throwable t) {
						SmartLog.e("PlaceManager", t);
					}
				}

				Utils.makeToast(R.string.cannot_retreive_place);
			}
		});
	}

	/**
	 * Resolves the selected place to coordinates and stores them in preferences as the manual
	 * location, then hides locationProgress on the UI thread on every path. The details request is
	 * tried first; if it fails, geocoding by name and id is the fallback, and if that also fails a
	 * toast follows.
	 */
	public void saveCoordsOfSelectedLocation(String place_name, String place_id, final ProgressBar locationProgress){

		final String name = place_name;
		final String id = place_id;

		AsyncUtils.asyncRaw(new Runnable() {
			@Override
			public void run() {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						locationProgress.setVisibility(View.GONE);
					}
				};
				JSONObject json = PlacesHelper.getPlaceDetails(name, id);

				if (json != null) {
					try {
						JSONObject r = json.getJSONObject("result");
						JSONObject geometry = r.optJSONObject("geometry");
						JSONObject location = geometry.optJSONObject("location");
						String lat = location.optString("lat");
						String lon = location.optString("lng");

						// updatePreferences has already committed the coordinates and cleared the
						// old region and country. The same editor then collects the replacements
						// from address_components and writes them with apply at the end.
						SharedPreferences.Editor editor = updatePreferences(lat, lon);
						JSONArray ja = r.optJSONArray("address_components");

						if (ja != null) {
							int length = ja.length();

							for (int x = 0; x < length; x++) {
								JSONObject pi = ja.optJSONObject(x);
								// Matching is by substring on the types array text, so a component
								// typed ["country","political"] passes the country test.
								String typesStr = pi.optJSONArray("types").toString().toLowerCase();

								if (typesStr.contains("administrative_area_level_1")) {
									editor.putString("administrative_area_level_1", pi.getString("long_name"));
								}
								if (typesStr.contains("country")) {
									editor.putString("country", pi.getString("short_name"));
								}
							}
						}
						editor.apply();
						AsyncUtils.onUiThreadRaw(runnable);
						return;
					} catch (Throwable t) {
						SmartLog.e("PlaceManager", t, "saveCoordsOfSelectedLocation error): " + t);
					}
				}
				SmartLog.e("PlaceManager", "Using geocoding fallback! Seems place details API limit has been reached");
				// The geocoding path stores only coordinates; the region and country cleared by
				// updatePreferences stay cleared.
				Location l = PlacesHelper.geocoding(name, id);
				if(l != null) {

					updatePreferences(String.valueOf(l.getLatitude()), String.valueOf(l.getLongitude()));
					AsyncUtils.onUiThreadRaw(runnable);
					return;
				}
				AsyncUtils.onUiThreadRaw(runnable);
				Utils.makeToast(R.string.cannot_retreive_place);
			}

			@SuppressLint({"ApplySharedPref"})
			private SharedPreferences.Editor updatePreferences(String lat, String lon) {

				SharedPreferences.Editor editor = Application.getPreferences().edit();

				String latlon = lat + "," + lon;

				String toSave = name == null || name.isEmpty() ? latlon : name;
				// Store location name, latitude and longitude key-value pairs, and print them
				editor.putString("manual_location_name", toSave);
				editor.putString("manual_location_lat", lat);
				editor.putString("lastknownLat", lat);
				// Clears any earlier location name so that manual_location_name takes effect, and the
				// earlier region and country, which the details may replace.
				editor.remove("location_name");
				editor.remove("administrative_area_level_1");
				editor.remove("country");
				editor.putString("manual_location_lon", lon);
				editor.putString("lastknownLon", lon);
				editor.putBoolean("user_manual_location", true);
				editor.commit();

				SmartLog.i("PlaceManager", "Manual location saved: " + toSave + " (" + latlon + ")");

				return editor;
			}
		});


	}


	/**
	 * Starts RestaurantsActivity at the given point for the place type of the last navigation
	 * position. Positions before the last entry of place_type_id take the id and the display name
	 * from the resource arrays. From the last entry on, both come from the user's place type list
	 * at the same index. Example: with five ids, position 2 uses place_type_id[2] and
	 * place_type[2], while position 4 uses approvedPlaceTypes.get(4).
	 */
	public void launchRestActivityByLoc(double locLat, double locLong, Activity act, boolean closePrevActivity){

		String[] placeTypesUnformatted = context.getResources().getStringArray(R.array.place_type_id);
		TopPlacesAppPreferences prefs = Application.getPreferences();
		int pos  = prefs.getInt("lastNavPosition",0);
		ArrayList<String> approvedPlaceTypes = prefs.getPlaceTypeArrayList();
		String placeType;

		Intent i = new Intent(context, RestaurantsActivity.class);
		if(pos >= placeTypesUnformatted.length - 1){
			if(pos >= approvedPlaceTypes.size()){
				SmartLog.d("PlaceManager","errororrrr");
			}
			placeType = approvedPlaceTypes.get(pos);
			i.putExtra("placeTypeFormatted", placeType);
		}else{
			placeType = placeTypesUnformatted[pos];
			String[] placeTypesFormatted = context.getResources().getStringArray(R.array.place_type);
			i.putExtra("placeTypeFormatted", placeTypesFormatted[pos]);
		}

		i.putExtra("locLat", locLat );
		i.putExtra("locLong", locLong);
		i.putExtra("placeType", placeType);
		context.startActivity(i);
		// The current screen is finished with no transition animation, and resetVariables runs
		// afterwards.
		if(closePrevActivity) {
			act.finish();
			act.overridePendingTransition(0, 0);
			Application.resetVariables();
		}
	}
}
