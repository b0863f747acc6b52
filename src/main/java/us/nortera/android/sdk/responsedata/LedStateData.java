package us.nortera.android.sdk.responsedata;

/**
 * A LED state readout: the LEDs whose animation ended and its id.
 */
public class LedStateData {

	/**
	 * led_mask is a bit set, so one readout can report several LEDs.
	 */
	public final int led_mask;
	public final long animation_id;

	public LedStateData(int led_mask, long animation_id) {
		this.led_mask = led_mask;
		this.animation_id = animation_id;
	}
}
