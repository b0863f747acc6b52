/*
 * Sends storage commands as an operation byte followed by that operation's payload, and reads
 * replies the same way. On delivery a reply is routed by its operation: descriptions are collected
 * per die in DESCRIBED until all of an initialisation have come, values go straight to listeners,
 * and statuses are mapped to the callback of the operation they answer. Any error bypasses this
 * and goes to the memory-error notifier.
 */
package app.dice.bluetooth;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DieNotifier;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.exception.PStorageReadException;
import us.nortera.android.sdk.exception.PStorageWriteException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;
import us.nortera.android.sdk.responsedata.PStorageValueData;

/**
 * Message type 0x0206, persistent storage: u8 operation, then its payload. Sent: reset (0x01),
 * read descriptions (0x03), read (0x05), write (0x07); received: description (0x04), value (0x06),
 * status (0x08). Layouts in {@link Packet}.
 */
public class StoragePacket extends DieResponse {

	public static final PacketFactory<StoragePacket> FACTORY = new PacketFactory<StoragePacket>() {
		@Override
		public StoragePacket create() {
			return new StoragePacket();
		}

		@Override
		public StoragePacket parse(Die die, byte[] payload) {
			StoragePacket response = create();
			response.operation = payload[0] & 0xFF;
			// The first byte selects the operation and the rest becomes payload. A one-byte reply
			// gives an empty payload.
			response.payload = Arrays.copyOfRange(payload, 1, payload.length);
			return response;
		}
	};

	/** Handles of the descriptions received so far, per die, in the initialisation under way. */
	private static final Map<Die, Set<Integer>> DESCRIBED = new HashMap<Die, Set<Integer>>();

	private int operation;
	private byte[] payload;

	/**
	 * This is used only by create(). It leaves payload null, which deliver never reads because a
	 * packet with an error returns first.
	 */
	private StoragePacket() {
	}

	public StoragePacket(int operation, Packet payload) {
		// The operation byte is put in front of the inner packet's whole backing array.
		byte[] bytes = payload.getBuffer().array();
		ByteBuffer buffer = allocate(1 + bytes.length);
		buffer.put((byte) operation);
		buffer.put(bytes);
		setData(buffer.array());
	}

	@Override
	protected void deliver(Die die, Exception error) {
		if (error != null) {
			// Errors never reach the per-operation callbacks, whatever the operation was.
			DieNotifier.notifyMemoryError(die, error);
			return;
		}
		ByteBuffer b = wrap(payload);
		switch (operation) {
		case 0x04:
			// The description layout is count, handle, type and flags (one byte each), then min
			// and max as ints, then a default value whose size depends on type, then three 32-byte
			// strings.
			int count = b.get() & 0xFF;
			int handle = b.get() & 0xFF;
			Constants.PStorageType type = Constants.PStorageType.getType(b.get() & 0xFF);
			int flags = b.get() & 0xFF;
			int min = b.getInt();
			int max = b.getInt();
			Value defaultValue = readValue(b, type);
			// each description is parsed on its own thread, in any order: the initialisation is
			// complete once all count handles of it have arrived
			boolean complete;
			synchronized (DESCRIBED) {
				// Java evaluates the three readString calls left to right, so they take the
				// strings in wire order.
				die.valueDescriptions.put(handle, new PStorageRecordDescription<Value>(handle, type, flags,
						readString(b), readString(b), readString(b), min, max, defaultValue));
				// The set holds each handle once, so repeats don't count twice. For example, with
				// count 3 and handles 5, 2, 5, 7 arriving, the sizes go 1, 2, 2, 3, and the
				// initialisation completes on handle 7. Removing the entry then lets a later
				// initialisation start empty.
				Set<Integer> handles = DESCRIBED.containsKey(die) ? DESCRIBED.get(die) : new HashSet<Integer>();
				handles.add(handle);
				complete = handles.size() == count;
				if (complete) {
					DESCRIBED.remove(die);
				} else {
					DESCRIBED.put(die, handles);
				}
			}
			// Listeners are called outside the lock.
			if (complete) {
				for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
					l.onPStorageInitialized(die, null);
				}
			}
			break;
		case 0x06:
			int valueHandle = b.get() & 0xFF;
			Value value = readValue(b, Constants.PStorageType.getType(b.get() & 0xFF));
			for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
				l.onPStorageValueReadout(die, new PStorageValueData(valueHandle, value), null);
			}
			break;
		case 0x08:
			// The arguments are read left to right as operation, handle and status.
			deliverStatus(die, b.get() & 0xFF, b.get() & 0xFF, b.get() & 0xFF);
			break;
		default:
			break;
		}
	}

	/**
	 * A reset is always reported, with null on success. Every other operation is reported only
	 * when it fails: a failed 0x03 goes to onPStorageInitialized, and failed reads and writes both
	 * go to onPStorageValueReadout with different exception types. An unknown operation is
	 * ignored.
	 */
	private static void deliverStatus(Die die, int operation, int handle, int status) {
		boolean ok = status == Constants.Status.STATUS_OK.index();
		String message = "Storage operation " + operation + " on record " + handle + " failed with status " + status;
		for (DiceResponseListener l : DieNotifier.getResponseListeners()) {
			if (operation == 0x01) {
				l.onPStorageReset(die, ok ? null : new DieCommunicationException(message, status));
			} else if (ok) {
				continue;
			} else if (operation == 0x03) {
				l.onPStorageInitialized(die, new DieCommunicationException(message, status));
			} else if (operation == 0x05) {
				l.onPStorageValueReadout(die, null, new PStorageReadException(message, status, handle));
			} else if (operation == 0x07) {
				l.onPStorageValueReadout(die, null, new PStorageWriteException(message, status, handle));
			}
		}
	}

	/**
	 * A 3D vector takes three ints and a 32-character string takes 32 bytes. Every other type is
	 * read as one int.
	 */
	private static Value readValue(ByteBuffer b, Constants.PStorageType type) {
		if (type == Constants.PStorageType.PSTORAGE_TYPE_VEC3D) {
			return new Vector3Value(new Vector3(b.getInt(), b.getInt(), b.getInt()));
		} else if (type == Constants.PStorageType.PSTORAGE_TYPE_STR32) {
			return new String32Value(readString(b));
		}
		return new IntegerValue(b.getInt());
	}

	/**
	 * It always consumes 32 bytes, and the text ends at the first zero byte. For example, "abc"
	 * followed by zeros gives "abc", and 32 non-zero bytes give all 32 characters.
	 */
	private static String readString(ByteBuffer b) {
		byte[] bytes = new byte[32];
		b.get(bytes);
		int length = 0;
		while (length < bytes.length && bytes[length] != 0) {
			length++;
		}
		return new String(bytes, 0, length, StandardCharsets.US_ASCII);
	}
}
