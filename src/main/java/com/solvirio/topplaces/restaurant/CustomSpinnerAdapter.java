/*
 * Supplies spinner rows for a string list, building both the closed view and the drop-down rows
 * from the same layout through one method. Rows are recycled through a holder kept in each view's
 * tag.
 */
package com.solvirio.topplaces.restaurant;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvirio.topplaces.R;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private final Context context;
    private ArrayList<String> objects;
    private int layoutResourceId;

    // Last view returned for the spinner.
    public View ddView;

    public CustomSpinnerAdapter(Context context, int layoutResourceId, ArrayList<String> objects){
        super(context, layoutResourceId,objects);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.objects = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Handles convert view for spinner
     * @return custom view
     */
    private View getCustomView(int position, View convertView, ViewGroup parent){
        View row = convertView;
        ViewHolderItem holder = null;

        if(row == null){
            // The context must be an Activity, because its inflater is taken by a cast, and the
            // layout must contain a TextView with id title.
            row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
            holder = new ViewHolderItem();
            holder.title = (TextView)row.findViewById(R.id.title);
            row.setTag(holder );
        }else{
            // A recycled row already carries its holder in the tag, so findViewById runs only when
            // a row is inflated.
            holder = (ViewHolderItem) row.getTag();
        }

        // For a position past the list the text is left unchanged, so a recycled row keeps its
        // previous label.
        if(position < objects.size()) {
            String item = objects.get(position);
            holder.title.setText(item);
        }

        ddView = row;
        return row;
    }

    private static class ViewHolderItem {
        public TextView title;
    }
}
