/*
 * Lets the user check contacts in a sticky-header list and hands them back to the calling
 * activity. setAdapterView must run first, because every other method reads mListView through it.
 * Each setItemChecked call starts the shared action mode if none is open and retitles it with the
 * checked count. The checked positions survive a restart through save and the constructor's
 * Bundle. Clicking an item in the action mode turns the checked rows into strings, sets them as
 * the activity's result and finishes the activity.
 */
package com.melbetra.seedmail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melbetra.seedmail.R;
import com.melbetra.seedmail.provider.SDContacts;
import com.melbetra.seedmail.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;

/**
 * The contacts for picking recipients: checked rows show in an action mode whose Done returns
 * them as "Name&lt;address&gt;" strings under the result extra "contacts".
 */
public class MailSectionContactsAdapter extends MailContactsAdapter {
	/**
	 * Bundle key under which save stores the checked positions and the constructor reads them
	 * back.
	 */
	private static final String STATE_CHECKED = "checked";
	private StickyListHeadersListView mListView;
	/**
	 * Null while no action mode is showing; onDestroyActionMode clears it so the next check opens
	 * a new one.
	 */
	private ActionMode mActionMode;
	/** Rows checked before a restart, checked again once the list is set. */
	private ArrayList<Integer> mSavedChecked;

	/**
	 * savedState is null on a first launch, which leaves mSavedChecked null so nothing is
	 * re-checked.
	 */
	public MailSectionContactsAdapter(Context context, Bundle savedState) {
		super(context);
		if (savedState != null) {
			mSavedChecked = savedState.getIntegerArrayList(STATE_CHECKED);
		}
	}

	public void setAdapterView(StickyListHeadersListView listView) {
		mListView = listView;
		listView.setAdapter(this);
		// Multiple choice makes the ListView itself hold the checked set, which
		// getCheckedPositions reads back.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (mSavedChecked != null) {
			for (int position : mSavedChecked) {
				// Each restored row goes through setItemChecked, so a non-empty saved list reopens
				// the action mode.
				setItemChecked(position, true);
			}
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public void save(Bundle outState) {
		outState.putIntegerArrayList(STATE_CHECKED, getCheckedPositions());
	}

	public void setItemChecked(int position, boolean checked) {
		mListView.setItemChecked(position, checked);
		// The mode opens on any call, including one that unchecks a row.
		if (mActionMode == null) {
			mActionMode = ((Activity) mContext).startActionMode(mActionModeCallback);
		}
		mActionMode.setTitle(mContext.getString(R.string.contacts_checked_count, mListView.getCheckedItemCount()));
	}

	private ArrayList<Integer> getCheckedPositions() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		// The array can keep entries whose value is false for rows that were checked and then
		// unchecked, so only true values are taken.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				positions.add(checked.keyAt(i));
			}
		}
		return positions;
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contacts_section, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			ArrayList<String> contacts = new ArrayList<String>();
			// The click does not look at which item was pressed; each checked row is returned,
			// e.g. a contact named Ann with address a@x gives "Ann<a@x>".
			for (int position : getCheckedPositions()) {
				SDContacts contact = getItem(position);
				contacts.add(contact.getFileAs() + "<" + contact.getEmails().get(0).email + ">");
			}
			Activity activity = (Activity) mContext;
			activity.setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("contacts", contacts));
			activity.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	};
}
