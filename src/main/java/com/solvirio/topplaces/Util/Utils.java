package com.solvirio.topplaces.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolia.lib.FennoLia;
import com.fennolia.lib.util.PackageChecker;
import com.google.android.gms.analytics.HitBuilders;
import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.location.LocationHelper;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helpers shared by the screens: toasts, analytics events, connectivity, locale and country, the
 * Places API base and key, formatting, and fonts.
 */
public final class Utils {

    public static final boolean IS_ANDROID = PlatformDependent.isAndroid();

    /** The Places API base, without a trailing "/". */
    private static final String PLACES_BASE_URL = "https://maps.googleapis.com/maps/api/place";

    private static final Set<String> EU_COUNTRIES = new HashSet<>(Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "GB", "IS", "LI", "NO"));

    /** Countries that measure road distances in miles. */
    private static final Set<String> MILES_COUNTRIES = new HashSet<>(Arrays.asList("US", "GB", "LR", "MM"));

    private static final Map<String, Typeface> FONTS = new HashMap<>();

    public static String getBaseUrl() {
        return PLACES_BASE_URL;
    }

    /** The Google API key that the config server's key/get sends; blank until it has come. */
    public static String getApiKey() {
        String key = ServerHelper.GOOGLE_API_KEY;
        return key != null ? key : "";
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /** The user's country as an upper-case ISO code: the stored one, the network's, or the locale's. */
    public static String getCountry(Context context) {
        String country = Application.getPreferences().getString("country", "");
        if (TextUtils.isEmpty(country) && context != null) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = telephony != null ? telephony.getNetworkCountryIso() : null;
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    public static String getCountryFullName(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
    }

    public static boolean isEU(Activity activity) {
        return EU_COUNTRIES.contains(getCountry(activity));
    }

    public static boolean showKilometerUnit(Context context) {
        return !MILES_COUNTRIES.contains(getCountry(context));
    }

    public static String getDeviceId(Context context) {
        Context c = context != null ? context : Application.getContext();
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        return PackageChecker.isInstalled(context, packageName);
    }

    /** The licence check of a demo build, or the store check of the free build. */
    public static void bCheck(Activity activity) {
        FennoLia.check(activity);
    }

    /** Whether a network is connected; when not, and asked to, tells the user so. */
    public static boolean isOnline(Context context, boolean showToast) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean online = info != null && info.isConnected();
        if (!online && showToast) {
            makeToast(context, context.getString(R.string.Failed_to_connect));
        }
        return online;
    }

    /** Sends an event to Google Analytics when the server enables events. */
    public static void sendEventToGa(Context context, String category, String action, String label, Long value) {
        if (!ServerHelper.GOOGLE_ANALYTICS_EVENTS_ENABLED) {
            return;
        }
        try {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
            if (label != null) {
                event.setLabel(label);
            }
            if (value != null) {
                event.setValue(value);
            }
            Application.getInstance().getDefaultTracker().send(event.build());
        } catch (Throwable t) {
            SmartLog.e("Utils", t, "sendEventToGa");
        }
    }

    public static void makeToast(int stringId) {
        makeToast(Application.getContext(), Application.getContext().getString(stringId));
    }

    public static void makeToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void makeToastLong(Context context, String text) {
        toast(context, text, Toast.LENGTH_LONG);
    }

    public static void makeToastLongSerious(int stringId) {
        makeToastLongSerious(Application.getContext(), Application.getContext().getString(stringId));
    }

    /** A long toast for an error the user must notice. */
    public static void makeToastLongSerious(Context context, String text) {
        toast(context, text, Toast.LENGTH_LONG);
    }

    /** Toasts are shown on the UI thread, whichever thread asks. */
    private static void toast(final Context context, final String text, final int duration) {
        AsyncUtils.onUiThreadRaw(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, duration).show();
            }
        });
    }

    public static void openWebsite(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SmartLog.e("Utils", e, "openWebsite");
        }
    }

    public static void changeDialogTextColour(AlertDialog dialog) {
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(getColor(dialog.getContext(), R.color.primary));
            }
        }
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static int getPixelsFromDp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Location getLastKnownLocation(Context context) {
        LocationHelper.updateLastKnownLocation();
        return LocationHelper.CURRENT_LOCATION;
    }

    /** Closes quietly; false when closing failed, which is logged. */
    public static boolean closeLogWarning(Closeable closeable) {
        if (closeable == null) {
            return true;
        }
        try {
            closeable.close();
            return true;
        } catch (IOException e) {
            SmartLog.w("Utils", e, "close failed");
            return false;
        }
    }

    public static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public static int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public static boolean isNotFinite(double value) {
        return Double.isNaN(value) || Double.isInfinite(value);
    }

    /** The value rounded to the given number of decimals. */
    public static double fastRound(int decimals, double value) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    /** The places in order, each place id kept once (its first occurrence). */
    public static List<Place> removeDuplicates(ArrayList<Place> places, boolean increasingDistance, int sortType) {
        Set<String> seen = new HashSet<>();
        List<Place> unique = new ArrayList<>(places.size());
        for (Place place : places) {
            if (place.getId() == null || seen.add(place.getId())) {
                unique.add(place);
            }
        }
        return unique;
    }

    /** The bitmap as base64 PNG, as the recently seen strip stores its pictures. */
    public static String encodeBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap decodeBase64(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** "east_european food" gives "East European Food". */
    public static String toCamelCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String word : text.replace('_', ' ').trim().split("\\s+")) {
            if (!word.isEmpty()) {
                out.append(out.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.toString();
    }

    /** "1730" gives "5:30 PM" in 12-hour form and "17:30" in 24-hour form. */
    public static String convertToAmPm(String time, boolean amPm) {
        if (time == null || !time.matches("\\d{4}")) {
            return time;
        }
        int hours = Integer.parseInt(time.substring(0, 2));
        String minutes = time.substring(2);
        if (!amPm) {
            return time.substring(0, 2) + ":" + minutes;
        }
        int twelve = hours % 12 == 0 ? 12 : hours % 12;
        return twelve + ":" + minutes + (hours < 12 ? " AM" : " PM");
    }

    /**
     * The place types, comma separated as the Places API gives them, in the user's language and
     * joined by the separator; a type without a translation is left out unless keepUnknown.
     */
    public static String getPlaceTypeTranslated(String types, Context context, String separator, boolean keepUnknown) {
        if (types == null) {
            return "";
        }
        Map<String, String> translated = ((Application) context.getApplicationContext()).getTranslatedPlaceTypeMap();
        List<String> names = new ArrayList<>();
        for (String type : types.split(",")) {
            String key = toCamelCase(type);
            if (key == null || key.isEmpty()) {
                continue;
            }
            if (translated.containsKey(key)) {
                names.add(translated.get(key));
            } else if (keepUnknown) {
                names.add(key);
            }
        }
        return TextUtils.join(separator, names);
    }

    /** The key whose value is the given one, or the value itself when no key has it. */
    public static <K> String getKeyByValue(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return value;
    }

    public static double milesToKm(double miles) {
        return DistanceCalc.milesToKm(miles);
    }

    public static void setFontRobotLightForOpeningTimes(Context context, TextView... views) {
        setFont(context, "Roboto-Light.ttf", views);
    }

    public static void setFontRobotBoldCondensed(Context context, TextView... views) {
        setFont(context, "Roboto-BoldCondensed.ttf", views);
    }

    private static void setFont(Context context, String asset, TextView... views) {
        Typeface font;
        synchronized (FONTS) {
            font = FONTS.get(asset);
            if (font == null) {
                font = Typeface.createFromAsset(context.getAssets(), asset);
                FONTS.put(asset, font);
            }
        }
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(font);
            }
        }
    }
}
