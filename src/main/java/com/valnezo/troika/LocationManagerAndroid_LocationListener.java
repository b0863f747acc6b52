/*
 * Receives callbacks from the system location service and passes each new latitude/longitude and
 * every provider status code to native code through LocationManagerAndroid's native methods;
 * callbacks for a provider being enabled or disabled do nothing.
 */
package com.valnezo.troika;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public class LocationManagerAndroid_LocationListener implements LocationListener {
	
	@Override
    public void onLocationChanged(Location location) {
		LocationManagerAndroid.injectLocationChange(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {	
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {		
		// The raw status code is forwarded before the switch, so native code gets it whether or
		// not it matches one of the three logged cases.
		LocationManagerAndroid.injectStatusChange(status);
		
	    switch (status) {
	    	case LocationProvider.OUT_OF_SERVICE:
    	    	Log.v("PROVIDER", "provider out of service");
    	    	break;
	    	case LocationProvider.TEMPORARILY_UNAVAILABLE:
    	    	Log.v("PROVIDER", "provider temporarily unavailable");
    	    	break;
	    	case LocationProvider.AVAILABLE:
    	    	Log.v("PROVIDER", "provider available");
    	    	break;
	    }	
	}
}
