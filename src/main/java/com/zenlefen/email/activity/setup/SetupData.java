package com.zenlefen.email.activity.setup;

import com.android.emailcommon.provider.Account;

/**
 * The account being set up and the flow mode (0 = normal), shared by the setup screens.
 */
public class SetupData {
    private static Account mAccount;
    private static int mFlowMode;

    public static Account getAccount() {
        return mAccount;
    }

    public static void setAccount(Account account) {
        mAccount = account;
    }

    public static int getFlowMode() {
        return mFlowMode;
    }

    public static void setFlowMode(int flowMode) {
        mFlowMode = flowMode;
    }
}
