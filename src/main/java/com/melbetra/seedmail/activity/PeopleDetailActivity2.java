/*
 * A contact's page: header views show the avatar, name and address from the intent extras, and the
 * list holds the mails that a provider search for the address returns. The adapter is registered
 * in MailListFragmentTest.adapterMaps under ADAPTER_KEY, and a tap passes that key and the row's
 * position to MailDetailActivity2, which finds the same list there.
 */
package com.melbetra.seedmail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbetra.seedmail.R;
import com.melbetra.seedmail.adapter.ContactRelationMailAdapter;
import com.melbetra.seedmail.fragment.MailListFragmentTest;
import com.melbetra.seedmail.imageutils.ImageLoader;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.zenlefen.email.MessageListContext;

/**
 * A contact's page: avatar, name, address and the mails exchanged with the address.
 */
public class PeopleDetailActivity2 extends Activity implements AdapterView.OnItemClickListener {
	/** The key of this page's mails in MailListFragmentTest.adapterMaps (search uses -9). */
	private static final long ADAPTER_KEY = -10L;
	private ContactRelationMailAdapter mAdapter;

	/**
	 * Everything the page shows travels as intent extras; the list context is put as a parcelable.
	 */
	public static void startPeopleDetailActivity2(Context context, MessageListContext listContext, String name,
			String email, long contactId) {
		Intent intent = new Intent(context, PeopleDetailActivity2.class);
		intent.putExtra("viewContext", listContext);
		intent.putExtra("name", name);
		intent.putExtra("email", email);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		String name = getIntent().getStringExtra("name");
		String email = getIntent().getStringExtra("email");
		// Read back under the same "viewContext" key that startPeopleDetailActivity2 used.
		MessageListContext listContext = getIntent().getParcelableExtra("viewContext");
		getActionBar().setTitle(name);
		ImageLoader.getInstance(this).DisplayImageSeed(name, email, (ImageView) findViewById(R.id.people_avatar), true);
		((TextView) findViewById(R.id.people_name)).setText(name);
		((TextView) findViewById(R.id.people_address)).setText(email);
		// The rows come from SeedMailContentProvider.searchMail with the contact's address as the
		// search text.
		mAdapter = new ContactRelationMailAdapter(this,
				SeedMailContentProvider.getInstance().searchMail(this, listContext, email));
		// Registering replaces any adapter stored earlier under the same key, so the newest
		// contact page wins.
		MailListFragmentTest.adapterMaps.put(ADAPTER_KEY, mAdapter);
		ListView list = (ListView) findViewById(R.id.people_mail_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's record id, its list position and ADAPTER_KEY let the detail screen page
		// through this same list.
		MailDetailActivity2.startMailDetailActivity(this, mAdapter.getItem(position).getRecord_id(), null, position,
				ADAPTER_KEY);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes the page instead of rebuilding the parent screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
