/*
 * Shows the messages of one mailbox as a list with date section headers, a pull-to-refresh bar, a
 * "load more" footer and a bottom bar for select-all and mark-all-as-read. onCreateView builds the
 * adapter and views. onActivityCreated then adds the footer, works out whether the account is EAS,
 * starts a refresh and calls startLoading. startLoading opens a cursor loader and starts a
 * 10-second timeout thread. onLoadFinished turns the cursor rows into MailListItems, adds a header
 * row before the first message of each date group, fills the adapter and sends
 * HANDLER_LOADFINISHED to the UI handler. The handler then redraws the list and updates the
 * footer. The section flags set during that load are read again by onItemClick to turn a list row
 * into a message position. The static adapterMaps lets other code reach the adapter by mailbox id.
 */
package com.melbetra.seedmail.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.zenlefen.email.Controller;
import com.zenlefen.email.MessageListContext;
import com.zenlefen.email.NotificationController;
import com.zenlefen.email.RefreshManager;
import com.zenlefen.email.service.SeedMailInterface;
import com.melbetra.seedmail.MailActivity;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.activity.SearchActivity;
import com.melbetra.seedmail.adapter.MailListAdapterBase;
import com.melbetra.seedmail.adapter.MailListAdapter_MultiChoice;
import com.melbetra.seedmail.adapter.MessagesAdapter;
import com.melbetra.seedmail.contents.MailListItem;
import com.melbetra.seedmail.provider.SDAccount;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.melbetra.seedmail.utils.MySharedPreferences;
import com.melbetra.seedmail.utils.Utils;
import com.melbetra.seedmail.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MailListFragmentTest extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        PullToRefreshLayout.OnRefreshListener {
    /**
     * Bundle key for the MessageListContext stored by newInstance and read lazily by
     * initializeArgCache.
     */
    private static final String ARG_LIST_CONTEXT = "listContext";
    private static final int LIST_FOOTER_MODE_NONE = 0;
    private static final int LIST_FOOTER_MODE_MORE = 1;
    /**
     * Record id given to the synthetic header rows (today, yesterday, earlier), so they can be
     * told apart from real messages.
     */
    public static final long SECTION_ITEM = -1L;
    /**
     * The "what" codes dispatched by handler below. They are sent either from the timeout thread
     * or from onLoadFinished.
     */
    private static final int HANDLE_SEARCH_RESULT = 0;
    private static final int HANDLER_REMOVE_MESSAGE = 2;
    private static final int HANDLER_LOADFINISHED = 3;
    private static final int HANDLER_LOAD_TIME_OUT = 4;
    /**
     * Used in two places, in milliseconds: as the sleep of the timeout thread, and as the window
     * in which an empty inbox result still keeps the loading view.
     */
    private static final long MAX_LOAD_WAIT_TIME = 10000;

    private static final int LOADER_ID_MESSAGES_LOADER = 1;

    /**
     * Created fresh in rebuildList on every onCreateView; every list, footer and click path goes
     * through it.
     */
    public MailListAdapter_MultiChoice mMailListAdapter;
    /**
     * Starts at LIST_FOOTER_MODE_NONE, so the first updateFooterView that computes MORE is the one
     * that actually adds the footer view.
     */
    private int mListFooterMode;
    private ListView mMailListView;

    /**
     * Copied from the cursor when its mailbox is found, and forced to false after each load of a
     * negative mailbox id. It gates onRefresh, the stale auto-refresh and non-EAS "load more".
     */
    private boolean mIsRefreshable;

    private View mListFooterProgress;
    private TextView mListFooterText;
    private ViewGroup mListFooterView;

    private MessageListContext mViewContext;

    private RefreshManager mRefreshManager;

    /**
     * Set by startLoading. onLoadFinished compares against it to decide whether an empty inbox is
     * still within the wait window.
     */
    private long mStartLoadTime;

    /**
     * Kept so doFooterClick can restart the same loader that startLoading initialised.
     */
    private LoaderManager lm;

    /**
     * Account colour seen at the last resume. A change detected in onResume triggers one adapter
     * redraw.
     */
    private int lastAccountColor = 0;
    /**
     * Static and shared by all instances, keyed by mailbox id. rebuildList and onResume both put
     * into it, so the fragment resumed last for a mailbox owns that entry.
     */
    public static HashMap<Long, MailListAdapterBase> adapterMaps = new HashMap<Long, MailListAdapterBase>();

    /**
     * Number of messages loaded for EAS accounts; grows with each "load more" click.
     */
    private int mMaxNum = 25;

    /**
     * The hosting activity, assigned first thing in onCreateView. Several calls cast it to
     * MailActivity.
     */
    private Activity mContext;

    /**
     * Set from a found cursor and cleared in onLoaderReset. determineFooterMode and onMessageOpen
     * read its type.
     */
    private Mailbox mMailbox;

    /**
     * Starts as true. It is replaced in onActivityCreated from the account, and again by every
     * found cursor. It decides the loader limit and how the footer and "load more" behave.
     */
    private boolean mIsEasAccount = true;

    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Tracks MessageOpenTask instances so onDestroy can cancel them all.
     */
    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    /**
     * Reset at the start of each non-empty load and set as each header row is inserted.
     * onItemClick later uses them to count how many headers sit above a clicked message.
     */
    private boolean hasTodaySection = false;
    private boolean hasYestodaySection = false;
    private boolean hasBeforeYestodaySection = false;

    private final RefreshListener mRefreshListener = new RefreshListener();


    /**
     * The only place the list context is put into the fragment arguments.
     */
    public static MailListFragmentTest newInstance(MessageListContext listContext) {
        MailListFragmentTest instance = new MailListFragmentTest();
        Bundle args = new Bundle();
        args.putParcelable(ARG_LIST_CONTEXT, listContext);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Reads the arguments only while mViewContext is null. A context given earlier through
     * setViewContext therefore wins over the arguments, and an instance with no arguments must
     * have had setViewContext called first.
     */
    private void initializeArgCache() {
        if (mViewContext == null) {
            final Bundle args = getArguments();
            mViewContext = args.getParcelable(ARG_LIST_CONTEXT);
        }
    }

    public MessageListContext getViewContext() {
        initializeArgCache();
        return mViewContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected is never called and the search action would not
        // reach this fragment.
        setHasOptionsMenu(true);
    }

    TextView tvSelectAll;
    TextView tvMarkAllAsRead;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first: the refresh manager, the adapter built in rebuildList and most later
        // calls use mContext.
        mContext = getActivity();
        mRefreshManager = RefreshManager.getInstance(mContext);
        mRefreshManager.refreshMailboxList(SDAccount.mCurrentAccountId);

        // Inflated without a parent; the fragment framework attaches the returned root itself.
        View rootView = inflater.inflate(R.layout.fragment_mail_list2, null);

        // The loading progress view, used as the list's empty view while messages may still
        // arrive. tvNoMessage is the final "no messages" text.
        emptyView = rootView.findViewById(R.id.loading_progress);
        tvNoMessage = (TextView) rootView.findViewById(R.id.wait_alert);
        mMailListView = (ListView) rootView.findViewById(R.id.list);
        mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pull_to_refresh_layout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        LinearLayout bottom_layout = (LinearLayout) rootView.findViewById(R.id.actionbar_bottom_layout);

        tvSelectAll = (TextView) bottom_layout.findViewById(R.id.mail_list_bottom_layout_select_all);
        tvMarkAllAsRead = (TextView) bottom_layout.findViewById(R.id.mail_list_bottom_layout_mark_all_as_read);

        tvSelectAll.setOnClickListener(this);
        tvMarkAllAsRead.setOnClickListener(this);

        // Must run after mMailListView is found, because rebuildList hands the list view to the
        // adapter. It also reads getViewContext, which fills mViewContext for onActivityCreated.
        rebuildList(bottom_layout, savedInstanceState);


        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // "load more" footer
        mListFooterView = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.message_list_item_footer, mMailListView, false);
        // Stops parent views, such as the pull-to-refresh container, from taking over touches that
        // start on the footer.
        mListFooterView.requestDisallowInterceptTouchEvent(true);
        mListFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFooterClick();
            }
        });

        // mViewContext is already set here because onCreateView runs first and reads it through
        // getViewContext in rebuildList.
        long currentAccountId = mViewContext.mAccountId;
        // The combined view has no account of its own; fall back to the default account
        if (currentAccountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
            currentAccountId = Account.getDefaultAccountId(mContext);
        }
        // Decides the initial EAS flag before startLoading, because onCreateLoader picks the row
        // limit from mIsEasAccount.
        Account account = Account.restoreAccountWithId(mContext, currentAccountId);
        mIsEasAccount = account.isEasAccount(mContext);

        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.showSyncStatusBar();
        }

        // A mailbox id of zero or below skips this refresh; only the loader below runs for it.
        if (getViewContext().getMailboxId() > 0) {
            mRefreshManager.refreshMessageList(SDAccount.mCurrentAccountId, getViewContext().getMailboxId(), false);
        }
        // Hides the sync status bar after 5 seconds, even if no refresh ever reports 100 percent
        // progress.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshLayout.onSyncFinished();
            }
        }, 5000);

        startLoading();
    }

    /**
     * The timeout always fires MAX_LOAD_WAIT_TIME after this call, whether or not a load has
     * finished by then. HANDLER_LOAD_TIME_OUT then picks between the list and the "no messages"
     * view from the current adapter row count.
     */
    private void startLoading() {
        mStartLoadTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(MAX_LOAD_WAIT_TIME);
                    handler.sendEmptyMessage(HANDLER_LOAD_TIME_OUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        lm = getLoaderManager();
        // The returned loader will be reused if one already exists
        lm.initLoader((int) getViewContext().getMailboxId() + 1, null, LOADER_CALLBACKS);
    }

    /**
     * Called from onLoadFinished right after mIsRefreshable is copied from the cursor. It starts a
     * non-user refresh only when the refresh manager says this mailbox is stale.
     */
    private void autoRefreshStaleMailbox() {
        if (!mIsRefreshable) {
            return;
        }
        if (mRefreshManager.isMailboxStale(getViewContext().getMailboxId())) {
            onRefresh(false);
        }
    }

    /**
     * The pull gesture always counts as a user request.
     */
    @Override
    public void onRefresh() {
        onRefresh(true);
    }

    /**
     * For a positive mailbox id, a refreshable mailbox first sends pending outgoing mail and then
     * refreshes the list. A non-refreshable one just closes the pull indicator after 1.5 s. For a
     * mailbox id of zero or below nothing happens here.
     */
    public void onRefresh(boolean userRequest) {
        if (getViewContext().getMailboxId() > 0) {
            if (mIsRefreshable) {
                Controller.getInstance(getActivity()).sendPendingMessages(SDAccount.mCurrentAccountId);
                mRefreshManager.refreshMessageList(SDAccount.mCurrentAccountId, getViewContext().getMailboxId(), userRequest);
            } else {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mPullToRefreshLayout.onSyncFinished();
                    }
                }, 1500);
            }
        }
    }

    /**
     * Scroll position saved in onPause and restored in onResume, so returning from an opened
     * message keeps the place in the list.
     */
    private Parcelable listState;

    @Override
    public void onResume() {
        super.onResume();
        if (listState != null) {
            mMailListView.onRestoreInstanceState(listState);
        }
        mResumed = true;
        // Puts this instance's adapter back into the shared map, replacing any entry another
        // instance added for the same mailbox.
        adapterMaps.put(getViewContext().getMailboxId(), mMailListAdapter);
        // Called with mResumed already true, so notifications for this account are suspended while
        // the list is visible.
        adjustMessageNotification(false);
        // Registered on every resume but unregistered only in onDestroy, so the listener keeps
        // getting updates while paused.
        mRefreshManager.registerListener(mRefreshListener);

        // Reads the colour preference off the UI thread. Only a change since the last resume posts
        // a redraw back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MySharedPreferences.init_SP_Instance(mContext, "account_color");
                int currentAccountColor = MySharedPreferences.get_Int(SDAccount.mCurrentAccountId + "", 0);
                if (lastAccountColor != currentAccountColor) {
                    lastAccountColor = currentAccountColor;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMailListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns MORE for a known mailbox whose type is not outbox, drafts or search, and NONE
     * otherwise, including while mMailbox is null.
     */
    private int determineFooterMode() {
        int result = 0;
        // Show the "load more" footer only for a known mailbox other than outbox, drafts and search.
        if (mMailbox != null
                && mMailbox.mType != Mailbox.TYPE_OUTBOX
                && mMailbox.mType != Mailbox.TYPE_DRAFTS
                && mMailbox.mType != Mailbox.TYPE_SEARCH) {
            result = LIST_FOOTER_MODE_MORE;
        }

        return result;
    }

    /**
     * When the mode is unchanged, only EAS accounts redraw the footer. Otherwise the footer view
     * is added or removed and then redrawn. The footer's child views are looked up only when the
     * footer is added, so updateListFooter must not run in MORE mode before that.
     */
    private void updateFooterView(boolean hasMore) {
        int mode = determineFooterMode();
        if (mListFooterMode == mode) {
            if (mIsEasAccount) {
                // the mode is not changed, but we still need to update the view
                updateListFooter(hasMore);
            }
            return;
        }

        mListFooterMode = mode;
        if (mListFooterMode != LIST_FOOTER_MODE_NONE) {
            mMailListView.addFooterView(mListFooterView);
            if (mMailListView.getAdapter() != null) {
                // Setting footer again requires resetting the adapter
                Parcelable listState = mMailListView.onSaveInstanceState();
                mMailListView.setAdapter(mMailListAdapter);
                mMailListView.onRestoreInstanceState(listState);
            }
            mListFooterProgress = mListFooterView.findViewById(R.id.progress);
            mListFooterText = (TextView) mListFooterView.findViewById(R.id.main_text);
        } else {
            mMailListView.removeFooterView(mListFooterView);
        }
        updateListFooter(hasMore);
    }

    /**
     * For non-EAS accounts the spinner follows the refresh manager. For EAS it follows hasMore,
     * which callers pass as true right after a "load more" click and false after a load. For
     * example, clicking the footer of an EAS inbox shows "loading" with a spinner until the
     * restarted load calls updateFooterView(false), which brings back the "load more" text.
     */
    private void updateListFooter(boolean hasMore) {
        if (mListFooterMode == LIST_FOOTER_MODE_NONE) {
            return;
        }
        int footerTextId = 0;
        switch (mListFooterMode) {
            case LIST_FOOTER_MODE_MORE:
                // Use progress wheel when load more messages
                final boolean isRefreshing;
                if (!mIsEasAccount) {
                    isRefreshing = mRefreshManager
                            .isMessageListRefreshing(getViewContext().getMailboxId());
                } else {
                    isRefreshing = hasMore;
                }
                if (isRefreshing) {
                    footerTextId = R.string.status_loading_messages;
                } else {
                    footerTextId = R.string.message_list_load_more_messages_action;
                }
                mListFooterProgress.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
                break;
            case LIST_FOOTER_MODE_NONE:
                // No footer visible. Nothing to update. This should never happen.
                break;
        }
        // Only MORE mode gets here, so footerTextId has been set to a real string id.
        mListFooterText.setText(footerTextId);
    }

    private boolean mResumed;

    @Override
    public void onPause() {
        // Saved before the view can be torn down, then restored in onResume.
        listState = mMailListView.onSaveInstanceState();
        mResumed = false;
        // mResumed is false by now, so notifications resume, and the last-seen message key is
        // updated first.
        adjustMessageNotification(true);
        super.onPause();
    }

    /**
     * Acts only for the all-inboxes id or a real positive mailbox. Suspension follows mResumed: on
     * while the list is visible, off after onPause.
     */
    private void adjustMessageNotification(boolean updateLastSeenKey) {
        long accountId = SDAccount.mCurrentAccountId;
        long mailboxId = getViewContext().getMailboxId();

        // All Inbox Threshold
        if (mailboxId == SeedMailContentProvider.MAILBOX_ALL_INBOXES || mailboxId > 0) {
            if (updateLastSeenKey) {
                Utility.updateLastSeenMessageKey(mContext, accountId);
            }
            NotificationController notifier = NotificationController.getInstance(mContext);
            notifier.suspendMessageNotification(this.mResumed, accountId);
        }
    }

    /**
     * Any status change redraws the footer with hasMore false. A progress of 100 closes the
     * pull-to-refresh indicator. Messaging errors are ignored.
     */
    private class RefreshListener implements RefreshManager.Listener {
        @Override
        public void onRefreshStatusChanged(long accountId, long mailboxId) {
            updateListFooter(false);
        }

        @Override
        public void onMessagingError(long accountId, long mailboxId, String message) {

        }

        @Override
        public void onRefreshStatusChanged(long accountId, long mailboxId, int progress) {
            if (progress == 100) {
                mPullToRefreshLayout.onSyncFinished();
            }
        }
    }

    private View emptyView;
    private TextView tvNoMessage;

    /**
     * Puts the loading progress back as the list's empty view, so an empty list shows a spinner
     * rather than the "no messages" text, then syncs the footer.
     */
    public void showMailList() {
        tvNoMessage.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        mMailListView.setVisibility(View.VISIBLE);
        mMailListView.setEmptyView(emptyView);

        updateFooterView(false);
    }

    /**
     * Shows the "no messages" text, detaches the empty view and removes the footer. Any exception
     * thrown while doing so is printed and ignored.
     */
    public void hideMailList() {
        try {
            tvNoMessage.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            mMailListView.setEmptyView(null);
            mMailListView.removeFooterView(mListFooterView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EAS: raises the row limit by 25 (25, then 50, then 75, and so on) and restarts the loader so
     * onCreateLoader reads the new limit. Other accounts ask the refresh manager to fetch more
     * from the server.
     */
    private void doFooterClick() {
        switch (mListFooterMode) {
            case LIST_FOOTER_MODE_MORE:
                if (mIsEasAccount) {
                    mMaxNum += 25;
                    lm.restartLoader((int) getViewContext().getMailboxId() + 1, null, LOADER_CALLBACKS);
                    updateListFooter(true);
                } else {
                    onLoadMoreMessages();
                }
                break;
            case LIST_FOOTER_MODE_NONE:
                break;
        }
    }

    /**
     * Does nothing for a non-refreshable mailbox, so the footer click then has no effect.
     */
    private void onLoadMoreMessages() {
        if (mIsRefreshable) {
            mRefreshManager.loadMoreMessages(SDAccount.mCurrentAccountId, getViewContext().getMailboxId());
        }
    }

    /**
     * Created during field initialisation, so it runs on the looper of the thread that builds the
     * fragment. The timeout thread, the colour thread and onLoadFinished all use it to reach the
     * views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLE_SEARCH_RESULT:
                    // arg1 holds the number of search hits; zero shows the "no messages" text
                    // instead of the empty view.
                    int resultCount = msg.arg1;
                    if (resultCount > 0) {
                        mMailListView.setEmptyView(emptyView);
                        tvNoMessage.setVisibility(View.INVISIBLE);
                    } else {
                        mMailListView.setEmptyView(null);
                        tvNoMessage.setVisibility(View.VISIBLE);
                    }
                    mMailListAdapter.notifyDataSetChanged();
                    mMailListView.setSelection(0);
                    break;
                case HANDLER_REMOVE_MESSAGE:

                    // arg1 is the adapter position to remove.
                    mMailListAdapter.remove(msg.arg1);
                    mMailListAdapter.notifyDataSetChanged();
                    break;
                case HANDLER_LOADFINISHED:
                    mMailListAdapter.notifyDataSetChanged();

                    // Negative mailbox ids are made non-refreshable after every load, overriding
                    // the value the cursor supplied.
                    if (getViewContext().getMailboxId() < 0) {
                        mIsRefreshable = false;
                    }
                    updateFooterView(false);
                    break;
                case HANDLER_LOAD_TIME_OUT:
                    // Runs regardless of earlier loads. More than one row shows the list. Zero or
                    // one row forces a user-level refresh and shows the "no messages" text.
                    if (mMailListAdapter.getCount() > 1) {
                        showMailList();
                    } else {
                        mRefreshManager.refreshMessageList(SDAccount.mCurrentAccountId, getViewContext().getMailboxId(), true);
                        hideMailList();
                    }
                    break;
            }
        }
    };

    /**
     * Loader callbacks for the message cursor. A load that returns rows is turned into
     * MailListItems on the UI thread, while the cursor is open, and handed to the adapter; the
     * adapter is redrawn only through the handler.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> LOADER_CALLBACKS = new LoaderManager.LoaderCallbacks<Cursor>() {

        /** Whether this is the first load for this adapter. */
        private boolean mIsFirstLoad;

        // The limit is mMaxNum for EAS accounts and 0 for others. Each new or restarted loader
        // marks the next delivery as a first load.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            MessageListContext listContext = getViewContext();
            mIsFirstLoad = true;
            return MessagesAdapter.createLoader(getActivity(), listContext,
                    0, mIsEasAccount ? mMaxNum : 0);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            // The cast holds only for cursors built by MessagesAdapter.createLoader, which
            // onCreateLoader uses.
            final MessagesAdapter.MessagesCursor cursor = (MessagesAdapter.MessagesCursor) c;

            long loadFinishedTime = System.currentTimeMillis();

            int num = cursor.getCount();
            // Mailbox, account kind and refreshability are taken from the cursor before any footer
            // or refresh decision below reads them.
            if (cursor.mIsFound) {
                mMailbox = cursor.mMailbox;
                mIsEasAccount = cursor.mIsEasAccount;
                mIsRefreshable = cursor.mIsRefreshable;

                autoRefreshStaleMailbox();
            }

            // An empty result in an inbox that arrives within MAX_LOAD_WAIT_TIME of
            // startLoading keeps the list with its progress empty view, since messages may still
            // arrive. Any other empty result clears the adapter and shows the no-message text.
            if (num <= 0) {
                mIsFirstLoad = false;
                // For example, an empty inbox 3 s after startLoading keeps the spinner, while the
                // same result 12 s after shows "no messages".
                if (cursor.mMailbox != null && cursor.mMailbox.mType == Mailbox.TYPE_INBOX && loadFinishedTime - mStartLoadTime < MAX_LOAD_WAIT_TIME) {
                    showMailList();
                } else {
                    mMailListAdapter.clear();
                    mMailListAdapter.notifyDataSetChanged();
                    hideMailList();
                }
            } else {
                showMailList();
                // run() is called directly, not posted, so all of the conversion happens
                // synchronously inside onLoadFinished on the loader's callback thread.
                new Runnable() {
                    @Override
                    public void run() {
                        hasTodaySection = false;
                        hasYestodaySection = false;
                        hasBeforeYestodaySection = false;
                        final List<MailListItem> localData = new ArrayList<MailListItem>();
                        // Read within onLoadFinished: the loader closes the cursor only when it
                        // delivers the next one, so every isClosed check passes.
                        if (!cursor.isClosed() && cursor.moveToFirst()) {
                            do {
                                if (!cursor.isClosed()) {
                                    MailListItem item = new MailListItem(mContext);
                                    if (!cursor.isClosed()) {
                                        // Columns are read by fixed index 0 to 11, so the order of
                                        // the loader's projection must match these reads.
                                        item.setRecord_id(cursor.getInt(0));
                                    }
                                    if (!cursor.isClosed()) {
                                        item.setDisplay_name(cursor.getString(1));
                                    }
                                    if (!cursor.isClosed()) {
                                        long timestamp = cursor.getLong(2);
                                        item.setTimestamp(timestamp);
                                        // The relative detail from getDateDetail is preferred; the
                                        // plain formatted timestamp is used only when it returns
                                        // null.
                                        String time = Utils.formatTimestamp(mContext, timestamp);
                                        String displayTime = Utils.getDateDetail(mContext, new Date(timestamp));
                                        if (displayTime == null) {
                                            displayTime = time;
                                        }
                                        item.setTime(displayTime);
                                    }

                                    // The group is chosen from the display text: text containing
                                    // ":" counts as today, text equal to the "yesterday" string
                                    // counts as yesterday, and anything else counts as earlier.
                                    // Each header is added at most once, just before the first
                                    // item of its group in cursor order. For example, rows 09:12,
                                    // 08:40, yesterday and an older date give TODAY, 09:12, 08:40,
                                    // YESTERDAY, the yesterday row, EARLIER, the older row.
                                    if (!hasTodaySection &&
                                            item.getTime().contains(":")) {
                                        MailListItem mailListItem = new MailListItem(mContext);
                                        mailListItem.setRecord_id(SECTION_ITEM);
                                        mailListItem.setDisplay_name(mContext.getString(R.string.date_today).toUpperCase());
                                        localData.add(mailListItem);
                                        hasTodaySection = true;
                                    } else if (!hasYestodaySection &&
                                            item.getTime().equalsIgnoreCase(mContext.getString(R.string.date_yestoday))) {
                                        MailListItem mailListItem = new MailListItem(mContext);
                                        mailListItem.setRecord_id(SECTION_ITEM);
                                        mailListItem.setDisplay_name(mContext.getString(R.string.date_yestoday).toUpperCase());
                                        localData.add(mailListItem);
                                        hasYestodaySection = true;
                                    } else if (!hasBeforeYestodaySection &&
                                            !item.getTime().contains(":") &&
                                            !item.getTime().equalsIgnoreCase(mContext.getString(R.string.date_yestoday))
                                            ) {
                                        MailListItem mailListItem = new MailListItem(mContext);
                                        mailListItem.setRecord_id(SECTION_ITEM);
                                        mailListItem.setDisplay_name(mContext.getString(R.string.date_before_yestday).toUpperCase());
                                        localData.add(mailListItem);
                                        hasBeforeYestodaySection = true;
                                    }

                                    if (!cursor.isClosed()) {
                                        item.setSubject(cursor.getString(3));
                                    }
                                    if (!cursor.isClosed()) {
                                        item.setFlag_read(cursor.getInt(4));
                                    }
                                    if (!cursor.isClosed()) {
                                        item.setFlag_favorite(cursor.getInt(5));
                                    }
                                    if (!cursor.isClosed()) {
                                        item.setFlag_attachment(cursor.getInt(6));
                                    }
                                    if (!cursor.isClosed()) {
                                        item.setMailbox_key(cursor.getInt(7));
                                    }
                                    if (!cursor.isClosed()) {
                                        item.setAccount_key(cursor.getInt(8));
                                    }
                                    if (!cursor.isClosed()) {
                                        item.setFrom_list(cursor.getString(9));
                                    }
                                    if (!cursor.isClosed()) {
                                        String snippet = cursor.getString(10);
                                        if (snippet != null) {
                                            // Keeps at most the first 50 characters and always
                                            // adds "...". A 120-character snippet becomes 50
                                            // characters plus "...", and "Hi" becomes "Hi...".
                                            item.setSnippet(snippet.substring(0, snippet.length() < 50 ? snippet.length() : 50) + "...");
                                        } else {
                                            item.setSnippet("");
                                        }
                                    }
                                    if (!cursor.isClosed()) {
                                        item.setFlags(cursor.getInt(11));
                                    }
                                    localData.add(item);
                                }
                            } while (!cursor.isClosed() && cursor.moveToNext());
                        }

                        // When the mailbox is gone, the UI controller handles it and the adapter
                        // keeps its old rows.
                        if (!cursor.mIsFound) {
                            ((MailActivity) mContext).mUIController.onMailboxNotFound(mIsFirstLoad);
                        } else {
                            // Replaces the adapter's contents in one go. The redraw and footer
                            // update happen when HANDLER_LOADFINISHED is handled.
                            mMailListAdapter.clear();
                            mMailListAdapter.addAll(localData);
                            mIsFirstLoad = false;
                            handler.sendEmptyMessage(HANDLER_LOADFINISHED);
                        }
                    }
                }.run();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mMailListAdapter.clear();
            mMailListAdapter.notifyDataSetChanged();
            mMailbox = null;
        }
    };

    /**
     * corectPosition turns the list row into the message's position by subtracting the header rows
     * above it, using the flags from the last load. For example, with TODAY and YESTERDAY headers
     * present, an earlier-dated row at list position 6 becomes 6 - 3 = 3, and a today row at
     * position 2 becomes 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MailListItem item = mMailListAdapter.getItem(position);
        String time = item.getTime();
        int corectPosition = position;
        if (time.contains(":")) {
            corectPosition--;
        } else {
            if (time.equalsIgnoreCase(mContext.getString(R.string.date_yestoday))) {
                if (hasTodaySection) {
                    corectPosition -= 2;
                } else {
                    corectPosition--;
                }
            } else {
                if (hasTodaySection) {
                    if (hasYestodaySection) {
                        corectPosition -= 3;
                    } else {
                        corectPosition -= 2;
                    }
                } else {
                    if (hasYestodaySection) {
                        corectPosition -= 2;
                    } else {
                        corectPosition--;
                    }
                }
            }
        }

        // The message is marked read in storage before it is opened, and the row is updated in
        // place so it redraws as read without a reload.
        new SeedMailInterface().setMessageRead(mContext, mMailListAdapter.getItem(position).getRecord_id(), true);
        onMessageOpen(mMailListAdapter.getItem(position).getMailbox_key(),
                mMailListAdapter.getItem(position).getRecord_id(), handler, corectPosition);
        mMailListAdapter.getItem(position).setFlag_read(1);
        mMailListAdapter.notifyDataSetChanged();
    }

    /**
     * When the message belongs to the mailbox on screen, the open type comes from mMailbox, which
     * a found load must have set. Otherwise the type is looked up in the background first.
     */
    private void onMessageOpen(long messageMailboxId, long messageId, Handler handler, int position) {
        if (getViewContext() != null && getViewContext().getMailboxId() == messageMailboxId) {
            int type = callbackTypeForMailboxType(mMailbox.mType);
            ((MailActivity) mContext).mUIController.onMessageOpen(messageId,
                    messageMailboxId, getViewContext().getMailboxId(), type, handler, position, SDAccount.mCurrentMailboxId);
        } else {
            // Cancels an earlier open task still pending in the tracker, so only the latest click
            // opens a message.
            new MessageOpenTask(messageMailboxId, messageId, position).cancelPreviousAndExecuteParallel();
        }
    }

    private class MessageOpenTask extends EmailAsyncTask<Void, Void, Integer> {
        private final long mMessageMailboxId;
        private final long mMessageId;
        private final int mPosition;

        public MessageOpenTask(long messageMailboxId, long messageId, int position) {
            super(mTaskTracker);
            mMessageMailboxId = messageMailboxId;
            mMessageId = messageId;
            mPosition = position;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Looked up from the database off the UI thread, then mapped to the open type.
            final int mailboxType = Mailbox.getMailboxType(mContext, mMessageMailboxId);
            return callbackTypeForMailboxType(mailboxType);
        }

        @Override
        protected void onSuccess(Integer callbackType) {
            // A null result skips opening the message.
            if (callbackType != null) {
                ((MailActivity) mContext).mUIController.onMessageOpen(mMessageId,
                        mMessageMailboxId, getViewContext().getMailboxId(),
                        callbackType, handler, mPosition, SDAccount.mCurrentMailboxId);
            }
        }
    }


    // Maps a mailbox type to the message open type passed to the UI controller.
    private int callbackTypeForMailboxType(int mailboxType) {
        final int type;
        // For example, drafts give 1, trash gives 2, and an inbox or any other type gives 0.
        switch (mailboxType) {
            case Mailbox.TYPE_DRAFTS:
                type = 1;
                break;
            case Mailbox.TYPE_TRASH:
                type = 2;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * Starts with an empty item list; rows arrive only through onLoadFinished. savedInstanceState
     * lets the adapter restore the state it wrote in onSaveInstanceState. Item clicks reach
     * onItemClick through the adapter rather than through the list view.
     */
    private void rebuildList(LinearLayout bottom_layout, Bundle savedInstanceState) {
        mMailListAdapter = new MailListAdapter_MultiChoice(mContext, getViewContext(), bottom_layout, savedInstanceState, new ArrayList<MailListItem>());
        adapterMaps.put(getViewContext().getMailboxId(), mMailListAdapter);
        mMailListAdapter.setOnItemClickListener(this);
        mMailListAdapter.setAdapterView(mMailListView);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the adapter's own state is written here; rebuildList hands it back on re-creation.
        mMailListAdapter.save(outState);
    }

    @Override
    public void onClick(View v) {
        // Select-all toggles the adapter's selection. Mark-all-as-read writes each message to
        // storage and to its item, then leaves action mode and redraws once.
        switch (v.getId()) {
            case R.id.mail_list_bottom_layout_select_all:
                mMailListAdapter.toggle();
                break;
            case R.id.mail_list_bottom_layout_mark_all_as_read:
                for (int position = 0; position < mMailListAdapter.getMailCount(); position++) {
                    new SeedMailInterface().setMessageRead(mContext, mMailListAdapter.getMailItem(position).getRecord_id(), true);
                    mMailListAdapter.getMailItem(position).setFlag_read(1);
                }
                mMailListAdapter.finishActionMode();
                mMailListAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Setting this before the first getViewContext call means the fragment arguments are never
     * read.
     */
    public void setViewContext(MessageListContext viewContext) {
        this.mViewContext = viewContext;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The current list context goes to the search screen under the "viewContext" extra.
            case R.id.action_search:
                Intent intent = new Intent(mContext, SearchActivity.class);
                intent.putExtra("viewContext", getViewContext());
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancels pending open tasks and stops refresh callbacks before the views they touch go
        // away.
        mTaskTracker.cancelAll();
        mRefreshManager.unregisterListener(mRefreshListener);
        mPullToRefreshLayout.releaseHintText();
        super.onDestroy();
    }
}
