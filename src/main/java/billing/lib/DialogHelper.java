/*
 * Builds the billing flow's dialogs and form widgets entirely in code, with no layout XML, from
 * one Context. Private factories make the shared dialog window and three button styles. Each
 * public create method wires these into a view tree, tags key views with small integer IDs and
 * returns a Dialog or widget that it does not show. The constructor fixes a nook flag once, and
 * adjustForNook raises many text sizes by it. setFeature stores footer text, alternate button text
 * and a button-order switch, which createPayDialog and createButtonsDialog read only while
 * building, so features must be set before the dialog is created.
 */
package billing.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class DialogHelper {
    /**
     * Footer HTML for createPayDialog. It is null until set through setFeature, and a null or
     * empty value hides the footer view.
     */
    private String footerText = null;
    /**
     * Label for the pay dialog's extra text button (ID 11). The button is attached only when this
     * is neither null nor empty.
     */
    private String altButtonText = null;

    /**
     * Set in the constructor and never changed afterwards. When true, adjustForNook adds 2 to each
     * text size passed through it.
     */
    private boolean nook;
    /**
     * Read only by createButtonsDialog. It is false by default, so buttons keep their index order
     * unless setFeature turns this on.
     */
    private boolean reverseButtonOrder;
    /**
     * Used for every view, drawable lookup and dp conversion, so all widgets from one helper share
     * this Context.
     */
    private Context context;

    public DialogHelper(Context context) {
        // System.getProperty reads a Java system property and yields null when it is unset, hence
        // the null check below.
        String nookManufacturer = System.getProperty("ro.nook.manufacturer");
        String brand = Build.BRAND;
        this.context = context;
        // Extra-large screens and Nook devices get slightly bigger text
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK leaves only the size class, which is
        // compared against XLARGE. The brand and property strings are matched ignoring case, and a
        // null brand or property simply fails its test.
        nook = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || (brand != null && brand.equalsIgnoreCase("nook")) || (nookManufacturer != null && nookManufacturer.equalsIgnoreCase("nook"));
    }

    /**
     * Adds 2 to the size when the flag is set, so a requested 14 becomes 16 on those screens and
     * stays 14 elsewhere. Callers pass the result straight to setTextSize(float), which reads it
     * in scaled pixels.
     */
    private float adjustForNook(float textSize) {
        if (nook) {
            return textSize + 2.0f;
        }
        return textSize;
    }

    /**
     * Every dp-based size in this class goes through here, so it scales to the device density
     * through LocalStrings.dpToPx.
     */
    private int toPixels(int dp) {
        return LocalStrings.dpToPx(context, dp);
    }

    /**
     * Shared window setup that every dialog builder starts from. It returns before any content is
     * set, which matters because requestFeature is allowed only until setContentView or
     * addContentView runs.
     */
    private Dialog createBaseDialog() {
        Dialog dialog = new Dialog(context);
        // Both gradient stops use the same color, so the fill is flat, and the 1 px stroke
        // outlines it.
        GradientDrawable background = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{-297647550, -297647550});
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        background.setDither(false);
        background.setCornerRadius(0.0f);
        background.setStroke(1, -5592406);
        Window window = dialog.getWindow();
        // The InsetDrawable shrinks the painted background by 12 dp on every side, so the visible
        // panel sits inside the window bounds.
        window.setBackgroundDrawable(new InsetDrawable(background, toPixels(12)));
        // Removes the title bar. The platform rejects this call once content has been added, so
        // each builder must set its content only after this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    /**
     * Style for the main action button, which each builder that uses it gives ID 4. Three gradient
     * backgrounds share 3 dp corners and a 1 px stroke, and differ only in colors or direction.
     */
    private Button createPrimaryButton() {
        Button button = new Button(context);
        int round = toPixels(3);
        GradientDrawable normalBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{-10627569, -11759066});
        normalBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        normalBackground.setDither(true);
        normalBackground.setCornerRadius(round);
        normalBackground.setStroke(1, -11430107);
        GradientDrawable focusedBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{-8659399, -8800429});
        focusedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        focusedBackground.setDither(true);
        focusedBackground.setCornerRadius(round);
        focusedBackground.setStroke(1, -11430107);
        // The pressed look reuses the normal colors with the gradient direction flipped.
        GradientDrawable pressedBackground = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{-10627569, -11759066});
        pressedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        pressedBackground.setDither(true);
        pressedBackground.setCornerRadius(round);
        pressedBackground.setStroke(1, -11430107);
        StateListDrawable listDrawable = new StateListDrawable();
        // A StateListDrawable uses the first entry whose state set matches. Focused therefore wins
        // over pressed when both hold, and the empty set must come last as the catch-all.
        listDrawable.addState(new int[]{android.R.attr.state_focused}, focusedBackground);
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);
        listDrawable.addState(new int[0], normalBackground);
        button.setBackgroundDrawable(listDrawable);
        // Every state maps to white, so the text color never changes with state; the list only
        // mirrors the background states.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[0]}, new int[]{Color.WHITE, Color.WHITE, Color.WHITE}));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(adjustForNook(14.0f));
        button.setSingleLine(false);
        // Text shadow with radius 1 and a 1 px downward offset.
        button.setShadowLayer(1.0f, 0.0f, 1.0f, -1442840576);
        // Vertical padding is one pixel less than 11 dp, against the full 11 dp of the secondary
        // style, whose stroke is 2 px. If toPixels(11) returns 22, the padding here is 21.
        int pad = toPixels(11) - 1;
        int hp = toPixels(10);
        button.setPadding(hp, pad, hp, pad);
        return button;
    }

    /**
     * Side-button style for createCustomViewDialog and createButtonsDialog. It has the same shape
     * as the primary style, but a 2 px stroke, different gradient colors, no bold typeface and no
     * text shadow.
     */
    private Button createSecondaryButton() {
        Button button = new Button(context);
        int round = toPixels(3);
        GradientDrawable normalBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{-13158348, -15592942});
        normalBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        normalBackground.setDither(true);
        normalBackground.setCornerRadius(round);
        normalBackground.setStroke(2, -13553107);
        GradientDrawable focusedBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{-10526374, -13355980});
        focusedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        focusedBackground.setDither(true);
        focusedBackground.setCornerRadius(round);
        focusedBackground.setStroke(2, -13553107);
        GradientDrawable pressedBackground = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{-13158348, -15592942});
        pressedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        pressedBackground.setDither(true);
        pressedBackground.setCornerRadius(round);
        pressedBackground.setStroke(2, -13553107);
        // Same state order as the primary button: focused before pressed, with the empty set last
        // as the fallback.
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_focused}, focusedBackground);
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);
        listDrawable.addState(new int[0], normalBackground);
        button.setBackgroundDrawable(listDrawable);
        button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[0]}, new int[]{Color.WHITE, Color.WHITE, Color.WHITE}));
        button.setTextSize(adjustForNook(14.0f));
        button.setSingleLine(false);
        int pad = toPixels(11);
        int hp = toPixels(10);
        button.setPadding(hp, pad, hp, pad);
        return button;
    }

    /**
     * Flat, text-only button used for the info and alternate buttons of the pay dialog and the two
     * lower buttons of the web dialog. It is transparent at rest and gets a solid fill when
     * focused or pressed.
     */
    private Button createTextButton() {
        Button button = new Button(context);
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(-12434878));
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(-12434878));
        listDrawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        button.setBackgroundDrawable(listDrawable);
        // Only pressed text changes color. Because focused is listed first, a view that is both
        // focused and pressed still shows white text.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[0]}, new int[]{Color.WHITE, -10627569, Color.WHITE}));
        // Fixed at 15 and not passed through adjustForNook, so this style is the same size on
        // every screen.
        button.setTextSize(15.0f);
        button.setSingleLine(false);
        int pad = toPixels(2);
        int hp = toPixels(4);
        button.setPadding(hp, pad, hp, pad);
        return button;
    }

    /**
     * Row with an indeterminate spinner and a message, for waits with no buttons. Nothing here
     * dismisses the dialog, so the caller must show and dismiss it.
     */
    public final Dialog createProgressDialog(String message) {
        Dialog dialog = createBaseDialog();
        int margin = toPixels(12);
        TextView textView = new TextView(this.context);
        // ID 1 lets findViewById reach the message view after the dialog is built.
        textView.setId(1);
        textView.setText(message);
        textView.setTextSize(adjustForNook(14.0f));
        textView.setTextColor(Color.WHITE);
        // Left padding only, giving a 12 dp gap between the spinner and the text.
        textView.setPadding(margin, 0, 0, 0);
        ProgressBar progress = new ProgressBar(this.context);
        progress.setIndeterminate(true);
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // The spinner is fixed at 48 by 48 dp, and the text takes the remaining width.
        layout.addView(progress, toPixels(48), toPixels(48));
        layout.addView(textView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(margin, margin, margin, margin);
        // Keeps the dialog at least 250 dp wide even when the message is short.
        layout.setMinimumWidth(toPixels(250));
        // Content is added only after createBaseDialog has run requestFeature, which keeps that
        // call valid.
        dialog.addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        return dialog;
    }

    /**
     * Purchase dialog in a RelativeLayout whose views position each other by ID. From top to
     * bottom it holds a hidden selector button (7), the item icon (10), the pay label (8) to the
     * icon's right, the phone-bill text (1) under the label, the accept-button frame (103), a
     * divider (101) and the footer (102). Below those come the info button (6), the optional
     * alternate button (11) and a logo. One listener gets clicks from the selector, accept, info
     * and alternate buttons and can tell them apart by getId().
     */
    public final Dialog createPayDialog(String message, Drawable icon, View.OnClickListener listener) {
        Button spinner = new Button(this.context);
        StateListDrawable spinnerDrawable = new StateListDrawable();
        Drawable focusedDropdown = LocalStrings.loadDrawable(this.context, "dropdown_focused.9");
        Drawable pressedDropdown = LocalStrings.loadDrawable(this.context, "dropdown_pressed.9");
        Drawable dropdown = LocalStrings.loadDrawable(this.context, "dropdown.9");
        // If any of the three dropdown images fails to load, the platform dropdown background is
        // used instead, with black text rather than white.
        if (dropdown == null || focusedDropdown == null || pressedDropdown == null) {
            spinner.setBackgroundResource(android.R.drawable.btn_dropdown);
            spinner.setTextColor(Color.BLACK);
        } else {
            spinnerDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDropdown);
            spinnerDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDropdown);
            spinnerDrawable.addState(new int[0], dropdown);
            spinner.setBackgroundDrawable(spinnerDrawable);
            spinner.setTextColor(Color.WHITE);
        }
        spinner.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        spinner.setPadding(toPixels(16), toPixels(8), toPixels(24), toPixels(8));
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        spinnerParams.bottomMargin = toPixels(10);
        spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinner.setLayoutParams(spinnerParams);
        spinner.setId(7);
        spinner.setContentDescription("cd_spinner");
        // Starts GONE and nothing in this method shows it, so it stays hidden unless a caller
        // finds it by ID 7 and changes its visibility.
        spinner.setVisibility(View.GONE);
        spinner.setOnClickListener(listener);
        ImageView itemLogo = new ImageView(this.context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Rules name sibling IDs, so each ID must be unique within this RelativeLayout and set on
        // the view the rule points to.
        iconParams.addRule(RelativeLayout.BELOW, 7);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        itemLogo.setId(10);
        itemLogo.setContentDescription("cd_icon");
        iconParams.setMargins(0, toPixels(2), toPixels(12), 0);
        itemLogo.setLayoutParams(iconParams);
        itemLogo.setImageDrawable(icon);
        TextView payLabel = new TextView(this.context);
        RelativeLayout.LayoutParams payParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        payParams.addRule(RelativeLayout.ALIGN_TOP, 10);
        payParams.addRule(RelativeLayout.RIGHT_OF, 10);
        // The negative top margin lifts the label 4 dp above the icon's top edge.
        payParams.setMargins(0, toPixels(-4), 0, 0);
        payLabel.setLayoutParams(payParams);
        payLabel.setId(8);
        payLabel.setContentDescription("cd_pay_text");
        payLabel.setTextSize(adjustForNook(18.0f));
        payLabel.setTypeface(Typeface.DEFAULT_BOLD);
        payLabel.setTextColor(Color.WHITE);
        payLabel.setText(LocalStrings.getString(this.context, "pay"));
        TextView phoneBill = new TextView(this.context);
        RelativeLayout.LayoutParams phoneBillParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        phoneBillParams.addRule(RelativeLayout.BELOW, 8);
        phoneBillParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
        phoneBill.setLayoutParams(phoneBillParams);
        // ID 1 is also used by the message views of createProgressDialog and createOkDialog. Each
        // of these sits in its own dialog, so lookups do not clash.
        phoneBill.setId(1);
        phoneBill.setContentDescription("cd_phone_bill_text");
        phoneBill.setText(LocalStrings.getString(this.context, "phone_bill"));
        phoneBill.setTextSize(adjustForNook(12.0f));
        phoneBill.setTextColor(-5592406);
        FrameLayout buttons = new FrameLayout(this.context);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The button frame takes its left and right edges from the phone-bill text (ID 1), so it
        // spans that text's width rather than the whole dialog.
        buttonParams.addRule(RelativeLayout.BELOW, 1);
        buttonParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
        buttonParams.setMargins(0, toPixels(12), 0, toPixels(12));
        buttons.setId(103);
        buttons.setLayoutParams(buttonParams);
        Button pay = createPrimaryButton();
        int payPad = toPixels(10);
        int payHP = toPixels(16);
        // Replaces the primary style's padding with 10 dp vertical and 16 dp horizontal.
        pay.setPadding(payHP, payPad, payHP, payPad);
        pay.setId(4);
        pay.setContentDescription("cd_accept_button");
        pay.setOnClickListener(listener);
        pay.setText(LocalStrings.getString(this.context, "accept_and_buy"));
        // Gravity.LEFT pins the accept button to the start of its frame.
        buttons.addView(pay, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT));
        ImageView line = new ImageView(this.context);
        // A height of exactly 1 pixel, aligned to both parent edges, gives a full-width divider.
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lineParams.addRule(RelativeLayout.BELOW, 103);
        line.setId(101);
        line.setImageDrawable(new ColorDrawable(-11711155));
        line.setLayoutParams(lineParams);
        TextView info = new TextView(this.context);
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoParams.addRule(RelativeLayout.BELOW, 101);
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        info.setId(102);
        info.setLayoutParams(infoParams);
        info.setTextSize(adjustForNook(14.0f));
        info.setTextColor(-5592406);
        // LinkMovementMethod makes links in the HTML footer clickable.
        info.setMovementMethod(LinkMovementMethod.getInstance());
        // TextUtils.isEmpty treats null and "" alike, so either hides the footer. Any other value
        // is parsed as HTML.
        if (TextUtils.isEmpty(this.footerText)) {
            info.setVisibility(View.GONE);
        } else {
            info.setText(Html.fromHtml(this.footerText));
        }
        Button infoButton = createTextButton();
        RelativeLayout.LayoutParams infoButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoButtonParams.addRule(RelativeLayout.BELOW, 102);
        infoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        infoButtonParams.topMargin = toPixels(10);
        infoButton.setId(6);
        infoButton.setContentDescription("cd_info_button");
        infoButton.setText(LocalStrings.getString(this.context, "info"));
        infoButton.setOnClickListener(listener);
        infoButton.setLayoutParams(infoButtonParams);
        Button alt = createTextButton();
        RelativeLayout.LayoutParams altParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Sits on the same top line as the info button (ID 6), 20 dp to its right.
        altParams.addRule(RelativeLayout.ALIGN_TOP, 6);
        altParams.addRule(RelativeLayout.RIGHT_OF, 6);
        altParams.leftMargin = toPixels(20);
        alt.setId(11);
        alt.setOnClickListener(listener);
        alt.setLayoutParams(altParams);
        // The logo shares the row under the footer with the info button but aligns to the right
        // edge.
        ImageView logo = new ImageView(this.context);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoParams.addRule(RelativeLayout.BELOW, 102);
        logoParams.topMargin = toPixels(12);
        logo.setLayoutParams(logoParams);
        logo.setImageDrawable(LocalStrings.loadDrawable(this.context, "powered"));
        RelativeLayout main = new RelativeLayout(this.context);
        // Weight 1 lets this block take the height left in the vertical outer layout after the
        // optional header.
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        mainParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(10));
        main.setLayoutParams(mainParams);
        // Add order decides drawing order only. Positions come from the ID rules, so a view may be
        // added before the view its rule refers to.
        main.addView(spinner);
        main.addView(itemLogo);
        main.addView(payLabel);
        main.addView(phoneBill);
        main.addView(buttons);
        main.addView(line);
        main.addView(info);
        main.addView(infoButton);
        // The alternate button is built either way, but it is attached, with its text, only when
        // altButtonText has content.
        if (!TextUtils.isEmpty(this.altButtonText)) {
            alt.setText(this.altButtonText);
            main.addView(alt);
        }
        main.addView(logo);
        // Stacks the optional header and the main block vertically, with a maximum width of 560 dp
        // set below.
        MaxWidthLinearLayout outer = new MaxWidthLinearLayout(this.context);
        outer.setMaxWidth(toPixels(560));
        outer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        outer.setOrientation(LinearLayout.VERTICAL);
        // A null message skips the header, but an empty string still adds an empty, padded header
        // bar.
        if (message != null) {
            TextView topDeclaration = new TextView(this.context);
            topDeclaration.setText(message);
            topDeclaration.setTextColor(Color.WHITE);
            topDeclaration.setTextSize(adjustForNook(14.0f));
            topDeclaration.setBackgroundColor(-14342875);
            topDeclaration.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            topDeclaration.setPadding(toPixels(12), toPixels(14), toPixels(12), toPixels(12));
            outer.addView(topDeclaration);
        }
        outer.addView(main);
        outer.setPadding(1, 1, 1, 1);
        // The base dialog is created last here, but still before setContentView, which keeps
        // requestFeature valid.
        Dialog payDialog = createBaseDialog();
        payDialog.setContentView(outer);
        return payDialog;
    }

    /**
     * One-button message dialog. It passes {null, the "ok" string, null} to createButtonsDialog,
     * which skips indexes 0 and 2, so only the side-style button with ID 6 appears.
     */
    public final Dialog createOkDialog(String content, View.OnClickListener listener) {
        TextView text = new TextView(this.context);
        text.setId(1);
        text.setText(content);
        text.setTextSize(adjustForNook(14.0f));
        text.setTextColor(-5592406);
        return createButtonsDialog(new String[]{null, LocalStrings.getString(this.context, "ok"), null}, text, listener);
    }

    /**
     * Shows HTML content in a WebView above a button area. texts needs at least three entries: the
     * primary button (ID 4) and the left and right text buttons (6 and 5). Each button starts
     * hidden with placeholder text and is shown only when its entry is non-null. All three buttons
     * share the listener.
     */
    public final Dialog createWebDialog(String content, String[] texts, View.OnClickListener listener) {
        WebView webView = new WebView(context);
        // Default font size 14 is fixed and is not passed through adjustForNook.
        webView.getSettings().setDefaultFontSize(14);
        webView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setMinimumHeight takes pixels, and this value skips toPixels, so it is 200 raw pixels.
        webView.setMinimumHeight(200);
        if (content != null) {
            // Wraps the content in a div whose text color is built from the red, green and blue
            // parts of -5592406, the color used for other body text here. Every literal "#EF4136"
            // in the content becomes "#91F44B". A null content leaves the WebView blank.
            webView.loadDataWithBaseURL("", "<div style=\"color: rgb(" + Color.red(-5592406) + "," + Color.green(-5592406) + "," + Color.blue(-5592406) + ")\">" + content.replaceAll("#EF4136", "#91F44B") + "</div>", "text/html", "UTF-8", "");
        }
        FrameLayout webContainer = new FrameLayout(context);
        webContainer.addView(webView);
        Dialog dialog = createBaseDialog();
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout bottomLayout = new RelativeLayout(context);
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
        bottomLayout.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14));
        Button primaryButton = createPrimaryButton();
        RelativeLayout.LayoutParams primaryParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // For example, {"Buy", null, null} centers the primary button, while {"Buy", "Back",
        // "Help"} or any array with a null first entry aligns it right.
        if (texts[0] != null && texts[2] == null) {
            primaryParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            primaryParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        primaryParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // "NULL" is only placeholder text, and the button stays GONE unless texts[0] is set.
        primaryButton.setText("NULL");
        primaryButton.setId(4);
        primaryButton.setOnClickListener(listener);
        primaryButton.setVisibility(View.GONE);
        primaryButton.setLayoutParams(primaryParams);
        primaryButton.setMinimumWidth(toPixels(60));
        if (texts[0] != null) {
            // The bottom margin between the button and the divider applies only when the button is
            // shown.
            primaryParams.setMargins(0, 0, 0, toPixels(12));
            primaryButton.setText(texts[0]);
            primaryButton.setVisibility(View.VISIBLE);
        }
        ImageView line = new ImageView(this.context);
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The divider sits below the primary button (ID 4), and both text buttons and the logo sit
        // below the divider (ID 101).
        lineParams.addRule(RelativeLayout.BELOW, 4);
        line.setId(101);
        line.setImageDrawable(new ColorDrawable(-11711155));
        line.setLayoutParams(lineParams);
        Button button1 = createTextButton();
        RelativeLayout.LayoutParams button1Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        button1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        button1Params.addRule(RelativeLayout.BELOW, 101);
        button1Params.topMargin = toPixels(10);
        button1.setLayoutParams(button1Params);
        button1.setText("NULL");
        button1.setId(6);
        button1.setVisibility(View.GONE);
        button1.setOnClickListener(listener);
        if (texts[1] != null) {
            button1.setText(texts[1]);
            button1.setVisibility(View.VISIBLE);
        }
        Button button2 = createTextButton();
        RelativeLayout.LayoutParams button2Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Placed to the right of the left text button (ID 6), on the same row under the divider.
        button2Params.addRule(RelativeLayout.RIGHT_OF, 6);
        button2Params.addRule(RelativeLayout.BELOW, 101);
        button2Params.topMargin = toPixels(10);
        button2.setLayoutParams(button2Params);
        button2.setText("NULL");
        button2.setId(5);
        button2.setVisibility(View.GONE);
        button2.setOnClickListener(listener);
        if (texts[2] != null) {
            button2.setText(texts[2]);
            button2.setVisibility(View.VISIBLE);
        }
        ImageView logo = new ImageView(context);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoParams.addRule(RelativeLayout.BELOW, 101);
        logoParams.topMargin = toPixels(10);
        logo.setLayoutParams(logoParams);
        logo.setImageDrawable(LocalStrings.loadDrawable(context, "powered"));
        bottomLayout.addView(primaryButton);
        bottomLayout.addView(line);
        bottomLayout.addView(button1);
        bottomLayout.addView(button2);
        bottomLayout.addView(logo);
        // Weight 1 gives the WebView container the spare height, while the bottom block has weight
        // 0 and keeps its wrapped size.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        webParams.setMargins(toPixels(12), toPixels(12), toPixels(12), 0);
        webContainer.setLayoutParams(webParams);
        mainLayout.addView(webContainer);
        mainLayout.addView(bottomLayout);
        // The root carries ID 9, as in createCustomViewDialog and createButtonsDialog.
        mainLayout.setId(9);
        dialog.setContentView(mainLayout);
        return dialog;
    }

    /**
     * Wraps a caller-supplied view with an optional HTML header above and a button bar with a logo
     * below. texts needs at least three entries, for the primary button (ID 4) and two side
     * buttons (6 and 5), and a null entry leaves that button out. This builder sets no click
     * listeners, so the buttons do nothing until a caller finds them by ID and adds one. view must
     * have no parent, because it is added to this layout.
     */
    public final Dialog createCustomViewDialog(String content, String[] texts, View view) {
        Dialog dialog = createBaseDialog();
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        if (content != null) {
            TextView textView = new TextView(context);
            textView.setText(Html.fromHtml(content));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(adjustForNook(14.0f));
            textView.setBackgroundColor(-14342875);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            textView.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(8));
            mainLayout.addView(textView);
        }
        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The 93 dp left padding leaves room for the logo, which the FrameLayout below draws over
        // the bar's left edge.
        buttonsLayout.setPadding(toPixels(93), toPixels(0), toPixels(24), toPixels(9));
        buttonsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
        buttonsLayout.setWeightSum(1.0f);
        buttonsLayout.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(context);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f);
        Drawable payDrawable = LocalStrings.loadDrawable(context, "powered");
        logo.setPadding(toPixels(13), toPixels(9), toPixels(9), toPixels(9));
        logo.setImageDrawable(payDrawable);
        logo.setLayoutParams(logoParams);
        // Both side buttons share this one params object, with weight 0.2 and a 9 dp left margin,
        // while the primary button gets weight 0.25.
        LinearLayout.LayoutParams mainButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);
        mainButtonParams.setMargins(toPixels(9), 0, 0, 0);
        LinearLayout.LayoutParams payParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.25f);
        Button payButton = createPrimaryButton();
        payButton.setLayoutParams(payParams);
        payButton.setId(4);
        payButton.setOnClickListener(null);
        if (texts[0] != null) {
            payButton.setText(texts[0]);
            buttonsLayout.addView(payButton);
        }
        Button button1 = createSecondaryButton();
        button1.setLayoutParams(mainButtonParams);
        button1.setId(6);
        button1.setOnClickListener(null);
        if (texts[1] != null) {
            button1.setText(texts[1]);
            buttonsLayout.addView(button1);
        }
        Button button2 = createSecondaryButton();
        button2.setLayoutParams(mainButtonParams);
        button2.setId(5);
        button2.setOnClickListener(null);
        if (texts[2] != null) {
            button2.setText(texts[2]);
            buttonsLayout.addView(button2);
        }
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        webViewParams.setMargins(toPixels(9), toPixels(9), toPixels(9), toPixels(9));
        // The supplied view's layout params are replaced with weight 1 and 9 dp margins, so it
        // fills the height above the button bar.
        view.setLayoutParams(webViewParams);
        FrameLayout bottomLayout = new FrameLayout(context);
        bottomLayout.addView(buttonsLayout);
        // Added after the buttons layout, so the logo is drawn over its left side, vertically
        // centered.
        bottomLayout.addView(logo, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        mainLayout.addView(view);
        mainLayout.addView(bottomLayout);
        mainLayout.setId(9);
        mainLayout.setPadding(1, 1, 1, 1);
        dialog.setContentView(mainLayout);
        return dialog;
    }

    /**
     * texts must hold at least three entries. Index 0 is the primary button (id 4), 1 the left
     * button (id 6) and 2 the right button (id 5), and a null entry leaves that button out. All
     * three share one listener, which can tell them apart by ID. contentView must not already
     * have a parent.
     */
    public final Dialog createButtonsDialog(String[] texts, View contentView, View.OnClickListener listener) {
        Dialog dialog = createBaseDialog();
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14));
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
        // With a weight sum of 1.0 and each button at 0.3333, shown buttons split the spare width
        // roughly in thirds.
        bottomLayout.setWeightSum(1.0f);
        bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The left and right buttons share this one params object, so changing its margins later
        // changes both.
        LinearLayout.LayoutParams sideButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
        sideButtonParams.setMargins(toPixels(9), 0, 0, 0);
        LinearLayout.LayoutParams centerButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
        Button centerButton = createPrimaryButton();
        centerButton.setLayoutParams(centerButtonParams);
        centerButton.setId(4);
        centerButton.setOnClickListener(listener);
        // Buttons are added in the order center, left, right, so the primary button comes first in
        // the row.
        if (texts[0] != null) {
            centerButton.setText(texts[0]);
            bottomLayout.addView(centerButton);
        }
        Button leftButton = createSecondaryButton();
        leftButton.setLayoutParams(sideButtonParams);
        leftButton.setId(6);
        leftButton.setOnClickListener(listener);
        if (texts[1] != null) {
            leftButton.setText(texts[1]);
            bottomLayout.addView(leftButton);
        }
        Button rightButton = createSecondaryButton();
        rightButton.setLayoutParams(sideButtonParams);
        rightButton.setId(5);
        rightButton.setOnClickListener(listener);
        if (texts[2] != null) {
            rightButton.setText(texts[2]);
            bottomLayout.addView(rightButton);
        }
        // The switch rebuilds the row in the order right, left, center, still skipping null
        // entries. For example, {"Buy", "Cancel", null} shows Buy then Cancel normally, and Cancel
        // then Buy when reversed.
        if (reverseButtonOrder) {
            bottomLayout.removeAllViews();
            LinearLayout.LayoutParams reorderedParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
            // Gives both side buttons a 9 dp right margin as well, since they share
            // sideButtonParams.
            sideButtonParams.setMargins(toPixels(9), 0, toPixels(9), 0);
            if (texts[2] != null) {
                bottomLayout.setLayoutParams(reorderedParams);
                bottomLayout.addView(rightButton);
            }
            if (texts[1] != null) {
                bottomLayout.setLayoutParams(reorderedParams);
                bottomLayout.addView(leftButton);
            }
            if (texts[0] != null) {
                bottomLayout.setLayoutParams(reorderedParams);
                bottomLayout.addView(centerButton);
            }
            bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
            bottomLayout.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14));
            // The bar ends with FILL_PARENT width, weight 0, and the same padding, weight sum and
            // gravity as in the unreversed case.
            bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
            bottomLayout.setWeightSum(1.0f);
            bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        LinearLayout.LayoutParams mainContentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        mainContentParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(12));
        // contentView's own layout params are replaced. Weight 1 and 12 dp margins make it fill
        // the height above the button row.
        contentView.setLayoutParams(mainContentParams);
        // addView throws IllegalStateException when contentView already has a parent.
        mainLayout.addView(contentView);
        mainLayout.addView(bottomLayout);
        mainLayout.setId(9);
        mainLayout.setPadding(1, 1, 1, 1);
        dialog.setContentView(mainLayout);
        return dialog;
    }

    /**
     * Small body-text view with clickable links, whose text the caller sets.
     */
    public final TextView createLinkTextView() {
        TextView textView = new TextView(context);
        textView.setTextColor(-5592406);
        textView.setTextSize(adjustForNook(12.0f));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return textView;
    }

    /**
     * Keys match ignoring case, and unknown keys are ignored. Values affect only dialogs built
     * after the call. For the order switch, Boolean.parseBoolean returns true only for "true" in
     * any case, so null, "1" or "yes" turn it off.
     */
    public final void setFeature(String key, String value) {
        if ("DialogFactory.FEATURE_FOOTER_TEXT".equalsIgnoreCase(key)) {
            footerText = value;
        } else if ("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equalsIgnoreCase(key)) {
            reverseButtonOrder = Boolean.parseBoolean(value);
        } else if ("DialogFactory.FEATURE_ALT_BUTTON_TEXT".equalsIgnoreCase(key)) {
            altButtonText = value;
        }
    }

    /**
     * Spinner backed by the same three named dropdown images as the pay dialog's selector, in the
     * same focused, pressed, fallback order.
     */
    public final Spinner createSpinner() {
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_focused}, LocalStrings.loadDrawable(context, "dropdown_focused.9"));
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, LocalStrings.loadDrawable(context, "dropdown_pressed.9"));
        listDrawable.addState(new int[0], LocalStrings.loadDrawable(context, "dropdown.9"));
        Spinner spinner = new Spinner(context);
        spinner.setBackgroundDrawable(listDrawable);
        spinner.setPadding(toPixels(12), toPixels(8), toPixels(24), toPixels(8));
        return spinner;
    }

    /**
     * Edit field with a flat fill, since both gradient stops are equal, plus a 1 px outline and
     * white text.
     */
    public final EditText createEditText() {
        GradientDrawable background = new GradientDrawable(
                Orientation.TOP_BOTTOM,
                new int[] {-15592942, -15592942}
        );
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        background.setStroke(1, -12105913);
        EditText editText = new EditText(context);
        editText.setBackgroundDrawable(background);
        editText.setTextSize(adjustForNook(14.0f));
        editText.setTextColor(Color.WHITE);
        return editText;
    }

    /**
     * Check box that takes its box image from three named drawables: checked, pressed, and
     * unchecked as the fallback. The pressed image is used only when pressed, focused and selected
     * all hold at once.
     */
    public final CheckBox createCheckBox() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setState(new int[]{android.R.attr.state_checked});
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, LocalStrings.loadDrawable(context, "checkbox_checked"));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected}, LocalStrings.loadDrawable(context, "checkbox_pressed"));
        stateListDrawable.addState(new int[0], LocalStrings.loadDrawable(context, "checkbox_unchecked"));
        // Text keeps the same color when checked or idle. It turns white only when active, pressed
        // and selected all hold and the box is unchecked, because the checked entry is matched
        // first.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected}, new int[0]}, new int[]{-5592406, Color.WHITE, -5592406});
        CheckBox checkBoxView = new CheckBox(context);
        checkBoxView.setButtonDrawable(stateListDrawable);
        checkBoxView.setTextColor(colorStateList);
        checkBoxView.setTextSize(adjustForNook(14.0f));
        // Left padding is 4 dp plus the state image's intrinsic width, so the text starts past the
        // box image. The other paddings keep their current values.
        checkBoxView.setPadding(toPixels(4) + stateListDrawable.getIntrinsicWidth(), checkBoxView.getPaddingTop(), checkBoxView.getPaddingRight(), checkBoxView.getPaddingBottom());
        // LinkMovementMethod makes links in the label clickable.
        checkBoxView.setMovementMethod(LinkMovementMethod.getInstance());
        return checkBoxView;
    }

    /**
     * Built the same way as createCheckBox but with the radio images. No movement method is set,
     * so links in the label are not clickable.
     */
    public final RadioButton createRadioButton() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setState(new int[]{android.R.attr.state_checked});
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, LocalStrings.loadDrawable(context, "radio_checked"));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected}, LocalStrings.loadDrawable(context, "radio_pressed"));
        stateListDrawable.addState(new int[0], LocalStrings.loadDrawable(context, "radio_unchecked"));
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected}, new int[0]}, new int[]{-5592406, Color.WHITE, -5592406});
        RadioButton radioButtonView = new RadioButton(context);
        radioButtonView.setButtonDrawable(stateListDrawable);
        radioButtonView.setTextColor(colorStateList);
        radioButtonView.setTextSize(adjustForNook(14.0f));
        radioButtonView.setPadding(toPixels(4) + stateListDrawable.getIntrinsicWidth(), radioButtonView.getPaddingTop(), radioButtonView.getPaddingRight(), radioButtonView.getPaddingBottom());
        return radioButtonView;
    }

    /**
     * Lets callers apply the same size decision that the constructor made.
     */
    public final boolean isNook() {
        return nook;
    }
}
