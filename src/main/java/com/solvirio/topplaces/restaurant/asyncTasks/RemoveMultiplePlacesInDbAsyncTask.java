/*
 * Deletes a list of Place rows from the table of a given class on a background thread, then runs
 * an optional callback. doInBackground takes the first list passed to execute, and removePlace
 * deletes each entry by its ident. It commits after every delete, so earlier removals persist even
 * if a later one fails.
 */
package com.solvirio.topplaces.restaurant.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;

import java.util.ArrayList;

import net.selrora.datamanagementefficient.exception.DatabaseNotOpenExpection;
import net.selrora.datamanagementefficient.user.DataManager;

public class RemoveMultiplePlacesInDbAsyncTask extends AsyncTask<ArrayList<Place>,Void,Void>{


    private Class<?> clss;
    /**
     * Optional; when null, nothing runs after the deletes. It runs from the finally block on the
     * background thread, so it fires whether or not the deletes succeeded.
     */
    private Runnable callback;

    Context context;



    public RemoveMultiplePlacesInDbAsyncTask(final Context context, final Class<?>clss, final Runnable callback){
        this.context=context;
        this.clss=clss;
        this.callback=callback;
    }




    @Override
    protected Void doInBackground(ArrayList<Place>... params){
        removePlace(params[0],clss);
        return null;
    }




    private void removePlace(final ArrayList<Place>list,final Class<?>clss){
        DataManager dm=null;
        try{
            dm=DataManager.getInstance(this.context);
            dm.open();
            for(int i=0;i<list.size();i++){
                Place currentPlace=list.get(i);
                try{
                    dm.delete(clss,currentPlace.getIdent());
                    dm.commit();
                }catch (DatabaseNotOpenExpection o){
                    SmartLog.e(o);
                    // Reopens and retries only the current entry. If the retry also throws, the
                    // outer catch ends the loop and later entries stay in the table.
                    dm = DataManager.getInstance(this.context);
                    dm.open();
                    dm.delete(clss, currentPlace.getIdent());
                    dm.commit();
                }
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
            if(this.callback != null){
                this.callback.run();
            }
        }
    }




}
