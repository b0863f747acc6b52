package us.nortera.android.sdk.responsedata;

/**
 * A temperature readout in degrees Celsius.
 */
public class TemperatureData {

	/**
	 * Stored as given in degrees Celsius; this class does no conversion.
	 */
	public final float temperature;

	public TemperatureData(float temperature) {
		this.temperature = temperature;
	}
}
