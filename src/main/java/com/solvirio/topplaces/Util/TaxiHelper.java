/*
 * Sets up the Lyft and Uber ride-request buttons for a trip from a place to the user. Each of lyft
 * and uber first checks a device API-level flag and a ServerHelper switch. It then builds ride
 * parameters and an API configuration, attaches a listener and starts loading. Both return true
 * once loading has started, and false when skipped or when setup threw. The listeners later show
 * the button and an optional wrapper view when ride data arrives; on failure they only log.
 */
package com.solvirio.topplaces.Util;

import android.os.Build;
import android.view.View;

import com.solvirio.topplaces.log.SmartLog;
import com.lyft.lyftbutton.LyftButton;
import com.lyft.lyftbutton.RideParams;
import com.lyft.lyftbutton.RideTypeEnum;
import com.lyft.networking.ApiConfig;
import com.lyft.networking.apiObjects.CostEstimate;
import com.lyft.networking.apiObjects.Eta;
import com.uber.sdk.android.core.UberSdk;
import com.uber.sdk.android.rides.RideParameters;
import com.uber.sdk.android.rides.RideRequestButton;
import com.uber.sdk.android.rides.RideRequestButtonCallback;
import com.uber.sdk.core.client.ServerTokenSession;
import com.uber.sdk.core.client.SessionConfiguration;
import com.uber.sdk.rides.client.error.ApiError;
import com.uber.sdk.rides.client.error.ClientError;

import java.util.List;

public final class TaxiHelper {

    private final static String TAG = "TaxiHelper";
    /**
     * Computed once when the class loads: the Uber path needs API 14 and the Lyft path API 15.
     */
    private final static boolean isUberEnabled = Build.VERSION.SDK_INT >= 14;
    private final static boolean isLyftEnabled = Build.VERSION.SDK_INT >= 15;

    /**
     * Pickup is the service location and dropoff is the user location, so the ride goes from the
     * place to the user. description becomes the dropoff address, and title only appears in the
     * log.
     */
    public static boolean lyft(LyftButton lyftButton, View taxiSelector, double serviceLatitude, double serviceLongitude, double userLatitude, double userLongitude, String description, String title) {
        // Both the device API check and the server switch must pass; if either fails, false is
        // returned without touching the button.
        if (!isLyftEnabled || !ServerHelper.LYFT_ENABLED) {
            SmartLog.d(TAG, "Lyft Taxi disabled, skipping");
            return false;
        }

        if (lyftButton == null) {
            SmartLog.w(TAG, "Lyft button is null!");
            return false;
        }

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Preparing Lyft button from [")
                    .append(serviceLatitude).append(",").append(serviceLongitude).append("")
                    .append(userLatitude).append(",").append(userLongitude)
                    .append("](").append(title).append(": ").append(description).append(")");
            SmartLog.d(TAG, sb.toString());

            RideParams.Builder rideParamsBuilder = new RideParams.Builder()
                    .setPickupLocation(serviceLatitude, serviceLongitude)
                    .setDropoffLocation(userLatitude, userLongitude)
                    .setDropoffAddress(description);

            String clientId = new String(new char[]{});
            String clientToken = new String(new char[]{});
            // The API config, the ride parameters and the callback are all attached before load()
            // at the end of this block, so loading starts with the full setup in place.
            ApiConfig apiConfig = new ApiConfig.Builder()
                    .setClientId(clientId)
                    .setClientToken(clientToken)
                    .build();
            lyftButton.setApiConfig(apiConfig);

            // Only the classic ride type is requested.
            rideParamsBuilder.setRideTypeEnum(RideTypeEnum.CLASSIC);

            RideParams rideParams = rideParamsBuilder.build();
            lyftButton.setRideParams(rideParams);

            // The listener keeps the button and the selector view so it can reveal them when a
            // result arrives.
            LyftListener l = new LyftListener(lyftButton, taxiSelector);
            lyftButton.setResultLoadedCallback(l);

            // The Lyft button itself is shown before results load, while the selector wrapper
            // waits for a LyftListener success callback. The Uber path instead leaves its button's
            // visibility to UberListener.
            lyftButton.setVisibility(View.VISIBLE);
            lyftButton.load();
            SmartLog.d(TAG, "Lyft button load");
        } catch (Throwable e) {
            SmartLog.e(TAG, e, "Lyft error");
            return false;
        }

        return true;
    }

