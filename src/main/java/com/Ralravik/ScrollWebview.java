/*
 * Extends WebView only to forward each scroll change to one optional callback, passing the new
 * horizontal and vertical offsets and dropping the old ones.
 */
package com.Ralravik;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that hands its scroll position to a callback, for the reader's percentage.
 */
public class ScrollWebview extends WebView {

	public interface OnScrollChangedCallback {
		void onScroll(int l, int t);
	}

	private OnScrollChangedCallback onScrollChangedCallback;

	public ScrollWebview(Context context) {
		super(context);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		this.onScrollChangedCallback = onScrollChangedCallback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Nothing is forwarded until a callback is set; the super call above keeps WebView's own
		// scroll handling.
		if (onScrollChangedCallback != null)
			onScrollChangedCallback.onScroll(l, t);
	}
}
