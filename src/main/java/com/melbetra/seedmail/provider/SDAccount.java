package com.melbetra.seedmail.provider;

/**
 * The account and mailbox the user is looking at now.
 */
public class SDAccount {
    public static long mCurrentAccountId = -1;
    public static long mCurrentMailboxId = -1;
}
