/*
 * Checks whether Google Play services can be used, and for failures the user can resolve it shows
 * the library's error dialog before returning false.
 */
package com.solvirio.topplaces.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GmapServicesUtil {
    public static boolean isGooglePlayServiceAvailable(Context context) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS)
            return true;

        if (googleApiAvailability.isUserResolvableError(resultCode)) {
            // The context is cast to Activity here, so a caller that can hit a resolvable error
            // must pass an Activity; 2404 is passed as the dialog's request code.
            Dialog dialog = googleApiAvailability.getErrorDialog((Activity) context, resultCode, 2404);
            dialog.show();
        }
        return false;
    }

}
