/*
 * Carries one place review: the author, the text, place fields, a timestamp in seconds, and
 * separate decor, food, service and cost ratings. getOverallRating either returns the stored
 * overall score or, for a review with a device id and no stored score, derives one from the decor,
 * food and service parts. compareTo orders reviews by date and uses that overall score as the
 * tie-breaker.
 */
package com.solvirio.topplaces.objects;

import android.text.TextUtils;

import com.solvirio.topplaces.Util.TimeAgo;
import com.solvirio.topplaces.Util.Utils;

/**
 * 评论对象类
 */
public class Review implements Comparable<Review>{
	/**
	 * The decor, food and service ratings use -1 for "not rated"; date holds seconds, since
	 * getDate multiplies it by 1000.
	 */
	long id, ratingDecore, ratingFood, ratingService, ratingCost, date;
	double overallRating;
	String updatedDate, deviceId, authorName, reviewText, authorUrl, email,
				placeId, placeName, placeCountry, placeCity,
				aspectType, aspectRating,
				approved, deleted;

	//------- getters and setters -----------------
	public double getOverallRating() {
		// With no device id, the stored overall score is returned as is, even when it is 0, and
		// the parts are never averaged.
		if (TextUtils.isEmpty(deviceId)) {
			return overallRating;
		} else {
			// Local copies are taken so that replacing -1 with 0 below leaves the fields
			// unchanged.
			long food = ratingFood;
			long decore = ratingDecore;
			long service = ratingService;

			// A stored nonzero score wins over the parts; only 0 falls through to the computed
			// average.
			if (overallRating != 0) {
				return overallRating;
			}

			// a rating of -1 means "not rated" and is left out of the average
			int components = 0;
			if (decore != -1) ++components;
			else decore = 0;

			if (food != -1) ++components;
			else food = 0;

			if (service != -1) ++components;
			else service = 0;

			// Each part rating is divided by 4 and the mean is scaled to 10, so a part of 4 counts
			// as 10. With decore 4, food 2 and service -1, there are 2 components: (1 + 0.5) / 2 *
			// 10 = 7.5. With no part rated, the rating is 0.
			return components == 0 ? 0 : (decore / 4.0 + service / 4.0 + food / 4.0) / components * 10;
		}
	}

	public void setOverallRating(double overallRating) {
		this.overallRating = overallRating;
	}

	public long getRatingCost() {
		return ratingCost;
	}

	public void setRatingCost(long ratingCost) {
		this.ratingCost = ratingCost;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String place_id) {
		this.placeId = place_id;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public void setPlaceCountry(String placeCountry) {
		this.placeCountry = placeCountry;
	}

	/**
	 * The primitive is returned boxed as a Long, and -1 here means the part was not rated.
	 */
	public Long getRatingDecore() {
		return ratingDecore;
	}

	public void setRatingDecore(long ratingDecore) {
		this.ratingDecore = ratingDecore;
	}

	public Long getRatingService() {
		return ratingService;
	}

	public void setRatingService(long ratingService) {
		this.ratingService = ratingService;
	}

	public Long getRatingFood() {
		return ratingFood;
	}

	public void setRatingFood(long ratingFood) {
		this.ratingFood = ratingFood;
	}

	public void setAuthorUrl(String authorUrl) {
		this.authorUrl = authorUrl;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	/**
	 * @return time elapsed from {@link #date}, in textual format ex 1 hour or 1 week, 10 seconds ago...
	 */
	public String getDate() {
		// Converts the stored seconds to milliseconds; the long literal keeps the product in long
		// arithmetic.
		long temp = date * 1000L;
		// Any "{0}" placeholder in the formatted text is removed and the surrounding spaces are
		// trimmed.
		return new TimeAgo().timeAgo(temp).replace("{0}", "").trim();
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Returns the raw stored value, which getDate treats as seconds.
	 */
	public long getDateMilliseconds() {
		return date;
	}

	public void setAspectType(String aspectType) {
		this.aspectType = aspectType;
	}

	public String getReviewText() {
		return reviewText;
	}

	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}

	//------- getters and setters -----------------

	/**
	 * Newest first, then highest overall rating first.
	 */
	@Override
	public int compareTo(Review another) {
		// The arguments are swapped, with another before this, so that a later date sorts earlier.
		int ret = Utils.compare(another.date, date);
		if (ret != 0) return ret;
		// Equal dates fall back to the overall rating, which may be recomputed from the part
		// ratings on every comparison.
		return Double.compare(another.getOverallRating(), this.getOverallRating());
	}

	@Override
	public String toString() {
		return "Review{" +
				"id=" + id +
				", deviceId='" + deviceId + '\'' +
				", authorName='" + authorName + '\'' +
				", reviewText='" + reviewText + '\'' +
				", date=" + date +
				", updatedDate='" + updatedDate + '\'' +
				", ratingDecore=" + ratingDecore +
				", ratingFood=" + ratingFood +
				", ratingService=" + ratingService +
				", ratingCost=" + ratingCost +
				", overallRating=" + overallRating +
				", authorUrl='" + authorUrl + '\'' +
				", email='" + email + '\'' +
				", placeId='" + placeId + '\'' +
				", placeName='" + placeName + '\'' +
				", placeCountry='" + placeCountry + '\'' +
				", placeCity='" + placeCity + '\'' +
				", aspectType='" + aspectType + '\'' +
				", aspectRating='" + aspectRating + '\'' +
				", approved='" + approved + '\'' +
				", deleted='" + deleted + '\'' +
				'}';
	}
}
