/*
 * Backs the search result list with FilterResultObject rows and runs the live autocomplete filter
 * for it. Each row is one TextView, found once and cached in a view holder. It shows the item's
 * bolded description parsed as HTML. The filter sends the typed text to the owning
 * SearchResultActivity's autocomplete method on the filter's worker thread. Back on the UI thread,
 * it replaces the list this adapter reads from and notifies the list view.
 */
package com.solvirio.topplaces.mainscreen.search;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.solvirio.topplaces.R;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends ArrayAdapter<FilterResultObject> {

	private final Context context;

	private ArrayList<FilterResultObject> objects;

	private final int layoutResourceId;

	private final SearchResultActivity activity;

	public CustomSpinnerAdapter(Context context, int layoutResourceId,
			ArrayList<FilterResultObject> objects) {

		super(context, layoutResourceId, objects);

		this.context = context;
		// This cast throws a ClassCastException unless the context is a SearchResultActivity. The
		// filter needs that activity to call autocomplete.
		activity = (SearchResultActivity) context;
		this.layoutResourceId = layoutResourceId;
		this.objects = objects;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {

		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return getCustomView(position, convertView, parent);
	}

	@Override
	public int getCount() {

		// objects can be null after publishResults receives null values, for example after an
		// empty query or a query with no matches, so the count falls back to 0.
		return objects != null ? objects.size() : 0;
	}

	@Override
	public FilterResultObject getItem(int position) {

		// A position past the end returns null instead of throwing.
		return position >= objects.size() ? null : objects.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	private View getCustomView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		ViewHolderItem holder = null;

		// A row is inflated only when no recycled view is offered, and its holder is stored as the
		// tag so reused rows skip findViewById.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolderItem();
			holder.title = (TextView) row.findViewById(R.id.title);
			row.setTag(holder);

		} else {

			holder = (ViewHolderItem) row.getTag();
		}

		FilterResultObject object = (FilterResultObject) objects.get(position);

		// The description is parsed as HTML, so tags such as <b> in it render as bold text.
		if (object != null)
			holder.title.setText(Html.fromHtml(object.getDescriptionBolded()));

		return row;
	}

	private static class ViewHolderItem {

		TextView title;
	}

	@Override
	public Filter getFilter() {

		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults filterResults = new FilterResults();

				// A null or empty query skips the network call and yields null values with a count
				// of 0.
				if (constraint != null && constraint.length() != 0) {

					String query = constraint.toString();

					// Runs on the filter's worker thread, so the blocking network call in
					// autocomplete stays off the UI thread; it returns null when nothing matched,
					// which clears the list.
					final ArrayList<FilterResultObject> results = activity
							.autocomplete(query);

					filterResults.values = results;
					filterResults.count = results != null ? results.size() : 0;
				} else {

					filterResults.values = null;
					filterResults.count = 0;
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// results.values may itself be null, which leaves objects null; getCount and the
				// count check below cover that case.
				objects = results != null ? (ArrayList<FilterResultObject>) results.values
						: new ArrayList<FilterResultObject>();

				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					// With nothing to show, the list is invalidated instead of just refreshed.
					notifyDataSetInvalidated();
				}
			}
		};
	}
}
