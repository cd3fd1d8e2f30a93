/*
 * Pairs a name with a list of addresses, starting with exactly the one given to the constructor,
 * which callers read as getEmails().get(0).
 */
package com.melbetra.seedmail.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact seen in mail: a name and its addresses.
 */
public class SDContacts {
    public static class Email {
        public String email;

        public Email(String email) {
            this.email = email;
        }
    }

    private long mId;
    private String mFileAs;
    private List<Email> mEmails = new ArrayList<Email>();

    /**
     * update_SDContacts_simple passes a lowercased address and a 1-based id.
     */
    public SDContacts(long id, String fileAs, String email) {
        mId = id;
        mFileAs = fileAs;
        mEmails.add(new Email(email));
    }

    public long getId() {
        return mId;
    }

    public String getFileAs() {
        return mFileAs;
    }

    public List<Email> getEmails() {
        return mEmails;
    }
}
