package us.nortera.android.sdk.responsedata;

/**
 * A proximity (raw capacitive) readout: one value per face.
 */
public class ProximityData {

	public final int[] values;

	public ProximityData(int[] values) {
		// The caller's array is kept, not copied, so later writes to it show here.
		this.values = values;
	}
}
