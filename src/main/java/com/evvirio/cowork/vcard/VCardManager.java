/*
 * Keeps a local cache of XMPP vCards keyed by bare JID, stored as UTF-8 XML through the app's
 * vCard content provider. downloadVCard first reads the cached copy via loadVCard, which uses
 * getVCard to read the bytes and the Smack parser to rebuild the VCard, then decides whether to
 * fetch a fresh one from the XMPP service. A fetched card has its avatar pulled out and handed to
 * the avatar helpers before the rest is written back with putVCard. The read and write paths share
 * the one ContentResolver taken from the constructor's context.
 */
package com.evvirio.cowork.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.evvirio.cowork.R;
import com.evvirio.cowork.provider.VCardContentProvider;
import com.evvirio.cowork.utils.Sharedutils;
import com.evvirio.cowork.utils.UIutils;
import com.evvirio.cowork.vcard.avatar.VCardAvatarManager;
import com.qualatec.project.beem.service.aidl.IRoster;
import com.qualatec.project.beem.service.aidl.IXmppFacade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

public class VCardManager {
	private static final String TAG = VCardManager.class.getSimpleName();
	
	private Context mContext;
	private ContentResolver mContentResolver;
	public VCardManager(Context ctx) {
		mContext = ctx;
		mContentResolver = mContext.getContentResolver();
	}


	/**
	 * Refetches only when no cached card parses, the cached card lacks a NAME field, or both the
	 * roster presence hash and the cached SAHASH exist and differ; a missing hash on either side
	 * keeps the cached copy.
	 */
	public boolean downloadVCard(Context context, IXmppFacade mXmppFacade, String bareJID){
		VCard localvcard = this.loadVCard(bareJID);
		String latestAvatarHash = null;
		if(mXmppFacade != null){
			IRoster roster;
			try {
				roster = mXmppFacade.getRoster();
				if(roster != null){
					latestAvatarHash = roster.getPresence(bareJID).getHash();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if( localvcard == null || 
				(localvcard.getField("NAME") == null ) ||
				 (latestAvatarHash !=null && localvcard.getField("SAHASH") != null &&  !localvcard.getField("SAHASH").equals(latestAvatarHash)) ){
			VCard vCard = new VCard();
			try{
				// Any exception from the remote fetch ends the method before anything is cached.
				vCard  = mXmppFacade.getContact(bareJID).getVCard();
			
			}catch(Exception e){
				return false;
			}
			
			Bitmap tmpAvatar = null;
			byte[] avatarByte = vCard.getAvatar();
			if(avatarByte != null && avatarByte.length != 0){
				// SAHASH is only recorded when avatar bytes are present, so a card without an
				// image is stored without that field and later hash comparisons never trigger a
				// refresh for it.
				vCard.setField("SAHASH", vCard.getAvatarHash());
				tmpAvatar = BitmapFactory.decodeByteArray(
						avatarByte, 0, avatarByte.length);
			}
			if(tmpAvatar != null){
				Bitmap formattedAvatar = UIutils.formatAvatarSize(tmpAvatar, ((BitmapDrawable)context.getResources().getDrawable(R.drawable.c_icon)).getBitmap());
				// The image bytes are emptied before serialising so the cached XML carries only
				// the hash; the bitmap itself goes to Sharedutils and the avatar manager under
				// that hash.
				vCard.setAvatar(new byte[]{});
				Sharedutils.saveAvatar(context, tmpAvatar, vCard.getField("SAHASH"));
				// 下载好友头像
				VCardAvatarManager.getInstance(context).downloadAvatar(vCard.getField("SAHASH"), formattedAvatar);
			}
			try {
				putVCard(bareJID,vCard.toString().getBytes("UTF-8"));
			} catch (Exception e) {
				Log.e(TAG,e.getMessage());
			}
		}
		return false;
	}
	
	public void putVCard(String key, byte[] data) throws IOException{
		Uri uri = VCardContentProvider.CONTENT_URI.buildUpon().appendPath(key).build();
		mContentResolver.insert(uri, null);
		OutputStream os = new BufferedOutputStream(mContentResolver.openOutputStream(uri));
		try{
			os.write(data);
		}finally{
			os.close();
		}
	}
	
	public byte[] getVCard(String key) throws IOException{
		Uri uri = VCardContentProvider.CONTENT_URI.buildUpon().appendPath(key).build();
		// A missing entry surfaces as an IOException from openInputStream, which loadVCard logs
		// and turns into a null result.
		InputStream is = new BufferedInputStream(mContentResolver.openInputStream(uri));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			byte[] data = new byte[1024];
			int len;
			while((len = is.read(data)) != -1){
				bos.write(data, 0, len);
			}
		}finally{
			is.close();
		}
		return bos.toByteArray();
	}

	public VCard loadVCard(String bareJID){
		VCard vcard = null;
		String vCardXml = "";
		byte[] vcardBytes = null;
		try {
			vcardBytes = getVCard(bareJID);
		} catch (IOException e1) {
			Log.e(TAG,e1.getMessage());
		}
		if(vcardBytes != null){
			try {
				vCardXml = new String(vcardBytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG,e.getMessage());
			}
		}
		if(!vCardXml.equals("")){
			try {
				vcard = VCardProvider.createVCardFromXML(vCardXml);
			} catch(Exception e){
				Log.e(TAG,e.getMessage());
			}
		}
		return vcard;
	}
}
