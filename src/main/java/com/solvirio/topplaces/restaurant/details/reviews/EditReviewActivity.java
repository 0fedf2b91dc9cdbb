/*
 * Lets the user write a new restaurant review or edit an existing one, with four 1-to-4 ratings
 * (food, service, decor, cost), an author name and review text. onCreate reads the place from the
 * intent extras, and in edit mode the existing review too. It tags sixteen rating buttons with
 * their category and value, and preselects stored ratings through getButtonByTag and toggleColour.
 * Rating clicks pass through toggleColour, which highlights one button and unhighlights the others
 * of that category in its row. It writes the chosen value minus one into that category's
 * one-element array, with -1 meaning unset. Submit, update and delete build a parameter map from
 * this shared state and hand it to InternalReviewManager; submit and update do so only after
 * validateInput accepts the text and name.
 */
package com.solvirio.topplaces.restaurant.details.reviews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.ServerHelper;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.activity.AppBaseActivity;
import com.solvirio.topplaces.log.SmartLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used for adding a new or modifying existing Restaurant Review
 *
 */
public class EditReviewActivity extends AppBaseActivity
{
    /**
     * Each rating is a one-element array so toggleColour can overwrite the value for whichever
     * category it is given. It holds the chosen button's value minus one (0 to 3), or -1 when no
     * button in that category is selected.
     */
    int[] foodRating = {-1}, serviceRating = {-1}, decoreRating = {-1}, costRating = {-1};
    TextView nameTextView, reviewTextView;
    List<Button> buttonList;
    List<Button> buttonsList;
    String placeId, authorName, reviewText;
    String placeName;
    private String latitude;
    private String longitude;
    String deviceId;
    boolean editMode;
    private Toolbar toolbar;
    /**
     * Refers to this activity so anonymous listeners can pass it to helpers that need a Context.
     */
    private EditReviewActivity context;

