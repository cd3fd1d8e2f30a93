package com.zenlefen.email.activity.setup;

import com.android.emailcommon.provider.Account;

/**
 * The account being set up and the flow mode (0 = normal), shared by the setup screens.
 */
public class SetupData {
    private static Account sAccount;
    private static int sFlowMode;

    public static Account getAccount() {
        return sAccount;
    }

    public static void setAccount(Account account) {
        sAccount = account;
    }

    public static int getFlowMode() {
        return sFlowMode;
    }

    public static void setFlowMode(int flowMode) {
        sFlowMode = flowMode;
    }
}
