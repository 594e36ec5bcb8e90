/*
 * Stand-in for the map vendor SDK's location manager (the SDK is not served): hands on to
 * Android's LocationManager, which does that work on the host.
 */
package com.amap.mapapi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationManagerProxy {

	private final LocationManager mManager;

	private LocationManagerProxy(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return mManager.getBestProvider(criteria, enabledOnly);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		mManager.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		mManager.removeUpdates(listener);
	}

	/**
	 * Does nothing in this stub, unlike the map SDK's proxy, which releases its location service
	 * here; listeners stay registered until removeUpdates.
	 */
	public void destory() {
	}
}
