/*
 * Lets the user edit the profile (name, company, department and title) and avatar of one mail
 * account, and uploads the changes to a server. initData fills the fields from per-account
 * SharedPreferences keys ending in the email and from the account row, then two worker threads
 * fetch the server profile and icon and hand them to the UI handler as messages 0 and 1. Picking
 * an avatar runs camera or gallery, then doPhoto, then the system crop screen, and
 * onActivityResult scales, saves and marks the result. Done runs onSDNext on a worker thread that
 * posts message 2, and the handler either saves the sender name and closes or, in the add-account
 * flow, runs FinalSetupTask.
 */
package com.zenlefen.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.emailcommon.provider.Account;
import com.zenlefen.email.activity.Welcome;
import com.zenlefen.email.provider.AccountBackupRestore;
import com.flurry.android.FlurryAgent;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.melbetra.seedmail.utils.Constants;
import com.melbetra.seedmail.utils.GetInternetData;
import com.melbetra.seedmail.utils.ImageUtil;
import com.melbetra.seedmail.utils.MySharedPreferences;
import com.melbetra.seedmail.utils.MyToast;
import com.melbetra.seedmail.utils.UserInfoJsonParser2;
import com.melbetra.seedmail.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Launch state lives in static fields, not Intent extras, so callers must go through
 * actionAccountSetupProfile; select_bitmap and mProgressDialog are static as well, and each new
 * page clears select_bitmap.
 */
public class AccountSetupProfile extends AccountSetupActivity implements View.OnClickListener {	
	private static final int REQUEST_SECURITY = 0;	
	/**
	 * Only FROM_ADD_ACCOUNT (0) is tested for; every other value takes the settings-style path.
	 * The default 0 therefore means the add-account flow.
	 */
	private static int CURRENT_FROM_STATE = 0;			//1 from account setting
	private static String current_email = "";			//current account email
	private static long current_accountId = 0;			//current account id

	/**
	 * Invoked only from SaveAndUpdateName, after the sender name is written to the account row.
	 */
	private static AccountSetupProfileCallback mCallback = null;	//type of callback
	public interface AccountSetupProfileCallback{
		public void onFinish(long accountId);		//notice ui change after save data
	}
	public static final String KEY_PHOTO_PATH = "photo_path";
	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult; they
	 * must stay distinct from each other and from REQUEST_SECURITY (0).
	 */
	public static final int SELECT_PIC_BY_TAKE_PHOTO = 10;
	public static final int SELECT_PIC_BY_PICK_PHOTO = 11;
	public static final int CAMERA_RESULT_CUT = 888;
	public static final int CAMERA_RESULT_CUT_OVER = 999;

	ImageView profile_avatar_icon;

	EditText profile_name_et;
	EditText profile_company_et;
	EditText profile_department_et;
	EditText profile_title_et;

	Dialog share_dialog;
	/**
	 * Set by takePhoto; doPhoto uses mPhotoFile's name when it is non-null and otherwise derives a
	 * name from photoUri.
	 */
	private Uri photoUri;
	private String mPhotoPath;
	private File mPhotoFile;

	Context context;
	private int screenWidth;
	private int screenHeight;

	private static ProgressDialog mProgressDialog;
	/**
	 * Replaced in onCreate by the email's hashCode as a string, which may begin with '-'; it names
	 * the saved avatar file and is stored under UserIconName_.
	 */
	private String fileName = "user_icon";
	/**
	 * Avatar to upload, set by the icon fetch thread or by a crop result; onCreate resets it
	 * because the static outlives the previous page.
	 */
	static Bitmap select_bitmap;
	/**
	 * True while an upload is running so repeated Done taps are dropped; handler message 2 and the
	 * avatar dialog's cancel button clear it.
	 */
	boolean mNextButtonInhibit = false;
	/**
	 * Set by onActivityResult after a crop and by onSDNext after comparing fields; the worker
	 * threads read them to decide what to post.
	 */
	private boolean hasChanged_icon = false;
	private boolean hasChanged_info = false;
	private boolean hasChanged_name = false;
	/**
	 * Baseline values for edit detection, first taken in initData from the displayed fields and
	 * replaced by server values in handler message 0.
	 */
	private String changed_name_before = "";
	private String changed_company_before = "";
	private String changed_department_before = "";
	private String changed_title_before = "";

