/*
 * Immutable holder for one orientation readout: three float angles, set once and read as public
 * fields.
 */
package us.nortera.android.sdk.responsedata;

/**
 * An orientation readout in degrees.
 */
public class OrientationData {

	public final float yaw;
	public final float pitch;
	public final float roll;

	public OrientationData(float yaw, float pitch, float roll) {
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;
	}
}
