package com.zenlefen.email.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.melbetra.seedmail.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one message: subject, sender, recipients, date and body. Addresses and links are
 * clickable (autoLink); a tapped address reaches the activity as an ACTION_VIEW mailto intent.
 */
public class MessageViewFragmentBase extends Fragment {
	protected static final String ARG_MESSAGE_ID = "messageId";
	/** Address to name of every address shown, so a mailto tap can name the recipient. */
	public static Map<String, String> emailNameMap = new HashMap<String, String>();
	protected long mMessageId;
	protected EmailContent.Message mMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_view_fragment, container, false);
		mMessageId = getArguments().getLong(ARG_MESSAGE_ID);
		// Rows are local, so the message is read directly
		mMessage = EmailContent.Message.restoreMessageWithId(getActivity(), mMessageId);
		// The row is gone when a sync removed the mail after the list was read
		if (mMessage == null) {
			return view;
		}
		((TextView) view.findViewById(R.id.message_subject)).setText(mMessage.mSubject);
		((TextView) view.findViewById(R.id.message_from)).setText(showAddresses(mMessage.mFrom));
		((TextView) view.findViewById(R.id.message_to)).setText(showAddresses(mMessage.mTo));
		((TextView) view.findViewById(R.id.message_date)).setText(DateUtils.formatDateTime(getActivity(),
				mMessage.mTimeStamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		((TextView) view.findViewById(R.id.message_body)).setText(mMessage.mText);
		return view;
	}

	/** "Name <address>, ..." for the packed list, recording each name in emailNameMap. */
	private String showAddresses(String packed) {
		StringBuilder sb = new StringBuilder();
		for (Address address : Address.unpack(packed)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if (address.getPersonal() != null) {
				emailNameMap.put(address.getAddress(), address.getPersonal());
				sb.append(address.getPersonal()).append(" ");
			}
			sb.append("<").append(address.getAddress()).append(">");
		}
		return sb.toString();
	}
}
