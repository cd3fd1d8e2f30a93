package com.zenlefen.email.activity;

import android.app.Activity;
import android.os.Handler;

import com.melbetra.seedmail.MailActivity;
import com.melbetra.seedmail.activity.MailDetailActivity2;
import com.zenlefen.email.MessageListContext;

/**
 * Opens what a mail list asks for: a mail, or the account again when its mailbox is gone.
 */
public abstract class UIControllerBase {
    protected final Activity mActivity;
    protected MessageListContext mListContext;

    public UIControllerBase(Activity activity) {
        mActivity = activity;
    }

    public void setListContext(MessageListContext listContext) {
        mListContext = listContext;
    }

    /** adapterKey is the key of the list's adapter in MailListFragmentTest.adapterMaps. */
    public void onMessageOpen(long messageId, long messageMailboxId, long listMailboxId, int type,
            Handler handler, int position, long adapterKey) {
        MailDetailActivity2.startMailDetailActivity(mActivity, messageId, handler, position, adapterKey);
    }

    public void onMailboxNotFound(boolean isFirstLoad) {
        mActivity.startActivity(MailActivity.createOpenAccountIntent(mActivity, mListContext.mAccountId));
        mActivity.finish();
    }
}
