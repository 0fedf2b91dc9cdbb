/*
 * Form pane for one text field with a label and optional regular-expression validation. Its text
 * comes from the constructor or a Bundle, is replaced by a remembered preference when the view is
 * built, and is read back by readValue and collectState through the view ids recorded in
 * createView. The view is either a stacked label, field and error line, or a single row in which
 * the label sits over the field as a placeholder.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class InputPane extends Pane {
    private String param;
    private String label;
    private String value;
    private String errorLabel;
    private String pattern;
    private int inputType;
    private boolean remember;
    /**
     * inputId and errorViewId are assigned in createView, so lookups through them need that call
     * to have run on this instance first.
     */
    private int inputId;
    private int errorViewId;
    private boolean oneRow;

    protected InputPane(String label, String paramName, String value, String pattern, String errorLabel, int typeMask, boolean remember) {
        this.label = label;
        this.param = paramName;
        this.value = value;
        this.pattern = pattern;
        this.errorLabel = errorLabel;
        this.inputType = typeMask;
        this.remember = remember;
    }

    /**
     * Keys must match those written by toBundle exactly. A missing remember entry keeps the
     * field's default of false, and a missing one-row entry selects the stacked layout.
     */
    protected InputPane(Bundle source) {
        label = source.getString("com.fortumo.android.key.LABEL");
        param = source.getString("com.fortumo.android.key.PARAM");
        value = source.getString("com.fortumo.android.key.VALUE");
        errorLabel = source.getString("con.fortumo.android.key.ERROR_LABEL");
        pattern = source.getString("con.fortumo.android.key.PATTERN");
        inputType = source.getInt("com.fortumo.android.key.TYPE", 0);
        remember = source.getBoolean("com.fortumo.android.key.REMEMBER", remember);
        oneRow = source.getBoolean("com.fortumo.android.key.ONE_ROW", false);
    }

    @Override
    public final String getParam() {
        return param;
    }

    @Override
    public final String readValue(View view) {
        return ((EditText) view.findViewById(inputId)).getText().toString();
    }

    @Override
    public final View createView(Context context, DialogHelper dialogHelper) {
        // A non-empty remembered value overrides the initial text, so the user sees what they
        // submitted last time.
        String savedValue = BundleActionDialogBuilder.getPreference(context, param);
        if (!TextUtils.isEmpty(savedValue)) {
            value = savedValue;
        }
        //create form description
        TextView labelWidget = new TextView(context);
        final int smallPadding = LocalStrings.dpToPx(context, 12);
        labelWidget.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        labelWidget.setText(label);
        labelWidget.setTextSize(15);
        labelWidget.setPadding(0, 0, 0, LocalStrings.dpToPx(context, 6));

        EditText inputWidget = dialogHelper.createEditText();
        inputWidget.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        inputWidget.setId(inputId = BundleActionDialogBuilder.nextId());
        inputWidget.setText(value);
        inputWidget.setTextSize(15);
        inputWidget.setTextColor(Color.WHITE);
        // The type mask is passed straight to EditText.setInputType.
        inputWidget.setInputType(inputType);

        TextView errorWidget = new TextView(context);
        errorWidget.setTextColor(Color.RED);
        errorWidget.setText(errorLabel);
        errorWidget.setId(errorViewId = BundleActionDialogBuilder.nextId());
        errorWidget.setVisibility(View.GONE);

        // In one-row mode the label is added last to the FrameLayout, so it is drawn on top of the
        // field; it is centred and semi-transparent and acts as a placeholder.
        if (oneRow) {
            labelWidget.setPadding(smallPadding, LocalStrings.dpToPx(context, 8), smallPadding,
                    LocalStrings.dpToPx(context, 8));
            labelWidget.setTextColor(0x99ffffff);
            labelWidget.setGravity(Gravity.CENTER_HORIZONTAL);
            final TextWatcher watcher = new HintVisibilityWatcher(labelWidget);
            inputWidget.addTextChangedListener(watcher);
            // Runs the watcher once by hand so that a pre-filled value hides the label from the
            // start.
            watcher.afterTextChanged(inputWidget.getText());
            FrameLayout container = new FrameLayout(context);
            container.setPadding(0, LocalStrings.dpToPx(context, 8), 0,
                    LocalStrings.dpToPx(context, 8));
            container.addView(inputWidget);
            // The error line is not added in this mode, so validate falls back to the field's own
            // error popup.
            container.addView(labelWidget);
            return container;
        } else {
            // Any edit hides the error line again.
            inputWidget.addTextChangedListener(new ErrorHideWatcher(errorWidget));

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            layout.addView(labelWidget);
            layout.addView(inputWidget);
            // The error line is added only when there is error text.
            if (errorLabel != null) {
                layout.addView(errorWidget);
            }
            return layout;
        }
    }

    public final void setOneRow(boolean oneRow) {
        this.oneRow = oneRow;
    }

    @Override
    public final Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString("com.fortumo.android.key.LABEL", label);
        result.putString("com.fortumo.android.key.PARAM", param);
        result.putString("com.fortumo.android.key.VALUE", value);
        result.putString("con.fortumo.android.key.ERROR_LABEL", errorLabel);
        result.putString("con.fortumo.android.key.PATTERN", pattern);
        result.putInt("com.fortumo.android.key.TYPE", inputType);
        result.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        result.putBoolean("com.fortumo.android.key.ONE_ROW", oneRow);
        return result;
    }

    /**
     * Copies the field's current text into value before serialising, so user edits survive a
     * rebuild; if the field is gone, the last value is kept.
     */
    @Override
    public final Bundle collectState(View view) {
        EditText editText = (EditText) view.findViewById(inputId);
        if (editText != null) {
            value = editText.getText().toString();
        }
        return toBundle();
    }

    @Override
    public final boolean isRemember() {
        return remember;
    }

    /**
     * An empty or null pattern, or a missing field, passes. Otherwise the whole text must match,
     * as String.matches requires; for example, pattern [0-9]{4} accepts 1234 but rejects 12345. On
     * failure the separate error line is shown if it exists, otherwise the field's own error is
     * set. A success clears the field's error, while the error line is hidden by ErrorHideWatcher
     * on the next edit.
     */
    @Override
    public final boolean validate(View frame) {
        EditText editText = (EditText) frame.findViewById(inputId);
        TextView errorView = (TextView) frame.findViewById(errorViewId);
        if (editText != null && !TextUtils.isEmpty(pattern)) {
            String text = editText.getText().toString();
            boolean validated = text.matches(pattern);
            if (!validated) {
                if (errorView == null) {
                    editText.setError(errorLabel);
                    return false;
                } else {
                    errorView.setVisibility(View.VISIBLE);
                }
            } else {
                editText.setError(null);
            }
            return validated;
        }
        return true;
    }

}
