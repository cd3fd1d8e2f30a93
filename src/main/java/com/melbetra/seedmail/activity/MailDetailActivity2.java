/*
 * Pages through the messages of one mailbox, with one MessageViewFragment per page. The start page
 * and the mailbox are handed over through static fields, not intent extras.
 * startMailDetailActivity sets a list position directly. createMailDetailActivityFromNotification
 * sets a message id instead; onCreate then loads the mailbox on a worker thread, finds that
 * message's position and registers a list-backed MailListAdapterBase in
 * MailListFragmentTest.adapterMaps before attaching the pager. MailDetailAdapter reads every page
 * through that shared map entry, so the entry must exist before the pager gets its adapter. Each
 * new instance finishes the ones still listed in mActivityList, and mailto links open the in-app
 * composer.
 */
package com.melbetra.seedmail.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.zenlefen.email.activity.MessageCompose2;
import com.zenlefen.email.activity.MessageViewFragment;
import com.zenlefen.email.activity.MessageViewFragmentBase;
import com.flurry.android.FlurryAgent;
import com.melbetra.seedmail.MailActivity;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.adapter.MailListAdapterBase;
import com.melbetra.seedmail.contents.MailListItem;
import com.melbetra.seedmail.fragment.MailListFragmentTest;
import com.melbetra.seedmail.provider.SDAccount;
import com.melbetra.seedmail.provider.SeedMailContentProvider;

import java.util.ArrayList;
import java.util.List;

public class MailDetailActivity2 extends Activity{
	private ActionBar mActionBar;
	public ViewPager mViewPager;
	public MailDetailAdapter mMailDetailAdapter;
	/**
	 * Page to open. It is -1 until one of the static entry points sets it or the notification path
	 * finds the message.
	 */
	private static int mMailListPosition = -1;
	private static long mCurrentMailboxId;
	/**
	 * -1 means the screen was opened from the list. Any other value is a message id to locate, and
	 * only the notification entry point sets one.
	 */
	private static long mCurrentMessageId = -1;
	public static List<MailDetailActivity2> mActivityList = new ArrayList<MailDetailActivity2>();
	private static final int TYPE_UNNOTIFICATION = 0;
	private static final int TYPE_NOTIFICATION = 1;
	/**
	 * Read by getParentActivityIntent. Because it is static, the last entry point called decides
	 * Up for every instance.
	 */
	private static int TYPE_BACK_WAY = TYPE_UNNOTIFICATION;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	
	/**
	 * Resets mCurrentMessageId to -1 so onCreate takes the direct path and opens page position at
	 * once.
	 */
	public static void startMailDetailActivity(Context fromContext, long messageId, Handler handler, int position, long currentMailboxId) {
		TYPE_BACK_WAY = TYPE_UNNOTIFICATION;
		mMailListPosition = position;
		mCurrentMailboxId = currentMailboxId;
		mCurrentMessageId = -1;
		Intent intent = new Intent(fromContext, MailDetailActivity2.class);
		fromContext.startActivity(intent);
	}
	
	/**
	 * Returns the intent instead of starting it, leaving the launch to the caller. It also sets
	 * the current account so that Up can reopen it.
	 */
	public static Intent createMailDetailActivityFromNotification(Context fromContext, long accountId, long mailboxId, long messageId) {
		TYPE_BACK_WAY = TYPE_NOTIFICATION;
		mCurrentMailboxId = mailboxId;
		mCurrentMessageId = messageId;
		SDAccount.mCurrentAccountId = accountId;
		return new Intent(fromContext, MailDetailActivity2.class);
	}
	
