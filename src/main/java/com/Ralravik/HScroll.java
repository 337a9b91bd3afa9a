package com.Ralravik;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal pager whose scroll position is reported to a listener, so a screen can snap pages and
 * keep its tabs in step.
 */
public class HScroll extends HorizontalScrollView {

	/**
	 * Called after each scroll change. The view is passed along so one listener can serve several
	 * pagers.
	 */
	public interface HScrollViewListener {
		void onScrollChanged(HScroll scrollView, int x, int y, int oldx, int oldy);
	}

	private HScrollViewListener scrollViewListener = null;

	public HScroll(Context context) {
		super(context);
	}

	public HScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(HScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	/**
	 * The super call runs first, so the listener sees the position already applied. With no
	 * listener set, nothing is reported.
	 */
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
