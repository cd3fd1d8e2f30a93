/*
 * Holds the account and mailbox a mail list shows, and can be passed through a Parcel. Only the
 * mailbox can change after creation, through setMailboxId.
 */
package com.zenlefen.email;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a mail list shows: an account (or the combined view) and one of its mailboxes.
 */
public class MessageListContext implements Parcelable {
    public long mAccountId;
    private long mMailboxId;

    public MessageListContext(long accountId, long mailboxId) {
        mAccountId = accountId;
        mMailboxId = mailboxId;
    }

    public long getMailboxId() {
        return mMailboxId;
    }

    public void setMailboxId(long mailboxId) {
        mMailboxId = mailboxId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as account then mailbox; createFromParcel must read them back in this order.
        dest.writeLong(mAccountId);
        dest.writeLong(mMailboxId);
    }

    public static final Parcelable.Creator<MessageListContext> CREATOR = new Parcelable.Creator<MessageListContext>() {
        @Override
        public MessageListContext createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readLong gives the account id
            // and the second gives the mailbox id, which matches writeToParcel.
            return new MessageListContext(source.readLong(), source.readLong());
        }

        @Override
        public MessageListContext[] newArray(int size) {
            return new MessageListContext[size];
        }
    };
}
