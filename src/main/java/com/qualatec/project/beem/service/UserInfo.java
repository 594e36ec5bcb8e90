/*
 * Carries the logged-in account's JID to the screens as a Parcelable. XmppConnectionAdapter builds
 * it from the connection's user, and the parcel holds just that one string.
 */
package com.qualatec.project.beem.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user.
 */
public class UserInfo implements Parcelable {

	private final String mJid;

	public UserInfo(String jid) {
		mJid = jid;
	}

	private UserInfo(Parcel in) {
		mJid = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJid);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	public String getJid() {
		return mJid;
	}
}
