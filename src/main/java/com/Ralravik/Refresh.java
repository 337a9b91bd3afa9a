/*
 * Pull-to-refresh container: a header from layout_header sits above the content with a negative
 * top margin that hides it. When the content is at its top, onInterceptTouchEvent takes over a
 * downward drag, and onTouchEvent moves the header by half the finger travel. On release the
 * header either starts a refresh and calls the listener or slides back out of view. Scroller
 * animations reach the header margin through computeScroll. The caller ends a refresh with
 * finishRefresh, directly or by sending handler message 1; message 2 starts one through dorefresh.
 */
package com.Ralravik;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

public class Refresh extends LinearLayout {

	public interface RefreshListener {
		void onRefresh(Refresh refresh);
	}

	private float density;
	/**
	 * Hidden header offset in dp; scaled by density, it gives both the header height and its
	 * resting top margin.
	 */
	private int top = -60;
	private View headerView;
	private Scroller scroller;
	private int lastX, lastY;
	private RefreshListener refreshListener;
	private boolean canRefresh = true;
	private boolean refreshing = false;
	private Context context;
	private ImageView img;
	private ProgressBar pb;
	private TextView tvdown;
	RotateAnimation anim;

	public Refresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public Refresh(Context context) {
		super(context);
		this.context = context;
	}

	private void init() {
		density = this.getResources().getDisplayMetrics().density;
		scroller = new Scroller(context);
		headerView = LayoutInflater.from(context).inflate(R.layout.layout_header, null);

		img = (ImageView) headerView.findViewById(R.id.refresh_img);
		pb = (ProgressBar) headerView.findViewById(R.id.refresh_pb);
		tvdown = (TextView) headerView.findViewById(R.id.refresh_text);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (-top * density));
		// With density 2 the header is 120 px tall and starts at margin -120, just out of view; a
		// margin above 0 means it was pulled past its full height.
		lp.topMargin = (int) (top * density);
		// The header is added at construction, so children from the layout follow it and the
		// content sits at index 1, which canScroll reads.
		addView(headerView, lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;

		case MotionEvent.ACTION_MOVE:

			int m = y - lastY;
			move(m);
			lastY = y;

			break;

		case MotionEvent.ACTION_UP:

			fling();
			break;
		}

		// Returning true keeps move and up events coming here after the drag is intercepted.
		return true;
	}

	private void fling() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();

		// A positive margin means the header was pulled past its full height: the progress bar
		// shows, the header scrolls back to margin 0 so it stays visible, and the listener is
		// called.
		if (lp.topMargin > 0) {
			int i = lp.topMargin;
			img.clearAnimation();
			anim = null;
			img.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			tvdown.setText(R.string.loading);

			scroller.startScroll(0, i, 0, -i);
			invalidate();
			// a pull while a refresh still runs starts no second one
			if (refreshListener != null && !refreshing) {
				refreshListener.onRefresh(this);
				refreshing = true;
			}
		} else {
			int i = lp.topMargin;
			// Otherwise the header slides back to its hidden offset over 500 ms.
			scroller.startScroll(0, i, 0, (int) (top * density) - i, 500);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int i = scroller.getCurrY();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();

			// The clamp keeps the margin from going below the hidden offset.
			int k = Math.max(i, (int) (top * density));
			lp.topMargin = k;
			headerView.setLayoutParams(lp);
			headerView.invalidate();
			invalidate();
		}

	}

	private void dorefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh(this);
			refreshing = true;
		}
	}

	private void move(int i) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		// The header moves half the finger travel, so a 40 px drag moves the margin by 20 px; with
		// density 2, about 240 px of drag takes it from -120 to above 0.
		i = (int) (lp.topMargin + 0.5f * i);
		lp.topMargin = i;

		headerView.setLayoutParams(lp);
		headerView.invalidate();
		invalidate();

		tvdown.setVisibility(View.VISIBLE);
		img.setVisibility(View.VISIBLE);
		pb.setVisibility(View.GONE);

		if (lp.topMargin > 0) {
			tvdown.setText(R.string.refresh_release);

			// The arrow turns 180 degrees about its centre once per crossing above 0, and
			// fillAfter keeps it turned; dropping back to 0 or below clears it.
			if (anim == null) {
				anim = new RotateAnimation(0f, 180f, img.getWidth() / 2, img.getHeight() / 2);
				anim.setFillAfter(true);
				anim.setDuration(200);
				img.startAnimation(anim);
			}
		} else {
			if (anim != null) {
				anim = null;
				img.clearAnimation();
			}

			tvdown.setText(R.string.refresh_down);
			img.setImageResource(R.drawable.down);
		}
	}

	public void setRefreshEnabled(boolean b) {
		canRefresh = b;
	}

	public void setRefreshListener(RefreshListener l) {
		refreshListener = l;
	}

	public void finishRefresh() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		int i = lp.topMargin;

		img.setVisibility(View.GONE);
		pb.setVisibility(View.GONE);

		scroller.startScroll(0, i, 0, (int) (top * density) - i, 300);
		invalidate();
		// Clearing refreshing lets the next pull above 0 call the listener again.
		refreshing = false;
	}

	/**
	 * Lets another thread end or start a refresh on the thread that built this view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				finishRefresh();
			}
			if (msg.what == 2) {
				dorefresh();
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		int _y;
		int action = ev.getAction();

		_y = (int) ev.getRawY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = _y;

			break;

		case MotionEvent.ACTION_MOVE:

			int m = _y - lastY;
			lastY = _y;

			// The drag is taken over only when refresh is enabled and moving down more than 6 px
			// while the content is at its top; otherwise touches go to the child.
			if (m > 6 && canRefresh && canScroll())
				return true;

			break;
		}

		return false;
	}

	private boolean canScroll() {
		if (getChildCount() > 1) {
			View v = getChildAt(1);
			if (v instanceof ListView) {
				View first = ((ListView) v).getChildAt(0);
				// an empty list is already at the top
				if (first == null) {
					return true;
				}
				int t = first.getTop();
				int pt = ((ListView) v).getListPaddingTop();
				// The list counts as at its top when position 0 is the first visible row and its
				// top is within 3 px of the list's top padding; for example, padding 8 with a top
				// of 6 passes.
				if (Math.abs(t - pt) < 3 && ((ListView) v).getFirstVisiblePosition() == 0) {
					return true;
				}
			} else if (v instanceof ScrollView) {
				if (((ScrollView) v).getScrollY() == 0) {
					return true;
				}
			}
		}

		return false;
	}

}
