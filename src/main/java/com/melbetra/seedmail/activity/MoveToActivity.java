/*
 * Offers a folder picker for moving messages. A throttled cursor loader queries the account's
 * visible mailboxes and skips several types and the folder the first message is in. Rows are
 * sorted by a fixed type rank, then by name. MailboxAdapter shows each folder, prefixed with its
 * parent's name when that parent has already been recorded. The loader callback swaps non-empty
 * results into the adapter, and a tap passes the chosen mailbox's id to
 * SeedMailInterface.moveMessages.
 */
package com.melbetra.seedmail.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.zenlefen.email.FolderProperties;
import com.zenlefen.email.activity.MailboxFragmentAdapter;
import com.zenlefen.email.data.ThrottlingCursorLoader;
import com.zenlefen.email.service.SeedMailInterface;
import com.flurry.android.FlurryAgent;
import com.melbetra.seedmail.R;

import java.util.HashMap;

/**
 * Lists the folders that messages can be moved to. Picking one moves every id in mMessageIds there
 * and closes the screen. Account and message ids come from static fields set by
 * startMoveToActivity, and again from its intent when the screen is created.
 */
public class MoveToActivity extends Activity implements AdapterView.OnItemClickListener {
	private Context mContext;
	private static long mAccountId;
	/**
	 * Static so that MailboxFragmentLoader, a static nested class, can read it. loadInBackground
	 * uses its first element, so it must hold at least one id.
	 */
	private static long[] mMessageIds;
	private ListView mListview;
	private MailboxAdapter mMailboxAdapter;
	
	/**
	 * Binds one row per mailbox cursor row. Mailbox ids are read from the orgMailboxId column, not
	 * from _id.
	 */
	static class MailboxAdapter extends CursorAdapter {
		private static final String ORIGINAL_ID = "orgMailboxId";
		private LayoutInflater mInflater;
		/**
		 * Key is mailboxId, value is mailbox display name
		 */
		private static HashMap<Long, String> parentMap = new HashMap<Long, String>();

		public MailboxAdapter(Context context) {
			super(context, null, 0);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			bindListItem(view, context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.mailbox_list_item, parent, false);
		}

		/**
		 * getItem moves the adapter's cursor to position before the orgMailboxId value is read.
		 * onItemClick uses this value as the move target.
		 */
		public long getId(int position) {
			Cursor c = (Cursor) getItem(position);
			return getId(c);
		}

		long getAccountId(int position) {
			Cursor c = (Cursor) getItem(position);
			return getAccountId(c);
		}

		/**
		 * Repositions the adapter's own cursor, then passes the row's type and id to
		 * FolderProperties, which may return its own display name in place of the stored one.
		 */
		public String getDisplayName(Context context, int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			String name = getCursor()
					.getString(
							getCursor().getColumnIndex(
									"displayName"));
			FolderProperties fp = FolderProperties.getInstance(context);
			return fp.getDisplayName(getType(getCursor()), getId(getCursor()),
					name);
		}

		private static String getDisplayName(Context context, Cursor cursor) {
			String name = cursor
					.getString(cursor
							.getColumnIndex("displayName"));
			FolderProperties fp = FolderProperties.getInstance(context);
			return fp.getDisplayName(getType(cursor), getId(cursor), name);
		}

		static long getId(Cursor cursor) {
			return cursor.getLong(cursor.getColumnIndex(ORIGINAL_ID));
		}

		static int getType(Cursor cursor) {
			return cursor.getInt(cursor
					.getColumnIndex("type"));
		}

		static int getMessageCount(Cursor cursor) {
			return cursor.getInt(cursor
					.getColumnIndex("messageCount"));
		}

		static int getUnreadCount(Cursor cursor) {
			return cursor.getInt(cursor
					.getColumnIndex("unreadCount"));
		}

		static long getAccountId(Cursor cursor) {
			return cursor.getLong(cursor
					.getColumnIndex("accountKey"));
		}

		private static int getFlags(Cursor cursor) {
			return cursor.getInt(cursor
					.getColumnIndex("flags"));
		}
		
		/**
		 * First records each folder whose flags show visible children, then prefixes a child's
		 * name with its parent's, as in Work/Projects. The prefix is left off when the parent is
		 * named [gmail] in any letter case. parentMap is static and filled only as rows bind, so a
		 * child bound before its parent shows no prefix.
		 */
		private void bindListItem(View view, Context context, Cursor cursor) {
			long id = getId(cursor);
			int flags = getFlags(cursor);
			// Flag bits: 1 = has children, 2 = children visible
			boolean hasVisibleChildren = ((flags & 1) != 0)
					&& ((flags & 2) != 0);
			if (hasVisibleChildren) {
				parentMap.put(id, getDisplayName(context, cursor));
			}
			TextView nameView = (TextView) view.findViewById(R.id.mailbox_name);
			nameView.setTextColor(Color.parseColor("#ff000000"));
			long parentKey = cursor.getLong(cursor.getColumnIndex("parentKey"));
			if (parentMap.keySet().contains(parentKey)) {
				if (!"[gmail]".equalsIgnoreCase(parentMap.get(parentKey))) {
					nameView.setText(parentMap.get(parentKey)+"/"+MailboxAdapter.getDisplayName(context, cursor));
				} else {
					nameView.setText(MailboxAdapter.getDisplayName(context, cursor));
				}
			} else {
				nameView.setText(MailboxAdapter.getDisplayName(context, cursor));
			}

		}

