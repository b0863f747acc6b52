/*
 * Drives the app's location and sensor listeners with events from Robolectric's shadow
 * LocationManager and SensorManager, and checks the NativeEngine calls they produce. Each test
 * starts MainActivity, resets the static location manager field and clears recorded calls. The
 * tests call init, push events, check the injected values, then deinit and confirm that no
 * listener is left.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.valnezo.troika.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Jobs 15 and 16: location and sensors, events pushed through Robolectric's managers. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
	private MainActivity activity;

	@Before
	public void start() {
		NativeEngine.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Static field, reset per test because statics outlive each test's activity.
		LocationManagerAndroid.mLocationManager = null;
		// Drops calls made during activity setup.
		NativeEngine.clear();
	}

	private static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void locationJob() {
		ShadowLocationManager shadow = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Set before init, this last known fix is the first call injected, ahead of the simulated
		// update.
		shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.5, 2.5));
		LocationManagerAndroid.initSystemLocationService();
		shadow.simulateLocation(fix(3.0, 4.0));
		// Delivers the update posted to the main looper.
		ShadowLooper.idleMainLooper();
		// the status callback is never made by this platform level: the registered listener gets it
		shadow.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0)
				.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		// TEMPORARILY_UNAVAILABLE has the platform value 1, which shows as injectStatusChange(1).
		assertEquals("[injectLocationChange(1.5, 2.5), injectLocationChange(3.0, 4.0), injectStatusChange(1)]",
				NativeEngine.calls().toString());

		LocationManagerAndroid.deinitSystemLocationService();
		assertTrue(shadow.getLocationUpdateListeners().isEmpty());
		// After deinit a new fix makes no call, so the count stays at the three above.
		shadow.simulateLocation(fix(5.0, 6.0));
		ShadowLooper.idleMainLooper();
		assertEquals(3, NativeEngine.calls().size());
	}

	@Test
	public void sensorsJob() {
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(manager);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Sensors are added before initSystemSensors so it can find and register for them.
		shadow.addSensor(rotation);
		shadow.addSensor(accel);
		shadow.addSensor(magnetic);
		SensorManagerAndroid.initSystemSensors();
		// One static listener is registered for all three sensors.
		SensorManagerAndroid_SensorListener listener = SensorManagerAndroid.mListener;
		assertTrue(shadow.hasListener(listener, rotation) && shadow.hasListener(listener, accel)
				&& shadow.hasListener(listener, magnetic));

		// a quarter turn about z
		float h = (float) Math.sqrt(0.5);
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
				.setValues(new float[] { 0, 0, h, h }).build());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
				.setValues(new float[] { 0, 0, 9.81f }).build());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
				.setValues(new float[] { 20, 0, -40 }).build());
		// The quaternion (0, 0, h, h) with h = √0.5 is a 90° turn about z, giving the row-major
		// 4×4 matrix whose upper block is [0 -1; 1 0]; the tolerance absorbs float rounding of h.
		assertArrayEquals(new float[] { 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 },
				(float[]) NativeEngine.calls("injectAndroidRotationMatrix").get(0).args[0], 1e-6f);
		// Raw accelerometer and magnetic values are passed through unchanged, hence zero
		// tolerance.
		assertArrayEquals(new float[] { 0, 0, 9.81f },
				(float[]) NativeEngine.calls("injectAndroidRawAccelometerValues").get(0).args[0], 0f);
		assertArrayEquals(new float[] { 20, 0, -40 },
				(float[]) NativeEngine.calls("injectAndroidRawMagneticFieldValues").get(0).args[0], 0f);

		SensorManagerAndroid.deinitSystemSensors();
		// Deinit removes the listener from every sensor.
		assertFalse(shadow.hasListener(listener));
	}
}
