/*
 * Builds a form dialog out of an ordered list of panes, and stores that form in a Bundle so it can
 * be rebuilt later. A form is assembled either with the nested Builder or from a Bundle written by
 * toBundle. createDialog lays out each pane's view in a scrolling vertical column and keeps both
 * the Dialog and the column's view id. initDialog wires the buttons, so that submit runs every
 * pane's validate and calls the click listener only if all of them pass. getParams and toBundle
 * read live values back through the stored dialog and id, so before createDialog has run they
 * return empty or stored data.
 */
package billing.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public final class BundleActionDialogBuilder extends ActionDialogBuilder {
    /**
     * Immutable pair of strings, handed to the radio and spinner panes as their choices.
     */
    public final static class Option {
        public final String label;
        public final String value;

        public Option(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Each Builder wraps exactly one form instance, and build returns that same instance rather
     * than a copy. Calling add methods after build therefore still changes the returned form.
     * Panes appear in the dialog in the order they are added.
     */
    public static final class Builder {
        private BundleActionDialogBuilder dialog;

        public Builder() {
            dialog = new BundleActionDialogBuilder();
        }

        public final Builder addTextPane(String text) {
            dialog.panes.add(new HtmlTextParam(text));
            return this;
        }

        /**
         * The oneRow flag is applied through setOneRow after construction, because the InputPane
         * constructor takes no such argument.
         */
        public final Builder addInputPane(String label, String paramName, String value, String pattern, String errorLabel, int type, boolean remember, boolean oneRow) {
            InputPane pane = new InputPane(label, paramName, value, pattern, errorLabel, type, remember);
            pane.setOneRow(oneRow);
            dialog.panes.add(pane);
            return this;
        }

        public final Builder addCheckBoxPane(String label, String paramName, boolean checked, int expected, String errorLabel, boolean remember) {
            dialog.panes.add(new CheckBoxPane(label, paramName, checked, expected, errorLabel, remember));
            return this;
        }

        public final Builder addRadioPane(String title, Option[] choices, int selected, int expected, String errorLabel, boolean remember) {
            dialog.panes.add(new RadioInputParam(title, choices, selected, expected, errorLabel, remember));
            return this;
        }

        /**
         * The link pane gets the form itself as its listener, which is the same wiring the Bundle
         * constructor gives restored link panes.
         */
        public final Builder addLinkPane(String url) {
            WebViewParam param = new WebViewParam(url);
            param.setListener(dialog);
            dialog.panes.add(param);
            return this;
        }

        public final Builder addSpinnerPane(String prompt, Option[] choices, int selected, int expected, String errorLabel, boolean remember) {
            dialog.panes.add(new SpinnerInputParam(prompt, choices, selected, expected, errorLabel, remember));
            return this;
        }

        public final Builder withIcon() {
            dialog.showIcon = true;
            return this;
        }

        public final BundleActionDialogBuilder build() {
            return dialog;
        }

        public final Builder setSubmitText(String text) {
            dialog.submitText = text;
            return this;
        }

        public final Builder setCancelText(String text) {
            dialog.cancelText = text;
            return this;
        }
    }

    /**
     * Set by createDialog, and read by getParams, toBundle and the submit handler to find the live
     * form views.
     */
    private Dialog dialog = null;
    /**
     * View id of the vertical column that holds the pane views; it is assigned in createDialog.
     */
    private int layoutId;
    /**
     * Shared by every form and pane in the process, so each view created through nextId gets a
     * distinct id; counting starts at 100.
     */
    private static int nextViewId = 100;
    /**
     * -1 means no resource was chosen, in which case createDialog loads the bundled cart drawable
     * instead.
     */
    private int iconId = -1;
    protected String submitText;
    protected String cancelText;
    /**
     * Holds Pane objects in display order; a pane's index in this list is also the index used in
     * its Bundle keys.
     */
    protected final ArrayList panes = new ArrayList();
    protected boolean showIcon;
    private String headerText;

    protected BundleActionDialogBuilder() {
        // do nothing
    }

    /**
     * Restores a form written by toBundle. Every key read here must stay identical to the key
     * toBundle writes, and the numeric type codes must match those toBundle assigns. A missing
     * pane count reads as 0 and yields a form with no panes.
     */
    public BundleActionDialogBuilder(Bundle bundle) {
        submitText = bundle.getString("com.fortumo.android.key.SUBMIT_TEXT_KEY");
        cancelText = bundle.getString("com.fortumo.android.key.CANCLE_TEXT_KEY");
        headerText = bundle.getString("com.fortumo.android.key.HEADER_TEXT_KEY");
        iconId = bundle.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
        showIcon = bundle.getBoolean("com.fortumo.android.key.SHOW_ICON_KEY", false);
        int paneCount = bundle.getInt("com.fortumo.android.key.PANE_COUNT");
        for (int i = 0; i < paneCount; i++) {
            // Codes are 1 input, 2 HTML text, 3 check box, 4 radio, 5 link and 6 spinner. A
            // missing or unknown code leaves pane null, so that entry is dropped and later panes
            // move up one position.
            int type = bundle.getInt("com.fortumo.android.key.PANE_TYPE" + i, 0);
            Pane pane = null;
            Bundle paneBundle = bundle.getBundle("com.fortumo.android.bundle.PANE" + i);
            switch (type) {
                case 1:
                    pane = new InputPane(paneBundle);
                    break;
                case 2:
                    pane = new HtmlTextParam(paneBundle);
                    break;
                case 3:
                    pane = new CheckBoxPane(paneBundle);
                    break;
                case 4:
                    pane = new RadioInputParam(paneBundle);
                    break;
                case 5:
                    pane = new WebViewParam(paneBundle);
                    ((WebViewParam) pane).setListener(this);
                    break;
                case 6:
                    pane = new SpinnerInputParam(paneBundle);
                    break;
            }
            if (pane != null) {
                panes.add(pane);
            }
        }
    }

    /**
     * Reads a value that getParams remembered in the same private preferences file, and returns
     * null when nothing is stored under the key. For example, key "msisdn" or "MSISDN" with no
     * stored text falls back to MoAction.getPhoneNumber. Any other key with no stored text returns
     * null, or the empty string if that is what was stored.
     */
    protected static String getPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE);
        String result = prefs.getString(key, null);
        if (TextUtils.isEmpty(result) && "msisdn".equalsIgnoreCase(key)) {
            // fall back to the device's phone number
            result = MoAction.getPhoneNumber(context);
        }
        return result;
    }

    /**
     * Post-increment returns the current value and then advances it, so the first two calls return
     * 100 and 101.
     */
    protected static int nextId() {
        return nextViewId++;
    }

    /**
     * Serialises the whole form so the Bundle constructor can rebuild it. When the dialog exists
     * and its column is still found, each pane writes its live on-screen state through
     * collectState, so user edits survive. Otherwise panes write the values they were created with
     * or last collected.
     */
    @Override
    public final Bundle toBundle() {
        View frame = null;
        if (dialog != null) {
            frame = dialog.findViewById(layoutId);
        }
        Bundle result = new Bundle();
        // Tags the bundle with a fixed action type string alongside the form data.
        result.putString("com.fortumo.android.key.ATYPE", "DCB");
        result.putInt("com.fortumo.android.key.PANE_COUNT", panes.size());
        result.putString("com.fortumo.android.key.SUBMIT_TEXT_KEY", submitText);
        result.putString("com.fortumo.android.key.CANCLE_TEXT_KEY", cancelText);
        result.putString("com.fortumo.android.key.HEADER_TEXT_KEY", headerText);
        result.putBoolean("com.fortumo.android.key.SHOW_ICON_KEY", showIcon);
        result.putInt("com.fortumo.android.key.ICON_ID_KEY", iconId);
        // The instanceof chain is checked top down and the first match sets the code. A pane of
        // any other class gets 0, which the Bundle constructor skips on restore.
        for (int i = 0; i < panes.size(); i++) {
            int type = 0;
            Pane pane = (Pane) panes.get(i);
            if (pane instanceof HtmlTextParam) {
                type = 2;
            } else if (pane instanceof InputPane) {
                type = 1;
            } else if (pane instanceof CheckBoxPane) {
                type = 3;
            } else if (pane instanceof RadioInputParam) {
                type = 4;
            } else if (pane instanceof WebViewParam) {
                type = 5;
            } else if (pane instanceof SpinnerInputParam) {
                type = 6;
            }
            result.putInt("com.fortumo.android.key.PANE_TYPE" + i, type);
            Bundle paneBundle;
            //collect user input if possible
            if (frame != null) {
                paneBundle = pane.collectState(frame);
            } else {
                paneBundle = pane.toBundle();
            }
            result.putBundle("com.fortumo.android.bundle.PANE" + i, paneBundle);
        }
        return result;
    }

    /**
     * Builds the dialog views fresh on each call. A new column id is drawn from nextId and
     * replaces layoutId, and the returned Dialog replaces the stored one, so later lookups only
     * see the most recent dialog. A null submit or cancel text falls back to the localized ok or
     * cancel string.
     */
    @Override
    public final Dialog createDialog(Context context, final DialogHelper dialogHelper) {
        String okText = submitText;
        if (okText == null) {
            okText = LocalStrings.getString(context, "ok");
        }
        String cancelText = this.cancelText;
        if (cancelText == null) {
            cancelText = LocalStrings.getString(context, "cancel");
        }
        // Three button slots, with the middle one left empty.
        String[] buttons = new String[]{okText, null, cancelText};
        String headerText = this.headerText;

        //create form description
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Keeps the form at least 280dp wide, converted to pixels for the current screen density.
        layout.setMinimumWidth(LocalStrings.dpToPx(context, 280));
        layout.setId(layoutId = nextId());
        for (int i = 0; i < panes.size(); i++) {
            Pane pane = (Pane) panes.get(i);
            View payload = pane.createView(context, dialogHelper);
            // A pane may return no view; it is then left out of the layout but stays in the pane
            // list.
            if (payload != null) {
                // The icon goes beside the first pane only, and only when that pane produced a
                // view; if pane 0 has no view, no icon row is built at all.
                if (showIcon && i == 0) {
                    final float HPADDING = 24;
                    //set icon
                    LinearLayout row = new LinearLayout(context);
                    ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    row.setLayoutParams(rowParams);
                    LinearLayout.LayoutParams payloadParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    // The first pane gets 24dp margins on both sides, and the icon gets 12dp
                    // margins on its left and bottom, within the horizontal row.
                    payloadParams.leftMargin = LocalStrings.dpToPx(context, HPADDING);
                    payloadParams.rightMargin = LocalStrings.dpToPx(context, HPADDING);
                    payload.setLayoutParams(payloadParams);

                    row.setOrientation(LinearLayout.HORIZONTAL);
                    ImageView iconImage = new ImageView(context);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    imageParams.leftMargin = LocalStrings.dpToPx(context, HPADDING / 2);
                    imageParams.bottomMargin = LocalStrings.dpToPx(context, HPADDING / 2);
                    iconImage.setLayoutParams(imageParams);

                    Resources resources = context.getResources();
                    // An iconId of -1 loads the bundled cart drawable by name; any other value is
                    // treated as a resource id in this context's resources.
                    Drawable icon = iconId == -1 ? LocalStrings.loadDrawable(context, "cart") :
                            resources.getDrawable(iconId);
                    iconImage.setImageDrawable(icon);
                    row.addView(iconImage);
                    row.addView(payload);
                    layout.addView(row);
                } else {
                    layout.addView(payload);
                }
            }
        }
        // The column is wrapped in a ScrollView so that long forms stay reachable on small
        // screens.
        ScrollView container = new ScrollView(context);
        container.addView(layout);
        dialog = dialogHelper.createCustomViewDialog(headerText, buttons, container);
        return dialog;
    }

    /**
     * Chooses the icon resource for the next createDialog call; the choice also travels through
     * toBundle.
     */
    @Override
    public final void select(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Returns paramName-to-value pairs from the live form, or an empty map when no dialog has been
     * created or its column cannot be found. A pane is included only if both its param name and
     * its value are non-empty, and a later pane with the same name overwrites an earlier one.
     * Values of panes marked remember go to the preferences file that getPreference reads, so the
     * next createView pre-fills them.
     */
    @Override
    public final Map getParams() {
        Map result = new HashMap();
        if (dialog == null) {
            return result;
        }
        View frame = dialog.findViewById(layoutId);
        if (frame == null) {
            return result;
        }
        if (dialog != null) {
            //collect paramName: value pairs
            Context context = dialog.getContext();
            SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (Iterator iterator = panes.iterator(); iterator.hasNext(); ) {
                Pane pane = (Pane) iterator.next();
                String name = pane.getParam();
                String value = pane.readValue(frame);
                // Check box panes always yield "true" or "false", so they are included whenever
                // they have a param name, unchecked boxes too.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                    if (pane.isRemember()) {
                        editor.putString(name, value);
                    }
                    result.put(name, value);
                }
            }
            // All remembered values are committed once, after the loop.
            PrefsUtils.applyPrefs(editor);
        }
        return result;
    }

    /**
     * Attaches behaviour to a dialog, which may be a different instance from the one createDialog
     * returned. In that case a fresh dialog is built, replacing the stored dialog and layoutId.
     * The view with id 9 is then detached from its parent and installed as the given dialog's
     * content.
     */
    @Override
    public final void initDialog(Context context, final Dialog dialog, final DialogHelper dialogHelper) {
        if (dialog != this.dialog) {
            // create copy of dialog and used its content as our own
            final View view = createDialog(context, dialogHelper).findViewById(9);
            ((ViewGroup) view.getParent()).removeAllViews();
            dialog.setContentView(view);
        }
        // The submit button is first looked up by id 4. When that fails, the dialog is shown so
        // that its window's view tree exists, and that tree is searched instead.
        Button positiveButton = (Button) dialog.findViewById(4);
        search:
        if (positiveButton == null) {
            // steal button from dialog
            dialog.show();
            if (positiveButton == null) {
                String text = LocalStrings.getString(context, "ok");
                Stack<View> views = new Stack<View>();
                views.push(dialog.getWindow().getDecorView());
                // Walks the decor view tree with an explicit stack and keeps every Button it
                // meets. The labelled break leaves the whole search block at the first Button
                // whose text equals the localized ok string, ignoring case.
                while (!views.isEmpty()) {
                    final View view = views.pop();
                    // scan recursively containing views for first Button that have "ok" label
                    if (view instanceof ViewGroup) {
                        final ViewGroup group = (ViewGroup) view;
                        for (int i = 0; i < group.getChildCount(); i++) {
                            final View child = group.getChildAt(i);
                            if (child instanceof Button) {
                                positiveButton = (Button) child;
                                if (text.equalsIgnoreCase(positiveButton.getText().toString())) {
                                    break search;
                                }
                            }
                            views.push(child);
                        }
                    }
                }
                // no button with "ok" label found
                positiveButton = null;
            }
        }
        // Replaces the submit button's click handling with form validation.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean validated = true;
                if (BundleActionDialogBuilder.this.dialog != null) {
                    View frame = BundleActionDialogBuilder.this.dialog.findViewById(layoutId);
                    if (frame != null) {
                        for (Iterator iterator = panes.iterator(); iterator.hasNext(); ) {
                            Pane pane = (Pane) iterator.next();
                            // Every pane's validate runs with no early exit, so each failing pane
                            // shows its own error in the same click; a single failure is enough to
                            // keep validated false.
                            if (!pane.validate(frame) || !validated) {
                                validated = false;
                            }
                        }
                    }
                }
                // The listener from the superclass is called only when all panes pass, and it
                // receives the stored dialog with the positive-button code.
                if (validated && clickListener != null) {
                    clickListener.onClick(BundleActionDialogBuilder.this.dialog, DialogInterface.BUTTON1);
                }
            }
        });
        // The cancel button, looked up by id 5, cancels the dialog, which fires the cancel
        // listener installed just below.
        Button negativeButton = (Button) dialog.findViewById(5);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(new DialogCancelListener(dialog));
        }
        // Forwards cancellation, whether it comes from that button or from elsewhere, to the
        // superclass cancel listener when one is set.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
    }

}
