/*
 * Shows mail contacts in a sticky-header list, with a search box placed in the action bar on
 * demand. Contact adapters are built on worker threads and handed to the main thread through the
 * handler: message 0 builds a fresh adapter, and message 1 installs mAdapter and hides the
 * progress view. onCreate starts a provider sync that rebuilds the adapter only when rows changed,
 * and initViews queues message 0. Each edit of the search box replaces the adapter's contacts with
 * provider search results, and a scroll closes the keyboard and the search bar. onResume repeats
 * the sync when the static isRefresh flag is set.
 */
package com.melbetra.seedmail.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenlefen.email.MessageListContext;
import com.melbetra.seedmail.MailActivity;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.activity.PeopleDetailActivity2;
import com.melbetra.seedmail.adapter.MailContactsAdapter;
import com.melbetra.seedmail.provider.SDContacts;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.melbetra.seedmail.stickylistheaders.StickyListHeadersListView;

import java.util.List;

/**
 * 联系人Fragment V2版本
 * 
 * */
public class MailContactsFragment2 extends Fragment implements 
	AbsListView.OnScrollListener, AdapterView.OnItemClickListener, 
	StickyListHeadersListView.OnHeaderClickListener, MailActivity.OnDrawerStateChangeListener, 
	View.OnClickListener, TextWatcher {
	private MailActivity mContext;
	private MessageListContext mViewContext;
	private LinearLayout progressLayout;
	/**通讯录Adapter*/
	private MailContactsAdapter mAdapter;
	public List<SDContacts> mSDContacts = null;
	/**头部搜索框*/
	private EditText mSearchView;
	private ViewGroup searchLayout;
	private MenuItem searchItem;
	private ImageButton mBtnClear;
	/**
	 * Holds the last fragment made by newInstance.
	 */
	private static Fragment instance;
	/**
	 * When set, the next onResume runs a contacts sync and clears the flag.
	 */
	static boolean isRefresh = false;
	private StickyListHeadersListView mStickyList;
	
	public void setViewContext(MessageListContext viewContext) {
		this.mViewContext = viewContext;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (MailActivity)getActivity();
		setHasOptionsMenu(true);
		bindDataToView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mail_contacts, container, false);
		initViews(rootView);
		return rootView;
	}
	public void initViews(View rootView){
		mStickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);
		mStickyList.setOnScrollListener(this);
		progressLayout = (LinearLayout) rootView.findViewById(R.id.loading_progress_mailcontacts);
		mStickyList.setOnItemClickListener(this);
		mStickyList.setOnHeaderClickListener(this);
		mStickyList.setEmptyView(rootView.findViewById(R.id.empty));
		// Inflated now, but only placed in the action bar when the search action is chosen.
		searchLayout = (ViewGroup) mContext.getLayoutInflater().inflate(R.layout.actionbar_search_view, null);
		mSearchView = (EditText) searchLayout.findViewById(R.id.action_search_result);
		mSearchView.setHint(R.string.search_contacts_hint);//设置联系人搜索提示
		mBtnClear = (ImageButton) searchLayout.findViewById(R.id.btn_search_clear);
		//初始化数据
		handler.sendEmptyMessage(0);
		//搜索框的监听器
		mSearchView.addTextChangedListener(this);
		mBtnClear.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		if(isRefresh){
			refreshContactList(false);
			isRefresh = false;
		}
		
		super.onResume();
	}
	
	/**
	 * Created with the looper of the thread constructing the fragment. Worker threads send message
	 * 1 here so the list is touched only on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The adapter is constructed off the main thread, then handed over by
						// message 1.
						mAdapter = new MailContactsAdapter(mContext);
						handler.sendEmptyMessage(1);
					}
				}).start();
				break;
			case 1:
				// Message 1 from the sync started in onCreate can arrive before initViews has set
				// mStickyList. It is then dropped, and the message 0 queued by initViews installs
				// an adapter later.
				if(mStickyList == null || mAdapter == null)
					return;
				mStickyList.setAdapter(mAdapter);
				progressLayout.setVisibility(View.GONE);
				break;
			case 2:
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		
	};
	/**
	 * 绑定数据到视图，并刷新联系人数据
	 */
	public void bindDataToView(){
		refreshContactList(false);
	}
	
	/**
	 * 获取到最新的联系人数据
	 * @param isShowDialog 未使用
	 */
	public void refreshContactList(boolean isShowDialog){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The provider sync returns a change count. For example, 0 builds no adapter and
				// the list keeps the one built through message 0; any other value rebuilds it with
				// the 0L constructor.
				int changed = SeedMailContentProvider.getInstance().update_SDContacts_simple(mContext);
				if(changed != 0){
					mAdapter = new MailContactsAdapter(mContext,0L);
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	//列表项点击
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SDContacts contact = (SDContacts) parent.getItemAtPosition(position);
		// The first address is passed, so each listed contact needs at least one email.
		PeopleDetailActivity2.startPeopleDetailActivity2(mContext, mViewContext, contact.getFileAs(), contact.getEmails().get(0).email, contact.getId());
	}

	//header 点击
	@SuppressLint("NewApi")
	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
		// Targets the first row of the tapped section, offset by the header views and shifted up
		// by the top padding so the row lands at the list's edge.
		mStickyList.smoothScrollToPositionFromTop(mAdapter.getSectionStart(itemPosition)+mStickyList.getHeaderViewsCount(), -mStickyList.getPaddingTop());//只在ICS和以上版本才能在点击时动画滑动
	}

	public static Fragment newInstance(){
		instance = new MailContactsFragment2();
		return instance;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The title and subtitle are set here. searchItem is captured for onOptionsItemSelected
		// and onScrollStateChanged, which both need this method to have run first.
		mContext.getActionBar().setSubtitle(null);
		mContext.getActionBar().setTitle(R.string.slidingmenu_function_Contacts);
		searchItem = menu.findItem(R.id.action_search);//获取到搜索菜单项
	}
	
	/**
	 * 菜单栏点击监听器
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search://搜索联系人
				//设置处于editting状态
				searchItem.setVisible(false);
				// The search layout takes the action bar's custom view slot until a scroll or the
				// drawer opening hides it.
				mContext.getActionBar().setDisplayShowCustomEnabled(true);
				mContext.getActionBar().setCustomView(searchLayout);
				mSearchView.setFocusableInTouchMode(true);
				mSearchView.setFocusable(true);
				mSearchView.requestFocus();
				//弹出键盘
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as
				// onScrollStateChanged does.
				imm.showSoftInput(mSearchView, InputMethodManager.SHOW_FORCED);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDrawerLayoutOpened() {
		// Opening the drawer hides the search bar; searchItem is made visible again only on
		// scroll.
		mContext.getActionBar().setDisplayShowCustomEnabled(false);
	}
	@Override
	public void onDrawerLayoutClosed() {
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_search_clear:
				if(mSearchView.getText().toString() != null){
					mSearchView.setText("");
				}
				break;
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Trimmed, so a query of only spaces hides the clear button just like an empty one.
		String queryString = mSearchView.getText().toString().trim();
		if(queryString != null && !queryString.isEmpty()){//输入框有内容
			mBtnClear.setVisibility(View.VISIBLE);//显示清空按钮
		}else{//输入框中无内容
			mBtnClear.setVisibility(View.INVISIBLE);//隐藏清空按钮
		}
		// The search runs on the main thread on every edit. Until mAdapter is built, an edit only
		// updates the clear button.
		if(mAdapter == null)
			return;
		// The search runs again on every edit, and its result replaces the adapter's list.
		// setSelection(0) then returns the list to its top.
		List<SDContacts> searchResult = SeedMailContentProvider.getInstance().searchContacts(mContext, queryString);
		mAdapter.setSDContacts(searchResult);
		mAdapter.notifyDataSetChanged();
		mStickyList.setSelection(0);
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change, idle included, hides the keyboard and the search bar and shows
		// the search item again. The typed query and the filtered list are kept.
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		mContext.getActionBar().setDisplayShowCustomEnabled(false);
		searchItem.setVisible(true);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
}
