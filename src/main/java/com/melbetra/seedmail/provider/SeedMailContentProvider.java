/*
 * A single shared instance serves mail, mailbox, contact and profile reads. Mail lists and
 * searches build a selection and pass it to queryMail, which maps MAIL_PROJECTION columns by index
 * onto MailListItem. Contacts are cached in mContacts: update_SDContacts_simple rebuilds the cache
 * from every mail's addresses, and searchContacts builds it on first use. Both are synchronized on
 * the instance. Profiles and icons are fetched over HTTP through GetInternetData from Constants
 * URLs and come back as null when the request fails.
 */
package com.melbetra.seedmail.provider;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.contents.MailListItem;
import com.melbetra.seedmail.utils.Constants;
import com.melbetra.seedmail.utils.GetInternetData;
import com.melbetra.seedmail.utils.UserInfoJsonParser2;
import com.zenlefen.email.MessageListContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the app's mail, contacts and profiles for the screens: mail from EmailProvider, contacts
 * from the addresses in mail, profiles from the profile server.
 */
public class SeedMailContentProvider {
    /** The mail list's columns, in the order the list reads them. */
    public static final String[] MAIL_PROJECTION = {"_id", "displayName", "timeStamp", "subject", "flagRead",
            "flagFavorite", "flagAttachment", "mailboxKey", "accountKey", "fromList", "snippet", "flags"};
    /** The mailbox id that stands for every inbox. */
    public static final long MAILBOX_ALL_INBOXES = -2L;

    private static SeedMailContentProvider sInstance;
    /**
     * Null until the first rebuild; after that the whole list is replaced at once, never edited in
     * place.
     */
    private List<SDContacts> mContacts;

    public static synchronized SeedMailContentProvider getInstance() {
        if (sInstance == null) {
            sInstance = new SeedMailContentProvider();
        }
        return sInstance;
    }

    /** The selection of a mailbox's mails; -2 takes every inbox. */
    public static String mailboxSelection(long mailboxId) {
        // e.g. 7 gives "mailboxKey=7", and -2 gives the subquery over mailboxes of type 0.
        return mailboxId == MAILBOX_ALL_INBOXES ? "mailboxKey IN (SELECT _id FROM Mailbox WHERE type=0)"
                : "mailboxKey=" + mailboxId;
    }

    public List<MailListItem> getMailList(Context context, long mailboxId) {
        return queryMail(context, mailboxSelection(mailboxId), null);
    }

    /** The account's mails whose subject, addresses or snippet hold the text; "" finds nothing. */
    public List<MailListItem> searchMail(Context context, MessageListContext listContext, String query) {
        // Empty or null text returns a new empty list without querying.
        if (query == null || query.isEmpty()) {
            return new ArrayList<MailListItem>();
        }
        // Wrapping the text in % makes "abc" match any column value that contains abc.
        String like = "%" + query + "%";
        String selection = "(subject LIKE ? OR fromList LIKE ? OR toList LIKE ? OR snippet LIKE ?)";
        // The combined view searches every account, so no accountKey condition is added.
        if (listContext.mAccountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
            return queryMail(context, selection, new String[] {like, like, like, like});
        }
        return queryMail(context, selection + " AND accountKey=?",
                new String[] {like, like, like, like, String.valueOf(listContext.mAccountId)});
    }

