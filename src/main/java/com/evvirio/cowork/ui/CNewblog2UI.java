/*
 * Composes a post of up to 140 characters with optional emoticons, an attached picture and a
 * resolved address prefix, then hands it to a bound service as a Bundle. The service is bound in
 * onResume and unbound in onPause, and mXmppFacade is non-null only after onServiceConnected, so
 * sending quietly does nothing until then. Pictures come from the camera or gallery through
 * onActivityResult, which shrinks them, writes a JPEG to a fixed temp file and reads it back into
 * bitmapByte for Base64 encoding on send. Location flows from the GPS button through
 * enableMyLocation, onLocationChanged and getAddress on a worker thread to the handler, which sets
 * myLocation on the UI thread and stops updates.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.location.LocationManagerProxy;
import com.evvirio.cowork.R;
import com.evvirio.cowork.modle.SNSEmoticonAdapter;
import com.evvirio.cowork.ui.view.SmiliesEditText;
import com.evvirio.cowork.utils.Utils;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class CNewblog2UI extends Activity implements LocationListener{
	
	private static final String TAG = "Newblog2UI";
	private IXmppFacade mXmppFacade;
	private LocationManagerProxy locationManager;
	private Geocoder coder;
	private SharedPreferences mSettings;
	private SmiliesEditText mNewBlogText;
	private TextView mBlogLength;
	private ProgressDialog progDialog;
	private ImageButton mPicture;
	private ImageButton mGPS;
	private ImageButton mCancelImageBtn;
	private ImageButton mSmilies;
	private Button mCancelBtn;
	private Button mSendBtn;
	private LinearLayout mDelAll;
	private ImageView mNewBlogImg;
	private TextView mGPSAddress;
	private String provider;
	/**
	 * Empty until an address has been resolved, so the sent text carries no location prefix by
	 * default; the handler replaces it with a "我在[ ... ] 说: " phrase.
	 */
	private String myLocation="";
	private boolean mBinded;
	private String addressName;
	private final ServiceConnection mServConn = new BeemServiceConnection();
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();
	private GridView mSNSEmoticons; // 输入法表情框
	final Activity context = this;
	/**
	 * Static, so the value is shared across instances; startToCameraActivity sets it before
	 * launching the camera and onActivityResult reads it back, while a gallery pick overwrites it
	 * with the returned URI.
	 */
	private static Uri imageFilePath;
	private static Uri originalUri;
	private String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
	/**
	 * An explicit component, so bindService targets that service class inside this package rather
	 * than resolving by action.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	private final EmoticonsListOnClick mOnEmoticonsClick = new EmoticonsListOnClick();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	/**
	 * Request codes that onActivityResult compares against; only ACTIVITY_GET_IMAGE makes it take
	 * the URI from the returned Intent.
	 */
	private int ACTIVITY_IMAGE_CAPTURE = 201;
	private int ACTIVITY_GET_IMAGE = 202;

	private String filePath = "/sdcard/CoWork/files/bx_upload_tmp.jpg";
	/**
	 * Null means no picture is attached; it holds the bytes of the re-read JPEG temp file and is
	 * cleared by the delete dialog on the preview image.
	 */
	private byte[] bitmapByte;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_newblog2);

		// 注册连接关闭的广播
		registerReceiver(mReceiver, new IntentFilter(
				"BeemConnectionClosed"));
		// 初始化GPS
		locationManager = LocationManagerProxy.getInstance(this);
		coder = new Geocoder(this);

		ContentValues values = new ContentValues(3);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "testing");
		values.put(MediaStore.Images.Media.DESCRIPTION, "this is description");
		values.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_IMAGE_JPEG);

		imageFilePath = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mNewBlogText = (SmiliesEditText) findViewById(R.id.c_newblog2_text);
		mNewBlogText.addTextChangedListener(new NewblogTextWatcher());
		mBlogLength = (TextView) findViewById(R.id.c_newblog2_length);
		mGPSAddress = (TextView) findViewById(R.id.c_newblog_gps);
		mPicture = (ImageButton) findViewById(R.id.c_newblog2_pic); // 加载上传图片按钮
		mGPS = (ImageButton) findViewById(R.id.c_newblog2_gps); // gps按钮
		mNewBlogImg = (ImageView) findViewById(R.id.c_newblog_img);
		// Tapping the preview asks for confirmation; "是" drops bitmapByte, so a later send no
		// longer attaches the picture, and hides the preview.
		mNewBlogImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CNewblog2UI.this);
				builder.setMessage("是否删除图片?").setCancelable(false)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										bitmapByte = null;
										mNewBlogImg
												.setVisibility(View.GONE);
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
		//取消按钮
		mCancelImageBtn = (ImageButton) findViewById(R.id.c_newblog2_cancel_btn);
		// Brings an existing CCoworkTabs instance forward instead of stacking a new one, then
		// finishes; the text button below does the same.
		mCancelImageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CNewblog2UI.this,
						CCoworkTabs.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		//取消按钮
		mCancelBtn = (Button) findViewById(R.id.c_newblog2_cancel_button);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CNewblog2UI.this,
						CCoworkTabs.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		// 删除所有
		mDelAll = (LinearLayout) findViewById(R.id.c_newnlog2_del_all);
		mDelAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CNewblog2UI.this);
				builder.setMessage("清除文字?").setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										mNewBlogText.setText("");
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
		});
		// 表情
		mSNSEmoticons = (GridView) findViewById(R.id.SNSEmoticon_GridView01);
		mSNSEmoticons.setAdapter(new SNSEmoticonAdapter(this));
		mSNSEmoticons.setVisibility(View.GONE);
		// 小笑脸
		mSmilies = (ImageButton) findViewById(R.id.c_newblog2_smilies);
		mSmilies.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles between the emoticon grid and the soft keyboard; the button icon shows
				// what the next tap will switch to.
				if (mSNSEmoticons.getVisibility() == View.VISIBLE) {
					// 当前表情是显示状态，下面的操作是隐藏的功能
					CNewblog2UI.this.showInputMethodForQuery();
					mSmilies
							.setImageResource(R.drawable.btn_insert_face);
					mSNSEmoticons.setVisibility(View.GONE);
				} else {
					// 当前表情是隐藏状态，下面的操作是显示的功能
					CNewblog2UI.this.hideInputMethod();
					mSNSEmoticons.setVisibility(View.VISIBLE);

					mSmilies
							.setImageResource(R.drawable.btn_insert_keyboard);

					// 载入列表
					mSNSEmoticons.setOnItemClickListener(mOnEmoticonsClick);
				}
			}
		});
		// gps
		mGPS.setOnClickListener(new View.OnClickListener() {
			// progDialog is created at the end of onCreate, before any click can run, so it exists
			// here; it stays up until the handler or the no-provider branch of enableMyLocation
			// dismisses it.
			public void onClick(View v) {
				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progDialog.setIndeterminate(false);
				progDialog.setCancelable(true);
				progDialog.setMessage("正在获取地址");
				progDialog.show();
				enableMyLocation();
			}
		});

		mPicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dialog picMenu = new PicMenu(CNewblog2UI.this).create();
				picMenu.show();
			}
		});
		// 发送
		mSendBtn = (Button) findViewById(R.id.c_newblog2_send_button);
		mSendBtn.setOnClickListener(new View.OnClickListener() {

			private String encodedImage;

			public void onClick(View v) {
				// 可以没有文字，可以是传图，但是这两个东西不可以同时为空。
				if(bitmapByte==null&&mNewBlogText.getText().toString().equals("")){
					return;
				}else{
					if (bitmapByte != null) {
						encodedImage = StringUtils.encodeBase64(bitmapByte);
					}
					Log.i(TAG, "图片数据==" + encodedImage);
					Bundle b = new Bundle();
					// The location prefix goes in front of the typed text, e.g. "我在[ A ] 说: "
					// followed by "hello".
					b.putString("context", myLocation
							+ mNewBlogText.getText().toString());
					b.putString("Base64Img", encodedImage);
					// The image name is "a.jpg" only when encoded data exists, otherwise an empty
					// string.
					if (encodedImage != null && !encodedImage.equals("")) {
						b.putString("BaseImgName",
								"a.jpg");
					} else {
						b.putString("BaseImgName", "");
					}
					// Returning here keeps the screen open, so the user can tap send again once
					// the service has connected.
					if (mXmppFacade == null) {
						return; // 服务尚未连接
					}
					try {
						// The Bundle is stored under CLiveBosWebViewUI's class name; a
						// RemoteException is only printed and the screen still finishes.
						mXmppFacade.setCustomBundle(
								CLiveBosWebViewUI.class.getName(), b);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					finish();
				}

			}

		});
		progDialog = new ProgressDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* 连接服务 */
		if (!mBinded)
			mBinded = bindService(SERVICE_INTENT, mServConn, BIND_AUTO_CREATE);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs the bind made in onResume, so the binding never outlives the foreground period.
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Updates are removed and the proxy released before the field is cleared;
		// disableMyLocation then sees null and returns.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
		super.onDestroy();
		// Pairs the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		Log.e(TAG, "onDestroy activity");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is handled; a cancelled camera or gallery leaves the current
		// picture untouched.
		if (resultCode == Activity.RESULT_OK) {
			Log.i(TAG, "有返回resultCode==" + resultCode);
			ContentResolver cr = this.getContentResolver();

			String filePath = "/sdcard/CoWork/files/bx_upload_tmp.jpg";
			try {
				// A false return throws into the catch below, which only logs, so the previous
				// bitmapByte stays in place.
				if (!Utils.createFile(filePath)) {
					throw new Exception("内部错误");
				}
				FileOutputStream fos = new FileOutputStream(filePath);
				if (requestCode == ACTIVITY_GET_IMAGE) {
					// For the camera case originalUri was already set in startToCameraActivity,
					// because the camera writes to that file.
					originalUri = data.getData();
				}

				Log.i(TAG, "==" + originalUri.toString());
				FileInputStream fis = (FileInputStream) cr
						.openInputStream(Uri.parse(originalUri.toString()));
				byte[] content = Utils.getBytesFromInputStream(fis,
						3500000);

				fis.close();

				Bitmap bm = Utils.getPicFromBytes(content, null);
				Log.i(TAG, "宽=" + bm.getWidth() + " 高=" + bm.getHeight());
				// The preview is forced to 80 by 60 regardless of the source ratio, e.g. 640 by
				// 480 keeps its shape while 480 by 640 is stretched.
				Bitmap pic = Bitmap.createScaledBitmap(bm, 80, 60,
						true);
				mNewBlogImg.setImageBitmap(pic);
				mNewBlogImg.setVisibility(View.VISIBLE);

				// The reduced bitmap is written to the temp file as JPEG at quality 100; the file
				// is then re-read so bitmapByte holds exactly the encoded bytes that will be sent.
				bm = Utils.smallBmp(bm, 320, 240, 0);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				// 读缩略图，进入内存并赋值
				FileInputStream thumbnailFis = new FileInputStream(filePath);
				content = Utils
						.getBytesFromInputStream(thumbnailFis, 3500000);
				thumbnailFis.close();
				// Assigned last, so any exception above leaves the earlier bytes in place.
				bitmapByte = content;

			} catch (Exception e) {
				Log.i(TAG, "==" + e.toString());
			}

			Log.i(TAG, "有返回requestCode==" + requestCode);
		}

	}

	/**
	 * 拍照
	 */
	private void startToCameraActivity() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Each capture gets a file named by the current time in milliseconds under this directory,
		// passed as EXTRA_OUTPUT.
		String directoryPath = "/sdcard/CoWork/files/tmp/";
		File tmpFile = new File(Utils.createDirectory(directoryPath),
				System.currentTimeMillis() + ".jpg");
		originalUri = Uri.fromFile(tmpFile);

		Log.i(TAG, "1=======" + originalUri.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
		startActivityForResult(intent, ACTIVITY_IMAGE_CAPTURE);
	}

	/**
	 * 本地图片
	 */
	private void startToMediaActivity() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// The picker is limited to the image/jpeg type.
		intent.setType(MIME_TYPE_IMAGE_JPEG);
		startActivityForResult(intent, ACTIVITY_GET_IMAGE);

	}

	/**
	 * 强制隐藏输入法键盘
	 */
	protected void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mNewBlogText.getWindowToken(), 0);
		}
	}

	/**
	 * 强制显示键盘
	 */
	protected void showInputMethodForQuery() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mNewBlogText, 0);
		}
	}

	/**
	 * 打开地址
	 */
	public boolean enableMyLocation() {
		Criteria criteria = new Criteria();
		// Coarse accuracy with no altitude, bearing or cost; only enabled providers are
		// considered, so null means none is on, and the dialog is dismissed with a hint.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider == null) {
			progDialog.dismiss();
			mGPSAddress.setText("请检查定位服务是否开启?");
			Toast.makeText(getApplicationContext(), "请检查定位服务是否开启?", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Asks for fixes at most every 2000 ms or 10 m; each fix starts a new geocoding thread
		// until the handler removes the updates.
		locationManager.requestLocationUpdates(bestProvider, 2000, 10, this);

		return true;

	}

	/**
	 * 取消地址
	 */
	public void disableMyLocation() {
		if (locationManager == null) {
			return; // onDestroy has removed the updates already
		}
		locationManager.removeUpdates(this);
	}

	/**
	 * 位置改变
	 */
	public void onLocationChanged(Location location) {

		if (location != null) {
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			getAddress(geoLat, geoLng);

		}
	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Created during construction on the UI thread, so messages posted from the geocoding thread
	 * are handled there; what 3000 means success and 1001 means a geocoder failure.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 3000) {
				progDialog.dismiss();
				Toast.makeText(getApplicationContext(), addressName, Toast.LENGTH_SHORT).show();
				mGPSAddress.setText(addressName);
				// E.g. addressName "X" gives "我在[ X ] 说: ", which the send button prepends to the
				// text.
				myLocation = "我在[ " + addressName + " ] 说: ";
				// Updates stop after the first resolved address, so later fixes do not overwrite
				// it.
				disableMyLocation();

			} else if (msg.what == 1001) {
				progDialog.dismiss();
				mGPSAddress.setText("请检查网络连接是否正确?");
				Toast.makeText(getApplicationContext(), "请检查网络连接是否正确?", Toast.LENGTH_SHORT)
						.show();
			}
		};
	};

	/**
	 * 将经纬度转换为地址
	 * 
	 * @param lat
	 * @param lon
	 */
	public void getAddress(final double lat, final double lon) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Asks for up to 3 results but uses only the first; with none, no message is
					// sent and the dialog stays until a later fix resolves.
					List<Address> addresses = coder.getFromLocation(lat, lon,
							3);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						// addressName is written here on the worker thread and read by the handler
						// after the message arrives.
						addressName = address.getAdminArea()
								+ address.getSubLocality()
								+ address.getFeatureName() + "附近";
						handler.sendMessage(Message.obtain(handler, 3000));
					}
				} catch (AMapException e) {
					handler.sendMessage(Message.obtain(handler, 1001));

				}

			}
		});
		t.start();// 启动线程。

	}

	private class BeemServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Converts the raw binder into the facade interface the send button calls.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
		}

		/**
		 * The binding stays, so onPause still unbinds it.
		 */
		public void onServiceDisconnected(ComponentName className) {
			mXmppFacade = null;
		}
	}

	// 表情列表
	private class EmoticonsListOnClick implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View convertView,
				int pos, long id) {

			// Each grid item is a HashMap supplied by SNSEmoticonAdapter and handed to insertIcon
			// for the text field.
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(pos);
			mNewBlogText.insertIcon(item, CNewblog2UI.this);
		}
	}

	/**
	 * A two-item chooser: index 0 starts the camera, index 1 the gallery picker.
	 */
	class PicMenu extends AlertDialog.Builder {
		public PicMenu(Context context) {
			super(context);
			CharSequence[] items = { context.getResources().getText(
					R.string.camera_pic), // 拍照
					context.getResources().getText(R.string.mobile_media) };// 本地图片

			this.setTitle(R.string.login_menu_settings);
			this.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						startToCameraActivity();
					} else if (item == 1) {
						startToMediaActivity();
					}
				}
			});
		}
	}

	// 字数限制
	private class NewblogTextWatcher implements TextWatcher {

		private static final int TEXT_MAX_SIZE = 140;
		
		private CharSequence temp = null;

		public void afterTextChanged(final Editable s) {
			int num = TEXT_MAX_SIZE - s.length();
			// temp is whatever sequence beforeTextChanged last received; when it exceeds 140 the
			// last character is deleted, and that edit fires the watcher again.
			if (temp.length() > TEXT_MAX_SIZE) {
				s.delete(temp.length() - 1, temp.length());
			} else {
				// Shows the remaining count, e.g. 100 characters gives "40".
				mBlogLength.setText(String.valueOf(num));
			}

		}

		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
			temp = s;
		}

		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {

		}
	}
}
