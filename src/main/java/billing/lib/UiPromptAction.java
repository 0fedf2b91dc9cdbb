package billing.lib;

import android.os.Bundle;

import mp.lib.model.Action;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentService;
import mp.lib.model.ServiceEvents;

/**
 * A DCB action that shows the user one text with an accept and a cancel button and waits for the
 * answer; like DcbDialogAction, it hands the dialog description to the listener.
 */
public final class UiPromptAction implements Action {
    private final String name;
    private final String text;
    private final String acceptText;
    private final String cancelText;

    UiPromptAction(String name, String text, String acceptText, String cancelText) {
        this.name = name;
        this.text = text;
        this.acceptText = acceptText;
        this.cancelText = cancelText;
    }

    UiPromptAction(Bundle bundle) {
        this(bundle.getString("com.fortumo.android.bundle.NAME"),
                bundle.getString("com.fortumo.android.bundle.TEXT"),
                bundle.getString("com.fortumo.android.bundle.ACCEPT"),
                bundle.getString("com.fortumo.android.bundle.CANCEL"));
    }

    @Override
    public void execute(PaymentService service, PaymentMessage message, ServiceEvents.Listener listener) {
        BundleActionDialogBuilder.Builder builder = new BundleActionDialogBuilder.Builder().addTextPane(text);
        if (acceptText != null) {
            builder.setSubmitText(acceptText);
        }
        if (cancelText != null) {
            builder.setCancelText(cancelText);
        }
        listener.onResult(builder.build());
    }

    @Override
    public void addParam(Param param) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Bundle getExtras() {
        Bundle bundle = new Bundle();
        bundle.putString(MoAction.TYPE, "ui_prompt");
        bundle.putString("com.fortumo.android.bundle.NAME", name);
        bundle.putString("com.fortumo.android.bundle.TEXT", text);
        bundle.putString("com.fortumo.android.bundle.ACCEPT", acceptText);
        bundle.putString("com.fortumo.android.bundle.CANCEL", cancelText);
        return bundle;
    }
}
