package com.valnezo.troika;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Forwards each sensor event to native code: the rotation vector as a 4x4 rotation matrix, the
 * accelerometer and magnetic field as their raw values.
 */
public class SensorManagerAndroid_SensorListener implements SensorEventListener {

	/**
	 * Reused for every rotation event, so no array is allocated per event; 16 entries make
	 * getRotationMatrixFromVector fill a 4x4 matrix.
	 */
	private final float[] mRotationMatrix = new float[16];

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events of any other sensor type are dropped.
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ROTATION_VECTOR:
				SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
				SensorManagerAndroid.injectAndroidRotationMatrix(mRotationMatrix);
				break;
			case Sensor.TYPE_ACCELEROMETER:
				SensorManagerAndroid.injectAndroidRawAccelometerValues(event.values);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				SensorManagerAndroid.injectAndroidRawMagneticFieldValues(event.values);
				break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
