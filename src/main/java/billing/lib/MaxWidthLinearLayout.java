/*
 * A LinearLayout that caps the width it measures itself at to maxWidth, keeping the parent's
 * measure mode and passing the height spec through unchanged.
 */
package billing.lib;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class MaxWidthLinearLayout extends LinearLayout {
    private int maxWidth = Integer.MAX_VALUE; // no limit by default

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    @SuppressWarnings("ResourceType")
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureMode    = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize      = View.MeasureSpec.getSize(widthMeasureSpec);
        // For example, an EXACTLY spec of 1080 with maxWidth 600 becomes EXACTLY 600. A size
        // already under the cap, or the default Integer.MAX_VALUE cap, leaves the spec as it was.
        int newWidthSize   = Math.min(widthSize, maxWidth);
        int newWidthSpec   = View.MeasureSpec.makeMeasureSpec(newWidthSize, measureMode);

        super.onMeasure(newWidthSpec, heightMeasureSpec);
    } 
}
