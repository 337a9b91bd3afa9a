package com.Ralravik;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll view that reports its scroll position to a listener and tells how far it can
 * scroll.
 */
public class Scroll extends ScrollView {

	/**
	 * Called after each scroll change. The view is passed so one listener can tell several scroll
	 * views apart.
	 */
	public interface ScrollViewListener {
		void onScrollChanged(Scroll scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;

	public Scroll(Context context) {
		super(context);
	}

	public Scroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	// The content height less the visible height, 0 when everything fits.
	public int getScrollRange() {
		// With no child there is nothing to scroll. Example: a child 1500 tall in a view 800 tall
		// with 20 padding top and bottom gives 1500 - 760 = 740.
		if (getChildCount() == 0)
			return 0;
		int visible = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.max(0, getChildAt(0).getHeight() - visible);
	}

	/**
	 * The super call runs first so the listener reads the new offset. A null listener means no
	 * callback.
	 */
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
