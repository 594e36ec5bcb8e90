/*
 * Exposes an IXmppFacade Binder stub backed by one XmppConnectionAdapter. Most calls either pass
 * straight through to the adapter, or build a custom IQ handler with the adapter's service context
 * and run it against the underlying Smack connection; on XMPPException they log it and return
 * null, false or an empty string. The facade also keeps its own state: a store of named bundles,
 * per-contact unread counts, remote module-count listeners and the current MyLocation. Count
 * updates reach remote listeners through RemoteCallbackList broadcasts, either directly or from a
 * MobileModuleProvider once addLivebosNumListener has installed a ModuleNumListenerAdapter.
 * startUpdateMyLocation reads a preference and then either starts a MyLocation that reports back
 * through updateWithNewLocationServer, or stops it and tells the server.
 */
package com.qualatec.project.beem.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvirio.cowork.iq.FPDepartQueueIQ;
import com.evvirio.cowork.iq.FPJoinQueueIQ;
import com.evvirio.cowork.iq.LiveBosActivateUrlIQ;
import com.evvirio.cowork.iq.MobileConfigBeen;
import com.evvirio.cowork.iq.MobileConfigExIQ;
import com.evvirio.cowork.iq.MobileConfigIQ;
import com.evvirio.cowork.iq.MobileModuleIQ;
import com.evvirio.cowork.iq.MobileModuleProvider;
import com.evvirio.cowork.iq.MyLocationIQ;
import com.evvirio.cowork.iq.QueryImageIQ;
import com.evvirio.cowork.iq.QueryModuleItemCountIQ;
import com.evvirio.cowork.iq.QueryUserIQ;
import com.evvirio.cowork.iq.RespondInviteIQ;
import com.evvirio.cowork.iq.ServicesActivateUrlIQ;
import com.evvirio.cowork.iq.StopMyLocationIQ;
import com.evvirio.cowork.utils.ModuleNumListener;
import com.evvirio.cowork.utils.MyLocation;
import com.evvirio.cowork.utils.MyLocationUpdateListener;
import com.evvirio.cowork.utils.Sharedutils;
import com.evvirio.cowork.utils.UIutils;
import com.evvirio.cowork.xmpp.packet.extension.CheckVersionIQ;
import com.qualatec.project.beem.service.aidl.IChatManager;
import com.qualatec.project.beem.service.aidl.IDefaultContact;
import com.qualatec.project.beem.service.aidl.IFastpathListener;
import com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener;
import com.qualatec.project.beem.service.aidl.IPrivacyListManager;
import com.qualatec.project.beem.service.aidl.IRoster;
import com.qualatec.project.beem.service.aidl.IXmppConnection;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.PresenceType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Serves as the Binder stub for remote clients and as the MyLocationUpdateListener handed to each
 * MyLocation it creates.
 */
public class XmppFacade extends IXmppFacade.Stub implements MyLocationUpdateListener{
	private static final String TAG = "XmppFacade";
	/**
	 * Holds bundles between setCustomBundle and getCustomBundle, keyed by name; any read empties
	 * the whole store.
	 */
	private Bundle mBundle = new Bundle();
	private final XmppConnectionAdapter mConnexion;
	private SharedPreferences mSettings;
	
	/** 我的位置 */		
	private MyLocation myLocation;
	/**
	 * RemoteCallbackList drops listeners whose process dies and allows only one
	 * beginBroadcast/finishBroadcast pair at a time, which is why every broadcast here holds the
	 * facade's lock.
	 */
	private final RemoteCallbackList<IModuleNumUpdateListener> mModuleNumUpdateListener = new RemoteCallbackList<IModuleNumUpdateListener>();
	/**
	 * Public because broadcasts to fastpath listeners happen outside this class; here it is only
	 * registered and unregistered.
	 */
	public final RemoteCallbackList<IFastpathListener> g_IFastpathListener = new RemoteCallbackList<IFastpathListener>();
	/**
	 * With a limit of 2, getServicesActivateUrl sends at most three requests per top-level call:
	 * the first one plus two retries.
	 */
	private static final int MAX_RETRY_COUNT = 2;
	/**
	 * Counts nested retries of getServicesActivateUrl and is set back to 0 whenever a call level
	 * finishes.
	 */
	private int retryCount = 0;
	//记录每个联系人的未读信息条数
	private Map<Contact, Integer> contactUnreadMessageStatistics = new HashMap<Contact, Integer>();
	