		static class CursorWithExtras extends CursorWrapper {
			public final int mChildCount;

			CursorWithExtras(Cursor cursor, int childCount) {
				super(cursor);
				mChildCount = childCount;
			}
		}

	}
	
	private static class MailboxFragmentLoader extends ThrottlingCursorLoader {

		MailboxFragmentLoader(Context context, long accountId, long parentKey) {
			// The CASE gives each listed type a rank from 0 to 8 in the order written, and every
			// other type the rank 10. Rows sort by that rank, then by localized name. For example,
			// type 9 ranks 1, so it comes after type 0 and before type 5.
			super(context, Mailbox.CONTENT_URI, MailboxFragmentAdapter.PROJECTION, null, null,
					// Order first by type (an artificial order, based on our
					// idea of which boxes are
					// more important, then by name
					"CASE type WHEN 0 THEN 0 WHEN 9 THEN 1 WHEN 5 THEN 2 WHEN 3 THEN 3 WHEN 12 THEN 4 WHEN 6 THEN 5 WHEN 13 THEN 6 WHEN 7 THEN 7 WHEN 11 THEN 8 ELSE 10 END ,displayName COLLATE LOCALIZED ASC");
		}

		@Override
		public void onContentChanged() {
			super.onContentChanged();
		}
		
		@Override
		public Cursor loadInBackground() {
			// Exclude the mailbox the first message currently lives in
			EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, mMessageIds[0]);
			// The selection is built here on every load from the current static ids, not in the
			// constructor. It keeps types below 64 that are visible, excludes the four listed
			// types, and drops the mailbox the first message belongs to.
			String selection = "accountKey = " + String.valueOf(mAccountId)+
					" AND type<64 AND flagVisible=1 AND type != 9 AND type != 5 AND type != 3 AND type != 4 AND _id != "+message.mMailboxKey;
			setSelection(selection);
			return super.loadInBackground();
		}
	}
	
	private class MailboxListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Loader id 300 from initLoader leads here. The loader reads the account and message
			// ids from the statics at load time.
			return new MailboxFragmentLoader(mContext, mAccountId, -1L);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
			// An empty result is ignored, so the list keeps its earlier cursor, or stays empty.
			// The swap is posted to a Handler on the thread that delivers the result.
			if (cursor.getCount() > 0) {
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						mMailboxAdapter.swapCursor(cursor);
					}
				});
				
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			
		}
	
	}
	
	private LoaderManager.LoaderCallbacks<Cursor> mMailboxLoaderCallback = new MailboxListLoaderCallback();
	
	/**
	 * Sets the statics and also puts the ids into the intent. onCreate reads them back from the
	 * intent, where a missing accountId becomes 0 and missing messageIds becomes null.
	 */
	public static void startMoveToActivity(Context fromContext, long accountId, long[] messageIds, int position, Handler handler) {
		mAccountId = accountId;
		mMessageIds = messageIds;
		Intent intent = new Intent(fromContext, MoveToActivity.class);
		intent.putExtra("accountId", accountId).putExtra("messageIds", messageIds);
		fromContext.startActivity(intent);
	}
	
	public void initViews() {
		mListview = (ListView) findViewById(R.id.moveto_list);
		mListview.setAdapter(mMailboxAdapter);
		mListview.setOnItemClickListener(this);
		// Starts loader 300, or reconnects to it if it already exists. Results arrive at
		// mMailboxLoaderCallback.
		getLoaderManager().initLoader(300, null, mMailboxLoaderCallback);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The intent's values replace whatever the statics held before the loader runs.
		mAccountId = getIntent().getLongExtra("accountId", 0);
		mMessageIds = getIntent().getLongArrayExtra("messageIds");
		setContentView(R.layout.activity_move_to);
		getActionBar().setIcon(R.drawable.actionbar_logo);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The adapter must exist before initViews attaches it to the list and starts the loader.
		mMailboxAdapter = new MailboxAdapter(mContext);
		initViews();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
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
	public static void startMoveToActivity(Context context, long accountId,
			long[] messageIds) {
		// Shorter overload that passes position 0 and a null handler.
		startMoveToActivity(context, accountId, messageIds, 0, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The target is the orgMailboxId of the tapped row. The whole static id array is moved
		// there, then the screen closes.
		long newId = mMailboxAdapter.getId(position);
		new SeedMailInterface().moveMessages(this, mMessageIds, newId);
		finish();
	}
}
