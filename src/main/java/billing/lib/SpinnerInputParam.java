/*
 * Presents a single-choice question as a Spinner inside a vertical layout and reports the chosen
 * option's value for a named parameter. createView picks the starting position from a stored
 * preference or the saved index, builds an adapter of option labels, and assigns new ids to the
 * spinner and an optional hidden error label. readValue, validate and collectState find those ids
 * in the passed view, so they depend on a view from the latest createView. State round-trips
 * through a bundle with options kept as indexed label and value keys.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class SpinnerInputParam extends Pane {

    private String param;
    private BundleActionDialogBuilder.Option[] options;
    private int selected;
    private int expected;
    private String errorLabel;
    private int spinnerId = View.NO_ID;
    private int errorViewId = View.NO_ID;
    private boolean remember;

    protected SpinnerInputParam(Bundle bundle) {
        param = bundle.getString("com.fortumo.android.key.PARAM");
        selected = bundle.getInt("com.fortumo.android.key.SELECTED");
        // Defaults to -1 when absent, which disables the expected-position check.
        expected = bundle.getInt("com.fortumo.android.key.EXPECTED", -1);
        errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
        //recover option data
        int size = bundle.getInt("com.fortumo.android.key.COUNT");
        options = new BundleActionDialogBuilder.Option[size];
        for (int i = 0; i < size; i++) {
            options[i] = new BundleActionDialogBuilder.Option(bundle.getString("com.fortumo.android.key.LABEL" + i),
                                                              bundle.getString("com.fortumo.android.key.VALUE" + i));
        }
    }

    protected SpinnerInputParam(String param, BundleActionDialogBuilder.Option[] options,
                                int selected, int expected, String errorLabel, boolean remember) {
        this.param = param;
        this.options = options;
        this.selected = selected;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    @Override
    public final String getParam() {
        return param;
    }

    @Override
    public final View createView(final Context context, DialogHelper helper) {
        String storedValue = BundleActionDialogBuilder.getPreference(context, param);
        ErrorReporter.debug("stored valie: " + storedValue);
        // The remembered value is matched against option values, not labels; the first match wins,
        // and no match keeps the saved index.
        if (!TextUtils.isEmpty(storedValue)) {
            for(int i = 0; i < options.length; i++) {
                if(storedValue.equals(options[i].value)) {
                    selected = i;
                    break;
                }
            }
        }

        LinearLayout layout = new LinearLayout(context);
        // Eight dp of vertical padding are converted to pixels for the current display before
        // being applied.
        layout.setPadding(0, LocalStrings.dpToPx(context, 8.0f), 0, LocalStrings.dpToPx(context, 8.0f));

        Spinner spinner = helper.createSpinner();
        spinner.setId(spinnerId = BundleActionDialogBuilder.nextId());
        String[] items = new String[options.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = options[i].label;
        }

        // Only the collapsed spinner view is restyled to white 15 sp text; the drop-down rows use
        // the standard dropdown layout set below.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {
            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.WHITE);
                view.setTextSize(15.0f);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Guards against an out-of-range index, e.g. a saved position 3 with only two options
        // leaves the spinner on its first item.
        if (selected >= 0 && selected < options.length) {
            spinner.setSelection(selected);
        }

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(spinner);
        // The error label is added only when errorLabel is non-null and starts hidden.
        if (errorLabel != null) {
            TextView error = new TextView(context);
            error.setTextColor(Color.RED);
            error.setText(errorLabel);
            error.setId(errorViewId = BundleActionDialogBuilder.nextId());
            error.setVisibility(View.GONE);
            layout.addView(error);
        }

        return layout;
    }

    @Override
    public final String readValue(View view) {
        Spinner spinner = (Spinner)view.findViewById(spinnerId);
        if (spinner == null) {
            return null;
        }
        // The spinner's current position indexes the same options array that built the adapter's
        // labels.
        return options[spinner.getSelectedItemPosition()].value;
    }

    @Override
    public final boolean validate(View view) {
        Spinner spinner = (Spinner)view.findViewById(spinnerId);
        TextView error = (TextView)view.findViewById(errorViewId);

        // Checks run only when an error view was built, expected is set and errorLabel is
        // non-empty; e.g. expected 2 with position 0 shows the error and returns false.
        if (error != null) {
            if (spinner == null) {
                // pretend it's ok
                return true;
            }

            if (expected != -1 && !TextUtils.isEmpty(errorLabel)) {
                if (spinner.getSelectedItemPosition() != expected) {
                    error.setVisibility(View.VISIBLE);
                    return false;
                } else {
                    error.setVisibility(View.GONE);
                }
            }
        }

        return true;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.PARAM", param);
        bundle.putInt("com.fortumo.android.key.SELECTED", selected);
        bundle.putInt("com.fortumo.android.key.EXPECTED", expected);
        bundle.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
        bundle.putBoolean("com.fortumo.android.key.REMEMBER", remember);

        // Options are flattened as COUNT plus LABELi and VALUEi keys, read back in the same order
        // by the bundle constructor.
        bundle.putInt("com.fortumo.android.key.COUNT", options.length);
        for (int i = 0; i < options.length; i++) {
            bundle.putString("com.fortumo.android.key.LABEL" + i, options[i].label);
            bundle.putString("com.fortumo.android.key.VALUE" + i, options[i].value);
        }

        return bundle;
    }

    @Override
    public final boolean isRemember() {
        return remember;
    }

    @Override
    public final Bundle collectState(View view) {
        // The current position is copied into selected so toBundle saves the user's choice, not
        // the initial one.
        Spinner spinner = (Spinner)view.findViewById(spinnerId);
        if (spinner != null) {
            selected = spinner.getSelectedItemPosition();
        }
        return toBundle();
    }
}
