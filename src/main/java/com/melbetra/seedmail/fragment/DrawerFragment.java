/*
 * Builds the navigation drawer: a header with the current account's avatar, sender name and
 * address, an account list, and a mailbox list, each filled by an activity-level cursor loader
 * (ids 200 and 300). Choosing an account rewrites the MessageListContext shared with the hosting
 * MailActivity and the static SDAccount ids, saves it as the last-used account, and restarts the
 * mailbox loader. Choosing a mailbox sets the mailbox id and reports it to the
 * OnDrawerItemSelectListener. loadData needs the views and mContext set in onCreateView, and
 * onActivityCreated calls it. The static contactsSelected flag lets a click on the account already
 * shown leave the contacts screen.
 */
package com.melbetra.seedmail.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.zenlefen.email.MessageListContext;
import com.zenlefen.email.Preferences;
import com.zenlefen.email.activity.AccountSelectorAdapter;
import com.zenlefen.email.activity.MailboxFragmentAdapter;
import com.zenlefen.email.activity.Welcome;
import com.zenlefen.email.activity.setup.AccountSetupProfile;
import com.melbetra.seedmail.MailActivity;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.imageutils.ImageLoader;
import com.melbetra.seedmail.provider.SDAccount;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.melbetra.seedmail.utils.Utils;

public class DrawerFragment extends Fragment implements AccountSetupProfile.AccountSetupProfileCallback, View.OnClickListener{
	/**
	 * Host activity, assigned in onCreateView; it supplies the action bar, the drawer container,
	 * the loader manager and the shared view context.
	 */
	private MailActivity mContext;
	/**侧拉菜单中，左上角用户信息相关*/
	private ImageView ivPeopleIcon; 
	private TextView tvDisplayname;
	private TextView tvEmailAddress;
	/**
	 * The activity's loader manager, so loaders 200 and 300 are registered with the activity
	 * rather than with this fragment.
	 */
	private LoaderManager lm;
	private MailboxFragmentAdapter mMailboxAdapter;
	private AccountSelectorAdapter mAccountSelectorAdapter;
	private ListView lvMailbox;
	private ListView lvAccount;
	private View vPeopleInfo;
	/**当前所在的上下文*/
	private MessageListContext mViewContext;
	/**
	 * Last account cursor delivered; the next load compares its row count with this one to notice
	 * a removed account.
	 */
	private Cursor mAccountCursor;
	private ImageLoader mImageLoader;
	/**当前的账号*/
	private Account mCurrentAccount;
	private LoaderManager.LoaderCallbacks<Cursor> mMailboxLoaderCallback = new MailboxListLoaderCallback();
	private LoaderManager.LoaderCallbacks<Cursor> mAccountLoaderCallback = new AccountLoaderCallback();
	/**是否选中了联系人，用于切换侧滑菜单时，取消选中联系人的标志*/
	public static boolean contactsSelected = false;
	public interface OnDrawerItemSelectListener{
		/**
		 *切换当前的邮箱或项目时回调<br />
		 *第一个参数代表了切换后的上下文<br />
		 */
		public void onMailboxChanged(MessageListContext viewContext);
		/**
		 *侧滑菜单中选择联系人项时回调
		 */
		public void onSelectContacts(MessageListContext viewContext);
	}
	
	/**
	 * Set by the host through setOnMailboxChangedListener and told about mailbox and contacts
	 * selections.
	 */
	private OnDrawerItemSelectListener mOnMailboxChangedListener;
	
