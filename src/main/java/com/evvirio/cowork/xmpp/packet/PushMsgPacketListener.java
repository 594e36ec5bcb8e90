/*
 * Handles server push messages carrying the pushMsg extension. The numeric type is parsed and
 * rendered in hex, and its last hex digit picks the action: 1 or 2 raise a to-do notification
 * whose tap target comes from makeMainMenuUIIntent, 3 schedules a badge-count update through the
 * service binder after five seconds, and any other digit is ignored. Vibration follows the default
 * shared preferences, and two flags kept across calls track delayed (offline) deliveries.
 */
package com.evvirio.cowork.xmpp.packet;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvirio.cowork.ui.CCoworkTabs;
import com.evvirio.cowork.ui.CLiveBosWebViewUI;
import com.evvirio.cowork.xmpp.packet.extension.PushMsgExtension;
import com.qualatec.project.beem.BeemService;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DelayInformation;

public class PushMsgPacketListener implements PacketListener {
    private static final String TAG = "PushMsgPacketListener";
    private BeemService beemService;
	private SharedPreferences mSettings;

    /**
     * Together these decide the vibrate argument passed to sendNotification: isOfflineMessage
     * becomes true on the first packet with a delay extension and is never cleared, while
     * isFirstOfflineMessage turns false after the first to-do notification.
     */
    private boolean isFirstOfflineMessage = true;
    private boolean isOfflineMessage = false;
    
    public PushMsgPacketListener(BeemService beemService) {
        this.beemService = beemService;
    }

    @Override
    public void processPacket(Packet packet) {

        PushMsgExtension pPushMsg = (PushMsgExtension) packet.getExtension("pushMsg", "jabber:client");
        if (pPushMsg != null) {
            DelayInformation pDelay = (DelayInformation) packet.getExtension("delay",
                "urn:xmpp:delay");

            if (pDelay != null) {
                isOfflineMessage = true;
            }

            // A missing or empty type drops the packet; a non-numeric type makes Integer.valueOf
            // throw NumberFormatException out of processPacket.
            if (pPushMsg.getType() == null || pPushMsg.getType().equals("")) {
                return;
            }
            // Only the last hex digit counts: type 17 becomes "11" and 18 becomes "12", both to-do
            // notices, while 3 and 19 ("13") both mean a count update.
            int msgType = Integer.valueOf(pPushMsg.getType());
            // 转换为十六进制
            String sMsgType = Integer.toHexString(msgType);
            // 0001 待办信息通知
            if (sMsgType.endsWith("1") || sMsgType.endsWith("2")) {
                // 待办消息
                String title = pPushMsg.getTitle();
                String url = pPushMsg.getUrl();
                final String appid = pPushMsg.getId();

                mSettings = PreferenceManager.getDefaultSharedPreferences(beemService);

                // This immediate vibration follows the notification_vibrate preference, default
                // true, independently of the vibrate flag computed below.
                if (mSettings.getBoolean("notification_vibrate", true)) {
					// 震动
					Vibrator vibrator = (Vibrator) beemService
							.getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = { 300, 100, 100 }; // 停止
														// 开启
														// 停止
					vibrator.vibrate(pattern, -1); // 不重复
				}

                boolean vibrate = false;
                // True only once a delayed packet has been seen and a to-do notice has already
                // been shown, so the first to-do notice never gets it.
                if (isOfflineMessage && !isFirstOfflineMessage) {
                	vibrate = true;
                } 
            	isFirstOfflineMessage = false; 

                Notification notification = new Notification(
                    android.R.drawable.stat_sys_download, title, System.currentTimeMillis());
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(beemService, "待处理", title, makeMainMenuUIIntent(
                    url, appid));
                beemService.sendNotification(0, notification, vibrate);
            }

            else if (sMsgType.endsWith("3")) {
                // 更新条数
                // 00000011
                final String message = pPushMsg.getMessage();
                final String params = pPushMsg.getParams();
                final String appid = pPushMsg.getId();

                Log.i(TAG, "条数提醒 " + appid + "=" + params);
                // Each count message creates its own Timer whose thread runs the single task after
                // 5000 ms; params wins over message when both are non-empty, and nothing is sent
                // if both are empty.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        if (params != null && params.length() > 0) {
                            try {
                                beemService.getBind().updateWithNewNum(appid, params);
                            } catch (RemoteException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        } else if (message != null && message.length() > 0) {
                            try {
                                beemService.getBind().updateWithNewNum(appid, message);
                            } catch (RemoteException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }
                }, 5000L);

            }
        }
    }

    private PendingIntent makeMainMenuUIIntent(String url, String appid) {
        PendingIntent contentIntent;
        // A null, empty or literal "null" URL opens the main tabs at index 0 under fixed request
        // code 49; otherwise the web view gets the URL and id, keyed by url.hashCode().
        if (url == null || url.equals("") || url.equals("null")) {
            Intent tabsIntent = new Intent(beemService, CCoworkTabs.class);
            tabsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle b = new Bundle();
            b.putInt("index", 0);
            tabsIntent.putExtras(b);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so
            // an older notice for the same URL, or an older URL-less notice, loses its tap target.
            contentIntent = PendingIntent.getActivity(beemService, 49, tabsIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            Intent liveBosWebViewIntent = new Intent(beemService, CLiveBosWebViewUI.class);
            liveBosWebViewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle b = new Bundle();
            b.putString("originalUrl", url);
            b.putString("id", appid);
            liveBosWebViewIntent.putExtras(b);
            contentIntent = PendingIntent.getActivity(beemService, url.hashCode(),
                liveBosWebViewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return contentIntent;
    }
}
