/*
 * Text watcher that uses a label as a placeholder: the label is visible while the watched text is
 * empty and invisible otherwise.
 */
package billing.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

final class HintVisibilityWatcher implements TextWatcher {
    private TextView view;

    HintVisibilityWatcher(TextView view) {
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
        // INVISIBLE rather than GONE keeps the label's space, so the surrounding layout does not
        // change size as text appears or is cleared.
        if (editable.length() == 0) {
            view.setVisibility(android.view.View.VISIBLE);
        } else {
            view.setVisibility(android.view.View.INVISIBLE);
        }
    }

}
