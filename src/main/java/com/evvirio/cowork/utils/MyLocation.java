/*
 * Chooses the best enabled provider for fine accuracy, low power and no cost, without altitude or
 * bearing. It reports that provider's last known location at once, then each update to
 * MyLocationUpdateListener. Provider enable and disable events report the last known location from
 * fixed provider names instead of the chosen provider.
 */
package com.evvirio.cowork.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

/**
 * Starts listening on construction, and stopMyLocation removes the listener. updateListener is
 * only ever given non-null locations.
 * With no enabled provider that fits, it does not listen.
 */
public class MyLocation {
	protected static final String tag = "MyLocation";
	private MyLocationUpdateListener updateListener;
	private LocationManager locationManager;
	public MyLocation(final Context context,final MyLocationUpdateListener listener) {
		updateListener = listener;
		locationManager = 
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();  
		criteria.setAccuracy(Criteria.ACCURACY_FINE);  
		criteria.setAltitudeRequired(false);  
		criteria.setBearingRequired(false);  
		criteria.setCostAllowed(false);  
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly true, only enabled providers are considered, and the result is null
		// when none fits.
		String bestProvider=locationManager.getBestProvider(criteria,true);
		// With no such provider there is nothing to listen to.
		if(null==bestProvider){
			return;
		}
		
		Location location=locationManager.getLastKnownLocation(bestProvider);		
		updateWithNewLocation(location);
		// Updates at most every 3000 ms, with a minimum distance of 0 so any movement counts.
		locationManager.requestLocationUpdates(bestProvider, 3000, 0, locationListener);
	}
	
	public void stopMyLocation(){
		locationManager.removeUpdates(locationListener);
	}
	
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(final Location location) {
			updateWithNewLocation(location);
		}

		public void onProviderDisabled(final String provider) {
			Log.i(tag,"onProviderDisabled="+provider);
			// Whichever provider is disabled, the fallback is the last network fix; a null result
			// is dropped.
			Location location=locationManager.getLastKnownLocation("network");
			updateWithNewLocation(location);
		}

		public void onProviderEnabled(final String provider) {
			Log.i(tag,"onProviderEnabled="+provider);
			// A gps fix is preferred, with the network fix as fallback.
			Location location=locationManager.getLastKnownLocation("gps");
			if(null==location){
				location=locationManager.getLastKnownLocation("network");
			}
			updateWithNewLocation(location);
			
		}

		public void onStatusChanged(final String provider, final int status, 
                final Bundle extras) {
			// Only logs; a null extras bundle is skipped before the keys are listed.
			if(null==extras){
				return;
			}
			Log.i(tag,"onStatusChanged="+provider+" status="+status+" extras="+extras.size());
			Set<String> keys=extras.keySet();
			Iterator<String> it=keys.iterator();
			while(it.hasNext()){
				String key=it.next();
				Log.i(tag,"onStatusChanged="+key);
			}
		}
	};
	
	private void updateWithNewLocation(final Location location) {
		if (location != null) {
			updateListener.updateWithNewLocationServer(location);
		}
	}
	
}
