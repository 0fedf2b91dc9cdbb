/*
 * Sends app analytics events to Crashlytics Answers. For search, share, place-view and
 * empty-result events it also sends an event through the app's Piwik tracker when
 * ServerHelper.PIWIK_TRACK_EVENTS is set. Visit and consent events go to Google Analytics through
 * Utils.sendEventToGa instead of Piwik. Each Answers event adds only the attributes that have
 * values and gets a fixed app version through trackAppVersion. The Answers send and the Piwik send
 * each sit in their own try block, so an error in one is logged and does not stop the other. The
 * class keeps no state, so calls may come in any order.
 */
package com.solvirio.topplaces.Util;

import android.text.TextUtils;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.location.LocationHelper;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Review;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.michaelflisar.gdprdialog.GDPRConsentState;

import java.util.List;

import org.piwik.sdk.extra.TrackHelper;

final public class FabricEvents {

    /**
     * Tag under which every SmartLog message from this class is written.
     */
    final private static String TAG = "FabricEvents";

    /**
     * Log search event-analytics to fabric
     */
    public static void trackSearch(final String query, final String placeTypeId, final String subLevelPlaceTypeId) {

        // The Answers part catches Throwable and only logs a warning, so the Piwik part below
        // still runs after any failure here.
        try {
            final SearchEvent searchEvent = new SearchEvent();
            // TextUtils.isEmpty treats null and "" alike, so missing values are left out instead
            // of being sent as blank attributes.
            if (!TextUtils.isEmpty(query)) {
                searchEvent.putQuery(query);
            }
            if (!TextUtils.isEmpty(placeTypeId)) {
                searchEvent.putCustomAttribute("PlaceType", placeTypeId);
            }
            if (!TextUtils.isEmpty(subLevelPlaceTypeId)) {
                searchEvent.putCustomAttribute("Place SubType", subLevelPlaceTypeId);
            }
            // Each Answers event built in this class gets the same "App version" attribute through
            // this helper.
            trackAppVersion(searchEvent);

            Answers.getInstance().logSearch(searchEvent);

            SmartLog.d(TAG, "Search tracked: " + searchEvent);

        } catch (Throwable e2) {
            SmartLog.w(TAG, "trackSearch", e2);
        }

        // -------------------------------------------------------------------------------------------------------------------------------------------------

        if (ServerHelper.PIWIK_TRACK_EVENTS) {
            try {
                // The Piwik event has category "Search" and action set to the place type, or
                // "AllTypes" when none is given. The subtype becomes the name and the query
                // becomes the path, each only when present.
                final String placeTypeOrAll = TextUtils.isEmpty(placeTypeId) ? "AllTypes" : placeTypeId;
                TrackHelper.EventBuilder eventBuilder = TrackHelper.track().event("Search", placeTypeOrAll);
                if (!TextUtils.isEmpty(subLevelPlaceTypeId)) {
                    eventBuilder.name(subLevelPlaceTypeId);
                }
                if (!TextUtils.isEmpty(query)) {
                    eventBuilder.path(query);
                }
                // with(...) sends the built event through the tracker that Application holds. If
                // getInstance() returned null, the NullPointerException would be caught below and
                // logged.
                eventBuilder.with(Application.getInstance().getPiwikTracker());

            } catch (Throwable e) {
                SmartLog.e(TAG, "Piwik trackSearch error: " + e, e);
            }
        }
    }

    /**
     * Records a share action. Answers gets the method, id, title, type and a shortened text with
     * its full length, while Piwik gets the method (or "Unknown"), type and title.
     */
    public static void trackSharing(final String sharingMethod, final String itemId, final String itemTitle, final String itemType, final String contentText) {

        try {
            ShareEvent shareEvent = new ShareEvent();
            if (!TextUtils.isEmpty(sharingMethod)) {
                shareEvent.putMethod(sharingMethod);
            }
            if (!TextUtils.isEmpty(itemId)) {
                shareEvent.putContentId(itemId);
            }
            if (!TextUtils.isEmpty(itemTitle)) {
                shareEvent.putContentName(itemTitle);
            }
            if (!TextUtils.isEmpty(itemType)) {
                shareEvent.putContentType(itemType);
            }
            if (!TextUtils.isEmpty(contentText)) {
                // Text longer than 64 characters is cut to its first 62 characters plus "..",
                // which makes 64. For example, a 100-character text is sent as 64 characters while
                // "Text Length (chars)" still reports 100. Text of exactly 64 characters is sent
                // unchanged.
                final int textLength = contentText.length();
                String contentText63 = contentText;
                if (textLength > 64) {
                    contentText63 = contentText.substring(0, 62) + "..";
                }
                shareEvent.putCustomAttribute("Text", contentText63);
                shareEvent.putCustomAttribute("Text Length (chars)", textLength);
            }
            trackAppVersion(shareEvent);

            Answers.getInstance().logShare(shareEvent);

            SmartLog.d(TAG, "Sharing tracked: " + shareEvent);

        } catch (Throwable e2) {
            SmartLog.w(TAG, "trackSharing", e2);
        }

        // -------------------------------------------------------------------------------------------------------------------------------------------------
        if (ServerHelper.PIWIK_TRACK_EVENTS) {
            try {
                // The action falls back to "Unknown" when no sharing method is given, so the Piwik
                // event always has an action.
                TrackHelper.EventBuilder eventBuilder = TrackHelper.track().event("Share", TextUtils.isEmpty(sharingMethod) ? "Unknown" : sharingMethod);
                if (!TextUtils.isEmpty(itemType)) {
                    eventBuilder.name(itemType);
                }
                if (!TextUtils.isEmpty(itemTitle)) {
                    eventBuilder.path(itemTitle);
                }
                eventBuilder.with(Application.getInstance().getPiwikTracker());

            } catch (Throwable e) {
                SmartLog.e(TAG, "Piwik trackSharing error: " + e, e);
            }
        }
    }