	/**
	 * 获取邮箱或项目改变监听器
	 */
	public OnDrawerItemSelectListener getOnMailboxChangedListener() {
		return mOnMailboxChangedListener;
	}
	/**设置邮箱或项目改变监听器*/
	public void setOnMailboxChangedListener(OnDrawerItemSelectListener listener) {
		this.mOnMailboxChangedListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment would not receive onOptionsItemSelected for the contacts
		// action below.
		setHasOptionsMenu(true);//设置菜单按钮
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.drawer_fragment_content,null);
		vPeopleInfo = contentView.findViewById(R.id.people_info);
		vPeopleInfo.setOnClickListener(this);
		ivPeopleIcon = (ImageView) contentView.findViewById(R.id.people_info_icon);
		tvDisplayname = (TextView) contentView.findViewById(R.id.people_info_displayname);
		tvEmailAddress = (TextView) contentView.findViewById(R.id.people_info_email_address);
		// The cast requires the host to be a MailActivity, since its action bar, drawer container
		// and viewContext are used throughout.
		mContext = (MailActivity) getActivity();
		mImageLoader = ImageLoader.getInstance(mContext);
		lm = mContext.getLoaderManager();
		lvAccount = (ListView) contentView.findViewById(R.id.lv_account);
		lvMailbox = (ListView) contentView.findViewById(R.id.lv_mailbox);
		mAccountSelectorAdapter = new AccountSelectorAdapter(mContext);
		mMailboxAdapter = new MailboxFragmentAdapter(mContext , null);
		lvAccount.setAdapter(mAccountSelectorAdapter);
		lvMailbox.setAdapter(mMailboxAdapter);
		lvAccount.setItemsCanFocus(false);
		// Single choice mode lets setItemChecked keep exactly one row highlighted in each list.
		lvMailbox.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvAccount.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A click on the account already shown only closes the drawer. If contacts was
				// selected, the account is applied again so the mail view comes back.
				if(mViewContext.mAccountId == mAccountSelectorAdapter.getAccountId(position) && !contactsSelected){
					mContext.mDrawerContainer.closeDrawers();
				}else{
					/*如果之前选中的是联系人选项，则不设为选中，而是选中新选择的账号*/
					contactsSelected = false;
					mViewContext.mAccountId = mAccountSelectorAdapter.getAccountId(position);
					SDAccount.mCurrentAccountId = mViewContext.mAccountId;
					Preferences.getPreferences(mContext).setLastUsedAccountId(SDAccount.mCurrentAccountId); //将当前选择的这个账号设置为默认账号
					// The combined view has no single account, so the header shows the default
					// account instead.
					mCurrentAccount = mViewContext.mAccountId != Account.ACCOUNT_ID_COMBINED_VIEW ? Account.restoreAccountWithId(mContext, mViewContext.mAccountId) : Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext)); //设置当前账号
					refreshPeopleInfo();
					lvAccount.setItemChecked(position,true);
					// Provisional title: the restarted mailbox loader selects row 0 on its first
					// result and replaces it with that mailbox's name.
					mContext.mActionBar.setTitle(mContext.getString(R.string.mailbox_name_display_inbox));
					mContext.mActionBar.setSubtitle(mViewContext.mAccountId != Account.ACCOUNT_ID_COMBINED_VIEW ? mCurrentAccount.getEmailAddress() : mContext.getString(R.string.slidingmenu_function_Unifield));
					// Posted 300 ms later on the main thread. restartLoader runs onCreateLoader
					// again, which sets mIsFirstLoad, so the first mailbox of the new account is
					// selected and reported.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							lm.restartLoader(300, null, mMailboxLoaderCallback);
							
						}
					}, 300);
					mContext.mDrawerContainer.closeDrawers();
					
				}
			}
		});
		lvMailbox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				lvMailbox.setItemChecked(position, true);
				contactsSelected = false;
				// The account rows are redrawn after contactsSelected is cleared.
				mAccountSelectorAdapter.notifyDataSetChanged();
				mContext.mActionBar.setTitle(mMailboxAdapter.getDisplayName(mContext, position));
				mContext.mActionBar.setSubtitle(mViewContext.mAccountId != Account.ACCOUNT_ID_COMBINED_VIEW ? mCurrentAccount.getEmailAddress() : mContext.getString(R.string.slidingmenu_function_Unifield));
				// The mailbox id is written to the shared context and to SDAccount before the
				// listener receives the context.
				mViewContext.setMailboxId(mMailboxAdapter.getId(position));
				SDAccount.mCurrentMailboxId = mViewContext.getMailboxId();
				if(mOnMailboxChangedListener != null)
					mOnMailboxChangedListener.onMailboxChanged(mViewContext);
			}
		});
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadData();
	}
	
	public void loadData(){
		// The same MessageListContext object the activity holds, so changes made here are visible
		// to the activity.
		mViewContext = mContext.viewContext;
		mCurrentAccount = mViewContext.mAccountId != Account.ACCOUNT_ID_COMBINED_VIEW ? Account.restoreAccountWithId(mContext, mViewContext.mAccountId) : Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext));
		mContext.mActionBar.setSubtitle(mCurrentAccount.getEmailAddress());//设置pop actionBar副标题
		refreshPeopleInfo();
		// initLoader reuses an existing loader with the same id and redelivers its last result.
		// The click handler uses restartLoader to force a new query.
		mContext.getLoaderManager().initLoader(200, null, mAccountLoaderCallback);
		mContext.getLoaderManager().initLoader(300, null, mMailboxLoaderCallback);
	}
	
	private void refreshPeopleInfo(){
		// mCurrentAccount must be non-null here; every caller assigns it first.
		mImageLoader.DisplayImageSeed(mCurrentAccount.getSenderName(), mCurrentAccount.mEmailAddress, ivPeopleIcon,true);
		tvDisplayname.setText(mCurrentAccount.getSenderName());
		tvEmailAddress.setText(mCurrentAccount.getEmailAddress());
	}
	
	private class AccountLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The query depends on the current account and mailbox ids, so it is built again each
			// time the loader is created.
			return AccountSelectorAdapter.createLoader(mContext, mViewContext.mAccountId, mViewContext.getMailboxId());
		}
		/**账号列表加载完成*/
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Zero accounts sends the user to Welcome and finishes the activity. With exactly one
			// account the list is hidden. The row count is compared with the previous cursor to
			// detect a removal.
			if(data.getCount()<=0){
				//如果没有邮件账号
				getActivity().startActivity(new Intent(getActivity(), Welcome.class));
				mContext.finish();
			}else{
				lvAccount.setVisibility(data.getCount() <= 1 ? View.GONE : View.VISIBLE);
				if(mAccountCursor != null && mAccountCursor.getCount()>data.getCount()){
					//删除了账号
					mCurrentAccount = Account.restoreAccountWithId(mContext, mCurrentAccount.mId);
					// A null restore is taken to mean the current account was removed. The view
					// falls back to the combined view, its all-inboxes mailbox, and reloads the mailboxes.
					if(mCurrentAccount == null){
						//当前账号被删除
						mCurrentAccount = Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext));
						mViewContext.mAccountId = Account.ACCOUNT_ID_COMBINED_VIEW;
						SDAccount.mCurrentAccountId = mViewContext.mAccountId;
						mViewContext.setMailboxId(SeedMailContentProvider.MAILBOX_ALL_INBOXES);
						SDAccount.mCurrentMailboxId = mViewContext.getMailboxId();
						mContext.mActionBar.setTitle(mContext.getString(R.string.mailbox_name_display_inbox));
						mContext.mActionBar.setSubtitle(mContext.getString(R.string.slidingmenu_function_Unifield));
						// Restarted right away, unlike the delayed restart after an account click.
						lm.restartLoader(300, null, mMailboxLoaderCallback);
						refreshPeopleInfo();
					}
				}else if(mAccountCursor != null){
					// An added account or an unchanged count needs nothing beyond the swap below.
					if(mAccountCursor.getCount()<data.getCount()){
						//新建了账号
					}else{
						//未作改动
					}
				}else{
					//第一次加载
				}
				// Stored before the swap so the next load compares against this count.
				mAccountCursor = data;
				mAccountSelectorAdapter.swapCursor(data);
				// Called after the swap so it sees the new row count.
				Utils.setListViewHeightBasedOnChildren(lvAccount);
			}
			
		}
		/**账号列表重置*/
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAccountSelectorAdapter.swapCursor(null);
		}
		
	}
	
	private class MailboxListLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		/**
		 * Set true in onCreateLoader and cleared after the first non-empty result, so only a new
		 * loader auto-selects row 0. Later reloads from content changes keep the user's choice. An
		 * empty first result leaves it true.
		 */
		private boolean mIsFirstLoad;
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			this.mIsFirstLoad = true;
			// The combined view uses the combined loader; otherwise the mailboxes of the single
			// account are loaded, with -1L as the last argument.
			return mViewContext.mAccountId == Account.ACCOUNT_ID_COMBINED_VIEW ? MailboxFragmentAdapter.createCombinedViewLoader(mContext) : MailboxFragmentAdapter.createMailboxesLoader(mContext, mViewContext.mAccountId, -1L);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// The loader closes the previous cursor, so an empty one is swapped in too. It leaves
			// the selection untouched.
			mMailboxAdapter.swapCursor(cursor);
			Utils.setListViewHeightBasedOnChildren(lvMailbox);
			if(cursor.getCount() > 0){
				// Posted so the selection runs after this callback returns, once the list holds
				// the new rows.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if(mIsFirstLoad){
							lvMailbox.setItemChecked(0, true);
							mContext.mActionBar.setTitle(mMailboxAdapter.getDisplayName(mContext, 0));
							mViewContext.setMailboxId(mMailboxAdapter.getId(0));
							SDAccount.mCurrentMailboxId = mViewContext.getMailboxId();
							mOnMailboxChangedListener.onMailboxChanged(mViewContext);
						}
						mIsFirstLoad = false;
					}
				});
			}
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			
		}

		
	}
	/**
	 * 选择菜单按钮时触发
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_contacts://联系人
				// In single choice mode, checking position -1 clears the other checks, so no
				// visible mailbox row stays checked.
				lvMailbox.setItemChecked(-1, true);
				contactsSelected = true;
				mAccountSelectorAdapter.notifyDataSetChanged();
				// Contacts is reported 250 ms later, while the drawer starts closing at once.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mOnMailboxChangedListener.onSelectContacts(mViewContext);
					}
				}, 250);
				mContext.mDrawerContainer.closeDrawers();
				break;
			default:
				break;
		}
		// The super result is returned, so the item is not marked as consumed here.
		return super.onOptionsItemSelected(item);
	}
	/**编辑账号完成时触发*/
	@Override
	public void onFinish(long accountId) {
		// Only an edit of the account shown in the header refreshes it. In the combined view the
		// default account is re-read.
		if(accountId == mCurrentAccount.mId){
			mCurrentAccount = mViewContext.mAccountId != Account.ACCOUNT_ID_COMBINED_VIEW ? Account.restoreAccountWithId(mContext, mViewContext.mAccountId) : Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext));
			refreshPeopleInfo();
		}
	}

	@Override
	public void onClick(View v) {
		// This fragment is passed as the callback, so onFinish runs when the profile edit
		// completes.
		AccountSetupProfile.actionAccountSetupProfile(mContext, mCurrentAccount.mId, mCurrentAccount.mEmailAddress, AccountSetupProfile.FROM_USER_ICON, this);
	}

}
