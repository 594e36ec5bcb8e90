/*
 * Polls a session-validation page with the saved cookie every 25 minutes. onCreate reads the base
 * address, and onStart launches a single loop thread. The loop posts to mHandler, and mHandler
 * runs refresh, which fetches the page and logs whether the reply contains "keep connecting".
 * onDestroy clears running and interrupts the thread so the loop ends.
 */
package com.evvirio.cowork.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CValidateSession extends Service{
	
	private static final String TAG = "CValidateSession";
	
	private SharedPreferences mSettings;
	private String cookie;
	private String urlAddress;
	private boolean running = false;
	private Thread mThread;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {
	
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		urlAddress = mSettings.getString("livebos_IP", "").trim();
		
	}

	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		
		Log.d(TAG, "onStart");
		// A later start finds the check already running.
		if (running) {
			return;
		}
		running = true;
		mThread = new Thread(mRunnable);
		mThread.start();
	}

	@Override
	public void onDestroy() {
		// The flag is cleared before the interrupt, so the woken loop sees running as false and
		// exits instead of sleeping again.
		running = false;
		if (mThread != null) {
			mThread.interrupt();
		}
		super.onDestroy();
	}
	
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			while (running){
				try {
					// 1,500,000 ms is 25 minutes. The first check runs only after the first full
					// sleep.
					Thread.sleep(1500000);
					mHandler.sendMessage(mHandler.obtainMessage());
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
				}
			}

		}
	};

	/**
	 * Created while the service is constructed on the main thread, so refresh and its network
	 * request run on the main looper.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			refresh();
			
		};
	};
	
	private void refresh(){
		int code;
		String resultData = "";
		
		// An empty livebos_IP gives a URL with no protocol. new URL then fails, the error is
		// logged and no request is made.
		String httpUrl = urlAddress + "/touch/plugins/validateSession.jsp";
		// The cookie is read again on every call, so a newly saved cookie is used from the next
		// check on.
		cookie = mSettings.getString("save_cookie", "").trim();
		
		HttpURLConnection urlConn = null;
		InputStreamReader in = null;
		URL url = null;
		try
		{
			url = new URL(httpUrl);
		} catch (MalformedURLException e)
		{
			Log.e(TAG, "MalformedURLException");
		}
		
		if(url != null){
			try
			{
				
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setRequestProperty("Cookie", cookie);
				
				code = urlConn.getResponseCode();
				
				Log.i(TAG, code + "");
				in = new InputStreamReader(urlConn.getInputStream());
				BufferedReader buffer = new BufferedReader(in);
				String inputLine = null;
				while (((inputLine = buffer.readLine()) != null))
				{
					resultData += inputLine + "\n";
				}
				
				in.close();
				urlConn.disconnect();
				Log.i(TAG, resultData.trim() + "");
				
				// The result is only logged. Nothing else changes either way.
				if(resultData.trim().indexOf("keep connecting") != -1){
					Log.i(TAG, "保持连接");
				}else{
					Log.i(TAG, "连接超时");
				}
				
			} catch (IOException e)
			{
				Log.e(TAG, "IOException");
			}
		} else
		{
			Log.e(TAG, "Url NULL");
		}
	}
}
