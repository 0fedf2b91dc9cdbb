/*
 * Checks whether a SavedPlace with the given id is stored, either as an AsyncTask that takes the
 * id as its first argument or by calling isPlaceSaved directly on the current thread. A null or
 * blank id returns false without touching the DataManager. Otherwise it opens the DataManager,
 * finds records whose "id" field matches, and returns true only if at least one is found.
 */
package com.solvirio.topplaces.restaurant.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.SavedPlace;

import java.util.ArrayList;

import net.selrora.datamanagementefficient.user.DataManager;

import org.jsoup.helper.StringUtil;

public class IsPlaceSavedAsyncTask extends AsyncTask<String, Void, Boolean> {

    private Context context;

    @Override
    protected Boolean doInBackground(String... params) {
        // The task must be executed with at least one argument, because params[0] is read without
        // a length check.
        return isPlaceSaved(params[0]);
    }

    public IsPlaceSavedAsyncTask(Context context) {
        this.context = context;
    }

    public boolean isPlaceSaved(String place_id) {
        SmartLog.i("saved", "isPlaceSaved 0");
        if (place_id != null && !StringUtil.isBlank(place_id)) {
            DataManager dm = null;
            try {
                dm = DataManager.getInstance(context);
                dm.open();

                ArrayList objects = null;
                try {
                    // A failed lookup leaves objects null, so the method reports false rather than
                    // failing.
                    objects = dm.find(SavedPlace.class, "id", place_id);
                } catch (Exception e) {
                    SmartLog.e(e);
                }

                if (objects != null && objects.size() > 0) {
                    // The finally block still runs after this return, so the DataManager is closed
                    // before the result reaches the caller.
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                SmartLog.e(e);
            } finally {
                // always close the dm
                try {
                    if (dm != null) dm.close();
                } catch (Exception e2) {
                    SmartLog.e(e2);
                }
            }
            // Reached only when getInstance or open throws, so a database that cannot be opened
            // reads as not saved.
            return false;
        } else return false;
    }

}
