/*
 * Text watcher that hides a given view, removing it from the layout, after any edit to the watched
 * text. InputPane attaches it so that a shown error line disappears once the user types.
 */
package billing.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

final class ErrorHideWatcher implements TextWatcher {
    private TextView view;

    ErrorHideWatcher(TextView view) {
        this.view = view;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence chars, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        view.setVisibility(View.GONE);
    }

}
