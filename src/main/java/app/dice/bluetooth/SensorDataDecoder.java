package app.dice.bluetooth;

/**
 * Decoder of payload type 0x02 (readouts). See {@link Packet} for the layout.
 */
public class SensorDataDecoder extends DefaultPacketHandler {

	/**
	 * Shared instance, with no override; it decodes as DefaultPacketHandler does.
	 */
	public static final SensorDataDecoder DECODER = new SensorDataDecoder();
}
