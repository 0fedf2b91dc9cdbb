package com.solvirio.topplaces;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.solvirio.topplaces.location.LocationHelper;
import com.solvirio.topplaces.more.MoreActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.selrora.datamanagementefficient.user.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** What a person's device does for the screen tests: where it is, time passing, taps. */
public final class Device {
    /** The spot that the places data file surrounds. */
    public static final double LAT = 51.5074;
    public static final double LON = -0.1278;

    /**
     * The app as just installed: no stored settings, an empty database. The app keeps its
     * preferences and its database manager in static fields, so without this a test would see
     * those of the tests before it.
     */
    public static void freshInstall() {
        Application.getPreferences().edit().clear().commit();
        // the database manager is a process-wide singleton: it opens this application's database
        try {
            Field instance = DataManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication().deleteDatabase("Database");
        // a device has an Android id, which the app sends as the device's id
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
    }

    /** Lets the main looper and the app's threads run until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants the location permission and puts the device's GPS fix at the given point, in a UK
     * network. The app's
     * location service keeps the LocationManager of the first application of the test JVM, so the
     * fix goes to that one as well, and the fix it kept from an earlier test is forgotten.
     */
    public static void locateAt(double lat, double lon) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationHelper.CURRENT_LOCATION = null;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
        for (LocationManager locations : new LocationManager[]{LocationHelper.LOCATION_MANAGER,
                (LocationManager) app.getSystemService(Context.LOCATION_SERVICE)}) {
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(lat);
            here.setLongitude(lon);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
        }
    }

    /** The next screen the activity starts, once it has started one. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next screen the activity starts for a result, taken off both of its started lists. */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Opens the activity's options menu and taps the item. */
    public static boolean menu(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        // RoboMenu does not look into submenus
        return activity.onOptionsItemSelected(item != null ? item : new RoboMenuItem(itemId));
    }

    /** The markers on the map stand-in of a screen: the buttons of its scrolling marker column. */
    public static List<Button> markers(Activity activity) {
        List<Button> found = new ArrayList<>();
        collectMarkers(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collectMarkers(View view, List<Button> found) {
        if (view instanceof Button && view.getParent() instanceof LinearLayout
                && view.getParent().getParent() instanceof ScrollView) {
            found.add((Button) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectMarkers(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Picks a type on the "More" screen that the caller opened, and hands its result back. */
    public static void chooseMoreType(Activity caller, ShadowActivity.IntentForResult forMore, String type) {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, forMore.intent).setup().get();
        ListView types = more.findViewById(R.id.listview);
        int position = 0;
        while (!type.equals(types.getAdapter().getItem(position))) {
            position++;
        }
        tapRow(types, position);
        shadowOf(caller).receiveResult(forMore.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
    }

    /** Taps a row of a list as a person would. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private Device() {
    }
}
