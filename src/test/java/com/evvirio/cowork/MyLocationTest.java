/*
 * Robolectric tests of sending the user's GPS fixes to the local server after login while the
 * if_update_my_location preference is on, and of the text getMyLocation builds. Tests set
 * providers and fixes through ShadowLocationManager and log in via AndroidHost. They then poll
 * /stub/state through location until the user's places list has grown by the expected count.
 * Counts are taken relative to the list's length before login, so places left by earlier tests do
 * not count. AddressGeocoder replaces Geocoder, so a test's address comes back for any
 * coordinates.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.evvirio.cowork.ui.CSettings;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.BeemService;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Issue 13: the location upload that follows the setting if_update_my_location, and "where I am".
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

	/**
	 * Set by each test that logs in; logout disconnects it so the next login starts fresh.
	 */
	private BeemService service;

	@After
	public void logout() throws Exception {
		// Null when a test only started the service without logging in, as
		// whereIAmNamesTheAddressOfTheLastFix does.
		if (service != null) {
			service.getBind().disconnect();
		}
	}

	@Test
	public void withTheSettingOnTheServerHoldsEachPlaceUntilLogout() throws Exception {
		ShadowLocationManager gps = gps();
		// A last known fix set before login is what the first upload sends.
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, place(39.9042, 116.4074));
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit()
				.putBoolean("if_update_my_location", true).commit();
		final int before = location("zhangsan").getJSONArray("places").length();
		service = AndroidHost.login("zhangsan", "zhangsan");
		// places counts beyond before, so 1 means the login sent exactly one place.
		assertTrue(AndroidHost.idleUntil(() -> places("zhangsan", before) == 1, 5000));
		gps.simulateLocation(place(31.2304, 121.4737));
		assertTrue(AndroidHost.idleUntil(() -> places("zhangsan", before) == 2, 5000));
		JSONArray places = location("zhangsan").getJSONArray("places");
		// Indexes before and before + 1 are the two places this test added, compared to within
		// 1e-6.
		assertEquals(39.9042, places.getJSONObject(before).getDouble("latitude"), 1e-6);
		assertEquals(116.4074, places.getJSONObject(before).getDouble("longitude"), 1e-6);
		assertEquals(31.2304, places.getJSONObject(before + 1).getDouble("latitude"), 1e-6);
		assertEquals(121.4737, places.getJSONObject(before + 1).getDouble("longitude"), 1e-6);

		// after logout the next fix, 3 s on as MyLocation asks, sends nothing and throws nothing
		service.getBind().disconnect();
		// Advancing the clock 3 s lets the next fix pass the interval the listener was registered
		// with.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		gps.simulateLocation(place(22.5431, 114.0579));
		AndroidHost.idle();
		assertEquals(2, places("zhangsan", before));
	}

	@Test
	public void turningTheSettingOffStopsTheUpload() throws Exception {
		ShadowLocationManager gps = gps();
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, place(39.9042, 116.4074));
		final int before = location("lisi").getJSONArray("places").length();
		service = AndroidHost.login("lisi", "lisi");
		// The setting is changed through the settings screen's CheckBoxPreference, so the screen's
		// own change handling starts and stops the upload.
		PreferenceActivity settings = Robolectric.buildActivity(CSettings.class).setup().get();
		CheckBoxPreference upload = (CheckBoxPreference) settings.findPreference("if_update_my_location");
		upload.setChecked(true);
		assertTrue(AndroidHost.idleUntil(() -> places("lisi", before) == 1, 5000));
		upload.setChecked(false);
		// The server's stopped flag turns true once the app has reported the stop.
		assertTrue(AndroidHost.idleUntil(() -> location("lisi").getBoolean("stopped"), 5000));
		gps.simulateLocation(place(31.2304, 121.4737));
		AndroidHost.idle();
		assertEquals(1, places("lisi", before));
		assertTrue(location("lisi").getBoolean("stopped"));
	}

	@Test
	public void withTheSettingOnAndNoProviderOnTheLoginGoesOn() throws Exception {
		LocationManager manager = (LocationManager) AndroidHost.app().getSystemService(Context.LOCATION_SERVICE);
		// the phone's location switched off
		shadowOf(manager).setLocationEnabled(false);
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit()
				.putBoolean("if_update_my_location", true).commit();
		final int before = location("wangwu").getJSONArray("places").length();
		service = AndroidHost.login("wangwu", "wangwu");
		AndroidHost.idle();
		// Login must still complete and stay connected with location switched off.
		assertTrue(((BeemApplication) AndroidHost.app()).isConnected());
		assertEquals(0, places("wangwu", before));
	}

	@Test
	@Config(shadows = AddressGeocoder.class)
	public void whereIAmNamesTheAddressOfTheLastFix() throws Exception {
		ShadowLocationManager gps = gps();
		BeemService started = AndroidHost.startBeemService();
		// Empty while there is no last known fix.
		assertEquals("", started.getBind().getMyLocation());
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, place(39.9042, 116.4074));
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "北京市东城区");
		address.setAddressLine(1, "东长安街");
		AddressGeocoder.addresses = Arrays.asList(address);
		// Both address lines are joined without a separator inside the brackets.
		assertEquals("我在[北京市东城区东长安街]说: ", started.getBind().getMyLocation());
	}

	/** Android's geocoder, answering with the address the test gives (ShadowGeocoder's is per instance). */
	@Implements(Geocoder.class)
	public static class AddressGeocoder {
		/**
		 * Static, so the test can set it before the app creates its own Geocoder; every instance
		 * shares it.
		 */
		static List<Address> addresses;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and maxResults and returns the list as set, which is null if
			// no test has set it.
			return addresses;
		}
	}

	/**
	 * Turns the GPS provider on and returns the shadow used to feed fixes.
	 */
	private static ShadowLocationManager gps() {
		LocationManager manager = (LocationManager) AndroidHost.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return shadowOf(manager);
	}

	private static Location place(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Time and elapsed realtime are set to now, so the fix carries a current time like a real
		// one.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** What the stand-in keeps of a user's location: places and stopped. */
	private static JSONObject location(String user) throws Exception {
		URL url = new URL("http://" + AndroidHost.HOST + ":" + AndroidHost.HTTP_PORT + "/stub/state");
		// The \A delimiter makes Scanner return the whole response body as one token.
		String state = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
		JSONObject locations = new JSONObject(state).optJSONObject("locations");
		JSONObject location = locations == null ? null : locations.optJSONObject(user);
		// A user the server has no record of reads as no places and not stopped, so counts start
		// from 0.
		return location != null ? location : new JSONObject("{\"places\":[],\"stopped\":false}");
	}

	private static int places(String user, int before) throws Exception {
		// Subtracting the length taken before login leaves only the places this test added.
		return location(user).getJSONArray("places").length() - before;
	}
}
