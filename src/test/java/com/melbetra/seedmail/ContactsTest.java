/*
 * Tests the contact list built from stored mails: the section adapter, search, rebuild counts,
 * picking contacts in MailContactsSectionActivity and opening a person's mails from MailActivity's
 * menu. Each test first rebuilds contacts with update_SDContacts_simple so they reflect the saved
 * mails. Where views fill in asynchronously, the tests idle the main looper or poll with
 * TestEnv.waitFor.
 */
package com.melbetra.seedmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.melbetra.seedmail.activity.MailContactsSectionActivity;
import com.melbetra.seedmail.activity.MailDetailActivity2;
import com.melbetra.seedmail.activity.PeopleDetailActivity2;
import com.melbetra.seedmail.adapter.MailContactsAdapter;
import com.melbetra.seedmail.provider.SeedMailContentProvider;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private Context mContext;
    private SeedMailContentProvider mProvider = SeedMailContentProvider.getInstance();

    private void saveMail(String subject, String from, String to) {
        EmailContent.Message m = new EmailContent.Message();
        m.mSubject = subject;
        m.mFrom = from;
        m.mTo = to;
        m.mAccountKey = 1;
        m.mMailboxKey = 1;
        m.save(mContext);
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The three mails give six addresses: ann, user@localhost, bob, carl, desk and alice, and
        // the counts below rely on exactly these.
        saveMail("Hello", "Ann Lee <ann@example.com>", "user@localhost");
        saveMail("Plans", "bob@example.com", "Carl Dunn <carl@example.com>, ann@example.com");
        saveMail("Desk", "1st Desk <desk@example.com>", "Alice Wu <alice@example.com>");
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.drain();
    }

    @Test
    public void contactsUnderLetterSections() {
        mProvider.update_SDContacts_simple(mContext); // the provider outlives each test's rows
        MailContactsAdapter adapter = new MailContactsAdapter(mContext);
        assertEquals(6, adapter.getCount());
        StringBuilder headers = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            headers.append((char) adapter.getHeaderId(i));
        }
        assertEquals("#AABCU", headers.toString());
        assertEquals(1, adapter.getSectionStart(2));
    }

    @Test
    public void searchContactsByNameOrAddressAndChangeCount() {
        mProvider.update_SDContacts_simple(mContext);
        // Search matches either part of a contact: lee hits the name Ann Lee, carl@ hits Carl
        // Dunn's address, and an empty query returns all six.
        assertEquals("Ann Lee", mProvider.searchContacts(mContext, "lee").get(0).getFileAs());
        assertEquals("Carl Dunn", mProvider.searchContacts(mContext, "carl@").get(0).getFileAs());
        assertEquals(6, mProvider.searchContacts(mContext, "").size());
        // The return value counts contacts changed by the rebuild, so an immediate second rebuild
        // with no new mail gives 0.
        assertEquals(0, mProvider.update_SDContacts_simple(mContext));
        saveMail("New", "Bob Stone <bob@example.com>", "eve@example.com");
        assertEquals(2, mProvider.update_SDContacts_simple(mContext)); // bob renamed, eve added
    }

    @Test
    public void pickTwoContactsReturnsThem() throws Exception {
        mProvider.update_SDContacts_simple(mContext);
        final Activity activity = Robolectric.buildActivity(MailContactsSectionActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // The list's adapter is filled asynchronously, so the test polls until rows are laid out
        // before counting.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() > 0;
            }
        });
        assertEquals(6, list.getCount());
        Bundle state = new Bundle();
        ((MailContactsSectionActivity) activity).onSaveInstanceState(state); // a rotation
        assertTrue(state.containsKey("android:viewHierarchyState"));
        // Positions 1 and 4 are Alice Wu and Carl Dunn in the sorted order; the result lists each
        // as the name followed directly by the bracketed address.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(1).isActivated());
        // The Done button is found by its label rather than an id, so changing that text breaks
        // this step.
        findByText(activity.getWindow().getDecorView(), "Done").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("Alice Wu<alice@example.com>", "Carl Dunn<carl@example.com>"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("contacts"));
    }

    @Test
    public void contactsMenuOpensPersonPageWithTheirMails() throws Exception {
        Account a = new Account();
        a.mEmailAddress = "user@localhost";
        a.mImapHost = "127.0.0.1";
        a.mImapPort = 1; // no server
        a.save(mContext);
        mProvider.update_SDContacts_simple(mContext);
        saveMail("New", "Dan Roe <dan@example.com>", "user@localhost"); // a sender since the last build
        Activity main = Robolectric.buildActivity(MailActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_contacts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListView contacts = (ListView) main.findViewById(R.id.list);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.getChildCount() > 2;
            }
        });
        shadowOf(contacts).performItemClick(2); // Ann Lee
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity people = Robolectric.buildActivity(PeopleDetailActivity2.class, intent).setup().get();
        ListView mails = (ListView) people.findViewById(R.id.people_mail_list);
        // Ann Lee appears in two saved mails, as sender of Hello and as a recipient of Plans, so
        // her page lists two.
        assertEquals(2, mails.getCount());
        shadowOf(mails).performItemClick(0);
        assertEquals(MailDetailActivity2.class.getName(),
                shadowOf(people).getNextStartedActivity().getComponent().getClassName());
    }

    private static View findByText(View v, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches;
        // the first match in depth-first child order wins, and null means none.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
