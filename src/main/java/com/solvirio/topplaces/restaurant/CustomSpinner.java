/*
 * Extends AppCompatSpinner with a way to close its open drop-down from code. hideDropDown combines
 * several closing steps, then uses getDropDown, which reaches a private field by reflection, to
 * dismiss the popup directly before invalidating the adapter's views.
 */
package com.solvirio.topplaces.restaurant;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.solvirio.topplaces.log.SmartLog;

import java.lang.reflect.Field;

public class CustomSpinner extends AppCompatSpinner {
    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public CustomSpinner(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public void hideDropDown() {
        this.clearFocus();

        // Dismiss DropDown: detach spinner from window, then send a
        // back key press (down and up) to the root view.
        this.onDetachedFromWindow();
        View currentFocus = this.getRootView();
        KeyEvent dismiss = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        currentFocus.dispatchKeyEvent(dismiss);
        dismiss = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        currentFocus.dispatchKeyEvent(dismiss);

        // dismiss PopUpWindow.
        ListPopupWindow popUp = getDropDown();
        // getDropDown may return null, so the direct dismiss is skipped when reflection fails.
        if (popUp != null) {
            popUp.dismiss();
        }

        // Invalidate the adapter's views after DropDown is closed.
        SpinnerAdapter spinnerAdapter = this.getAdapter();
        // Only BaseAdapter subclasses can be invalidated; other adapters are left as they are.
        if (spinnerAdapter instanceof BaseAdapter)
            ((BaseAdapter)spinnerAdapter).notifyDataSetInvalidated();
    }

    /**
     * Reads AppCompatSpinner's private mPopup field reflectively. A missing field, denied access,
     * or a value that is not a ListPopupWindow is logged and yields null.
     */
    public ListPopupWindow getDropDown() {
        ListPopupWindow obj = null;
        try {
            Field popup = AppCompatSpinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            obj = (ListPopupWindow) popup.get(this);
        } catch (Throwable x) {
            SmartLog.e(this,x);
        }

        return obj;
    }
}