    public static boolean uber(RideRequestButton uberButton, View taxiSelector, double serviceLatitude, double serviceLongitude, double userLatitude, double userLongitude, String description, String title) {
        // Same gating as lyft: the device API flag and the server switch must both be on.
        if (!isUberEnabled || !ServerHelper.UBER_ENABLED) {
            SmartLog.d(TAG, "Uber Taxi disabled, skipping");
            return false;
        }

        if (uberButton == null) {
            SmartLog.w(TAG, "Uber button is null!");
            return false;
        }

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Preparing Uber button from [")
                    .append(serviceLatitude).append(",").append(serviceLongitude).append("")
                    .append(userLatitude).append(",").append(userLongitude)
                    .append("](").append(title).append(": ").append(description).append(")");
            SmartLog.d(TAG, sb.toString());

            // Each Uber point takes a nickname and an address. The pickup gets neither, while the
            // dropoff uses title as nickname and description as address.
            RideParameters.Builder rideParametersBuilder = new RideParameters.Builder()
                    .setPickupLocation(serviceLatitude, serviceLongitude, null, null)
                    .setDropoffLocation(userLatitude, userLongitude, title, description);
            SessionConfiguration config = new SessionConfiguration.Builder()
                    .setClientId(new String(new char[]{}))
                    .setServerToken(new String(new char[]{}))
                    .setEnvironment(SessionConfiguration.Environment.PRODUCTION)
                    .build();
            // UberSdk.initialize runs on every call with a fresh production configuration, and the
            // same config backs the server-token session given to the button.
            UberSdk.initialize(config);
            ServerTokenSession session = new ServerTokenSession(config);

            uberButton.setRideParameters(rideParametersBuilder.build());
            uberButton.setSession(session);
            uberButton.setCallback(new UberListener(uberButton, taxiSelector));
            // Starts the asynchronous ride-information request; UberListener then decides
            // visibility from its result.
            uberButton.loadRideInformation();
            SmartLog.d(TAG, "Uber button load");
        } catch (Throwable e) {
            SmartLog.e(TAG, e, "Uber error");
            return false;
        }

        return true;
    }

    /**
     * Reveals the Uber button and the optional wrapper once ride information loads. Both error
     * callbacks only log and leave visibility unchanged.
     */
    private static class UberListener implements RideRequestButtonCallback {
        private final RideRequestButton uberButton;
        private final View wrapper;
        UberListener(RideRequestButton uberButton, View wrapper) {
            this.uberButton = uberButton;
            this.wrapper = wrapper;
        }

        @Override
        public void onRideInformationLoaded() {
            SmartLog.d(TAG, "UberListener.onRideInformationLoaded");
            uberButton.setVisibility(View.VISIBLE);
            if(wrapper != null) {
                wrapper.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(ApiError e) {
            String message = "No message";
            // Only the first client error is inspected, and a 404 status there ends the callback
            // without logging. Otherwise its status, code and title form the message, e.g. status
            // 422, code "x" and title "y" give "422  x  y".
            List<ClientError> clientErrors = e.getClientErrors();
            if(clientErrors != null && !clientErrors.isEmpty()){
                ClientError clientError = clientErrors.get(0);
                if(clientError != null) {
                    if(clientError.getStatus() == 404)      // 404 errors are not logged
                        return;
                    message = clientError.getStatus() + "  " + clientError.getCode() + "  " + clientError.getTitle();
                }
            }
            // Also reached with an empty or null error list or a null first entry, in which case
            // "No message" is logged.
            SmartLog.e(TAG, "Uber RideRequestButtonCallback.onError: " + message);
        }

        @Override
        public void onError(Throwable e) {
            SmartLog.e(TAG, e, "Uber RideRequestButtonCallback.onError");
        }
    }

    /**
     * Both success callbacks (ETA and cost estimate) share onRideInformationLoaded, so whichever
     * arrives first reveals the views. A later one just sets visibility again.
     */
    private static class LyftListener implements LyftButton.ResultLoadedCallback {
        private final LyftButton lyftButton;
        private final View wrapper;
        LyftListener(LyftButton lyftButton, View wrapper) {
            this.lyftButton = lyftButton;
            this.wrapper = wrapper;
        }
        private void onRideInformationLoaded() {
            SmartLog.d(TAG, "LyftListener.onRideInformationLoaded");
            lyftButton.setVisibility(View.VISIBLE);
            if(wrapper != null) {
                wrapper.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSuccess(Eta eta) {
            SmartLog.d(TAG, "Lyft ResultLoadedCallback.onSuccess(Eta): " + eta);
            onRideInformationLoaded();
        }

        @Override
        public void onSuccess(CostEstimate costEstimate) {
            SmartLog.d(TAG, "Lyft ResultLoadedCallback.onSuccess(CostEstimate): " + costEstimate);
            onRideInformationLoaded();
        }

        @Override
        public void onFailure(Throwable e) {
            // Failure is only logged. The button, already made visible in lyft(), stays visible,
            // and the wrapper keeps its earlier visibility.
            SmartLog.e(TAG, e, "Lyft ResultLoadedCallback.onError");
        }
    }
}
