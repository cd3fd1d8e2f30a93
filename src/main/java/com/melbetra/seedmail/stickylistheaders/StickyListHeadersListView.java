/*
 * Extends ListView with section headers that come from the adapter's header ids. When the adapter
 * implements StickyListHeadersAdapter, setAdapter wraps it in WrapperAdapter, which puts each
 * section's first row under its header. dispatchDraw then draws the first visible row's header
 * over the top and records its position in mPinnedPosition. dispatchTouchEvent reads that
 * position, so a touch on the pinned header goes to the header-click listener instead of the list.
 * Positions are passed through unchanged, so adapter positions and list positions match.
 */
package com.melbetra.seedmail.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that shows a header above the first row of each section (rows whose header ids
 * differ from the previous row's) and keeps the first visible row's header pinned at the top.
 */
public class StickyListHeadersListView extends ListView {

	public interface OnHeaderClickListener {
		void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
				boolean currentlySticky);
	}

	/**
	 * Neighbouring positions with equal header ids belong to the same section.
	 */
	public interface StickyListHeadersAdapter extends ListAdapter {
		View getHeaderView(int position, View convertView, ViewGroup parent);

		long getHeaderId(int position);
	}

	/**
	 * Null when a plain ListAdapter was set; then no headers are drawn or wrapped.
	 */
	private StickyListHeadersAdapter mAdapter;
	private OnHeaderClickListener mOnHeaderClickListener;
	/**
	 * Reused as the convertView on each draw, so one header view is rebound instead of being
	 * recreated.
	 */
	private View mPinned;
	/**
	 * -1 means nothing is pinned, which makes dispatchTouchEvent pass every touch to the list.
	 */
	private int mPinnedPosition = -1;
	private boolean mPinnedTouched;

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		mOnHeaderClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter : null;
		super.setAdapter(mAdapter == null ? adapter : new WrapperAdapter(mAdapter));
	}

	private boolean startsSection(int position) {
		// e.g. header ids 5, 5, 7 make positions 0 and 2 start sections.
		return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
	}

	private void headerClicked(View header, int position, boolean sticky) {
		if (mOnHeaderClickListener != null) {
			mOnHeaderClickListener.onHeaderClick(this, header, position, mAdapter.getHeaderId(position), sticky);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// ListView's own header views are subtracted to get an adapter position.
		mPinnedPosition = getFirstVisiblePosition() - getHeaderViewsCount();
		if (mAdapter == null || getChildCount() == 0 || mPinnedPosition < 0 || mPinnedPosition >= mAdapter.getCount()) {
			mPinnedPosition = -1;
			return;
		}
		mPinned = mAdapter.getHeaderView(mPinnedPosition, mPinned, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// The width is fixed to the padded width and the height is left unspecified, so the header
		// takes its own height.
		mPinned.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Laid out at the top padding, so the getBottom that dispatchTouchEvent tests matches the
		// drawn area.
		mPinned.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width,
				getPaddingTop() + mPinned.getMeasuredHeight());
		// Drawn after the children, so the header covers the rows under it.
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		mPinned.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A gesture that starts on the pinned header belongs to it; a release there is a tap.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Decided only on ACTION_DOWN and kept for the rest of the gesture.
			mPinnedTouched = mPinnedPosition >= 0 && ev.getY() < mPinned.getBottom();
		}
		if (!mPinnedTouched) {
			return super.dispatchTouchEvent(ev);
		}
		// A tap counts only if the release is still above the header's bottom edge.
		if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() < mPinned.getBottom()) {
			headerClicked(mPinned, mPinnedPosition, true);
		}
		// The gesture is consumed, so the list neither scrolls nor clicks under the header.
		return true;
	}

	/** Puts each row in a vertical box under its section's header, keeping the positions. */
	private class WrapperAdapter implements ListAdapter {
		private final StickyListHeadersAdapter mAdapter;

		WrapperAdapter(StickyListHeadersAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout box = (LinearLayout) convertView;
			if (box == null) {
				box = new LinearLayout(getContext());
				box.setOrientation(LinearLayout.VERTICAL);
			}
			// A recycled box has two children only if it held a header; the row is always its last
			// child.
			View oldHeader = box.getChildCount() == 2 ? box.getChildAt(0) : null;
			View oldRow = box.getChildCount() > 0 ? box.getChildAt(box.getChildCount() - 1) : null;
			// Both views are detached so the adapters can rebind them and they can be added back
			// in order.
			box.removeAllViews();
			if (startsSection(position)) {
				final View header = mAdapter.getHeaderView(position, oldHeader, box);
				// A header inside a row reports sticky as false; the pinned one reports true.
				header.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						headerClicked(header, position, false);
					}
				});
				box.addView(header);
			}
			box.addView(mAdapter.getView(position, oldRow, box));
			return box;
		}

		@Override
		public int getCount() {
			// These calls pass through unchanged, so counts, ids, view types and data-set
			// observers stay those of the wrapped adapter.
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