	/**
	 * UI thread handler
	 * 0: show basic user info and sync the name to the server
	 * 1: show icon
	 * 2: result of uploading profile and icon {true,false}
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message, including 0 and 1 from the fetch threads, first dismisses the shared
			// progress dialog.
			Utils.dismissProgressDialog(mProgressDialog);
			switch (msg.what) {
			case 0:
			{
				// If the name field is empty, it shows the server name. If the field holds a
				// different name, that local name is pushed to the server together with the
				// server's own company, department and title.
				final UserInfoJsonParser2 userInfo = (UserInfoJsonParser2) msg.obj;
				final String current_name = profile_name_et.getText().toString();
				if("".equals(current_name)){	//user name is empty
					profile_name_et.setText(userInfo.name);
				}else if(!userInfo.name.equals(current_name)){	//not equal, update
					//post user name back
					new Thread(new Runnable() {
						public void run() {
							//sync to server
							postProfileToSD(current_email, current_name, 
									userInfo.company, userInfo.department, userInfo.title);
						}
					}).start();
				}

				// Company, department and title are overwritten with server values even when
				// cached values were shown.
				profile_company_et.setText(userInfo.company);
				profile_department_et.setText(userInfo.department);
				profile_title_et.setText(userInfo.title);
				//assign values
				changed_name_before = current_name;
				changed_company_before = userInfo.company;
				changed_department_before = userInfo.department;
				changed_title_before = userInfo.title;						
			}
			break;

			case 1:
				if(select_bitmap != null)
					profile_avatar_icon.setImageBitmap(select_bitmap);
				break;

			case 2:
				// arg1 and arg2 are 1 for success; obj carries hasChanged_name as a Boolean.
				boolean info = msg.arg1 == 1;
				boolean icon = msg.arg2 == 1;
				boolean isChangedName = (Boolean)msg.obj;

				// Only one toast is shown; an info failure takes precedence over an icon failure.
				if(!info){
					MyToast.showToast(AccountSetupProfile.this, getResources().getString(R.string.account_setup_porfile_data_update_fails), Toast.LENGTH_LONG);
				}else if(!icon){
					MyToast.showToast(AccountSetupProfile.this, getResources().getString(R.string.account_setup_porfile_icon_update_fails), Toast.LENGTH_LONG);
				}
				// Settings path: if both posts succeed, save the name and close. Otherwise stay
				// open, saving the name locally only if it changed. Add-account path: continue to
				// onNext only when both succeed.
				if(CURRENT_FROM_STATE != FROM_ADD_ACCOUNT){
					if(info && icon){
						//finish current page
						SaveAndUpdateName();
						finish();
					}else{
						//Save names to local db
						if(isChangedName)
							SaveAndUpdateName();
					}					
				}else{//from add account
					if(info && icon){
						onNext();
					}					
				}
				mNextButtonInhibit = false;
				break;
			}
			super.handleMessage(msg);
		}
	};

	public static final int FROM_ADD_ACCOUNT = 0;
	public static final int FROM_SETTING = 1;
	public static final int FROM_USER_ICON = 2;
	/**
	 * action from setting
	 */
	public static void actionAccountSetupProfile(Activity fromActivity, long pAccountId, String pEmail, int pFrom_state){
		// Clearing the static callback keeps a callback from an earlier launch from firing for
		// this one.
		AccountSetupProfile.mCallback = null;
		current_accountId = pAccountId;
		current_email = pEmail;
		AccountSetupProfile.CURRENT_FROM_STATE = pFrom_state;

		fromActivity.startActivity(new Intent(fromActivity, AccountSetupProfile.class));					
	}
	/**
	 * action for callback
	 */
	public static void actionAccountSetupProfile(Activity fromActivity, long pAccountId, String pEmail, int pFrom_state, AccountSetupProfileCallback callback){
		// Only this overload sets the callback; the other overload clears it.
		AccountSetupProfile.mCallback = callback;
		current_accountId = pAccountId;
		current_email = pEmail;
		AccountSetupProfile.CURRENT_FROM_STATE = pFrom_state;

		fromActivity.startActivity(new Intent(fromActivity, AccountSetupProfile.class));		
	}

