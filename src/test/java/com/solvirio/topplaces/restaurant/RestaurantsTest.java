package com.solvirio.topplaces.restaurant;

import static com.solvirio.topplaces.Device.LAT;
import static com.solvirio.topplaces.Device.LON;
import static com.solvirio.topplaces.Device.await;
import static com.solvirio.topplaces.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.Device;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.mainscreen.MainActivity;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.restaurant.details.PlaceDetailActivityNew;

import com.solvirio.topplaces.Util.PlacesHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RestaurantsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    /** The list that the main screen's category button opens. */
    private static RestaurantsActivity openFromMainScreen(int button) throws Exception {
        Device.locateAt(LAT, LON);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        return open(nextStarted(main));
    }

    private static RestaurantsActivity open(Intent search) throws Exception {
        RestaurantsActivity list = Robolectric.buildActivity(RestaurantsActivity.class, search).setup().get();
        await(() -> list.findViewById(R.id.listProgress).getVisibility() == View.GONE);
        return list;
    }

    private static ListView rows(RestaurantsActivity list) {
        return list.findViewById(R.id.listview);
    }

    private static List<String> names(RestaurantsActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            names.add(text(row(list, i), R.id.rest_name));
        }
        return names;
    }

    private static View row(RestaurantsActivity list, int position) {
        return list.adapter.getView(position, null, rows(list));
    }

    private static View row(RestaurantsActivity list, String name) {
        return row(list, names(list).indexOf(name));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks an entry of a spinner's drop-down. */
    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Before
    public void freshInstall() {
        Device.freshInstall();
    }

    @Test
    public void aNearbySearchListsThePlacesOfTheTypeWithTheirDetails() throws Exception {
        RestaurantsActivity list = openFromMainScreen(R.id.restaurant_ll);

        // 30 restaurants lie within 1,600 m: the first page of twenty and all within 800 m
        assertEquals(26, list.adapter.getCount());
        View kettle = row(list, "Copper Kettle Italian");
        assertEquals(3.8f, ((RatingBar) kettle.findViewById(R.id.myRatingBar)).getRating(), 0.01f);
        assertEquals("83 Whitehall, London", text(kettle, R.id.rest_address));
        assertTrue(text(kettle, R.id.txtDistance), text(kettle, R.id.txtDistance).matches("0\\.\\dmi"));
        assertTrue(text(kettle, R.id.rest_type).toLowerCase().contains("restaurant"));
        assertEquals(list.getString(R.string.open), text(row(list, "The Silver Plate Mexican"), R.id.rest_open));
        assertEquals("", text(row(list, "The Blue Oven French"), R.id.rest_open));
        assertEquals(View.VISIBLE, row(list, "Hidden Ladle Lebanese").findViewById(R.id.ad_label).getVisibility());
        assertEquals(View.GONE, kettle.findViewById(R.id.ad_label).getVisibility());
    }

    @Test
    public void searchingFurtherAwayAddsTheSecondPage() throws Exception {
        // a search not made before: the cache keeps found places, not the server's page tokens
        Field cache = PlacesHelper.class.getDeclaredField("cacheInstance");
        cache.setAccessible(true);
        cache.set(null, null);
        RestaurantsActivity list = openFromMainScreen(R.id.restaurant_ll);
        assertFalse(names(list).contains("Iron Oven Lebanese"));
        int firstPage = list.adapter.getCount();

        ListView rows = rows(list);
        Button loadMore = (Button) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        loadMore.performClick();
        await(() -> list.adapter.getCount() > firstPage);

        // the four places that only the second page of the first search holds
        assertEquals(firstPage + 4, list.adapter.getCount());
        assertTrue(names(list).containsAll(Arrays.asList("Iron Oven Lebanese", "Amber Fork Greek",
                "The Velvet Kettle Japanese", "The Salt Lantern Turkish")));
        assertEquals(3200, list.radius);
    }

    @Test
    public void aKeywordWithoutALocationIsATextSearchThatAlsoSearchesFurther() throws Exception {
        Device.locateAt(LAT, LON);
        Intent search = new Intent(RuntimeEnvironment.getApplication(), RestaurantsActivity.class)
                .putExtra("location", "Greek restaurant").putExtra("byMainKeyword", true);
        RestaurantsActivity list = open(search);
        assertEquals(2, list.adapter.getCount());
        assertTrue(names(list).contains("Red Pot Greek"));

        list.findViewById(R.id.listProgress).setVisibility(View.VISIBLE);
        list.loadMore();
        await(() -> list.findViewById(R.id.listProgress).getVisibility() == View.GONE);
        assertEquals(View.GONE, list.findViewById(R.id.listProgress).getVisibility());
        assertEquals(2, list.adapter.getCount());
    }

    @Test
    public void aCuisineIsSearchedAndAnAddedCuisineIsKept() throws Exception {
        RestaurantsActivity list = openFromMainScreen(R.id.restaurant_ll);
        int thai = list.cuisineAdapter.getPosition("Thai");

        list.cuisineSpinner.setSelection(thai);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent reload = nextStarted(list);
        assertEquals("Thai", reload.getStringExtra("cuisine"));
        RestaurantsActivity thaiList = open(reload);
        assertEquals(2, thaiList.adapter.getCount());
        for (String name : names(thaiList)) {
            assertTrue(name, name.endsWith("Thai"));
        }

        thaiList.cuisineSpinner.setSelection(thaiList.cuisineAdapter.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.addcuisine_edittext)).setText("Burmese");
        dialog.findViewById(R.id.addcuisine_add_button).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Application.getPreferences().getAddedCuisines().contains("Burmese"));
        assertTrue(thaiList.cuisineAdapter.getPosition("Burmese") > 0);
    }

    @Test
    public void thePlaceTypeSpinnerAndItsMoreEntryStartANewSearch() throws Exception {
        RestaurantsActivity list = openFromMainScreen(R.id.restaurant_ll);

        choose(list.placeTypeSpinner, 3);
        Intent bakeries = nextStarted(list);
        assertEquals("bakery", bakeries.getStringExtra("placeType"));
        assertEquals(4, open(bakeries).adapter.getCount());

        choose(list.placeTypeSpinner, list.placeTypeSpinAdapter.getCount() - 1);
        ShadowActivity.IntentForResult forMore = Device.startedForResult(list);
        assertEquals(10, forMore.requestCode);
        Device.chooseMoreType(list, forMore, "Museum");
        Intent museums = nextStarted(list);
        assertEquals("Museum", museums.getStringExtra("placeType"));
        assertEquals("Embankment Museum of Maps", names(open(museums)).get(0));
    }

    @Test
    public void theSortOrdersOrderTheRowsAndAreKept() throws Exception {
        RestaurantsActivity list = openFromMainScreen(R.id.cafe_ll);

        Device.menu(list, 0);
        List<String> alphabetical = names(list);
        List<String> sorted = new ArrayList<>(alphabetical);
        sorted.sort(String::compareToIgnoreCase);
        assertEquals(sorted, alphabetical);
        assertEquals(0, Application.getPreferences().getPlaceSort());

        Device.menu(list, 3);
        assertEquals("Old Bean Cafe", names(list).get(0));
        assertEquals("Crooked Bean Cafe", names(list).get(5));
    }

    @Test
    public void aPlaceReportedPermanentlyClosedIsLeftOutOfLaterLists() throws Exception {
        RestaurantsActivity list = openFromMainScreen(R.id.restaurant_ll);
        Device.tapRow(rows(list), names(list).indexOf("The Lucky Bell Vietnamese"));
        Robolectric.buildActivity(PlaceDetailActivityNew.class, nextStarted(list)).setup();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.restaurant_ll).performClick();
        RestaurantsActivity again = open(nextStarted(main));

        assertEquals(25, again.adapter.getCount());
        assertFalse(names(again).contains("The Lucky Bell Vietnamese"));
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() throws Exception {
        Device.locateAt(LAT, LON);
        Intent search = new Intent(RuntimeEnvironment.getApplication(), RestaurantsActivity.class)
                .putExtra("location", "Xyzzy").putExtra("lastKnownLocation", LAT + "," + LON);

        RestaurantsActivity list = open(search);

        assertEquals(0, list.adapter.getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyText).getVisibility());
    }

    @Test
    public void withoutAConnectionOrAfterTooManyCallsTheListSaysSo() throws Exception {
        Device.locateAt(LAT, LON);
        Intent search = new Intent(RuntimeEnvironment.getApplication(), RestaurantsActivity.class)
                .putExtra("locLat", LAT).putExtra("locLong", LON).putExtra("placeType", "cafe");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RestaurantsActivity offline = open(search);
        assertEquals(offline.getString(R.string.Failed_to_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.emptyText).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Application.increaseCallCount(201);
        try {
            RestaurantsActivity throttled = Robolectric.buildActivity(RestaurantsActivity.class, search).setup().get();
            assertEquals(throttled.getString(R.string.too_many_requests_try_again_later), ShadowToast.getTextOfLatestToast());
            assertTrue(throttled.isFinishing());
        } finally {
            Application.increaseCallCount(-201);
        }
    }

    @Test
    public void theMapShowsAMarkerPerPlaceWhoseInfoWindowOpensTheDetails() throws Exception {
        RestaurantsActivity list = openFromMainScreen(R.id.cafe_ll);
        Device.menu(list, 100);
        Intent showMap = nextStarted(list);
        assertEquals(list.title, showMap.getStringExtra("title"));
        // two of the cafes share a building
        String sharedAddress = null;
        for (Place place : Application.placesMasterList) {
            if (place.getName().equals("Old Bean Cafe")) {
                sharedAddress = place.getAddress();
            }
        }
        for (Place place : Application.placesMasterList) {
            if (place.getName().equals("Blue Bean Cafe")) {
                place.setAddress(sharedAddress);
            }
        }
        RestMapActivity map = Robolectric.buildActivity(RestMapActivity.class, showMap).setup().get();
        await(() -> Device.markers(map).size() == 6);

        List<Button> markers = Device.markers(map);
        assertEquals(6, markers.size());
        Button best = null;
        Button plain = null;
        for (Button marker : markers) {
            if (marker.getText().toString().equals("Old Bean Cafe")) {
                best = marker;
            } else if (marker.getText().toString().equals("Blue Bean Cafe")) {
                plain = marker;
            }
        }
        // violet from a rating of 4.6 (Old Bean Cafe has 4.7), red below (Blue Bean Cafe, 3.8)
        assertEquals(Color.HSVToColor(new float[]{270f, 1f, 0.8f}), best.getCurrentTextColor());
        assertEquals(Color.HSVToColor(new float[]{0f, 1f, 0.8f}), plain.getCurrentTextColor());
        best.performClick();
        TextView name = map.findViewById(R.id.rest_name);
        assertEquals("Old Bean Cafe", name.getText().toString());
        assertFalse(((TextView) map.findViewById(R.id.txtDistance)).getText().toString().isEmpty());
        ((View) name.getParent().getParent()).performClick();
        Intent details = nextStarted(map);
        assertEquals(PlaceDetailActivityNew.class.getName(), details.getComponent().getClassName());
        assertEquals("Old Bean Cafe", details.getStringExtra("name"));
        plain.performClick();
        assertEquals("Blue Bean Cafe", ((TextView) map.findViewById(R.id.rest_name)).getText().toString());
    }

    @Test
    public void tappingARowOpensItsDetails() throws Exception {
        RestaurantsActivity list = openFromMainScreen(R.id.bakery_ll);

        Device.tapRow(rows(list), 0);
        Intent details = nextStarted(list);

        assertEquals(PlaceDetailActivityNew.class.getName(), details.getComponent().getClassName());
        assertEquals(names(list).get(0), details.getStringExtra("name"));
    }

}
