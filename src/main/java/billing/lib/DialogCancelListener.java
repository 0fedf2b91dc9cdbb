/*
 * Click listener that cancels the dialog it was given, which triggers that dialog's cancel
 * handling.
 */
package billing.lib;

import android.app.Dialog;
import android.view.View;

final class DialogCancelListener implements View.OnClickListener {
    private Dialog dialog;

    DialogCancelListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.cancel();
    }

}
