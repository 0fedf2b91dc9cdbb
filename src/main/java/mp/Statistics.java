/*
 * Builds one analytics session in a static JSON object. startSession creates it with an "i" object
 * of build, device, network and SIM details and an empty "l" array; logEvent and
 * logEventWithParams append timestamped events to "l", and addParam adds keys to "i". endSession
 * detaches the object and uploads it on a new thread, so calls must follow start, log, end order.
 * Events logged while no session is open are dropped.
 */
package mp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import billing.lib.MoAction;
import mp.lib.model.PaymentMessage;
import mp.lib.model.SimInfo;
import billing.lib.SessionUploader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device info ("i") and a log of events ("l") for a session,
 * and hands them to SessionUploader when the session ends.
 */
public final class Statistics {
    private static boolean enabled      = true;
    private static String  buildCode;
    /**
     * Thirty-six symbols, A to Z then 0 to 9, that codeCharAt indexes when turning a manifest
     * timestamp into a build code.
     */
    private static char[]  codeChars    = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',   'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',   'U', 'V', 'W', 'X', 'Y', 'Z',  '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    private static char codeCharAt(int index) {
        // Any index outside 0 to 35 maps to '_' instead of throwing, so minutes 36 to 59 in
        // getBuildCode come out as '_'.
        return index >= 0 && index < codeChars.length ? codeChars[index] : '_';
    }

    /**
     * Null until startSession succeeds, and null again after endSession or a failed start;
     * logEventWithParams checks for null, while addParam relies on catching the
     * NullPointerException.
     */
    private static JSONObject session;

    public static HashMap buildPriceParams(PaymentMessage message, Context context) {
        final HashMap priceParams = new HashMap();
        priceParams.put("price", message.getPriceAmount() + message.getPriceCurrency());
        priceParams.put("price amount", message.getPriceAmount());
        priceParams.put("currency", message.getPriceCurrency());
        priceParams.put("pricecode",  message.getPricecode());
        priceParams.put("user id", MoAction.getUserId(context));

        return priceParams;
    }

