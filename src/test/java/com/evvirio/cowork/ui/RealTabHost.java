/*
 * Robolectric shadows for the tab screen. The two empty shadows give no method a replacement, so
 * TabHost and TabSpec run the framework's own code, and NoSandbox turns the sandbox check off.
 */
package com.evvirio.cowork.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The platform's own TabHost and TabSpec instead of Robolectric's stand-ins, which keep the tab
 * indicators out of the TabWidget and start no tab content; with them CCoworkTabs' tabs hold
 * their indicators and start their activities (through LocalActivityManager), as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Android 15's launch asks for SDK sandbox activities with a system context the host lacks. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Answering false for every context and intent sends each launch down the ordinary
			// activity path, so that path needs no system context.
			return false;
		}
	}
}