	/**
	 * Save display name into database and notify callback
	 */
	public void SaveAndUpdateName(){
		// The trimmed name is written both to the senderName column and to the UserSenderName_
		// cache key, so the next initData shows it.
		String c_name = profile_name_et.getText().toString().trim();

		Account account = Account.restoreAccountWithId(context, current_accountId);
		ContentValues cv = new ContentValues();
		cv.put("senderName", c_name);
		account.update(context, cv);

		// notify ui update
		if (mCallback != null) {
			mCallback.onFinish(current_accountId);
		}

		//cache outgoing name		
		MySharedPreferences.init_SP_Instance(this, "SeedMailConfig");
		MySharedPreferences.put_String("UserSenderName_" + current_email, c_name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// restore saved state		
		long savedAccountId = 0;
		String savedEmail = "";
		int savedFromState = 0;
		if(savedInstanceState != null){
			savedAccountId = savedInstanceState.getLong("current_accountId", 0);
			savedEmail = savedInstanceState.getString("current_email", "");
			savedFromState = savedInstanceState.getInt("current_from_state", 0);
		}
		if(savedAccountId != 0 && !"".equals(savedEmail)){
			if(current_accountId != savedAccountId && !current_email.equals(savedEmail)){
				current_accountId = savedAccountId;
				current_email = savedEmail;
				AccountSetupProfile.CURRENT_FROM_STATE = savedFromState;
			}			
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		context = this;
		// The static bitmap would otherwise carry the previous page's avatar into this one.
		select_bitmap = null;
		fileName = current_email.hashCode() + "";
		setContentView(R.layout.account_setup_profile);

		// initView must run before initData, because initData writes into the views it looks up.
		initActionBar();
		initView();
		initData();		
	}

	/**
	 * Upload the profile when done is clicked, or pick an avatar
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.profile_done){
			// Ignored while an upload started by onSDNext has not yet reported through message 2.
			if(!mNextButtonInhibit)			
				onSDNext();
		}
		else if(v.getId() == R.id.profile_avatar_icon){
			show_confirm_avatar_dialog(context);
		}
	}

	/*
	 * back key: leave the page
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  { 
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// In the add-account flow, finishActivity routes on to the next setup screen;
			// otherwise the page just closes. super still runs afterwards.
			if(CURRENT_FROM_STATE == FROM_ADD_ACCOUNT){
				finishActivity();
			}else{
				finish();
			}
		}
		return super.onKeyDown(keyCode, event); 
	}

	/**
	 * init action bar
	 */
	public void initActionBar(){
		getActionBar().setTitle(getResources().getString(R.string.account_setup_porfile_title_tag));
	}
	/**
	 * action bar click listener
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {	
			if(CURRENT_FROM_STATE == FROM_ADD_ACCOUNT){
				finishActivity();
			}else{
				finish();
			}			
		}			
		return super.onOptionsItemSelected(item);
	}
	/**
	 * init view
	 */
	public void initView(){
		/**
		 * screen size
		 */
		WindowManager wm =getWindowManager();  
		Display display = wm.getDefaultDisplay();  
		Point size = new Point();  
		display.getSize(size);  
		screenWidth = size.x;
		screenHeight = size.y;

		profile_avatar_icon = (ImageView) findViewById(R.id.profile_avatar_icon);

		profile_name_et = (EditText) findViewById(R.id.profile_name_et);
		profile_company_et = (EditText) findViewById(R.id.profile_company_et);
		profile_department_et = (EditText) findViewById(R.id.profile_department_et);
		profile_title_et = (EditText) findViewById(R.id.profile_title_et);

		profile_avatar_icon.setOnClickListener(this);

		Button done = (Button) findViewById(R.id.profile_done);

		// Dims the button while pressed; returning false lets the click listener still receive the
		// tap.
		done.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setAlpha(0.5f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setAlpha(1f);
				}
				return false;
			}
		});

