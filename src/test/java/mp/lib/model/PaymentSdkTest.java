package mp.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import billing.lib.ActionDialogBuilder;
import billing.lib.DatabaseHelper;
import billing.lib.MoAction;
import billing.lib.ServiceException;
import billing.lib.SignedUriBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import mp.Statistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import stubserver.FortumoServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentSdkTest {
    private static final String SMS_SERVICE = "topplaces-pro-sms";
    private static final String SMS_SECRET = "sms-in-app-secret";
    private static final String DCB_SERVICE = "topplaces-pro-dcb";
    private static final String DCB_SECRET = "dcb-in-app-secret";

    private Context context;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        FortumoServer.reset();
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the value arrives; the SDK works on its own threads. */
    private static <T> T await(Callable<T> value, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing arrived");
    }

    /** What DefaultServiceFetcher hands its listener: the service or the failure. */
    private Object fetch(String serviceId, String secret) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        DefaultServiceFetcher fetcher = new DefaultServiceFetcher();
        fetcher.setListener(new DefaultServiceFetcher.Callback() {
            @Override
            public void onFetchSucceeded(PaymentService service) {
                result.set(service);
            }

            @Override
            public void onFetchFailed(IOException e) {
                result.set(e);
            }
        });
        fetcher.fetch(context, serviceId, secret, null);
        return await(result::get, 10000);
    }

    /**
     * Runs the payment through the processor as FortumoBilling does and returns the final message;
     * onSms gets the text of the SMS the payment sends, on the test thread.
     */
    private PaymentMessage pay(final PaymentProcessor processor, PaymentService service, PaymentMessage message,
            final Runnable onDialog, final java.util.function.Consumer<String> onSms) throws Exception {
        final AtomicReference<PaymentMessage> done = new AtomicReference<>();
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        processor.start(context, DatabaseHelper.getInstance(context));
        processor.onServiceInfo(service);
        processor.setListener(new ServiceEvents.Listener() {
            @Override
            public void onResult(ActionDialogBuilder dialog) {
                onDialog.run();
            }

            @Override
            public void onMessage(PaymentMessage m) {
                done.set(m);
            }
        });
        processor.onPaymentUpdated(message, null);
        final boolean[] smsSeen = {false};
        PaymentMessage result = await(() -> {
            if (!smsSeen[0] && sms.getLastSentTextMessageParams() != null) {
                smsSeen[0] = true;
                onSms.accept(sms.getLastSentTextMessageParams().getDestinationAddress() + ":"
                        + sms.getLastSentTextMessageParams().getText());
            }
            return done.get();
        }, 20000);
        processor.onInit();
        return result;
    }

    private PaymentMessage smsMessage(PaymentService service) {
        return new PaymentMessage.Builder(service).withPricePoint(0).withProduct("pro", 1)
                .withUserId(MoAction.getUserId(context)).build();
    }

    /** An incoming GSM SMS, as the radio delivers it in SMS_RECEIVED. */
    private static Intent incomingSms(String text) {
        byte[] pdu = new byte[22 + (text.length() * 7 + 7) / 8];
        int i = 0;
        pdu[i++] = 0;                      // no SMSC
        pdu[i++] = 0x04;                   // SMS-DELIVER
        pdu[i++] = 4;                      // sender: 4 digits, national
        pdu[i++] = (byte) 0x81;
        pdu[i++] = 0x71;                   // "1703"
        pdu[i++] = 0x30;
        pdu[i++] = 0;                      // protocol id
        pdu[i++] = 0;                      // 7-bit alphabet
        for (byte b : new byte[]{0x62, 0x21, 0x31, 0x21, 0x43, 0x65, 0x00}) {
            pdu[i++] = b;                  // time stamp
        }
        pdu[i++] = (byte) text.length();
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu[i++] = (byte) acc;
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu[i++] = (byte) acc;
        }
        byte[] exact = new byte[i];
        System.arraycopy(pdu, 0, exact, 0, i);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{exact});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    @Test
    public void aFetchedServiceIsParsedCachedAndReadBackWhenTheServerIsUnreachable() throws Exception {
        PaymentService service = (PaymentService) fetch(SMS_SERVICE, SMS_SECRET);
        assertEquals(0, service.getFlowType());
        assertEquals("0.99", service.getPrice(0).getAmount());
        assertEquals("17013", service.getPrice(0).getShortcode());
        assertNotNull(new SmallXmlCache(context, SMS_SERVICE, SMS_SECRET).loadCachedXml());

        FortumoServer.reachable = false;
        PaymentService cached = (PaymentService) fetch(SMS_SERVICE, SMS_SECRET);

        assertEquals("TOPPRO", cached.getPrice(0).getKeyword());
    }

    @Test
    public void aWrongSecretIsRefusedAndAnUnknownServiceIsNotFound() throws Exception {
        assertEquals(1, ((ServiceException) fetch(SMS_SERVICE, "wrong-secret")).getCode());
        assertEquals(2, ((ServiceException) fetch("no-such-service", SMS_SECRET)).getCode());
    }

    @Test
    public void anSmsPaymentSendsItsDescriptionAndStaysUnpaidWhileTheServerSaysSo() throws Exception {
        PaymentService service = (PaymentService) fetch(SMS_SERVICE, SMS_SECRET);
        PaymentMessage message = smsMessage(service);
        final AtomicReference<String> sent = new AtomicReference<>();

        PaymentMessage result = pay(new SmsPaymentHandler(), service, message, null, sent::set);

        assertEquals("17013:" + message.describe(Statistics.getBuildCode(context)), sent.get());
        assertEquals(1, result.getBillingStatus());
        assertEquals(1, PaymentMessage.findByProduct(DatabaseHelper.getInstance(context).openDatabase(),
                SMS_SERVICE, "pro", message.getUserId()).getBillingStatus());
    }

    @Test
    public void anSmsPaymentTheServerConfirmsEndsPaidAndIsFoundByProduct() throws Exception {
        PaymentService service = (PaymentService) fetch(SMS_SERVICE, SMS_SECRET);
        final PaymentMessage message = smsMessage(service);

        PaymentMessage result = pay(new SmsPaymentHandler(), service, message, null,
                text -> FortumoServer.markPaid(SMS_SERVICE, message.getUserId(), "pro", text.split(" ")[5]));

        assertEquals(2, result.getBillingStatus());
        assertEquals(2, PaymentMessage.findByProduct(DatabaseHelper.getInstance(context).openDatabase(),
                SMS_SERVICE, "pro", message.getUserId()).getBillingStatus());
    }

    @Test
    public void aConfirmationSmsWithTheRightCodeConfirmsAndAWrongOneDoesNot() throws Exception {
        PaymentService service = (PaymentService) fetch(SMS_SERVICE, SMS_SECRET);
        PaymentMessage wrong = pay(new SmsPaymentHandler(), service, smsMessage(service), null,
                text -> context.sendBroadcast(incomingSms("Thank you, code 99999")));
        assertEquals(1, wrong.getBillingStatus());

        final PaymentMessage right = smsMessage(service);
        pay(new SmsPaymentHandler(), service, right, null,
                text -> context.sendBroadcast(incomingSms("Thank you, code " + right.computeShortCode())));
        assertEquals(2, right.getBillingStatus());
    }

    @Test
    public void aCarrierBillingServiceRunsItsSignedActionsAndStaysUnpaid() throws Exception {
        PaymentService service = (PaymentService) fetch(DCB_SERVICE, DCB_SECRET);
        assertEquals(1, service.getFlowType());
        PaymentMessage message = new PaymentMessage.Builder(service).withPricePoint(0).withProduct("pro", 1)
                .withUserId(MoAction.getUserId(context)).build();
        final ActionProcessor processor = new ActionProcessor();

        PaymentMessage result = pay(processor, service, message, () -> processor.onOptin("pin", "1234"), null);

        assertEquals(2, FortumoServer.DCB_REQUESTS.size());
        assertTrue(FortumoServer.DCB_REQUESTS.get(0).startsWith("start?"));
        assertTrue(FortumoServer.DCB_REQUESTS.get(1).contains("pin=1234"));
        assertEquals(1, result.getBillingStatus());
    }

    @Test
    public void signedUrisSortTheParamsAndHashThemWithTheSecret() {
        Uri uri = new SignedUriBuilder().appendPath("list").param("user", "u 1").param("Amount", "5")
                .signWith("s3cret").build();

        assertEquals("/list?Amount=5&user=u%201&sig=" + MoAction.md5Hex("Amount=5user=u 1s3cret"),
                uri.toString());
        assertEquals("098f6bcd4621d373cade4e832627b4f6", MoAction.md5Hex("test"));
    }
}
