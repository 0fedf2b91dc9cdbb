package com.solvirio.topplaces.restaurant;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that notifies its listener even when the same item is selected again
 */
public class NDSpinner extends Spinner {
    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison must be taken before super changes the selection.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // If the listener is null the extra notification is skipped. When the item changes, the
        // listener is not called here, because Spinner calls it in that case.
        if(sameSelected && getOnItemSelectedListener() != null) {
            /**
             * Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
             */
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if(sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
