package app.dice.bluetooth;

/**
 * Decoder of payload type 0x06 (storage replies). See {@link Packet} for the layout.
 */
public class MemoryDecoder extends DefaultPacketHandler {

	/**
	 * Shared instance, with no override; it decodes as DefaultPacketHandler does.
	 */
	public static final MemoryDecoder DECODER = new MemoryDecoder();
}
