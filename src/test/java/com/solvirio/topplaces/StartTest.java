package com.solvirio.topplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fennolia.lib.FennoLia;
import com.norbelor.lib.NorbeLor;
import com.norbelor.lib.banner.BannerView;

import com.solvirio.topplaces.Util.ServerHelper;
import com.solvirio.topplaces.mainscreen.MainActivity;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Taken before this class's first start: what its starts store is stamped later. */
    private static long started;

    @BeforeClass
    public static void startServersAndForgetEarlierApps() throws Exception {
        started = System.currentTimeMillis();
        StubServer.start();
        // the libraries' singletons outlive a test's application; this class starts the app afresh
        for (Class<?> cls : new Class<?>[]{NorbeLor.class, FennoLia.class}) {
            Field field = cls.getDeclaredField(cls == NorbeLor.class ? "IMPL" : "manager");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void theApplicationStartsAndTheMainScreenShowsItsTitleCategoriesAndBanner() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), Application.getInstance());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // not pro, banners allowed: the screen's content sits above a banner
        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout wrapper = (LinearLayout) content.getChildAt(0);
        assertTrue(wrapper.getChildAt(1) instanceof BannerView);

        assertEquals("TopPlaces", ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getTitle().toString());
        for (int id : new int[]{R.id.restaurant_ll, R.id.cafe_ll, R.id.takeaway_ll, R.id.bakery_ll, R.id.more_ll,
                R.id.favrouties_ll, R.id.autoCompleteTextView1}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void theConfigServersFlagsAreAppliedAndKept() throws Exception {
        // the statics and the stored preferences may hold what an earlier test's start left
        Device.await(() -> Application.getPreferences().getLong("server_config_updated", 0L) >= started);

        assertFalse(ServerHelper.UBER_ENABLED);
        assertTrue(ServerHelper.LYFT_ENABLED);
        assertEquals("https://places-service.example/postback", ServerHelper.POSTBACK_URL);
        assertFalse(Application.getPreferences().getBoolean("enabled_uber", true));
        assertEquals("UA-00000000-2", Application.getPreferences().getString("google-analytics-id", ""));
        assertTrue(Application.getPreferences().getLong("server_config_updated", 0L) >= started);
    }

    @Test
    public void aCrashThatNamesTheAdsScreenIsLoggedAndSwallowed() {
        RuntimeException crash = new RuntimeException(
                "Unable to start activity ComponentInfo{com.solvirio.topplaces/com.google.android.gms.ads.AdActivity}");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("main"), crash);

        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.msg.startsWith("ADMOB: AdWorker thread thrown an exception.")));
    }
}
