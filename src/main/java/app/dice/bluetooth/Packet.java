package app.dice.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import us.nortera.android.sdk.Die;

/**
 * One message exchanged with a die. This comment is the one description of the wire layout.
 *
 * <h3>Frame</h3>
 * Every packet travels SLIP-framed (0xC0 at both ends, 0xC0 escaped as 0xDB 0xDC, 0xDB as 0xDB 0xDD;
 * see {@link SlipOutputStream} and {@link PacketReader}). Unescaped, a frame is:
 * <pre>
 * byte 0      payload type
 * bytes 1-2   message type, unsigned 16 bit
 * bytes 3..   payload
 * </pre>
 * All multi-byte numbers are little-endian (as the storage values); "u8/u16/u32" are unsigned,
 * "s16/s32" signed. Strings are 32 bytes of ASCII padded with zero bytes.
 *
 * <h3>Payload types, app to die</h3>
 * <pre>
 * 0x01  request ({@link DieCommand}), no payload: asks for the current readout of the message
 *       type (0x0104, 0x0105, 0x0109, 0x0203, 0x0204), for the statistics (0x010B), for the die
 *       info (0x0201) or, on 0x0301, for an authentication challenge. 0x0301 sent by an
 *       authenticated connection asks the die to disconnect.
 * 0x03  subscription ({@link SubscriptionCommand}): payload u8 1 = subscribe, 0 = unsubscribe
 *       to the readouts of the message type (0x01xx, 0x0203, 0x0204).
 * 0x05  command with payload ({@link StorageCommand}, {@link AuthenticationResponse}):
 *       0x010A LED animation: u32 animation id, u8 priority, u8 repetitions, u8 block count, then
 *              per block: u16 LED mask, u8 step count, then per step: u8 step kind
 *              (0 hold, 1 on, 2 off, 3 clear, 5 fade in, 6 fade out), u8 r, u8 g, u8 b,
 *              u16 duration in animation frames
 *       0x0202 sleep: no payload
 *       0x0205 set mode: u8 mode (Constants.DieMode)
 *       0x0206 storage: u8 operation, then
 *              0x01 reset: nothing
 *              0x03 read descriptions: u8 first handle (0); the die answers one description per record
 *              0x05 read value: u8 handle
 *              0x07 write value: u8 handle, value (int: s32; vector: 3 x s32; string: 32 bytes)
 *       0x0207 magnetometer subscription: u8 frequency (Hz), u8 filter type mask
 *       0x0208 accelerometer subscription: u8 frequency (Hz), u8 filter type mask
 *       0x0209 proximity subscription: u8 frequency (Hz)
 *       0x020A orientation subscription: u8 frequency (Hz)
 *       0x0302 answer to the challenge: 8 bytes (ChallengeCipher's result, index 0 first)
 * </pre>
 *
 * <h3>Payload types, die to app</h3>
 * <pre>
 * 0x02  readout ({@link SensorDataDecoder}):
 *       0x0101 roll: u8 face, u8 roll flags (Constants.RollFlag)
 *       0x0102 magnetometer: u8 filter type, s16 x, s16 y, s16 z
 *       0x0103 accelerometer: u8 filter type, s16 x, s16 y, s16 z
 *       0x0104 temperature: s16 hundredths of a degree Celsius
 *       0x0105 touch: u16 mask of the faces touched now
 *       0x0106 proximity: u8 value per face, to the end of the frame
 *       0x0107 orientation: s16 yaw, s16 pitch, s16 roll (degrees)
 *       0x0108 tap: s16 x, s16 y, s16 z
 *       0x0109 face: u8 face on top
 *       0x010A LED state: u16 LED mask, u32 id of the animation that ended
 *       0x010B statistics: u32 rolls, u32 valid rolls
 * 0x04  configuration reply ({@link ConfigDecoder}):
 *       0x0201 die info: u8 animation frames per second, u8 face count, u8 LED count,
 *              software version u8 major, u8 minor, u16 build, hardware version u8 major, u8 minor,
 *              u8 status, u32 model number, 3 x u32 UID
 *       0x0202 going to sleep: no payload
 *       0x0203 power mode: u8 (Constants.PowerMode)
 *       0x0204 battery: u8 state (Constants.BatteryState), u8 level in percent
 *       0x0205 mode set: u8 mode (Constants.DieMode)
 *       0x0207 to 0x020A: subscription accepted, same payload as sent; nothing is delivered
 * 0x06  storage reply ({@link MemoryDecoder}), message type 0x0206: u8 operation, then
 *       0x04 description: u8 record count, u8 handle, u8 type (Constants.PStorageType), u8 flags
 *            (PStorageRecordDescription.Flags), s32 min, s32 max, default value (as written),
 *            name, description, unit (strings)
 *       0x06 value (answers a read, and a successful write): u8 handle, u8 type, value
 *       0x08 status: u8 operation answered, u8 handle, u8 status (Constants.Status); it answers
 *            a reset, and any failed operation
 * 0x07  status of a command ({@link StatusDecoder}): u8 status (Constants.Status) for the message
 *       type; STATUS_OK is only an acknowledgement, any other status is delivered as an error
 * 0x03  authentication (read by {@link DefaultPacketHandler}, as is every unregistered type):
 *       0x0301 challenge: u32 challenge
 *       0x0303 challenge result: u8 status, STATUS_OK (0) when the answer was accepted
 * </pre>
 *
 * <h3>Sequence</h3>
 * After the socket connects the app sends request 0x0301; the die sends challenge 0x0301; the app
 * sends the answer 0x0302; the die sends the challenge result 0x0303; on success the app requests
 * 0x0201 and the connection is established once the die info has arrived.
 */
public class Packet {

	/**
	 * For commands this holds the whole frame: payload type, message type, then payload. For
	 * subscriptions and storage operations it holds only their own fields. It starts empty, so a
	 * bare packet has zero bytes.
	 */
	protected byte[] data = new byte[0];

	/**
	 * @return the packet's bytes, sized exactly, little-endian
	 */
	public ByteBuffer getBuffer() {
		// ByteBuffer.wrap shares the array, so writes through the buffer change data. The order is
		// set to little-endian because a ByteBuffer defaults to big-endian.
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Keeps the given array itself, so changing that array afterwards changes the packet.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Acts on a received packet; does nothing by default.
	 */
	public void handle(Die die) {
	}

	/**
	 * All the parsers here read through this, keeping every multi-byte field little-endian.
	 */
	static ByteBuffer wrap(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * For building outgoing bytes; for example, a putShort of 0x0201 lays down 0x01 0x02.
	 */
	static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
