/*
 * Parcelable holder for a list of tab names and a list of MobileModulesBeen modules, passed
 * between Android components.
 */
package com.evvirio.cowork.iq;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MobileConfigBeen implements Parcelable {
	private List<String> tabs;
	private List<MobileModulesBeen> modules;

	private MobileConfigBeen(Parcel in) {
		modules = new ArrayList<MobileModulesBeen>();
		// Modules are read with this class's loader, which must also be able to load
		// MobileModulesBeen.
		in.readList(modules, getClass().getClassLoader());
		tabs = new ArrayList<String>();
		in.readStringList(tabs);
	}

	/**
	 * Both lists stay null until their setters are called.
	 */
	public MobileConfigBeen() {
		super();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Modules are written before tabs, and this order must match the read order in the private
		// Parcel constructor.
		dest.writeList(getModules());
		dest.writeStringList(getTabs());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setTabs(List<String> tabs) {
		this.tabs = tabs;
	}

	public List<String> getTabs() {
		return this.tabs;
	}

	public void setModules(List<MobileModulesBeen> modules) {
		this.modules = modules;
	}

	public List<MobileModulesBeen> getModules() {
		return this.modules;
	}

	public static final Parcelable.Creator<MobileConfigBeen> CREATOR = new Parcelable.Creator<MobileConfigBeen>() {
		public MobileConfigBeen createFromParcel(Parcel source) {
			return new MobileConfigBeen(source);
		}

		public MobileConfigBeen[] newArray(int size) {
			return new MobileConfigBeen[size];
		}
	};
}
