package com.melbetra.seedmail.adapter;

import com.melbetra.seedmail.contents.MailListItem;

import java.util.List;

/**
 * A mailbox's mail list as MailDetailActivity2 pages through it: getMailCount and getMailItem
 * count mails only.
 */
public interface MailListAdapterBase {
    void addAll(List<MailListItem> data);

    void clear();

    int getMailCount();

    MailListItem getMailItem(int position);

    void remove(int position);
}
