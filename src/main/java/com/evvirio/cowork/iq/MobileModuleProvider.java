/*
 * Handles module IQs in two shapes: a pushMsg element that announces a new item or a changed
 * count, and a query element that carries a count reply. A new item vibrates the device when the
 * notification_vibrate preference allows it, which it does by default. It also posts an
 * auto-cancelling notification that opens CLiveBosWebViewUI at the item URL. Counts go to the
 * listener given through setModuleNumListener. parseIQ always returns an empty MobileModuleIQ,
 * since all its effects happen during parsing.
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
import android.util.Log;

import com.evvirio.cowork.ui.CLiveBosWebViewUI;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.XmppFacade;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MobileModuleProvider implements IQProvider{
	private static final String TAG = "MobileModuleProvider";
	
	private BeemService beemService;
	
	private SharedPreferences mSettings;
	/**
	 * Must be set before a pushMsg itemCount or a query with unDealedItemCount is parsed, because
	 * parseIQ calls it directly.
	 */
	private XmppFacade.ModuleNumListenerAdapter mModuleNumListenerAdapter;
	
	public static final String STEP_ID = "step_id";
	public static final String INTST_ID = "intst_id";
	
    public MobileModuleProvider(BeemService service) {
    	beemService = service;
    }
    
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		MobileModuleIQ moduleIQ = new MobileModuleIQ(beemService);
		if ("pushMsg".equals(parser.getName())) {
			String module_id = parser.getAttributeValue("", "id");
			String itemType = parser.getAttributeValue("", "type");
			if("newItem".equals(itemType)){
				String title = parser.getAttributeValue("", "title");
				String url = parser.getAttributeValue("", "url");
				
				// Preferences are read again for each new item, so a change to
				// notification_vibrate applies from the next push.
				mSettings = PreferenceManager.getDefaultSharedPreferences(beemService);
				if(mSettings.getBoolean("notification_vibrate", true)) {
					Vibrator vibrator = (Vibrator)beemService.getSystemService(Context.VIBRATOR_SERVICE);
					// The times are in milliseconds: wait 300, vibrate 100, pause 100. The repeat
					// index -1 plays the pattern once.
					long[] pattern = {300, 100, 100};
					vibrator.vibrate(pattern, -1);
			
				}
				
				Notification notification = new Notification(android.R.drawable.stat_sys_download , title, System.currentTimeMillis());
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				// The notification's content intent opens the item's URL for this module when
				// tapped.
				notification.setLatestEventInfo(beemService, "待处理", title, makeMainMenuUIIntent(url, module_id));
				beemService.sendNotification(0, notification);
	
			} else if("itemCount".equals(itemType)) {
				String unDealedItemCount = parser.getAttributeValue("", "unDealedItemCount");
				Log.i(TAG, "unDealedItemCount==" + unDealedItemCount);
				// A count message without the attribute changes nothing.
				if(unDealedItemCount != null){
					mModuleNumListenerAdapter.updateWithNewNum(module_id, unDealedItemCount);
				}
			}
		} else if ("query".equals(parser.getName())) {
			String id = parser.getAttributeValue("", "id");
			parser.getAttributeValue("", "type");
			String itemCount = parser.getAttributeValue("", "unDealedItemCount");
			// The query reply reports its count the same way a pushMsg itemCount does, keyed by
			// the query's id attribute.
			if(itemCount != null){
				mModuleNumListenerAdapter.updateWithNewNum(id, itemCount);
			}
		}
		return moduleIQ;
    }
	
	
	private PendingIntent makeMainMenuUIIntent(final String url, final String module_id) {
		Intent liveBosWebViewIntent = new Intent(beemService, CLiveBosWebViewUI.class);
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing web view activity forward instead of
		// stacking a new one.
		liveBosWebViewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle b = new Bundle();
        b.putString("originalUrl", url);
        b.putString("id", module_id);
        liveBosWebViewIntent.putExtras(b);
        // The request code is the URL's hash, so items with different URLs get separate pending
        // intents. FLAG_CANCEL_CURRENT replaces an earlier one for the same URL, so its extras are
        // fresh.
        return PendingIntent.getActivity(beemService, url.hashCode(), liveBosWebViewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	  public void setModuleNumListener(XmppFacade.ModuleNumListenerAdapter moduleNumListenerAdapter) {
		  mModuleNumListenerAdapter = moduleNumListenerAdapter;
	  }
}