    public static void startSession(final Context context) {
        if (!enabled) return;

        // Each call replaces any session still open, so events of a previous session that was
        // never ended are discarded rather than uploaded.
        session = new JSONObject();
        try {
            session.put("l", new JSONArray());
            JSONObject info = new JSONObject();

            info.put("src", getBuildCode(context));
            info.put("v", "9.7");

            // add builder info
            if ("2".matches("[0-9]{1,3}")) {
                // The builder value is the literal "2", which matches one to three digits, so this
                // branch always runs: b becomes "2" and plugin becomes JSON null.
                info.put("b", "2");
                info.put("plugin", JSONObject.NULL);
            } else {
                info.put("b", new String("2".substring(0, -1)));
                if ("2".matches("[0-9]{1,3}-c") ) {
                    info.put("plugin", "corona");
                }
                if ("2".matches("[0-9]{1,3}-m")) {
                    info.put("plugin", "marmalade");
                }
                if ("2".matches("[0-9]{1,3}-u")) {
                    info.put("plugin", "unity");
                }
                if ("2".matches("[0-9]{1,3}-o")) {
                    info.put("plugin", "OpenIAB");
                }
            }

            info.put("ts", System.currentTimeMillis());
            info.put("d", false);

            // add environment info and settings
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("build_product", Build.PRODUCT);
            info.put("android", Build.VERSION.RELEASE);
            info.put("android id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            info.put("package", context.getPackageName());
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // JSONObject.NULL is stored explicitly because put with a Java null removes the key
            // instead of recording it.
            info.put("installer", installer == null ? JSONObject.NULL : installer);
            info.put("locale", context.getResources().getConfiguration().locale.toString());

            // add device parameters
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int screenWidth, screenHeight;
            // getSize is available from API 13; older releases fall back to Display.getWidth and
            // getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                window.getDefaultDisplay().getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                Display display = window.getDefaultDisplay();
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }
            info.put("scw", screenWidth);
            info.put("sch", screenHeight);

            SimInfo mccMnc = MoAction.getMccMnc(context);
            info.put("mcc", mccMnc.getMajor());
            info.put("mnc", mccMnc.getMinor());
            info.put("sim", MoAction.isSimReady(context));
            // True for LARGE and XLARGE layouts, because the masked size bucket is compared
            // against LARGE.
            info.put("tablet", (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            boolean hasPhoneNumber = !TextUtils.isEmpty(MoAction.getPhoneNumber(context));
            info.put("msisdn", hasPhoneNumber);
            info.put("phone number", hasPhoneNumber ? MoAction.getPhoneNumber(context) : JSONObject.NULL);
            info.put("user id", MoAction.getUserId(context));
            info.put("network", MoAction.getNetworkType(context));

            info.put("nfc",      hasSystemFeature(context, "android.hardware.nfc"));
            info.put("telephony",hasSystemFeature(context, "android.hardware.telephony"));
            info.put("brc",      MpUtils.isPaymentBroadcastEnabled(context));
            session.put("i", info);
        } catch (JSONException e) {
            // A JSON failure discards the half-built session, so later events and addParam calls
            // are dropped until the next startSession.
            session = null;
        }
    }

    public static void logEvent(String event) {
        logEventWithParams(event, new Hashtable());
    }

    public static void addParam(String param, Object value) {
        if (!enabled) return;

        try {
            // putOpt skips a null key or value, and the NullPointerException catch covers calls
            // made when no session exists.
            session.getJSONObject("i").putOpt(param, value);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }
    }

    public static void logEventWithParams(String event, Map params) {
        if (!enabled) return;

        if (session != null) {
            try {
                JSONObject eventJson = new JSONObject();
                // Each event holds its params under p, the current time in milliseconds under ts
                // and the name under e, and is appended to the l array in call order.
                eventJson.put("p", new JSONObject(params));
                eventJson.put("ts", System.currentTimeMillis());
                eventJson.put("e", event);
                session.getJSONArray("l").put(eventJson);
            } catch (JSONException e) {
            }
        }
    }

    private static boolean hasSystemFeature(Context context, String feature) {
            return context.getPackageManager().hasSystemFeature(feature);
    }

    public static void endSession(final Context context) {
        if (!enabled) return;

        if (session != null) {
            // The field is cleared before the upload thread starts, so events logged afterwards
            // cannot reach the session already handed to the uploader.
            final JSONObject endedSession = session;
            session = null;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    new SessionUploader().send(context, endedSession);
                }
            }).start();
        }
    }

    public static String getBuildCode(Context context) {
        // Only a non-null result is cached; when the result is null, the manifest is read again on
        // the next call.
        if (buildCode == null) {
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);

                GregorianCalendar buildCal = new GregorianCalendar();
                ZipFile zf = new ZipFile(app.sourceDir);
                ZipEntry ze = zf.getEntry("AndroidManifest.xml");
                // If the archive has no manifest entry, getEntry returns null and the resulting
                // exception is caught below, leaving the build code null.
                long time = ze.getTime();
                zf.close();
                buildCal.setTime(new Date(time));

                // the code is only encoded in manifest timestamps from February 2002
                if (buildCal.get(Calendar.YEAR) == 2002 && buildCal.get(Calendar.MONTH) == 1) {
                    // Worked example: a manifest time on day 5 at minute 7, second 40 gives 40 / 2
                    // = 20 → U, 5 - 1 = 4 → E and 7 → H, so the code is UEH.
                    char c1 = codeCharAt(buildCal.get(Calendar.SECOND) / 2);
                    char c2 = codeCharAt(buildCal.get(Calendar.DAY_OF_MONTH) - 1);
                    char c3 = codeCharAt(buildCal.get(Calendar.MINUTE));
                    buildCode = new String(new char[]{c1, c2, c3});
                } else {
                    buildCode = null;
                }
            } catch (Exception e) {
                buildCode = null;
            }
        }
        return buildCode;
    }
}
