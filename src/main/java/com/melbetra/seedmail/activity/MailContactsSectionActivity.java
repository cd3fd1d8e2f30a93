/*
 * Shows a contact picker as a list with sticky section headers. onCreate sets up the action bar
 * and views, then builds the MailSectionContactsAdapter on a background thread and attaches it on
 * the UI thread, hiding the loading layout once it is in place. Tapping a header scrolls to the
 * start of its section, tapping a row marks it checked, and the adapter saves its state into the
 * instance state once it exists. Up finishes the screen, and an analytics session brackets onStart
 * and onStop.
 */
package com.melbetra.seedmail.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.adapter.MailSectionContactsAdapter;
import com.melbetra.seedmail.stickylistheaders.StickyListHeadersListView;

public class MailContactsSectionActivity extends Activity implements AdapterView.OnItemClickListener,StickyListHeadersListView.OnHeaderClickListener {
	private StickyListHeadersListView mStickyList;
	private MailSectionContactsAdapter mAdapter;
	private ActionBar mActionbar;
	private LinearLayout progressLayout;
	/**
	 * Holds this activity so the anonymous Runnables can pass it both as the adapter's context and
	 * as the item click listener.
	 */
	private MailContactsSectionActivity mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionbar = getActionBar();
		mActionbar.setIcon(R.drawable.actionbar_logo);
		mActionbar.setDisplayHomeAsUpEnabled(true);
		mActionbar.setTitle(getString(R.string.select_contacts));
		setContentView(R.layout.mail_contacts);
		mContext = this;
		mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
		progressLayout = (LinearLayout)findViewById(R.id.loading_progress_mailcontacts);
		mStickyList.setOnHeaderClickListener(this);
		mStickyList.setEmptyView(findViewById(R.id.empty));
		// Build the contacts adapter off the UI thread, then attach it
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on the worker thread, and mAdapter stays null until this assignment, which
				// is why onSaveInstanceState checks it before saving.
				mAdapter = new MailSectionContactsAdapter(mContext, null);
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Attaching the adapter and hiding progressLayout touch views, so they are
						// posted to the UI thread through runOnUiThread.
						mAdapter.setAdapterView(mStickyList);
						mAdapter.setOnItemClickListener(mContext);
						progressLayout.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mAdapter != null) {
			mAdapter.save(outState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			// Respond to the action bar's Up/Home button
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
		// getSectionStart gives the adapter row where the tapped item's section begins. Adding the
		// list's header view count turns it into a list position, and the negative top padding
		// puts that row at the top edge. For example, a section starting at row 12 with one header
		// view scrolls to position 13.
		mStickyList.smoothScrollToPositionFromTop(mAdapter.getSectionStart(itemPosition) + mStickyList.getHeaderViewsCount(), -mStickyList.getPaddingTop());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mAdapter.setItemChecked(position, true);
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
