/*
 * Exercises two custom views built in code, measuring them at 480 by 800 and feeding them
 * synthetic touch events. One test drags a pull-to-refresh layout short of and then past its
 * threshold, and counts refresh callbacks. The other builds a sticky-header list over three items
 * in two sections and records header clicks, first on an inline header and then on the sticky one.
 */
package com.melbetra.seedmail.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbetra.seedmail.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Activity mActivity = Robolectric.setupActivity(Activity.class);
	/**
	 * Collects callback results in order, so each test can assert exactly what fired.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private static void touch(View v, int action, float y) {
		// Every event uses x 100 and time 0; only the action and y change.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
	}

	private void drag(View v, float to) {
		// Down at y 10, a first move to 40, then the target. The pull distance is therefore the
		// target minus 10: 35 for 45 and 390 for 400.
		touch(v, MotionEvent.ACTION_DOWN, 10);
		touch(v, MotionEvent.ACTION_MOVE, 40);
		touch(v, MotionEvent.ACTION_MOVE, to);
		touch(v, MotionEvent.ACTION_UP, to);
	}

	@Test
	public void pullPastThresholdRefreshesOnce() {
		PullToRefreshLayout pull = new PullToRefreshLayout(mActivity, null);
		pull.addView(new ListView(mActivity));
		pull.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mEvents.add("refresh");
			}
		});
		layout(pull);
		drag(pull, 45);
		// A 35 pixel pull stays below the threshold, so there is no refresh.
		assertEquals(0, mEvents.size());
		drag(pull, 400);
		// A 390 pixel pull passes the threshold and refreshes exactly once.
		assertEquals(1, mEvents.size());
	}

	static class Adapter extends ArrayAdapter<String> implements StickyListHeadersListView.StickyListHeadersAdapter {
		Adapter(Activity a) {
			super(a, android.R.layout.simple_list_item_1, new String[] {"a1", "a2", "b1"});
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			TextView t = new TextView(getContext());
			t.setPadding(0, 30, 0, 30);
			t.setText(getItem(position).substring(0, 1));
			return t;
		}

		@Override
		public long getHeaderId(int position) {
			// The first letter widened to long, so a1 and a2 share header id 97 ('a') and b1 gets
			// 98 ('b').
			return getItem(position).charAt(0);
		}
	}

	@Test
	public void headerTapsReachListener() {
		StickyListHeadersListView list = new StickyListHeadersListView(mActivity, null);
		list.setAdapter(new Adapter(mActivity));
		list.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
					long headerId, boolean currentlySticky) {
				mEvents.add(itemPosition + " " + (char) headerId + " " + currentlySticky);
			}
		});
		layout(list);
		// b1 is the first item of the b section, so its row's first child is the header that the
		// next line clicks, reported as item 2, header b, not sticky.
		assertEquals("b1", list.getItemAtPosition(2));
		((ViewGroup) list.getChildAt(2)).getChildAt(0).performClick();
		list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		// The list is drawn before this tap at y 5, near its top. The expected event is the first
		// section's header: item 0, header a, sticky true.
		touch(list, MotionEvent.ACTION_DOWN, 5);
		touch(list, MotionEvent.ACTION_UP, 5);
		assertEquals("[2 b false, 0 a true]", mEvents.toString());
	}
}
