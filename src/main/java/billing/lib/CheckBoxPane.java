/*
 * Form pane showing one check box, whose state is submitted as the string "true" or "false". The
 * state round-trips through toBundle and the Bundle constructor. A remembered preference overrides
 * it when the view is built, and validate can require the box to be checked or unchecked.
 */
package billing.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxPane extends Pane {
    private String label;
    private String param;
    private boolean checked;
    private int expected;
    private String errorLabel;
    private boolean remember;
    /**
     * Id that createView gives the check box. readValue, collectState and validate find the box
     * through it, so they need createView to have run on this instance.
     */
    private int checkId;

    protected CheckBoxPane(String label, String paramName, boolean checked, int expected, String errorLabel, boolean remember) {
        this.label = label;
        this.param = paramName;
        this.checked = checked;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    /**
     * Keys must match those written by toBundle exactly; a missing expected entry means there is
     * no requirement.
     */
    protected CheckBoxPane(Bundle source) {
        label = source.getString("com.fortumo.android.key.LABEL");
        param = source.getString("com.fortumo.android.key.PARAM");
        checked = source.getBoolean("com.fortumo.android.key.CHECKED");
        expected = source.getInt("com.fortumo.adnroid.key.EXPECTED", 0);
        errorLabel = source.getString("com.fortumo.android.key.ERROR_LABEL");
        remember = source.getBoolean("com.fortumo.android.key.REMEMBER");
    }

    @Override
    public final View createView(Context context, DialogHelper dialogHelper) {
        // A remembered value, which getParams writes as "true" or "false", overrides the initial
        // state. Boolean.parseBoolean turns any text other than true, ignoring case, into false.
        String savedChecked = BundleActionDialogBuilder.getPreference(context, param);
        if (!TextUtils.isEmpty(savedChecked)) {
            checked = Boolean.parseBoolean(savedChecked);
        }
        CheckBox view = dialogHelper.createCheckBox();
        view.setText(Html.fromHtml(label));
        view.setChecked(checked);
        view.setId(checkId = BundleActionDialogBuilder.nextId());
        return view;
    }

    @Override
    public final Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString("com.fortumo.android.key.LABEL", label);
        result.putString("com.fortumo.android.key.PARAM", param);
        result.putBoolean("com.fortumo.android.key.CHECKED", checked);
        result.putInt("com.fortumo.adnroid.key.EXPECTED", expected);
        result.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
        result.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        return result;
    }

    @Override
    public final String getParam() {
        return param;
    }

    @Override
    public final String readValue(View view) {
        return Boolean.toString(((CheckBox)view.findViewById(checkId)).isChecked());
    }

    /**
     * Copies the box's current state into the field before serialising, so the Bundle reflects the
     * user's choice; if the box is gone, the last known state is kept.
     */
    @Override
    public final Bundle collectState(View view) {
        CheckBox box = (CheckBox)view.findViewById(checkId);
        if (box != null) {
            checked = box.isChecked();
        }
        return toBundle();
    }

    @Override
    public final boolean isRemember() {
        return remember;
    }

    /**
     * An expected of 1 requires a checked box, 2 requires an unchecked one, and 0 disables the
     * check. The check is also skipped, returning true, when the box is not found or no error text
     * is set. For example, expected 1 with the box unchecked sets the error and returns false, and
     * checking the box then submitting again clears the error.
     */
    @Override
    public final boolean validate(View dialog) {
        CheckBox box = (CheckBox)dialog.findViewById(checkId);
        if (expected != 0 && box != null && !TextUtils.isEmpty(errorLabel)) {
            boolean ok = (box.isChecked() && (expected == 1)) || (!box.isChecked() && (expected == 2));
            if (!ok) {
                box.setError(errorLabel);
                return false;
            } else {
                box.setError(null);
            }
        }
        return true;
    }

}
