/*
 * Binds a list of Place objects to list rows, one row per place, and reuses row views through a
 * RestHolder kept in each view's tag. The constructor loads four asset typefaces once and reads
 * the distance unit from the app preferences. getView fills in the name, rating, translated type,
 * open state, address and distance, then applies either sponsored styling or plain alternating-row
 * styling. getView and getCount read the places field directly, so setPlaces swaps that reference
 * and calls notifyDataSetChanged to redraw the list.
 */
package com.solvirio.topplaces.restaurant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.DistanceCalc;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RestaurantListAdapter extends ArrayAdapter<Place> {

    ArrayList<Place> places;
    Context context;
    int viewResourceId;
    Resources res;
    Double lat;
    Double lng;
    boolean kilometers;
    boolean proVersion;
    RelativeLayout.LayoutParams center_params;
    private final Typeface tfBoldCon;
    private final Typeface tfCon;
    private final Typeface tfRegular;
    private final Typeface tfLight;
    private final int randomIndex;
    List<RelativeLayout> adList;
    String keywords;

    public RestaurantListAdapter(Context context, int resource, ArrayList<Place> places, boolean proVersion, boolean kilometers,
                                 String keywords, Double lat, Double lng) {
        super(context, resource, places);

        this.places = places;
        this.context = context;
        this.viewResourceId = resource;
        res = context.getResources();
        this.lat = lat;
        this.lng = lng;

        // The unit flag is read from the stored app preference when the adapter is built;
        // setUnitKm can change it later.
        this.kilometers = Application.getPreferences().getShowKilometerUnit();

        this.proVersion = proVersion;

        // horizontally centered and aligned to the parent's top
        center_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        center_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        center_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        randomIndex = new Random().nextInt(2) + 2;
        // Typefaces are created from assets once per adapter rather than once per row, because
        // getView applies them to every newly inflated row.
        tfBoldCon = Typeface.createFromAsset(context.getAssets(), "Roboto-BoldCondensed.ttf");
        tfCon = Typeface.createFromAsset(context.getAssets(), "Roboto-Condensed.ttf");
        tfLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        tfRegular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        adList = new ArrayList<RelativeLayout>();
        this.keywords = keywords;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RestHolder holder = null;

        Object o = null;
        if (convertView != null) o = convertView.getTag();

        // A recycled view is reused only when it is not a RelativeLayout and its tag holds a
        // RestHolder; any other view, or a null convertView, is replaced by a freshly inflated
        // row.
        if (convertView != null && !(convertView instanceof RelativeLayout) && (o instanceof RestHolder)) {
            holder = (RestHolder) convertView.getTag();
        } else {
            // inflate the layout
            convertView = (((AppCompatActivity) context).getLayoutInflater()).inflate(viewResourceId, parent, false);

            holder = new RestHolder();
            holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);
            holder.ad_label = (LinearLayout) convertView.findViewById(R.id.ad_label);
            ((TextView) convertView.findViewById(R.id.ad_label_text)).setTypeface(tfRegular);

            holder.textName = (TextView) convertView.findViewById(R.id.rest_name);
            holder.textName.setTypeface(tfBoldCon);

            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.myRatingBar);

            holder.textType = (TextView) convertView.findViewById(R.id.rest_type);
            holder.textType.setTypeface(tfLight);

            holder.textOpen = (TextView) convertView.findViewById(R.id.rest_open);
            holder.textOpen.setTypeface(tfCon);

            holder.clockImage = (ImageView) convertView.findViewById(R.id.rest_clock);

            holder.textAddress = (TextView) convertView.findViewById(R.id.rest_address);
            holder.textAddress.setTypeface(tfCon);

            holder.textDistance = (TextView) convertView.findViewById(R.id.txtDistance);
            holder.textDistance.setTypeface(tfCon);

            // Storing the holder in the tag is what lets the branch above reuse this view and skip
            // every findViewById lookup.
            convertView.setTag(holder);
        }

        Place currentPlace = places.get(position);

        String name = currentPlace.getName();
        boolean isOpenNow = currentPlace.isOpenNow();
        boolean isTimeUnknown = currentPlace.isUnknownOpeningTime();

        holder.textName.setText(name);

        // A rating of zero or below hides the bar; for a positive rating such as 4.5, the value
        // goes through its text form "4.5" to become 4.5f.
        if (currentPlace.getRating() > 0) {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(Float.parseFloat("" + currentPlace.getRating()));
        } else {
            holder.ratingBar.setVisibility(View.GONE);
        }

        String placeType = Utils.getPlaceTypeTranslated(currentPlace.getType(), context, " ", false);
        holder.textType.setText("" + placeType);

        holder.types = currentPlace.getType();
        holder.place_id = currentPlace.getReference();

        // Visibility is reset on every bind because a recycled row may have been styled as
        // sponsored, which hides this text and the distance.
        holder.textOpen.setVisibility(View.VISIBLE);

        // Three cases: open with known hours shows green text and the open clock, closed with
        // known hours shows red text and the closed clock, and unknown hours shows empty text with
        // the clock hidden.
        if (isOpenNow && !isTimeUnknown) {
            holder.textOpen.setTextColor(Utils.getColor(context, R.color.Green));
            holder.textOpen.setText(res.getString(R.string.open));
            holder.clockImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_clock));
            holder.clockImage.setVisibility(View.VISIBLE);
        } else if (!isOpenNow && !isTimeUnknown) {
            holder.textOpen.setTextColor(Utils.getColor(context, R.color.Red));
            holder.textOpen.setText(res.getString(R.string.closed));
            holder.clockImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_clock_cl));
            holder.clockImage.setVisibility(View.VISIBLE);
        } else {
            holder.textOpen.setText("");
            holder.clockImage.setVisibility(View.GONE);
        }

        holder.textAddress.setText(currentPlace.getAddress());
        holder.textDistance.setVisibility(View.VISIBLE);

        try {
            // Both coordinates must be non-zero, so a position of 0,0 counts as no location and
            // clears the text; a null lat or lng throws on unboxing, and the catch below then
            // clears the text as well.
            if (lat != 0 && lng != 0) {
                if (kilometers) {
                    double distance = currentPlace.getDistance(lat, lng);

                    // getDistance yields miles, which are converted only for the km display; %.1f
                    // rounds to one decimal in the default locale, so 2.36 becomes "2.4".
                    holder.textDistance.setText(String.format("%.1f", DistanceCalc.milesToKm(distance)) + "km");
                } else {
                    double distance = currentPlace.getDistance(lat, lng);

                    holder.textDistance.setText(String.format("%.1f", distance) + "mi");
                }
            } else {
                holder.textDistance.setText("");
            }
        } catch (Throwable x) {
            SmartLog.e("RListAdapter", x);
            holder.textDistance.setText("");
        }

        final LinearLayout mainLayout = holder.mainLayout;

        // Sponsored rows drop the right padding, show the ad label and hide the rating, open
        // state, clock and distance, whatever the place data says.
        if (currentPlace.isSponsored) {
            mainLayout.setBackgroundResource(R.color.sponsoredItemBackground);
            mainLayout.setPadding(mainLayout.getPaddingLeft(), mainLayout.getPaddingTop(), 0, mainLayout.getPaddingBottom());
            holder.ad_label.setVisibility(View.VISIBLE);
            holder.ratingBar.setVisibility(View.GONE);
            holder.textOpen.setVisibility(View.GONE);
            holder.clockImage.setVisibility(View.GONE);
            holder.textDistance.setVisibility(View.GONE);
            holder.textName.setTextColor(context.getResources().getColor(R.color.sponsoredItemTitle));
        } else {
            // Even and odd positions alternate background colours, so position 4 takes the even
            // colour and position 5 the odd one.
            mainLayout.setBackgroundResource((position & 1) == 0 ? R.color.evenItemBackground : R.color.oddItemBackground);
            // Setting the right padding equal to the left one restores the symmetric padding that
            // a recycled sponsored row had set to 0.
            mainLayout.setPadding(mainLayout.getPaddingLeft(), mainLayout.getPaddingTop(), mainLayout.getPaddingLeft(), mainLayout.getPaddingBottom());
            holder.ad_label.setVisibility(View.GONE);

            holder.textName.setTextColor(context.getResources().getColor(R.color.placeTitleDefault));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so setPlaces(null) would leave the list empty rather than
        // failing here.
        return places != null ? places.size() : 0;
    }

    public ArrayList<Place> getPlaces() {
        return places;
    }

    /**
     * The new unit shows only when rows are next bound, so the caller must refresh the list for it
     * to take effect.
     */
    public void setUnitKm(boolean unitKm) {
        this.kilometers = unitKm;
    }

    /**
     * Only this field is replaced, not ArrayAdapter's own list, which is why getView and getCount
     * read places directly; newPlaces must be non-null because its size is logged.
     */
    public void setPlaces(ArrayList<Place> newPlaces) {
        places = newPlaces;

        this.notifyDataSetChanged();
        SmartLog.d("RListAdapter", "setPlaces; size: " + newPlaces.size());
    }

    /**
     * Caches the row's child views so binding skips lookups, and records the type and reference of
     * the place last bound into the row.
     */
    static class RestHolder {
        LinearLayout mainLayout;
        LinearLayout ad_label;
        TextView textName;
        RatingBar ratingBar;
        TextView textType;
        TextView textOpen;
        ImageView clockImage;

        TextView textAddress;
        TextView textDistance;

        // for saving...
        String types;
        String place_id;
    }

}
