/*
 * Carries one directory group across process boundaries as a Parcelable. DefaultContactRoster
 * builds it from a group path, with the last path segment as the shown name and the number of
 * people under that path. writeToParcel and the private Parcel constructor must keep the same
 * field order: two strings, then the int.
 */
package com.qualatec.project.beem.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group of the company directory: its shown name, its full path (the key the directory is
 * asked with) and how many people it holds.
 */
public class DefaultContactGroupBeen implements Parcelable {

	private String groupName;
	private String allGroupName;
	private int groupNum;

	public DefaultContactGroupBeen() {
	}

	public DefaultContactGroupBeen(String groupName, String allGroupName, int groupNum) {
		this.groupName = groupName;
		this.allGroupName = allGroupName;
		this.groupNum = groupNum;
	}

	/**
	 * Reads in writeToParcel's order. Java evaluates arguments left to right, so the first string
	 * read becomes groupName and the second becomes allGroupName.
	 */
	private DefaultContactGroupBeen(Parcel in) {
		this(in.readString(), in.readString(), in.readInt());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(groupName);
		dest.writeString(allGroupName);
		dest.writeInt(groupNum);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DefaultContactGroupBeen> CREATOR = new Parcelable.Creator<DefaultContactGroupBeen>() {
		public DefaultContactGroupBeen createFromParcel(Parcel source) {
			return new DefaultContactGroupBeen(source);
		}

		public DefaultContactGroupBeen[] newArray(int size) {
			return new DefaultContactGroupBeen[size];
		}
	};

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getAllGroupName() {
		return allGroupName;
	}

	public void setAllGroupName(String allGroupName) {
		this.allGroupName = allGroupName;
	}

	public int getGroupNum() {
		return groupNum;
	}
}
