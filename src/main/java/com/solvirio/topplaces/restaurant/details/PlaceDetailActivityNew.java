package com.solvirio.topplaces.restaurant.details;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.ServerHelper;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.solvirio.topplaces.ads.AdsHelper;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.objects.RecentPlace;
import com.solvirio.topplaces.objects.Review;
import com.solvirio.topplaces.objects.ReviewedPlace;
import com.solvirio.topplaces.objects.SavedPlace;
import com.solvirio.topplaces.restaurant.PlaceManager;
import com.solvirio.topplaces.restaurant.details.images.ImageViewPagerGalary;
import com.solvirio.topplaces.restaurant.details.menu.MenuFetcher;
import com.solvirio.topplaces.restaurant.details.reviews.EditReviewActivity;
import com.solvirio.topplaces.restaurant.details.reviews.InternalReviewManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one place, from PlaceManager's extras: rating, types, address (opens the big
 * address screen), today's opening hours (opens the week), phone, website, photos, the menu found on
 * the website, Google's and the app's own reviews; the place can be saved, and opening it is
 * recorded among the recently seen.
 */
public class PlaceDetailActivityNew extends AppBaseActivity {

    private Bundle extras;
    private String placeId;
    private String name;
    private boolean saved;
    private final ArrayList<Review> reviews = new ArrayList<>();
    private ReviewListAdapter reviewAdapter;
    private InternalReviewManager reviewManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_detail);
        extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        placeId = extras.getString("place_id");
        name = extras.getString("name");
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setTitle(name);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.pd_name)).setText(name);
        ((RatingBar) findViewById(R.id.pd_rating)).setRating((float) extras.getDouble("rating", 0));
        ((TextView) findViewById(R.id.pd_votes)).setText("(" + extras.getInt("user_ratings_total", 0) + ")");
        ((TextView) findViewById(R.id.pd_types)).setText(
                Utils.getPlaceTypeTranslated(extras.getString("types"), this, ", ", false));
        showAddress();
        showOpeningHours();
        ((TextView) findViewById(R.id.pd_price)).setText(priceLevel());
        ((TextView) findViewById(R.id.pd_phone)).setText(extras.getString("formatted_phone_number"));
        showWebsiteAndMenu();
        showPhotos();
        showSaveButton();
        showReviews();

        // PlaceManager sets saveRecent false where the place is not to be recorded again
        if (extras.getBoolean("saveRecent", true)) {
            Place recent = toPlace(new RecentPlace());
            recent.setFeaturePhoto64(Utils.encodeBase64(
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)));
            recent.setDefaultFeaturePhoto(true);
            new PlaceManager(this).storePlaceInDb(recent);
        }
        // a place reported permanently closed is left out of later result lists
        if (extras.getBoolean("permanentlyClosed", false)) {
            Set<String> hidden = new HashSet<>(Application.getPreferences().getPermClosedHiddenPlacesCustomSet());
            hidden.add(placeId);
            Application.getPreferences().setPermClosedHiddenPlacesCustomSet(hidden);
        }
        AdsHelper.increaseDetailPageOpenedCounter();
        ServerHelper.trackPlaceDetailClick(placeId);
    }

    /** The price level 1 to 4 as "$" to "$$$$"; nothing where it is unknown (999) or free (0). */
    private String priceLevel() {
        String level = extras.getString("price_level", "");
        return level.matches("[1-4]") ? "$$$$".substring(0, Integer.parseInt(level)) : "";
    }

    private String address() {
        String address = extras.getString("formatted_address");
        return !TextUtils.isEmpty(address) ? address : extras.getString("vicinity");
    }

    private void showAddress() {
        TextView view = (TextView) findViewById(R.id.pd_address);
        view.setText(address());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlaceDetailActivityNew.this, BigAddressActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("address", address());
                intent.putExtra("latLon", extras.getString("coords"));
                intent.putExtra("country", extras.getString("country_short_name"));
                startActivity(intent);
            }
        });
    }

    private void showOpeningHours() {
        final FullOpeningTimesHelper helper = new FullOpeningTimesHelper(this);
        TextView view = (TextView) findViewById(R.id.pd_opening_today);
        String today = helper.getOpeningHoursToday(extras.getString("opening_hours"));
        view.setText(today);
        view.setVisibility(TextUtils.isEmpty(today) ? View.GONE : View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.launchOpeningTimesDialog();
            }
        });
    }

    private void showWebsiteAndMenu() {
        final String website = extras.getString("website");
        TextView view = (TextView) findViewById(R.id.pd_website);
        view.setText(website);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerHelper.trackPlaceWebsiteClick(placeId);
                Utils.openWebsite(PlaceDetailActivityNew.this, website);
            }
        });
        new MenuFetcher(this, (RelativeLayout) findViewById(R.id.pd_menu), null,
                (ProgressBar) findViewById(R.id.pd_menu_progress), placeId, name).getMenuUrl(website);
    }

    /** The gallery gets the photo references and their attributions. */
    private void showPhotos() {
        final ArrayList<String> references = new ArrayList<>();
        final ArrayList<String> attributions = new ArrayList<>();
        try {
            JSONArray photos = new JSONArray(extras.getString("photos", "[]"));
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                references.add(photo.getString("photo_reference"));
                JSONArray html = photo.optJSONArray("html_attributions");
                attributions.add(html != null && html.length() > 0 ? html.getString(0) : "");
            }
        } catch (Exception e) {
            SmartLog.w("PlaceDetailActivityNew", e, "photos");
        }
        Button button = (Button) findViewById(R.id.pd_photos);
        button.setEnabled(!references.isEmpty());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlaceDetailActivityNew.this, ImageViewPagerGalary.class);
                intent.putExtra("urls", references.toArray(new String[0]));
                intent.putExtra("urlsAttr", attributions.toArray(new String[0]));
                intent.putExtra("name", name);
                startActivity(intent);
            }
        });
    }

    private void showSaveButton() {
        final Button button = (Button) findViewById(R.id.pd_save);
        saved = PlaceManager.isPlaceSaved(getApplicationContext(), placeId);
        button.setText(saved ? R.string.saved_place : R.string.save_place);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saved) {
                    new PlaceManager(PlaceDetailActivityNew.this).removePlaceInDb(placeId, SavedPlace.class);
                } else {
                    new PlaceManager(PlaceDetailActivityNew.this).storePlaceInDb(toPlace(new SavedPlace()));
                }
                saved = !saved;
                button.setText(saved ? R.string.saved_place : R.string.save_place);
            }
        });
    }

    /** The shown place as an entity of one of the stored lists. */
    private Place toPlace(Place place) {
        place.setId(placeId);
        place.setName(name);
        place.setAddress(address());
        place.setType(extras.getString("types"));
        place.setWebSite(extras.getString("website"));
        place.setPhoneNumber(extras.getString("formatted_phone_number"));
        place.setOpeningHours(extras.getString("opening_hours"));
        place.setAddressComponent(extras.getString("address_components"));
        place.setIcon(extras.getString("icon"));
        place.setPhotos(extras.getString("photos"));
        place.setReviews(extras.getString("reviews"));
        place.setAttributions(extras.getString("html_attributions"));
        place.setRating(extras.getDouble("rating", 0));
        place.setTotalVotes(extras.getInt("user_ratings_total", 0));
        place.setPermanentlyClosed(extras.getBoolean("permanentlyClosed", false));
        try {
            place.setPriceLevel(Integer.parseInt(extras.getString("price_level", "999")));
            place.setLat(Double.parseDouble(extras.getString("lat", "0")));
            place.setLon(Double.parseDouble(extras.getString("lon", "0")));
            // the open state as the results list reads it: unknown without "open_now"
            String hours = extras.getString("opening_hours");
            JSONObject openingHours = new JSONObject(TextUtils.isEmpty(hours) ? "{}" : hours);
            place.setUnknownOpeningTime(openingHours.isNull("open_now"));
            place.setOpenNow(openingHours.optBoolean("open_now"));
        } catch (NumberFormatException | JSONException e) {
            SmartLog.w("PlaceDetailActivityNew", e, "numbers");
        }
        return place;
    }

    /** Google's reviews from the details, then the app's own, loaded from the reviews server. */
    private void showReviews() {
        try {
            JSONArray google = new JSONArray(extras.getString("reviews", "[]"));
            for (int i = 0; i < google.length(); i++) {
                JSONObject json = google.getJSONObject(i);
                Review review = new Review();
                review.setAuthorName(json.optString("author_name"));
                review.setReviewText(json.optString("text"));
                review.setOverallRating(json.optDouble("rating", 0));
                review.setDate(json.optLong("time"));
                reviews.add(review);
            }
        } catch (Exception e) {
            SmartLog.w("PlaceDetailActivityNew", e, "reviews");
        }
        reviewAdapter = new ReviewListAdapter(this, R.layout.review_row, reviews);
        ((ImageView) findViewById(R.id.pd_button_add_review)).setImageDrawable(getReviewIcon(false));
        findViewById(R.id.pd_button_add_review_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlaceDetailActivityNew.this, EditReviewActivity.class);
                intent.putExtras(extras);
                intent.putExtra("proVersion", isVersionPro());
                startActivityForResult(intent, 1);
            }
        });
        reviewManager = new InternalReviewManager(this);
        reviewManager.updateReviewListByPlaceId(placeId, reviews);
        prepareReviews();
    }

    /** The pencil for the user's own review, the plus for a new one. */
    public Drawable getReviewIcon(boolean ownReview) {
        return ContextCompat.getDrawable(this, ownReview ? android.R.drawable.ic_menu_edit : android.R.drawable.ic_menu_add);
    }

    /** Shows the reviews as they stand in the list. */
    public void prepareReviews() {
        LinearLayout container = (LinearLayout) findViewById(R.id.pd_reviews);
        container.removeAllViews();
        for (int i = 0; i < reviewAdapter.getCount(); i++) {
            container.addView(reviewAdapter.getView(i, null, container));
        }
    }

    public boolean isVersionPro() {
        return isPro();
    }

    /** A review added, changed or deleted (result 2) reloads the app's reviews and keeps the place reviewed. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == 2) {
            // the place joins or leaves the reviewed list
            if (data.getBooleanExtra("deleted", false)) {
                new PlaceManager(this).removePlaceInDb(placeId, ReviewedPlace.class);
            } else {
                new PlaceManager(this).storePlaceInDb(toPlace(new ReviewedPlace()));
            }
            reviews.clear();
            showReviews();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        AdsHelper.showAdOnDetailsExitIfNeeded(this);
        super.onBackPressed();
    }
}
