/*
 * Login screen that fills the account fields from shared preferences, decrypting the stored
 * password with the DES helper, and shows the cached own avatar. The connection itself is handed
 * to CLoginAnim through startActivityForResult with LOGIN_REQUEST_CODE. That happens from the
 * login button or menu, automatically from onStart when auto login is set, or from onCreate when
 * the intent carries a relogin extra. mIsResult is the shared guard that stops onStart from
 * starting a second attempt. RESULT_OK moves on to CCoworkTabs. The back key and the exit menu
 * both open a confirmation dialog that may drop the saved password.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.cowork.R;
import com.evvirio.cowork.utils.DES;
import com.evvirio.cowork.utils.Sharedutils;
import com.evvirio.cowork.utils.Utils;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.utils.BeemConnectivity;
import com.google.android.gcm.GCMRegistrar;

import org.jivesoftware.smackx.packet.VCard;

public class CLogin extends Activity implements View.OnClickListener {

	private final static String TAG = "CLogin";

	/**
	 * Request code checked in onActivityResult; only results under this code are handled there.
	 */
	private static final int LOGIN_REQUEST_CODE = 1;
	
	/**
	 * Request code for the settings screen opened from the menu button; onActivityResult has no
	 * branch for it, so its result is not acted on.
	 */
	private static final int MANUAL_CONFIGURATION = 2;
	
	private BeemApplication mBeemApplication;
	
	private static final Intent SERVICE_INTENT = new Intent();

	static {
		SERVICE_INTENT.setComponent(new ComponentName(
				"com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	private ImageView mSelfIcon;

	private Button mNextButton;

	private Button mManualConfigButton;

	private EditText mAccountJID;

	private EditText mAccountPassword;

	private CheckBox mAutoLogin;

	private CheckBox mSavePassword;

	private SharedPreferences mSettings;

	/**
	 * Becomes true once a login attempt has been started or has returned. onStart checks it, so
	 * coming back to this activity does not start another automatic attempt. Only the relogin
	 * branch in onCreate resets it to false.
	 */
	private boolean mIsResult;

	private Spinner statusSet;

	private TextView mTextView;

	/**
	 * Created in onCreate. saveAccount encrypts the password with it before storing, and onCreate
	 * decrypts the stored value with it, so both directions go through this one instance.
	 */
	private DES des;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

		// Push registration is tried only when no registration id is stored yet. Any exception is
		// swallowed, so the login screen still opens on devices where the checks fail.
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			if(GCMRegistrar.getRegistrationId(this).equals("")){
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
		} catch (Exception e) {

		}
		Application app = this.getApplication();
		if (app instanceof BeemApplication)
		{
			mBeemApplication = (BeemApplication)app;
			// An already connected session skips the form and goes straight to the tab screen.
			// finish() only marks this activity for closing, so onCreate still runs on and
			// inflates the layout below.
			if (mBeemApplication.isConnected())
			{
				Intent iCoworkTabs = new Intent(this, CCoworkTabs.class);
				iCoworkTabs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(iCoworkTabs);
				this.finish();
			}
			else
			{
				// When there is no connection, the network-state and session-validation services
				// are stopped by action intent before any new login.
				stopService(new Intent(
						"com.evvirio.cowork.CNetWorkState"));
				stopService(new Intent(
						"com.evvirio.cowork.CValidateSession"));
			}
		}

		setContentView(R.layout.c_login);
		// 清空之前的通知
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		mTextView = (TextView) findViewById(R.id.log_as_msg);
		statusSet = (Spinner) findViewById(R.id.StatusSet_Spinner);
		ArrayAdapter<CharSequence> status = ArrayAdapter.createFromResource(
				this, R.array.status_types, android.R.layout.simple_spinner_item);
		status.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSet.setAdapter(status);
		mSelfIcon = (ImageView) findViewById(R.id.SelfIcon_ImageView);
		mManualConfigButton = (Button) findViewById(R.id.Menu_Button);
		mManualConfigButton.setOnClickListener(this);
		mNextButton = (Button) findViewById(R.id.Login_Button);
		mNextButton.setOnClickListener(this);
		mAccountJID = (EditText) findViewById(R.id.Account_EditText);
		mAccountPassword = (EditText) findViewById(R.id.Password_EditText);
		mAutoLogin = (CheckBox) findViewById(R.id.AutoLogin_CheckBox);
		mSavePassword = (CheckBox) findViewById(R.id.SavePassword_CheckBox);

		des = new DES("YOUR_DES_KEY");
		// Restores the status spinner position that login() saved; when nothing is saved, the
		// first entry is selected.
		statusSet.setSelection(mSettings.getInt("status", 0));
		/**
		 * 如果if_update_data参数为true,则删除本地目录并清除已保存的用户名和密码。
		 */
		if(mSettings.getBoolean("if_update_data", true)){
			// The flag defaults to true, so on the first run (flag absent) the directory is
			// deleted and the credentials are removed. The flag is then written as false, which
			// makes this a one-time step until something sets it true again.
			Utils.deleteAppDirectory("/mnt/sdcard/CoWork");
			
			mSettings = PreferenceManager.getDefaultSharedPreferences(this);
			
			SharedPreferences.Editor edit = mSettings.edit();
			//清除用户名和密码
			edit.remove("account_username");
			edit.remove("account_password");
			//设置已清除数据
			edit.putBoolean("if_update_data", false);
			edit.commit();
		}
		String login = mSettings.getString("account_username", "").trim();
		String password = mSettings.getString("account_password", "");
		// The value is decrypted even when the key was absent. The save-password box is ticked
		// only if the decrypted text is non-empty, and the password field always gets the
		// decrypted text.
		password = des.decrypt(password);
		if (! "".equals(login))
		{
			mAccountJID.setText(login);
		}
		if (! "".equals(password))
		{
			mSavePassword.setChecked(true);
		}
		mAccountPassword.setText(password);
		
		// The avatar lookup uses only the local part of the account, e.g. "alice@host" becomes
		// "alice"; an account without '@' is used whole.
		String jid = mAccountJID.getText().toString();
		if (jid.indexOf('@') != -1)
		{
			jid = jid.substring(0, jid.indexOf('@'));
		}
		// The own avatar is kept under the hash the cached own vCard names.
		VCard selfVCard = Sharedutils.loadVCard(this, jid);
		// If no vCard is cached or no avatar is found for its hash, the default icon is shown.
		Bitmap avatar = selfVCard == null ? null : Sharedutils.loadAvatar(this, selfVCard.getField("SAHASH"));
		if (avatar != null)
		{
			mSelfIcon.setImageBitmap(avatar);
		}
		else
		{
			mSelfIcon.setImageDrawable(getResources().getDrawable(R.drawable.c_icon));
		}
		Log.i(TAG, "断线重新登录==="+ getIntent().getBooleanExtra("relogin", false));
		// A relogin extra starts a login right away without requiring auto login, as long as an
		// account is configured and the network is up. mIsResult is cleared first so the check
		// passes, then set so that onStart does not start a second attempt.
		if (getIntent().getBooleanExtra("relogin", false))
		{
			mIsResult = false;
			if (mBeemApplication.isAccountConfigured()
					&& !mIsResult
					&& BeemConnectivity.isConnected(getApplicationContext()))
			{
				mTextView.setText("");
				Intent i = new Intent(this, CLoginAnim.class);
				startActivityForResult(i, LOGIN_REQUEST_CODE);
				mIsResult = true;
			}
				
		}
	}

	@Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        // Runs on every start, so auto login fires when the activity first appears and again
        // whenever the user returns, unless mIsResult shows this instance already made an attempt.
        if (mBeemApplication.isAccountConfigured() && mBeemApplication.isAutoLogin()
        		&& ! mIsResult
        		&& BeemConnectivity.isConnected(getApplicationContext())) {

        	mTextView.setText("");
        	Intent i = new Intent(this, CLoginAnim.class);
        	startActivityForResult(i, LOGIN_REQUEST_CODE);
        	mIsResult = true;
        }
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		// Every result from the login activity sets mIsResult, so onStart does not retry a failed
		// attempt automatically.
		if (requestCode == LOGIN_REQUEST_CODE) {
			mIsResult = true;
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(this,CCoworkTabs.class));
				finish();
			}
			else if (resultCode == RESULT_CANCELED){
				// A cancel that carries data shows its "message" extra both as a toast and in the
				// status line; a cancel without data changes nothing on screen.
				if (data != null) {
					String message = data.getExtras().getString("message");
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					mTextView.setText(message);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; unknown ids fall through to false, leaving them to the
		// framework.
		switch (item.getItemId()) {
			case R.id.login_menu_login:
				login();
				return true;
			case R.id.login_menu_settings:
				mTextView.setText("");
				startActivity(new Intent(this, CSettings.class));
				return true;
			case R.id.login_menu_about:
				createAboutDialog();
				return true;
			case R.id.login_menu_exit:
				exit();
				return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == mNextButton) {
			login();
		} else if (v == mManualConfigButton) {
			// CLEAR_TOP brings an existing settings activity in the task to the front instead of
			// stacking another one.
			Intent i = new Intent(this, CSettings.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, MANUAL_CONFIGURATION);
		}
	}
	
	/**
	 * Display the dialog about box.
	 */
	private void createAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    String versionname = "";
	    try {
	        // If the package is not found, the version name stays empty and the title is still
	        // built.
	        PackageInfo pi = getPackageManager().getPackageInfo("com.evvirio.cowork", 0);
	        versionname = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    String title = getString(R.string.login_about_title, versionname);

	    builder.setTitle(title)
	       .setMessage(R.string.login_about_msg)
	       .setCancelable(false);

	    builder.setNeutralButton(R.string.login_about_button, new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.cancel();
	        }
	    });
	    
	    AlertDialog aboutDialog = builder.create();
	    aboutDialog.show();
	}

	/**
	 * Try to log the user on server.
	 */
	private void login() {
		String errorAlert = "";
		// Only fully empty fields are rejected; input made only of spaces passes. The username is
		// checked first, so at most one message is shown.
		if (("").equals(mAccountJID.getText().toString())) {
			errorAlert = "输入的用户名不能为空";
		} else if ("".equals(mAccountPassword.getText().toString())) {
			errorAlert = "输入的密码不能为空";
		}
		if (!"".equals(errorAlert)) {
			Dialog dialog = new AlertDialog.Builder(CLogin.this).setTitle("错误提示")
					.setMessage(errorAlert)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			dialog.show();
		} else {
			// Credentials, the save-password flag, the auto-login flag and the chosen status are
			// all committed before any connection attempt, even when the network then turns out to
			// be down.
			saveAccount();
			if (mSavePassword.isChecked()) {
				storeIfSavePassword(true);
			} else {
				storeIfSavePassword(false);
			}

			if (mAutoLogin.isChecked()) {
				SharedPreferences.Editor edit = mSettings.edit();
				edit.putBoolean("auto_login", true);
				edit.commit();
			} else {
				SharedPreferences.Editor edit = mSettings.edit();
				edit.putBoolean("auto_login", false);
				edit.commit();
			}

			SharedPreferences.Editor edit = mSettings.edit();
			edit.putInt("status", statusSet.getSelectedItemPosition());
			edit.commit();

			// Without connectivity, the system wireless settings open instead and no login starts;
			// the user has to press login again afterwards.
			if (!BeemConnectivity.isConnected(getApplicationContext())) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			} else {
				Intent i = new Intent(this, CLoginAnim.class);
				startActivityForResult(i, LOGIN_REQUEST_CODE);
				mIsResult = true;
			}
		}
	}

	/**
	 * The username is stored in lower case. The password is always stored encrypted, whatever the
	 * save-password box says, and exit() removes it later when that box was unticked.
	 */
	private void saveAccount() {
		SharedPreferences.Editor edit = mSettings.edit();
		edit.remove("account_username");
		edit.remove("account_password");
		edit.putString("account_username", mAccountJID.getText().toString().toLowerCase());
		String password = mAccountPassword.getText().toString();
		String encryptResult = des.encrypt(password);
		edit.putString("account_password", encryptResult);
		edit.commit();

	}
	
	/**
	 * This flag only decides whether exit() keeps the stored password.
	 */
	private void storeIfSavePassword(boolean ifSavePassword) {
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putBoolean("if_save_password", ifSavePassword);
		edit.commit();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, " " + keyCode);
		// Back never closes the activity directly; it opens the exit confirmation instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 退出程序
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 退出程序
	public void exit() {
		// Confirming removes the stored and relogin passwords unless if_save_password is true,
		// clears notifications, stops both background services and finishes. Cancelling leaves
		// everything as it was.
		Dialog dialog = new AlertDialog.Builder(CLogin.this).setTitle("退出").setMessage("你确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// 如果if_save_password参数为真，则保存再筛选中输入的密码。否则，不再筛选框中保存密码。
						if (!mSettings.getBoolean("if_save_password", false)) {
							SharedPreferences.Editor edit = mSettings.edit();
							edit.remove("account_relogin_password");
							edit.remove("account_password");
							edit.commit();
						}
						
						// 清空之前的通知
						mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						mNotificationManager.cancelAll();
						stopService(new Intent("com.evvirio.cowork.CNetWorkState"));
						stopService(new Intent("com.evvirio.cowork.CValidateSession"));
						finish();

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		dialog.show();
	}
	
	/** The notification manager. */
	private NotificationManager mNotificationManager;
	@Override
	protected void onResume() {
	    // auto_login is read again on every resume, so the checkbox shows any change made in the
	    // settings screen.
	    super.onResume();
	    // 从后台设置页面进来后，显示复选框状态
	    mAutoLogin.setChecked(mSettings.getBoolean("auto_login", false));
	}
	
}
