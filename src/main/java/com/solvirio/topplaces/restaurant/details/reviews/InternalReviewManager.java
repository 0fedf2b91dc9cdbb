/*
 * Loads a place's in-house reviews from a review web service and sends add, update and delete
 * requests for them, all through AQuery asynchronous calls that show the review_edit_progress view
 * while running. Loading a list separates the review whose deviceId matches this device, deletes
 * older duplicates of it on the server, points the details screen's add-review button at editing
 * it, and puts it ahead of the sorted reviews of other devices. On success, add and update finish
 * the hosting activity with result code 2 and an intent copied from the request params; delete
 * does the same only outside the details screen. reviewFromJson turns one JSON object into a
 * Review.
 */
package com.solvirio.topplaces.restaurant.details.reviews;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Review;
import com.solvirio.topplaces.restaurant.details.PlaceDetailActivityNew;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalReviewManager {

	private final static String LOG_TAG = "ReviewManager";

	/**
	 * The list URL gets the place id appended directly; the other three receive the params map,
	 * which AQuery sends as a POST body.
	 */
	private final static String PLACE_REVIEWS_V2_URL = "http://reviews.example/reviews/v2/";
	private final static String NEW_REVIEW_URL = "http://reviews.example/reviews/v2/set/";
	private final static String UPDATE_REVIEW_URL = "http://reviews.example/reviews/v2/update/";
	private final static String DELETE_REVIEW_URL = "http://reviews.example/reviews/v2/delete/";

	private final Activity activity;
	private final AQuery aq;
	/**
	 * Found by id in the hosting activity's layout, so it may be null there; deleteReview checks
	 * for null, while addReview and updateReview need submitButton to exist.
	 */
	private final Button submitButton;
	private final Button deleteButton;

	public InternalReviewManager(Activity activity) {
		this.activity = activity;
		aq = new AQuery(activity);

		submitButton = (Button) activity.findViewById(R.id.revBtn_submit);
		deleteButton = (Button) activity.findViewById(R.id.revBtn_delete);
	}

	/**
	 * Requests the place's reviews and, on a 2xx JSON array, prepends them to listInternalReviews
	 * and calls prepareReviews; results arrive later on the AQuery callback, not when this method
	 * returns.
	 */
	public void updateReviewListByPlaceId(String placeId,
			final ArrayList<Review> listInternalReviews) {

		String url = PLACE_REVIEWS_V2_URL + placeId;
		aq.progress(R.id.review_edit_progress)
				.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
					@Override
					public void callback(String url,
							final JSONArray jsonArray, AjaxStatus status) {
						// A null body or a non-2xx status returns early, so the list and the
						// add-review button stay unchanged.
						if (jsonArray == null || status.getCode() < 200
								|| status.getCode() >= 300) {
							return;
						}
						// The cast needs the manager to have been built with a
						// PlaceDetailActivityNew, because the add-review button and prepareReviews
						// live on that screen.
						final PlaceDetailActivityNew detailsActivity = (PlaceDetailActivityNew) InternalReviewManager.this.activity;
						final int length = jsonArray.length();

						SmartLog.i(LOG_TAG, "loaded "+ length +" in-house reviews");

						final ArrayList<Review> myReviews = new ArrayList<Review>(
								length);
						Review myReview = null;
						try {
							// Reviews whose deviceId equals this id belong to the current device.
							String deviceId = Utils.getDeviceId(null);
							for (int i = 0; i < length; i++) {
								final Review review = reviewFromJson(
										jsonArray.getJSONObject(i), placeId);
								if (review == null)
									continue;
								final String reviewDeviceId = review
										.getDeviceId();
								// A review with no device id can't be matched to a device, so it
								// is logged and left out of both groups.
								if (TextUtils.isEmpty(reviewDeviceId)) {
									SmartLog.w(LOG_TAG, "got a review without deviceId");
									continue;
								}
								// Keeps only the newest own review: with one at 1000 ms and a
								// later one at 2000 ms, the first is deleted and the second kept;
								// on equal times the one seen first is kept and the later one is
								// deleted.
								if (reviewDeviceId.equals(deviceId)) {
									boolean shouldSkip = false;
									if (myReview != null) {
										final Review duplicate;
										if (myReview.getDateMilliseconds() < review
												.getDateMilliseconds()) {
											duplicate = myReview;
										} else {
											shouldSkip = true;
											duplicate = review;
										}
										// This device has more than one review here; drop the older one
										final Map<String, Object> params = new HashMap<String, Object>();
										params.put("deviceId",
												duplicate.getDeviceId());
										params.put("reviewId",
												duplicate.getId());
										SmartLog.w(LOG_TAG,
												"deleting duplicate review: "
														+ duplicate);
										deleteReview(params, duplicate.getPlaceId());
										if (shouldSkip) {
											continue;
										}
									}
									// Shows the "has review" icon and makes the add-review row
									// open the editor for the kept review; a newer duplicate later
									// repoints the listener.
									final ImageView iv = (ImageView) detailsActivity
											.findViewById(R.id.pd_button_add_review);
									iv.setBackgroundDrawable(detailsActivity
											.getReviewIcon(true));
									final LinearLayout ll = (LinearLayout) detailsActivity
											.findViewById(R.id.pd_button_add_review_ll);
									ll.setOnClickListener(new EditReviewStarter(
											review, detailsActivity));
									myReview = review;
								} else {
									// Inserting at the front reverses the server order, but the
									// sort below fixes the final order.
									myReviews.add(0, review);
								}
							}

							if (!myReviews.isEmpty()) {
								// Uses Review's own ordering, which must be defined by Review
								// implementing Comparable.
								Collections.sort(myReviews);
							}

							// The device's own review always leads the list, ahead of the sorted
							// ones.
							if (myReview != null) {
								myReviews.add(0, myReview);
							}
						} catch (JSONException e) {
							// A parse error keeps the reviews collected so far but skips the sort
							// and the own-review insertion.
							SmartLog.e(LOG_TAG, e, "updateReviewListByPlaceId");
						}
						if (!myReviews.isEmpty()) {
							// Placed ahead of any entries the caller's list already held.
							listInternalReviews.addAll(0, myReviews);
							detailsActivity.prepareReviews();
						}
					}
				});
	}

	/**
	 * Posts params as a new review; the response body is parsed as the new review's numeric id and
	 * passed on in the result intent.
	 */
	public void addReview(final Map<String, Object> params) {
		submitButton.setEnabled(false);
		aq.progress(R.id.review_edit_progress).ajax(NEW_REVIEW_URL, params,
				String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String rawId,
							AjaxStatus status) {
						if (rawId != null && status.getCode() >= 200
								&& status.getCode() < 300) {
							Utils.makeToast(
									activity,
									activity.getString(R.string.review_added_successfully));
							returnToDetailActivity(params,
									Long.parseLong(rawId), false, false);
						} else {
							// On failure the toast shows AQuery's status message, and the screen
							// stays open.
							Utils.makeToast(activity, status.getMessage()
									+ ". "
									+ activity.getString(R.string.try_again_later));
						}
						// Re-enabled in both branches, so a failed request can be retried.
						submitButton.setEnabled(true);
					}
				});
	}

	public void updateReview(final Map<String, Object> params) {
		submitButton.setEnabled(false);
		aq.progress(R.id.review_edit_progress)
				.ajax(UPDATE_REVIEW_URL, params, String.class,
						new AjaxCallback<String>() {
							@Override
							public void callback(String url, String rawId,
									AjaxStatus status) {
								// Success depends only on the status code here; the body is not
								// read.
								if (status.getCode() >= 200
										&& status.getCode() < 300) {
									Utils.makeToast(
											activity,
											activity.getString(R.string.review_updated_successfully));
									// A rawId of 0 makes returnToDetailActivity take the id from
									// params "reviewId" instead.
									returnToDetailActivity(params, 0, false, true);
								} else {
									Utils.makeToast(
											activity,
											activity.getString(R.string.unable_to_update_try_again_later)
													+ status.getCode());
								}
								submitButton.setEnabled(true);
							}
						});
	}

	public void deleteReview(final Map<String, Object> params, final String threadPlaceId) {
		// This path is also reached from the list load on the details screen, where these views
		// may not exist.
		if (submitButton != null) {
			submitButton.setEnabled(false);
		}
		if (deleteButton != null) {
			deleteButton.setEnabled(false);
		}
		aq.progress(R.id.review_edit_progress)
				.ajax(DELETE_REVIEW_URL, params, String.class,
						new AjaxCallback<String>() {
							@Override
							public void callback(String url, String rawId,
									AjaxStatus status) {
								if (rawId != null && status.getCode() >= 200
										&& status.getCode() < 300) {
									Utils.makeToast(
											activity,
											activity.getString(R.string.review_deleted_successfully));
									// a duplicate deleted while the details screen loads leaves it open
									if (!(activity instanceof PlaceDetailActivityNew)) {
										returnToDetailActivity(null, 0, true, false);
									}
								} else {
									Utils.makeToast(
											activity,
											activity.getString(R.string.unable_to_delete_try_again_later)
													+ status.getCode());
								}
								if (submitButton != null) {
									submitButton.setEnabled(true);
								}
								if (deleteButton != null) {
									deleteButton.setEnabled(true);
								}
							}
						});
	}

	/**
	 * Builds the result for the screen that started this one and finishes the activity. With
	 * doDelete only "deleted" is set and params may be null; otherwise params must hold String and
	 * Long values under these keys, or the casts throw.
	 */
	private void returnToDetailActivity(final Map<String, Object> params,
			final long rawId, final boolean doDelete, final boolean updated) {
		Intent intent = new Intent();
		if (doDelete) {
			intent.putExtra("deleted", true);
		} else {
			intent.putExtra("reviewId", (String) params.get("id"));
			intent.putExtra("deviceId", (String) params.get("deviceId"));
			intent.putExtra("placeId", (String) params.get("placeId"));
			intent.putExtra("placeName", (String) params.get("placeName"));
			// Same key as the line above; the value written last, a long, is the one the intent
			// carries.
			intent.putExtra("reviewId",
					rawId == 0 ? (Long) params.get("reviewId") : rawId);
			intent.putExtra("authorName", (String) params.get("authorName"));
			intent.putExtra("reviewText", (String) params.get("reviewText"));
			intent.putExtra("ratingDecore",
					(Long) params.get("ratingDecore"));
			intent.putExtra("ratingService",
					(Long) params.get("ratingService"));
			intent.putExtra("ratingFood", (Long) params.get("ratingFood"));
			intent.putExtra("ratingCost", (Long) params.get("ratingCost"));
			intent.putExtra("updated", updated);

		}
		// Result code 2 is what the caller sees after a successful add, update or delete.
		activity.setResult(2, intent);
		activity.finish();
	}

	/**
	 * Returns null only for a null object. The place id comes from the argument rather than the
	 * JSON.
	 */
	public static Review reviewFromJson(final JSONObject reviewRaw, final String placeId) {
		if (reviewRaw == null)
			return null;
		final Review review = new Review();
		review.setId(reviewRaw.optLong("id"));		
		review.setDeviceId(reviewRaw.optString("deviceId"));
		review.setPlaceId(placeId);
		review.setPlaceCountry(reviewRaw.optString("placeCountry"));
		review.setPlaceName(reviewRaw.optString("placeName"));
		review.setReviewText(reviewRaw.optString("reviewText"));
		review.setAuthorName(reviewRaw.optString("authorName"));
		// A missing rating becomes -1.
		review.setRatingDecore(reviewRaw.optLong("ratingDecore", -1));
		review.setRatingService(reviewRaw.optLong("ratingService", -1));
		review.setRatingFood(reviewRaw.optLong("ratingFood", -1));
		review.setRatingCost(reviewRaw.optLong("ratingCost", -1));
		// Prefers updatedDate; without it createdDate is used, and optLong gives 0 if that is
		// missing too.
		long date = reviewRaw.optLong("updatedDate", -1);
		if (date == -1) {
			date = reviewRaw.optLong("createdDate");
		}
		review.setDate(date);
		return review;
	}

	/**
	 * Click handler that opens EditReviewActivity in edit mode, prefilled with one review's fields
	 * and the screen's pro flag.
	 */
	public static class EditReviewStarter implements View.OnClickListener {

		private final Review review;
		private final PlaceDetailActivityNew activity;

		public EditReviewStarter(final Review review,
				final PlaceDetailActivityNew activity) {
			this.review = review;
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, EditReviewActivity.class);
			intent.putExtra("editMode", true);
			intent.putExtra("authorName", review.getAuthorName());
			intent.putExtra("reviewId", review.getId());
			intent.putExtra("deviceId", review.getDeviceId());
			intent.putExtra("placeId", review.getPlaceId());
			intent.putExtra("placeName", review.getPlaceName());
			intent.putExtra("reviewText", review.getReviewText());
			intent.putExtra("proVersion", activity.isVersionPro());
			intent.putExtra("ratingDecore", review.getRatingDecore());
			intent.putExtra("ratingService", review.getRatingService());
			intent.putExtra("ratingFood", review.getRatingFood());
			intent.putExtra("ratingCost", review.getRatingCost());
			// Request code 1 ties the editor's result back to this details activity.
			activity.startActivityForResult(intent, 1);
		}
	}
}
