package app.dice.bluetooth;

/**
 * Decoder of payload type 0x04 (configuration replies). See {@link Packet} for the layout.
 */
public class ConfigDecoder extends DefaultPacketHandler {

	/**
	 * Shared instance. With no override, it decodes exactly as DefaultPacketHandler does.
	 */
	public static final ConfigDecoder DECODER = new ConfigDecoder();
}
