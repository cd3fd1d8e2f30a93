/*
 * Holds one mail-list row as plain fields with getters and setters.
 * SeedMailContentProvider.queryMail creates it and fills one field per MAIL_PROJECTION column.
 * time and openedFlag are not among those columns, so they keep their defaults until some other
 * caller sets them.
 */
package com.melbetra.seedmail.contents;

import android.content.Context;

/**
 * One row of a mail list: a mail, or a section header when the record id is
 * MailListFragmentTest.SECTION_ITEM.
 */
public class MailListItem {
    /**
     * Filled from the _id column.
     */
    private long record_id;
    private String display_name;
    /**
     * Filled from the timeStamp column, the value that mail lists are sorted on, newest first.
     */
    private long timestamp;
    /**
     * queryMail never sets this, so it is null until a caller fills it.
     */
    private String time;
    private String subject;
    /**
     * The read, favorite and attachment flags hold the raw int column values; they are not turned
     * into booleans.
     */
    private int flag_read;
    private int flag_favorite;
    private int flag_attachment;
    private long mailbox_key;
    private long account_key;
    /**
     * The packed address list as stored; update_SDContacts_simple reads the same column with
     * Address.unpack.
     */
    private String from_list;
    private String snippet;
    private int flags;
    /**
     * Not set by queryMail, so it is false until set.
     */
    private boolean openedFlag;

    /**
     * The context is neither kept nor read.
     */
    public MailListItem(Context context) {
    }

    public long getRecord_id() { return record_id; }
    public void setRecord_id(long record_id) { this.record_id = record_id; }
    public String getDisplay_name() { return display_name; }
    public void setDisplay_name(String display_name) { this.display_name = display_name; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public int getFlag_read() { return flag_read; }
    public void setFlag_read(int flag_read) { this.flag_read = flag_read; }
    public int getFlag_favorite() { return flag_favorite; }
    public void setFlag_favorite(int flag_favorite) { this.flag_favorite = flag_favorite; }
    public int getFlag_attachment() { return flag_attachment; }
    public void setFlag_attachment(int flag_attachment) { this.flag_attachment = flag_attachment; }
    public long getMailbox_key() { return mailbox_key; }
    public void setMailbox_key(long mailbox_key) { this.mailbox_key = mailbox_key; }
    public long getAccount_key() { return account_key; }
    public void setAccount_key(long account_key) { this.account_key = account_key; }
    public String getFrom_list() { return from_list; }
    public void setFrom_list(String from_list) { this.from_list = from_list; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public boolean isOpenedFlag() { return openedFlag; }
    public void setOpenedFlag(boolean openedFlag) { this.openedFlag = openedFlag; }
}
