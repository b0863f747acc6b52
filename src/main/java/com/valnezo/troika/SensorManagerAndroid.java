/*
 * Registers sensor listeners whose readings go to native code, and removes them again.
 * initSystemSensors is posted to the activity's UI thread and creates a listener. It attaches that
 * listener to the rotation vector sensor at the fastest rate when the device has one, and to the
 * accelerometer and magnetometer at game rate. The listener class and the three native inject
 * methods carry the readings onward. deinitSystemSensors unregisters that listener from every
 * sensor at once, and mContext must be set before either call.
 */
package com.valnezo.troika;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

public class SensorManagerAndroid {
	
	public static SensorManager               mSensorManager = null;	
	public static SensorManagerAndroid_SensorListener mListener = null;
	/**
	 * Null when the device has no rotation vector sensor; then only the accelerometer and magnetic
	 * field are registered.
	 */
	public static Sensor                      mRotationVectorSensor = null;

	public static MainActivity mContext = null;	
	

	public static void deinitSystemSensors() {	    	
		mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
					// Any exception here is swallowed without logging, including the null manager
					// when init never ran.
					mSensorManager.unregisterListener(mListener);		
				} catch (Exception e) {}
            } 
        });
	}

	public static void initSystemSensors() {
    	mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	try {
            		// A new listener on each init; deinit unregisters only the latest one.
            		mListener = new SensorManagerAndroid_SensorListener();
					mSensorManager     = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
					mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			    	if (mRotationVectorSensor != null) {
			    		mSensorManager.registerListener(mListener, mRotationVectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
			    	}		
		           	mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		           	mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);	    	
				} catch (Exception e) {
					Log.e("RRR", "RRR init sensors: ", e);
				}
            }
        });
    }
    
    
    public static native void injectAndroidRotationMatrix(float[] rotMatToGO);  
    

    public static native void injectAndroidRawAccelometerValues(float[] data);
    public static native void injectAndroidRawMagneticFieldValues(float[] data);	
	


	
}
