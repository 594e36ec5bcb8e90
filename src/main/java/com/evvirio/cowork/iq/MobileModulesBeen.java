/*
 * Holds the five strings of one module and carries them between Android components in a Parcel.
 * writeToParcel writes the fields in a fixed order, and CREATOR rebuilds an object through the
 * private constructor, which reads them back in that same order. All other members are plain
 * accessors.
 */
package com.evvirio.cowork.iq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One module of the mobile configuration: id, name, whether it shows ("true"), page url and icon.
 */
public class MobileModulesBeen implements Parcelable {
	private String id;
	private String describe;
	/**
	 * Kept as text and not as a boolean, so it is compared with the string "true".
	 */
	private String visibility;
	private String url;
	private String icon;

	public MobileModulesBeen() {
		super();
	}

	/**
	 * Read order must match writeToParcel.
	 */
	private MobileModulesBeen(Parcel in) {
		id = in.readString();
		describe = in.readString();
		visibility = in.readString();
		url = in.readString();
		icon = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here is id, describe, visibility, url, icon; a new field has to be added at the
		// same position here and in the Parcel constructor.
		dest.writeString(id);
		dest.writeString(describe);
		dest.writeString(visibility);
		dest.writeString(url);
		dest.writeString(icon);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	public static final Parcelable.Creator<MobileModulesBeen> CREATOR = new Parcelable.Creator<MobileModulesBeen>() {
		public MobileModulesBeen createFromParcel(Parcel source) {
			return new MobileModulesBeen(source);
		}

		// Lets Android build typed arrays when a list of modules is unparcelled.
		public MobileModulesBeen[] newArray(int size) {
			return new MobileModulesBeen[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
