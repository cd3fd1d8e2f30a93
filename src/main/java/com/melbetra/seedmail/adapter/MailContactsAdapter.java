package com.melbetra.seedmail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbetra.seedmail.R;
import com.melbetra.seedmail.imageutils.ImageLoader;
import com.melbetra.seedmail.provider.SDContacts;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.melbetra.seedmail.stickylistheaders.StickyListHeadersListView;

import java.util.List;

/**
 * Contact rows under sections by the name's first letter ('#' for the rest). The constructors run
 * off the main thread, so they touch no views.
 */
public class MailContactsAdapter extends BaseAdapter implements StickyListHeadersListView.StickyListHeadersAdapter {
	protected Context mContext;
	private LayoutInflater mInflater;
	private List<SDContacts> mSDContacts;

	public MailContactsAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSDContacts = SeedMailContentProvider.getInstance().searchContacts(context, "");
	}

	/** Used after a rebuild of the contacts; the id is not used. */
	public MailContactsAdapter(Context context, long contactId) {
		this(context);
	}

	public void setSDContacts(List<SDContacts> contacts) {
		mSDContacts = contacts;
	}

	@Override
	public int getCount() {
		return mSDContacts.size();
	}

	@Override
	public SDContacts getItem(int position) {
		return mSDContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mail_contacts_item, parent, false);
		}
		SDContacts contact = getItem(position);
		String email = contact.getEmails().get(0).email;
		ImageLoader.getInstance(mContext).DisplayImageSeed(contact.getFileAs(), email,
				(ImageView) convertView.findViewById(R.id.contact_avatar), true);
		((TextView) convertView.findViewById(R.id.contact_name)).setText(contact.getFileAs());
		((TextView) convertView.findViewById(R.id.contact_address)).setText(email);
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mail_contacts_header, parent, false);
		}
		((TextView) convertView).setText(String.valueOf((char) getHeaderId(position)));
		return convertView;
	}

	/** The name's first letter upper-cased, or '#' when it is no letter. */
	@Override
	public long getHeaderId(int position) {
		char c = Character.toUpperCase(getItem(position).getFileAs().charAt(0));
		return Character.isLetter(c) ? c : '#';
	}

	/** The position of the first row of the section that holds the row. */
	public int getSectionStart(int itemPosition) {
		long headerId = getHeaderId(itemPosition);
		while (itemPosition > 0 && getHeaderId(itemPosition - 1) == headerId) {
			itemPosition--;
		}
		return itemPosition;
	}
}
