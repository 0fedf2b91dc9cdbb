/*
 * Presents a single-choice question as a RadioGroup and reports the chosen option's value for a
 * named parameter. createView picks the starting selection from a stored preference, else the
 * saved index, and assigns fresh ids to the group, each button and an optional hidden error label.
 * readValue, validate and collectState look those ids up in the given view, so they need a view
 * built by the latest createView. toBundle and the bundle constructor round-trip the settings,
 * with options kept as indexed label and value keys.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public final class RadioInputParam extends Pane {

    private String param;
    private BundleActionDialogBuilder.Option[] options;
    /**
     * View ids of the buttons by option index; they are filled in createView and not saved, so the
     * bundle constructor only sizes the array.
     */
    private int[] optionIds;
    private int selected;
    private int expected;
    private String errorLabel;
    private int radioGroupId = View.NO_ID;
    private int errorViewId = View.NO_ID;
    private boolean remember;

    protected RadioInputParam(Bundle bundle) {
        param = bundle.getString("com.fortumo.android.key.PARAM");
        selected = bundle.getInt("com.fortumo.android.key.SELECTED");
        // A missing value becomes -1, which turns off the expected-answer check in validate.
        expected = bundle.getInt("com.fortumo.android.key.EXPECTED", -1);
        errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
        //recover option data
        int size = bundle.getInt("com.fortumo.android.key.COUNT");
        options = new BundleActionDialogBuilder.Option[size];
        optionIds = new int[size];
        for (int i = 0; i < size; i++) {
            options[i] = new BundleActionDialogBuilder.Option(bundle.getString("com.fortumo.android.key.LABEL" + i),
                                                              bundle.getString("com.fortumo.android.key.VALUE" + i));
        }
    }

    protected RadioInputParam(String param, BundleActionDialogBuilder.Option[] options,
                              int selected, int expected, String errorLabel, boolean remember) {
        this.param = param;
        this.options = options;
        this.selected = selected;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.optionIds = new int[options.length];
        this.remember = remember;
    }

    @Override
    public final String getParam() {
        return param;
    }

    @Override
    public final View createView(final Context context, DialogHelper helper) {
        String storedValue = BundleActionDialogBuilder.getPreference(context, param);
        // A remembered value that matches an option's value overrides selected; with no match,
        // e.g. a value no longer offered, the saved index stays.
        if (!TextUtils.isEmpty(storedValue)) {
            for (int i = 0; i < options.length; i++) {
                if (storedValue.equals(options[i].value)) {
                    selected = i;
                    break;
                }
            }
        }

        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setId(radioGroupId = BundleActionDialogBuilder.nextId());
        for (int i = 0; i < options.length; i++) {
            RadioButton radioButton = helper.createRadioButton();
            radioButton.setText(options[i].label);
            radioButton.setId(optionIds[i] = BundleActionDialogBuilder.nextId());
            radioGroup.addView(radioButton);
            if (selected == i) {
                radioButton.setChecked(true);
            }
        }
        // The error label sits inside the radio group, hidden until validate fails; without an
        // errorLabel no error view exists and validate always passes.
        if (errorLabel != null) {
            TextView error = new TextView(context);
            error.setTextColor(Color.RED);
            error.setText(errorLabel);
            error.setId(errorViewId = BundleActionDialogBuilder.nextId());
            error.setVisibility(View.GONE);
            radioGroup.addView(error);
        }

        return radioGroup;
    }

    /**
     * Maps the checked button id back to an option index; with nothing checked or an unknown id it
     * returns 0, so an empty choice reads as the first option.
     */
    private int selectedIndex(RadioGroup group) {
        int id = group.getCheckedRadioButtonId();
        for (int i = 0; i < optionIds.length; i++) {
            if (optionIds[i] == id) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public final String readValue(View view) {
        RadioGroup group = (RadioGroup)view.findViewById(radioGroupId);
        if (group == null) {
            return null;
        }
        BundleActionDialogBuilder.Option option = options[selectedIndex(group)];
        if (option == null) {
            return null;
        }

        return option.value;
    }

    @Override
    public final boolean validate(View view) {
        RadioGroup group = (RadioGroup)view.findViewById(radioGroupId);
        TextView error = (TextView)view.findViewById(errorViewId);

        if (error != null) {
            if (group == null) {
                // pretend it's ok
                return true;
            }

            // Example: expected 1 with option 0 checked shows the error and returns false;
            // checking option 1 hides it again.
            if (expected != -1 && !TextUtils.isEmpty(errorLabel)) {
                if (selectedIndex(group) != expected) {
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

        // Options are flattened as COUNT plus LABELi and VALUEi keys, e.g. two options give
        // LABEL0, VALUE0, LABEL1 and VALUE1.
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
        // The current checked index is stored into selected before serialising, so a rebuilt pane
        // restores the user's choice.
        RadioGroup group = (RadioGroup)view.findViewById(radioGroupId);
        if (group != null) {
            selected = selectedIndex(group);
        }
        return toBundle();
    }
}
