package com.solvirio.topplaces.saved;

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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.Device;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.mainscreen.MainActivity;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.objects.RecentPlace;
import com.solvirio.topplaces.objects.ReviewedPlace;
import com.solvirio.topplaces.objects.SavedPlace;
import com.solvirio.topplaces.restaurant.PlaceManager;
import com.solvirio.topplaces.restaurant.RestMapActivity;
import com.solvirio.topplaces.restaurant.details.PlaceDetailActivityNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.selrora.datamanagementefficient.user.DataManager;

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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {
    private static final String[] SAVED = {"Copper Kettle Italian", "Red Pot Greek", "Amber Fork Greek"};

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    @Before
    public void freshInstallWithStoredPlaces() throws Exception {
        Device.freshInstall();
        Device.locateAt(LAT, LON);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details = Robolectric.buildActivity(PlaceDetailActivityNew.class).get();
        store(SavedPlace.class, SAVED[0], 3.8, 0.001);
        store(SavedPlace.class, SAVED[1], 4.9, 0.004);
        store(SavedPlace.class, SAVED[2], 4.1, 0.002);
        store(ReviewedPlace.class, "Old Table Thai", 4.0, 0.003);
        store(RecentPlace.class, "Old Bean Cafe", 4.2, 0.001);
        store(RecentPlace.class, "Copper Kettle Italian", 3.8, 0.001);
    }

    private static Activity details;

    /** Stores a place as the details screen does, and waits until it is stored. */
    private static void store(Class<? extends Place> list, String name, double rating, double north) throws Exception {
        Place place = list.getDeclaredConstructor().newInstance();
        place.setId("id-" + name.hashCode());
        place.setName(name);
        place.setRating(rating);
        place.setAddress("1 Strand, London");
        place.setLat(LAT + north);
        place.setLon(LON);
        int before = stored(list).size();
        new PlaceManager(details).storePlaceInDb(place);
        await(() -> stored(list).size() > before);
    }

    /** Saves a place with the given opening hours from its details screen, as its Save button does. */
    private static void saveFromDetails(String name, String openingHours) throws Exception {
        Intent intent = new Intent().putExtra("place_id", "id-" + name.hashCode()).putExtra("name", name)
                .putExtra("opening_hours", openingHours).putExtra("saveRecent", false)
                .putExtra("lat", LAT + "").putExtra("lon", LON + "");
        Activity screen = Robolectric.buildActivity(PlaceDetailActivityNew.class, intent).setup().get();
        int before = stored(SavedPlace.class).size();
        screen.findViewById(R.id.pd_save).performClick();
        await(() -> stored(SavedPlace.class).size() > before);
    }

    private static List<String> stored(Class<? extends Place> list) {
        DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication());
        data.open();
        try {
            List<String> names = new ArrayList<>();
            for (Object place : data.getAll(list)) {
                names.add(((Place) place).getName());
            }
            return names;
        } finally {
            data.close();
        }
    }

    /** The saved places screen as the main screen's Favourites button opens it. */
    private static SavedActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.favrouties_ll).performClick();
        Intent intent = nextStarted(main);
        assertEquals(LAT, intent.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(LON, intent.getDoubleExtra("lon", 0), 1e-6);
        return show(Robolectric.buildActivity(SavedActivity.class, intent).setup().get());
    }

    private static SavedActivity show(SavedActivity saved) throws Exception {
        await(() -> saved.getAdapter() != null);
        View screen = saved.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return saved;
    }

    private static List<String> names(SavedActivity saved) {
        List<String> names = new ArrayList<>();
        for (Place place : saved.getAdapter().getPlaces()) {
            names.add(place.getName());
        }
        return names;
    }

    private static void selectTab(SavedActivity saved, int position) throws Exception {
        SavedListAdapter before = saved.getAdapter();
        ((TabLayout) saved.findViewById(R.id.tab_layout)).getTabAt(position).select();
        await(() -> saved.getAdapter() != before);
    }

    /** Swipes a row of the list sideways, as a finger would. */
    private static void swipe(SavedActivity saved, int row) {
        ListView list = saved.findViewById(R.id.listview);
        list.layout(0, 0, 480, 700);
        View view = list.getChildAt(row);
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 400, y, 0));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theThreeTabsListTheirPlacesAndATapOpensTheDetailsOffline() throws Exception {
        saveFromDetails("Harbour Haddie Seafood", "{\"open_now\":true,\"periods\":[{\"open\":{\"day\":0,\"time\":\"0000\"}}]}");
        saveFromDetails("Castle Kimchi Korean", "");
        SavedActivity saved = open();

        assertEquals(Arrays.asList("Castle Kimchi Korean", "Harbour Haddie Seafood", "Amber Fork Greek", "Red Pot Greek",
                "Copper Kettle Italian"), names(saved));
        ListView list = saved.findViewById(R.id.listview);
        TextView distance = list.getChildAt(0).findViewById(R.id.txtDistance);
        assertTrue(distance.getText().toString(), distance.getText().toString().matches("0\\.\\d(mi|km)"));
        // the open state that the details' hours carry; none without hours
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.rest_open)).getText().toString());
        assertEquals(saved.getString(R.string.open), ((TextView) list.getChildAt(1).findViewById(R.id.rest_open)).getText().toString());
        selectTab(saved, 1);
        assertEquals(Arrays.asList("Old Table Thai"), names(saved));
        selectTab(saved, 2);
        assertEquals(Arrays.asList("Copper Kettle Italian", "Old Bean Cafe"), names(saved));
        assertEquals("Places you opened", ((Toolbar) saved.findViewById(R.id.my_awesome_toolbar)).getSubtitle().toString());

        Device.tapRow(list, 1);
        Intent details = nextStarted(saved);
        assertEquals(PlaceDetailActivityNew.class.getName(), details.getComponent().getClassName());
        assertEquals("Old Bean Cafe", details.getStringExtra("name"));
        assertTrue(details.getBooleanExtra("fromSaved", false));

        // the next visit opens on the tab shown last
        SavedActivity again = show(Robolectric.buildActivity(SavedActivity.class, new Intent()).setup().get());
        await(() -> names(again).size() == 2);
        assertEquals(2, ((TabLayout) again.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals("Places you opened", ((Toolbar) again.findViewById(R.id.my_awesome_toolbar)).getSubtitle().toString());
        assertEquals(Arrays.asList("Copper Kettle Italian", "Old Bean Cafe"), names(again));
    }

    @Test
    public void theSortOrdersOrderTheListAndAreKept() throws Exception {
        SavedActivity saved = open();

        Device.menu(saved, R.id.menu_sort_alpha);
        assertEquals(Arrays.asList("Amber Fork Greek", "Copper Kettle Italian", "Red Pot Greek"), names(saved));
        Device.menu(saved, R.id.menu_sort_ratings);
        assertEquals(Arrays.asList("Red Pot Greek", "Amber Fork Greek", "Copper Kettle Italian"), names(saved));

        SavedActivity again = open();
        assertEquals(Arrays.asList("Red Pot Greek", "Amber Fork Greek", "Copper Kettle Italian"), names(again));
        Device.menu(again, R.id.menu_sort_date_added);
        assertEquals(Arrays.asList("Amber Fork Greek", "Red Pot Greek", "Copper Kettle Italian"), names(again));
    }

    @Test
    public void aSwipedRowCanBeUndoneOrIsDeletedAloneAndReviewedRowsStay() throws Exception {
        SavedActivity saved = open();

        swipe(saved, 0);
        assertEquals(Arrays.asList("Red Pot Greek", "Copper Kettle Italian"), names(saved));
        PopupWindow undoBar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((LinearLayout) undoBar.getContentView()).getChildAt(1).performClick();
        assertEquals(Arrays.asList("Amber Fork Greek", "Red Pot Greek", "Copper Kettle Italian"), names(saved));
        assertTrue(stored(SavedPlace.class).contains("Amber Fork Greek"));

        Device.menu(saved, R.id.menu_sort_alpha);
        swipe(saved, 1);
        selectTab(saved, 2);
        await(() -> !stored(SavedPlace.class).contains("Copper Kettle Italian"));
        assertEquals(Arrays.asList("Red Pot Greek", "Amber Fork Greek"), stored(SavedPlace.class));

        // a later swipe deletes only its own row, from its own tab's list
        assertEquals("Copper Kettle Italian", names(saved).get(0));
        swipe(saved, 0);
        selectTab(saved, 1);
        await(() -> !stored(RecentPlace.class).contains("Copper Kettle Italian"));
        assertEquals(Arrays.asList("Old Bean Cafe"), stored(RecentPlace.class));
        assertEquals(Arrays.asList("Red Pot Greek", "Amber Fork Greek"), stored(SavedPlace.class));

        swipe(saved, 0);
        assertEquals(Arrays.asList("Old Table Thai"), names(saved));
    }

    @Test
    public void aListIsClearedAfterConfirming() throws Exception {
        SavedActivity saved = open();

        Device.menu(saved, R.id.menu_clear_saved);
        confirm();
        await(() -> saved.getAdapter().getCount() == 0);

        assertTrue(stored(SavedPlace.class).isEmpty());
        assertEquals(2, stored(RecentPlace.class).size());
    }

    @Test
    public void aBackupIsWrittenAndEmailedAndRestoredFromTheChosenFile() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Restaurant Finder");
        // every store wrote the automatic backup
        assertTrue(new File(folder, "AUTO Backup.db").exists());
        SavedActivity saved = open();

        Device.menu(saved, R.id.menu_backup);
        File backup = new File(folder, "Restaurant Finder Backup.db");
        assertTrue(backup.exists());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = nextStarted(saved);
        assertEquals(Intent.ACTION_SEND, ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Device.menu(saved, R.id.menu_clear_saved);
        confirm();
        await(() -> stored(SavedPlace.class).isEmpty());

        Device.menu(saved, R.id.menu_restore);
        confirm();
        ShadowActivity.IntentForResult pick = Device.startedForResult(saved);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(saved).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        await(() -> saved.getAdapter().getCount() == 3);

        assertEquals(3, stored(SavedPlace.class).size());
        assertEquals(3, saved.getAdapter().getCount());
    }

    @Test
    public void aNewInstallIsOfferedTheAutomaticBackup() throws Exception {
        File auto = new File(Environment.getExternalStorageDirectory(), "Restaurant Finder/AUTO Backup.db");
        assertTrue(auto.exists());
        File copy = new File(auto.getParentFile(), "copy.db");
        java.nio.file.Files.copy(auto.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Device.freshInstall();
        java.nio.file.Files.copy(copy.toPath(), auto.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(stored(SavedPlace.class).isEmpty());

        SavedActivity saved = open();
        assertEquals(saved.getString(R.string.backup_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        await(() -> saved.getAdapter().getCount() == 3);

        assertEquals(3, stored(SavedPlace.class).size());
        assertFalse(Application.getPreferences().getBoolean("showAutoRestore", true));
    }

    @Test
    public void aRestoreFromAMissingFileRestoresNothingAndIsOfferedAgain() throws Exception {
        Device.freshInstall();
        SavedActivity saved = open();
        File auto = new File(Environment.getExternalStorageDirectory(), "Restaurant Finder/AUTO Backup.db");
        assertTrue(auto.exists());
        assertEquals(saved.getString(R.string.backup_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        assertTrue(auto.delete());
        confirm();

        assertTrue(Application.getPreferences().getBoolean("showAutoRestore", true));
        assertEquals(0, saved.getAdapter().getCount());
    }

    @Test
    public void withoutTheStoragePermissionItIsExplainedAskedForAndAfterThreeRefusalsTheSettingsOpen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SavedActivity saved = open();
        for (int refusal = 0; refusal < 3; refusal++) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(saved).getLastRequestedPermission().requestedPermissions[0]);
            saved.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_DENIED});
            if (refusal < 2) {
                Device.menu(saved, R.id.menu_backup);
            }
        }
        Intent settings = nextStarted(saved);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.solvirio.topplaces", settings.getDataString());
    }

    @Test
    public void theSavedPlacesShowOnTheMap() throws Exception {
        SavedActivity saved = open();

        Device.menu(saved, R.id.menu_show_map);
        Intent showMap = nextStarted(saved);
        RestMapActivity map = Robolectric.buildActivity(RestMapActivity.class, showMap).setup().get();

        Toolbar toolbar = map.findViewById(R.id.my_awesome_toolbar);
        assertEquals("Saved", toolbar.getTitle().toString());
        assertEquals("Places you saved", toolbar.getSubtitle().toString());
        await(() -> Device.markers(map).size() == 3);
        assertEquals(3, Device.markers(map).size());
    }
}
