package com.solvirio.topplaces.restaurant;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * A touch listener for a view inside a custom map info window. Swaps the view's background while pressed and
 * reports a confirmed click together with the marker it belongs to.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View view;
    private final Drawable normalBackground, pressedBackground;
    /**
     * Created on the constructing thread, so the delayed click confirmation runs on that thread's
     * looper, normally the UI thread.
     */
    private final Handler handler = new Handler();

    private Marker marker;
    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(View view, Drawable normalBackground, Drawable pressedBackground) {
        this.view = view;
        this.normalBackground = normalBackground;
        this.pressedBackground = pressedBackground;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Always returns false so the touch is never consumed and the map keeps handling the gesture.
     */
    @Override
    public boolean onTouch(View vv, MotionEvent event) {
        // Coordinates are relative to the view, so a move outside its bounds ends the press
        // instead of waiting for ACTION_UP.
        if (0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY() && event.getY() <= view.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startPress();
                    break;

                // We need to delay releasing of the view a little so it shows the pressed state on the screen
                case MotionEvent.ACTION_UP:
                    // The 150 ms delay is why the click is confirmed in a runnable rather than
                    // here; a new press cancels it.
                    handler.postDelayed(confirmClickRunnable, 150);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    endPress();
                    break;
                default:
                    break;
            }
        } else {
            // If the touch goes outside of the view's area
            // (like when moving finger out of the pressed button)
            // just release the press
            endPress();
        }
        return false;
    }

    /**
     * Repeated DOWN events while already pressed are ignored, so the background and info window
     * are set only once per press.
     */
    private void startPress() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(confirmClickRunnable);
            
            if (pressedBackground != null) {
                view.setBackgroundDrawable(pressedBackground);
            }
            
            // The info window is a rendered snapshot, so it must be shown again for the new
            // background to appear.
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Returns true only when a press was actually ended, which is what lets the runnable tell a
     * real click from a cancelled one.
     */
    private boolean endPress() {
        if (pressed) {
            this.pressed = false;
            handler.removeCallbacks(confirmClickRunnable);
            
            if (normalBackground != null) {
                view.setBackgroundDrawable(normalBackground);
            }
            
            if (marker != null){
                marker.showInfoWindow();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fires the callback only if the press is still active after the delay; a cancel or a move
     * outside in the meantime ends it first.
     */
    private final Runnable confirmClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (endPress()) {
                onClickConfirmed(view, marker);
            }
        }
    };

    /**
     * This is called after a successful click
     */
    protected abstract void onClickConfirmed(View v, Marker marker);
}