    // Review object details
    private long ratingDecore;
    /**
     * These rating fields hold the ratings received from the extras in edit mode, on the same
     * 0-to-3 scale as the arrays above with -1 for none. They are used only to seed the initial
     * button selection.
     */
    private long ratingService;
    private long ratingFood;
    private long ratingCost;
    /**
     * Identifies the review for update and delete; getLong yields 0 when the extra is absent.
     */
    private long reviewId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_editor);

        final Bundle extras = getIntent().getExtras();
        this.context = this;

        // Without extras there is no place to review, so the activity shows an error and closes
        // before any view is set up.
        if (extras == null)
        {
            Utils.makeToastLongSerious(this, getString(R.string.oops_please_try_again_later));
            finish();
            return;
        }

        this.buttonsList = new ArrayList<>();

        // Setting Material Design Toolbar begin
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        setSupportActionBar(toolbar);
        // Setting Material Design Toolbar end

        // Attempt for "Up navigation"
        try
        {
            // The first toolbar child is made to behave like Back. getChildAt(0) returns null on
            // an empty toolbar, and any exception here is logged rather than stopping setup.
            toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }
        catch (Exception ex)
        {
            SmartLog.e(ex);
        }

        // Other
        this.deviceId = Utils.getDeviceId(this);
        this.buttonList = new ArrayList<>();

        // Each rating button carries two tags: its category under rating_type (1 food, 2 service,
        // 3 decor, 4 cost) and its value 1 to 4 under that category's own key. getButtonByTag,
        // buttonClick and toggleColour all read these tags.
        Button b1 = (Button) findViewById(R.id.revBtn_food_poor);
        b1.setTag(R.string.food_, 1); //TODO magical number
        b1.setTag(R.string.rating_type, 1);
        buttonList.add(b1);

        Button b2 = (Button) findViewById(R.id.revBtn_food_fair);
        b2.setTag(R.string.food_, 2);
        b2.setTag(R.string.rating_type, 1);
        buttonList.add(b2);

        Button b3 = (Button) findViewById(R.id.revBtn_food_good);
        b3.setTag(R.string.food_, 3);
        b3.setTag(R.string.rating_type, 1);
        buttonList.add(b3);

        Button b4 = (Button) findViewById(R.id.revBtn_food_excellent);
        b4.setTag(R.string.food_, 4);
        b4.setTag(R.string.rating_type, 1);
        buttonList.add(b4);

        Button b5 = (Button) findViewById(R.id.revBtn_service_poor);
        b5.setTag(R.string.service, 1);
        b5.setTag(R.string.rating_type, 2);
        buttonList.add(b5);

        Button b6 = (Button) findViewById(R.id.revBtn_service_fair);
        b6.setTag(R.string.service, 2);
        b6.setTag(R.string.rating_type, 2);
        buttonList.add(b6);

        Button b7 = (Button) findViewById(R.id.revBtn_service_good);
        b7.setTag(R.string.service, 3);
        b7.setTag(R.string.rating_type, 2);
        buttonList.add(b7);

        Button b8 = (Button) findViewById(R.id.revBtn_service_excellent);
        b8.setTag(R.string.service, 4);
        b8.setTag(R.string.rating_type, 2);
        buttonList.add(b8);

        Button b9 = (Button) findViewById(R.id.revBtn_decore_poor);
        b9.setTag(R.string.decore, 1);
        b9.setTag(R.string.rating_type, 3);
        buttonList.add(b9);

        Button b10 = (Button) findViewById(R.id.revBtn_decore_fair);
        b10.setTag(R.string.decore, 2);
        b10.setTag(R.string.rating_type, 3);
        buttonList.add(b10);

        Button b11 = (Button) findViewById(R.id.revBtn_decore_good);
        b11.setTag(R.string.decore, 3);
        b11.setTag(R.string.rating_type, 3);
        buttonList.add(b11);

        Button b12 = (Button) findViewById(R.id.revBtn_decore_excellent);
        b12.setTag(R.string.decore, 4);
        b12.setTag(R.string.rating_type, 3);
        buttonList.add(b12);

        Button b13 = (Button) findViewById(R.id.revBtn_cost_1);
        b13.setTag(R.string.cost_, 1);
        b13.setTag(R.string.rating_type, 4);
        buttonList.add(b13);

        Button b14 = (Button) findViewById(R.id.revBtn_cost_2);
        b14.setTag(R.string.cost_, 2);
        b14.setTag(R.string.rating_type, 4);
        buttonList.add(b14);

        Button b15 = (Button) findViewById(R.id.revBtn_cost_3);
        b15.setTag(R.string.cost_, 3);
        b15.setTag(R.string.rating_type, 4);
        buttonList.add(b15);

        Button b16 = (Button) findViewById(R.id.revBtn_cost_4);
        b16.setTag(R.string.cost_, 4);
        b16.setTag(R.string.rating_type, 4);
        buttonList.add(b16);

        this.nameTextView = (TextView) findViewById(R.id.revEdit_name);
        this.reviewTextView = (TextView) findViewById(R.id.revEdit_review_text);
        // Caps the review text at 500 characters; validateInput enforces the lower bound.
        reviewTextView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});//TODO magical number
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Callers may use either key spelling: when place_id is absent, placeId is read instead.
        // The place name uses the same fallback from name to placeName.
        this.placeId = extras.getString((extras.getString("place_id") == null) ? "placeId" : "place_id");
        this.placeName = extras.getString((extras.getString("name") == null) ? "placeName" : "name");
        this.latitude = extras.getString("lat");
        this.longitude = extras.getString("lon");
        this.reviewId = extras.getLong("reviewId");

        setTitle(placeName);

        this.editMode = extras.getBoolean("editMode", false);

        // Edit mode swaps the submit handler for updateReview, shows the delete button and refills
        // the form from the extras.
        if (editMode)
        {
            this.authorName = extras.getString("authorName");
            this.reviewText = extras.getString("reviewText");
            this.ratingDecore = extras.getLong("ratingDecore");
            this.ratingService = extras.getLong("ratingService");
            this.ratingFood = extras.getLong("ratingFood");
            this.ratingCost = extras.getLong("ratingCost");

            final Button submitButton = (Button) findViewById(R.id.revBtn_submit);
            final Button deleteButton = (Button) findViewById(R.id.revBtn_delete);
            deleteButton.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.update);
            // setOnClickListener replaces any handler the button already had, so in edit mode
            // pressing it updates the review instead of adding one.
            submitButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    updateReview();
                }
            });

            if (authorName != null)
            {
                nameTextView.setText(authorName);
            }

            if (reviewText != null)
            {
                reviewTextView.setText(reviewText);
            }

            // Stored ratings run 0 to 3 and button values 1 to 4, hence the +1. Example:
            // ratingDecore 2 finds the decor button tagged 3, and toggleColour writes 3 - 1 = 2
            // back into decoreRating[0]. If no button matches, getButtonByTag returns null and
            // toggleColour does nothing.
            if (ratingDecore != -1)
            {
                // highlight the button corresponding to 'ratingDecore' value
                toggleColour(getButtonByTag(R.string.rating_type, 3, R.string.decore, ratingDecore + 1),
                        decoreRating, 3, (int) ratingDecore + 1);
            }

            if (ratingService != -1)
            {
                // highlight the button corresponding to 'ratingService' value
                toggleColour(getButtonByTag(R.string.rating_type, 2, R.string.service, ratingService + 1),
                        serviceRating, 2, (int) ratingService + 1);
            }

            if (ratingFood != -1)
            {
                // highlight the button corresponding to 'ratingFood' value
                toggleColour(getButtonByTag(R.string.rating_type, 1, R.string.food_, ratingFood + 1),
                        foodRating, 1, (int) ratingFood + 1);
            }

            if (ratingCost != -1)
            {
                // highlight the button corresponding to 'ratingCost' value
                toggleColour(getButtonByTag(R.string.rating_type, 4, R.string.cost_, ratingCost + 1),
                        costRating, 4, (int) ratingCost + 1);
            }
        }
        else
        {
            // A new review starts with the author name remembered from an earlier submission.
            nameTextView.setText(Application.getPreferences().getAuthorName());
        }

        final LinearLayout areYouOwner = (LinearLayout) findViewById(R.id.are_you_owner);

        if (areYouOwner != null)
        {
            // When the promo link is disabled, the owner row is hidden; otherwise its text and
            // click action are set up.
            if (ServerHelper.PROMO_LINK_ENABLED)
            {
                final TextView tvAreYouOwner = (TextView) areYouOwner.findViewById(R.id.are_you_owner_text);
                if (tvAreYouOwner != null)
                {
                    CharSequence msg = getText(R.string.are_you_owner_long);
                    // The default text is replaced by a message plus underlined, coloured link
                    // text only when both strings are non-empty. Either way the result is parsed
                    // as HTML.
                    if (ServerHelper.shouldTestPromoLink(this))
                    {
                        final String linkMsg = ServerHelper.PROMO_LINK_TEXT;
                        final String linkText = ServerHelper.PROMO_LINK_LINK_TEXT;
                        if (!TextUtils.isEmpty(linkMsg) && !TextUtils.isEmpty(linkText))
                        {
                            msg = linkMsg + " <u><font color=\"#003688\">" + linkText + "</font></u>";
                        }
                    }
                    tvAreYouOwner.setText(Html.fromHtml(msg.toString()));
                }

                areYouOwner.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ServerHelper.openLinkForPlaceOwner(context, placeId, placeName, ServerHelper.PROMO_LINK_ANDROID_ID);
                    }
                });
            }
            else
            {
                areYouOwner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Linear scan for the first button whose integer tags match both keys; each Integer tag is
     * widened to compare with the long argument. Returns null when no button matches or a tag is
     * missing.
     */
    private Button getButtonByTag(int ratingType, long ratingTypeVal, int ratingValueType, long ratingValueVal)
    {
        for (int i = 0; i < this.buttonList.size(); i++)
        {
            final Button b = buttonList.get(i);
            if (b.getTag(ratingType) != null && ((Integer) b.getTag(ratingType)).intValue() == ratingTypeVal)
            {
                if (b.getTag(ratingValueType) != null && ((Integer) b.getTag(ratingValueType)).intValue() == ratingValueVal)
                {
                    return b;
                }
            }
        }

        return null;
    }

    /**
     * Click handler for rating buttons: the category tag picks which rating array and which value
     * tag to pass on. A category outside 1 to 4 falls through the switch with no effect.
     */
    public void buttonClick(View v)
    {
        final Button b = (Button) v;
        final Integer ratingType = (Integer) (v.getTag(R.string.rating_type));

        switch (ratingType)
        {
            case 1: //TODO magical number
                toggleColour(b, foodRating, ratingType, (Integer) v.getTag(R.string.food_));
                break;
            case 2: //TODO magical number
                toggleColour(b, serviceRating, ratingType, (Integer) v.getTag(R.string.service));
                break;
            case 3: //TODO magical number
                toggleColour(b, decoreRating, ratingType, (Integer) v.getTag(R.string.decore));
                break;
            case 4: //TODO magical number
                toggleColour(b, costRating, ratingType, (Integer) v.getTag(R.string.cost_));
                break;
        }
    }

    /**
     * Asks for confirmation before deleting. Only Yes sends the device id and review id, with
     * placeId passed alongside, to InternalReviewManager.
     */
    public void deleteClick(View v)
    {
        final AlertDialog.Builder popupDialog = new AlertDialog.Builder(this);
        popupDialog.setTitle(R.string.delete);
        popupDialog.setMessage(R.string.do_you_want_to_delete_this_review_);
        popupDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                final InternalReviewManager reviewMgr = new InternalReviewManager(EditReviewActivity.this);
                final HashMap<String, Object> reviewParams = new HashMap<String, Object>();
                reviewParams.put("deviceId", deviceId);
                reviewParams.put("reviewId", reviewId);
                reviewMgr.deleteReview(reviewParams, placeId);
            }
        });

        // No just closes the dialog; an exception from dismiss is logged.
        popupDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if ((dialog != null))
                {
                    try
                    {
                        dialog.dismiss();
                    }
                    catch (Exception ex) {SmartLog.e(ex);}
                }
            }
        });

        popupDialog.show();
    }

    /**
     * Selection state lives in the rating_button_color tag, where a missing tag means unselected.
     * Clicking an unselected button highlights it, stores value - 1 in c[0] and clears the other
     * buttons of the same category in the same parent. Clicking a selected one clears it and sets
     * c[0] to -1. Example: tapping food Good (3) sets foodRating[0] to 2, and tapping it again
     * resets it to -1.
     */
    private void toggleColour(Button b, int[] c, Integer ratingType, Integer value)
    {
        if ((b != null) && ((b.getTag(R.string.rating_button_color) == null) || (!(Boolean)b.getTag(R.string.rating_button_color))) )
        {
            b.setTag(R.string.rating_button_color, true);
            b.setBackgroundColor(Utils.getColor(context, R.color.primary));
            b.setTextColor(Utils.getColor(context, R.color.white));
            c[0] = value.intValue() - 1;

            // Only siblings in this button's own parent layout are examined.
            final LinearLayout buttonParent = (LinearLayout) b.getParent();

            // UN-TOGGLE other buttons with the same 'rating_type' in the same row
            for (int i = 0; i < buttonParent.getChildCount(); i++)
            {
                final View button = buttonParent.getChildAt(i);

                if (button.getTag(R.string.rating_type) != null && (((Integer)button.getTag(R.string.rating_type)).intValue() == ratingType))
                {
                    // we have button of same rating type but not the same button
                    if (button.getId() != b.getId())
                    {
                        // Ids tell the clicked button apart from its siblings. The cast treats
                        // every child carrying a rating_type tag as a Button.
                        final Button btn = (Button)button;
                        btn.setTag(R.string.rating_button_color, false);
                        btn.setBackgroundColor(Utils.getColor(context, R.color.white));
                        btn.setTextColor(Utils.getColor(context, R.color.greyblue));
                    }
                }
            }
        }
        else if (b != null)
        {
            b.setTag(R.string.rating_button_color, false);
            b.setBackgroundColor(Utils.getColor(context, R.color.white));
            b.setTextColor(Utils.getColor(context, R.color.greyblue));
            c[0] = -1;
        }
    }

    /**
     * Adds a new review. The author name is saved to preferences before validation, so it is
     * remembered even when the input is rejected. Unlike updateReview, this also sends the place
     * coordinates and the device's country.
     */
    public void submitClick(View v)
    {
        authorName = nameTextView.getText().toString();
        Application.getPreferences().setAuthorName(authorName);
        reviewText = reviewTextView.getText().toString();

        if (this.validateInput())
        {
            final HashMap<String, Object> reviewParams = new HashMap<String, Object>();
            reviewParams.put("deviceId", deviceId);
            reviewParams.put("placeId", placeId);
            reviewParams.put("placeName", placeName);
            reviewParams.put("lat", latitude);
            reviewParams.put("lon", longitude);

            reviewParams.put("placeCountry", Utils.getCountry(this));

            reviewParams.put("authorName", authorName);
            reviewParams.put("reviewText", reviewText);
            // Ratings are sent as longs on the 0-to-3 scale, with -1 for a category left unrated.
            reviewParams.put("ratingDecore", (long)decoreRating[0]);
            reviewParams.put("ratingService", (long)serviceRating[0]);
            reviewParams.put("ratingFood", (long)foodRating[0]);
            reviewParams.put("ratingCost", (long)costRating[0]);

            final InternalReviewManager reviewMgr = new InternalReviewManager(this);
            reviewMgr.addReview(reviewParams);
        }
    }

    public void cancelClick(View v)
    {
        // Returns result code 3 with an empty Intent to the caller before closing.
        setResult(3, new Intent()); //TODO magical number
        finish();
    }

    /**
     * Sends the edited review, keyed by reviewId. The author name is saved only after validation
     * passes.
     */
    public void updateReview()
    {
        authorName = nameTextView.getText().toString();
        reviewText = reviewTextView.getText().toString();

        if (this.validateInput())
        {
            final HashMap<String, Object> reviewParams = new HashMap<String, Object>();
            reviewParams.put("reviewId", reviewId);
            reviewParams.put("deviceId", deviceId);
            reviewParams.put("placeName", placeName);
            reviewParams.put("placeId", placeId);
            reviewParams.put("authorName", authorName);
            reviewParams.put("reviewText", reviewText);
            reviewParams.put("ratingDecore", (long)this.decoreRating[0]);
            reviewParams.put("ratingService", (long)this.serviceRating[0]);
            reviewParams.put("ratingFood", (long)this.foodRating[0]);
            reviewParams.put("ratingCost", (long)this.costRating[0]);

            Application.getPreferences().setAuthorName(authorName);
            final InternalReviewManager reviewMgr = new InternalReviewManager(this);
            reviewMgr.updateReview(reviewParams);
        }
    }

    /**
     * Reads the fields its callers have just captured, so authorName and reviewText must be set
     * first. Text is checked before the name, so only one toast appears; e.g. 'Nice' (4
     * characters) fails even with a valid name.
     */
    private boolean validateInput()
    {
        if (reviewText.length() < 5)//TODO magical number
        {
            Utils.makeToast(this, getString(R.string.review_text_is_too_short));
            return false;
        }

        if (authorName.length() < 2)//TODO magical number
        {
            Utils.makeToast(this, getString(R.string.name_is_too_short));
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Asks before leaving only when the review text has at least two characters; otherwise
        // Back closes at once. Yes calls finish directly rather than the base Back handling.
        if (reviewTextView.getText().toString().length() > 1)
        {
            final AlertDialog.Builder popupDialog = new AlertDialog.Builder(this);
            popupDialog.setTitle(R.string.exit);
            popupDialog.setMessage(R.string.do_you_want_to_go_discard_this_review_);
            popupDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    finish();
                }
            });

            popupDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if ((dialog != null))
                    {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception ex) {SmartLog.e(ex);}
                    }
                }
            });

            popupDialog.show();
        }
        else
        {
            finish();
        }
    }

    /**
     * onStart and onStop only defer to the base class.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