	/**
	 * Connects MobileModuleProvider callbacks to the remote listeners; as an inner class it locks
	 * the same XmppFacade monitor as the synchronized methods.
	 */
	public class ModuleNumListenerAdapter implements ModuleNumListener {

		@Override
		public void updateWithNewNum(String id, String param) {
			// Same pairing as in updateWithNewNum: finishBroadcast must run before another
			// broadcast can begin.
			// Broadcasts from other threads wait on the facade, as the facade's own ones do.
			synchronized (XmppFacade.this) {
			final int n = mModuleNumUpdateListener.beginBroadcast();
			for(int i = 0; i < n; i++) {
				IModuleNumUpdateListener listener = mModuleNumUpdateListener.getBroadcastItem(i);
				try {
					// A RemoteException from one listener is only logged, so the remaining
					// listeners still get the update.
					listener.updateWithNewNum(id, param);
				} catch (RemoteException e) {
					Log.w(TAG, "Error while adding roster entries", e);
				}
			}
			mModuleNumUpdateListener.finishBroadcast();
			}
		}

	}
	
	public XmppFacade(XmppConnectionAdapter xmppConnection) {
		mConnexion = xmppConnection;
	}

	@Override
	public void changeStatus(int code, String status) {
		mConnexion.changeStatus(code, status);
	}
	
	@Override
	public void connectAsync() throws RemoteException {
		mConnexion.connectAsync();
	}

	@Override
	public void connectSync() throws RemoteException {
		mConnexion.connectSync();
	}
	
	@Override
	public IXmppConnection createConnection() throws RemoteException {
		return mConnexion;
	}
	
	@Override
	public void disconnect() throws RemoteException {
		mConnexion.disconnect();
	}
	
	@Override
	public IChatManager getChatManager() throws RemoteException {
		return mConnexion.getChatManager();
	}
	
	@Override
	public IRoster getRoster() throws RemoteException {
		return mConnexion.getRoster();
	}
	
	@Override
	public IPrivacyListManager getPrivacyListManager() {
		return mConnexion.getPrivacyListManager();
	}
	
