/*
 * Runs a full-screen place search that offers autocomplete suggestions as the user types. init
 * builds a request URL once from the base URL, the language, the fixed type and an optional
 * location from the intent extras, ending in "input=". Each text change runs the adapter's filter,
 * which calls autocomplete off the UI thread to fetch and parse predictions. Tapping a row returns
 * that FilterResultObject under "resultObject", and the keyboard search action returns the raw
 * text under "searchTerm", both with RESULT_OK before finishing. showFiller and hideFiller switch
 * between a gap filler and a tappable background, depending on whether suggestions exist.
 */
package com.solvirio.topplaces.mainscreen.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends Activity implements OnClickListener {

	private String url;
	Context context;

	private EditText searchBox;

	private ArrayList<FilterResultObject> entries;
	private CustomSpinnerAdapter adapter;
	private ListView listView;
	private String latitude;
	private String longitude;

	private ImageView finishButton, crossButton;

	private View hiddenBackground, gapFiller;

	/**
	 * Fades from fully opaque to almost invisible. It is used as tap feedback on the cross and
	 * finish buttons.
	 */
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.01F);

	private Bundle extras;

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {

			try {
				runOnUiThread(new Runnable() {
					public void run() {
						String autocompleteTerm = s.toString();

						SmartLog.d("SearchResultActivity", "term: "
								+ autocompleteTerm);

						adapter.getFilter().filter(autocompleteTerm);

						// Clearing the text hides the gap filler and shows the background again,
						// so tapping outside the box closes the screen.
						if (autocompleteTerm.length() == 0) {
							hideFiller();
						}
					}
				});

			} catch (Exception e) {
				SmartLog.e("SearchResultActivity", e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		setContentView(R.layout.main_search_results);

		context = this;

		init();
	}

	private void init() {

		hiddenBackground = findViewById(R.id.hiddenBackground);

		searchBox = (EditText) findViewById(R.id.searchBox);
		searchBox.addTextChangedListener(textWatcher);

		searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		finishButton = (ImageView) findViewById(R.id.finish);
		crossButton = (ImageView) findViewById(R.id.cross);
		gapFiller = (View) findViewById(R.id.gapFiller);

		finishButton.setOnClickListener(this);
		crossButton.setOnClickListener(this);
		hiddenBackground.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list);

		entries = new ArrayList<FilterResultObject>();

		adapter = new CustomSpinnerAdapter(context,
				R.layout.autocomplete_search_list_row, entries);
		listView.setAdapter(adapter);

		extras = getIntent().getExtras();

		// The launching intent must carry extras, or getExtras returns null and this line fails.
		// lat and lon themselves may be missing.
		latitude = extras.getString("lat");
		longitude = extras.getString("lon");

		StringBuilder sb = new StringBuilder(Utils.getBaseUrl()
				+ "/autocomplete/json");

		sb.append("?sensor=true");

		sb.append("&language=" + Utils.getLanguageCode());

		// Missing coordinates or a value of "0" count as unknown, and the query is then not
		// location-biased. For example, lat "48.1" and lon "11.5" append
		// "&location=48.1,11.5&radius=1000".
		if (latitude != null && !latitude.equals("0") && longitude != null
				&& !longitude.equals("0")) {
			sb.append("&location=" + latitude + "," + longitude);
			sb.append("&radius=1000");
		}

		sb.append("&types=establishment");

		// The URL ends with "input=", so autocomplete only has to append the encoded query.
		sb.append("&" + "input=");

		url = sb.toString();

		searchBox.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					String searchTerm = searchBox.getText().toString();

					// An empty term keeps the screen open, but the action is still reported as
					// handled.
					if (searchTerm.length() > 0) {
						returnSearchTerm(searchTerm);
					}

					return true;
				}

				return handled;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {

				FilterResultObject o = (FilterResultObject) listView
						.getItemAtPosition(position);

				returnFilterObject(o);
			}
		});
	}

	private void returnFilterObject(FilterResultObject o) {

		Intent returnIntent = new Intent();

		returnIntent.putExtra("resultObject", o);

		setResult(RESULT_OK, returnIntent);

		finish();
	}

	private void returnSearchTerm(String term) {

		Intent returnIntent = new Intent();

		returnIntent.putExtra("searchTerm", term);

		setResult(RESULT_OK, returnIntent);

		finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.finish:
			coolFinish();
			break;

		case R.id.cross:

			// The first tap on the cross clears the text. A tap on an already empty box closes the
			// screen.
			if (TextUtils.isEmpty(searchBox.getText())) {
				coolFinish();
			} else {
				searchBox.setText("");
				crossButton.startAnimation(buttonClick);
			}
			break;

		case R.id.hiddenBackground:
			coolFinish();
			break;

		}
	}

	void coolFinish() {
		finish();
		// Calling this right after finish sets the exit animation for the closing screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finishButton.startAnimation(buttonClick);
	}

	/**
	 * Called on the filter's worker thread and blocks there until the response is read. If the
	 * connection fails, jsonResults stays empty, the JSON parse below throws, and the method
	 * returns null, which clears the list.
	 */
	ArrayList<FilterResultObject> autocomplete(String input) {

		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();

		try {
			// The typed text is URL-encoded as UTF-8, so "café bar" becomes "caf%C3%A9+bar".
			URL url = new URL(this.url + URLEncoder.encode(input, "utf8"));

			SmartLog.d("SearchResultActivity", url.toString());

			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			// The body is read in chunks of up to 1024 characters until end of stream.
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (Exception e) {
			SmartLog.e(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		try {
			JSONObject jsonObj = new JSONObject(jsonResults.toString());

			return jsonResults(jsonObj, input);

		} catch (Exception e) {
			SmartLog.e(e);
		}

		return null;
	}

	/**
	 * Turns the "predictions" array into FilterResultObjects carrying description, id, place_id,
	 * types and the typed term. A missing or empty array hides the filler and returns null.
	 * Non-object elements are skipped. entries is reassigned to a fresh list on each call.
	 */
	public ArrayList<FilterResultObject> jsonResults(JSONObject json, String term)
			throws JSONException {
		if (json != null) {
			entries = new ArrayList<FilterResultObject>();
			JSONArray predsJsonArray = json.optJSONArray("predictions");
			if (predsJsonArray != null && predsJsonArray.length() > 0) {
				showFiller();
			} else {
				hideFiller();
				return null;
			}
			for (int i = 0; i < predsJsonArray.length(); i++) {

				JSONObject j = predsJsonArray.optJSONObject(i);

				if (j != null) {

					FilterResultObject o = new FilterResultObject();
					o.setDescription(j.optString("description"));
					o.setSearchTerm(term);
					o.setId(j.optString("id"));
					o.setPlaceId(j.optString("place_id"));

					JSONArray typesJsonArray = j.optJSONArray("types");

					List<String> types = new ArrayList<String>();

					// Types are set only when the prediction has a "types" array.
					if (typesJsonArray != null) {
						for (int x = 0; x < typesJsonArray.length(); x++) {
							// A non-string entry throws a ClassCastException here, which
							// autocomplete catches, so it returns null.
							types.add((String) typesJsonArray.get(x));
						}
						o.setTypes(types);
					}

					entries.add(o);
				}
			}

			return entries;
		} else {
			SmartLog.d("SearchResultActivity", "Json is null");
			hideFiller();
		}

		return null;
	}

	/**
	 * Called from the worker thread during parsing, so the visibility changes are posted to the UI
	 * thread.
	 */
	private void showFiller() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hiddenBackground.setVisibility(View.GONE);
				gapFiller.setVisibility(View.VISIBLE);
			}
		});

	}

	private void hideFiller() {

		// Undoes showFiller. It is also posted to the UI thread because parsing calls it off that
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gapFiller.setVisibility(View.GONE);
				hiddenBackground.setVisibility(View.VISIBLE);
			}
		});

	}
}
