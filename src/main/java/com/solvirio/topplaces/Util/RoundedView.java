/*
 * Plain view that clips whatever it draws to a rounded rectangle covering the whole view, using
 * one corner radius shared by all instances.
 */
package com.solvirio.topplaces.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solvirio.topplaces.log.SmartLog;

public class RoundedView extends View {

    /**
     * This field is static, so setting it changes the corners of every RoundedView at their next
     * draw.
     */
    public static float radius = 10.0f;
    Path clipPath = new Path();
    RectF rect = new RectF(0, 0, 0, 0);

    public RoundedView(Context context) {
        super(context);
    }

    public RoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            rect.right = this.getWidth();
            rect.bottom = this.getHeight();
            // The path is reset first so that shapes from earlier draws don't build up in it; on
            // any exception the view is still drawn, without clipping.
            clipPath.reset();
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
        } catch (Exception e) {
            SmartLog.e(e);
            super.onDraw(canvas);
        }
    }
}
