/*
 * Plays Unity's part against the plugin, with the device's part read from -Dfixes, and prints the
 * plugin's static state after each step. Passive items are planted as last-known fixes before
 * initialize. The remaining items are applied one at a time after the listeners start.
 */
package com.alvolia.yamaha;

import static android.location.LocationManager.PASSIVE_PROVIDER;
import static com.alvolia.yamaha.PluginTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;

import com.alvolia.yamaha.locationplugin.LocationProvider;
import com.alvolia.yamaha.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Plays Unity's part against the plugin, the device's from -Dfixes; see the README. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * Prints the three static fields, labelled with the step just taken.
	 */
	private static void print(String after) {
		System.out.println(after + ": currentLocation=\"" + LocationProvider.currentLocation
				+ "\" GPSStatus=" + LocationProvider.GPSStatus + " GPSEnabled=" + LocationProvider.GPSEnabled);
	}

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		var device = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// The context is set on its own thread before the spinner is started, as the spinner needs
		// it.
		unity(() -> Utils.setContext(activity), Utils::startProgressDialog);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		System.out.println("spinner showing: " + dialog.isShowing() + " \"" + shadowOf(dialog).getMessage() + "\"");

		// Items are separated by semicolons, e.g. "passive 1 2 0; gps 10 20 1.5; gps off". An
		// empty property yields one empty item, which is skipped.
		String[] items = System.getProperty("fixes", "").trim().split("\\s*;\\s*");
		for (String item : items) {
			// These are planted before initialize so that it can seed currentLocation from them.
			if (item.startsWith(PASSIVE_PROVIDER)) device.setLastKnownLocation(PASSIVE_PROVIDER, fix(item.split(" +")));
		}
		unity(() -> LocationProvider.initialize(activity, 0, 0));
		print("initialize");
		unity(LocationProvider::startLocationListeners);
		for (String item : items) {
			String[] words = item.split(" +");
			// Two words toggle a provider ("on" enables, anything else disables). Four non-passive
			// words are a fix. Any other item is skipped with no idle or print.
			if (words.length == 2) {
				device.setProviderEnabled(words[0], words[1].equals("on"));
			} else if (words.length == 4 && !words[0].equals(PASSIVE_PROVIDER)) {
				device.simulateLocation(fix(words));
			} else {
				continue;
			}
			idle();
			print(item);
		}

		// Listeners are stopped before the spinner is dismissed.
		unity(LocationProvider::stopLoctionListeners, Utils::stopProgressDialog);
		System.out.println("spinner showing: " + (showing() > 0));
	}
}
