/*
 * Checks the search screen over a local content store. Mail is saved in two mailboxes of one
 * account, plus one mail under another account. Typing into the action bar query field narrows the
 * result list, the clear button empties it, and tapping a result opens the mail detail screen.
 */
package com.melbetra.seedmail.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.fragment.MailListFragmentTest;
import com.zenlefen.email.MessageListContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import com.melbetra.seedmail.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * save fills in mId, so the returned id can key mailboxes and messages.
     */
    private long save(EmailContent content) {
        content.save(mContext);
        return content.mId;
    }

    private long mailbox(long accountId, String name, int type) {
        Mailbox box = new Mailbox();
        box.mDisplayName = name;
        box.mAccountKey = accountId;
        box.mType = type;
        return save(box);
    }

    private long mail(long accountId, long mailboxId, String subject, String from, long time) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = accountId;
        m.mMailboxKey = mailboxId;
        m.mSubject = subject;
        m.mFrom = from;
        m.mSnippet = "";
        m.mTimeStamp = time;
        return save(m);
    }

    @Test
    public void searchListsNarrowsClearsAndOpens() throws Exception {
        Account account = new Account();
        account.mEmailAddress = "me@example.com";
        long accountId = save(account);
        long inbox = mailbox(accountId, "Inbox", Mailbox.TYPE_INBOX);
        long work = mailbox(accountId, "Work", Mailbox.TYPE_MAIL);
        // With the query budget, three mails match: Budget draft by subject, Lunch by its budget@
        // sender, and Old budget in Work. Holiday doesn't match, so matching covers subject and
        // sender and ignores case.
        mail(accountId, inbox, "Budget draft", "ann@example.com", 3000);
        mail(accountId, inbox, "Lunch", "budget@example.com", 2000);
        final long other = mail(accountId, work, "Old budget", "bob@example.com", 1000);
        mail(accountId, inbox, "Holiday", "carl@example.com", 4000);
        Account other2 = new Account();
        // Reuses the inbox id but with the second account's key. The count of 3 therefore shows
        // the search is limited to accountId.
        mail(save(other2), inbox, "Budget elsewhere", "dan@example.com", 5000);

        Intent intent = new Intent(mContext, SearchActivity.class)
                .putExtra("viewContext", new MessageListContext(accountId, inbox));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The query field sits in the action bar's custom view, not in the activity layout.
        EditText query = (EditText) activity.getActionBar().getCustomView().findViewById(R.id.action_search_result);
        ListView results = (ListView) activity.findViewById(R.id.result_list);

        query.setText("budget");
        assertEquals(3, results.getCount());
        query.setText("budget d");
        assertEquals(1, results.getCount());
        activity.getActionBar().getCustomView().findViewById(R.id.btn_search_clear).performClick();
        assertEquals("", query.getText().toString());
        // After clearing, an empty query lists nothing rather than all mail.
        assertEquals(0, results.getCount());

        // The mail in another folder opens after its mailbox type is looked up.
        query.setText("budget");
        // Position 2 is Old budget, because results run newest first: 3000, 2000, 1000.
        results.performItemClick(null, 2, 2);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        assertEquals(MailDetailActivity2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The adapter kept under key -9 must hold the Work mail at the clicked position.
        assertEquals(other, MailListFragmentTest.adapterMaps.get(-9L).getMailItem(2).getRecord_id());
    }
}
