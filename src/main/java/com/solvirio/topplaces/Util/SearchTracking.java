/*
 * Reports a place search to the server as tracking data, without letting any failure reach the
 * caller. Both trackSearch entry points build a JSON payload from the device id, the coordinates
 * and the optional place filters. They log it, forward the query to FabricEvents, and hand the
 * JSON to AsyncUtils.asyncForce inside an AsyncTrackingTask. That task encrypts the JSON with
 * ServerHelper, posts it as one form field to API_ENDPOINT and closes the response. Errors,
 * whether on the calling thread or in the task, are only logged.
 */
package com.solvirio.topplaces.Util;

import android.content.Context;
import android.text.TextUtils;

import com.solvirio.topplaces.log.SmartLog;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class SearchTracking {

    private final static String TAG = "SearchTracking";

    /**
     * Built by appending a path to ServerHelper.SERVER_URL, so it follows whatever server base
     * that constant holds.
     */
    static final String API_ENDPOINT = ServerHelper.SERVER_URL + "search/set/";

    public static void trackSearch(Context context, double latitude, double longitude, String placeId, String category, String searchQuery){
        // Resolves the device id from the context and delegates to the string overload, so both
        // entry points produce the same payload.
        trackSearch(Utils.getDeviceId(context), latitude, longitude, placeId, category, searchQuery);
    }

    public static void trackSearch(String deviceId, double latitude, double longitude, String placeId, String category, String searchQuery){
        // Declared outside the try so the catch can log whatever JSON was built, or null if
        // generating it threw.
        String json = null;
        try {
            json = generateJson(deviceId, latitude, longitude, placeId, category, searchQuery);
            SmartLog.d(TAG, "trackSearch: " + json);
            FabricEvents.trackSearch(searchQuery, placeId, category);
            // The send is handed to AsyncUtils.asyncForce, and failures during the request are
            // caught by the task's own run method.
            AsyncUtils.asyncForce(new AsyncTrackingTask(json));
        }catch (Throwable e){
            // Web errors should not affect user experience)
            SmartLog.e(TAG, e, "trackSearch: " + json);
        }
    }

    private static class AsyncTrackingTask implements Runnable {
        private final String json;
        AsyncTrackingTask(String json) {
            this.json = json;
        }

        @Override
        public void run() {
            // A null or empty payload is logged as an error and nothing is posted.
            if(json == null || json.isEmpty()){
                SmartLog.e(TAG, "AsyncTrackingTask: empty json");
                return;
            }

            try {
                // The plaintext JSON is encrypted first and sent as the single form field named
                // payload.
                final String encryptedJson = ServerHelper.encryptData(json);
                FormBody postParams = new FormBody.Builder()
                        .add("payload", encryptedJson)
                        .build();
                Response response = NetworkHelper.simplePost(API_ENDPOINT, postParams);
                // A null response or a status outside 2xx is logged together with the plaintext
                // JSON; there is no retry.
                if (response == null || !response.isSuccessful()) {
                    SmartLog.e(TAG, "Unexpected tracking result " + response + ";  JSON: " + json);
                }
                // Runs after the status check in both outcomes, so the response is released
                // whether it succeeded or not; it also receives null when simplePost returned
                // null.
                NetworkHelper.closeResponse(response);
            } catch (SocketTimeoutException | SocketException | UnknownHostException | SSLException e) {
                // Minor network errors (tracking is not critical feature), don't mess pretty logs
                SmartLog.w(TAG, "AsyncTrackingTask warning: " + e);
            } catch (Throwable e) {
                // Web errors should not affect user experience)
                SmartLog.e(TAG, e, "AsyncTrackingTask error: " + json);
            }
        }
    }

    /**
     * deviceId and both coordinates are put unconditionally, with the coordinates stored as
     * strings via Double.toString (52.5 becomes "52.5"). placeId is written under placeType,
     * category under placeSubType, and searchQuery under its own key, each only when non-empty.
     */
    static String generateJson(String deviceId, double latitude, double longitude, CharSequence placeId, CharSequence category, CharSequence searchQuery){
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("latitude", Double.toString(latitude));
            jsonObject.put("longitude", Double.toString(longitude));
            if(!TextUtils.isEmpty(placeId))
                jsonObject.put("placeType", placeId);
            if(!TextUtils.isEmpty(category))
                jsonObject.put("placeSubType", category);
            if(!TextUtils.isEmpty(searchQuery))
                jsonObject.put("searchQuery", searchQuery);
        } catch (Throwable e) {        // Not real cases
            SmartLog.wtf(TAG, e);
        }
        return jsonObject.toString();
    }

}
