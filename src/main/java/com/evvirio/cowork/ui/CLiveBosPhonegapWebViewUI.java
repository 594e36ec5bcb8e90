/*
 * Shows a Cordova web view for a page picked by the launching intent and connects that page to
 * native features. onCreate builds the layout, holds a partial wake lock, sets up the WebView and
 * exposes two JavaScript objects, "livebos" and "cowork", plus a download listener. onResume binds
 * the XMPP service. When the service connects, BeemServiceConnection reads the intent extras,
 * fetches an activation URL once per import URL, loads it, and passes any pending feed bundle to
 * the page. Downloads run on a worker thread in down_file, which reports progress through sendMsg
 * and sendError so that downloadHandler can update the dialog on the main thread.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.geocoder.Geocoder;
import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.view.ControlPanel;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.cordova.DroidGap;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Extends DroidGap, so appView exists only after init() has run in onCreate.
 */
public class CLiveBosPhonegapWebViewUI extends DroidGap {
	private static final String TAG = "LiveBosWebViewUI";
	private ProgressBar pb;
	private ProgressBar g_progressBarDownLoadFile;
	private Timer timer;
	private AlertDialog mWaitDownloadDialog;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBar_Horizontal;

	TextView tv;
	AlertDialog alertDialog;

	// 连上的AndroidService接口
	private IXmppFacade mXmppFacade;
	// AndroidService需要使用的Intent，由登陆Activity传递过来
	private static Intent SERVICE_INTENT;

	/**
	 * Read from the "livebos_IP" preference in onCreate and passed to getActivate when the
	 * activation protocol is not 2.
	 */
	private String urlAddress = "";

	/**
	 * Set in onServiceConnected and loaded into the WebView, then cleared when the service
	 * disconnects.
	 */
	private String activateUrl = "";
	// 是否绑定上AndroidService
	private boolean mBinded;

	// 跳转过来的参数
	private String importUrl = "";
	private String importTitle = "";
	private String liveBOSID = "";
	private String contextText = "";
	private String Base64Img = "";
	private String BaseImgName = "";
	/**
	 * instID and stepID come from the intent extras and are reset to zero after use, so a later
	 * reconnection does not rebuild the workflow URL.
	 */
	private long instID;
	private int stepID;
	private WebView liveBos_WebView;

	// 记录令牌地址
	public static Vector<String> urls = new Vector<String>();
	public static String cookie = "";
	private SharedPreferences mSettings;
	private CookieManager cookieManager;
	// 定义一个黑色背景图，遮住不需要显示的控件
	private FrameLayout mFrameLayout;
	private ControlPanel mControlPanel;
	private ImageButton webview_tool;
	final Activity context = this;
	private final Handler mHandler = new Handler();
	public static boolean isActivate = false;
	/**
	 * Makes a child fill its parent in both directions, so the inflated layout covers the whole
	 * root frame.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	private Geocoder coder;
	/* 全局的唤醒锁，防止进入休眠状态 */
	private PowerManager.WakeLock wakeLock = null;

	protected static final int RESULT_CODE = 102;

	private PackageManager pkgMgr;

	/**
	 * onResume binds with SERVICE_INTENT, so CLiveBosWebViewUI must have set its copy before this
	 * activity is constructed.
	 */
	public CLiveBosPhonegapWebViewUI() {
		SERVICE_INTENT = CLiveBosWebViewUI.SERVICE_INTENT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for launchThirdPartyApp, which runs later from page JavaScript.
		pkgMgr = getPackageManager();
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);

		mFrameLayout = (FrameLayout) LayoutInflater.from(this).inflate(
				R.layout.c_liveboswebview, null);

