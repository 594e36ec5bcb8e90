/*
 * Stand-in for the GCM push registration client (the push service is not rebuilt here): it never
 * registers, so the registration id stays empty.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	/**
	 * Does nothing here; GCM's register starts a registration request.
	 */
	public static void register(Context context, String... senderIds) {
	}
}
