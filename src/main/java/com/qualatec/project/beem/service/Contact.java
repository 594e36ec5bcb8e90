/*
 * Parcelable value object for a contact passed between the service and the screens. Identity is
 * the bare JID alone: the constructors strip the resource, and equals, hashCode and toString use
 * only the JID, so name, status or groups never tell two contacts apart. The parcel form writes
 * the fields in a fixed order and carries the vCard as XML, which the reading side parses again.
 * toUri and the Uri constructor round-trip the JID together with the MUC flag.
 */
package com.qualatec.project.beem.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualatec.project.beem.utils.PresenceType;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * A contact: roster entry, search result, company directory entry or chat room. It is identified
 * by its bare JID; a room carries the MUC flag, also in its URI ("xmpp:jid#muc").
 */
public class Contact implements Parcelable {

	private static final String URI_SCHEME = "xmpp";
	private static final String MUC_FRAGMENT = "muc";

	private final String mJID;
	private String mName;
	private List<String> mGroups = new ArrayList<String>();
	private String mAvatarId;
	private int mStatus = PresenceType.STATUS_OFFLINE;
	private String mMobilePhone;
	private boolean mIsMUC;
	private VCard mVCard;

	public Contact(String jid) {
		mJID = StringUtils.parseBareAddress(jid);
		// The name starts as the bare JID, so it is never null after construction until setName
		// changes it.
		mName = mJID;
	}

	public Contact(String jid, String name) {
		this(jid);
		// A null or empty name keeps the JID as the name.
		if (name != null && !"".equals(name)) {
			mName = name;
		}
	}

	public Contact(String jid, boolean isMUC) {
		this(jid);
		mIsMUC = isMUC;
	}

	/**
	 * Reads a URI made by toUri().
	 */
	public Contact(Uri uri) {
		// For xmpp:a@b#muc the scheme-specific part is a@b and the fragment is muc, so this gives
		// contact a@b with the room flag set.
		this(uri.getSchemeSpecificPart());
		mIsMUC = MUC_FRAGMENT.equals(uri.getFragment());
	}

	/**
	 * Takes the name (NAME, else NICKNAME) and the avatar hash from the card.
	 */
	public Contact(String jid, VCard vcard) {
		// NAME wins over the nickname, and when both are absent the JID stays as the name.
		this(jid, vcard.getField("NAME") != null ? vcard.getField("NAME") : vcard.getNickName());
		mVCard = vcard;
		// The SAHASH field, when present, wins over the hash the card computes from its photo.
		mAvatarId = vcard.getField("SAHASH") != null ? vcard.getField("SAHASH") : vcard.getAvatarHash();
	}

	private Contact(Parcel in) {
		mJID = in.readString();
		mName = in.readString();
		// Fills the list created at field initialization; reads must follow writeToParcel's order
		// exactly.
		in.readStringList(mGroups);
		mAvatarId = in.readString();
		mStatus = in.readInt();
		mMobilePhone = in.readString();
		mIsMUC = in.readInt() != 0;
		String card = in.readString();
		if (card != null) {
			// A card that fails to parse is dropped, so the rest of the contact still arrives.
			try {
				mVCard = VCardProvider.createVCardFromXML(card);
			} catch (Exception e) {
				mVCard = null;
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor; changing one without the other shifts
		// every later read.
		dest.writeString(mJID);
		dest.writeString(mName);
		dest.writeStringList(mGroups);
		dest.writeString(mAvatarId);
		dest.writeInt(mStatus);
		dest.writeString(mMobilePhone);
		dest.writeInt(mIsMUC ? 1 : 0);
		dest.writeString(mVCard == null ? null : mVCard.toXML());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	public String getJID() {
		return mJID;
	}

	public String getJIDName() {
		return StringUtils.parseName(mJID);
	}

	public String toBareJID() {
		return StringUtils.parseBareAddress(mJID);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public List<String> getGroups() {
		// Returns the live list, so changes a caller makes to it change this contact.
		return mGroups;
	}

	public void setGroups(List<String> groups) {
		// Copies the list, so later changes to the caller's list do not reach the contact.
		mGroups = new ArrayList<String>(groups);
	}

	public String getAvatarId() {
		return mAvatarId;
	}

	public void setAvatarId(String avatarId) {
		mAvatarId = avatarId;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getMobilePhone() {
		return mMobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		mMobilePhone = mobilePhone;
	}

	public boolean isMUC() {
		return mIsMUC;
	}

	public VCard getVCard() {
		return mVCard;
	}

	public Uri toUri() {
		// A null fragment adds no "#", so a person's URI is e.g. xmpp:a@b and a room's is
		// xmpp:a@b#muc.
		return Uri.fromParts(URI_SCHEME, mJID, mIsMUC ? MUC_FRAGMENT : null);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Contact && mJID.equals(((Contact) other).mJID);
	}

	@Override
	public int hashCode() {
		return mJID.hashCode();
	}

	@Override
	public String toString() {
		return mJID;
	}
}