		frameLayout.addView(mFrameLayout, COVER_SCREEN_PARAMS);
		// The activity's findViewById can reach the inflated button only because mFrameLayout was
		// attached to the content view on the line above.
		webview_tool = (ImageButton) findViewById(R.id.webview_tool_imagebutton);
		webview_tool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click toggles the panel. Hiding it cancels any pending auto-hide timer so
				// the timer cannot fire on a panel that is already hidden.
				if (mControlPanel.getVisibility() == View.VISIBLE) {
					mControlPanel.hide();
					if (timer != null) {
						timer.cancel();
					}
				} else {
					mControlPanel.show();
					// 4秒后自动隐藏面板
					timer = new Timer(true);
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							// Message 2 sends the hide back to the UI thread through handler.
							// handler is only assigned further down in onCreate, but no click can
							// arrive before onCreate returns.
							handler.sendEmptyMessageDelayed(2, 0);
						}

					}, 4000);
				}

			}
		});

		// 注册Receiver接收xmpp连接关闭广播
		getApplicationContext().registerReceiver(mReceiver,
				new IntentFilter("BeemConnectionClosed"));
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		urlAddress = mSettings.getString("livebos_IP", "");

		coder = new Geocoder(this);

		/* 获取电源管理器对象 */
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is acquired here for the whole life of the activity and released only in
		// onDestroy.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				TAG);
		wakeLock.acquire();

		mProgressBar = (ProgressBar) findViewById(R.id.c_livebos_webview_progressBar);
		mProgressBar_Horizontal = (ProgressBar) findViewById(R.id.c_livebos_webview_progressBar_Horizontal);

		// The download dialog has two bars: pb shows determinate progress when the size is known,
		// and down_long_pb is shown when it is not.
		View dialogView = LayoutInflater.from(this).inflate(

		R.layout.c_download_progressbar, null);
		pb = (ProgressBar) dialogView.findViewById(R.id.down_pb);
		tv = (TextView) dialogView.findViewById(R.id.down_tv);
		g_progressBarDownLoadFile = (ProgressBar) dialogView
				.findViewById(R.id.down_long_pb);

		mWaitDownloadDialog = new AlertDialog.Builder(this).setTitle("下载中")
				.setView(dialogView).create();

		// Handles page-loading messages: 0 shows both loading bars, 1 hides them, and 2 hides the
		// control panel after the timer fires.
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						mProgressBar.setVisibility(View.VISIBLE);
						mProgressBar_Horizontal.setVisibility(View.VISIBLE);
						break;
					case 1:
						mProgressBar.setVisibility(View.GONE);
						mProgressBar_Horizontal.setVisibility(View.GONE);
						break;
					case 2:
						mControlPanel.hide();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		/* 调用Cordova的init() */
		init();

		// Cordova creates appView in init(), so the settings, ControlPanel and bridges below must
		// come after that call.
		liveBos_WebView = appView;
		mControlPanel = new ControlPanel(this, webview_tool, liveBos_WebView);
		mControlPanel.setVisibility(View.GONE);
		mFrameLayout.addView(mControlPanel);

		WebSettings settings = liveBos_WebView.getSettings();
		// 网页自适应屏幕宽度
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		liveBos_WebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		liveBos_WebView.getSettings().setJavaScriptEnabled(true);
		liveBos_WebView.getSettings().setAllowFileAccess(true);
		liveBos_WebView.getSettings().setDomStorageEnabled(true);

		// Page scripts call these methods as livebos.back(), livebos.close(), livebos.sendMsg()
		// and livebos.getFile(name).
		liveBos_WebView.addJavascriptInterface(new Object() {
			public void back() {
				Log.d(TAG, "浏览器退出");
				// WebView JavaScript bridge calls arrive off the UI thread, so the tab switch is
				// posted to mHandler.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// With no tab host yet, this starts the tabs activity instead of switching
						// tabs.
						if (Constant.tabHost == null) {
							startActivity(new Intent(CLiveBosPhonegapWebViewUI.this, CCoworkTabs.class));
							return;
						}
						Constant.tabHost.setCurrentTab(0);
					}

				});

			}

			public void close() {
				Log.d(TAG, "浏览器关闭");
				Intent intent = new Intent(CLiveBosPhonegapWebViewUI.this,
						CCoworkTabs.class);
				// REORDER_TO_FRONT brings an existing tabs activity forward instead of creating a
				// new one. The activity then finishes itself.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				CLiveBosPhonegapWebViewUI.this.startActivity(intent);
				CLiveBosPhonegapWebViewUI.this.finish();

			}

			public void sendMsg() {
				Log.d(TAG, "发微博");
				Intent intent = new Intent(CLiveBosPhonegapWebViewUI.this,
						CNewblog2UI.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				CLiveBosPhonegapWebViewUI.this.startActivity(intent);

			}

			// Reads an asset as GBK text and joins its lines with no separators, so "a\nb" comes
			// back as "ab". Any failure returns "".
			public String getFile(String name) {
				Log.d(TAG, "获取资源文件");
				try {
					InputStreamReader inputReader = new InputStreamReader(
							CLiveBosPhonegapWebViewUI.this.getResources()
									.getAssets().open(name), "gbk");
					BufferedReader bufReader = new BufferedReader(inputReader);
					String line = "";
					String templine = "";
					while ((templine = bufReader.readLine()) != null) {
						line += templine;
					}
					return line;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "";
			}

		}, "livebos");
		// Page scripts call these methods as cowork.launchThirdPartyApp(...) and
		// cowork.getAddressesFromLocation(...).
		liveBos_WebView.addJavascriptInterface(new Object() {

			// If the package is not installed, getApplicationInfo throws. The intent then becomes
			// a market details view for that package id.
			public void launchThirdPartyApp(String packageName) {
				Intent intent;
				try {
					pkgMgr.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
					intent = pkgMgr.getLaunchIntentForPackage(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					Uri uri = Uri.parse("market://details?id=" + packageName);
					intent = new Intent(Intent.ACTION_VIEW, uri);
				}
				startActivity(intent);
			}

			// Asks the geocoder for at most 3 results and returns a JSON array string, one entry
			// per address. For example, two results give ["A附近", "B附近"]. An AMapException returns
			// {"error":"message"} instead.
			public Object getAddressesFromLocation(double lat, double lng) {
				try {
					List<Address> addresses = coder.getFromLocation(lat, lng, 3);
					StringBuilder json = new StringBuilder();
					json.append("[");
					for (int i = 0;i < addresses.size(); ++i) {
						if (i != 0) {
							json.append(", ");
						}
						Address addr = addresses.get(i);
						json.append("\"").append(addr.getAdminArea()).append(addr.getSubLocality()).append(addr.getFeatureName()).append("附近").append("\"");
					}
					json.append("]");
					return json.toString();
				} catch (AMapException e) {
					e.printStackTrace();
					return "{" + "\"error\":" + "\"" + e.getErrorMessage() + "\"}";
				}
			}

		}, "cowork");

		// Replaces WebView's default download handling: it shows the wait dialog, picks a session
		// cookie, and runs down_file on a new thread.
		liveBos_WebView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, final String mimetype,
					final long contentLength) {
				Log.i(TAG, "开始下载");
				mWaitDownloadDialog.show();
				String urlcookie = "";
				// Splits the URL on "&" and keeps the last part that starts with "JSESSIONID=".
				// For example, "x?a=1&JSESSIONID=abc" gives "JSESSIONID=abc". With no match, the
				// WebView cookie for the URL is used.
				String urlParts[] = url.split("&");
				if (urlParts != null) {
					for (int i = 0; i < urlParts.length; i++) {
						if (urlParts[i].startsWith("JSESSIONID=")) {
							urlcookie = urlParts[i];
						}
					}
				}
				if ("".equals(urlcookie)) {
					urlcookie = CookieManager.getInstance().getCookie(url);
				}

				// The anonymous Thread below can only capture a final local.
				final String cookie = urlcookie;
				Log.i(TAG, "1=" + url);
				Log.i(TAG, "2=" + userAgent);
				Log.i(TAG, "3=" + contentDisposition);
				Log.i(TAG, "4=" + mimetype);
				Log.i(TAG, "5=" + contentLength);
				Log.i(TAG, "自定义下载");
				// Network and file I/O stay off the UI thread. An IOException becomes message -1,
				// which shows a toast and closes the dialog.
				new Thread() {
					public void run() {
						try {
							down_file(url, "/sdcard/CoWork/files/", mimetype,
									cookie, contentLength);
						} catch (IOException e) {
							e.printStackTrace();
							sendError("文件下载失败");
						}
					};
				}.start();
			}
		});

	}

	// 下载文件
	long fileSize;
	String filename;
	long downLoadFileSize;
	String fileEx;
	String fileNa;
	
	/**
	 * The filename is taken as everything after the first occurrence of this marker in the
	 * Content-Disposition header.
	 */
	private static final String FILE_NAME_STRING = "filename=";
	private static final String CONTEN_DISPOSTION_STRING = "Content-Disposition";
	

	/**
	 * Downloads strUrl into path and takes the filename from the response headers. It refuses any
	 * name that resolves outside path, then opens the saved file with the given mimetype. Progress
	 * is reported through messages 0 to 3.
	 */
	@SuppressWarnings("deprecation")
	public void down_file(String strUrl, String path, String mimetype,
			String cookie, long contentLength) throws IOException {
		// Default name, used when the response has no Content-Disposition header.
		filename = "tmpfile.tmp";
		InputStream is = null;
		long contentLength_tmp = 0;
		String contentDisposition = null;
		// The charset used to decode the filename. A server can override it with the
		// AxAdr-Attachment-Encoding header.
		String axAdrAttachmentEncoding = "UTF-8";
		URL url = new URL(strUrl);

		// 判断HTTP还是HTTPS
		if (url.getProtocol().toLowerCase().equals("https")) {
			HttpsURLConnection https = (HttpsURLConnection) url
					.openConnection();
			https.setDoInput(true);
			// 建立连接
			https.setConnectTimeout(10 * 1000);
			https.setRequestMethod("POST");
			https.setRequestProperty("accept", "*/*");
			https.setRequestProperty("Cookie", cookie);

			int resCode = https.getResponseCode();
			https.connect();
			// 读取响应头信息
			if (resCode == 200) {
				// A positive "size" header replaces the length given by the listener. For example,
				// "2048" gives 2048. A missing header gives -1, which keeps the listener's value.
				contentLength_tmp = (https.getHeaderField("size")) == null ? -1L
						: Long.parseLong(https.getHeaderField("size"));
				if (contentLength_tmp > 0L) {
					contentLength = contentLength_tmp;
				}
				contentDisposition = https
						.getHeaderField(CONTEN_DISPOSTION_STRING);// 获取文件头信息
				String _axAdrAttachmentEncoding = https
						.getHeaderField("AxAdr-Attachment-Encoding");
				if (_axAdrAttachmentEncoding != null) {
					axAdrAttachmentEncoding = _axAdrAttachmentEncoding;
				}
			}

			is = https.getInputStream();
		} else {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(strUrl);
			get.setHeader("Cookie", cookie);
			HttpResponse response = client.execute(get);
			// The plain-HTTP branch turns any non-200 status into an IOException, which the caller
			// thread reports as a download error.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(response.getStatusLine().toString());
			}
			Header contentDispositionHeader = response
					.getFirstHeader(CONTEN_DISPOSTION_STRING);
			contentDisposition = contentDispositionHeader == null ? null : contentDispositionHeader
					.getValue();// 获取文件头信息
			Header _axAdrAttachmentEncodingHeader = response
					.getFirstHeader("AxAdr-Attachment-Encoding");
			if (_axAdrAttachmentEncodingHeader != null) {
				axAdrAttachmentEncoding = _axAdrAttachmentEncodingHeader
						.getValue();
			}

			HttpEntity entity = response.getEntity();
			// HttpEntity reports a negative length when it is unknown. That value then selects the
			// indeterminate progress bar below.
			contentLength_tmp = entity.getContentLength();
			is = entity.getContent();
			contentLength = contentLength_tmp;
		}

		if (contentDisposition == null) {
			contentDisposition = FILE_NAME_STRING + filename; // 没有文件头时用默认文件名
		}
		// For 'attachment; filename="r.pdf"', the substring is "\"r.pdf\"", and removing the
		// quotes gives r.pdf. The header text was read as ISO-8859-1, so its bytes are decoded
		// again with the server's charset.
		filename = contentDisposition.substring(contentDisposition
				.indexOf(FILE_NAME_STRING)
				+ FILE_NAME_STRING.length());
		filename = filename.replace("\"", "");
		filename = new String(filename.getBytes("iso-8859-1"),
				axAdrAttachmentEncoding);
		Log.i(TAG, "文件长度：" + contentLength);
		fileSize = contentLength;
		Log.i(TAG, "文件大小：" + fileSize);
		// An unknown size is only logged; the download still goes ahead.
		if (fileSize <= 0)
			Log.e(TAG, "无法获知文件大小 ");
		if (is == null) {
			throw new RuntimeException("stream is null");
		}

		// The listener passes this same directory as path, so creating it here ensures the
		// target's parent exists.
		File downloadDirectory = new File("/sdcard/CoWork/files/");
		if (!downloadDirectory.isDirectory()) {
			downloadDirectory.mkdirs();
		}

		// Both paths are canonicalized before the comparison. A name such as "../x" resolves
		// outside path and is rejected, as is an empty name, which resolves to the directory
		// itself. The input stream is closed before the exception is thrown.
		File targetFile = new File(path + filename);
		File baseDirectory = new File(path).getCanonicalFile();
		if (!targetFile.getCanonicalPath().startsWith(
				baseDirectory.getPath() + File.separator)) {
			is.close();
			throw new IOException("invalid file name: " + filename);
		}

		FileOutputStream fos = new FileOutputStream(targetFile);
		byte[] buf = new byte[1024];
		downLoadFileSize = 0;
		// A size of -1 sends message 3, which shows the indeterminate bar. Any other size sends
		// message 0, which sets up the determinate bar.
		if (fileSize != -1) {
			sendMsg(0);
		} else {
			sendMsg(3);
		}
		// Copies the stream in 1 KB chunks. At end of stream it reports completion, closes the
		// input and tries to open the file.
		while (true) {
			int numread = is.read(buf);
			if (numread == -1) {
				sendMsg(2); // 这个地方要注意下load和download的消息不要重复
				// download完毕后，自动打开文件
				try {
					is.close();
				} catch (Exception ex) {
					Log.e("tag", "error: " + ex.getMessage(), ex);
				}
				// If no app can view this mimetype, only a warning is logged; the file stays in
				// place.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + path + filename),
						mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG,
							"Couldn't find activity to view mimetype: "
									+ mimetype);
				}
				break;
			}
			fos.write(buf, 0, numread);
			downLoadFileSize += numread;
			// Progress messages go out per chunk, and only when the size is known.
			if (fileSize != -1) {
				sendMsg(1);
			}
		}
	}

	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}

	};

	/**
	 * This handler is created during field initialization on the main thread, so its UI updates
	 * run there even though the messages come from the download thread.
	 */
	private Handler downloadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// Case 0 falls through into case 1 on purpose, so setting the maximum also
					// draws the first progress value.
					g_progressBarDownLoadFile.setVisibility(View.GONE);
					pb.setVisibility(View.VISIBLE);
					pb.setMax((int) fileSize);
				case 1:
					// Avoids dividing by zero for an empty file.
					if (fileSize == 0) {
						break; // 空文件
					}
					pb.setProgress((int) downLoadFileSize);
					// Percentage done. For example, 512 of 2048 bytes gives 25%.
					int result = (int) (downLoadFileSize * 100 / fileSize);
					tv.setText(result + "%");
					break;
				case 2:
					Toast.makeText(CLiveBosPhonegapWebViewUI.this, "文件下载完成",
							Toast.LENGTH_LONG).show();
					mWaitDownloadDialog.cancel();
					break;
				case 3:
					g_progressBarDownLoadFile.setVisibility(View.VISIBLE);
					pb.setVisibility(View.GONE);
					break;
				case -1:
					String error = msg.getData().getString("error");
					Toast.makeText(CLiveBosPhonegapWebViewUI.this, error,
							Toast.LENGTH_LONG).show();
					mWaitDownloadDialog.cancel();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Every call posts to downloadHandler; the page-loading handler uses separate codes and never
	 * receives these.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		downloadHandler.sendMessage(msg);
	}

	/**
	 * The message text is stored under "error", the key that case -1 reads.
	 */
	private void sendError(String error) {
		Message msg = new Message();
		msg.what = -1;
		msg.getData().putString("error", error);
		downloadHandler.sendMessage(msg);
	}

	/**
	 * Returning true without adding items shows no options.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bindService returns whether the binding started. mBinded keeps repeated resumes from
		// binding twice.
		if (!mBinded) {
			mBinded = getApplicationContext().bindService(SERVICE_INTENT,
					mServConn, Context.BIND_AUTO_CREATE);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// Unbinding on every pause means onServiceConnected runs again on each resume. The urls
		// check prevents a second load of the same page.
		if (mBinded) {
			getApplicationContext().unbindService(mServConn);
			mBinded = false;
		}
		mXmppFacade = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the wake lock and unregisters the receiver, undoing what onCreate set up. Both
		// used the application context.
		wakeLock.release();
		getApplicationContext().unregisterReceiver(mReceiver);
		Log.e(TAG, "onDestroy activity");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through WebView history first. When there is none, it switches to the first
		// tab if the tab host is shown, starts the tabs activity if there is no tab host, and
		// otherwise finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& liveBos_WebView.canGoBack()) {
			liveBos_WebView.goBack();// 返回前一个页面
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& !liveBos_WebView.canGoBack()) {
			if (Constant.tabHost == null) {
				startActivity(new Intent(this, CCoworkTabs.class));
				return true;
			}
			if (Constant.tabHost.isShown()) {
				Constant.tabHost.setCurrentTab(0);
				return true;
			} else {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// 转义后放入javascript单引号字符串中
	private static String escapeJs(String s) {
		// Returning the bare word null means that, inside the quotes the caller adds, the page
		// receives the string 'null'.
		if (s == null) {
			return "null";
		}
		// Backslashes are escaped first so the backslashes added afterwards are not doubled. For
		// example, it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * 监听xmpp连接广播
	 */
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();
	/**
	 * Assigned in onCreate; used for the loading bars and for the timer that hides the panel.
	 */
	private Handler handler;

	/**
	 * Runs on every successful bind. It loads the activation page, then passes any pending feed
	 * data to the page.
	 */
	private class BeemServiceConnection implements ServiceConnection {
		public BeemServiceConnection() {
		}

		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {

			// 成功连接到了AndroidService，获得到了AndroidService的实例
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			// The launching intent's extras are read again on each reconnection.
			Bundle bundle = getIntent().getExtras();

			if (bundle != null) {
				importTitle = bundle.getString("title");
				importUrl = bundle.getString("originalUrl");
				liveBOSID = bundle.getString("id");
				instID = bundle.getLong("intst_id");
				stepID = bundle.getInt("step_id");
				// When both ids are positive, importUrl is replaced. For example, 42 and 3 give
				// /touch/plugins/directInvokeWorkflow.jsp?Source=cowork&wfid=42&stepId=3.
				if (instID > 0L && stepID > 0) {
					Log.i(TAG, "执行" + instID + " " + stepID);
					importUrl = "/touch/plugins/directInvokeWorkflow.jsp?Source=cowork"
							+ "&wfid="
							+ String.valueOf(instID)
							+ "&stepId=" + String.valueOf(stepID);
				}

				PackageManager manager = getPackageManager();
				try {
					PackageInfo info = manager.getPackageInfo(getPackageName(),
							0);
					int versionCode = info.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				}

				// urls is static, so each importUrl is loaded at most once per process, across
				// instances and reconnections.
				if (!urls.contains(importUrl)) {
					Log.i(TAG, "开始获取令牌.url==" + importUrl);

					// Protocol 2 fetches the URL using liveBOSID. The default protocol 1 uses the
					// configured server address instead.
					int protocolVersion = mSettings.getInt("activate_protocol_ver", 1);
					try {
						if (protocolVersion == 2) {
							activateUrl = mXmppFacade.getServicesActivateUrl(
									liveBOSID, importUrl); // 获取令牌生成器服务
						} else {
							activateUrl = mXmppFacade.getActivate(urlAddress,
									importUrl); // 老的方式
						}
					} catch (RemoteException e) {
						Log.i(TAG, "令牌服务器出错");
					}
					Log.i(TAG, "获取令牌结束.url==" + activateUrl);
					liveBos_WebView.loadUrl(activateUrl);
					urls.add(importUrl);
				}

				instID = 0L;
				stepID = 0;
			}

			// 获取Bundle数据，展示在表单上
			Bundle msgBundle = null;
			// The pending data is stored under CLiveBosWebViewUI's class name, not this class's
			// name.
			try {
				msgBundle = mXmppFacade.getCustomBundle(CLiveBosWebViewUI.class
						.getName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (msgBundle != null) {
				contextText = msgBundle.getString("context");
				Base64Img = msgBundle.getString("Base64Img");
				BaseImgName = msgBundle.getString("BaseImgName");
				Log.i(TAG, "传的数据：==" + contextText + " " + BaseImgName + " "
						+ Base64Img);
				// Calls the page function LBUI.CoWork.FeedPublishRequest with three escaped,
				// single-quoted string arguments.
				if (contextText != null) {
					liveBos_WebView.loadUrl("javascript:LBUI.CoWork.FeedPublishRequest('"
							+ escapeJs(contextText)
							+ "','"
							+ escapeJs(Base64Img)
							+ "','"
							+ escapeJs(BaseImgName) + "')");
				}
			}
		}

		/**
		 * Clears the facade and activation URL so stale values are not reused before the next
		 * connection.
		 */
		public void onServiceDisconnected(ComponentName className) {
			mXmppFacade = null;
			activateUrl = "";
		}
	}

	/**
	 * bindService and unbindService must receive this same instance.
	 */
	private final ServiceConnection mServConn = new BeemServiceConnection();

}
