package billing.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import mp.lib.model.Action;
import mp.lib.model.HttpAction;
import mp.lib.model.PaymentService;
import mp.lib.model.SimInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers of the SDK: hashing, the device and SIM facts it sends, the readers of action
 * XML and action Bundles, and sending an SMS.
 *
 * An action element names its kind in "type" and its name in "name":
 * <pre>
 * &lt;action type="http_request" name="start" url="..." method="GET|POST" response_type="1"&gt;
 *     &lt;param key="msisdn" value="" sent="true"/&gt;   (a "sig" param turns on signing)
 * &lt;/action&gt;
 * &lt;action type="ui_dialog"&gt; ...the children DcbDialogAction reads... &lt;/action&gt;
 * &lt;action type="ui_prompt" name="..." text="..." accept="..." cancel="..."/&gt;
 * &lt;action type="trigger" name="..." trigger_type="mt" pattern="..."&gt; reaction actions &lt;/action&gt;
 * </pre>
 * The Bundle of an action holds the same kind under com.fortumo.android.bundle.TYPE.
 */
public final class MoAction {

    public static final String TYPE = "com.fortumo.android.bundle.TYPE";

    public static String md5Hex(String text) {
        String hex = md5Digest(text).toString(16);
        while (hex.length() < 32) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * The MD5 of the UTF-8 text as a non-negative number; md5Hex is its hex form.
     */
    public static BigInteger md5Digest(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return new BigInteger(1, md5.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The mobile country and network codes of the SIM, "0" each when there is none.
     */
    public static SimInfo getMccMnc(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony != null ? telephony.getSimOperator() : null;
        if (operator == null || operator.length() < 4) {
            return new SimInfo("0", "0");
        }
        return new SimInfo(operator.substring(0, 3), operator.substring(3));
    }

    /**
     * A random id made on first use and kept in the SDK's preferences.
     */
    public static synchronized String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("user_id", userId).commit();
        }
        return userId;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The SIM's phone number, or null when it is unknown or may not be read.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephony != null ? telephony.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * "wifi", "mobile" for any other connection, or "none".
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isSimReady(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean parseBooleanAttribute(XmlPullParser parser, String name, boolean defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int parseIntAttribute(XmlPullParser parser, String name, int defaultValue) {
        try {
            return Integer.parseInt(parser.getAttributeValue(null, name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLongAttribute(XmlPullParser parser, String name) {
        try {
            return Long.parseLong(parser.getAttributeValue(null, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        ServiceResponseParser.skipElement(parser);
    }

    /**
     * Reads the action element the parser stands on, through its end tag. Returns null for a kind
     * this SDK does not know. Mode 1 is carrier billing, 3 credit card billing.
     */
    public static Action parseAction(Context context, PaymentService service, XmlPullParser parser, int mode)
            throws IOException, XmlPullParserException {
        String type = String.valueOf(parser.getAttributeValue(null, "type"));
        String name = parser.getAttributeValue(null, "name");
        if (type.equals("ui_dialog")) {
            return new DcbDialogAction(parser);
        }
        if (type.equals("ui_prompt")) {
            Action prompt = new UiPromptAction(name, parser.getAttributeValue(null, "text"),
                    parser.getAttributeValue(null, "accept"), parser.getAttributeValue(null, "cancel"));
            skipElement(parser);
            return prompt;
        }
        if (type.equals("trigger")) {
            TriggerAction trigger = new TriggerAction(name, parser.getAttributeValue(null, "trigger_type"),
                    parser.getAttributeValue(null, "pattern"));
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    Action reaction = parseAction(context, service, parser, mode);
                    if (reaction != null) {
                        trigger.addReaction(reaction);
                    }
                }
            }
            return trigger;
        }
        if (type.equals("http_request")) {
            HttpAction action = new HttpAction(context, parser.getAttributeValue(null, "url"),
                    parser.getAttributeValue(null, "method"), name,
                    parseIntAttribute(parser, "response_type", 1));
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("param")) {
                        action.addParam(new Action.Param(parser.getAttributeValue(null, "key"),
                                parser.getAttributeValue(null, "value"),
                                parseBooleanAttribute(parser, "sent", true)));
                    }
                    skipElement(parser);
                }
            }
            return action;
        }
        ErrorReporter.warn("Unknown action type " + type);
        skipElement(parser);
        return null;
    }

    /**
     * Rebuilds an action from the Bundle its getExtras wrote; null for an unknown kind.
     */
    public static Action fromBundle(Context context, PaymentService service, Bundle bundle) {
        String type = bundle.getString(TYPE);
        if ("http_request".equals(type)) {
            return new HttpAction(context, bundle);
        }
        if ("ui_dialog".equals(type)) {
            return new DcbDialogAction(bundle);
        }
        if ("ui_prompt".equals(type)) {
            return new UiPromptAction(bundle);
        }
        if ("trigger".equals(type)) {
            return new TriggerAction(context, service, bundle);
        }
        return null;
    }

    /**
     * Trims the text and joins its words with "_", so it stays one word of an SMS.
     */
    public static String sanitize(String text) {
        return text == null ? null : text.trim().replaceAll("\\s+", "_");
    }

    public static void sendSms(String destination, String text, PendingIntent sentIntent) {
        SmsManager.getDefault().sendTextMessage(destination, null, text, sentIntent, null);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }
}
