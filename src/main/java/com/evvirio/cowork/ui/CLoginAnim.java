/*
 * In onCreate the receiver is registered and the service is started and bound; the connection then
 * runs LoginTask at most once. LoginTask calls connectSync in the background and reads the outcome
 * from the application. On failure it sets mLoginFailed and runs mFailure at once if a reason is
 * known, or otherwise after FAILURE_WAIT. The receiver cuts that wait short when the reason
 * arrives. onDestroy clears the pending post, the animation, the receiver and the binding.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.view.LoginWaitView;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.service.aidl.IXmppFacade;

/**
 * Login progress screen, started for a result by CLogin and CNewTicker. It starts and binds the
 * service and has it connect and log in off the UI thread. It returns RESULT_OK when logged in,
 * or RESULT_CANCELED with a "message" extra saying why. Cancel and Back return RESULT_CANCELED
 * without data.
 */
public class CLoginAnim extends Activity implements View.OnClickListener {

	private static final String TAG = "CLoginAnim";

	private static final Intent SERVICE_INTENT = new Intent();

	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	/** How long a failed login waits for the service's reason before it gives up on it. */
	private static final long FAILURE_WAIT = 3000;

	private LoginWaitView mLogo;

	private TextView mStatusText;

	private boolean mBinded;

	private final ServiceConnection mServConn = new BeemServiceConnection();

	private final LoginTask mTask = new LoginTask();

	private final Handler mHandler = new Handler();

	/** The reason of the last failure, from the "BeemConnectionClosed" broadcast. */
	private String mErrorMessage;

	/**
	 * Set only after a failed task; before that the receiver just records the reason, so an early
	 * broadcast does not end the screen.
	 */
	private boolean mLoginFailed;

	/**
	 * The service broadcasts "BeemConnectionClosed" with the exception text as "message" when the
	 * connection or the login fails.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CharSequence message = intent.getCharSequenceExtra("message");
			Log.i(TAG, "连接关闭: " + message);
			// A broadcast without a message keeps any earlier reason.
			if (message != null) {
				mErrorMessage = message.toString();
			}
			if (mLoginFailed) {
				// Drops the delayed post and handles the failure at once with the new reason.
				mHandler.removeCallbacks(mFailure);
				mFailure.run();
			}
		}
	};

	private final Runnable mFailure = new Runnable() {
		public void run() {
			// Once cancel or an earlier run has finished the activity, a later run leaves the
			// result unchanged.
			if (isFinishing()) {
				return;
			}
			// Without a reason the text is "登录失败: 未知错误".
			String text = "登录失败: " + (mErrorMessage != null ? mErrorMessage : "未知错误");
			setResult(RESULT_CANCELED, new Intent().putExtra("message", text));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.c_login_anim);
		mLogo = (LoginWaitView) findViewById(R.id.loginanim_logo_anim);
		mStatusText = (TextView) findViewById(R.id.loginanim_status_text);
		findViewById(R.id.loginanim_cancel_button).setOnClickListener(this);
		// Registered before the service starts, so a broadcast sent during login is not missed.
		registerReceiver(mReceiver, new IntentFilter("BeemConnectionClosed"));
		// Started as well as bound, so the service outlives this screen.
		startService(SERVICE_INTENT);
		mBinded = bindService(SERVICE_INTENT, mServConn, BIND_AUTO_CREATE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A frame animation starts only once its view is attached to the window.
		if (hasFocus) {
			mLogo.startWaitView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps a pending mFailure from running after the screen is gone.
		mHandler.removeCallbacks(mFailure);
		mLogo.stopWaitView();
		unregisterReceiver(mReceiver);
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
	}

	@Override
	public void onClick(View v) {
		cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void cancel() {
		Log.i(TAG, "取消登录");
		// A cancelled task skips onPostExecute, so no RESULT_OK can follow this RESULT_CANCELED.
		mTask.cancel(true);
		setResult(RESULT_CANCELED);
		finish();
	}

	private class BeemServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			IXmppFacade xmppFacade = IXmppFacade.Stub.asInterface(service);
			// A reconnection does not start the login again, since an AsyncTask runs only once.
			if (mTask.getStatus() == AsyncTask.Status.PENDING) {
				mTask.execute(xmppFacade);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * Connects and logs in through the facade. The service reports success through
	 * BeemApplication.isConnected().
	 */
	private class LoginTask extends AsyncTask<IXmppFacade, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			mStatusText.setText(R.string.loganim_connecting);
		}

		@Override
		protected Boolean doInBackground(IXmppFacade... params) {
			try {
				params[0].connectSync();
			} catch (RemoteException e) {
				Log.e(TAG, "connectSync", e);
				// A binder failure becomes the reason, so the failure is reported without the
				// wait.
				mErrorMessage = e.toString();
			}
			// The outcome of connectSync is not used; success is whatever the application reports
			// afterwards.
			return ((BeemApplication) getApplication()).isConnected();
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			if (connected) {
				Log.i(TAG, "登录成功");
				mStatusText.setText(R.string.loganim_login_success);
				setResult(RESULT_OK);
				finish();
				return;
			}
			Log.i(TAG, "登录失败: " + mErrorMessage);
			mStatusText.setText(R.string.loganim_login_failed);
			// Set before the branch, so a broadcast arriving during the wait finishes the screen.
			mLoginFailed = true;
			// The broadcast carrying the reason may come after this; wait for it a little.
			if (mErrorMessage != null) {
				mFailure.run();
			} else {
				mHandler.postDelayed(mFailure, FAILURE_WAIT);
			}
		}
	}
}
