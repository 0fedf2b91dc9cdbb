package com.solvirio.topplaces.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.C;
import com.solvirio.topplaces.Util.PlaceComparators;
import com.solvirio.topplaces.Util.PlacesHelper;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.solvirio.topplaces.ads.AdsHelper;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The results list: the places of one type (and cuisine) around a location, or of a typed search,
 * found by PlacesHelper.PlacesFinder; the place-type and cuisine spinners start a new search, the
 * button below the list searches further away, the menu sorts the list or shows it on the map.
 */
public class RestaurantsActivity extends AppBaseActivity {

    private static final int[] SORT_TITLES = {R.string.sort_alpha, R.string.sort_prominence, R.string.sort_ratings,
            R.string.distance, R.string.sort_price_low, R.string.sort_price_high};
    private static final int MENU_SHOW_MAP = 100;

    // read and written by RestaurantActivityHelper
    HashMap<String, String> cuisine_map_translated;
    RestaurantListAdapter adapter;
    boolean proVersion;
    String title;
    ArrayAdapter<String> placeTypeSpinAdapter;
    int lastNavPosition;
    String placeTypeFormatted;
    int previousListSize;
    int lastCuisinePosition;
    boolean byTrain;
    long runPlaceTypeSpinnerCode;
    Spinner placeTypeSpinner;
    int previousCuisineSelectionPosition;
    NDSpinner cuisineSpinner;
    ArrayAdapter<String> cuisineAdapter;

    // read and written by PlacesHelper.PlacesFinder
    public double lat;
    public double lon;
    public int radius;
    public boolean increasingDistance;
    public String searchingFor;
    public String placeType;
    public String country;
    public String cuisine;
    public ArrayList<Place> placesMasterList = new ArrayList<>();
    public RestaurantActivityHelper helper;
    public String keyword;
    public boolean unknownLocationSearch;
    public String lastKnownLoc;
    public String lastSearchUrl;
    public HashSet<String> permSet;