    /**
     * Records that a place's details were opened. Most arguments are reduced to counts or to
     * "true"/"false" presence flags rather than sent as content, so only the id, title, type,
     * hours, price, rating and country carry actual values.
     */
    public static void trackPlaceView(final String placeId, final String placeTitle, final String placeType,
                                      final boolean openedFromSavedList, final boolean isSavedList, final int openNowState,
                                      final String openHoursToday, final int priceRange,
                                      final Double rating, int totalVotes,
                                      final List<Review> reviews,
                                      final String icon, final List<String> photos, final String country, final String countryCode,
                                      final String address, final String maps, final String phone, final String website) {

        try {
            final ContentViewEvent contentViewEvent = new ContentViewEvent();
            if (!TextUtils.isEmpty(placeId)) {
                contentViewEvent.putContentId(placeId);
            }
            if (!TextUtils.isEmpty(placeTitle)) {
                contentViewEvent.putContentName(placeTitle);
            }
            if (!TextUtils.isEmpty(placeType)) {
                contentViewEvent.putContentType(placeType);
            }
            // "Opened From Saved" is sent only when isSavedList is true, and its value comes from
            // openedFromSavedList.
            if (isSavedList) {
                contentViewEvent.putCustomAttribute("Opened From Saved", Boolean.toString(openedFromSavedList));
            }
            // openNowState 0 maps to "open", 1 maps to "not open", and any other value maps to the
            // third label.
            String openStatus = openNowState == 0 ? "open" : (openNowState == 1 ? "not open" : "unkown");
            contentViewEvent.putCustomAttribute("Is open now", openStatus);

            if (!TextUtils.isEmpty(openHoursToday)) {
                contentViewEvent.putCustomAttribute("Open hours today", openHoursToday);
            }
            // A negative price range counts as absent and is left out; 0 and above are sent as
            // numbers.
            if (priceRange >= 0) {
                contentViewEvent.putCustomAttribute("Price Level", priceRange);
            }
            // Only a finite rating is sent; null, NaN and infinite values are skipped.
            if (rating != null && !rating.isInfinite() && !rating.isNaN()) {
                contentViewEvent.putCustomAttribute("Rating", rating);
            }
            // Negative vote counts are clamped to 0. A null or empty list of reviews or photos is
            // counted as 0.
            contentViewEvent.putCustomAttribute("Total Votes", Math.max(totalVotes, 0));
            contentViewEvent.putCustomAttribute("Total Reviews", reviews == null || reviews.isEmpty() ? 0 : Math.max(reviews.size(), 0));
            contentViewEvent.putCustomAttribute("Total Photos", photos == null || photos.isEmpty() ? 0 : photos.size());
            contentViewEvent.putCustomAttribute("Has Icon", String.valueOf(!TextUtils.isEmpty(icon)));
            // country, or country code as fallback
            final String finalCountry = TextUtils.isEmpty(countryCode) ? country : countryCode;
            if (!TextUtils.isEmpty(finalCountry)) {
                contentViewEvent.putCustomAttribute("Country", finalCountry);
            }
            // Address, phone and website are sent only as "true"/"false" flags that say whether a
            // value exists, never as their contents.
            contentViewEvent.putCustomAttribute("Address", String.valueOf(!TextUtils.isEmpty(address)));
            contentViewEvent.putCustomAttribute("Has Phone", String.valueOf(!TextUtils.isEmpty(phone)));
            contentViewEvent.putCustomAttribute("Has Website", String.valueOf(!TextUtils.isEmpty(website)));
            trackAppVersion(contentViewEvent);

            Answers.getInstance().logContentView(contentViewEvent);

            SmartLog.d(TAG, "Place view tracked: " + contentViewEvent);

        } catch (Throwable e2) {
            SmartLog.w(TAG, "trackPlaceView", e2);
        }

        // -------------------------------------------------------------------------------------------------------------------------------------------------

        if (ServerHelper.PIWIK_TRACK_EVENTS) {
            try {
                // The Piwik event has category "PlaceView" and action set to the place type or
                // "Unknown". The title goes into the name and the place id into the path.
                TrackHelper.EventBuilder eventBuilder = TrackHelper.track().event("PlaceView", TextUtils.isEmpty(placeType) ? "Unknown" : placeType);
                if (!TextUtils.isEmpty(placeTitle)) {
                    eventBuilder.name(placeTitle);
                }
                if (!TextUtils.isEmpty(placeId)) {
                    eventBuilder.path(placeId);
                }
                eventBuilder.with(Application.getInstance().getPiwikTracker());

            } catch (Throwable e) {
                SmartLog.e(TAG, "Piwik trackPlaceView error: " + e, e);
            }
        }
    }

