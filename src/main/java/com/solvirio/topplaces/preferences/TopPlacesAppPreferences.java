/*
 * Exposes the app's settings, kept in the private SharedPreferences file named TopPlaces at schema
 * version 1, as typed getters and setters with per-key defaults. Because performMigrations is not
 * overridden, a version change is only recorded. The current location is saved as several keys in
 * one batch and read back through a chain of fallbacks. A few getters derive values: place types
 * merge a resource array with a stored comma list, the kilometre flag is computed and saved on
 * first read, and run counters are read then incremented.
 */
package com.solvirio.topplaces.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.location.LocationHelper;
import com.solvirio.topplaces.log.SmartLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public final class TopPlacesAppPreferences extends SharedPreferencesWrapper {
    public TopPlacesAppPreferences(Context ctx) {
        super(ctx.getSharedPreferences("TopPlaces", Context.MODE_PRIVATE), 1);
    }

    /**
     * Tries three sources in order: the saved location written by setMyLocation, then the last
     * known coordinates stored as strings, then the manual location. It returns as soon as
     * LocationHelper.fromData yields non-null, and otherwise returns whatever the last attempt
     * gave.
     */
    public Location getMyLocation() {
        Location loc;
        loc = LocationHelper.fromData(
                getFloat("myLocationLat"),
                getFloat("myLocationLon"),
                getStringNullable("location_name")
        );
        if (loc != null) {
            // Extra fields are filled only for the saved location, with defaults of 15 for
            // altitude, 10000 for accuracy and 0 for time when the keys are absent.
            loc.setAltitude(getInt("myLocationAlt", 15));
            loc.setAccuracy(getFloat("myLocationAcc", 10000.0F));
            loc.setTime(getLong("myLocationLastUpdate"));
            return loc;
        }

        // Try last known location
        try {
            // A value that is not a number makes parseDouble throw NumberFormatException, which is
            // swallowed so the manual location is still tried.
            loc = LocationHelper.fromData(
                    Double.parseDouble(getString("lastknownLat", "0")),
                    Double.parseDouble(getString("lastknownLon", "0")),
                    null
            );
            if (loc != null) {
                return loc;
            }
        } catch (Throwable e) {
        }

        // Try manual location
        try {
            // These coordinates are also strings, and a missing key parses as 0 from the default.
            loc = LocationHelper.fromData(
                    Double.parseDouble(getString("manual_location_lat", "0")),
                    Double.parseDouble(getString("manual_location_lon", "0")),
                    getStringNullable("manual_location_name")
            );
            if (loc != null) {
                return loc;
            }
        } catch (Throwable e) {
        }
        return loc;
    }

    public void setMyLocation(Location location) {
        if (location == null) {
            // A null location clears all six keys in one apply, so getMyLocation falls through to
            // the other sources.
            remove("myLocationLat", "myLocationLon", "location_name", "myLocationAlt", "myLocationAcc", "myLocationLastUpdate");
            SmartLog.i("TopPlacesAppPreferences", "Removed my location");
        } else {
            SharedPreferences.Editor editor = edit();
            // Narrowing to float keeps about 7 significant digits: near latitude 50 the float step
            // is 2^-18, about 3.8e-6 degrees or roughly 0.4 m.
            final float lat = (float) location.getLatitude();
            final float lon = (float) location.getLongitude();
            editor.putFloat("myLocationLat", lat);
            editor.putFloat("myLocationLon", lon);
            editor.putString("location_name", LocationHelper.nameFromLocation(location));
            // The cast truncates, so 12.9 m becomes 12.
            editor.putInt("myLocationAlt", (int) location.getAltitude());
            editor.putFloat("myLocationAcc", location.getAccuracy());
            long time = location.getTime();
            // A time of 0 or -1 is replaced with the current clock time before storing.
            if (time == 0 || time == -1) {
                time = System.currentTimeMillis();
            }
            editor.putLong("myLocationLastUpdate", time);
            // One apply commits all six puts together on the shared Editor.
            editor.apply();
            SmartLog.i("TopPlacesAppPreferences", "Saving my location: %s", location);
        }
    }

    public long getMyLocationLastUpdate() {
        return getLong("myLocationLastUpdate", 0);
    }

    public boolean hasUserManualLocation() {
        return getBoolean("user_manual_location", false);
    }

    public void setHasUserManualLocation(boolean value) {
        setBoolean("user_manual_location", value);
    }

    public String getUserManualLocationName() {
        return getString("manual_location_name");
    }

    public String getAuthorName() {
        return getString("authorName");
    }

    public void setAuthorName(String value) {
        setString("authorName", value);
    }

    public boolean getAmPm() {
        return getBoolean("am_pm", false);
    }

    public void setAmPm(boolean value) {
        setBoolean("am_pm", value);
    }

    public String getCountry() {
        return getStringNullable("country");
    }

    public void setCountry(String value) {
        setString("country", value);
    }

    public String getCity() {
        return getString("city");
    }

    public String getAdministrativeAreaLevel1() {
        return getStringNullable("administrative_area_level_1");
    }

    public void setAdministrativeAreaLevel1(String value) {
        setString("administrative_area_level_1", value);
    }

    public void removeAdministrativeAreaLevel1() {
        remove("administrative_area_level_1");
    }

    public int getRadius() {
        return getInt("radius", 1600);
    }

    public int getPlaceSort() {
        // 0 = distance, 1 rating, 2 open status
        return getInt("place_sort", 2);
    }

    public void setPlaceSort(int value) {
        setInt("place_sort", value);
    }

    // El id+idcategory guardado como (firElement.idcat.id)
    public Set<String> getAddedCuisines() {
        return getStringSet("added_cuisines");
    }

    public void setAddedCuisines(Set<String> value) {
        setStringSet("added_cuisines", value);
    }

    public String getPlaceTypeArrayString() {
        String value = "";
        // getString already catches read failures, so this catch sees only an Exception that
        // escapes it; it then drops the stored key so later reads start empty.
        try {
            value = getString("placeTypeArray", "");
        } catch (Exception e) {
            SmartLog.e("TopPlacesAppPreferences", e);
            edit().remove("placeTypeArray").apply();
            value = "";
        }
        return value;
    }

    public ArrayList<String> getPlaceTypeArrayList() {
        final String string = getPlaceTypeArrayString();
        // Custom types come as a comma list, and empty pieces are skipped, so a stored empty
        // string adds nothing.
        String[] customTypes = string.split(",");
        Resources resources = Application.getContext().getResources();
        // The resource array must be non-empty, since each insert index is size - 1.
        ArrayList<String> placeTypeArray = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.place_type)));
        if (customTypes.length > 0) {
            for (String cType : customTypes) {
                if (!cType.isEmpty()) {
                    // Inserts before the last resource entry and keeps the stored order: with
                    // resources [A, B, Other] and stored x,,y the result is [A, B, x, y, Other].
                    placeTypeArray.add(placeTypeArray.size() - 1, cType);
                }
            }
        }
        return placeTypeArray;
    }

    public void setPlaceTypeArrayString(String value) {
        setString("placeTypeArray", value);
    }

    public boolean getShowKilometerUnit() {
        // This checks contains on the store itself, so a stored false is told apart from a missing
        // key.
        if (!prefs.contains("kilometers")) {
            // On first read the unit is derived by Utils.showKilometerUnit and saved, so later
            // reads return the stored choice.
            boolean isKM = Utils.showKilometerUnit(null);
            setShowKilometerUnit(isKM);
            return isKM;
        }
        return getBoolean("kilometers", false);
    }

    public void setShowKilometerUnit(boolean value) {
        setBoolean("kilometers", value);
    }

    public boolean getFoodHygieneDialog() {
        return getBoolean("FoodHygieneDialog", true);
    }

    public void setFoodHygieneDialog(boolean value) {
        setBoolean("FoodHygieneDialog", value);
    }

    public boolean getShowFulltimeDialog() {
        return getBoolean("showFulltimeDialog", true);
    }

    public void setShowFulltimeDialog(boolean value) {
        setBoolean("showFulltimeDialog", value);
    }

    public boolean getShowGpsPopup() {
        return getBoolean("showGpsPopup", true);
    }

    public void setShowGpsPopup(boolean value) {
        setBoolean("showGpsPopup", value);
    }

    public boolean isSavedSomethingInDb() {
        return getBoolean("savedSomethingIndB", false);
    }

    public void setSavedSomethingInDb(boolean value) {
        setBoolean("savedSomethingIndB", value);
    }

    public int getLastSavedNavigationPosition() {
        return getInt("lastSavedNavigationPosition", 0);
    }

    public void setLastSavedNavigationPosition(int value) {
        setInt("lastSavedNavigationPosition", value);
    }

    public void setTransactionRestored(boolean value) {
        setBoolean("transactionRestored", value);
    }

    public long getLastVisitTime() {
        return getLong("lastVisitTime", 0);
    }

    public void setLastVisitTime(long value) {
        setLong("lastVisitTime", value);
    }

    public Set<String> getPermClosedHiddenPlacesCustomSet() {
        return getStringSet("permClosedHiddenPlaces");
    }

    public void setPermClosedHiddenPlacesCustomSet(Set<String> value) {
        setStringSet("permClosedHiddenPlaces", value);
    }

    public int getAndIncrementMainActivityRunNum() {
        return getAndIncrementActivityRunNum("PlaceDetailsActivityRunNum", 0);
    }

    public int getAndIncrementRestaurantsActivityRunNum() {
        return getAndIncrementActivityRunNum("runNumber", 0);
    }

    public int getAndIncrementPlaceDetailsActivityRunNum() {
        return getAndIncrementActivityRunNum("mainActivityRunNumber", 1);
    }

    /**
     * Returns the value before incrementing and stores that value plus one. For example, an absent
     * key with default 1 returns 1 and stores 2, and the next call returns 2.
     */
    private int getAndIncrementActivityRunNum(String key, int defaultVal) {
        int num = getInt(key, defaultVal);
        int next = num + 1;
        setInt(key, next);
        return num;
    }
}
