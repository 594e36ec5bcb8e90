/*
 * Turns a received Smack message into a Parcelable the screens get over the service binder, or
 * starts an outgoing one from a recipient and a type code. The Smack message is kept only in the
 * object that was built from it: writeToParcel does not write it and the Parcel constructor does
 * not set it, so after a round trip getSmackMsg and getExtension return null. typeOf picks the
 * type code, and the time starts as now and is replaced by a delay stamp when the message has one.
 */
package com.qualatec.project.beem.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * A chat message as the screens see it. Built from a Smack message (kept for its packet id and
 * extensions), or by a screen for sending.
 */
public class Message implements Parcelable {

	public static final int MSG_TYPE_NORMAL = 100;
	public static final int MSG_TYPE_CHAT = 200;
	public static final int MSG_TYPE_GROUP_CHAT = 300;
	public static final int MSG_TYPE_ERROR = 400;

	private int mType;
	private String mBody;
	private String mFrom;
	private String mTo;
	private Date mTimestamp;
	private String mNickName;
	private transient org.jivesoftware.smack.packet.Message mSmackMsg;

	public Message(String to, int type) {
		mTo = to;
		mType = type;
		mTimestamp = new Date();
	}

	/**
	 * The time is the delay stamp of an offline message, else now.
	 */
	public Message(org.jivesoftware.smack.packet.Message smackMsg) {
		// Delegating sets mTo and mType first, so the body choice below can already test for
		// MSG_TYPE_ERROR, and mTimestamp starts as the current time.
		this(smackMsg.getTo(), typeOf(smackMsg));
		mSmackMsg = smackMsg;
		mFrom = smackMsg.getFrom();
		XMPPError error = smackMsg.getError();
		// An error message shows the XMPPError text in place of its body. An error type with no
		// error element keeps the plain body, which may be null.
		mBody = mType == MSG_TYPE_ERROR && error != null ? error.toString() : smackMsg.getBody();
		// The urn:xmpp:delay element is checked first, and jabber:x:delay only when it is absent.
		// Either stamp replaces the current time only if Smack parsed the element into a
		// DelayInformation.
		PacketExtension delay = smackMsg.getExtension("delay", "urn:xmpp:delay");
		if (delay == null) {
			delay = smackMsg.getExtension("x", "jabber:x:delay");
		}
		if (delay instanceof DelayInformation) {
			mTimestamp = ((DelayInformation) delay).getStamp();
		}
	}

	/**
	 * Smack types other than chat, groupchat and error, such as normal and headline, all become
	 * MSG_TYPE_NORMAL.
	 */
	private static int typeOf(org.jivesoftware.smack.packet.Message smackMsg) {
		switch (smackMsg.getType()) {
			case chat:
				return MSG_TYPE_CHAT;
			case groupchat:
				return MSG_TYPE_GROUP_CHAT;
			case error:
				return MSG_TYPE_ERROR;
			default:
				return MSG_TYPE_NORMAL;
		}
	}

	/**
	 * Reads must follow writeToParcel exactly: the int type, three strings, the time as epoch
	 * milliseconds, then the nickname.
	 */
	private Message(Parcel in) {
		mType = in.readInt();
		mBody = in.readString();
		mFrom = in.readString();
		mTo = in.readString();
		mTimestamp = new Date(in.readLong());
		mNickName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeString(mBody);
		dest.writeString(mFrom);
		dest.writeString(mTo);
		dest.writeLong(mTimestamp.getTime());
		dest.writeString(mNickName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	public int getType() {
		return mType;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public String getFrom() {
		return mFrom;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public String getTo() {
		return mTo;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	/**
	 * The real sender of a room message when the server names it; null otherwise.
	 */
	public String getNickName() {
		return mNickName;
	}

	public org.jivesoftware.smack.packet.Message getSmackMsg() {
		return mSmackMsg;
	}

	public PacketExtension getExtension(String elementName, String namespace) {
		return mSmackMsg == null ? null : mSmackMsg.getExtension(elementName, namespace);
	}
}
