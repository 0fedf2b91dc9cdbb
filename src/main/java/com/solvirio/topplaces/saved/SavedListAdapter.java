package com.solvirio.topplaces.saved;

import android.content.Context;

import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.restaurant.RestaurantListAdapter;

import java.util.ArrayList;

/**
 * The rows of the saved, reviewed and recently seen lists: the same rows as the search results.
 */
public class SavedListAdapter extends RestaurantListAdapter {

    public SavedListAdapter(Context context, int resource, ArrayList<Place> places, boolean proVersion,
            boolean kilometers, String keywords, Double lat, Double lng) {
        super(context, resource, places, proVersion, kilometers, keywords, lat, lng);
    }
}
