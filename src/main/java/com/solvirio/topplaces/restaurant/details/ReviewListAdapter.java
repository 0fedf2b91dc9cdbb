/*
 * Adapts a list of Review objects to list rows. It inflates the given row layout only when no view
 * is recycled, and keeps the author, date, text and rating views in a ReviewHolder stored as the
 * row's tag.
 */
package com.solvirio.topplaces.restaurant.details;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvirio.topplaces.R;
import com.solvirio.topplaces.objects.Review;

import java.util.ArrayList;

public class ReviewListAdapter extends ArrayAdapter<Review> {
	ArrayList<Review> reviewList;
	Activity activity;
	Context context;
	int viewResourceId;
	private String fontColourStart = ": <FONT COLOR=\"#97001A\">";
	private String fontColourEnd = "</FONT>";
	
	public ReviewListAdapter(Context context, int viewResourceId, ArrayList<Review> objects) {
		super(context, viewResourceId, objects);
		this .reviewList = objects;
		this .context = context;
		// The context must be an Activity; getView further casts it to AppCompatActivity to get
		// its inflater.
		activity = (Activity)context;
		this .viewResourceId = viewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ReviewHolder holder = null;
		// A new row and its holder are built only when there is no recycled view; a recycled row
		// reuses the holder kept in its tag.
		if (row == null) {
			LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
			row = inflater.inflate(viewResourceId, parent, false);
			holder = new ReviewHolder();
			holder.authorName = (TextView) row.findViewById(R.id.pdr_authourName);
			holder.date = (TextView) row.findViewById(R.id.pdr_reviewDate);
			holder.reviewText = (TextView) row.findViewById(R.id.pdr_reviewText);
			holder.ratingBar = (RatingBar) row.findViewById(R.id.ratingBar);
			row.setTag(holder);
		}
		else {
			holder = (ReviewHolder) row.getTag();
		}
		Review review = reviewList.get(position);
		holder.authorName.setText(review.getAuthorName());
		holder.date.setText(review.getDate());
		holder.ratingBar.setRating((float) review.getOverallRating());
		// Review text is shown as HTML. A null text clears the view, so a recycled row does not
		// keep the previous review's text.
		if(review.getReviewText() != null) {
			holder.reviewText.setText(Html.fromHtml(review.getReviewText()));
		} else {
			holder.reviewText.setText("");
		}
		return row;
	}

	/**
	 * Holds one row's child views, so findViewById runs once per inflated row.
	 */
	static class ReviewHolder {
		TextView authorName;
		TextView date;
		TextView reviewText;
		RatingBar ratingBar;
	}
}
