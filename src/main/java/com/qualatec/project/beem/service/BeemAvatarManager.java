/*
 * publishAvatar reads the image behind a content URI, loads the user's vCard from the server, sets
 * the image and saves the card back, then keeps the card's avatar hash. getPresenceExtension
 * builds the update element from that kept hash, and both publishAvatar and
 * disableAvatarPublishing call resendStatus afterwards, so contacts get the changed hash at once.
 */
package com.qualatec.project.beem.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evvirio.cowork.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Publishes the user's avatar: the image goes into the vCard's PHOTO and its hash into every
 * presence the user sends (vcard-temp:x:update).
 */
public class BeemAvatarManager {

	private static final String TAG = "BeemAvatarManager";
	/**
	 * Byte limit handed to the stream reader for the image.
	 */
	private static final int MAX_AVATAR_SIZE = 3500000;

	private final Context mContext;
	private final XmppConnectionAdapter mConnection;
	private String mAvatarHash;

	public BeemAvatarManager(Context context, XmppConnectionAdapter connection) {
		mContext = context;
		mConnection = connection;
	}

	public boolean publishAvatar(Uri avatarPath) {
		try {
			InputStream in = mContext.getContentResolver().openInputStream(avatarPath);
			byte[] avatar;
			try {
				avatar = Utils.getBytesFromInputStream(in, MAX_AVATAR_SIZE);
			} finally {
				// Closed in finally, so the stream is released even when reading fails or the
				// image is over the limit.
				in.close();
			}
			VCard card = new VCard();
			// Loading the card first means the save keeps the other fields the server already
			// holds.
			card.load(mConnection.getAdaptee());
			card.setAvatar(avatar);
			card.save(mConnection.getAdaptee());
			// The hash changes only after a successful save; on either failure the old hash stays,
			// no presence is resent and the method returns false.
			mAvatarHash = card.getAvatarHash();
		} catch (IOException e) {
			Log.w(TAG, "Cannot read the avatar", e);
			return false;
		} catch (XMPPException e) {
			Log.w(TAG, "Cannot publish the avatar", e);
			return false;
		}
		mConnection.resendStatus();
		return true;
	}

	public void disableAvatarPublishing() {
		// With a null hash, the next presences carry an update element with a null photo value.
		mAvatarHash = null;
		mConnection.resendStatus();
	}

	public String getAvatarHash() {
		return mAvatarHash;
	}

	public PacketExtension getPresenceExtension() {
		// A new extension is built on every call, so each presence carries the hash current at
		// that moment.
		DefaultPacketExtension update = new DefaultPacketExtension("x", "vcard-temp:x:update");
		update.setValue("photo", mAvatarHash);
		return update;
	}
}
