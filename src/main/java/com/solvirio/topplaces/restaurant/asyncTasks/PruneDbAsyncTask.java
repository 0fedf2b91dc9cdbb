/*
 * Runs off the main thread to cap how many rows of a given Place table are kept. The constructor
 * stores the context and table class and builds a PlaceManager, then doInBackground calls prune.
 * prune loads every row and hands the full list to a RemoveMultiplePlacesInDbAsyncTask once it
 * holds 170 or more. When the list has more than 70 entries, it also passes all but the first 50
 * of the reversed list to the PlaceManager for removal. Errors are logged, and the DataManager is
 * closed in the finally block.
 */
package com.solvirio.topplaces.restaurant.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.restaurant.PlaceManager;

import java.util.ArrayList;
import java.util.Collections;

import net.selrora.datamanagementefficient.exception.DatabaseNotOpenExpection;
import net.selrora.datamanagementefficient.user.DataManager;

public class PruneDbAsyncTask extends AsyncTask<Void,Void,Void>{

    private int size=-1;
    Context context;
    private Class<?> clss;
    PlaceManager pm;



    public PruneDbAsyncTask(final Context context,final Class<?>clss){
        this.context=context;
        this.clss=clss;
        pm=new PlaceManager(this.context);
    }



    @Override
    protected Void doInBackground(Void... params){
        prune(this.clss);
        return null;
    }




    private void prune(final Class<?>clss){
        DataManager dm=null;
        try{
            dm=DataManager.getInstance(this.context);
            dm.open();
            ArrayList<Place>list=null;
            try{
                list=dm.getAll(clss);
            }catch (DatabaseNotOpenExpection o){
                SmartLog.e(o);
                // A DatabaseNotOpenExpection gets a single retry with a fresh instance and a new
                // open. A second failure falls through to the outer catch and is only logged.
                dm=DataManager.getInstance(this.context);
                dm.open();
                list=dm.getAll(clss);
            }
            int listSize=list.size();
            if(listSize>=170){
                try{
                    new RemoveMultiplePlacesInDbAsyncTask(this.context,clss,null).execute(list);
                }catch (Exception e){
                    SmartLog.e(e);
                }
            }
            if(list.size()>70){
                // keep only the 50 newest entries
                Collections.reverse(list);
                final ArrayList<Place>toRemove=new ArrayList<>();
                // Example: with 80 rows loaded, indices 50 to 79 of the reversed list are
                // collected, so 30 places go to removeMultiplePlacesInDb.
                for(int i=50;i<list.size();i++){
                    toRemove.add(list.get(i));
                }
                if(!toRemove.isEmpty()){
                    pm.removeMultiplePlacesInDb(toRemove,clss);
                }
            }
        }catch(Exception e){
            SmartLog.e(e);
        }finally {
            if(dm!=null){
                try {
                    dm.close();
                }catch (Exception e){
                    SmartLog.e(e);
                }
            }
        }
    }




}
