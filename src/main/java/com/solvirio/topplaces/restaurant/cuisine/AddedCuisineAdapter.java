/*
 * Binds each string of a list to a row with a title and a delete button, inflating rows from the
 * given layout and reusing recycled rows through a tag-held holder; tapping delete removes that
 * string from the adapter.
 */
package com.solvirio.topplaces.restaurant.cuisine;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvirio.topplaces.R;

import java.util.ArrayList;

public class AddedCuisineAdapter extends ArrayAdapter<String> {

    private Context context;
    private int resource;

    public AddedCuisineAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Holder holder;
        if (v == null) {
            // The context must be an AppCompatActivity, or this cast throws.
            v = ((AppCompatActivity) context).getLayoutInflater().inflate(resource, parent, false);
            holder = new Holder();
            holder.titleText = (TextView) v.findViewById(R.id.add_cuisine_row_title);
            holder.deleteButton = (ImageButton) v.findViewById(R.id.add_cuisine_row_delete);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        final String name = getItem(position);
        holder.titleText.setText(name);

        // The listener is set again on every bind, so a recycled row deletes the string it now
        // shows; remove drops the first equal string, so with duplicate names it may drop an
        // earlier row's entry.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(name);
            }
        });
        return v;
    }

    class Holder {
        TextView titleText;
        ImageButton deleteButton;
    }

}
