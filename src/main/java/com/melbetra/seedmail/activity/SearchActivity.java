/*
 * Searches mail as the user types in an action bar text field and lists the results, then opens a
 * tapped result through a UI controller chosen for one- or two-pane layouts. Each text change runs
 * a synchronous provider search whose results replace the contents of mData, the same list the
 * adapter renders. On a tap, the item's mailbox type is found and mapped to a callback type for
 * the controller; when the item's mailbox differs from the list context's, a tracked background
 * task reads the type instead. While the activity lives, its adapter is published in a shared
 * static map, and onDestroy removes it.
 */
package com.melbetra.seedmail.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.zenlefen.email.MessageListContext;
import com.zenlefen.email.activity.UIControllerBase;
import com.zenlefen.email.activity.UIControllerOnePane;
import com.zenlefen.email.activity.UIControllerSearchTwoPane;
import com.zenlefen.email.activity.UIControllerTwoPane;
import com.zenlefen.email.activity.UiUtilities;
import com.flurry.android.FlurryAgent;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.adapter.ContactRelationMailAdapter;
import com.melbetra.seedmail.contents.MailListItem;
import com.melbetra.seedmail.fragment.MailListFragmentTest;
import com.melbetra.seedmail.provider.MailBox;
import com.melbetra.seedmail.provider.SeedMailContentProvider;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements TextWatcher,
		android.view.View.OnClickListener, OnItemClickListener {
	private ActionBar mActionBar;
	private EditText mSearchView;
	private ImageButton mBtnClear;
	private MessageListContext mViewContext;
	private ContactRelationMailAdapter mMailListAdapter;
	/**
	 * Shared by reference with mMailListAdapter, so clearing or filling it here changes what the
	 * list shows once notifyDataSetChanged is called.
	 */
	private List<MailListItem> mData = new ArrayList<MailListItem>();
	private ListView mSearchResultListView;
	public UIControllerBase mUIController;
	private static final int HANDLE_SEARCH_RESULT = 0;
	/**
	 * Holds every MessageOpenTask started here so onDestroy can cancel them together.
	 */
	private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: mUIController stays null until this call, and the next line uses it.
		initUIController();
		mViewContext = getIntent().getParcelableExtra("viewContext");
		mUIController.setListContext(mViewContext);
		mMailListAdapter = new ContactRelationMailAdapter(SearchActivity.this,
				mData);
		// search results are registered under the key -9
		MailListFragmentTest.adapterMaps.put(-9L, mMailListAdapter);
		mActionBar = getActionBar();
		// The content view must be set before findViewById can find result_list.
		setContentView(R.layout.mail_search_result);

		mSearchResultListView = (ListView) findViewById(R.id.result_list);
		mSearchResultListView.setAdapter(mMailListAdapter);
		mSearchResultListView.setOnItemClickListener(SearchActivity.this);

		// actionbar init
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_bg));
		// Inflated without a parent because the action bar hosts it as its custom view, holding
		// both the search field and the clear button.
		View v = getLayoutInflater().inflate(
				R.layout.actionbar_search_view, null);
		mSearchView = (EditText) v
				.findViewById(R.id.action_search_result);
		mSearchView.setHint(R.string.search_hint);
		mBtnClear = (ImageButton) v
				.findViewById(R.id.btn_search_clear);
		mActionBar.setCustomView(v);
		mActionBar.setIcon(getResources().getDrawable(
				R.drawable.ic_actionbar_search));
		mSearchView.addTextChangedListener(this);
		mBtnClear.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		mTaskTracker.cancelAll();
		// The static map would otherwise keep the adapter, and through it this activity's context,
		// after the activity is gone.
		MailListFragmentTest.adapterMaps.remove(-9L);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes the search screen; the event is still passed to the superclass.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Reads and trims the whole field rather than using s, so a query of only spaces counts as
		// empty and hides the clear button. The search still runs for an empty query, and whatever
		// the provider returns for it is shown.
		String queryString = mSearchView.getText().toString().trim();
		if (queryString == null || queryString.isEmpty()) {
			mBtnClear.setVisibility(View.INVISIBLE);
		} else {
			mBtnClear.setVisibility(View.VISIBLE);
		}
		List<MailListItem> searchResult = SeedMailContentProvider.getInstance()
				.searchMail(this, mViewContext, queryString);
		// A null result empties the list rather than keeping the previous hits.
		if (searchResult != null) {
			mData.clear();
			mData.addAll(searchResult);
		} else {
			mData.clear();
		}
		mMailListAdapter.notifyDataSetChanged();
		// Scrolls back to the first hit so each new query starts at the top.
		mSearchResultListView.setSelection(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search_clear:
			if (mSearchView.getText().toString() != null) {
				// Setting empty text fires afterTextChanged, which hides this button and reruns
				// the search with an empty query.
				mSearchView.setText("");
			}
		}
	}

	/**
	 * Refreshes the list and scrolls to the top when a HANDLE_SEARCH_RESULT message arrives; it is
	 * handed to the UI controller with each opened message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_SEARCH_RESULT:
				mMailListAdapter.notifyDataSetChanged();
				mSearchResultListView.setSelection(0);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MailListItem item = mMailListAdapter.getItem(position);
		List<MailBox> mailboxList = SeedMailContentProvider.getInstance()
				.getMailBoxlist(SearchActivity.this,
						mViewContext.mAccountId);
		// Stays 0 when no mailbox in the account matches the item's mailbox key; if several match,
		// the last one wins.
		int mailBoxType = 0;
		if (mailboxList != null) {
			for (MailBox mailBox : mailboxList) {
				if (mailBox.getId() == item.getMailbox_key()) {
					mailBoxType = mailBox.getType();
				}
			}
			// Nothing opens when the provider returns no mailbox list.
			onMessageOpen(item.getMailbox_key(), item.getRecord_id(), handler,
					position, mailBoxType);
		}
	}

	/**
	 * Opens a message. If it is in the current list's mailbox it is opened
	 * directly; otherwise the mailbox type is looked up in the background
	 * first.
	 * 
	 * @param messageMailboxId
	 *            the ID of the mailbox that contains the message
	 * @param messageId
	 *            message to open
	 * @param handler
	 *            the handler to call to show next/previous pages
	 * @param mailBoxType
	 *            The type of the mailbox with that folder
	 */
	private void onMessageOpen(long messageMailboxId, long messageId,
			Handler handler, int position, int mailBoxType) {
		// Example: while viewing mailbox 5, tapping a result from mailbox 5 opens at once with the
		// type found in onItemClick; a result from mailbox 7 goes to MessageOpenTask, which
		// ignores mailBoxType and reads the type itself.
		if (mViewContext != null
				&& mViewContext.getMailboxId() == messageMailboxId) {
			// The trailing -9L is the same key the adapter was registered under in onCreate.
			mUIController.onMessageOpen(messageId, messageMailboxId,
					mViewContext.getMailboxId(),
					callbackTypeForMailboxType(mailBoxType), handler, position,
					-9L);
		} else {
			new MessageOpenTask(messageMailboxId, messageId, position)
					.cancelPreviousAndExecuteParallel();
		}
	}

	/**
	 * Looks up the message's mailbox type off the UI thread and then opens the message; it is
	 * registered with mTaskTracker so it is cancelled along with the activity.
	 */
	private class MessageOpenTask extends
			EmailAsyncTask<Void, Void, Integer> {

		private final long mMessageMailboxId;
		private final long mMessageId;
		private final int mPosition;

		public MessageOpenTask(long messageMailboxId, long messageId,
				int position) {
			super(mTaskTracker);
			mMessageMailboxId = messageMailboxId;
			mMessageId = messageId;
			mPosition = position;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			return callbackTypeForMailboxType(Mailbox.getMailboxType(
					SearchActivity.this, mMessageMailboxId));
		}

		@Override
		protected void onSuccess(Integer callbackType) {
			// On a result it opens the message, using the current list context's mailbox as the
			// list mailbox.
			if (callbackType == null) {
				return;
			}
			mUIController.onMessageOpen(mMessageId, mMessageMailboxId,
					mViewContext.getMailboxId(), callbackType, handler,
					mPosition, -9L);
		}

	}

	/**
	 * Maps a mailbox type to the callback type passed to the UI controller.
	 * 
	 * @param mailboxType
	 *            The type of the mailbox
	 * @return 1 for drafts, 2 for trash, otherwise 0.
	 */
	private int callbackTypeForMailboxType(int mailboxType) {
		// Example: TYPE_TRASH gives 2; an inbox or any other type falls through to 0.
		int retVal = 0;
		switch (mailboxType) {
		case Mailbox.TYPE_DRAFTS:
			retVal = 1;
			break;
		case Mailbox.TYPE_TRASH:
			retVal = 2;
			break;
		}
		return retVal;
	}

	private void initUIController() {
		// On two-pane screens the search-specific controller is used only for an ACTION_SEARCH
		// intent when two-pane search results are not shown, and the plain two-pane controller
		// otherwise; narrow screens get the one-pane controller.
		if (UiUtilities.useTwoPane(this)) {
			if (getIntent().getAction() != null
					&& (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
					&& !UiUtilities.showTwoPaneSearchResults(this)) {
				mUIController = new UIControllerSearchTwoPane(this);
			} else {
				mUIController = new UIControllerTwoPane(this);
			}
		} else {
			mUIController = new UIControllerOnePane(this);
		}
	}

	@Override
	protected void onStart() {
		// The analytics session opened here is closed in onStop, so each visible period forms one
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
