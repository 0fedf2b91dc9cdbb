/*
 * Loads every stored record of a given class on a background thread and installs the result in a
 * SavedActivity. The activity's indeterminate progress indicator is turned on in onPreExecute and
 * off in onPostExecute. doInBackground opens the DataManager, reads all records and reverses their
 * order, then posts to the UI thread to build a SavedListAdapter, hand it to the activity and sort
 * it. The DataManager is closed in every outcome, and failures are logged or shown as a toast
 * rather than thrown.
 */
package com.solvirio.topplaces.restaurant.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.saved.SavedActivity;
import com.solvirio.topplaces.saved.SavedListAdapter;

import java.util.ArrayList;
import java.util.Collections;

import net.selrora.datamanagementefficient.user.DataManager;

public class GetMultiplePlacesDetailsFromDbAsyncTask extends AsyncTask<Void, Void, Void> {

    Context context;
    private Class<?> clss;
    private int limit;

    private SavedActivity savedActivity;
    double lat;
    double lon;

    public GetMultiplePlacesDetailsFromDbAsyncTask(Context context, SavedActivity savedActivity, Class<?> classType, int limit, double lat, double lon) {
        this.context = context;
        this.clss = classType;
        this.limit = limit;
        this.savedActivity = savedActivity;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        savedActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                savedActivity.setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    @Override
    protected Void doInBackground(Void... params) {
        this.getPlace(limit, clss);
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        savedActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                savedActivity.setProgressBarIndeterminateVisibility(true);
            }
        });
    }

    private void getPlace(int limit, Class<?> classType) {
        DataManager dm = null;
        try {
            dm = DataManager.getInstance(context);
            dm.open();
            // getAll returns a raw list, which is passed untyped to the adapter below.
            final ArrayList places = dm.getAll(classType);
            try {
                // If reversing fails, the error is logged and the list is still published in the
                // order getAll returned it.
                Collections.reverse(places);
            } catch (Exception e) {
                savedActivity.setProgressBarIndeterminateVisibility(false);
                SmartLog.e(e);
            }

            // The adapter is built and installed on the UI thread; sort runs last so it acts on
            // the adapter that has just been set.
            savedActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    SavedListAdapter adapter = new SavedListAdapter(savedActivity, R.layout.row_saved_list, places, false, false, "", lat, lon);

                    savedActivity.setmAdapter(adapter);
                    savedActivity.mSetAdapter(savedActivity.getAdapter());
                    savedActivity.sort();
                }

            });

        } catch (OutOfMemoryError em) {
            Utils.makeToast(context, "Error: out of memory");
        } catch (Exception e) {
            SmartLog.e(e);
        } finally {
            // always close the dm
            try {
                // The DataManager is closed only if it was obtained and is still open, and a
                // failing close is logged rather than thrown.
                if (dm != null && dm.isOpen())
                    dm.close();
            } catch (Exception e2) {
                SmartLog.e(e2);
            }
        }
    }
}
