/*
 * Bridges Android location updates into native code. initSystemLocationService runs on the
 * activity's UI thread, gets the system LocationManager and registers a listener on GPS or, if GPS
 * is off, on the network provider. It then pushes the last known fix through injectLocationChange,
 * so native code has a position before the first update arrives. The listener forwards later fixes
 * and status changes through the same native methods, and deinitSystemLocationService unregisters
 * it. mActivity must be set first, since both calls post to its UI thread.
 */
package com.valnezo.troika;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class LocationManagerAndroid {
	
	public static LocationManager mLocationManager = null;
	public static LocationManagerAndroid_LocationListener mLocationListener = null;
	public static MainActivity mActivity = null;
	
	public static void initSystemLocationService() {	
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		// The manager is fetched once and kept across repeated init calls.
        		if (mLocationManager==null) {
        			mLocationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
        		}
            	try {	
            		boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            	    boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);		    	
        			// Each init replaces the listener reference, and deinit removes only the one
        			// held here.
        			mLocationListener = new LocationManagerAndroid_LocationListener();
        			
        			// GPS wins when both providers are on; if neither is enabled, no updates are
        			// requested, but the last-known fix below is still tried.
        			if (isGPSEnabled) {
            		    // Updates come at most every 3000 ms (1000*3), with no minimum distance.
            		    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000*3, 0, mLocationListener);
        		    	Log.w("RRR", "Request location update: GPS_PROVIDER");
            		} else if (isNetworkEnabled) {
            		    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000*3, 0, mLocationListener);
        		    	Log.w("RRR", "Request location update: NETWORK_PROVIDER");
            		}        			
        		} catch (Exception e){
        			Log.e("RRR", "LocationManager resume", e);
        		}
        		// A separate try block, so a failure while registering does not skip the
        		// last-known position.
        		try {	
        			// The GPS fix is preferred and the network fix is the fallback; if both are
        			// null, nothing is injected.
        			Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        			if (loc == null) {
            			loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            		}
        			
        			if (loc != null) {
        				injectLocationChange(loc.getLatitude(), loc.getLongitude());
        			}
        			
        		} catch (Exception e){				
        			Log.e("RRR", "LocationManager resume onloc", e);
        		}
            }
        });		 
	}
	
	
	public static void deinitSystemLocationService(){
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		try {			
        			mLocationManager.removeUpdates(mLocationListener);
        		} catch (Exception e) {
        			Log.e("RRR", "deinitSystemLocationService", e);
        		}	            
            }
        });
	}

	public static native void injectLocationChange(double latitude, double longitude);
	public static native void injectStatusChange(int status);
	
	
}
