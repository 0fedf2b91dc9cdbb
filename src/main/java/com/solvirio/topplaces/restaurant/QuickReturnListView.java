/*
 * Computes an absolute vertical scroll position for a ListView, which by itself only reports the
 * positions of its visible children. computeScrollY measures the first row and records each row's
 * top as a multiple of that height. getComputedScrollY subtracts the first visible row's on-screen
 * top from its recorded offset. computeScrollY must run after the adapter is set and before
 * getComputedScrollY, because the offset array is null until then.
 */
package com.solvirio.topplaces.restaurant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvirio.topplaces.log.SmartLog;

/**
 * Custom {@link ListView} that is the basis of a quick return view.
 */
public class QuickReturnListView extends ListView {
	/**
	 * Total height of all rows, as summed by computeScrollY.
	 */
	private int mHeight;

	/**
	 * Top of each row measured from the top of the list, indexed by adapter position.
	 */
	private int[] mItemOffsetY;
	private int mItemCount;
	private boolean scrollIsComputed = false;
	
	

	public QuickReturnListView(Context c) {
		super(c);
		SmartLog.d("QuickReturnListView", "this QuickReturnListView.java is modified for restaurant finder");
	}

	public QuickReturnListView(Context c, AttributeSet attr) {
		super(c,attr);
		SmartLog.d("QuickReturnListView", "this QuickReturnListView.java is modified for restaurant finder");
	}



	public int getListHeight() {
		return mHeight;
	}

	public void computeScrollY() {

		final ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}

		mHeight = 0;

		mItemCount = adapter.getCount();
		mItemOffsetY = new int[mItemCount];
		
		

		if (mItemCount > 0) {

			// All items are assumed to have the height of the measured sample row
			View view = adapter.getView(0, null, this);
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int listViewItemHeight = view.getMeasuredHeight();
			view.getMeasuredHeight();
			
			for (int i = 0; i < mItemCount; ++i) {
				int x  = i<mItemOffsetY.length?i:mItemOffsetY.length-1;
				mItemOffsetY[x] = mHeight;
				mHeight    += listViewItemHeight;
			}
		}
		
		scrollIsComputed = true;
	}

	public boolean scrollYIsComputed() {
		return scrollIsComputed;
	}

	/**
	 * Example: with rows 100 pixels high, first visible position 3 and its top at -40, the result
	 * is 300 - (-40) = 340. Positions beyond the array use its last entry, and with no child the
	 * result is 0.
	 */
	public int getComputedScrollY() {
		int pos = this.getFirstVisiblePosition();
		View view = getChildAt(0);
		if (view != null) {
			int itemY = view.getTop();
			int x  = pos>=mItemOffsetY.length?mItemOffsetY.length-1:pos;
			return mItemOffsetY[x] - itemY;
		}
		return 0;
	}

}
