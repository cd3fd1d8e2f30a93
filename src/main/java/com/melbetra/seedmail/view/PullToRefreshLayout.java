/*
 * Wraps a scrolling view and turns a downward pull from its top into a refresh request, with a
 * status bar placed above the list. onInterceptTouchEvent records where each touch starts and
 * takes over the gesture once it moves down past the touch slop while the list cannot scroll up.
 * onTouchEvent then calls the listener if the finger lifts far enough below that start. The caller
 * hides the bar again through onSyncFinished or releaseHintText when its sync ends.
 */
package com.melbetra.seedmail.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbetra.seedmail.R;

/**
 * Wraps the mail list. A downward drag that starts while the list is at its top and is released
 * past the threshold shows the sync status bar and calls onRefresh() once.
 */
public class PullToRefreshLayout extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private TextView mStatusBar;
	private float mDownY;
	private final int mTouchSlop;
	private final int mThreshold;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 density-independent pixels in physical pixels; at density 2.0 the release must be
		// more than 120 px below the touch-down point.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mStatusBar = new TextView(context);
		mStatusBar.setGravity(Gravity.CENTER);
		mStatusBar.setPadding(0, 8, 0, 8);
		mStatusBar.setBackgroundColor(Color.parseColor("#14abd6"));
		mStatusBar.setTextColor(Color.WHITE);
		mStatusBar.setVisibility(GONE);
		// Added first, so the list inflated from XML comes below it
		addView(mStatusBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void showSyncStatusBar() {
		mStatusBar.setText(R.string.sync_status);
		mStatusBar.setVisibility(VISIBLE);
	}

	public void onSyncFinished() {
		releaseHintText();
	}

	public void releaseHintText() {
		mStatusBar.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		}
		// The status bar is child 0, so the last child is the content inflated from XML;
		// canScrollVertically(-1) returning false means it already shows its top.
		View list = getChildAt(getChildCount() - 1);
		return ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > mTouchSlop
				&& !list.canScrollVertically(-1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// mDownY was recorded at ACTION_DOWN during interception, so the distance runs from where
		// the finger first touched, not from where interception began.
		if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() - mDownY > mThreshold) {
			showSyncStatusBar();
			mListener.onRefresh();
		}
		// Consuming every event keeps the rest of the gesture, ACTION_UP included, coming to this
		// view after it has intercepted.
		return true;
	}
}
