package us.nortera.android.sdk.responsedata;

/**
 * A touch readout: bit n set while face n+1 is touched.
 */
public class TouchData {

	/**
	 * Example: 0x21 sets bits 0 and 5, meaning faces 1 and 6 are touched.
	 */
	public final int current_state_mask;

	public TouchData(int current_state_mask) {
		this.current_state_mask = current_state_mask;
	}
}