    /** The cuisine spinner: any cuisine, the cuisines (keys in cuisineKeys), then "add cuisine". */
    private final ArrayList<String> cuisineNames = new ArrayList<>();
    private final ArrayList<String> cuisineKeys = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurants_activity);
        TopPlacesAppPreferences prefs = Application.getPreferences();
        Intent intent = getIntent();
        lat = intent.getDoubleExtra("locLat", 0);
        lon = intent.getDoubleExtra("locLong", 0);
        lastKnownLoc = intent.getStringExtra("lastKnownLocation");
        if (lastKnownLoc != null && lastKnownLoc.contains(",")) {
            lat = Double.parseDouble(lastKnownLoc.split(",")[0]);
            lon = Double.parseDouble(lastKnownLoc.split(",")[1]);
        } else {
            lastKnownLoc = lat + "," + lon;
        }
        placeType = intent.getStringExtra("placeType");
        placeTypeFormatted = intent.getStringExtra("placeTypeFormatted");
        radius = intent.getIntExtra("radius", prefs.getRadius());
        cuisine = intent.getStringExtra("cuisine");
        lastCuisinePosition = intent.getIntExtra("lastCuisinePosition", 0);
        previousListSize = intent.getIntExtra("previousListSize", 0);
        unknownLocationSearch = intent.getBooleanExtra("unknownLocationSearch", false);
        searchingFor = intent.getStringExtra("location");
        country = Utils.getCountry(this);
        permSet = ((Application) getApplication()).getPermClosedSet();
        proVersion = isPro();
        title = !TextUtils.isEmpty(searchingFor) ? searchingFor : placeTypeFormatted;

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        helper = new RestaurantActivityHelper(this);
        helper.populateCustomCuisineMap();
        setUpPlaceTypeSpinner(prefs);
        setUpCuisineSpinner();

        adapter = new RestaurantListAdapter(this, R.layout.row_restaurant, new ArrayList<Place>(), proVersion,
                prefs.getShowKilometerUnit(), keyword, lat, lon);
        ListView list = (ListView) findViewById(R.id.listview);
        Button loadMore = new Button(this);
        loadMore.setText(R.string.load_more);
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        list.addFooterView(loadMore, null, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new PlaceManager(RestaurantsActivity.this).loadPlaceDetails(adapter.getPlaces().get(position).getId(), true);
            }
        });

        AdsHelper.increaseListPageShownCounter();
        if (Utils.isOnline(this, true)) {
            new PlacesHelper.PlacesFinder(this).lookForRestaurants();
        } else {
            populateList(placesMasterList);
        }
    }

    /** Searches further away: twice the radius, and the next pages of the searches made so far. */
    void loadMore() {
        if (!Utils.isOnline(this, true)) {
            return;
        }
        increasingDistance = true;
        radius = Math.min(radius * 2, 50000);
        findViewById(R.id.listProgress).setVisibility(View.VISIBLE);
        new PlacesHelper.PlacesFinder(this).lookForRestaurants();
    }

    private void setUpPlaceTypeSpinner(TopPlacesAppPreferences prefs) {
        placeTypeSpinner = (Spinner) findViewById(R.id.placeTypeSpinner);
        placeTypeSpinAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                helper.getPlaceTypeArr());
        placeTypeSpinner.setAdapter(placeTypeSpinAdapter);
        lastNavPosition = prefs.getInt("lastNavPosition", 0);
        placeTypeSpinner.setSelection(Math.min(lastNavPosition, placeTypeSpinAdapter.getCount() - 1), false);
        placeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                helper.placeTypeSpinnerOnClick(parentView, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void setUpCuisineSpinner() {
        cuisineSpinner = (NDSpinner) findViewById(R.id.cuisineSpinner);
        mixDefaultCuisinesWithCustom();
        cuisineAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cuisineNames);
        cuisineSpinner.setAdapter(cuisineAdapter);
        previousCuisineSelectionPosition = Math.min(lastCuisinePosition, cuisineNames.size() - 2);
        cuisineSpinner.setSelection(previousCuisineSelectionPosition, false);
        cuisineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                if (position == previousCuisineSelectionPosition) {
                    return;
                }
                if (position == cuisineNames.size() - 1) {
                    helper.showAddCuisinePopup();
                    return;
                }
                lastCuisinePosition = position;
                previousListSize = 0;
                helper.reload(placeType, placeTypeFormatted, radius, position == 0 ? null : cuisineKeys.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /** The default cuisines, translated, then the ones the user added. */
    void mixDefaultCuisinesWithCustom() {
        cuisineNames.clear();
        cuisineKeys.clear();
        cuisineNames.add(getString(R.string.any_cuisine));
        cuisineKeys.add(null);
        for (String key : C.CUISINES_SET) {
            cuisineKeys.add(key);
            cuisineNames.add(cuisine_map_translated.containsKey(key) ? cuisine_map_translated.get(key) : key);
        }
        for (String added : Application.getPreferences().getAddedCuisines()) {
            cuisineKeys.add(added);
            cuisineNames.add(added);
        }
        cuisineNames.add(getString(R.string.add_cuisine));
        cuisineKeys.add(null);
    }

    /** Sort codes: 0 A-Z, 1 prominence, 2 ratings, 3 distance, 4 price low first, 5 price high first. */
    public void sort(List<Place> places, int sortType) {
        switch (sortType) {
            case 0:
                PlaceComparators.sortAlphabetically(places);
                break;
            case 1:
                PlaceComparators.sortByProminence(places);
                break;
            case 3:
                PlaceComparators.sortByDistance(places, lat, lon);
                break;
            case 4:
                PlaceComparators.sortByPriceLow(places);
                break;
            case 5:
                PlaceComparators.sortByPriceHigh(places);
                break;
            default:
                PlaceComparators.sortByRatings(places);
                break;
        }
    }

    /** Shows the places found, sorted as the user chose; called from the finder's thread. */
    public void populateList(final List<Place> places) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                placesMasterList = new ArrayList<>(places);
                sort(placesMasterList, Application.getPreferences().getPlaceSort());
                adapter.setPlaces(placesMasterList);
                findViewById(R.id.listProgress).setVisibility(View.GONE);
                findViewById(R.id.emptyText).setVisibility(placesMasterList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHOW_MAP, Menu.NONE, R.string.show_map);
        Menu sort = menu.addSubMenu(R.string.sort);
        for (int i = 0; i < SORT_TITLES.length; i++) {
            sort.add(Menu.NONE, i, Menu.NONE, SORT_TITLES[i]);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_SHOW_MAP) {
            helper.showInMap();
            return true;
        }
        if (id >= 0 && id < SORT_TITLES.length) {
            Application.getPreferences().setPlaceSort(id);
            helper.sendSortToGa(id);
            sort(placesMasterList, id);
            adapter.setPlaces(placesMasterList);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!helper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
