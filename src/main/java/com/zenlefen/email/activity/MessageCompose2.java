/*
 * Lets the user write a plain-text mail and queue it for sending. actionCompose passes the sending
 * account and an optional To value, and onCreate replaces the combined-view id with the default
 * account. The contacts button appends picked entries to To. Sending parses To, builds From from
 * the account, and stores the message in that account's Outbox, creating the mailbox when none is
 * found. It then asks Controller to send that account's pending mail and closes the screen.
 */
package com.zenlefen.email.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.activity.MailContactsSectionActivity;
import com.zenlefen.email.Controller;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Writes a new mail. Send puts it in the account's Outbox and asks Controller to send the Outbox.
 */
public class MessageCompose2 extends Activity {
	private static final String EXTRA_ACCOUNT_ID = "accountId";
	private static final String EXTRA_TO = "to";
	private static final int REQUEST_CONTACTS = 1;
	private long mAccountId;
	private EditText mToView;
	private EditText mSubjectView;
	private EditText mBodyView;

	public static void actionCompose(Context context, long accountId, String to) {
		Intent intent = new Intent(context, MessageCompose2.class);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		intent.putExtra(EXTRA_TO, to);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_compose);
		mAccountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
		// The unified view is no account to send from; the default account sends
		if (mAccountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
			// From here on the id must name a real account, because send restores it and reads its
			// address and sender name.
			mAccountId = Account.getDefaultAccountId(this);
		}
		mToView = (EditText) findViewById(R.id.compose_to);
		mSubjectView = (EditText) findViewById(R.id.compose_subject);
		mBodyView = (EditText) findViewById(R.id.compose_body);
		mToView.setText(getIntent().getStringExtra(EXTRA_TO));
		findViewById(R.id.compose_add_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MessageCompose2.this, MailContactsSectionActivity.class),
						REQUEST_CONTACTS);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the contacts screen changes To; a cancel keeps the field
		// as typed.
		if (requestCode == REQUEST_CONTACTS && resultCode == RESULT_OK) {
			// Each picked contact is "Name<address>"
			ArrayList<String> contacts = data.getStringArrayListExtra("contacts");
			String to = mToView.getText().toString().trim();
			String picked = TextUtils.join(", ", contacts);
			// Picks are appended after any existing text with a comma separator. Example: existing
			// text T plus picks P1 and P2 gives "T, P1, P2", while an empty field gives "P1, P2".
			mToView.setText(to.isEmpty() ? picked : to + ", " + picked);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_compose, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.compose_send) {
			send();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void send() {
		Account account = Account.restoreAccountWithId(this, mAccountId);
		EmailContent.Message message = new EmailContent.Message();
		try {
			// parseHeader in non-strict mode splits the comma-separated field. A zero-length
			// result is thrown as AddressException so that it takes the same error path as bad
			// syntax.
			InternetAddress[] to = InternetAddress.parseHeader(mToView.getText().toString(), false);
			if (to.length == 0) {
				throw new AddressException();
			}
			message.mTo = InternetAddress.toString(to);
			// The InternetAddress constructor with a personal name may throw
			// UnsupportedEncodingException while encoding that name, which is why the catch also
			// covers it.
			message.mFrom = new InternetAddress(account.mEmailAddress, account.mSenderName).toString();
		} catch (AddressException | UnsupportedEncodingException e) {
			// An empty or unreadable To: nothing is stored
			mToView.setError(getString(R.string.compose_no_recipient));
			return;
		}
		message.mSubject = mSubjectView.getText().toString();
		message.mText = mBodyView.getText().toString();
		// The snippet is the whole body text, not a shortened copy.
		message.mSnippet = message.mText;
		message.mTimeStamp = System.currentTimeMillis();
		message.mFlagRead = 1;
		message.mAccountKey = mAccountId;
		// findMailboxOfType returns -1 when the account has no Outbox yet. In that case one is
		// created and saved first, so its newly assigned id can serve as the message's mailbox
		// key.
		message.mMailboxKey = Mailbox.findMailboxOfType(this, mAccountId, Mailbox.TYPE_OUTBOX);
		if (message.mMailboxKey == -1) {
			Mailbox outbox = new Mailbox();
			outbox.mDisplayName = "Outbox";
			outbox.mAccountKey = mAccountId;
			outbox.mType = Mailbox.TYPE_OUTBOX;
			outbox.save(this);
			message.mMailboxKey = outbox.mId;
		}
		// The message is saved before sendPendingMessages so it is already in the Outbox when
		// sending starts. finish then closes the screen without waiting for delivery.
		message.save(this);
		Controller.getInstance(this).sendPendingMessages(mAccountId);
		finish();
	}
}
