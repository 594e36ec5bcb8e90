/*
 * Callback interface through which an implementer receives each new Location.
 */
package com.evvirio.cowork.utils;

import android.location.Location;

public abstract interface MyLocationUpdateListener {
	abstract void updateWithNewLocationServer(Location location);
}
