/*
 * Deletes a single Place, looked up by its id value, from the table of a given class. It then
 * marks the preferences as having saved data and exports the database. doInBackground passes the
 * first string given to execute as the id.
 */
package com.solvirio.topplaces.restaurant.asyncTasks;

import android.os.AsyncTask;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.saved.DBImportExportManager;

import java.util.ArrayList;

import net.selrora.datamanagementefficient.user.DataManager;

public class RemovePlaceInDbAsyncTask extends AsyncTask<String,Void,Void>{


    private final Class<?> clss;



    public RemovePlaceInDbAsyncTask(final Class<?>clss){
        this.clss=clss;
    }



    @Override
    protected Void doInBackground(String... params){
        removePlace(params[0],this.clss);
        return null;
    }





    private static void removePlace(final String id,final Class<?>clss){
        DataManager dm=null;
        try{
            dm=DataManager.getInstance(Application.getInstance());
            dm.open();
            ArrayList<Place>arrayList = null;
            try{
                // A failed lookup is logged and treated like no match, so the delete is skipped
                // but the finally steps still run.
                arrayList = dm.find(clss,"id",id);
            }catch (Exception e){
                SmartLog.e(e);
            }
            if(arrayList!=null && !arrayList.isEmpty()){
                // Only the first match is removed; any further rows with the same id remain.
                dm.delete(clss,arrayList.get(0).getIdent());
                dm.commit();
            }
        }catch(Exception e){
            SmartLog.e(e);
        }finally{
            if(dm!=null){
                try{
                    dm.close();
                }catch (Exception e){
                    SmartLog.e(e);
                }
            }
            // The flag and the export run in finally, so they happen even when nothing was found
            // or the delete failed.
            Application.getPreferences().setSavedSomethingInDb(true);
            try{
                DBImportExportManager dbImportExportManager=new DBImportExportManager(Application.getContext());
                dbImportExportManager.exportDB(true);
            }catch (Exception e){
                SmartLog.e(e);
            }
        }
    }




}
