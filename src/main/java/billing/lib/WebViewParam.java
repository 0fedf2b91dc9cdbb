/*
 * Shows HTML text in a transparent WebView tinted with the dark primary text color and passes taps
 * on links with a custom scheme to a listener. It carries no input value, always validates and
 * saves only its source string. setListener may be called before or after createView, because the
 * link handler reads the listener field at tap time.
 */
package billing.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public final class WebViewParam extends Pane {

    private String source;
    private MessageSink listener;

    public WebViewParam(Bundle bundle) {
        this.source = bundle.getString("com.fortumo.android.key.SOURCE");
    }

    public WebViewParam(String source) {
        this.source = source;
    }

    @Override
    public final String getParam() {
        return null;
    }

    @Override
    public final View createView(Context context, DialogHelper helper) {
        WebView webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        int color = context.getResources().getColor(android.R.color.primary_text_dark);
        // The color's red, green and blue parts go into a font tag, e.g. components 200, 200 and
        // 200 wrap the source in rgb(200,200,200).
        String text = "<font color=\"rgb(" + Color.red(color) + ","
                + Color.green(color) + "," + Color.blue(color) + ")\">" + source + "</font>";
        webView.loadDataWithBaseURL("", text, "text/html",
                "UTF-8", "");
        webView.getSettings().setJavaScriptEnabled(false);
        final WebViewParam self = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes a matching link and passes the full URL to the listener;
                // other URLs, or any URL while no listener is set, return false so the WebView
                // loads them itself.
                if (url.startsWith("fortumo:") && self.listener != null) {
                    self.listener.onMessage(url);
                    return true;
                } else {
                    return false;
                }
            }
        });

        return webView;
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
        bundle.putString("com.fortumo.android.key.SOURCE", source);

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

    public final void setListener(MessageSink listener) {
        this.listener = listener;
    }
}
