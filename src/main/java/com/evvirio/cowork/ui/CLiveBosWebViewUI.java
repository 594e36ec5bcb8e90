/*
 * Hosts a full-screen WebView that opens a page address obtained from a bound service, and bridges
 * that page to native features. onStart binds the service; once it connects, a background task
 * reads the intent extras, asks the service for the address and loads it. Two JavaScript
 * interfaces let the page navigate back to the tabs, read asset files, open the post screen, query
 * location and reverse-geocode. Downloads started by the page run on worker threads and report
 * progress to the UI thread through a Handler. One download path hands the file to an external
 * office app and uploads the edited file back as a multipart POST when that app returns.
 */
package com.evvirio.cowork.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.geocoder.Geocoder;
import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.view.ControlPanel;
import com.evvirio.cowork.utils.Utils;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Requests a title-less window and keeps a partial wake lock from onCreate until onDestroy. A
 * floating control panel toggles over the page.
 */
public class CLiveBosWebViewUI extends Activity {

	private static final String TAG = "LiveBosWebViewUI";
	
	protected static final int RESULT_CODE = 102;
	
	/**
	 * The component is filled in by the static block below, so onStart can bind to that service
	 * without resolving an action.
	 */
	public static final Intent SERVICE_INTENT = new Intent();
	
