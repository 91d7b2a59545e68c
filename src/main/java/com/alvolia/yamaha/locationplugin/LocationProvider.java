/*
 * Tracks the device location for a host activity and publishes it as a space-separated text string
 * in static fields. initialize stores the activity and the update thresholds, then seeds
 * currentLocation from the passive provider's last fix. startLocationListeners replaces any
 * earlier listeners with a GPS listener and a network listener and registers both on the UI
 * thread. The GPS callbacks keep GPSStatus and GPSEnabled current, and the network listener reads
 * GPSStatus to decide whether it may write. initialize must run first, because both methods use
 * androidActivity.
 */
package com.alvolia.yamaha.locationplugin;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class LocationProvider {
	
	private static final String TAG = "GPS_Unity";
	/**
	 * Holds "lat lon speed" when seeded from the last known fix, or "lat lon speed millis" after a
	 * live update. It stays empty until a fix arrives, and holds an exception's text if listener
	 * registration fails.
	 */
	public static String currentLocation = "";
	/**
	 * Starts out as not available, so network fixes are accepted until GPS reports AVAILABLE
	 * through onStatusChanged.
	 */
	public static int GPSStatus = android.location.LocationProvider.TEMPORARILY_UNAVAILABLE;
	public static boolean GPSEnabled = false;
	
	static LocationListener gpsLocationListener;
	static LocationListener networkLocationListener;
	
	private static long _minTimeUpdate;
	private static float _minDistance;
	
	static Activity androidActivity;
	
	public static LocationManager myLocationManager;
	
	/**
	 * minTimeUpdate (milliseconds) and minDistance (metres) are kept and later passed unchanged to
	 * requestLocationUpdates for both providers.
	 */
	public static void initialize(Activity context, long minTimeUpdate, float minDistance){		
		
		androidActivity = context;
		
		_minTimeUpdate = minTimeUpdate;
		_minDistance = minDistance;
		
		try{			
			myLocationManager = (LocationManager) androidActivity.getSystemService(Context.LOCATION_SERVICE);
			
			if(myLocationManager != null){
				// The passive provider returns a cached fix, so currentLocation can hold a value
				// before any listener is registered.
				Location location = myLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				
				if(location != null){
					currentLocation = location.getLatitude() + " " + location.getLongitude() + " " + location.getSpeed();
				}
				
			}				
			Log.e(TAG, "context set ");					
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}
	}
	
	public static void startLocationListeners(){
		
		// This lookup needs androidActivity, which only initialize sets.
		if(myLocationManager == null){
			myLocationManager = (LocationManager) androidActivity.getSystemService(Context.LOCATION_SERVICE);
		}
		
		if(myLocationManager != null){
			// Removing the old listeners first means repeated calls never leave two sets
			// registered.
			stopLoctionListeners();
			gpsLocationListener = new LocationListener() {				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {				
					GPSStatus = status;
				}			
				@Override
				public void onProviderEnabled(String provider) {
					GPSEnabled = true;
					
				}			
				@Override
				public void onProviderDisabled(String provider) {
					GPSEnabled = false;
					// Marking GPS out of service when it is disabled lets the network listener
					// take over writing currentLocation.
					GPSStatus = android.location.LocationProvider.OUT_OF_SERVICE;
					
				}				
				@Override
				public void onLocationChanged(Location location) {
					
					currentLocation = location.getLatitude() + " " + location.getLongitude() + " " + location.getSpeed() + " " + System.currentTimeMillis();
					
				}
			};
			
			
			networkLocationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
				@Override
				public void onProviderEnabled(String provider) {
				}
				@Override
				public void onProviderDisabled(String provider) {
				}
				@Override
				public void onLocationChanged(Location location) {
					
					// Network fixes are used only while GPS is not available
					if(GPSStatus != android.location.LocationProvider.AVAILABLE){
						currentLocation = location.getLatitude() + " " + location.getLongitude() + " " + location.getSpeed() + " " + System.currentTimeMillis();
					}
					
				}
				
			};
			
			// requestLocationUpdates without an explicit Looper needs a looper thread, and the UI
			// thread supplies the main looper.
			androidActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					try{
						try{
							// Network registration has its own try, so a missing or disallowed
							// network provider does not stop GPS registration.
							myLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,  
									_minTimeUpdate, _minDistance, networkLocationListener);	
						}catch(Exception e){
							Log.e(TAG, e.toString());
						}
						
						myLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,  
								_minTimeUpdate, _minDistance, gpsLocationListener);					
						
						Log.e(TAG, "Registered location listeners");
					}catch(Exception e){
						Log.e(TAG, "Can not register location listeners", e);	
						// The error text replaces the coordinates, so whoever reads
						// currentLocation can see the failure.
						currentLocation = e.toString();
					}
				}
			});
		}
	}
	
	public static void stopLoctionListeners(){		
		// Both listeners are created together in startLocationListeners, so checking the GPS one
		// stands for both.
		if(myLocationManager != null && gpsLocationListener != null){
			myLocationManager.removeUpdates(networkLocationListener);
			myLocationManager.removeUpdates(gpsLocationListener);
			
			networkLocationListener = null;
			// Cleared so a second stop does nothing.
			gpsLocationListener = null;
		}
	}

}