    /**
     * Records a search that returned nothing. methodName fills the Answers "Error" attribute and
     * is also used unchanged as the Piwik action.
     */
    public static void trackEmptySearchResults(final String methodName, final String searchQuery, final String searchType, final String country,
                                               final String cuisineType, final double latitude, final double longitude) {
        try {
            final CustomEvent customEvent = new CustomEvent("EmptySearchResults");
            customEvent.putCustomAttribute("Error", methodName);
            // Only whether the coordinates pass LocationHelper.checkCoordinates is sent, as
            // "true"/"false". The latitude and longitude themselves are never sent.
            customEvent.putCustomAttribute("Has Coordinates", String.valueOf(LocationHelper.checkCoordinates(latitude, longitude)));
            if (!TextUtils.isEmpty(searchQuery)) {
                customEvent.putCustomAttribute("SearchQuery", searchQuery);
            }
            if (!TextUtils.isEmpty(searchType)) {
                customEvent.putCustomAttribute("PlaceType", searchType);
            }
            if (!TextUtils.isEmpty(country)) {
                customEvent.putCustomAttribute("Country", country);
            }
            if (!TextUtils.isEmpty(cuisineType)) {
                customEvent.putCustomAttribute("Cuisine", cuisineType);
            }
            trackAppVersion(customEvent);

            Answers.getInstance().logCustom(customEvent);

            SmartLog.d(TAG, "Empty search results tracked: " + customEvent);

        } catch (Throwable e2) {
            SmartLog.w(TAG, "trackEmptySearchResults", e2);
        }

        // -------------------------------------------------------------------------------------------------------------------------------------------------
        if (ServerHelper.PIWIK_TRACK_EVENTS) {
            try {
                TrackHelper.EventBuilder eventBuilder = TrackHelper.track().event("EmptySearchResults", methodName);
                if (!TextUtils.isEmpty(searchType)) {
                    eventBuilder.name(searchType);
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    eventBuilder.path(searchQuery);
                }
                eventBuilder.with(Application.getInstance().getPiwikTracker());

            } catch (Throwable e) {
                SmartLog.e(TAG, "Piwik trackEmptySearchResults error: " + e, e);
            }
        }
    }

    /**
     * Records a screen visit in Answers and in Google Analytics. The analytics call sits outside
     * the try block, and its first argument is null where FeedBackManager passes a Context.
     */
    public static void trackUserVisit(final String screenNameOrTitle) {
        // Fabric
        try {
            final CustomEvent customEvent = new CustomEvent("UserVisit");
            customEvent.putCustomAttribute("ScreenName", screenNameOrTitle);
            trackAppVersion(customEvent);

            Answers.getInstance().logCustom(customEvent);

            SmartLog.d(TAG, "UserVisit tracked: " + customEvent);

        } catch (Throwable e2) {
            SmartLog.w(TAG, "trackUserVisit", e2);
        }

        // Google Analytics
        Utils.sendEventToGa(null, "UserVisit", screenNameOrTitle, null, null);
    }

    /**
     * The consent and location enum names are read before the try block. consentState,
     * getConsent() and getLocation() must therefore be non-null, or the exception reaches the
     * caller.
     */
    public static void trackGDPRConsent(final GDPRConsentState consentState) {
        final String consentName = consentState.getConsent().name();
        final String locationName = consentState.getLocation().name();
        // Fabric
        try {
            final CustomEvent customEvent = new CustomEvent("GDPRConsent");
            customEvent.putCustomAttribute("Consent", consentName);
            customEvent.putCustomAttribute("Location", locationName);
            trackAppVersion(customEvent);

            Answers.getInstance().logCustom(customEvent);

            SmartLog.d(TAG, "GDPRConsent tracked: " + customEvent);

        } catch (Throwable e2) {
            SmartLog.w(TAG, "trackGDPRConsent", e2);
        }

        // Google Analytics
        Utils.sendEventToGa(null, "GDPRConsent", consentName, locationName, null);
    }

    /**
     * Stamps a fixed version string rather than one read from the package at runtime, so each
     * Answers event carries the same value.
     */
    private static void trackAppVersion(final AnswersEvent eventAnswer) {
        eventAnswer.putCustomAttribute("App version", "3.65 (195)");
    }
}
