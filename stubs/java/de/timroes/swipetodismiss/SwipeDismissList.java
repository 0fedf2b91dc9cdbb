// Stand-in for SwipeToDismissUndoList (not served here): swiping a row sideways dismisses it through
// the callback; the last dismissals can be undone from a bar at the bottom of the list until
// discardUndo (or a new dismissal in single-undo mode) makes them final.
package de.timroes.swipetodismiss;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SwipeDismissList {

    public enum UndoMode { SINGLE_UNDO, MULTI_UNDO, COLLAPSED_UNDO }

    public interface Undoable {
        String getTitle();

        void undo();

        void discard();
    }

    public interface OnDismissCallback {
        Undoable onDismiss(AbsListView listView, int position);
    }

    private final AbsListView listView;
    private final OnDismissCallback callback;
    private final UndoMode mode;
    private final List<Undoable> undoables = new ArrayList<>();
    private PopupWindow undoBar;
    private boolean swipeDisabled;
    private float downX;
    private float downY;
    private int downPosition = AbsListView.INVALID_POSITION;

    public SwipeDismissList(AbsListView listView, OnDismissCallback callback, UndoMode mode) {
        this.listView = listView;
        this.callback = callback;
        this.mode = mode;
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onListTouch(event);
            }
        });
    }

    public void setSwipeDisabled(boolean disabled) {
        swipeDisabled = disabled;
    }

    private boolean onListTouch(MotionEvent event) {
        if (swipeDisabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downPosition = listView.pointToPosition((int) downX, (int) downY);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && downPosition != AbsListView.INVALID_POSITION) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            int position = downPosition;
            downPosition = AbsListView.INVALID_POSITION;
            if (dx > listView.getWidth() / 3f && dy < dx / 2) {
                dismiss(position);
                return true;
            }
        }
        return false;
    }

    private void dismiss(int position) {
        if (mode == UndoMode.SINGLE_UNDO) {
            discardUndo();
        }
        Undoable undoable = callback.onDismiss(listView, position);
        if (undoable != null) {
            undoables.add(undoable);
            showUndoBar(undoable.getTitle());
        }
    }

    private void showUndoBar(String title) {
        if (undoBar == null) {
            LinearLayout bar = new LinearLayout(listView.getContext());
            bar.setBackgroundColor(Color.DKGRAY);
            TextView text = new TextView(listView.getContext());
            text.setTextColor(Color.WHITE);
            Button undo = new Button(listView.getContext());
            undo.setText("Undo");
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = undoables.size() - 1; i >= 0; i--) {
                        undoables.get(i).undo();
                    }
                    undoables.clear();
                    undoBar.dismiss();
                }
            });
            bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bar.addView(undo);
            undoBar = new PopupWindow(bar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ((TextView) ((LinearLayout) undoBar.getContentView()).getChildAt(0))
                .setText(undoables.size() > 1 ? undoables.size() + " deleted" : title);
        if (!undoBar.isShowing() && listView.getWindowToken() != null) {
            undoBar.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
        }
    }

    /** Makes every pending dismissal final. */
    public void discardUndo() {
        for (Undoable undoable : undoables) {
            undoable.discard();
        }
        undoables.clear();
        if (undoBar != null) {
            undoBar.dismiss();
        }
    }
}
