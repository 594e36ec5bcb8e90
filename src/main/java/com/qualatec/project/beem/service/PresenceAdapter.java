/*
 * Flattens a Smack presence into PresenceType codes plus status text, addresses and the advertised
 * avatar hash, so it can be parceled to the screens. RosterAdapter builds one per query. The
 * one-string constructor gives a fixed offline presence for JIDs the roster does not hold.
 */
package com.qualatec.project.beem.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualatec.project.beem.utils.PresenceType;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

/**
 * A presence as the screens see it: its type code, the contact's status code and text, and the
 * avatar hash it advertises (vcard-temp:x:update).
 */
public class PresenceAdapter implements Parcelable {

	private int mType;
	private int mStatus;
	private String mStatusText;
	private String mFrom;
	private String mTo;
	private String mHash;

	/**
	 * A presence for a contact the roster knows nothing of: offline.
	 */
	public PresenceAdapter(String from) {
		// The type says unavailable while the status says STATUS_OFFLINE (no presence at all).
		// That keeps it apart from a contact that sent an unavailable presence, which maps to
		// STATUS_UNAVAILABLE. Text, recipient and hash stay null.
		mType = PresenceType.UNAVAILABLE;
		mStatus = PresenceType.STATUS_OFFLINE;
		mFrom = from;
	}

	public PresenceAdapter(Presence presence) {
		mType = PresenceType.getPresenceType(presence);
		mStatus = PresenceType.getStatusFromPresence(presence);
		mStatusText = presence.getStatus();
		mFrom = presence.getFrom();
		mTo = presence.getTo();
		// The hash is the photo child of the update element, read only when Smack parsed it into a
		// DefaultPacketExtension. Otherwise it stays null, and RosterAdapter passes that null on
		// as the contact's avatar id.
		PacketExtension update = presence.getExtension("x", "vcard-temp:x:update");
		if (update instanceof DefaultPacketExtension) {
			mHash = ((DefaultPacketExtension) update).getValue("photo");
		}
	}

	/**
	 * Reads in the order writeToParcel writes: two ints, then four strings.
	 */
	private PresenceAdapter(Parcel in) {
		mType = in.readInt();
		mStatus = in.readInt();
		mStatusText = in.readString();
		mFrom = in.readString();
		mTo = in.readString();
		mHash = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeInt(mStatus);
		dest.writeString(mStatusText);
		dest.writeString(mFrom);
		dest.writeString(mTo);
		dest.writeString(mHash);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PresenceAdapter> CREATOR = new Parcelable.Creator<PresenceAdapter>() {
		public PresenceAdapter createFromParcel(Parcel source) {
			return new PresenceAdapter(source);
		}

		public PresenceAdapter[] newArray(int size) {
			return new PresenceAdapter[size];
		}
	};

	public int getType() {
		return mType;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getStatusText() {
		return mStatusText;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getTo() {
		return mTo;
	}

	public String getHash() {
		return mHash;
	}
}
