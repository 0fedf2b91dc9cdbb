/*
 * Helpers for MainActivity: hiding the soft keyboard, turning coordinates into a short readable
 * address, offering to open location settings, and launching a share chooser for the app. Calls
 * that need the activity (system services, startActivity, strings) go through act. The geocoder
 * and the dialog builder use the context passed in. getAddress also writes the country code and
 * admin area it finds into the app preferences.
 */
package com.solvirio.topplaces.mainscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.os.IBinder;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.FabricEvents;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.preferences.TopPlacesAppPreferences;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MainActivityHelper {
    private MainActivity act;
    private Context context;

    public MainActivityHelper(MainActivity act, Context applicationContext) {
        this.act = act;
        this.context = applicationContext;
    }



    public void hideKeyboard(EditText editText) {
        // Flags 0 puts no implicit-only restriction on the request, and the field's window token
        // tells the input method which window to hide the keyboard for.
        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder binder = editText.getWindowToken();
        inputManager.hideSoftInputFromWindow(binder, 0);
    }

    /**
     * Returns null when offline or when no result is found. Otherwise it returns a primary part
     * followed by up to two comma-separated area names.
     */
    @SuppressWarnings("deprecation")
    protected String getAddress(double lat, double lng) {
        String address = null;
        if (!Utils.isOnline(context, false))
            return null;
        Geocoder geocoder;
        List<android.location.Address> addresses;
        try {
            geocoder = new Geocoder(context, Locale.getDefault());
            // Asks for at most one result. The lookup is synchronous and throws IOException when
            // the geocoding service cannot be reached.
            addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
                android.location.Address ad = addresses.get(0);
                // The primary part is the street first, then a feature name longer than 4
                // characters (a short one such as "12" is passed over), then the postal code, and
                // finally the raw coordinates, e.g. "51.5,-0.12".
                if (ad.getThoroughfare() != null)
                    address = ad.getThoroughfare();
                else if (ad.getFeatureName() != null && ad.getFeatureName().length() > 4)
                    address = ad.getFeatureName();
                else if (ad.getPostalCode() != null)
                    address = ad.getPostalCode();
                else
                    address = lat + "," + lng;
                //make address as latlng in app (if no address found)
                String subLocality = ad.getSubLocality();
                String locality = ad.getLocality();
                String adminArea = ad.getAdminArea();
                // Adds one area: the sub-locality unless it equals the feature name, otherwise the
                // locality unless it repeats the sub-locality or the feature name. All comparisons
                // ignore case.
                address += subLocality != null && !subLocality.equalsIgnoreCase(ad.getFeatureName()) ? ", " + subLocality :
                        locality != null && !locality.equalsIgnoreCase(subLocality) && !locality.equalsIgnoreCase(ad.getFeatureName()) ? ", " + locality : "";
                // The admin area is added only if it differs from all three names above. For
                // example, street "Main St", feature "12", no sub-locality, locality "Springfield"
                // and admin area "Illinois" give "Main St, Springfield, Illinois".
                address += adminArea != null && !adminArea.equalsIgnoreCase(subLocality) && !adminArea.equalsIgnoreCase(ad.getFeatureName()) &&
                        !adminArea.equalsIgnoreCase(locality) ? ", " + adminArea : "";
                String cc = ad.getCountryCode();
                // Only values that are present are written. If saving fails, the catch below still
                // returns the address that was already built.
                if (cc != null || adminArea != null) {
                    TopPlacesAppPreferences prefs = Application.getPreferences();
                    if (cc != null)
                        prefs.setCountry(cc);
                    if (adminArea != null)
                        prefs.setAdministrativeAreaLevel1(adminArea);

                }
            }
        } catch (IOException e) {
            // Logged as a warning with no exception attached, so it goes only to the Crashlytics
            // log and is not reported.
            SmartLog.w("MainActivityHelper", "getAddress warning: " + e);
        } catch (Throwable e) {
            // Any other failure is reported as an error with the throwable attached.
            SmartLog.e("MainActivityHelper", e, "getAddress error: " + e);
        }
        return address;
    }

    /**
     * place becomes the dialog message and gpsAsk the positive button label. The "don't show
     * again" button is added only when askFirstTime is false.
     */
    void showGpsDialog(final String appName, final String place, final String gpsAsk, final boolean askFirstTime) throws Exception {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(place)
                .setTitle(appName)
                .setPositiveButton(gpsAsk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        try {
                            // If no activity handles the settings action, startActivity throws;
                            // the dialog is then dismissed and both errors are logged.
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            act.startActivity(gpsOptionsIntent);
                        } catch (Exception ex) {
                            try {
                                if (dialog != null)
                                    dialog.dismiss();
                            } catch (Exception ex1) {
                                SmartLog.e(ex1);
                            }
                            SmartLog.e(ex);
                        }
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception ex) {
                            SmartLog.e(ex);
                        }
                    }
                });
        if (!askFirstTime) {
            builder.setNegativeButton(R.string.don_t_show_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    // Clicking an AlertDialog button also dismisses the dialog, so only the
                    // preference needs to be set.
                    Application.getPreferences().setShowGpsPopup(false);
                }
            });
        }
        AlertDialog dialog = builder.show();
        // Receives the dialog returned by show(), so it acts on a dialog that is already
        // displayed.
        Utils.changeDialogTextColour(dialog);
    }

    public void shareThisApp(String clickType) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String subject = act.getString(R.string.app_name);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The link goes out as plain text, and the chooser lets the user pick the target app.
            shareIntent.putExtra(Intent.EXTRA_TEXT, "http://app-link.example/share");
            act.startActivity(Intent.createChooser(shareIntent, "Choose one"));
            // Tracking comes after startActivity, so it is skipped if launching the chooser
            // throws.
            FabricEvents.trackSharing(clickType, "com.solvirio.topplaces", subject, "application", "http://app-link.example/share");
        } catch (Throwable e) {
            // e goes in as a format argument. AndroidSmartLogger takes it as the exception, and
            // String.format ignores the unused argument.
            SmartLog.e("MainActivityHelper", "App sharing error", e);
        }
    }

}