    private List<MailListItem> queryMail(Context context, String selection, String[] args) {
        List<MailListItem> list = new ArrayList<MailListItem>();
        // Sorting by timeStamp DESC puts the newest mail first, the same order the loader uses.
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI, MAIL_PROJECTION,
                selection, args, "timeStamp DESC");
        try {
            while (c.moveToNext()) {
                MailListItem item = new MailListItem(context);
                // Indexes 0 to 11 follow MAIL_PROJECTION, so reordering that array means changing
                // these lines too.
                item.setRecord_id(c.getLong(0));
                item.setDisplay_name(c.getString(1));
                item.setTimestamp(c.getLong(2));
                item.setSubject(c.getString(3));
                item.setFlag_read(c.getInt(4));
                item.setFlag_favorite(c.getInt(5));
                item.setFlag_attachment(c.getInt(6));
                item.setMailbox_key(c.getLong(7));
                item.setAccount_key(c.getLong(8));
                item.setFrom_list(c.getString(9));
                item.setSnippet(c.getString(10));
                item.setFlags(c.getInt(11));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List<MailBox> getMailBoxlist(Context context, long accountId) {
        List<MailBox> list = new ArrayList<MailBox>();
        // In the combined view the selection and arguments are both null, which returns every
        // mailbox.
        Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI, new String[] {"_id", "type"},
                accountId == Account.ACCOUNT_ID_COMBINED_VIEW ? null : "accountKey=?",
                accountId == Account.ACCOUNT_ID_COMBINED_VIEW ? null : new String[] {String.valueOf(accountId)}, null);
        try {
            while (c.moveToNext()) {
                list.add(new MailBox(c.getLong(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Rebuilds the contacts from the addresses in mail, one per address, named by the name mail
     * gives it. Returns how many contacts were added, dropped or renamed.
     */
    public synchronized int update_SDContacts_simple(Context context) {
        // A LinkedHashMap keeps addresses in first-seen order, and that order sets the contacts'
        // ids.
        Map<String, String> names = new LinkedHashMap<String, String>();
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"fromList", "toList"}, null, null, null);
        try {
            while (c.moveToNext()) {
                // Column 0 is fromList and column 1 is toList, so both senders and recipients
                // become contacts.
                for (int column = 0; column < 2; column++) {
                    for (Address address : Address.unpack(c.getString(column))) {
                        // The key is lowercased, so "A@x" and "a@x" merge into one contact.
                        String email = address.getAddress().toLowerCase(Locale.US);
                        String personal = address.getPersonal();
                        // A non-empty personal name always replaces the stored one; the bare
                        // address is stored only when nothing is stored yet. e.g. "a@x" then "Ann
                        // <a@x>" gives Ann, and "Ann <a@x>" then "a@x" also keeps Ann.
                        if (personal != null && !personal.isEmpty()) {
                            names.put(email, personal);
                        } else if (!names.containsKey(email)) {
                            names.put(email, address.getAddress());
                        }
                    }
                }
            }
        } finally {
            c.close();
        }
        Map<String, String> old = new LinkedHashMap<String, String>();
        if (mContacts != null) {
            for (SDContacts contact : mContacts) {
                old.put(contact.getEmails().get(0).email, contact.getFileAs());
            }
        }
        int changed = 0;
        List<SDContacts> contacts = new ArrayList<SDContacts>();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            // remove returns null for a new address, so the comparison fails and it counts as a
            // change. Whatever is left in old afterwards was dropped. e.g. old {a:Ann, b:Bob} and
            // new {a:Ann, c:Cy} count c once and b once, giving 2.
            if (!entry.getValue().equals(old.remove(entry.getKey()))) {
                changed++;
            }
            // Ids are assigned in first-seen order before the sort, so they do not follow the
            // sorted order.
            contacts.add(new SDContacts(contacts.size() + 1, entry.getValue(), entry.getKey()));
        }
        changed += old.size();
        Collections.sort(contacts, new Comparator<SDContacts>() {
            @Override
            public int compare(SDContacts a, SDContacts b) {
                // Case-insensitive, so "bob" and "Bob" sort together.
                return a.getFileAs().compareToIgnoreCase(b.getFileAs());
            }
        });
        mContacts = contacts;
        return changed;
    }

    /** The contacts whose name or address holds the text, by name; "" gives all. */
    public synchronized List<SDContacts> searchContacts(Context context, String query) {
        // The first search builds the cache itself.
        if (mContacts == null) {
            update_SDContacts_simple(context);
        }
        String q = query.toLowerCase(Locale.US);
        List<SDContacts> result = new ArrayList<SDContacts>();
        for (SDContacts contact : mContacts) {
            // Stored addresses are already lowercase, so only the query needs lowering.
            if (contact.getFileAs().toLowerCase(Locale.US).contains(q) || contact.getEmails().get(0).email.contains(q)) {
                result.add(contact);
            }
        }
        return result;
    }

    /** The profile the server keeps for the address, or null when it can't be had. */
    public UserInfoJsonParser2 getUserInfo2(Context context, String email) {
        // Null means the GET failed or did not answer 200.
        InputStream is = GetInternetData.getFromSD(Constants.getUserInfoUrl2(email));
        if (is == null) {
            return null;
        }
        return new UserInfoJsonParser2(GetInternetData.convertStreamToString(is));
    }

    /** The icon the server keeps for the address, or null when it has none. */
    public Bitmap getUserIconBitmap(Context context, String email) {
        InputStream is = GetInternetData.getFromSD(Constants.getUserIconUrl(email));
        // decodeStream gives null too when the body is not an image.
        return is == null ? null : BitmapFactory.decodeStream(is);
    }

    public long getAccountIdFromEmail(Context context, String email) {
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI, new String[] {"_id"},
                "emailAddress=?", new String[] {email}, null);
        try {
            // -1 when no account has the address; with several, the first row wins.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
