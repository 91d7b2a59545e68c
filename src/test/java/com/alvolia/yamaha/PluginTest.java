/*
 * Robolectric tests drive LocationProvider and the Utils spinner the way Unity does, with each
 * plugin call on its own thread and the main looper run afterwards. Fixes and provider on/off
 * changes are fed in through the shadow LocationManager. The static fields currentLocation,
 * GPSStatus and GPSEnabled are then read back. Because that state is static, setUp resets it
 * before every test.
 */
package com.alvolia.yamaha;

import static android.location.LocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alvolia.yamaha.locationplugin.LocationProvider;
import com.alvolia.yamaha.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	private Activity activity;
	/**
	 * Shadow of the activity's LocationManager, used to plant last-known fixes, toggle providers
	 * and push fixes to the registered listeners.
	 */
	private ShadowLocationManager device;
	/**
	 * Running fix timestamp; each deliver adds 2 s, so a test's first fix is stamped at
	 * 2,000,000,000 ns.
	 */
	private long elapsedNanos;

	@Before
	public void setUp() {
		// LocationProvider keeps its state in static fields that outlive a test, so both are reset
		// here. GPS starts as temporarily unavailable, which lets network fixes count.
		LocationProvider.currentLocation = "";
		LocationProvider.GPSStatus = android.location.LocationProvider.TEMPORARILY_UNAVAILABLE;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		device = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// The context must be set before any spinner call. The stop runs on a worker thread like
		// every other plugin call.
		Utils.setContext(activity);
		unity(Utils::stopProgressDialog);
	}

	/** Makes each call on a thread of its own, as Unity does, then lets the UI thread run. */
	static void unity(Runnable... calls) {
		// Each thread is joined before the next starts, so the calls take effect in the order
		// given. An interrupted join fails the test.
		for (Runnable call : calls) {
			Thread thread = new Thread(call);
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs whatever the calls posted to the main looper, so the assertions see its effects.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Words are provider, latitude, longitude and speed, as in fix("gps", "10", "20", "1.5").
	 */
	static Location fix(String... words) {
		Location location = new Location(words[0]);
		location.setLatitude(Double.parseDouble(words[1]));
		location.setLongitude(Double.parseDouble(words[2]));
		location.setSpeed(Float.parseFloat(words[3]));
		return location;
	}

	/**
	 * Dialogs stay in the shown list after they are dismissed, so only those still showing are
	 * counted.
	 */
	static long showing() {
		return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
	}

	private void start() {
		// The 2000 ms interval and 5 m distance are what the tracking test expects to find on both
		// providers' requests.
		unity(() -> LocationProvider.initialize(activity, 2000, 5f), LocationProvider::startLocationListeners);
	}

	private void deliver(String... words) {
		Location location = fix(words);
		// Each fix comes 2 s after the previous one, matching the 2000 ms interval that start
		// requests.
		location.setElapsedRealtimeNanos(elapsedNanos += 2_000_000_000L);
		device.simulateLocation(location);
		idle();
	}

	@Test
	public void seedTakesLastPassiveFixOrKeepsValue() {
		start();
		// With no last-known passive fix, starting leaves the reset value. The seed is three
		// fields, with no trailing number.
		assertEquals("", LocationProvider.currentLocation);
		device.setLastKnownLocation(PASSIVE_PROVIDER, fix(PASSIVE_PROVIDER, "1.5", "2.5", "3"));
		start();
		assertEquals("1.5 2.5 3.0", LocationProvider.currentLocation);
	}

	@Test
	public void trackRequestsBothProvidersAndTakesGpsFixes() {
		start();
		for (String provider : new String[] {NETWORK_PROVIDER, GPS_PROVIDER}) {
			var request = device.getLocationRequests(provider).get(0);
			assertEquals(2000, request.getIntervalMillis());
			assertEquals(5f, request.getMinUpdateDistanceMeters(), 0f);
		}
		deliver(GPS_PROVIDER, "10", "20", "1.5");
		// A GPS fix gives latitude, longitude and speed plus a trailing integer.
		assertTrue(LocationProvider.currentLocation.matches("10\\.0 20\\.0 1\\.5 \\d+"));
	}

	@Test
	public void networkFixesCountOnlyUntilGpsIsAvailable() {
		start();
		deliver(NETWORK_PROVIDER, "30", "40", "0");
		assertTrue(LocationProvider.currentLocation.matches("30\\.0 40\\.0 0\\.0 \\d+"));
		// A network fix is ignored once GPS is marked available, and counts again after the GPS
		// provider is disabled.
		LocationProvider.GPSStatus = android.location.LocationProvider.AVAILABLE;
		deliver(NETWORK_PROVIDER, "50", "60", "0");
		assertTrue(LocationProvider.currentLocation.startsWith("30.0 "));
		device.setProviderEnabled(GPS_PROVIDER, false);
		deliver(NETWORK_PROVIDER, "70", "80", "0");
		assertTrue(LocationProvider.currentLocation.startsWith("70.0 "));
	}

	@Test
	public void gpsProviderStateSetsGpsEnabled() {
		start();
		// Preset to true so that the false read shows the disable callback changed it.
		LocationProvider.GPSEnabled = true;
		device.setProviderEnabled(GPS_PROVIDER, false);
		idle();
		assertFalse(LocationProvider.GPSEnabled);
		device.setProviderEnabled(GPS_PROVIDER, true);
		idle();
		assertTrue(LocationProvider.GPSEnabled);
	}

	@Test
	public void stopRemovesBothListeners() {
		start();
		unity(LocationProvider::stopLoctionListeners);
		assertTrue(device.getLocationUpdateListeners().isEmpty());
		deliver(GPS_PROVIDER, "10", "20", "1.5");
		// After stopping, a delivered fix no longer reaches the plugin.
		assertEquals("", LocationProvider.currentLocation);
	}

	@Test
	public void spinnerShowsUntilStopped() {
		unity(Utils::startProgressDialog);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, showing());
		assertEquals("Please wait...", shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		unity(Utils::stopProgressDialog);
		assertEquals(0, showing());
	}

	@Test
	public void spinnerCallsTakeEffectInTheirOrder() {
		// Two starts in one batch still show a single dialog. A start and then a stop leave none.
		unity(Utils::startProgressDialog, Utils::startProgressDialog);
		assertEquals(1, showing());
		unity(Utils::stopProgressDialog);
		assertEquals(0, showing());
		unity(Utils::startProgressDialog, Utils::stopProgressDialog);
		assertEquals(0, showing());
		unity(Utils::startProgressDialog);
		assertEquals(1, showing());
	}
}
