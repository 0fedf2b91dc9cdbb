package com.fennolia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.TextView;

import billing.lib.DatabaseHelper;
import billing.lib.MoAction;

import com.initlib.InitLib;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubserver.FortumoServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FennoLiaTest {
    private Application app;
    private Activity activity;
    private final int[] proChanges = {0};
    private int reportsBefore;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        FortumoServer.reset();
        for (Class<?> cls : new Class<?>[]{FennoLia.class, DatabaseHelper.class}) {
            Field field = cls.getDeclaredField(cls == FennoLia.class ? "manager" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        reportsBefore = InitLib.getInstance(app).reports.size();
        FennoLia.init(app);
        FennoLia.addEventListener(new EventListener() {
            @Override
            public void onProStatusChanged() {
                proChanges[0]++;
            }

            @Override
            public void onProAvailabilityChanged() {
            }
        });
    }

    private static <T> T await(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing arrived");
    }

    /** Opens the store chooser and picks the phone bill; returns the pay dialog's pay line. */
    private String payLineThroughTheChooser() throws Exception {
        FennoLia.check(activity);
        await(FennoLia::isProAvailable);
        FennoLia.buyPro(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.items_container);
        assertEquals(1, items.getChildCount());
        assertEquals("Pay by phone bill",
                ((TextView) items.getChildAt(0).findViewById(R.id.billing_name)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        items.getChildAt(0).performClick();
        return ((TextView) await(ShadowDialog::getLatestDialog).findViewById(8)).getText().toString();
    }

    /** Buys pro by phone bill through the chooser; returns the SMS the payment sent. */
    private String buyThroughTheChooser() throws Exception {
        assertEquals("Pay 0.99 EUR?", payLineThroughTheChooser());
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        return await(() -> sms.getLastSentTextMessageParams() == null ? null
                : sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void nothingStoredIsNotPro() {
        assertFalse(FennoLia.isPro());
        assertFalse(FennoLia.isProAvailable());
    }

    @Test
    public void buyingFromTheUnpaidStoreLeavesTheUserNotPro() throws Exception {
        buyThroughTheChooser();

        // the payment ends when its 8 s wait for a confirmation runs out
        Thread.sleep(9000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(FennoLia.isPro());
        assertTrue(FennoLia.isProAvailable());
        assertEquals(reportsBefore, InitLib.getInstance(app).reports.size());
        assertEquals(0, proChanges[0]);
    }

    @Test
    public void aPriceWithoutVatShowsTheVatOnThePayLine() throws Exception {
        FortumoServer.vatIncluded = false;
        assertEquals("Pay 0.99 EUR +VAT (20%)?", payLineThroughTheChooser());
    }

    @Test
    public void aPaymentTheStoreConfirmsMakesTheUserProUntilTheConsumeBroadcast() throws Exception {
        String code = buyThroughTheChooser().split(" ")[5];
        FortumoServer.markPaid("topplaces-pro-sms", MoAction.getUserId(app), "pro", code);

        await(FennoLia::isPro);
        assertEquals(1, proChanges[0]);
        assertEquals("iap pro 990000 EUR", InitLib.getInstance(app).reports.get(reportsBefore));

        app.sendBroadcast(new Intent("FennoLia.CONSUME_PRO_ACTION").putExtra("package", app.getPackageName()));
        await(() -> !FennoLia.isPro());
        assertEquals(2, proChanges[0]);
    }

    @Test
    public void theDemoBuildsLicenceIsRefusedAndShowsTheDemoDialog() throws Exception {
        Field field = FennoLia.class.getDeclaredField("manager");
        field.setAccessible(true);
        ((BillingManager) field.get(null)).checkLicense(activity);

        Dialog demo = await(ShadowDialog::getLatestDialog);
        assertFalse(FennoLia.isPro());
        assertTrue(((TextView) demo.findViewById(R.id.message)).getText().toString().contains("demo build"));
    }
}
