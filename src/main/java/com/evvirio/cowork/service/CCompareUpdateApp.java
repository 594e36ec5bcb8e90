/*
 * Checks a server-side properties file for a newer build and, if there is one, broadcasts its
 * download URL. onStart reads the update URL from preferences, falling back to a string resource,
 * and fetches it on a new thread. It parses the reply as Java properties and compares version with
 * the installed versionCode. For a newer version it stores if_update_data, sends the
 * CUpdateAppReceiver broadcast and stops the service.
 */
package com.evvirio.cowork.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvirio.cowork.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class CCompareUpdateApp extends Service {
	protected static final String TAG = "CCompareUpdateApp";
	private SharedPreferences mSettings;

	/**
	 * 使用默认的主机名认证
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		// Passes the check to the platform's default verifier, so https host checking works as if
		// no verifier had been set.
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * 使用系统默认的SSL认证
	 */
	private static void installDefaultSSLContext() {
		// Install an SSL context backed by the platform's default trust managers
		try {
			// Passing null key and trust managers makes the context use the platform defaults. The
			// new factory becomes the default for every HttpsURLConnection in the process. If this
			// fails, the stack trace is printed and the previous factory stays.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onStart(Intent intent, int startId) {

		new Thread() {

			public void run() {
				InputStreamReader in = null;
				String httpUrl = mSettings.getString("cowork_autoupdate_url",
						getResources().getString(R.string.c_updateProFile));
				String resultData = "";
				URL url = null;
				try {
					url = new URL(httpUrl);
				} catch (MalformedURLException e) {
					Log.e(TAG, "MalformedURLException");
				}

				if (url != null) {
					HttpURLConnection urlConn = null;
					HttpsURLConnection https = null;
					try {
						Properties properties = new Properties();
						int code;
						// Only the https branch sets a 10 second connect timeout and the POST
						// method. The http branch uses the connection's defaults.
						if (url.getProtocol().toLowerCase().equals("https")) {
							CCompareUpdateApp.installDefaultSSLContext();
							https = (HttpsURLConnection) url.openConnection();
							https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

							https.setDoInput(true); // 允许输入
							https.setConnectTimeout(10 * 1000);
							https.setRequestMethod("POST");
							https.setRequestProperty("accept", "*/*");

							code = https.getResponseCode();
							https.connect();

							in = new InputStreamReader(https.getInputStream());
						} else {
							urlConn = (HttpURLConnection) url.openConnection();
							code = urlConn.getResponseCode();

							in = new InputStreamReader(
									urlConn.getInputStream());
						}

						Log.i(TAG, code + "");

						// Any other status skips parsing, so nothing is broadcast.
						if (code == HttpURLConnection.HTTP_OK) {
							Log.i(TAG, "网络连接上");

							BufferedReader buffer = new BufferedReader(in);
							String inputLine = null;
							// The lines are joined with '\n' and trimmed, then parsed as key=value
							// properties.
							while (((inputLine = buffer.readLine()) != null)) {
								resultData += inputLine + "\n";
							}
							in.close();
							String resultDataStr = resultData.trim();
							Log.i(TAG, resultDataStr + "");

							ByteArrayInputStream stream = new ByteArrayInputStream(
									resultDataStr.getBytes());

							if (stream != null) {

								properties.load(stream);

								stream.close();
							}

							String update_date = properties
									.getProperty("update_date");
							Log.i(TAG, "更新完执行操作==" + update_date);
							 String version=properties.getProperty("version");
							 Log.i(TAG,"vesioon=="+version);
							// A missing version leaves 0, which never beats a real versionCode.
							// Any value that is not a decimal integer makes Long.valueOf throw
							// NumberFormatException, which this try does not catch.
							Long updateVer = 0L;
							if (version != null) {
								updateVer = Long.valueOf(version);
							}
							PackageManager manager = getPackageManager();
							PackageInfo packageInfo;
							int localVer = 0;

							try {
								packageInfo = manager.getPackageInfo(
										getPackageName(), 0);
								localVer = packageInfo.versionCode;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

							Log.i(TAG, "localVer=" + localVer + " updateVer="
									+ updateVer);

							// localVer is still 0 when the package lookup failed, and then no
							// update is offered. Example: installed 12 with version=13 passes,
							// while 13 against 13 does not.
							if (localVer != 0 && updateVer > localVer) {
								SharedPreferences mPrefs = PreferenceManager
										.getDefaultSharedPreferences(CCompareUpdateApp.this);
								SharedPreferences.Editor edit = mPrefs.edit();
								// Only the exact text "true" stores true. "false", a missing key
								// or any other text stores false.
								if ("true".equals(update_date)) {
									edit.putBoolean("if_update_data", true);
									edit.commit();
								} else if ("false".equals(update_date)) {
									edit.putBoolean("if_update_data", false);
									edit.commit();
								} else {
									edit.putBoolean("if_update_data", false);
									edit.commit();
								}
								StringBuffer download = new StringBuffer();
								download.append(url.getProtocol() + "://");
								download.append(url.getHost());
								if (url.getPort() != -1) {
									download.append(":");
									download.append(url.getPort());
								}
								download.append(properties.getProperty("file"));

								Intent intent = new Intent();
								intent.putExtra("downloadurl", download
										.toString());
								intent.setAction("com.evvirio.cowork.CUpdateAppReceiver");
								Log.i(TAG, download.toString());

								sendBroadcast(intent);
							}
						}
						// Runs only when no IOException was thrown, so a failed request leaves the
						// service running.
						CCompareUpdateApp.this.stopSelf();

					} catch (IOException e) {
						Log.e(TAG, "IOException");
					} finally {
						if (in != null) {
							try {
								in.close();// 流关闭
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (https != null) {
							https.disconnect();
						}
						if (urlConn != null) {
							urlConn.disconnect();// 关闭连接
						}
					}
				} else {
					Log.e(TAG, "Url NULL");
				}
			}
		}.start();

	}
}
