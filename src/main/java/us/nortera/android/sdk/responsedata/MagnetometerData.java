package us.nortera.android.sdk.responsedata;

/**
 * A magnetometer readout: its filter type and the field vector.
 */
public class MagnetometerData {

	/**
	 * This has the same layout as AccelerometerData: the filter type first, then the x, y and z
	 * axes.
	 */
	public final int type;
	public final int x;
	public final int y;
	public final int z;

	public MagnetometerData(int type, int x, int y, int z) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
