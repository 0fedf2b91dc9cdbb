package com.norbelor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbelor.lib.banner.BannerView;
import com.norbelor.lib.interstitial.InterstitialManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NorbeLorTest {

    private Activity activity;
    private TextView content;

    @Before
    public void startActivity() throws Exception {
        Field impl = NorbeLor.class.getDeclaredField("IMPL");
        impl.setAccessible(true);
        impl.set(null, null);
        NorbeLor.init(Arrays.asList("1", "2"), Arrays.asList("6"), RuntimeEnvironment.getApplication());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        content = new TextView(activity);
        content.setText("screen");
        activity.setContentView(content);
        NorbeLor.onCreateActivity(activity);
        controller.start();
        NorbeLor.onStartActivity(activity);
        controller.resume();
        NorbeLor.enableAds();
    }

    @After
    public void destroyActivity() {
        NorbeLor.onDestroyActivity(activity);
    }

    /** Runs the main looper until the condition holds; the config loads on a worker thread. */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition never held");
    }

    private BannerView placedBanner() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        LinearLayout layout = (LinearLayout) root.getChildAt(0);
        assertSame(content, layout.getChildAt(0));
        return (BannerView) layout.getChildAt(1);
    }

    private static List<View> visibleChildren(ViewGroup banner) {
        List<View> visible = new ArrayList<>();
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i).getVisibility() == View.VISIBLE) {
                visible.add(banner.getChildAt(i));
            }
        }
        return visible;
    }

    @Test
    public void aPlacedBannerGoesBelowTheContentAndShowsTheFirstNetworkThatLoads() throws Exception {
        NorbeLor.placeBanner(activity, "1", BannerPosition.BOTTOM);
        final BannerView banner = placedBanner();

        idleUntil(() -> !visibleChildren(banner).isEmpty());

        // AdMob has no unit id in the config, so the waterfall falls back to StartApp
        List<View> visible = visibleChildren(banner);
        assertEquals(1, visible.size());
        assertEquals("StartAppBannerView", visible.get(0).getClass().getSimpleName());
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        TextView ad = (TextView) ((ViewGroup) visible.get(0)).getChildAt(0);
        assertEquals("Ad", ad.getText().toString());
    }

    @Test
    public void disableAdsTakesTheBannerDown() throws Exception {
        NorbeLor.placeBanner(activity, "1", BannerPosition.BOTTOM);
        final BannerView banner = placedBanner();
        idleUntil(() -> !visibleChildren(banner).isEmpty());

        NorbeLor.disableAds();

        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void newAdsForARunningBannerReplaceItsViews() throws Exception {
        NorbeLor.placeBanner(activity, "1", BannerPosition.BOTTOM);
        final BannerView banner = placedBanner();
        idleUntil(() -> !visibleChildren(banner).isEmpty());
        int views = banner.getChildCount();

        banner.setAds(new PlacementConfig("-1", false, "-1", "-1"), Arrays.asList("startapp"));
        idleUntil(() -> !visibleChildren(banner).isEmpty());

        assertEquals(views, banner.getChildCount());
        assertEquals(1, visibleChildren(banner).size());
    }

    @Test
    public void aScreenPausedBeforeTheAdsAreSetGetsNoInterstitial() {
        InterstitialManager interstitials = new InterstitialManager(activity);
        interstitials.onResume(activity);
        interstitials.onPause(activity);

        interstitials.setAds(new PlacementConfig("-1", false, "stub-mopub-interstitial", "-1"), Arrays.asList("mopub"));

        assertFalse(interstitials.show(activity, null));
    }

    @Test
    public void theInterstitialPlacementPreloadsOnceTheConfigIsIn() throws Exception {
        idleUntil(() -> !ShadowLog.getLogsForTag("FacebookAds").isEmpty());

        assertTrue(ShadowLog.getLogsForTag("FacebookAds").get(0).msg.contains("stub-fb-interstitial"));
        assertTrue(ShadowLog.getLogsForTag("MoPub").get(0).msg.contains("stub-mopub-interstitial"));
    }
}
