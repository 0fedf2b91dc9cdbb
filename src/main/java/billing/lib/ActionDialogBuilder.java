package billing.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import java.util.Map;

/**
 * Base class for the dialog shown for a payment action.
 */
public abstract class ActionDialogBuilder implements MessageSink {

    /**
     * Returns Bundle with the DialogBuilder data.
     */
    public abstract Bundle toBundle();

    /**
     * Select this payment action.
     *
     * @param activationCode
     */
    public abstract void select(int activationCode);

    /**
     * Create a dialog which will be shown to the user.
     */
    public abstract Dialog createDialog(Context context, DialogHelper dialogHelper);

    /**
     * Initialize previously created dialog.
     */
    public abstract void initDialog(Context context, Dialog dialog, DialogHelper dialogHelper);

    /**
     * Set the {@link OnCancelListener} to use with the dialog created using {@link #createDialog(android.content.Context,
     * DialogHelper)}.
     */
    public final void setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Set the {@link OnClickListener} to use with the dialog created using {@link #createDialog(android.content.Context,
     * DialogHelper)}.
     */
    public final void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Subclasses attach these to the dialog they build. They are null until the setters are
     * called.
     */
    protected OnCancelListener cancelListener;

    protected OnClickListener clickListener;

    /**
     * Messages are dropped while no delegate is set.
     */
    @Override
    public final void onMessage(final String message) {
        if (delegate != null) {
            delegate.onMessage(message);
        }
    }

    private MessageSink delegate;

    /**
     * Replaces any earlier delegate. Passing null stops forwarding.
     */
    public final void setDelegate(final MessageSink delegate) {
        this.delegate = delegate;
    }

    /**
     * Get current parameter values represented in this DialogBuilder instance.
     */
    public abstract Map getParams();
}