		done.setOnClickListener(this);
	}

	/**
	 * init data
	 */
	public void initData(){
		// Cached values win. An empty cached name falls back to the account's mSenderName, which
		// is then cached under the same key.
		MySharedPreferences.init_SP_Instance(this, "SeedMailConfig");
		String name = MySharedPreferences.get_String("UserSenderName_" + current_email, "");
		String company = MySharedPreferences.get_String("UserCompany_" + current_email, "");
		String department = MySharedPreferences.get_String("UserDepartment_" + current_email, "");
		String title = MySharedPreferences.get_String("UserTitle_" + current_email, "");
		String filename = MySharedPreferences.get_String("UserIconName_" + current_email, "");

		if(!"".equals(name)){
			profile_name_et.setText(name);
		}else{
			// get account local data
			Account account = Account.restoreAccountWithId(this, current_accountId);
			String db_name = account.mSenderName;
			if(db_name != null && !"".equals(db_name)){
				profile_name_et.setText(db_name);
				//cache outgoing name
				MySharedPreferences.init_SP_Instance(this, "SeedMailConfig");
				MySharedPreferences.put_String("UserSenderName_" + current_email, db_name);
			}
		}
		if(!"".equals(company)){
			profile_company_et.setText(company);
		}
		if(!"".equals(department)){
			profile_department_et.setText(department);
		}
		if(!"".equals(title)){
			profile_title_et.setText(title);
		}

		//before change
		changed_name_before = profile_name_et.getText().toString();
		changed_company_before = profile_company_et.getText().toString();
		changed_department_before = profile_department_et.getText().toString();
		changed_title_before = profile_title_et.getText().toString();

		//get icon
		if(!"".equals(filename)){
			// Shows the previously saved avatar at once; the background fetch below may replace
			// it.
			Bitmap bm = ImageUtil.readSDImage("com.melbetra", filename);			
			if(bm != null)
				profile_avatar_icon.setImageBitmap(bm);
		}
		// Must follow the cache reads, since the fetch threads overwrite those cache keys.
		getUserDataThread();
	}

	/**
	 * get user data thread
	 */
	private void getUserDataThread(){
		//get data
		new Thread(new Runnable() {
			public void run() {
				// Runs off the UI thread. The cache is written before the handler message, and a
				// null result leaves both the cache and the screen as they are.
				UserInfoJsonParser2 userInfo = SeedMailContentProvider.getInstance().getUserInfo2(AccountSetupProfile.this, current_email);
				if(userInfo != null){
					// cache to sp
					MySharedPreferences.init_SP_Instance(AccountSetupProfile.this, "SeedMailConfig");
					MySharedPreferences.put_String("UserSenderName_" + current_email, userInfo.name);
					MySharedPreferences.put_String("UserCompany_" + current_email, userInfo.company);
					MySharedPreferences.put_String("UserDepartment_" + current_email, userInfo.department);
					MySharedPreferences.put_String("UserTitle_" + current_email, userInfo.title);							

					Message msg = new Message();
					msg.what = 0;
					msg.obj = userInfo;
					handler.sendMessage(msg);					
				}
			}
		}).start();

		//get icon
		new Thread(new Runnable() {
			public void run() {
				Bitmap icon = SeedMailContentProvider.getInstance().getUserIconBitmap(AccountSetupProfile.this, current_email);

				// An avatar cropped meanwhile is kept, and is the one uploaded.
				if(icon != null && !hasChanged_icon){
					// Scales to 120x120 and rounds the corners with radius 5, then saves under
					// fileName and records the name and returned path for onResume and
					// postIconToSD.
					select_bitmap = Utils.getRoundRectBitmap(ImageUtil.zoomImage2(icon, 120, 120), 5);
					//icon in SD_CARD
					String path = ImageUtil.saveImage2SD("com.melbetra", fileName, select_bitmap);
					//save to cache
					MySharedPreferences.init_SP_Instance(AccountSetupProfile.this, "SeedMailConfig");				
					MySharedPreferences.put_String("UserIconName_" + current_email, fileName);
					MySharedPreferences.put_String("UserIconPath_" + current_email, path);

					if(select_bitmap != null){
						handler.sendEmptyMessage(1);
					}					
				}
			}
		}).start();
	}

	/**
	 * upload changed profile and icon to the server
	 */
	private void onSDNext(){
		mNextButtonInhibit = true;
		//get basic info
		final String current_name = profile_name_et.getText().toString();
		final String current_company = profile_company_et.getText().toString();
		final String current_department = profile_department_et.getText().toString();
		final String current_title = profile_title_et.getText().toString();

		//current vs. previous
		if (changed_name_before == null)
			changed_name_before = "";
		if (changed_company_before == null)
			changed_company_before = "";
		if (changed_department_before == null)
			changed_department_before = "";
		if (changed_title_before == null)
			changed_title_before = "";
		// A name change alone does not post to the server. For example, editing only the name
		// gives info=true and icon=true without any request, so the settings path saves the name
		// locally and closes.
		if(!changed_name_before.equals(current_name)){
			hasChanged_name = true;
		}
		if(!changed_company_before.equals(current_company)
				|| !changed_department_before.equals(current_department)
				|| !changed_title_before.equals(current_title))
		{
			hasChanged_info = true;
		}
		
		// The progress dialog appears only when something will be posted; the handler dismisses it
		// on message 2.
		if(hasChanged_info || hasChanged_icon){
			//show user tips for uploading
			mProgressDialog = Utils.createSimpleProgressDialog4cancel(mProgressDialog, this, getResources().getString(R.string.widget_loading), null);
		}

		//post to server
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 2;
				boolean post_info_result = false;
				boolean post_icon_result = false;
				if(hasChanged_info){
					//update info
					post_info_result = postProfileToSD(current_email, current_name, current_company, current_department, current_title);
				}else{
					post_info_result = true;
				}
				// If the icon changed but select_bitmap is null, post_icon_result stays false and
				// the handler shows the icon failure toast.
				if(hasChanged_icon){
					// post icon
					if(select_bitmap != null){
						post_icon_result = postIconToSD(current_email, select_bitmap);
					}	
				}else{
					post_icon_result = true;
				}
				// The edited name is cached whether or not any post succeeded.
				if(hasChanged_name){
					//cache sender name
					MySharedPreferences.init_SP_Instance(AccountSetupProfile.this, "SeedMailConfig");				
					MySharedPreferences.put_String("UserSenderName_" + current_email, current_name);
				}
				// Other fields are cached only after a successful post, or when nothing changed,
				// in which case the same values are rewritten.
				if(post_info_result){
					//cache other profile
					MySharedPreferences.init_SP_Instance(AccountSetupProfile.this, "SeedMailConfig");				
					MySharedPreferences.put_String("UserCompany_" + current_email, current_company);
					MySharedPreferences.put_String("UserDepartment_" + current_email, current_department);
					MySharedPreferences.put_String("UserTitle_" + current_email, current_title);
				}	
				msg.arg1 = post_info_result ? 1 : 0;
				msg.arg2 = post_icon_result ? 1 : 0;
				msg.obj = hasChanged_name;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * update local info into database
	 * just like done
	 */
	private void onNext() {
		// Uses the account held by SetupData rather than reloading it by current_accountId.
		Account account = SetupData.getAccount();
		account.setSenderName(profile_name_et.getText().toString().trim());
		// SERIAL_EXECUTOR runs the database update and backup one task at a time, off the UI
		// thread.
		new FinalSetupTask(account).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private class FinalSetupTask extends AsyncTask<Void, Void, Boolean> {

		private final Account mAccount;
		private final Context mContext;

		public FinalSetupTask(Account account) {
			mAccount = account;
			mContext = AccountSetupProfile.this;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Writes displayName and senderName straight to the account row, then backs up
			// accounts. The returned security-hold flag selects the next screen.
			ContentValues cv = new ContentValues();
			cv.put("displayName", mAccount.getDisplayName());
			cv.put("senderName", mAccount.getSenderName());
			mAccount.update(mContext, cv);

			AccountBackupRestore.backup(AccountSetupProfile.this);

			return Account.isSecurityHold(mContext, mAccount.mId);
		}
		@Override
		protected void onPostExecute(Boolean isSecurityHold) {
			// A held account goes to the security screen; its result returns as REQUEST_SECURITY
			// and ends in finishActivity.
			if (!isCancelled()) {
				if (isSecurityHold) {
					// Show "security hold" screen
					Intent i = AccountSecurity.actionUpdateSecurityIntent(AccountSetupProfile.this, mAccount.mId, false);
					AccountSetupProfile.this.startActivityForResult(i, REQUEST_SECURITY);
				} else {
					finishActivity();
				}
			}
		}
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  
	{		
		switch (requestCode) {
		// The security screen's result code is not checked; setup always continues to
		// finishActivity.
		case REQUEST_SECURITY:
			finishActivity();
			break;


		case SELECT_PIC_BY_TAKE_PHOTO:
		case SELECT_PIC_BY_PICK_PHOTO:
			// A cancelled camera or picker is ignored.
			if (resultCode == RESULT_OK) {
				doPhoto(requestCode, data);
			}
			break;

		case CAMERA_RESULT_CUT_OVER:
			// The crop intent sets return-data, so the cropped image comes back inline as the
			// "data" extra.
			if ((data != null)) {				
				//get bitmap data
				Bitmap pickedBitmap = (Bitmap) (data.getExtras().get("data"));
				if(pickedBitmap != null){
					select_bitmap = pickedBitmap;
					// Applies the same 120x120 scale and rounded corners as the fetch thread, so
					// saved and uploaded avatars share one format.
					select_bitmap = Utils.getRoundRectBitmap(ImageUtil.zoomImage2(select_bitmap, 120, 120), 5);
					if (select_bitmap != null) {
						//icon in SD_CARD
						String path = ImageUtil.saveImage2SD("com.melbetra", fileName, select_bitmap);
						//save to cache
						MySharedPreferences.init_SP_Instance(AccountSetupProfile.this, "SeedMailConfig");				
						MySharedPreferences.put_String("UserIconName_" + current_email, fileName);
						MySharedPreferences.put_String("UserIconPath_" + current_email, path);	
						//set image						
						profile_avatar_icon.setImageBitmap(select_bitmap);
						// Marks the avatar for upload on Done and stops the icon fetch thread from
						// replacing it.
						hasChanged_icon = true;
					}
				}				
			}			
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * redirect to add account
	 */
	private void finishActivity() {
		// A non-zero flow mode finishes the account flow; otherwise the account-created screen
		// opens, or Welcome when SetupData holds no account. The page closes in every case.
		if (SetupData.getFlowMode() != 0) {
			AccountSetupBasics2.actionAccountCreateFinishedAccountFlow(this);
		} else {
			Account account = SetupData.getAccount();
			if (account != null) {
				AccountSetupBasics2.actionAccountCreateFinished(this, account.mId);
			} else {
				Welcome.actionStart(this);	
			}
		}
		finish();
	}

	/**
	 * Post profile to the server
	 * @return true if the server answered "ok"
	 */
	public boolean postProfileToSD(String pEmail, String name, String company, String department, String title) {		
		// get account database id		
		if(current_accountId <= 0){
			current_accountId = SeedMailContentProvider.getInstance().getAccountIdFromEmail(context, current_email);
		}
		try {
			//get request url
			String url = Constants.getUserInfoUrl2(pEmail); 

			//Post parameters
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("company", company));
			params.add(new BasicNameValuePair("department", department));
			params.add(new BasicNameValuePair("title", title));

			InputStream is = GetInternetData.postProfileToSD(this, url, params);
			String result = GetInternetData.convertStreamToString(is);
			// An empty reply fails. Otherwise only the first two characters are compared without
			// case, so "OK saved" succeeds. A one-character reply makes substring throw, which the
			// catch turns into false.
			if("".equals(result))
				return false;
			String str = result.substring(0, 2);			
			if("ok".equalsIgnoreCase(str)){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Post icon to the server
	 * @return true if the server answered "ok"
	 */
	public boolean postIconToSD(String pEmail, Bitmap bitmap) {
		boolean result = false;				
		try {
			//cached icon path
			MySharedPreferences.init_SP_Instance(AccountSetupProfile.this, "SeedMailConfig");
			// The request carries the stored file path under UserIconPath_, written when the
			// avatar was saved, as the "image" parameter.
			String path = MySharedPreferences.get_String("UserIconPath_" + current_email, "");

			//Post parameters
			String url = Constants.getUpdateIconUrl(pEmail);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("image", path));

			InputStream is = GetInternetData.postIconToSD(this, url, params);
			// An empty reply makes substring throw, which is caught, so result stays false.
			String reply = GetInternetData.convertStreamToString(is).substring(0, 2);
			if("ok".equalsIgnoreCase(reply)){
				result = true;							
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//------------------handle avator picking------------------------------------	

	/**
	 * take photo
	 */
	private void takePhoto() {
		// The camera path needs mounted external storage, because the photo is written under
		// DCIM/Camera.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mPhotoPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/DCIM/Camera/"+ getPhotoFileName();
			try {
				mPhotoFile = new File(mPhotoPath);
				if (!mPhotoFile.exists())
					mPhotoFile.createNewFile();
				photoUri = Uri.fromFile(mPhotoFile);
			} catch (IOException e) {
				ContentValues values = new ContentValues();
                photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			// With EXTRA_OUTPUT set, the camera writes the full image to photoUri, so doPhoto
			// finds it by name rather than through the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, SELECT_PIC_BY_TAKE_PHOTO);
		} else {
			Toast.makeText(this, "内存卡不存在,无法拍照", Toast.LENGTH_LONG).show(); 
			return;
		}
	}

	/**
	 * pick photo from gallery
	 */
	private void pickPhoto() {
		// Result returns as SELECT_PIC_BY_PICK_PHOTO with the chosen image's URI in the intent
		// data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);

	}

	private void doPhoto(int requestCode, Intent data) {
		// Gallery results must carry a data URI; camera results rely on photoUri from takePhoto.
		if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
			if (data == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			photoUri = data.getData();
			if (photoUri == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Refresh gallery
		Intent intent = new Intent(
				"android.intent.action.MEDIA_SCANNER_SCAN_FILE", photoUri);
		sendBroadcast(intent);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ContentResolver resolver = getContentResolver();
		String name = null;
		// When takePhoto has created mPhotoFile, its name is used; otherwise the name comes from
		// the URI.
		if (mPhotoFile != null) {
			name = mPhotoFile.getName();
		}
		else {
			String puri = photoUri.toString();
			// A URI without an image suffix, such as a content URI ending in a numeric id, is
			// resolved through its DISPLAY_NAME column.
			if(!puri.endsWith(".png") && !puri.endsWith(".PNG") && !puri.endsWith(".jpg") && !puri.endsWith(".JPG")){
				String[] colms = {MediaStore.Images.Media.DISPLAY_NAME};
				Cursor cursor = resolver.query(photoUri,colms, null, null, null);
				if (cursor != null) {
					int      index = cursor.getColumnIndexOrThrow(colms[0]);
					try {	
						if (cursor.moveToFirst()) {
							name = cursor.getString(index);
						}
					} catch (Exception e) {
						name = "";
					} finally {
						cursor.close();
					}
				}
			}
			//Gets the name(contains suffix) through the formatted String
			if((name == null || "".equals(name)) && !"".equals(puri)){
				name = puri.substring(puri.lastIndexOf("/") + 1, puri.length());
			}
		}
		//Determine if the suffix is correct
		if (name != null && !"".equals(name) && (name.endsWith(".png") || name.endsWith(".PNG") || name.endsWith(".jpg") || name.endsWith(".JPG"))) {
			Uri photoUriInMedia = null;
			// gallery
			if (data == null) {
				Uri systemImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				Cursor cursor = resolver.query(systemImageUri, null,
						MediaStore.Images.Media.DISPLAY_NAME + "=?",
						new String[] { name }, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToLast();
					long id = cursor.getLong(0);
					photoUriInMedia = ContentUris.withAppendedId(systemImageUri,
							id);
				}
				if (cursor != null)
					cursor.close();
			} else {
				photoUriInMedia = data.getData();
			}						
			// Requests a square 250x250 crop returned inline; the result arrives as
			// CAMERA_RESULT_CUT_OVER.
			Intent in = new Intent("com.android.camera.action.CROP");
			in.setDataAndType(photoUriInMedia, "image/*");
			in.putExtra("crop", "true");
			in.putExtra("outputX", 250);
			in.putExtra("outputY", 250);
			in.putExtra("aspectX", 1);
			in.putExtra("aspectY", 1);
			in.putExtra("return-data", true);
			startActivityForResult(in, CAMERA_RESULT_CUT_OVER);
									
		} else {
			Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Generate the picture name
	 */
	private String getPhotoFileName() {
		// The quoted 'IMG' is literal, so the name is IMG_ followed by date and time digits, then
		// .jpg.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}			

	/*
	 * 보여줌... 사진촬영/갤러리/취소 3개 버튼이 있음.
	 */
	private void show_confirm_avatar_dialog(Context mContext) {
		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.profile_dialog_title));
		builder.setMessage(getString(R.string.profile_dialog_message));	
		// Each button first dismisses share_dialog if it is showing. The camera and gallery
		// buttons then start their pickers.
		builder.setPositiveButton(getString(R.string.select_pic_camera), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				if(share_dialog != null){
					if(share_dialog.isShowing())
						share_dialog.dismiss();
				}
				//start camera
				takePhoto();
			}
		});
		builder.setNeutralButton(getString(R.string.select_pic_pick), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(share_dialog != null){
					if(share_dialog.isShowing())
						share_dialog.dismiss();
				}
				//Select Pictures （pick from gallary)
				pickPhoto();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel also re-enables Done.
				mNextButtonInhibit = false;
				if(share_dialog != null){
					if(share_dialog.isShowing())
						share_dialog.dismiss();
				}
			}
		});
		// Kept so the button handlers can dismiss it.
		share_dialog = builder.show();		
	}
	
	/**
	 * on activity destroyed
	 */
	protected void onDestroy() {
		// Clears the icon flag and dismisses the static progress dialog, which would otherwise
		// outlive this page.
		hasChanged_icon = false;
		
		Utils.dismissProgressDialog(mProgressDialog);
		super.onDestroy();
	}

	/**
	 * activity resumed
	 */
	protected void onResume() {		
		//set image
		MySharedPreferences.init_SP_Instance(this, "SeedMailConfig");
		// The in-memory avatar wins. Otherwise the saved file is read back using the cached path
		// and file name.
		if(select_bitmap != null){
			profile_avatar_icon.setImageBitmap(select_bitmap);
		}else{
			String filename = MySharedPreferences.get_String("UserIconName_" + current_email, "");
			String path = MySharedPreferences.get_String("UserIconPath_" + current_email, "");
			if(!"".equals(filename)){								
				Bitmap bm = ImageUtil.readSDImage(path, filename);			
				if(bm != null)
					profile_avatar_icon.setImageBitmap(bm);
			}
		}		
		super.onResume();
	}
	/**
	 * save UI while switch landscape and portrait
	 */
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Stores the static launch state so onCreate can restore it after recreation.
		outState.putLong("current_accountId", current_accountId);
		outState.putString("current_email", current_email);		
		outState.putInt("current_from_state", CURRENT_FROM_STATE);
	}
	/**
	 * on activity paused
	 */
	protected void onPause() {
		super.onPause();
	}

	/**
	 * on activity started
	 */
	@Override
	protected void onStart() {
		// Starts an analytics session, paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	/**
	 * on activity stopped
	 */
	@Override
	protected void onStop() {		
		// Ends the session begun in onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
