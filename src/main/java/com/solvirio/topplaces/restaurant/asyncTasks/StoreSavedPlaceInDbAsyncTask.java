/*
 * Saves one Place on a background thread by replacing any stored rows with the same id and adding
 * the new one, then exports the database when the saved flag is set. doInBackground hands the
 * first Place given to execute to storePlace. A null Place is skipped with no database access and
 * no export. Rows whose class is RecentPlace do not set the saved flag. A close error mentioning a
 * missing table makes deleteDb remove the current database file.
 */
package com.solvirio.topplaces.restaurant.asyncTasks;

import android.os.AsyncTask;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.Util.DatabaseUtils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.objects.RecentPlace;
import com.solvirio.topplaces.saved.DBImportExportManager;

import java.io.File;
import java.util.ArrayList;

import net.selrora.datamanagementefficient.user.DataManager;

public class StoreSavedPlaceInDbAsyncTask extends AsyncTask<Place,Void,Void> {


    @Override
    protected Void doInBackground(Place... params){
        storePlace(params[0]);
        return null;
    }



    private static void storePlace(final Place p){
        if(p!=null){
            DataManager dm = null;
            try{
                dm = DataManager.getInstance(Application.getInstance());
                dm.open();
                ArrayList<Place>arrayList = null;
                try {
                    arrayList = dm.find(p.getClass(), "id", p.getId());
                } catch (Throwable t) {
                    SmartLog.e("StoreSavedPlaceInDbAsyncTask", t);
                }
                // replace any existing entries with the same id
                if (arrayList != null) {
                    for (int i = 0; i < arrayList.size(); i++) {
                        dm.delete(p.getClass(), arrayList.get(i).getIdent());
                        SmartLog.d("StoreSavedPlaceInDbAsyncTask", "deleted existing : " + arrayList.get(i).getName());
                    }
                }
                // add must return a positive value. Otherwise the thrown exception is caught below
                // and logged, which skips the flag update but not the finally steps.
                boolean added = (dm.add(p) > 0);
                if (!added) {
                    throw new Exception("Unable to save place");
                }
                try{
                    // This compares exact class names, so only instances whose runtime class is
                    // RecentPlace itself skip the flag; subclasses still set it.
                    if (!p.getClass().getName().equals(RecentPlace.class.getName())) {
                        Application.getPreferences().setSavedSomethingInDb(true);
                    }
                }catch (Throwable t){
                    SmartLog.e("StoreSavedPlaceInDbAsyncTask", t);
                }
            }catch(Exception e){
                SmartLog.e("StoreSavedPlaceInDbAsyncTask", e);
            }finally{
                if(dm!=null && dm.isOpen()){
                    try {
                        dm.close();
                    }catch (Exception e){
                        SmartLog.e("StoreSavedPlaceInDbAsyncTask", e);
                        // A close failure whose message contains "no such table: " deletes the
                        // whole database file through deleteDb. Other close errors are only
                        // logged.
                        if(e.getMessage() != null && e.getMessage().toLowerCase().contains("no such table: ")){
                            deleteDb(p);
                        }
                    }
                }
                try{
                    // This reads the stored flag rather than the outcome of this call, so an
                    // export also runs after a failed save if the flag was set earlier.
                    if(Application.getPreferences().isSavedSomethingInDb()) {
                        DBImportExportManager dbImportExportManager = new DBImportExportManager(Application.getContext());
                        dbImportExportManager.exportDB(true);
                    }
                }catch (Exception e){
                    SmartLog.e("StoreSavedPlaceInDbAsyncTask",e);
                }
            }
        }
    }



    private static void deleteDb(final Place place){
        try {

            final File currentDbFile = DatabaseUtils.getCurrentDBFile();
            // The boolean from File.delete only decides whether to log; a false result passes
            // silently.
            if(currentDbFile.delete()){
                SmartLog.d("StoreSavedPlaceInDbAsyncTask", "DB FILE DELETED");
            }
        }catch (Throwable t){
            SmartLog.e("StoreSavedPlaceInDbAsyncTask", t);
        }
    }





}
