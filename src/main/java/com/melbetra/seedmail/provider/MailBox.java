package com.melbetra.seedmail.provider;

/**
 * A mailbox's id and type, as search needs them.
 */
public class MailBox {
    private long mId;
    private int mType;

    public MailBox(long id, int type) {
        mId = id;
        mType = type;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }
}