	@Override
	public void sendPresencePacket(PresenceAdapter presence) throws RemoteException {
		// Only the type and recipient are copied; any other fields of the PresenceAdapter are not
		// carried into the Smack Presence.
		Presence smackPresence = new Presence(PresenceType.getPresenceTypeFrom(presence.getType()));
		smackPresence.setTo(presence.getTo());
		// Sends on the raw Smack connection directly rather than through the adapter's
		// changeStatus path.
		this.mConnexion.getAdaptee().sendPacket(smackPresence);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.qualatec.project.beem.service.aidl.IXmppFacade#call(java.lang.String)
	 */
	@Override
	public void call(String to) throws RemoteException {
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualatec.project.beem.service.aidl.IXmppFacade#publishAvatar(android.net.Uri)
	 */
	@Override
	public boolean publishAvatar(Uri avatarPath) throws RemoteException {
		BeemAvatarManager avatarManager = mConnexion.getAvatarManager();
		// With no avatar manager available, publishing is reported as failed instead of throwing.
		if (avatarManager == null) {
			return false;
		}
		return avatarManager.publishAvatar(avatarPath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualatec.project.beem.service.aidl.IXmppFacade#disableAvatarPublishing()
	 */
	@Override
	public void disableAvatarPublishing() throws RemoteException {
		BeemAvatarManager avatarManager = mConnexion.getAvatarManager();
		if (avatarManager == null) {
			return;
		}
		avatarManager.disableAvatarPublishing();
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualatec.project.beem.service.aidl.IXmppFacade#getUserInfo()
	 */
	@Override
	public UserInfo getUserInfo() throws RemoteException {
		return mConnexion.getUserInfo();
	}
	@Override
	public MobileConfigBeen getMobileConfig() {
		MobileConfigIQ myMobileConfigHandle = new MobileConfigIQ(mConnexion.getService());
		MobileConfigBeen result = null;
		try {
			// The result stays null when the request throws XMPPException.
			result = myMobileConfigHandle.doLoad(mConnexion.getAdaptee());
		} catch (XMPPException e) {
			Log.d(TAG, e.toString());
		}
		return result;
	}
	
	@Override
	public void saveVCard(Contact user) {
		try {
			VCard card = user.getVCard();
			// The contact's own VCard is saved under the current connection; failures are only
			// logged, so callers get no signal.
			card.save(mConnexion.getAdaptee());
		} catch (XMPPException e) {
			Log.d(TAG, e.toString());
		}
		
	}
	@Override
	public Contact getContact(String jid) throws RemoteException {
		// The local cache is looked up by the local part of the JID, e.g. "user@host/res" gives
		// "user".
		VCard v = Sharedutils.loadVCard(mConnexion.getService(), StringUtils.parseName(jid));
		Contact user = null;
		// On a cache miss the VCard is fetched from the server with the full JID; if that throws,
		// user stays null and null is returned.
		if(v == null) {
			//用于没有VCard数据的潜在数据
			v = new VCard();
			try {
				v.load(mConnexion.getAdaptee(), jid);
				user = new Contact(jid, v);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		} else {
			user = new Contact(jid, v);
		}
		return user;
	}
	@Override
	public IDefaultContact getDefaultContacts(String resource)
			throws RemoteException {
		return mConnexion.getDefaultContacts(resource);
	}
	/*
	 * @see com.qualatec.project.beem.service.aidl.IXmppFacade#getActivate(java.lang.String, java.lang.String)
	 */
	@Override
	public String getActivate(String appKey, String returnURL)
			throws RemoteException {
		LiveBosActivateUrlIQ mMyLiveActivateHandle = new LiveBosActivateUrlIQ(mConnexion.getService());
		String result = null;
		try {
			// Returns null when the lookup fails.
			result = mMyLiveActivateHandle.doLoad(mConnexion.getAdaptee(),appKey,returnURL);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	public void setCustomBundle(String name, Bundle data) throws RemoteException {
		Log.i(TAG, "存数据=="+name);
		// Storing under a name that is already present replaces the earlier bundle.
		mBundle.putBundle(name, data);
	}
	@Override
	public Bundle getCustomBundle(String name) throws RemoteException {
		Log.i(TAG, "取数据=="+name);
		Bundle bundle =  mBundle.getBundle(name);
		// Every stored bundle is cleared, not just the named one, so after any read a lookup of
		// another name returns null.
		mBundle.clear();
		return bundle;
	}
	
	/** 得到"是否更新到服务器"的配置项,是否启动定位系统*/	
	@Override
	public void startUpdateMyLocation(boolean isCheckPlayVoice) throws RemoteException {
		// The preference is re-read on each call, so a changed setting takes effect the next time
		// this runs.
		mSettings = PreferenceManager.getDefaultSharedPreferences(mConnexion.getService());
		boolean ifUpdateMyLocation = mSettings.getBoolean("if_update_my_location", false);
		if(ifUpdateMyLocation) {
			// The previous instance is stopped first, so a repeated call does not leave an older
			// MyLocation delivering updates.
			stopMyLocation();
			myLocation = new MyLocation(mConnexion.getService(), this);
		} else {
			//注销位置获取监听器
			stopMyLocation();
			
			// After local updates stop, the server is also told to stop, so location sharing is
			// switched off at both ends.
			StopMyLocationIQ mMyStop = new StopMyLocationIQ();
			try {
				mMyStop.stopMyLocation(mConnexion.getAdaptee());
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 注销位置获取监听器（设置关闭时，以及连接断开时） */
	public void stopMyLocation() {
		// Does nothing if location was never started; the field is not cleared, so a later call
		// stops the same instance again.
		if(null != myLocation) {
			myLocation.stopMyLocation();
		}
	}

	/** 实现接口方法,每次位置有更新时上传到服务器*/	
	@Override
	public void updateWithNewLocationServer(Location location) {
		// Runs on each update from MyLocation; every fix goes to the server as its own IQ, and
		// errors are only logged.
		MyLocationIQ mMyLocIQ = new MyLocationIQ();
		try {
			mMyLocIQ.setMyLocation(mConnexion.getAdaptee(), mConnexion.getService(), location);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/** 得到我的当前位置 ,并反向解析为文字描述*/
	@Override
	public String getMyLocation() {
		String result = "";
		//获取地理位置管理器
		LocationManager mLocationManager;
		mLocationManager = (LocationManager)mConnexion.getService().getSystemService(Context.LOCATION_SERVICE);

		//获取Location
		String locationProvider  = null;
		//返回最符合条件的provider
		Criteria criteria = new Criteria();
		// Asks for a fine, low-power, no-cost provider; with enabledOnly true, getBestProvider
		// ignores disabled providers and returns null when none is left.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		locationProvider = mLocationManager.getBestProvider(criteria, true);
		Location location = null;
		if (locationProvider != null) {
			// Only the cached last fix is used and no new fix is requested, so location can be
			// null, which also gives "".
			location = mLocationManager.getLastKnownLocation(locationProvider);
		} else {
			return result;
		}
		if(location != null) {
			Log.i(TAG, "测试");
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			Log.i(TAG, "经度："+latitude + "\n" + "纬度："+longitude);
			Geocoder geocoder = new Geocoder(mConnexion.getService(), Locale.getDefault());
			try {
				// The geocoder is asked for at most one address.
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
				StringBuilder sb = new StringBuilder();
				// No address, or an IOException from the geocoder, leaves result as "".
				if (addresses.size() > 0) {
					sb.append("我在[");
					Address address = addresses.get(0);
					// The max line index is inclusive, and the lines are joined with no separator,
					// e.g. lines "A" and "B" give "我在[AB]说: ".
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						sb.append(address.getAddressLine(i));
					}
					sb.append("]说: ");
					result = sb.toString();
					Log.i(TAG, "我的位置是:" + result);
				}
			} catch (IOException e) {
			}
		} else {
			return result;
		}
		return result;
	}
	
	/** 获取门户的提醒数量的方法 */	
	@Override
	public void getLivebosNum(String isSuperUser) {
		// The isSuperUser value is sent as the IQ's id; the method returns nothing and only logs
		// failures.
		MobileModuleIQ myLbNumIQ = new MobileModuleIQ(mConnexion.getService());
		myLbNumIQ.setId(isSuperUser);
		try {
			myLbNumIQ.doLoad(mConnexion.getAdaptee());
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注册监听器
	 * @param listen
	 * @throws RemoteException
	 */
	@Override
	public void addModuleNumUpdateListener(IModuleNumUpdateListener listen)
			throws RemoteException {
		// Null listeners are ignored; a RemoteCallbackList keeps one entry per listener binder.
		if(null != listen) {
			mModuleNumUpdateListener.register(listen);
		}
	}
	/**
	 * 注销监听器
	 * @param listen
	 * @throws RemoteException
	 */	
	@Override
	public void removeModuleNumUpdateListener(IModuleNumUpdateListener listen)
			throws RemoteException {
		if(null != listen) {
			mModuleNumUpdateListener.unregister(listen);
		}
	}
	
	
	/** 返回门户ICON */
	@Override
	public Bitmap getLiveBosIcon(String iconName) {
		// The icon is requested by name; a failed request returns null.
		QueryImageIQ myQueryImageHandle = new QueryImageIQ(mConnexion.getService());
		myQueryImageHandle.setStrIconName(iconName);
		Bitmap result = null;
		try {
			result = myQueryImageHandle.doLoad(mConnexion.getAdaptee());
		} catch (XMPPException e) {
			Log.d(TAG, e.toString());
		}
		return result;
	}
	
	/** 获取额外的配置文件 */	
	@Override
	public MobileConfigBeen getMobileConfigEx() {
		MobileConfigExIQ myMobileConfigHandle = new MobileConfigExIQ(mConnexion.getService());
		MobileConfigBeen result = null;
		try {
			result = myMobileConfigHandle.doLoad(mConnexion.getAdaptee());
		} catch (XMPPException e) {
			Log.d(TAG, e.toString());
		}
		return result;
	}

	@Override
	public List<Contact> queryUser(String keys) throws RemoteException {
		QueryUserIQ myQueryUserHandle = new QueryUserIQ(mConnexion.getService());
		List<Contact> result = null;
		try {
			// Null on XMPPException, so callers must tell a failed query apart from a successful
			// one with no matches.
			result = myQueryUserHandle.doLoad(mConnexion.getAdaptee(), keys);
		} catch (XMPPException e) {
			Log.d(TAG, e.toString());
		}
		return result;
	}

	/**
	 * 将模块数量监听器绑定到提供者.
	 * @param mobileModuleProvider
	 */
	public void addLivebosNumListener(MobileModuleProvider mobileModuleProvider) {
		// Each call installs a fresh adapter on the given provider; all adapters broadcast to the
		// same listener list.
		mobileModuleProvider.setModuleNumListener(new ModuleNumListenerAdapter());
	}
	
	/**
	 * 更新未读条数
	 */
	@Override
	public void updateUnreadContactMessage(Contact c) {
		// Per-contact counter: the first call for a contact stores 1 and the third stores 3, until
		// removeUnreadContactMessage drops the contact.
		Integer count = contactUnreadMessageStatistics.get(c);
		if (count == null) {
			count = 0;
		}
		
		contactUnreadMessageStatistics.put(c, ++count);
	}

	@Override
	public void removeUnreadContactMessage(Contact c) {
		// Removing a contact takes its count out of the chatlist total computed in
		// updateUnreadChatMessageUI.
		contactUnreadMessageStatistics.remove(c);
	}

	/**
	 * 服务的激活连接
	 */
	@Override
	public String getServicesActivateUrl(String setip, String flg) throws RemoteException {
		ServicesActivateUrlIQ myServicesActivateHandle = new ServicesActivateUrlIQ(mConnexion.getService());
		String result = null;
		try {
			result = myServicesActivateHandle.doLoad(mConnexion.getAdaptee(), setip, flg);
			// 如果激活地址获取失败，进行2次获取激活地址的重试
			if ((null == result || "".equals(result)) && (++retryCount <= MAX_RETRY_COUNT)) {
				Log.i(TAG, "激活失败，正在自动重试，当前重试次数：" + retryCount);
				result = getServicesActivateUrl(setip, flg);
			}
			// Reset after a call finishes so the next independent request again gets both retries.
			retryCount = 0;
		} catch (XMPPException e) {
			// Also reset on an exception, so a failed call doesn't use up the retries of later
			// calls.
			retryCount = 0; 
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void fpJoinQueue(String flag, String orgCode, String type, String info)
			throws RemoteException {
		FPJoinQueueIQ myJoinQueueHandle = new FPJoinQueueIQ(mConnexion.getService());
		try {
			// Sends the join request only; a failure is logged and not reported to the caller.
			myJoinQueueHandle.doLoad(mConnexion.getAdaptee(),flag,orgCode,type,info);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void registerFastpathCallback(IFastpathListener listen)
			throws RemoteException {
		// Listeners are kept for broadcasts made through g_IFastpathListener.
		g_IFastpathListener.register(listen);
	}

	@Override
	public void unregisterFastpathCallback(IFastpathListener listen)
			throws RemoteException {
		g_IFastpathListener.unregister(listen);
	}

	@Override
	public boolean fpDepartQueue(String clientId) throws RemoteException {
		FPDepartQueueIQ myDepartQueueHandle = new FPDepartQueueIQ(mConnexion.getService());
		boolean result = false;
		try {
			// Returns false both when the server replies false and when the request throws.
			result = myDepartQueueHandle.doLoad(mConnexion.getAdaptee(),clientId);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 发送查询模块条目数量的请求
	 * moduleId-模块ID
	 */
	@Override
	public void queryModuleItemCount(String moduleId) throws RemoteException {
		// Unlike the other handlers here, this one is built without the service context.
		QueryModuleItemCountIQ q = new QueryModuleItemCountIQ();
		q.setModuleId(moduleId);
		try {
			q.doLoad(mConnexion.getAdaptee());
		} catch (XMPPException e) {
			Log.e(TAG, "", e);
		}
	}
	

	/***
	 * 更新模块条目数量(未读条数)
	 */
	@Override
	public synchronized void updateWithNewNum(String id, String param) {
		// Synchronized because RemoteCallbackList rejects overlapping broadcasts; the lock shares
		// the facade monitor with ModuleNumListenerAdapter and updateUnreadChatMessageUI.
		final int n = mModuleNumUpdateListener.beginBroadcast();
		for(int i = 0; i < n; i++) {
			IModuleNumUpdateListener listener = mModuleNumUpdateListener.getBroadcastItem(i);
			try {
				listener.updateWithNewNum(id, param);
			} catch (RemoteException e) {
				Log.w(TAG, "Error while adding roster entries", e);
			}
		}
		mModuleNumUpdateListener.finishBroadcast();
		
	}
	
	/**
	 * 由于未读的信息更新UI
	 */
	@Override
	public synchronized void updateUnreadChatMessageUI() {
		final int n = mModuleNumUpdateListener.beginBroadcast();
		for(int i = 0; i < n; i++) {
			IModuleNumUpdateListener listener = mModuleNumUpdateListener.getBroadcastItem(i);
			try {
				// The total over all contacts is recomputed for each listener, e.g. counts {A:2,
				// B:3} send "5" under id "chatlist".
				int sum = 0;
				for (Map.Entry<Contact, Integer> entry : contactUnreadMessageStatistics.entrySet()) {
					sum += entry.getValue();
				}
				listener.updateWithNewNum("chatlist", String.valueOf(sum));
			} catch (RemoteException e) {
				Log.w(TAG, "Error while adding roster entries", e);
			}
		}
		mModuleNumUpdateListener.finishBroadcast();
	}


	@Override
	public String checkVersionIQ() throws RemoteException {
		// Stays "" if the request throws; otherwise it is whatever doLoad returns.
		String aVersion = "";
		CheckVersionIQ versionIQ = new CheckVersionIQ(mConnexion.getService());
		try {
			aVersion = versionIQ.doLoad(mConnexion.getAdaptee());
		} catch (XMPPException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return aVersion;
	}
	
	@Override
	public void respondInvite(Bundle args, boolean isForce) throws RemoteException {
		String nickName = args.getString("nickName");
		// A missing or empty nickname is filled from the user's VCard, and the change is written
		// into the caller's bundle before the IQ is built.
		if (nickName == null || "".equals(nickName)) {
			VCard vCard = UIutils.getVCard(mConnexion.getService(), this, args.getString("userId"));
			args.putString("nickName", vCard.getNickName());
		}
		// The bundle, now including the nickname, and the isForce flag go into the invite response
		// sent on the connection.
		RespondInviteIQ iq = new RespondInviteIQ(mConnexion.getService(), args, isForce);
		try {
			iq.send(mConnexion.getAdaptee());
		} catch (XMPPException e) {
			Log.e(TAG, "", e);
		}
	}
	
}
