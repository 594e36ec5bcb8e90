/*
 * Handles a pushed activate IQ that announces a pending workflow step. It reads the message, step
 * id and work id attributes, vibrates unless the notification_vibrate preference is off, and posts
 * an auto-cancelling notification whose tap opens CLiveBosWebViewUI with those ids. It returns
 * null every time, and elements with other names produce nothing.
 */
package com.evvirio.cowork.iq;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.evvirio.cowork.ui.CLiveBosWebViewUI;
import com.qualatec.project.beem.BeemService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LiveBosTicketProvider implements IQProvider {
	private static final String TAG = "TicketProvider";

	private SharedPreferences mSettings;

	private BeemService beemService;
	public final static String STEP_ID = "step_id";

	public final static String INTST_ID = "intst_id";

	public LiveBosTicketProvider(BeemService beemService) {
		this.beemService = beemService;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		if (parser.getName().equals("activate")) {
			String msg = parser.getAttributeValue("", "msg");
			parser.getAttributeValue("", "type");
			String stepid = parser.getAttributeValue("", "stepid");
			String workid = parser.getAttributeValue("", "workid");

			mSettings = PreferenceManager.getDefaultSharedPreferences(beemService);
			if (mSettings.getBoolean("notification_vibrate", true)) {
				Vibrator v = (Vibrator) beemService.getSystemService(Context.VIBRATOR_SERVICE);
				// The values are milliseconds in off, on, off order: wait 300, vibrate 100, pause
				// 100. A repeat index of -1 plays the pattern once.
				long[] pattern = new long[] { 300, 100, 100 };
				v.vibrate(pattern, -1);
			}
			Notification notification = new Notification(android.R.drawable.stat_sys_download, msg, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// The PendingIntent is built before the notification is posted, so bad ids abort the
			// call before anything is shown.
			notification.setLatestEventInfo(beemService, "待处理流程", msg, makeLiveBosWebViewIntent(stepid, workid));
			beemService.sendNotification(0, notification);
		}
		return null;
	}

	private PendingIntent makeLiveBosWebViewIntent(String stepid, String workid) {
		Intent liveBosWebViewIntent = new Intent(beemService,CLiveBosWebViewUI.class);
		// SINGLE_TOP together with REORDER_TO_FRONT brings an existing viewer forward instead of
		// stacking a new one.
		liveBosWebViewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle b = new Bundle();
		// workid and stepid must be numeric. A missing or non-numeric value throws
		// NumberFormatException out of parseIQ.
		b.putLong(INTST_ID, Long.parseLong(workid));
		b.putInt(STEP_ID, Integer.parseInt(stepid));
		liveBosWebViewIntent.putExtras(b);
		// The step id is used as the request code, so different steps keep separate
		// PendingIntents. FLAG_CANCEL_CURRENT replaces an earlier intent for the same step along
		// with its extras.
		return PendingIntent.getActivity(beemService, Integer.parseInt(stepid), liveBosWebViewIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
