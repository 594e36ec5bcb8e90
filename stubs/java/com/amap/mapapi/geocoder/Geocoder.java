/*
 * Stand-in for the map vendor SDK's geocoder (the SDK is not served): hands on to Android's
 * android.location.Geocoder, which does that work on the host.
 */
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.mapapi.core.AMapException;

import java.io.IOException;
import java.util.List;

public class Geocoder {

	private final android.location.Geocoder mGeocoder;

	public Geocoder(Context context) {
		mGeocoder = new android.location.Geocoder(context);
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws AMapException {
		try {
			return mGeocoder.getFromLocation(latitude, longitude, maxResults);
		} catch (IOException e) {
			throw new AMapException(e.toString());
		} catch (IllegalArgumentException e) {
			throw new AMapException(e.toString());
		}
	}
}