	@Override
	public Intent getParentActivityIntent() {
		// After a notification, Up opens the account's mail screen when an account id is known,
		// and otherwise the declared parent. From the list it returns null, so onNavigateUp falls
		// back to finish().
		if (TYPE_BACK_WAY == TYPE_NOTIFICATION) {
			if (SDAccount.mCurrentAccountId > 0) {
				return MailActivity.createOpenAccountIntent(this, SDAccount.mCurrentAccountId);
			} else {
				return super.getParentActivityIntent();
			}
		}
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishes earlier detail screens so that only the newest stays open. onDestroy removes
		// each one from the list.
		if (!mActivityList.isEmpty()) {
			for (Activity activity : mActivityList) {
				activity.finish();
			}
		}
		mActivityList.add(this);
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mMailDetailAdapter = new MailDetailAdapter(getFragmentManager());
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle("");
		mActionBar.setIcon(getResources().getDrawable(R.drawable.actionbar_logo));
		if (mCurrentMessageId == -1) {
			mViewPager.setAdapter(mMailDetailAdapter);
			initViews();
		} else {
			// Opened from a notification: load the mailbox and locate the message first
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					final List<MailListItem> mailList = SeedMailContentProvider.getInstance().getMailList(MailDetailActivity2.this, mCurrentMailboxId);
					// If the message is not found, mMailListPosition keeps its previous value.
					for (int i = 0; i < mailList.size(); i++) {
						if (mCurrentMessageId == mailList.get(i).getRecord_id()) {
							mMailListPosition = i;
							break;
						}
					}
					// Registers a view over mailList under this mailbox id so that
					// MailDetailAdapter, which reads only through adapterMaps, has data for this
					// mailbox. Every override works directly on mailList.
					MailListFragmentTest.adapterMaps.put(mCurrentMailboxId, new MailListAdapterBase(){

						@Override
						public void addAll(List<MailListItem> data) {
							mailList.addAll(data);
						}

						@Override
						public void clear() {
							mailList.clear();
						}

						@Override
						public int getMailCount() {
							return mailList.size();
						}

						@Override
						public MailListItem getMailItem(int position) {
							return mailList.get(position);
						}

						@Override
						public void remove(int position) {
							mailList.remove(position);
						}
					});
					// mHandler was created on the UI thread, so posting through it moves the pager
					// setup back there after the search.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mViewPager.setAdapter(mMailDetailAdapter);
							mMailDetailAdapter.notifyDataSetChanged();
							initViews();
						}
					});
					
				}
			}).start();
		}
		
	}
	
	public void initViews() {
		// Called only after setAdapter on both onCreate paths, because the pager needs its adapter
		// before it can jump to a page.
		mViewPager.setCurrentItem(mMailListPosition);
	}
	
	@Override
	public boolean onNavigateUp() {
		// From the list there is no parent intent, so Up goes back to the list.
		if (!super.onNavigateUp()) {
			finish();
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		mActivityList.remove(this);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	public class MailDetailAdapter extends FragmentStatePagerAdapter {
		private int pagerCount;
		public MailDetailAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public MessageViewFragment getItem(int position) {
			MailListItem mailListItem = MailListFragmentTest.adapterMaps.get(mCurrentMailboxId).getMailItem(position);
			return MessageViewFragment.newInstance(mailListItem.getRecord_id(), mailListItem.getFlag_favorite(), position);
		}

		@Override
		public int getCount() {
			// Caches the count and calls notifyDataSetChanged when the shared list's size differs,
			// for example after a removal takes it from 20 to 19, so the pager rebuilds its pages.
			if (pagerCount != MailListFragmentTest.adapterMaps.get(mCurrentMailboxId).getMailCount()) {
				pagerCount = MailListFragmentTest.adapterMaps.get(mCurrentMailboxId).getMailCount();
				notifyDataSetChanged();
			}
			return pagerCount;
	    }	
	}
	
	@Override
	public void startActivity(Intent intent) {
		// mailto links open the in-app composer instead of an external app
		if ("mailto".equals(intent.getScheme())) {
			String cmailto = intent.getDataString();
			cmailto = cmailto.substring(cmailto.indexOf(":") + 1);
			String cname = "";
			if (MessageViewFragmentBase.emailNameMap.containsKey(cmailto)) {
				cname = MessageViewFragmentBase.emailNameMap.get(cmailto);
			}
			MessageCompose2.actionCompose(this, SDAccount.mCurrentAccountId, cname + "<" + cmailto + ">");
		} else {
			super.startActivity(intent);
		}
	}
}