	public static Vector<String> urls = new Vector<String>();
	
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork", "com.qualatec.project.beem.BeemService"));
	}

	/**
	 * Page path sent to the service in GetDataTask; replaced by a workflow path when both instance
	 * and step ids are positive.
	 */
	private String importUrl = "";

	private String importTitle = "";

	/**
	 * Read from the "id" extra and passed to the service only when the activate protocol version
	 * is 2.
	 */
	private String liveBOSID = "";

	private WebView liveBos_WebView;

	private ProgressBar mProgressBar;

	private ProgressBar mProgressBar_Horizontal;

	private ImageButton webview_tool;

	private CookieManager cookieManager;

	private SharedPreferences mSettings;

	private ControlPanel mControlPanel;

	/**
	 * Read from the "livebos_IP" preference in onCreate and passed to getActivate when the
	 * protocol version is not 2.
	 */
	private String urlAddress = "";

	/**
	 * Holds the address returned by the service, which onPostExecute loads. It is reset to empty
	 * when the service disconnects.
	 */
	private String activateUrl = "";

	/**
	 * Assigned in onCreate after init(), so the WebView callbacks and the panel timer reach it
	 * only when they fire. Message 0 shows both progress bars, 1 hides them, and 2 hides the
	 * control panel.
	 */
	private Handler handler;
	private Timer timer;
	AlertDialog alertDialog;
	private final ServiceConnection mServConn = new BeemServiceConnection();
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();

	private IXmppFacade mXmppFacade;

	/**
	 * Records whether bindService succeeded, so onStop unbinds only a connection that exists, and
	 * onStart does not bind twice.
	 */
	private boolean mBinded;

	/**
	 * Created in onStart but executed only by onServiceConnected, and only while still PENDING.
	 * This way each task instance runs at most once.
	 */
	private AsyncTask<IXmppFacade, Void, Boolean> mGetDataTask;

	public static boolean isActivate = false;
	final Activity context = this;
	private String contextText = "";
	private String Base64Img = "";
	private String BaseImgName = "";
	
	/**
	 * Built on the main thread with the activity, so posts to it run on the UI thread. The
	 * JavaScript bridge methods use it for that.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * With stepID, selects the workflow address in GetDataTask. Both are reset to 0 after a
	 * successful load.
	 */
	private long instID;

	private int stepID;
	private PowerManager.WakeLock wakeLock = null;

	private static final int EDIT_SAVE = 0;
	private static final int EDIT_NOSAVE = 1;
	private static final int NOEDIT_NOSAVE = 2;
	private static final int SUBMIT_OK = 5;
	private static final int EXCEPTION_CLOSE = 3;
	
	private Geocoder coder;
	
	/**
	 * Widgets of the download dialog: pb is the determinate bar, g_progressBarDownLoadFile the one
	 * shown when the size is unknown, and tv the percentage label.
	 */
	private ProgressBar g_progressBarDownLoadFile;
	private ProgressBar pb;
	TextView tv;
	/**
	 * Written by the download thread and read by downloadHandler on the UI thread to size the bar
	 * and compute the percentage.
	 */
	long fileSize; // 文件大小
	long downLoadFileSize; // 已下载文件大小
	private static final String CONTENT_DISPOSITION_PREFIX = "attachment;filename=";
	/**
	 * Matches the quoted form, for example attachment; filename="a.doc". The download methods
	 * rewrite that form into the unquoted prefix form before cutting the name out.
	 */
	private static final String CONTENT_DISPOSITION_REG_EXP = "attachment;\\s*filename=\".+\"";
	private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern
			.compile(CONTENT_DISPOSITION_REG_EXP, Pattern.CASE_INSENSITIVE);

	/**
	 * Base name of files fetched for the office app. The extension comes from the server name, for
	 * example "dlfile.docx".
	 */
	private static final String FILENAME_PREFIX = "dlfile";

	/**
	 * Set by down_file_open_with_yongzhong_office and read when FileUploadTask is constructed, so
	 * it must be set before the office app returns.
	 */
	private String filePath;

	/**
	 * Cookie of the last office download, resent on the upload request.
	 */
	private String uploadCookie;

	/**
	 * Taken from the "uploadUrl" response header of the office download. FileUploadTask posts the
	 * edited file there.
	 */
	private String uploadUrl;
	/**
	 * Shown when a download starts, and cancelled by downloadHandler on completion (message 2) or
	 * on error (message -1).
	 */
	private AlertDialog mWaitDownloadDialog;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Geocoder from the AMap library. getAddressesFromLocation uses it for reverse lookups.
		coder = new Geocoder(this);
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Partial wake lock, tagged with TAG, acquired here and released in onDestroy, so the CPU
		// stays awake while this activity exists.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.acquire();
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

		// The sync manager must exist before onPageFinished calls
		// CookieSyncManager.getInstance().sync(). Accepting cookies lets the session cookie be
		// captured and reused for downloads.
		CookieSyncManager.createInstance(this.getApplicationContext());
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// Window features must be requested before setContentView below, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
		// Registered on the application context, and unregistered from that same context in
		// onDestroy, so the two calls must stay paired.
		this.getApplicationContext().registerReceiver(mReceiver,
				new IntentFilter("BeemConnectionClosed"));

		urlAddress = mSettings.getString("livebos_IP", "");

		// An outer FrameLayout holds the inflated page layout, and the control panel is added
		// later as an overlay on top of it.
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);

		mFrameLayout = (FrameLayout) LayoutInflater.from(this).inflate(
				R.layout.c_liveboswebview, null);
		frameLayout.addView(mFrameLayout, COVER_SCREEN_PARAMS);

		// findViewById finds this button only because the inflated layout was attached to the
		// content view just above.
		webview_tool = (ImageButton) findViewById(R.id.webview_tool_imagebutton);
		// Toggles the control panel. Showing it also starts a daemon Timer that hides it after
		// 4000 ms, and hiding it by hand cancels that timer.
		webview_tool.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mControlPanel.getVisibility() == ControlPanel.VISIBLE) {
					mControlPanel.hide();
					if (timer != null) {
						timer.cancel();
					}
				} else {
					mControlPanel.show();
					timer = new Timer(true);
					// 4秒后隐藏控制栏
					timer.schedule(new TimerTask() {
						public void run() {
							// The TimerTask runs on the timer thread, so it only posts message 2
							// and lets the UI-thread handler hide the panel.
							handler.sendEmptyMessageDelayed(2, 0);
						}
					}, 4000);
				}
			}
		});
		// Must run before initControlPanel, which passes liveBos_WebView to the ControlPanel
		// constructor; reversing them would pass null.
		init();
		mProgressBar = (ProgressBar) findViewById(R.id.c_livebos_webview_progressBar);
		mProgressBar.setVisibility(View.GONE);
		mProgressBar_Horizontal = (ProgressBar) findViewById(R.id.c_livebos_webview_progressBar_Horizontal);
		mProgressBar_Horizontal.setVisibility(View.GONE);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						// While CLiveBosUI.isXinDaQiHuo is set, loading never shows the progress
						// bars, though message 1 still hides them.
						if(!CLiveBosUI.isXinDaQiHuo)
						{
							mProgressBar.setVisibility(View.VISIBLE);
							mProgressBar_Horizontal.setVisibility(View.VISIBLE);
						}
						break;
					case 1:
						mProgressBar.setVisibility(View.GONE);
						mProgressBar_Horizontal.setVisibility(View.GONE);
						break;
					case 2:
						mControlPanel.hide();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		initControlPanel();
		mFrameLayout.addView(mControlPanel);

		// Builds the download dialog once. Its bars and label are then updated from
		// downloadHandler for every download.
		View dialogView = LayoutInflater.from(this).inflate( R.layout.c_download_progressbar, null);
		pb = (ProgressBar)dialogView.findViewById(R.id.down_pb);
		g_progressBarDownLoadFile = (ProgressBar)dialogView.findViewById(R.id.down_long_pb);
		tv = (TextView) dialogView.findViewById(R.id.down_tv);
		
		 // 创建对话框  
		mWaitDownloadDialog = new AlertDialog.Builder(this)
        .setTitle("下载中")  
        .setView(dialogView)  
        .create();  
		// A single dialog reused by onReceivedError, which resets its title, message and button
		// before each show.
		alertDialog = new AlertDialog.Builder(this).create();
	}

	private void initControlPanel() {
		// The panel receives the toggle button and the WebView, and starts hidden until the button
		// is tapped.
		mControlPanel = new ControlPanel(this, webview_tool, liveBos_WebView);
		mControlPanel.setVisibility(View.GONE);
	}

	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	private FrameLayout mFrameLayout;

	@SuppressLint("SetJavaScriptEnabled")
	public void init() {

		// Configures the WebView: normal caching, JavaScript, file access, DOM storage, and a user
		// agent ending in ";AndroidCoWork".
		liveBos_WebView = (WebView) findViewById(R.id.LiveBos_WebView);
		
		// In this mode the page background is black instead of the default.
		if(CLiveBosUI.isXinDaQiHuo)
		{
			liveBos_WebView.setBackgroundColor(Color.BLACK);
		}
		liveBos_WebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		liveBos_WebView.getSettings().setJavaScriptEnabled(true);
		liveBos_WebView.getSettings().setAllowFileAccess(true);
		liveBos_WebView.getSettings().setDomStorageEnabled(true);
		// Appends the marker to the platform default string, so every request from this view
		// carries it.
		liveBos_WebView.getSettings().setUserAgentString(
				liveBos_WebView.getSettings().getUserAgentString()
						+ ";AndroidCoWork");

		// 更改播放进度条 的方法
		liveBos_WebView.setWebChromeClient(new WebChromeClient() {
			// Mirrors page progress (0 to 100) on the horizontal bar. At exactly 100, message 1
			// hides both bars again.
			public void onProgressChanged(WebView view, int progress) {
				mProgressBar_Horizontal.setProgress(progress);
				// 如果进度条到100则消失
				if (progress == 100) {
					Log.i(TAG, "数据下载完成");
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});

		// Exposed to page scripts as window.livebos. The WebView calls these methods off the UI
		// thread, which is why back() posts its view work to mHandler.
		liveBos_WebView.addJavascriptInterface(new Object() {

			// If the tab host exists but is hidden, this activity finishes and the host is
			// switched to tab 0. With no tab host, a new CCoworkTabs activity is started instead.
			@SuppressWarnings("unused")
			public void back() {
				Log.d(TAG, "浏览器退出");

				mHandler.post(new Runnable() {
					public void run() {
						if (Constant.tabHost != null) {
							if (!Constant.tabHost.isShown()) {
								finish();
							}
							Constant.tabHost.setCurrentTab(0);
						} else {
							Intent tabsIntent = new Intent(CLiveBosWebViewUI.this, CCoworkTabs.class);
							startActivity(tabsIntent);
						}

					}
				});
				
			}

			// Brings the existing tabs activity to the front rather than creating a new one, then
			// finishes this activity.
			@SuppressWarnings("unused")
			public void close() {
				Log.d(TAG, "浏览器关闭");

				Intent tabsIntent = new Intent(CLiveBosWebViewUI.this,
						CCoworkTabs.class);
				tabsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(tabsIntent);
				finish();
			}

			// Reads an asset as GBK and joins the lines with no separator, so "a\nb" returns "ab".
			// Any failure, including a missing asset, returns an empty string.
			@SuppressWarnings("unused")
			public String getFile(String name) {
				Log.d(TAG, "获取资源文件");
				String result = "";
				try {
					InputStreamReader isr;
					isr = new InputStreamReader(getResources().getAssets()
							.open(name), "gbk");
					BufferedReader br = new BufferedReader(isr);
					String line = "";
					while ((line = br.readLine()) != null) {
						result = result + line;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
				return result;
			}

			// Opens CNewblog2UI, reusing an existing instance if there is one, and keeps this page
			// on the back stack.
			@SuppressWarnings("unused")
			public void sendMsg() {
				Log.d(TAG, "发微博");
				Intent intent = new Intent(CLiveBosWebViewUI.this,CNewblog2UI.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}, "livebos");

		// Exposed as window.cowork. Both methods return JSON text that the page must parse.
		liveBos_WebView.addJavascriptInterface(new Object() {

			@SuppressWarnings("unused")
			public Object getLocation() {
				LocationManager locationManager;
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);//设置为最大精度
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_LOW); //设置为低功耗
				
				Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location == null) {
					return "{\"error\":\"无法获取当前位置\"}";
				}
				return "{\"latitude\":" + location.getLatitude() + ",\"longitude\":" + location.getLongitude() + "}";
			}
			
			@SuppressWarnings("unused")
			public Object getAddressesFromLocation(double lat, double lng) {
				try {
					List<Address> addresses = coder.getFromLocation(lat, lng, 3);
					StringBuilder addressBuilder = new StringBuilder("[");
					for(int i = 0; i < addresses.size(); i++) {
						if (i != 0) {
							addressBuilder.append(", ");
						}
						Address address = addresses.get(i);
						addressBuilder.append("\"").append(address.getAdminArea()).append(address.getSubLocality()).append(address.getFeatureName()).append("附近\"");
					}
					addressBuilder.append("]");
					return addressBuilder.toString();
				} catch (AMapException e) {
					e.printStackTrace();
					return "{\"error\":\"" + e.getErrorMessage() + "\"}";
				}
			}
		}, "cowork");
		// Runs on the UI thread, so the dialog is shown here while the transfer itself goes to a
		// new thread.
		liveBos_WebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url,
					final String userAgent, final String contentDisposition,
					final String mimetype, final long contentLength) {
				Log.i(TAG, "开始下载");
				
				mWaitDownloadDialog.show();
				
				String urlcookie = "";
				// The URL is split on '&', and the last part starting with "JSESSIONID=" is sent
				// as the Cookie header. For "x?a=1&JSESSIONID=ab" that gives "JSESSIONID=ab". With
				// none, the WebView cookie for that URL is used.
				String[] urlParts = url.split("&");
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
				final String cookie = urlcookie;

				Log.i(TAG, "1=" + url);
				Log.i(TAG, "2=" + userAgent);
				Log.i(TAG, "3=" + contentDisposition);
				Log.i(TAG, "4=" + mimetype);
				Log.i(TAG, "5=" + contentLength);

				Log.i(TAG, "自定义下载");
				// The network and file work run off the UI thread. Only the two checked exception
				// types are turned into an error toast through sendError.
				new Thread() {
					public void run() {
						try {
							// The trailing slash matters, because down_file builds the target as
							// localPath + filename.
							down_file(url, "/sdcard/CoWork/files/", mimetype,
									cookie, contentLength);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							sendError("文件下载失败");
						} catch (IOException e) {
							e.printStackTrace();
							sendError("文件下载失败");
						}
					}
				}.start();
			}
		});

		liveBos_WebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every navigated link inside this same view instead of handing it to
				// another app. loadurl later replaces this client.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {

				super.onLoadResource(view, url);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds only if not already bound. The connection callback then starts the data task.
		if (!mBinded) {
			mBinded = getApplicationContext().bindService(SERVICE_INTENT,
					mServConn, BIND_AUTO_CREATE);
		}
		// A fresh task is needed because an AsyncTask can execute only once, and a cancelled one
		// cannot be reused.
		if (mGetDataTask == null || mGetDataTask.isCancelled()) {
			mGetDataTask = new GetDataTask();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the binding and the facade, so the next onStart binds again and a new connection
		// delivers a new facade.
		if (mBinded) {
			getApplicationContext().unbindService(mServConn);
			mBinded = false;
		}
		mXmppFacade = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the lock taken in onCreate and removes the receiver, both through the same
		// objects and context used to set them up.
		wakeLock.release();
		this.getApplicationContext().unregisterReceiver(mReceiver);
		Log.e(TAG, "onDestroy activity");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first. At the root it follows the same tab-host logic
		// as the page's back() bridge, and it returns true so the key is consumed either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && liveBos_WebView.canGoBack()) {
			liveBos_WebView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && !liveBos_WebView.canGoBack()) {
			
			if (Constant.tabHost != null) {
				if (!Constant.tabHost.isShown()) {
					finish();
				}
				Constant.tabHost.setCurrentTab(0);
			} else {
				Intent tabsIntent = new Intent(CLiveBosWebViewUI.this, CCoworkTabs.class);
				startActivity(tabsIntent);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Empty or null addresses show a fixed error text on a white background and load nothing.
	 */
	public void loadurl(final WebView view, final String url) {
		Log.i(TAG, "实际打开的地址===" + url);
		if (url != null && !url.equals("")) {
			// Posted to the UI thread because onPostExecute or other callers may not be on it.
			// Message 0 shows the progress bars before loading.
			mHandler.post(new Runnable() {
				public void run() {
					handler.sendEmptyMessage(0);
					// Replaces the client installed in init for all later loads of this view.
					view.setWebViewClient(new WebViewClient() {
						// On any certificate error the load is cancelled and the page is not
						// shown.
						public void onReceivedSslError(WebView view,
								SslErrorHandler handler, SslError error) {
							// 证书错误时停止Load页面内容
							handler.cancel();
						}

						@Override
						public void onPageStarted(WebView view, String url,
								Bitmap favicon) {
							Log.i(TAG, "页面开始加载==" + url);
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							Log.i(TAG, "页面加载完成==" + url);
							// After each page finishes, cookies are flushed and the cookie for
							// that URL is kept both in the static cookie field and in the
							// "save_cookie" preference.
							CookieSyncManager.getInstance().sync();
							cookie = cookieManager.getCookie(url);
							Editor editor = mSettings.edit();
							editor.putString("save_cookie", cookie);
							editor.commit();
							// Starts the session-checking service by its action name only if Utils
							// reports it is not already running.
							if (!Utils
									.isServiceRunning(
											CLiveBosWebViewUI.this,
											"com.evvirio.cowork.CValidateSession")) {
								CLiveBosWebViewUI.this
										.startService(new Intent(
												"com.evvirio.cowork.CValidateSession"));
							}
						}

						// Shows the platform error description in the shared dialog. The OK button
						// only dismisses it.
						public void onReceivedError(WebView view, int code,
								String des, String url) {
							Log.e(TAG, "Error: " + des);
							alertDialog.setTitle("错误");
							alertDialog.setMessage(des);
							alertDialog.setButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							alertDialog.show();
						}
					});
					view.loadUrl(url);
				}
			});

		} else {
			view.loadDataWithBaseURL(null,
					"抱歉，url取令牌出现了一些问题，请稍后再试！", "text/html", "utf-8", null);
			view.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Updated by onPageFinished with the cookie of the last finished page, and shared by every
	 * instance of this class.
	 */
	public static String cookie = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.c_webview_tool, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Refresh wipes cache, history, form data and the WebView databases before reloading. Home and
	 * back mirror the key handling, and the menu item calls a page script function.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.webview_tool_refresh:
			liveBos_WebView.clearCache(true);
			liveBos_WebView.clearHistory();
			liveBos_WebView.clearFormData();
			this.deleteDatabase("webview.db");
			this.deleteDatabase("webviewCache.db");
			this.deleteDatabase("webview.db");
			liveBos_WebView.reload();
			break;
		case R.id.webview_tool_home: {
			Log.i(TAG, "主页");
			mHandler.post(new Runnable() {
				public void run() {
					// With no tab host, the tabs activity is started; if it is visible it switches
					// to tab 0, otherwise this activity finishes.
					if (Constant.tabHost == null) {
						startActivity(new Intent(CLiveBosWebViewUI.this, CCoworkTabs.class));
						return;
					}
					if (Constant.tabHost.isShown()) {
						Constant.tabHost.setCurrentTab(0);
					} else {
						finish();
					}
				}
			});
			break;
		}
		case R.id.webview_tool_back: {
			if (liveBos_WebView.canGoBack()) {
				liveBos_WebView.goBack();
			}
			break;
		}
		case R.id.webview_tool_menu: {
			liveBos_WebView
					.loadUrl("javascript:LBUI.CoWork.invokeMultipleTabBar()");
			break;
		}
		}
		// Returns false after handling the item.
		return false;
	}

	/**
	 * 使用系统默认的SSL认证
	 */
	private static void installDefaultSSLContext() {
		// Install an SSL context backed by the platform's default trust managers
		try {
			// Passing null key and trust managers makes the context use the platform defaults. The
			// result becomes the process-wide default factory for later HttpsURLConnections. Any
			// failure is only logged, and the previous default stays in place.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 使用默认的主机名认证
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		// Delegates to whatever default verifier HttpsURLConnection has at the moment of each
		// check.
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Shared by both download methods and overwritten at the start of each one.
	 */
	String filename;

	/**
	 * 文件下载：下载完成后用系统中能处理该类型的应用打开
	 * @param url
	 * @param localPath
	 * @param mimetype
	 * @param cookie
	 * @param contentLength
	 * @throws IOException
	 */
	public void down_file(final String url,final String localPath, String mimetype, final String cookie, long contentLength) throws IOException {
		// Runs on a worker thread. It opens the URL, takes the name, length and encoding from the
		// response headers, and streams the body to localPath + filename. It then posts progress
		// to downloadHandler and asks the system for a viewer that matches the mime type.
		filename = "tmpfile.tmp";
		long length = contentLength;
		InputStream is = null;
		String contentDisposition = null;
		String filenameSuffix = null;
		// Default charset for re-decoding the file name, replaced by the AxAdr-Attachment-Encoding
		// response header when present.
		String axAdrAttachmentEncoding = "GBK";
		
		MimeTypeMap mimeTypeMap= MimeTypeMap.getSingleton();

		URL urlObj = new URL(url);
		// HTTPS goes through HttpsURLConnection with the default SSL context and verifier. Any
		// other scheme uses a DefaultHttpClient GET.
		if(urlObj.getProtocol().toLowerCase().equals("https"))
		{
			installDefaultSSLContext();
			HttpsURLConnection httpsurlConnection = (HttpsURLConnection) urlObj.openConnection();
			httpsurlConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
			httpsurlConnection.setDoInput(true);
			httpsurlConnection.setConnectTimeout(10000);
			httpsurlConnection.setRequestMethod("POST");
			httpsurlConnection.setRequestProperty("accept", "*/*");
			httpsurlConnection.setRequestProperty("Cookie", cookie);

			// getResponseCode already opens the connection, so the connect() call after it has
			// nothing left to do.
			int resCode = httpsurlConnection.getResponseCode();
			httpsurlConnection.connect();
			if (resCode == 200) {
				// A positive "size" header overrides the length WebView reported, for example
				// "2048" gives 2048. A non-numeric value makes parseLong throw.
				if (httpsurlConnection.getHeaderField("size") != null) {
					long tmplength = Long.parseLong(httpsurlConnection
							.getHeaderField("size"));
					if (tmplength > 0) {
						length = tmplength;
					}
				}
				contentDisposition = httpsurlConnection
						.getHeaderField("Content-Disposition");
				String _axAdrAttachmentEncoding = httpsurlConnection.getHeaderField("AxAdr-Attachment-Encoding");
				if(_axAdrAttachmentEncoding != null)
				{
					axAdrAttachmentEncoding = _axAdrAttachmentEncoding;
				}
			}

			is = httpsurlConnection.getInputStream();
		} else {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Cookie", cookie);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Any status other than 200 becomes an IOException, which the caller turns into the
			// "文件下载失败" toast.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				throw new IOException(httpResponse.getStatusLine().toString());
			}
			Header contentDispositionHeader = httpResponse.getFirstHeader("Content-Disposition");
			contentDisposition = contentDispositionHeader != null ? contentDispositionHeader.getValue() : null;
			Header _axAdrAttachmentEncoding = httpResponse.getFirstHeader("AxAdr-Attachment-Encoding");
			if(_axAdrAttachmentEncoding != null)
			{
				axAdrAttachmentEncoding = _axAdrAttachmentEncoding.getValue();
			}
			HttpEntity entity = httpResponse.getEntity();
			// On this path the entity length always replaces contentLength, and it is -1 when the
			// server sends none.
			length = entity.getContentLength();
			is = entity.getContent();
		}
		// Without Content-Disposition the file keeps the name "tmpfile.tmp", and the suffix stays
		// null.
		if (contentDisposition != null) {
			if (CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition)
					.matches()) {
				// Turns the quoted form into the prefix form: attachment; filename="a.doc" becomes
				// attachment;filename=a.doc.
				contentDisposition = CONTENT_DISPOSITION_PREFIX
						+ contentDisposition.substring(
								contentDisposition.indexOf('"') + 1,
								contentDisposition.length() - 1);
			}
			filename = contentDisposition.substring(contentDisposition.indexOf("filename=") + "filename=".length());
			// Header text arrives as ISO-8859-1 characters. Taking those bytes back and decoding
			// them with the server charset (default GBK) restores non-Latin names.
			filename = new String(filename.getBytes("iso-8859-1"), axAdrAttachmentEncoding);
			// getName keeps only the last path part, so "../x/a.doc" becomes "a.doc" and the file
			// stays inside the download folder.
			filename = new File(filename).getName(); // 只取文件名，文件写在下载目录中
			// The text after the last dot, for example "pdf" for "a.pdf". With no dot, the whole
			// name becomes the suffix.
			filenameSuffix = filename.substring(filename.lastIndexOf('.')+1);

		}

		Log.i(TAG, "文件长度：" + length);
		// Published to downloadHandler, which uses it as the bar maximum and as the percentage
		// divisor.
		fileSize = length;
		Log.i(TAG, "文件大小：" + fileSize);
		if (fileSize <= 0) {
			Log.e(TAG, "无法获知文件大小 ");
		}
		if (is == null) {
			throw new RuntimeException("stream is null");
		}
		File downloadDirectory = new File("/sdcard/CoWork/files/");
		if (!downloadDirectory.isDirectory())
		{
			downloadDirectory.mkdirs();
		}
		// The directory above is created before this stream opens the file, since opening would
		// fail otherwise.
		FileOutputStream fos = new FileOutputStream(localPath + filename);
		byte[] buf = new byte[1024];
		int numread = 0;
		downLoadFileSize = 0;
		// A positive size shows the determinate bar (message 0), otherwise the indeterminate one
		// (message 3). Message 1 follows each 1024-byte chunk, and message 2 closes the dialog.
		if (fileSize > 0) {
			// 创建一个窗体来显示进度条
			sendMsg(0);
		} else {
			// 长度为-1表示取不到文件的长度，所以要显示另一个进度条
			sendMsg(3);
		}
		while ((numread = is.read(buf)) != -1) {
			fos.write(buf, 0, numread);
			downLoadFileSize += numread;

			if (fileSize > 0) {
				sendMsg(1);
			}
		}
		sendMsg(2);
		try {
			is.close();
		} catch (Exception ex) {
			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}
		// A generic type is replaced by the type guessed from the extension, for example "pdf"
		// gives "application/pdf".
		if("application/octet-stream".equals(mimetype))
		{
			mimetype = mimeTypeMap.getMimeTypeFromExtension(filenameSuffix);
		}
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(Uri.parse("file://" + localPath + filename), mimetype);
		try {
			startActivity(viewIntent);
		} catch(ActivityNotFoundException e) {
			Log.w(TAG, "Couldn't find activity to view mimetype: " + mimetype);
		}
	}

	/**
	 * Collects the workflow-related response headers of the office download. FileUploadTask sends
	 * every non-null entry as a form field.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	String fileNa;
	String fileEx;

	/**
	 * 文件下载：下载完成后用永中Office打开编辑
	 * @param strUrl
	 * @param path
	 * @param mimetype
	 * @param cookie
	 * @param contentLength
	 * @throws IOException
	 */
	public void down_file_open_with_yongzhong_office(final String strUrl, final String path, final String mimetype, final String cookie, long contentLength) throws IOException {
		// Like down_file, but the file is saved as "dlfile" plus the server extension, and the
		// upload context is kept before the office app opens it for editing.
		filename = FILENAME_PREFIX;
		// Kept for the upload request made after the office app returns.
		uploadCookie = cookie;
		long length = contentLength;
		InputStream is = null;
		String contentDisposition = null;
		
		MimeTypeMap mimeTypeMap= MimeTypeMap.getSingleton();

		URL urlObj = new URL(strUrl);
		if(urlObj.getProtocol().toLowerCase().equals("https"))
		{
			installDefaultSSLContext();
			HttpsURLConnection httpsurlConnection = (HttpsURLConnection) urlObj.openConnection();
			httpsurlConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
			httpsurlConnection.setDoInput(true);
			httpsurlConnection.setConnectTimeout(10000);
			httpsurlConnection.setRequestMethod("POST");
			httpsurlConnection.setRequestProperty("accept", "*/*");

			int resCode = httpsurlConnection.getResponseCode();
			httpsurlConnection.connect();
			if (resCode == 200) {
				if (httpsurlConnection.getHeaderField("size") != null) {
					long tmplength = Long.parseLong(httpsurlConnection
							.getHeaderField("size"));
					if (tmplength > 0) {
						length = tmplength;
					}
				}
				// A "filename" response header replaces the default name on this path.
				if (httpsurlConnection.getHeaderField("filename") != null) {
					filename = httpsurlConnection
							.getHeaderField("filename");
				}
				contentDisposition = httpsurlConnection
						.getHeaderField("Content-Disposition");
				// Stored before the body is read, so FileUploadTask finds them once the office app
				// returns.
				headers.put("needcoworkdownload",httpsurlConnection.getHeaderField("needcoworkdownload"));
				headers.put("flowtablename", httpsurlConnection.getHeaderField("flowtablename"));
				headers.put("flowinstid", httpsurlConnection.getHeaderField("flowinstid"));
				headers.put("fatachindex", httpsurlConnection.getHeaderField("fatachindex"));
				uploadUrl = httpsurlConnection.getHeaderField("uploadUrl");
			}

			is = httpsurlConnection.getInputStream();
		} else {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(strUrl);
			httpGet.setHeader("Cookie", cookie);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			// This path also records "ntkoid". A header that is absent is stored as null and
			// skipped during the upload.
			Header fileNameHeader = httpResponse.getFirstHeader("filename");
			Header contentDispositionHeader = httpResponse.getFirstHeader("Content-Disposition");
			if(contentDispositionHeader!=null)
			{
				contentDisposition = contentDispositionHeader.getValue();
			} else {
				contentDisposition = null;
			}
			Header needcoworkdownloadHeader = httpResponse.getFirstHeader("needcoworkdownload");
			headers.put("needcoworkdownload", needcoworkdownloadHeader != null ? needcoworkdownloadHeader.getValue() : null);
			Header flowtablenameHeader = httpResponse.getFirstHeader("flowtablename");
			headers.put("flowtablename", flowtablenameHeader != null ? flowtablenameHeader
					.getValue() : null);
			Header flowinstidHeader = httpResponse.getFirstHeader("flowinstid");
			headers.put("flowinstid", flowinstidHeader != null ? flowinstidHeader.getValue()
					: null);
			Header fatachindexHeader = httpResponse.getFirstHeader("fatachindex");
			headers.put("fatachindex", fatachindexHeader != null ? fatachindexHeader.getValue()
					: null);
			
			Header ntkoidHeader = httpResponse.getFirstHeader("ntkoid");
			headers.put("ntkoid", ntkoidHeader != null ? ntkoidHeader.getValue()
					: null);
			
			Header uploadUrlHeader = httpResponse.getFirstHeader("uploadUrl");
			uploadUrl = uploadUrlHeader != null ? uploadUrlHeader.getValue() : null;
			HttpEntity entity = httpResponse.getEntity();
			length = entity.getContentLength();
			is = entity.getContent();
		}
		if (contentDisposition != null) {
			if (CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition)
					.matches()) {
				contentDisposition = CONTENT_DISPOSITION_PREFIX
						+ contentDisposition.substring(
								CONTENT_DISPOSITION_PREFIX.length() + 1,
								contentDisposition.length() - 1);
			}
			filename = contentDisposition.substring(contentDisposition.indexOf("filename=") + "filename=".length());
			// Unlike down_file, the suffix keeps the dot, so "report.docx" gives ".docx" and the
			// saved name "dlfile.docx". A name with no dot throws here.
			String filenameSuffix = filename.substring(filename.lastIndexOf('.'));
			filename = FILENAME_PREFIX + filenameSuffix;
		}

		Log.i(TAG, "文件长度：" + length);
		fileSize = length;
		Log.i(TAG, "文件大小：" + fileSize);
		if (fileSize <= 0) {
			Log.e(TAG, "无法获知文件大小 ");
		}
		if (is == null) {
			throw new RuntimeException("stream is null");
		}
		File downloadDirectory = new File("/sdcard/CoWork/files/");
		if (!downloadDirectory.isDirectory())
		{
			downloadDirectory.mkdirs();
		}
		
		 filename = new File(filename).getName(); // 只取文件名，文件写在下载目录中
		 // Saved for FileUploadTask, which uploads this same path.
		 filePath = path + filename;
		 FileOutputStream fos = new FileOutputStream(filePath);
		byte[] buf = new byte[1024];
		int numread = 0;
		downLoadFileSize = 0;
		// Compared to -1 rather than to 0, so a reported size of 0 still takes the determinate
		// branch. downloadHandler skips its percentage math when the size is 0.
		if (fileSize != -1) {
			// 创建一个窗体来显示进度条
			sendMsg(0);
		} else {
			// 长度为-1表示取不到文件的长度，所以要显示另一个进度条
			sendMsg(3);
		}
		while ((numread = is.read(buf)) != -1) {
			fos.write(buf, 0, numread);
			downLoadFileSize += numread;

			if (fileSize != -1) {
				sendMsg(1);
			}
		}
		sendMsg(2);
		try {
			is.close();
		} catch (Exception ex) {
			Log.e("tag", "error: " + ex.getMessage(), ex);
		}

		// Starts the office app by a custom action and passes the file name, path, edit mode and
		// button labels as extras. Request code 0 routes its result to onActivityResult.
		Intent officeIntent = new Intent("android.intent.action.StartEIOffice_1");
		officeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		officeIntent.putExtra("File_Name", filename);
		officeIntent.putExtra("File_Path", filePath);
		officeIntent.putExtra("isNew", "false");
		officeIntent.putExtra("Start_Type", "write");
		officeIntent.putExtra("File_Type", 3);
		officeIntent.putExtra("IS_OA", true);
		officeIntent.putExtra("ID_GIVEUP", "放弃签批");
		officeIntent.putExtra("ID_CLOSED", "关闭");
		officeIntent.putExtra("ID_SUBMIT", "提交");
		officeIntent.putExtra("ID_HOME_DISABLE", "true");
		startActivityForResult(officeIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Only request code 0, the office app, is handled. Its extras report the operation, saved
		// path, document status and handwriting status.
		if (requestCode == 0) {
			String retStr, path, docStatus, signStatus, value = "", msg = "";
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				retStr = bundle.getString("OpReturn");// 返回操作
				path = bundle.getString("UriReturn"); // 文档路径
				docStatus = bundle.getString("DocStatus"); // 文档状态
				signStatus = bundle.getString("SignStatus"); // 手写状态
				
				if (path != null) {
					value = "操作：" + retStr + "，保存路径：" + path + "，状态：" + docStatus + "，手写状态：" + signStatus;

					// Uploads only a submit that changed the document or saved handwriting. For
					// example Submit, Unmodified, Done uploads, and the log text reads "提交 没有修改
					// 手写保存".
					if ("Submit".equals(retStr) && ("Modifyed".equals(docStatus) || "Done".equals(signStatus))) { 
						FileUploadTask fileuploadtask = new FileUploadTask();
						fileuploadtask.execute();
					}
					
					if ("Submit".equals(retStr)) {
						msg = msg + "提交";
					} else if ("Closed".equals(retStr)) {
						msg = msg + "关闭";
					}
					
					if ("Unmodified".equals(docStatus)) {
						msg = msg + " 没有修改";
					} else if ("Modifyed".equals(docStatus)) {
						msg = msg + " 文件修改";
					}

					if ("None".equals(signStatus)) {
						msg = msg + " 无手写";
					} else if ("Done".equals(signStatus)) {
						msg = msg + " 手写保存";
					}
				}
			}
			Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + "," + value + "," + msg);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called from the download thread. downloadHandler was created on the main thread with the
	 * activity, so each message is handled on the UI thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		downloadHandler.sendMessage(msg);
	}

	private void sendError(String error) {
		Message msg = new Message();
		// -1 marks an error. The text travels in the message data under "error".
		msg.what = -1;
		msg.getData().putString("error", error);
		downloadHandler.sendMessage(msg);
	}

	/**
	 * Drives the download dialog: 0 sets up the determinate bar, 1 updates it, 2 finishes, 3
	 * switches to the indeterminate bar, and -1 shows an error.
	 */
	Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {// callback
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					g_progressBarDownLoadFile.setVisibility(View.GONE);
					pb.setVisibility(View.VISIBLE);
					pb.setMax((int) fileSize);
					// 继续更新进度
				case 1:
					// Case 0 has no break and falls through to here, so the first progress shows
					// at once. Integer math gives 512 bytes of 2048 as 51200 / 2048 = 25, shown as
					// "25%".
					if (fileSize != 0) {
						pb.setProgress((int) downLoadFileSize);
						int result = ((int) downLoadFileSize * 100 / (int) fileSize);
						tv.setText(result + "%");
					}
					break;
				// Completion shows a toast and cancels the dialog. The opened viewer is started by
				// the download method, not here.
				case 2:
					Toast.makeText(CLiveBosWebViewUI.this, "文件下载完成", Toast.LENGTH_LONG).show(); 
					mWaitDownloadDialog.cancel();
					super.handleMessage(msg);
					return;
				case 3:
					g_progressBarDownLoadFile.setVisibility(View.VISIBLE);
					pb.setVisibility(View.GONE);
					super.handleMessage(msg);
					return;
				case -1:// 友好提示(Toast)
					String error = msg.getData().getString("error");
					Toast.makeText(CLiveBosWebViewUI.this, error, Toast.LENGTH_LONG).show();
					mWaitDownloadDialog.cancel();
					super.handleMessage(msg);
					return;
				}
			}
			super.handleMessage(msg);
		}
	};

	// 转义后放入JavaScript单引号字符串
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	// 封装的内部类用来跟task交互的
	private class BeemServiceConnection implements ServiceConnection {
		/**
		 * Runs the pending data task with the new facade, then asks the service for a bundle
		 * stored under this class name.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			if (mGetDataTask.getStatus() == AsyncTask.Status.PENDING) {
				mGetDataTask = mGetDataTask.execute(mXmppFacade);
			}

			Bundle msgBundle = null;
			try {
				msgBundle = mXmppFacade.getCustomBundle(CLiveBosWebViewUI.this.getClass().getName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (msgBundle != null) {
				contextText = msgBundle.getString("context");
				Base64Img = msgBundle.getString("Base64Img");
				BaseImgName = msgBundle.getString("BaseImgName");
				Log.i(TAG,
						"传的数据：==" + contextText + " " + BaseImgName + " "
								+ Base64Img);

				// Forwards the context text and image as three single-quoted, escaped arguments to
				// the page function FeedPublishRequest.
				if (contextText != null) {
					liveBos_WebView
							.loadUrl("javascript:LBUI.CoWork.FeedPublishRequest('"
									+ escapeJs(contextText)
									+ "','"
									+ escapeJs(Base64Img)
									+ "','"
									+ escapeJs(BaseImgName)
									+ "')");
				}
			}
		}

		/**
		 * Clears the facade and the loaded address. mBinded stays true, so onStop still unbinds.
		 */
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
			activateUrl = "";
		}

	}

	// 封装的异步处理类用来执行一些动作的
	private class GetDataTask extends
			AsyncTask<IXmppFacade, Void, Boolean> {

		protected void onPreExecute() {

		}

		/**
		 * Reads the intent extras on the background thread and asks the service for the page
		 * address. It returns false if there are no extras or the remote call fails.
		 */
		protected Boolean doInBackground(IXmppFacade... params) {
			boolean result = true;
			IXmppFacade xmppFacade = params[0];

			Bundle bundle = getIntent().getExtras();
			if(bundle != null)
			{
				importTitle = bundle.getString("title");
				importUrl = bundle.getString("originalUrl");
				liveBOSID = bundle.getString("id");
				instID = bundle.getLong("intst_id");
				stepID = bundle.getInt("step_id");
				
				if(instID > 0 && stepID > 0)
				{
					Log.i(TAG, "执行" + instID + " " + stepID);
					// For instID 12 and stepID 3 this builds
					// "/touch/plugins/directInvokeWorkflow.jsp?Source=cowork&wfid=12&stepId=3",
					// replacing originalUrl.
					importUrl = "/touch/plugins/directInvokeWorkflow.jsp?Source=cowork&wfid=" + String.valueOf(instID) + "&stepId=" + String.valueOf(stepID);
				}
				Log.i(TAG, "开始获取令牌.url==" + importUrl);

				// Protocol version 2 asks the service with liveBOSID and the path. Any other
				// value, including the default 1, uses the stored server address.
				int protocolVersion = mSettings.getInt("activate_protocol_ver", 1);
				try {
					if (protocolVersion == 2) {
						activateUrl = xmppFacade.getServicesActivateUrl(liveBOSID,importUrl);
					}else{
						activateUrl = xmppFacade.getActivate(urlAddress, importUrl);
					}
				} catch (RemoteException e) {
					Log.i(TAG, "令牌服务器出错");
					result = false;
				}
			} else {
				result = false;
			}

			return result;
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Loads only on success. A null or false result leaves the view blank.
			if (result != null && result) {
				Log.i(TAG, "获取令牌结束.url==" + activateUrl);
				loadurl(liveBos_WebView, activateUrl);
				liveBos_WebView.requestFocus();
				// Clears the ids after the load so later code does not see the workflow ids.
				instID = 0;
				stepID = 0;
			} 
		}
	}
	
	/**
	 * 文件上传处理
	 */
	class FileUploadTask extends AsyncTask<Object, Integer, String> {
		/**
		 * Posts the edited file, plus the saved header fields, as multipart/form-data to
		 * uploadUrl. Success is judged by the response body text.
		 */
		private ProgressDialog dialog = null;
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		DataInputStream inputStream = null;
	    String end = "\r\n";
	    String twoHyphens = "--";
	    String boundary = "*****";
	    /**
	     * Field initializers run when the task is constructed on the UI thread, so filePath must
	     * already hold the downloaded file.
	     */
	    File uploadFile = new File(filePath);
	    long totalSize = uploadFile.length();//取得文件大小
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(CLiveBosWebViewUI.this);
			dialog.setTitle("正在上传...");
			// Shows sizes in units of 1000 bytes, for example 25600 bytes reads "0k/25k".
			dialog.setMessage("0k/"+totalSize/1000+"k");
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Object... o) {
			String result = "0";
			long length = 0;
	         int progress = 0;
			int maxBufferSize = 1024*10;
			Map<String, String> params = new HashMap<String, String>();
			try {
				// Chunked mode with 128 KB chunks streams the body without knowing its length in
				// advance. The cookie of the download is sent again.
				connection = (HttpURLConnection) (new URL(uploadUrl).openConnection());
				connection.setChunkedStreamingMode(128 * 1024);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Charset", "UTF-8");
				connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
				connection.setRequestProperty("Cookie", uploadCookie);
				outputStream = new DataOutputStream(connection.getOutputStream());
				// Copies the download headers. A null value means the response lacked that header,
				// and no form part is written for it.
				for(Map.Entry<String, String> entry : headers.entrySet())
				{
					params.put(entry.getKey(), entry.getValue());
				}
				if (params != null) {
					// 首先组拼文本类型的参数
					for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext();) {
						String key = iter.next();
						String value = params.get(key);
						if (value == null) {
							continue; // 响应中没有该头
						}

						outputStream.writeBytes(twoHyphens + boundary + end);
						outputStream.writeBytes("Content-Disposition: form-data; " + "name=\"" + key + "\"" + end);
						outputStream.writeBytes(end);
						outputStream.writeBytes(value);
						outputStream.writeBytes(end);
					}
				}

				
				outputStream.writeBytes(twoHyphens + boundary + end);
				// The file part is named "target" and uses the last path part as its file name,
				// for example "dlfile.docx".
				outputStream.writeBytes("Content-Disposition: form-data; "
						+ "name=\"target\";filename=\""
						+ filePath.substring(filePath.lastIndexOf("/") + 1)
						+ "\"" + end);
				outputStream.writeBytes(end);

				
				FileInputStream fileInputStream = new FileInputStream(new File(filePath));
				// Each step reads up to 10 KB, limited by available(). The loop ends when a read
				// returns 0 or -1.
				int bytesAvailable = fileInputStream.available(); // 可读取的字节数
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {// 写入服务器端
					outputStream.write(buffer, 0, bufferSize);
					length+=bufferSize;
					// Sleeps 500 ms per chunk. With totalSize 25600 and 10240 bytes sent, progress
					// is 1024000 / 25600 = 40.
					Thread.sleep(500);
					 progress = (int)(length*100/totalSize);
					 publishProgress(progress,(int)length);//执行 doInBackground 后调用 onProgressUpdate
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				// 写上结尾标识
				outputStream.writeBytes(end);
				// Closes the body with the boundary followed by "--", then reports 100 before
				// waiting for the reply.
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + end);
				
				 progress =100;
				 publishProgress(progress,(int)length);//执行 doInBackground 后调用 onProgressUpdate
				// Reads the reply byte by byte and trims it. Any exception in this block leaves
				// the result at "0".
				InputStream is = connection.getInputStream();
				StringBuffer response = new StringBuffer();
				for (int ch = 0; (ch = is.read()) != -1;) {
					response.append((char) ch);
				}
				result = response.toString().trim();
				is.close();
				fileInputStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			dialog.setProgress(progress[0]);
			// progress[1] holds the bytes sent, shown as, for example, "10k/25k" for 10240 of
			// 25600.
			dialog.setMessage(progress[1]/1000+"k/"+totalSize/1000+"k");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Only the exact body "1" counts as success. The dialog is dismissed in finally
				// whatever the outcome.
				if ("1".equals(result)) {
					Toast.makeText(CLiveBosWebViewUI.this, "上传成功!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(CLiveBosWebViewUI.this, "上传失败!", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
		
			}finally{
				try {
					dialog.dismiss();
				} catch (Exception e2) {
					
				}
			}
		}
	}
}
