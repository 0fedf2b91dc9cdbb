/*
 * Reads every stored record of a given class on a background thread, reverses their order and
 * passes the list to a MultiplePlacesDResults callback. gotResults is called directly from
 * doInBackground, so it runs on the worker thread, and an implementation that touches views must
 * post to the UI thread itself. If opening or reading the DataManager fails, the callback is never
 * called. The DataManager is closed afterwards in every case.
 */
package com.solvirio.topplaces.restaurant.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;

import java.util.ArrayList;
import java.util.Collections;

import net.selrora.datamanagementefficient.user.DataManager;

public class GetMultiplePlacesForRecentlySeenDbAsyncTask extends AsyncTask<Void, Void, Void> {

    Context context;
    private Class<?> clss;
    private int limit;

    private MultiplePlacesDResults results;

    public GetMultiplePlacesForRecentlySeenDbAsyncTask(Context context, MultiplePlacesDResults results,
                                                       Class<?> classType, int limit) {

        this.context = context;
        this.clss = classType;
        this.limit = limit;
        this.results = results;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected Void doInBackground(Void... params) {
        this.getPlace(limit, clss);
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private void getPlace(int limit, Class<?> classType) {
        DataManager dm = null;
        try {
            dm = DataManager.getInstance(context);
            dm.open();
            ArrayList places = dm.getAll(classType);
            try {
                // A failed reverse is only logged; the callback still receives the list in the
                // order getAll returned it.
                Collections.reverse(places);
            } catch (Exception e) {
                SmartLog.e(e);
            }

            // This call happens while the DataManager is still open, because it is closed only in
            // the finally block below.
            results.gotResults(places);

        } catch (OutOfMemoryError em) {
            Utils.makeToast(context, "Error: out of memory");
        } catch (Exception e) {
            SmartLog.e(e);
        } finally {
            // always close the dm
            try {
                // Close is skipped when getInstance failed or the manager is no longer open.
                if (dm != null && dm.isOpen()) dm.close();
            } catch (Exception e2) {
                SmartLog.e(e2);
            }
        }
    }

    /**
     * Callback for the loaded list; one abstract method lets callers supply an anonymous subclass.
     */
    public static abstract class MultiplePlacesDResults {
        public abstract void gotResults(ArrayList<Place> places);
    }
}
