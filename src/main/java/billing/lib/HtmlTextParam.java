/*
 * Displays a fixed HTML snippet as a read-only pane. The text comes from a bundle or a string, is
 * rendered as styled text in the helper's link text view, and is the only state written back to a
 * bundle.
 */
package billing.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public final class HtmlTextParam extends Pane {

    private String text;

    protected HtmlTextParam(Bundle bundle) {
        text = bundle.getString("com.fortumo.android.key.TEXT");
    }

    protected HtmlTextParam(String text) {
        this.text = text;
    }

    @Override
    public final View createView(Context context, DialogHelper helper) {
        TextView textView = helper.createLinkTextView();
        // Markup tags in text become styled spans rather than literal characters.
        textView.setText(Html.fromHtml(text));
        return textView;
    }

    @Override
    public final String getParam() {
        // A null here and from readValue means this pane submits no named value, and validate
        // always passes.
        return null;
    }

    @Override
    public final String readValue(View view) {
        return null;
    }

    @Override
    public final boolean validate(View view) {
        return true;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.TEXT", text);
        return bundle;
    }

    @Override
    public final boolean isRemember() {
        return false;
    }

    @Override
    public final Bundle collectState(View view) {
        return toBundle();
    }
}
