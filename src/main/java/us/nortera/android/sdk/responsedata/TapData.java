package us.nortera.android.sdk.responsedata;

/**
 * A tap: the acceleration vector of the tap.
 */
public class TapData {

	/**
	 * Unlike the accelerometer readout, a tap has no filter type, only the vector.
	 */
	public final int x;
	public final int y;
	public final int z;

	public TapData(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
