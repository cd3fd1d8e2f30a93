/*
 * Tests the mail list fragment inside MailActivity: date sections, opening a mail, multi-select
 * marking read, and the empty-inbox text. setUp creates one account that reaches no server and an
 * empty inbox. Tests save mails with chosen timestamps, then call start, which polls until the
 * adapter holds the expected row count including section rows, and then act on the list and its
 * adapter.
 */
package com.melbetra.seedmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.activity.MailDetailActivity2;
import com.melbetra.seedmail.adapter.MailListAdapter_MultiChoice;
import com.melbetra.seedmail.contents.MailListItem;
import com.melbetra.seedmail.fragment.MailListFragmentTest;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MailListTest {
    /**
     * A long, so sums with epoch millisecond times stay long.
     */
    private static final long HOUR = 3600 * 1000L;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Account mAccount;
    private long mInboxId;
    private ActivityController<MailActivity> mController;
    private MailActivity mActivity;
    private MailListFragmentTest mFragment;

    /** An account on no server with an empty inbox. */
    @Before
    public void setUp() {
        mAccount = new Account();
        mAccount.mEmailAddress = mAccount.mDisplayName = "me@example.com";
        mAccount.mImapHost = "127.0.0.1";
        mAccount.mImapPort = 1;
        mAccount.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = inbox.mServerId = "INBOX";
        inbox.mAccountKey = mAccount.mId;
        inbox.save(mContext);
        mInboxId = inbox.mId;
    }

    /** Today, yesterday and three mails of a week ago, saved out of order. */
    private void saveMails() {
        Calendar midnight = Calendar.getInstance();
        // Only hour and minute are reset, so today is midnight plus the current seconds and
        // milliseconds; each mail still falls on its intended day.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long today = midnight.getTimeInMillis();
        long weekAgo = today - 7 * 24 * HOUR;
        // Earlier 1, three hours after the week-ago midnight, is the newest of the old mails and
        // Earlier 3, at one hour, the oldest, which fixes their expected order.
        mail("Earlier 3", weekAgo + HOUR);
        mail("Today", today + HOUR / 60);
        mail("Earlier 1", weekAgo + 3 * HOUR);
        // Twelve hours before today's midnight is noon yesterday.
        mail("Yesterday", today - 12 * HOUR);
        mail("Earlier 2", weekAgo + 2 * HOUR);
    }

    private void mail(String subject, long time) {
        EmailContent.Message m = new EmailContent.Message();
        m.mSubject = subject;
        m.mDisplayName = "Bob";
        m.mFrom = "Bob <bob@example.com>";
        m.mTimeStamp = time;
        m.mAccountKey = mAccount.mId;
        m.mMailboxKey = mInboxId;
        m.save(mContext);
    }

    /** Opens the account's inbox list and waits for it to hold that many rows. */
    private void start(final int rows) throws Exception {
        mController = Robolectric.buildActivity(MailActivity.class,
                MailActivity.createOpenAccountIntent(mContext, mAccount.mId)).setup();
        mActivity = mController.get();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                mFragment = (MailListFragmentTest) mActivity.getFragmentManager().findFragmentById(R.id.content_frame);
                return mFragment != null && mFragment.mMailListAdapter.getCount() == rows;
            }
        });
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(R.id.list);
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.drain();
    }

    @Test
    public void sectionsNewestFirstAndTapOpensThatMail() throws Exception {
        saveMails();
        // Five mails plus the TODAY, YESTERDAY and EARLIER section rows make eight.
        start(8);
        final MailListAdapter_MultiChoice adapter = mFragment.mMailListAdapter;
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Section rows carry the record id SECTION_ITEM and keep their header text in the
            // display name.
            MailListItem item = adapter.getItem(i);
            rows.append(item.getRecord_id() == MailListFragmentTest.SECTION_ITEM ? item.getDisplay_name()
                    : item.getSubject()).append(',');
        }
        assertEquals("TODAY,Today,YESTERDAY,Yesterday,EARLIER,Earlier 1,Earlier 2,Earlier 3,", rows.toString());
        assertEquals("EARLIER", ((TextView) adapter.getView(4, null, list())).getText().toString());
        // getMailCount leaves out the three section rows.
        assertEquals(5, adapter.getMailCount());

        // A mail opened from the notification, a new mail, then back in the list.
        mController.pause();
        // getMailItem indexes mails only, so item 0 is the Today mail.
        final MailDetailActivity2 fromNotification = Robolectric.buildActivity(MailDetailActivity2.class,
                MailDetailActivity2.createMailDetailActivityFromNotification(mContext, mAccount.mId, mInboxId,
                        adapter.getMailItem(0).getRecord_id())).setup().get();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fromNotification.mViewPager.getAdapter() != null;
            }
        });
        // Saved while the list's activity is paused, so the list must pick it up after resume.
        mail("Newest", System.currentTimeMillis());
        mController.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's reload
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 9;
            }
        });
        // After the reload the rows are TODAY, Newest, Today, YESTERDAY, Yesterday, EARLIER,
        // Earlier 1, so position 6 is Earlier 1. Among mails alone it is index 3, the page the
        // detail pager must open.
        list().performItemClick(null, 6, 6);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        MailDetailActivity2 detail = Robolectric.buildActivity(MailDetailActivity2.class, intent).setup().get();
        int index = detail.mViewPager.getCurrentItem();
        assertEquals(3, index);
        // The static adapterMaps entry for the inbox must yield the same mail at the pager's
        // index.
        assertEquals("Earlier 1", MailListFragmentTest.adapterMaps.get(mInboxId).getMailItem(index).getSubject());

        adapter.clear();
        adapter.addAll(Arrays.asList(new MailListItem(mContext)));
        assertEquals("Earlier 3", adapter.getItem(8).getSubject()); // shown until notified
        adapter.notifyDataSetChanged();
        // After notifying, only the single blank item remains.
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void longPressSelectAllMarksAllRead() throws Exception {
        saveMails();
        start(8);
        View bottomBar = mActivity.findViewById(R.id.actionbar_bottom_layout);
        ListView list = list();
        // A long press on row 3, the Yesterday mail, enters selection mode: the bottom bar shows
        // and mail rows such as row 1, the Today mail, get an unchecked checkbox.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        CheckBox box = (CheckBox) mFragment.mMailListAdapter.getView(1, null, list).findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(!box.isChecked());

        mActivity.findViewById(R.id.mail_list_bottom_layout_select_all).performClick();
        box = (CheckBox) mFragment.mMailListAdapter.getView(1, null, list).findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        // Marking read must leave selection mode, hiding the bottom bar, and change both the
        // adapter's items and the stored rows.
        mActivity.findViewById(R.id.mail_list_bottom_layout_mark_all_as_read).performClick();
        for (int i = 0; i < mFragment.mMailListAdapter.getMailCount(); i++) {
            assertEquals(1, mFragment.mMailListAdapter.getMailItem(i).getFlag_read()); // the rows shown
        }
        assertEquals(View.GONE, bottomBar.getVisibility());
        // No selection is given, so the query expects exactly the five saved mails, all read.
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI, new String[] {"flagRead"},
                null, null, null);
        assertEquals(5, c.getCount());
        while (c.moveToNext()) {
            assertEquals(1, c.getInt(0));
        }
        c.close();
    }

    @Test
    public void emptyInboxShowsNoMessageTextAfterTheWait() throws Exception {
        start(0);
        final View noMessage = mActivity.findViewById(R.id.wait_alert);
        // The empty text starts hidden and is expected to appear only after a wait, not as soon as
        // the list loads empty.
        assertEquals(View.GONE, noMessage.getVisibility());
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return noMessage.getVisibility() == View.VISIBLE;
            }
        });
    }
}
