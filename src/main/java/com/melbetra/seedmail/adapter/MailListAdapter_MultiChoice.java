/*
 * Adapter for a mail list mixing section rows, marked by MailListFragmentTest.SECTION_ITEM as
 * record id, and mail rows drawn by a ContactRelationMailAdapter. Edits through clear, addAll and
 * remove go to mNextData and reach the shown mData only in notifyDataSetChanged. setAdapterView
 * wires clicks: outside an action mode a tap goes to the caller's listener, inside one it toggles
 * the row's record id in mCheckedIds. The checked ids survive a restart via save and the
 * constructor's Bundle, and a non-empty set restarts the action mode.
 */
package com.melbetra.seedmail.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melbetra.seedmail.R;
import com.melbetra.seedmail.contents.MailListItem;
import com.melbetra.seedmail.fragment.MailListFragmentTest;
import com.zenlefen.email.MessageListContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The mail list: section header rows and mail rows. A long press on a mail starts multi-choice,
 * which shows the bottom bar and the rows' check boxes; taps then check rows instead of opening them.
 */
public class MailListAdapter_MultiChoice extends BaseAdapter implements MailListAdapterBase {
    /**
     * Bundle key under which save stores the checked ids and the constructor reads them back.
     */
    private static final String STATE_CHECKED = "checkedMailIds";
    /**
     * Two view types keep recycled section and mail rows apart, so getView's cast of a section
     * convertView to TextView holds.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_MAIL = 1;

    private Activity mActivity;
    private LinearLayout mBottomLayout;
    /** The rows as of the last notifyDataSetChanged, while clear, addAll and remove fill mNextData. */
    private List<MailListItem> mData = new ArrayList<MailListItem>();
    /**
     * This is the list passed to the constructor, not a copy, so clear, addAll and remove change
     * the caller's list.
     */
    private List<MailListItem> mNextData;
    /** Binds the mail rows over the same list. */
    private ContactRelationMailAdapter mMailRows;
    /**
     * Record ids, not positions, so checks stay on the same mails when rows move.
     */
    private Set<Long> mCheckedIds = new HashSet<Long>();
    /**
     * Non-null exactly while multi-choice is on; getView and the click listener test it.
     */
    private ActionMode mActionMode;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public MailListAdapter_MultiChoice(Activity activity, MessageListContext listContext, LinearLayout bottomLayout,
            Bundle savedInstanceState, List<MailListItem> data) {
        mActivity = activity;
        mBottomLayout = bottomLayout;
        // mData is refilled in place by notifyDataSetChanged and never reassigned, so the list
        // object given to mMailRows stays the one on screen.
        mNextData = data;
        mData.addAll(data);
        mMailRows = new ContactRelationMailAdapter(activity, mData);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CHECKED)) {
            // Restores the checks saved by save before a restart.
            for (long id : savedInstanceState.getLongArray(STATE_CHECKED)) {
                mCheckedIds.add(id);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Must run after setOnItemClickListener, since a tap outside multi-choice calls that listener.
     */
    public void setAdapterView(ListView listView) {
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActionMode != null) {
                    toggleChecked(position);
                } else {
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press starts multi-choice only if it is off, then always toggles the
                // pressed row, so the first long press checks that row.
                if (mActionMode == null) {
                    startActionMode();
                }
                toggleChecked(position);
                return true;
            }
        });
        // Back in multi-choice after a restart
        if (!mCheckedIds.isEmpty()) {
            startActionMode();
        }
    }

    private void startActionMode() {
        mActivity.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The mode is kept here, the bottom bar shown and the rows redrawn so their check
                // boxes appear.
                mActionMode = mode;
                mBottomLayout.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false tells the framework the menu did not change.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
                // Ending the mode drops every check, so a later long press starts from an empty
                // set.
                mCheckedIds.clear();
                mBottomLayout.setVisibility(View.GONE);
                notifyDataSetChanged();
            }
        });
    }

    private void toggleChecked(int position) {
        // Set.remove returns false when the id was absent, so one lookup either unchecks or
        // checks: id 12 checked becomes unchecked, unchecked becomes checked.
        long id = getItem(position).getRecord_id();
        if (!mCheckedIds.remove(id)) {
            mCheckedIds.add(id);
        }
        // notifyDataSetChanged here also copies mNextData into mData, so a pending edit shows up
        // with the new check state.
        notifyDataSetChanged();
    }

    /** Checks every mail, or none when all are checked. */
    public void toggle() {
        // With 3 mails and all 3 checked, sizes match and the set is emptied; with 2 of 3 checked,
        // all 3 are added.
        boolean allChecked = mCheckedIds.size() == getMailCount();
        mCheckedIds.clear();
        if (!allChecked) {
            for (MailListItem item : mData) {
                // Section rows are never checked.
                if (!isSection(item)) {
                    mCheckedIds.add(item.getRecord_id());
                }
            }
        }
        notifyDataSetChanged();
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            // Finishing runs onDestroyActionMode, which clears the checks and hides the bar.
            mActionMode.finish();
        }
    }

    public void save(Bundle outState) {
        // The Set is copied to a long array because the Bundle stores arrays, not sets.
        long[] ids = new long[mCheckedIds.size()];
        int i = 0;
        for (long id : mCheckedIds) {
            ids[i++] = id;
        }
        outState.putLongArray(STATE_CHECKED, ids);
    }

    private static boolean isSection(MailListItem item) {
        return item.getRecord_id() == MailListFragmentTest.SECTION_ITEM;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public MailListItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id points to another row once rows move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(getItem(position)) ? TYPE_SECTION : TYPE_MAIL;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // false tells the list that isEnabled can return false, here for section rows.
        return false;
    }

    /** Section rows take no taps. */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_MAIL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MailListItem item = getItem(position);
        if (isSection(item)) {
            TextView header = (TextView) (convertView != null ? convertView : LayoutInflater.from(mActivity)
                    .inflate(R.layout.mail_list_section_item, parent, false));
            header.setText(item.getDisplay_name());
            return header;
        }
        // Mail rows come from mMailRows; only the check box is set here, shown in multi-choice and
        // ticked when the record id is in mCheckedIds.
        View row = mMailRows.getView(position, convertView, parent);
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
        checkBox.setVisibility(mActionMode != null ? View.VISIBLE : View.GONE);
        checkBox.setChecked(mCheckedIds.contains(item.getRecord_id()));
        return row;
    }

    /**
     * Counts mail rows only: [section, A, B, section, C] gives 3.
     */
    @Override
    public int getMailCount() {
        int count = 0;
        for (MailListItem item : mData) {
            if (!isSection(item)) {
                count++;
            }
        }
        return count;
    }

    /** The mail at that index among the mails, section rows not counted. */
    @Override
    public MailListItem getMailItem(int position) {
        for (MailListItem item : mData) {
            // The index counts down only on mail rows: for [section, A, section, B], index 1 skips
            // the section, passes A as index 0 left, skips the second section and returns B.
            if (!isSection(item) && position-- == 0) {
                return item;
            }
        }
        // null when the index is past the last mail.
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        // Copies the pending list into the shown one before the views redraw, so clear, addAll and
        // remove show only from this call on.
        mData.clear();
        mData.addAll(mNextData);
        super.notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // Changes only the pending list; nothing shown changes until notifyDataSetChanged.
        mNextData.clear();
    }

    @Override
    public void addAll(List<MailListItem> data) {
        mNextData.addAll(data);
    }

    @Override
    public void remove(int position) {
        // The position is an index in the pending list, which includes section rows.
        mNextData.remove(position);
    }
}
