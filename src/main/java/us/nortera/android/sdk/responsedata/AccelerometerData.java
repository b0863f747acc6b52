package us.nortera.android.sdk.responsedata;

/**
 * An accelerometer readout: its filter type and the acceleration vector.
 */
public class AccelerometerData {

	/**
	 * All fields are final and set once, so a built readout can be shared between threads.
	 */
	public final int type;
	public final int x;
	public final int y;
	public final int z;

	public AccelerometerData(int type, int x, int y, int z) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
