/*
 * Helper that runs the place-type, cuisine and map actions for a RestaurantsActivity, reading and
 * writing that activity's fields directly and persisting choices in the app preferences. The
 * place-type list is built from the place_type resource with saved custom types inserted before
 * its last entry, and the constructor builds it at once. Choosing a type, or getting one back from
 * MoreActivity (request code 10), saves the choice and calls reload, which restarts the activity
 * with updated intent extras. The add-cuisine dialog edits addCuisineListItems, saves it as a set,
 * and on close restores the cuisine spinner selection.
 */
package com.solvirio.topplaces.restaurant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.GmapServicesUtil;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.more.MoreActivity;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;
import com.solvirio.topplaces.restaurant.cuisine.AddedCuisineAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RestaurantActivityHelper {

	/**
	 * Backing list for the add-cuisine dialog's adapter; replaced each time showAddCuisinePopup
	 * runs, so only the latest dialog's adapter sees changes.
	 */
	ArrayList<String> addCuisineListItems;
	private final RestaurantsActivity parent;
	/**
	 * Place-type labels shown by the spinner; replaced, not mutated, whenever getPlaceTypeArr
	 * runs.
	 */
	private ArrayList<String> placeTypeArray;
	RestaurantActivityHelper(RestaurantsActivity parent) {
		this.parent =parent;
		placeTypeArray = getPlaceTypeArr();
	}

	/**
	 * Replaces the parent's map with a new one keyed by fixed English cuisine names, each mapped
	 * to its localized string resource, so any earlier entries are dropped.
	 */
	void populateCustomCuisineMap() {
		parent.cuisine_map_translated = new HashMap<>();

		parent.cuisine_map_translated.put("African", parent.getString(R.string.african));
		parent.cuisine_map_translated.put("Breakfast", parent.getString(R.string.breakfast));
		parent.cuisine_map_translated.put("American", parent.getString(R.string.american));
		parent.cuisine_map_translated.put("BBQ", parent.getString(R.string.bbq));
		parent.cuisine_map_translated.put("Buffet", parent.getString(R.string.buffet));
		parent.cuisine_map_translated.put("Caribbean", parent.getString(R.string.caribbean));
		parent.cuisine_map_translated.put("Chinese", parent.getString(R.string.chinese));
		parent.cuisine_map_translated.put("East European", parent.getString(R.string.east_european));
		parent.cuisine_map_translated.put("French", parent.getString(R.string.french));
		parent.cuisine_map_translated.put("Greek", parent.getString(R.string.greek));
		parent.cuisine_map_translated.put("Halal", parent.getString(R.string.halal));
		parent.cuisine_map_translated.put("Indian", parent.getString(R.string.indian));
		parent.cuisine_map_translated.put("Italian", parent.getString(R.string.italian));
		parent.cuisine_map_translated.put("Japanese", parent.getString(R.string.japanese));
		parent.cuisine_map_translated.put("Kosher", parent.getString(R.string.kosher));
		parent.cuisine_map_translated.put("Lebanese", parent.getString(R.string.lebanese));
		parent.cuisine_map_translated.put("Mexican", parent.getString(R.string.mexican));
		parent.cuisine_map_translated.put("Moroccan", parent.getString(R.string.moroccan));
		parent.cuisine_map_translated.put("Pizza", parent.getString(R.string.pizza));
		parent.cuisine_map_translated.put("SeaFood", parent.getString(R.string.seafood));
		parent.cuisine_map_translated.put("Spanish", parent.getString(R.string.spanish));
		parent.cuisine_map_translated.put("Steakhouse", parent.getString(R.string.steakhouse));
		parent.cuisine_map_translated.put("Sushi", parent.getString(R.string.sushi));
		parent.cuisine_map_translated.put("Thai", parent.getString(R.string.thai));
		parent.cuisine_map_translated.put("Turkish", parent.getString(R.string.turkish));
		parent.cuisine_map_translated.put("Vegan", parent.getString(R.string.vegan));
		parent.cuisine_map_translated.put("Vegetarian", parent.getString(R.string.vegetarian));
		parent.cuisine_map_translated.put("Vietnamese", parent.getString(R.string.vietnamese));
	} 

	void showInMap() {

		// Nothing happens for a missing or empty adapter.
		if(parent.adapter != null && !parent.adapter.isEmpty()) {
			// The master list is copied from the adapter on the UI thread; runOnUiThread runs it
			// immediately when already on that thread, otherwise it is queued.
			parent.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Application.placesMasterList = parent.adapter.getPlaces();
					parent.adapter.notifyDataSetChanged(); 
				}            	
			}); 
			// The map screen opens only when a master list exists and Google Play services are
			// available.
			if(Application.placesMasterList != null && GmapServicesUtil.isGooglePlayServiceAvailable(parent)){ 
				Intent intent = new Intent(parent, RestMapActivity.class);  
				intent.putExtra("proVersion", parent.proVersion);
				intent.putExtra("title", parent.title);
				parent.startActivity(intent);						 
			}		
		}
	}

	/**
	 * Builds a search keyword: underscores become '+', some types get '|'-separated alternatives,
	 * other types get the parent's cuisine as a prefix, and spaces finally become '+'. Example:
	 * "meal_delivery" gives "meal+delivery|food+delivery"; "restaurant" with cuisine "East
	 * European" gives "East+European+restaurant". A null keyword becomes "" and so yields just the
	 * cuisine followed by "+".
	 */
	public String getKeyword(String keyword) {
		if (keyword == null) keyword = "";
		String formatted = keyword.replaceAll("_", "+");
		if("meal_delivery".equalsIgnoreCase(keyword)) {
			formatted += "|food+delivery";
		}else if("bar".equalsIgnoreCase(keyword)) {
			formatted += "|pub";
		}else if("lodging".equalsIgnoreCase(keyword)) {
			formatted += "|hotel|bed+and+breakfast|motel";
		}else if ("night_club".equalsIgnoreCase(keyword)){
			// night clubs get no extra keywords and no cuisine prefix
		}else if ("gas_station".equalsIgnoreCase(keyword)){
			formatted += "|petrol+station";
		}else {
			String cuisine = parent.cuisine;
			if(cuisine != null && !cuisine.isEmpty()) formatted = cuisine + "+"+formatted;
		}
		formatted = formatted.replaceAll(" ", "+");

		return formatted;
	}	
	/**
	 * Rebuilds placeTypeArray from the place_type resource, then inserts each comma-separated
	 * saved type before the last resource entry, using its translated label when the map has one.
	 * Example: base [A, B, More...] with saved "zoo,museum" gives [A, B, zoo, museum, More...]. An
	 * empty saved string splits to [""] and adds nothing. The field is reassigned as well as
	 * returned.
	 */
	final synchronized ArrayList<String> getPlaceTypeArr() {

		HashMap<String, String> map = ((Application)parent.getApplication()).getTranslatedPlaceTypeMap();

		String alteredNavItems = Application.getPreferences().getPlaceTypeArrayString();
		String[] navValues = alteredNavItems.split(",");
		placeTypeArray = new ArrayList<>(Arrays.asList(parent.getResources().getStringArray(R.array.place_type)));
		if(navValues.length > 0) {
			for(String navValue: navValues ) {
				if(!navValue.isEmpty()) {
					String temp = map.get(navValue);
					placeTypeArray.add(placeTypeArray.size()-1,  temp == null ? navValue : temp);
				}
			}
		}

		return placeTypeArray;
	}
	/**
	 * resets previousListSize to 0
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data){
		// Request code 10 is the MoreActivity request started in placeTypeSpinnerOnClick; it
		// returns true for that code whatever the result code, and false for any other request so
		// the caller can handle it.
		if(requestCode == 10){

			if(resultCode == Activity.RESULT_OK){
				// data is expected to be non-null whenever the result is RESULT_OK.
				String result = data.getStringExtra("result");
				// Checked again inside the lock so two results cannot insert the same type twice.
				if(!placeTypeArray.contains(result)){
					synchronized(this){
						if(!placeTypeArray.contains(result)){
							// With six or more entries, the one just before the last is removed to
							// make room for the new type.
							if(placeTypeArray.size() >= 6){
								placeTypeArray.remove(placeTypeArray.size()-2);
							}

							placeTypeArray.add(placeTypeArray.size()-1, result);
							if(parent.placeTypeSpinAdapter != null) parent.placeTypeSpinAdapter.notifyDataSetChanged();
							saveNavList(result);
							// The list is then rebuilt from the saved preference string, so what
							// remains is what saveNavList kept.
							placeTypeArray = getPlaceTypeArr();
						}
					}
				}
				// getIndex falls back to 0 when the label is not found, e.g. when the rebuilt list
				// holds a translated label instead of result.
				int selection = getIndex(result , placeTypeArray);
				parent.lastNavPosition = selection;
				TopPlacesAppPreferences prefs = Application.getPreferences();
				prefs.setInt("lastNavPosition", selection);
				parent.radius  = prefs.getRadius();
				parent.placeType = result;
				parent.placeTypeFormatted = placeTypeArray.get(selection);
				parent.previousListSize = 0;		
				reload(parent.placeType, parent.placeTypeFormatted, parent.radius, null);
			}		
			return true;			
		}else {
			return false;
		}
	}

	/**
	 * Keeps at most two saved types: one earlier entry plus the new result, last. Example:
	 * "zoo,museum" + "bank" splits to [zoo, museum] and saves "museum,bank". Re-adding "zoo" first
	 * turns the string into ",museum", splits to ["", museum] and saves "museum,zoo". A single
	 * "zoo" + "bank" saves "zoo,bank"; an empty saved string saves only the result.
	 */
	private synchronized void saveNavList(String result) {
		if(result == null || result.isEmpty()) return;		
		final TopPlacesAppPreferences prefs = Application.getPreferences();
		String NavList = prefs.getPlaceTypeArrayString();
		if (!NavList.isEmpty()){
			NavList = NavList.replace(","+result, ",");
			NavList = NavList.replace(result+",", ",");
			String[] navValues = NavList.split(",");			
			NavList = navValues.length >= 2 ? navValues[1] : NavList;
			result = NavList + ","+ result;				 
		}		
		prefs.setPlaceTypeArrayString(result);
	} 
	/**
	 * Linear, case-sensitive search; returns the first match, or 0 when nothing matches.
	 */
	public static int getIndex(final String result, final List<String> placeTypes) {
		final int size = placeTypes.size();
		for(int i = 0; i < size; i++){
			if(result.equals(placeTypes.get(i))) return i;
		}
		return 0;
	}
	/**
	 * Rewrites the parent's own launching intent and restarts the activity with it, so the new
	 * activity reads these extras.
	 */
	public void reload(String placeType, String placeTypeFormatted, int radius, String cuisine) {

		Intent intent = parent.getIntent();
		intent.removeExtra("radius");
		intent.putExtra("radius", radius);
		intent.removeExtra("placeType");
		intent.removeExtra("placeTypeFormatted");
		intent.removeExtra("cuisine");
		intent.removeExtra("lastCuisinePosition");	
		// A "more" / "more..." label is not a searchable type, so the restaurant type is used
		// instead.
		if(placeTypeFormatted.equalsIgnoreCase("more") || placeTypeFormatted.equalsIgnoreCase("more..."))
		{
			intent.putExtra("placeType", parent.getString(R.string.restaurant));
			intent.putExtra("placeTypeFormatted", parent.getString(R.string.restaurant));	
		}else{
			intent.putExtra("placeType", placeType);
			intent.putExtra("placeTypeFormatted", placeTypeFormatted);	
		}
		// A null cuisine is stored as a null extra, clearing any cuisine filter.
		intent.putExtra("cuisine", cuisine);
		intent.putExtra("lastCuisinePosition", parent.lastCuisinePosition);
		intent.putExtra("previousListSize", parent.previousListSize);	
		intent.putExtra("unknownLocationSearch", parent.unknownLocationSearch);			

		// The new instance starts, the current one finishes, and overridePendingTransition(0, 0)
		// suppresses the animation so the swap is not visible.
		parent.startActivity(intent);
		parent.finish();
		parent.overridePendingTransition(0, 0);	
		Application.resetVariables();
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
	 * action bar treats the device as having no menu key and shows an overflow menu.
	 */
	public void getOverflowMenu() {
		// Only done when travelling by train or when no search term is set.
		if(parent.byTrain || TextUtils.isEmpty(parent.searchingFor)) {
			try {	
				ViewConfiguration config = ViewConfiguration.get(parent);
				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if(menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}		

			}catch(Throwable t) {
				SmartLog.e("RestaurantActHelper",t, "getOverflowMenu");
			}
		}
	}
	@SuppressLint("NewApi") public void showAddCuisinePopup() {


		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);

		Set<String> cuisines = Application.getPreferences().getAddedCuisines();
		LinearLayout layout = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.add_cuisine, null);
		ListView addCuisineListView = (ListView) layout.findViewById(R.id.addcuisine_list);
		final EditText cuisineName =  (EditText) layout.findViewById(R.id.addcuisine_edittext); 
		
		// The saved set is copied into a list, so adding items does not change the stored set
		// until Done saves it.
		addCuisineListItems = cuisines.isEmpty() ? new ArrayList<String>() : new ArrayList<>(cuisines);

		final AddedCuisineAdapter adapter = new AddedCuisineAdapter(parent,R.layout.add_cuisine_row, addCuisineListItems);
		addCuisineListView.setAdapter(adapter);

		final ImageButton addButton = (ImageButton) layout.findViewById(R.id.addcuisine_add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input is ignored; otherwise the trimmed text is camel-cased before
				// validation.
				if(cuisineName.getText() == null || cuisineName.getText().toString().trim().isEmpty()) return;
				String text = Utils.toCamelCase(cuisineName.getText().toString().trim()).trim();
				addCustomCuisine(text, cuisineName, adapter);
				sendCustomCuisineToGa(text);
			}
		});


		//Adds any pending entry, saves the added cuisines and refreshes the cuisine list
		alertDialogBuilder.setPositiveButton(R.string.done,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				if(cuisineName.getText() != null && !cuisineName.getText().toString().trim().isEmpty()) {
					String text = Utils.toCamelCase(cuisineName.getText().toString().trim()).trim();
					sendCustomCuisineToGa(text);
					addCustomCuisine(text, cuisineName, adapter);
				}
				// The whole list, including entries already saved, is written back as a set, then
				// the parent merges it with the defaults and refreshes its cuisine adapter.
				final HashSet<String> hash = new HashSet<String>(addCuisineListItems);
				final TopPlacesAppPreferences prefs = Application.getPreferences();
				prefs.setAddedCuisines(hash);
				parent.mixDefaultCuisinesWithCustom();
				parent.cuisineAdapter.notifyDataSetChanged();
			}
		});
		// One listener instance serves Cancel, back-cancel and dismiss; its flag ensures the
		// spinner is restored only once.
		final AlertDialog.OnClickListener listener = new AddCuisineDismissListener(parent);

		alertDialogBuilder.setNegativeButton(R.string.cancel, listener);
		alertDialogBuilder.setOnCancelListener((DialogInterface.OnCancelListener)listener);			
		// setOnDismissListener on AlertDialog.Builder needs API 17; below that only Cancel and
		// back-cancel restore the spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			alertDialogBuilder.setOnDismissListener((DialogInterface.OnDismissListener)listener);
		}		

		try {
			alertDialogBuilder.setView(layout);			
			// show it
			alertDialogBuilder.show();
		}catch(Throwable e) {
			SmartLog.e("RestaurantActHelper",e);
		}			
	}

	private void sendCustomCuisineToGa(String cuisine) {
		Utils.sendEventToGa(parent, "cuisine", "added_custom_cuisine", cuisine, null);
	}

	/**
	 * Accepts only letters and spaces; a duplicate is ignored silently and leaves the text in the
	 * field, while a new entry is appended, the list refreshed and the field cleared.
	 */
	private void addCustomCuisine(final String text, final EditText cuisineName, final AddedCuisineAdapter adapter) {
		if(isAlpha(text)){	
			if(!addCuisineListItems.contains(text)) {
				addCuisineListItems.add(text);
				parent.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();						
					}
				});
				cuisineName.setText("");
			}					
		}else{
			Utils.makeToast(parent, parent.getString(R.string.letters_only));

		}
	}

	/**
	 * True when every char is a letter or a Unicode space char, e.g. "Thai Food" true, "Pho1"
	 * false; an empty string returns true.
	 */
	public static boolean isAlpha(String name) {
		final char[] chars = name.toCharArray();

		for (char c : chars) { 
			if(!Character.isLetter(c) && !Character.isSpaceChar(c)) {
				return false;
			}
		}
		return true;
	}
	public void sendSortToGa(int pos) {
		// Positions outside 0 to 5 report "un".
		String sortBy = "un";
		switch(pos) {
		case 0: sortBy = "Alphabetically"; break;
		case 1: sortBy = "prominence"; break;
		case 2: sortBy = "ratings"; break;
		case 3: sortBy = "distance"; break;
		case 4: sortBy = "low-high"; break;
		case 5: sortBy = "high_low"; break;
		}
		Utils.sendEventToGa(parent, "app_stats", "sort", sortBy, null);
	}
	
	/**
	 * Handles a spinner pick in one of three ways: the "More..." label opens MoreActivity, a
	 * custom appended type reloads by its untranslated key, and a built-in type reloads from the
	 * id and label resource arrays. Picking the already saved position does nothing.
	 */
	void placeTypeSpinnerOnClick(AdapterView<?> parentView, View view, int position, long id)
	{
		try {				
			String[] placeTypeID = parent.getResources().getStringArray(R.array.place_type_id); 
			int lastNavPosition = Application.getPreferences().getInt("lastNavPosition", 0);
			if(position < placeTypeArray.size() && placeTypeArray.get(position).equalsIgnoreCase(parent.getString(R.string.moredotdot))) {
				Intent intent = new Intent(parent, MoreActivity.class);
				// Request code 10 ties the result to onActivityResult; the spinner is then set
				// back to the saved position, without animation, because "More..." is not a real
				// type.
				parent.startActivityForResult(intent, 10);
				parent.runPlaceTypeSpinnerCode = System.currentTimeMillis();
				parent.placeTypeSpinner.setSelection(lastNavPosition, false);
			}else if (position >= placeTypeID.length-1  && position != lastNavPosition &&  placeTypeArray != null){
				Application.getPreferences().setInt("lastNavPosition", position);						
				parent.placeType = placeTypeArray.get(position);
				parent.placeTypeFormatted = parent.placeType;
				parent.placeType = Utils.getKeyByValue(((Application)parent.getApplication()).getTranslatedPlaceTypeMap(), parent.placeType);
				parent.previousListSize = 0;	
				reload(parent.placeType, parent.placeTypeFormatted, 1600, null);						
			}else if (position < placeTypeID.length  && position != lastNavPosition){
				Application.getPreferences().setInt("lastNavPosition", position);						
				parent.placeType = placeTypeID[position];
				String[] placeTypeFormattedArray = parent.getResources().getStringArray(R.array.place_type);
				parent.placeTypeFormatted = placeTypeFormattedArray[position];
				parent.previousListSize = 0;		
				reload(parent.placeType, parent.placeTypeFormatted, 1600, null);						
			} 
		}catch (Throwable e) 
		{
			// Any failure while handling the pick is logged and the selection is left unchanged.
			SmartLog.e("RestaurantActHelper",e, "placeTypeSpinnerOnClick"); 
		}	
	}
	/**
	 * Restores the cuisine spinner to the position it held before the add-cuisine dialog opened,
	 * whichever way the dialog closes.
	 */
	private static class AddCuisineDismissListener implements DialogInterface.OnCancelListener,
																DialogInterface.OnClickListener,
																DialogInterface.OnDismissListener {
		/**
		 * This flag stores whether the return to previousCuisineSelectionPosition has been handled or not.
		 * When false, the next call to onClick, onCancel or onDismiss sets it to true
		 *  and changes the spinner selection back to previousCuisineSelectionPosition
		 */
		private volatile boolean isHandled;
		/**
		 * Weak, so the dialog's listeners do not keep a finished activity alive; if it has been
		 * collected, nothing happens.
		 */
		private final WeakReference<RestaurantsActivity> reference;
		AddCuisineDismissListener(RestaurantsActivity restaurantsActivity) {
			reference = new WeakReference<RestaurantsActivity>(restaurantsActivity);
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			returnLastSpinnerSelection();
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			returnLastSpinnerSelection();
		}
		@Override
		public void onDismiss(DialogInterface dialog) {
			returnLastSpinnerSelection();
		}

		private void returnLastSpinnerSelection() {
			final RestaurantsActivity activity = reference.get();
			if(activity == null) {
				return;
			}
			// The lock and flag make only the first of cancel, click or dismiss act, even though
			// closing the dialog can fire several of them.
			synchronized(reference) {
				if(isHandled) {
					return;
				}
				isHandled = true;
				int lastSelection = activity.previousCuisineSelectionPosition;
				// A position of 0 or less means there is nothing to restore, but the flag is
				// already set, so later calls do nothing either.
				if(lastSelection <= 0) {
					return;
				}
				NDSpinner cuisineSpinner = activity.cuisineSpinner;
				int currentSelection = cuisineSpinner.getSelectedItemPosition();
				// The selection is set only when it differs, avoiding a redundant selection event.
				if(currentSelection != lastSelection) {
					cuisineSpinner.setSelection(lastSelection);
				}
			}
		}
		
	}
	
	
}
