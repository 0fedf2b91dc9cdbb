package com.solvirio.topplaces.mainscreen;

import static com.solvirio.topplaces.Device.LAT;
import static com.solvirio.topplaces.Device.LON;
import static com.solvirio.topplaces.Device.await;
import static com.solvirio.topplaces.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolia.lib.FennoLia;
import com.norbelor.lib.NorbeLor;
import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.Device;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.ServerHelper;
import com.solvirio.topplaces.ads.AdsHelper;
import com.solvirio.topplaces.location.LocationHelper;
import com.solvirio.topplaces.location.MyLocation;
import com.solvirio.topplaces.mainscreen.search.SearchResultActivity;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;
import com.solvirio.topplaces.restaurant.PlaceManager;
import com.solvirio.topplaces.restaurant.RestaurantsActivity;
import com.solvirio.topplaces.restaurant.details.PlaceDetailActivityNew;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ConfigServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final double CAMDEN_LAT = 51.542854;

    @BeforeClass
    public static void startServersAndFreshLibraries() throws Exception {
        StubServer.start();
        for (String name : new String[]{"IMPL", "manager"}) {
            Field field = (name.equals("IMPL") ? NorbeLor.class : FennoLia.class).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static MainActivity start() {
        Device.locateAt(LAT, LON);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView listOf(Intent search) throws Exception {
        RestaurantsActivity list = Robolectric.buildActivity(RestaurantsActivity.class, search).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        await(() -> rows.getAdapter().getCount() > rows.getFooterViewsCount());
        return rows;
    }

    private static String name(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.rest_name)).getText().toString();
    }

    @Before
    public void freshInstall() {
        Device.freshInstall();
    }

    @Test
    public void aCategoryButtonSearchesAroundTheDeviceAndOpensTheList() throws Exception {
        MainActivity main = start();

        main.findViewById(R.id.cafe_ll).performClick();
        Intent search = nextStarted(main);

        assertEquals("cafe", search.getStringExtra("placeType"));
        assertEquals(LAT, search.getDoubleExtra("locLat", 0), 1e-6);
        ListView rows = listOf(search);
        assertEquals(6, rows.getAdapter().getCount() - rows.getFooterViewsCount());
        for (int i = 0; i < 6; i++) {
            assertTrue(name(rows, i), name(rows, i).endsWith("Bean Cafe"));
        }
        // search tracking is encrypted with the hidden key: its failure is logged, the list stands
        await(() -> ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.msg.contains("AsyncTrackingTask error")));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.msg.contains("AsyncTrackingTask error")));
    }

    @Test
    public void aTypeChosenUnderMoreJoinsTheButtonsListAndIsSearched() throws Exception {
        MainActivity main = start();

        main.findViewById(R.id.more_ll).performClick();
        ShadowActivity.IntentForResult forMore = Device.startedForResult(main);
        assertEquals(10, forMore.requestCode);
        Device.chooseMoreType(main, forMore, "Bar");

        Intent search = nextStarted(main);
        assertEquals("Bar", search.getStringExtra("placeType"));
        assertTrue(Application.getPreferences().getPlaceTypeArrayList().contains("Bar"));
        ListView rows = listOf(search);
        assertEquals(3, rows.getAdapter().getCount() - rows.getFooterViewsCount());
        assertTrue(name(rows, 0).endsWith("Arms"));
    }

    @Test
    public void aPickedLocationIsSearchedUntilMyLocationClearsIt() throws Exception {
        MainActivity main = start();
        TopPlacesAppPreferences prefs = Application.getPreferences();
        AutoCompleteTextView box = main.findViewById(R.id.autoCompleteTextView1);

        box.setText("Camd");
        await(() -> box.getAdapter().getCount() > 0);
        assertEquals(1, box.getAdapter().getCount());
        assertEquals("Camden Town, London, UK", box.getAdapter().getItem(0));
        ListView dropDown = new ListView(main);
        dropDown.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        await(() -> !prefs.getString("manual_location_lat", "0").equals("0"));

        assertTrue(prefs.hasUserManualLocation());
        assertEquals("Camden Town, London, UK", box.getHint().toString());
        main.findViewById(R.id.restaurant_ll).performClick();
        assertEquals(CAMDEN_LAT, nextStarted(main).getDoubleExtra("locLat", 0), 1e-4);

        main.findViewById(R.id.imgBtnSearch).performClick();
        Device.locateAt(LAT, LON);
        await(() -> !prefs.hasUserManualLocation());
        main.findViewById(R.id.restaurant_ll).performClick();
        assertEquals(LAT, nextStarted(main).getDoubleExtra("locLat", 0), 1e-4);
    }

    @Test
    public void aTermIsSearchedAroundAPickedLocationWhileLocationIsOff() throws Exception {
        Device.locateAt(LAT, LON);
        for (LocationManager locations : new LocationManager[]{LocationHelper.LOCATION_MANAGER,
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)}) {
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TopPlacesAppPreferences prefs = Application.getPreferences();
        AutoCompleteTextView box = main.findViewById(R.id.autoCompleteTextView1);
        box.setText("Camd");
        await(() -> box.getAdapter().getCount() > 0);
        ListView dropDown = new ListView(main);
        dropDown.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        await(() -> !prefs.getString("manual_location_lat", "0").equals("0"));

        Device.menu(main, R.id.search);
        ShadowActivity.IntentForResult forSearch = Device.startedForResult(main);
        SearchResultActivity overlay = Robolectric.buildActivity(SearchResultActivity.class, forSearch.intent).setup().get();
        EditText term = overlay.findViewById(R.id.searchBox);
        term.setText("thai");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(main).receiveResult(forSearch.intent, Activity.RESULT_OK, shadowOf(overlay).getResultIntent());

        Intent search = nextStarted(main);
        assertEquals(RestaurantsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(prefs.getString("manual_location_lat", "0") + "," + prefs.getString("manual_location_lon", "0"),
                search.getStringExtra("lastKnownLocation"));
    }

    @Test
    public void aLastKnownFixThatAnswersLeavesNoListenerBehind() {
        Device.locateAt(LAT, LON);
        LocationManager locations = LocationHelper.LOCATION_MANAGER;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        List<LocationListener> before = new ArrayList<>(shadowOf(locations).getLocationUpdateListeners());
        List<Location> answers = new ArrayList<>();

        new MyLocation().getLocation(RuntimeEnvironment.getApplication(), (location, aborted) -> answers.add(location), false);

        assertEquals(List.of(fix), answers);
        // an earlier test's lookup may time out meanwhile and remove its own listeners
        List<LocationListener> added = new ArrayList<>(shadowOf(locations).getLocationUpdateListeners());
        added.removeAll(before);
        assertEquals(List.of(), added);
    }

    @Test
    public void anInputThatNoAreaMatchesListsNothing() throws Exception {
        MainActivity main = start();
        AutoCompleteTextView box = main.findViewById(R.id.autoCompleteTextView1);

        box.setText("Camd");
        await(() -> box.getAdapter().getCount() > 0);
        // a restaurant's name: the box lists areas and addresses only
        box.setText("Kettle");
        await(() -> box.getAdapter().getCount() == 0);

        assertEquals(0, box.getAdapter().getCount());
    }

    @Test
    public void myLocationAsksForThePermissionThenKeepsTheFix() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        Device.locateAt(LAT, LON);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        Device.locateAt(LAT, LON);
        TopPlacesAppPreferences prefs = Application.getPreferences();
        await(() -> prefs.getStringNullable("lastknownLat") != null);

        assertEquals(LAT, prefs.getFloat("myLocationLat", 0), 1e-4);
        assertEquals(LON, Double.parseDouble(prefs.getString("lastknownLon")), 1e-4);
        // the platform geocoder gives no address under the host, so the box names the fix plainly
        TextView box = main.findViewById(R.id.autoCompleteTextView1);
        await(() -> main.getString(R.string.current_location).equals(String.valueOf(box.getHint())));
        assertEquals(main.getString(R.string.current_location), box.getHint().toString());
    }

    @Test
    public void placesLastOpenedShowAsTilesThatOpenThemAgain() throws Exception {
        Device.locateAt(LAT, LON);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        new PlaceManager(main).loadPlaceDetails("ChIJstub0002", true);
        Robolectric.buildActivity(PlaceDetailActivityNew.class, nextStarted(main)).setup();

        View tile = main.findViewById(R.id.recentlySeenFl1);
        TextView name = main.findViewById(R.id.recentlySeenText1);
        for (int i = 0; i < 40 && !name.getText().toString().equals("The Golden Spoon Indian"); i++) {
            controller.pause().resume();
            await(() -> tile.getVisibility() == View.VISIBLE);
        }
        assertEquals(View.VISIBLE, tile.getVisibility());
        assertEquals("The Golden Spoon Indian", name.getText().toString());
        tile.performClick();
        Intent again = nextStarted(main);
        assertEquals(PlaceDetailActivityNew.class.getName(), again.getComponent().getClassName());
        assertFalse(again.getBooleanExtra("saveRecent", true));

        Device.menu(main, R.id.menu_recently_viewed);
        assertEquals(View.GONE, main.findViewById(R.id.recentlySeenBody).getVisibility());
    }

    @Test
    public void theSearchOverlayOpensAnEstablishmentOrSearchesATerm() throws Exception {
        MainActivity main = start();
        await(() -> Application.getPreferences().getStringNullable("lastknownLat") != null);

        Device.menu(main, R.id.search);
        ShadowActivity.IntentForResult forSearch = Device.startedForResult(main);
        assertEquals(11, forSearch.requestCode);
        SearchResultActivity overlay = Robolectric.buildActivity(SearchResultActivity.class, forSearch.intent).setup().get();
        ((EditText) overlay.findViewById(R.id.searchBox)).setText("Kettle");
        ListView list = overlay.findViewById(R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(list.getAdapter().getItem(0).toString().contains("Copper Kettle Italian"));
        // a term that matches nothing clears the list
        ((EditText) overlay.findViewById(R.id.searchBox)).setText("Xyzzy");
        await(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) overlay.findViewById(R.id.searchBox)).setText("Kettle");
        await(() -> list.getAdapter().getCount() > 0);
        Device.tapRow(list, 0);
        shadowOf(main).receiveResult(forSearch.intent, Activity.RESULT_OK, shadowOf(overlay).getResultIntent());
        Intent details = nextStarted(main);
        assertEquals(PlaceDetailActivityNew.class.getName(), details.getComponent().getClassName());
        assertEquals("Copper Kettle Italian", details.getStringExtra("name"));

        SearchResultActivity second = Robolectric.buildActivity(SearchResultActivity.class, forSearch.intent).setup().get();
        EditText term = second.findViewById(R.id.searchBox);
        EditorInfo keyboard = new EditorInfo();
        term.onCreateInputConnection(keyboard);
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        term.setText("thai");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(main).receiveResult(forSearch.intent, Activity.RESULT_OK, shadowOf(second).getResultIntent());
        Intent byCuisine = nextStarted(main);
        assertEquals("Thai", byCuisine.getStringExtra("cuisine"));
        assertTrue(byCuisine.getBooleanExtra("smartCuisineMainSearch", false));
        ListView rows = listOf(byCuisine);
        assertTrue(name(rows, 0), name(rows, 0).endsWith("Thai"));
    }

    @Test
    public void theMenuSharesOpensPagesAndKeepsItsSettings() throws Exception {
        MainActivity main = start();
        TopPlacesAppPreferences prefs = Application.getPreferences();

        Device.menu(main, R.id.menu_share_this);
        Intent share = nextStarted(main);
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Device.menu(main, R.id.menu_facebook);
        assertEquals("https://www.facebook.com/sampleappspage", nextStarted(main).getDataString());
        Device.menu(main, R.id.privacy_policy);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        Device.menu(main, R.id.cookies);
        AlertDialog cookies = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.eucookie), shadowOf(cookies).getMessage().toString());

        boolean km = prefs.getShowKilometerUnit();
        Device.menu(main, R.id.menu_unit);
        assertEquals(!km, prefs.getShowKilometerUnit());
        Device.menu(main, R.id.menu_unit);
        assertEquals(km, prefs.getShowKilometerUnit());
    }

    private static AlertDialog feedbackWith(MainActivity main, String text) {
        Device.menu(main, R.id.menu_feedback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.feedbackText)).setText(text);
        ((EditText) dialog.findViewById(R.id.feedbackEmail)).setText("someone@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void feedbackIsPostedToTheFeedbackServer() throws Exception {
        MainActivity main = start();
        ConfigServer.FEEDBACK.clear();

        feedbackWith(main, "The list of cafes is handy");
        await(() -> !ConfigServer.FEEDBACK.isEmpty());

        Map<String, String> kept = ConfigServer.FEEDBACK.get(0);
        assertTrue(kept.get("feedbackText").startsWith("The list of cafes is handy\nv"));
        assertEquals("someone@example.com", kept.get("email"));
        assertEquals("Good", kept.get("goodBad"));
        await(() -> main.getString(R.string.feedback_received_thank_you).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.feedback_received_thank_you), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackOfTwoCharactersIsRefused() throws Exception {
        MainActivity main = start();
        ConfigServer.FEEDBACK.clear();

        AlertDialog dialog = feedbackWith(main, "ok");

        assertEquals(main.getString(R.string.feedback_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        Thread.sleep(300);
        assertTrue(ConfigServer.FEEDBACK.isEmpty());
    }

    /** The actions tracked for the place; an earlier test's tracking may still arrive for others. */
    private static List<String> trackedActions(String placeId) {
        return ConfigServer.STATISTICS.stream().filter(form -> placeId.equals(form.get("place_id")))
                .map(form -> form.get("action")).collect(Collectors.toList());
    }

    @Test
    public void theConfigServersPromotionLinkAndClickStatisticsAreUsed() throws Exception {
        MainActivity main = start();
        await(() -> "Promote it here".equals(Application.getPreferences().getString("promotion-link-link-text")));
        assertEquals("Is this your business?", ServerHelper.PROMO_LINK_TEXT);
        assertEquals("Promote it here", ServerHelper.PROMO_LINK_LINK_TEXT);

        ConfigServer.STATISTICS.clear();
        new PlaceManager(main).loadPlaceDetails("ChIJstub0001", true);
        PlaceDetailActivityNew details = Robolectric.buildActivity(PlaceDetailActivityNew.class, nextStarted(main)).setup().get();
        details.findViewById(R.id.pd_website).performClick();
        await(() -> trackedActions("ChIJstub0001").size() == 2);

        assertTrue(trackedActions("ChIJstub0001").containsAll(Arrays.asList("click", "website_click")));
    }

    @Test
    public void leavingTheAppShowsThePreloadedInterstitial() throws Exception {
        MainActivity main = start();
        await(() -> ShadowLog.getLogsForTag("StartApp").stream().anyMatch(log -> log.msg.equals("interstitial loaded")));
        Field phase = AdsHelper.class.getDeclaredField("initialPhasePassed");
        phase.setAccessible(true);
        phase.set(null, false);

        main.onBackPressed();

        assertTrue(ShadowLog.getLogsForTag("StartApp").stream().anyMatch(log -> log.msg.equals("interstitial shown")));
    }
}
