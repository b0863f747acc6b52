package us.nortera.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for one physical die, for tests only (a plain stand-in, not the die's firmware). It
 * appears to a Bluetooth scan as "Dice+ stand-in" and talks to the app over Robolectric's
 * Bluetooth socket streams in the layout written down in app.dice.bluetooth.Packet, doing its own
 * SLIP framing. Its authentication stays in force: it sends a fresh random challenge each time and
 * refuses every answer unless a test gave it a key with {@link #giveKey}; it then checks the
 * answer with ChallengeCipher. Authenticated, it answers from its own state (mode, power mode,
 * touch, face, subscriptions, roll statistics, four persistent storage records with their flags
 * and limits), acknowledges commands, sends the readouts a test tells it to send while subscribed,
 * and drops the link when asked to disconnect (closing its end: the app reads the end of the
 * stream) or powered off (silent). One thread per die is the only writer to the app's input
 * stream: when it ends, the app's receiver fails as on a lost link.
 */
public class StandInDie {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static int count;
	private static final int OK = 0, UNKNOWN_CMD = 1, PERMISSION_DENIED = 3, WRONG_PAYLOAD = 5;
	private static final int RD = 1, WR = 2, DEF = 4, LLIMIT = 8, ULIMIT = 16;

	public final BluetoothDevice device;
	public final String address;
	private volatile int[] key;
	private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
	private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<byte[]>();
	private final Set<Integer> subscribed = ConcurrentHashMap.newKeySet();
	private volatile boolean on = true, hungUp;
	private Thread thread;
	private boolean authenticated;
	private Integer challenge;
	private volatile int mode, powerMode, touchMask, face = 1, rolls, validRolls;
	private final Record[] records = {
			new Record(1, RD | WR | DEF | LLIMIT | ULIMIT, 0, 100, "volume", "%", 10),
			new Record(2, RD | WR | DEF, 0, 0, "offset", "mm", 0, 0, 0),
			new Record(3, RD | WR | DEF, 0, 0, "owner", "", "nobody"),
			new Record(1, RD | DEF, 0, 0, "serial", "", 7) };

	/** A new die, each with its own address; the Bluetooth adapter is enabled. */
	public StandInDie() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		synchronized (StandInDie.class) {
			address = String.format("D1:CE:00:00:00:%02X", ++count);
		}
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("Dice+ stand-in");
	}

	/** The key the die checks answers against; without one it refuses every answer. */
	public void giveKey(int[] key) {
		this.key = key.clone();
	}

	/** Sends the discovery broadcasts of a scan that finds this die (started, found). */
	public void appear(Context context) {
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the broadcasts of a scan that finds nothing (started, finished). */
	public static void emptyScan(Context context) {
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		scanFinished(context);
	}

	/** Sends the broadcast that ends a scan. */
	public static void scanFinished(Context context) {
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the die's thread for a new link; it serves the socket the app opens for appDie. */
	public void attach(final Die appDie) {
		on = true;
		hungUp = false;
		authenticated = false;
		subscribed.clear();
		thread = new Thread("stand-in die") {
			@Override
			public void run() {
				serve(appDie);
			}
		};
		thread.start();
	}

	/** The die goes silent: its thread ends and the app loses the link. */
	public void powerOff() throws InterruptedException {
		on = false;
		awaitLinkDropped(2000);
	}

	/** Waits for the die's thread to end; true when the link is dropped. */
	public boolean awaitLinkDropped(long timeoutMs) throws InterruptedException {
		if (thread != null) {
			thread.join(timeoutMs);
		}
		return thread == null || !thread.isAlive();
	}

	/** Waits until no SDK thread of this die's address is alive; true when none is. */
	public boolean awaitAppThreadsGone(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			boolean alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				alive |= t.getName().contains("[" + address + "]");
			}
			if (!alive) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Waits for the newest frame of this payload and message type received since call `after`. */
	public byte[] awaitFrame(int kind, int type, int after, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (int i = received.size() - 1; i >= after; i--) {
				byte[] f = received.get(i);
				if (f[0] == kind && messageType(f) == type) {
					return f;
				}
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The frames received so far (unescaped). */
	public List<byte[]> received() {
		return received;
	}

	/** Sends a readout (values packed as Packet's layout gives) if the app subscribed to it. */
	public boolean readout(int type, int... values) {
		if (!subscribed.contains(type)) {
			return false;
		}
		outbox.add(frame(type, values));
		return true;
	}

	/** A roll: counted in the statistics (valid without flags), reported to subscribers. */
	public void roll(int face, int flags) {
		this.face = face;
		rolls++;
		validRolls += flags == 0 ? 1 : 0;
		readout(0x0101, face, flags);
		readout(0x0109, face);
	}

	public void touch(int mask) {
		touchMask = mask;
		readout(0x0105, mask);
	}

	public int mode() {
		return mode;
	}

	private void serve(Die appDie) {
		try {
			BluetoothSocket socket;
			while ((socket = appDie.getSocket()) == null) {
				if (!on) {
					return;
				}
				Thread.sleep(5);
			}
			InputStream in = shadowOf(socket).getOutputStreamSink();
			OutputStream out = shadowOf(socket).getInputStreamFeeder();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			boolean escaped = false;
			while (on) {
				for (byte[] f; (f = outbox.poll()) != null;) {
					out.write(slip(f));
					out.flush();
				}
				int n = in.available();
				if (n == 0) {
					Thread.sleep(5);
					continue;
				}
				byte[] bytes = new byte[n];
				n = in.read(bytes, 0, n);
				for (int i = 0; i < n; i++) {
					int b = bytes[i] & 0xFF;
					if (escaped) {
						frame.write(b == 0xDC ? 0xC0 : 0xDB);
						escaped = false;
					} else if (b == 0xDB) {
						escaped = true;
					} else if (b != 0xC0) {
						frame.write(b);
					} else if (frame.size() > 0) {
						handle(frame.toByteArray());
						frame.reset();
					}
				}
			}
			if (hungUp) {
				out.close();
			}
		} catch (IOException e) {
			// the app closed its end: the link is gone
		} catch (InterruptedException e) {
			// stopped
		}
	}

	private void handle(byte[] f) {
		received.add(f);
		int kind = f[0], type = messageType(f);
		ByteBuffer p = ByteBuffer.wrap(f, 3, f.length - 3).slice().order(ByteOrder.LITTLE_ENDIAN);
		if (!authenticated) {
			if (kind == 1 && type == 0x0301) {
				challenge = RANDOM.nextInt();
				outbox.add(frame(0x0301, challenge));
			} else if (kind == 5 && type == 0x0302 && challenge != null) {
				byte[] expected = new byte[8];
				if (key != null) {
					int[] answer = ChallengeCipher.computeChallengeResponse(key, challenge);
					for (int i = 0; i < 8; i++) {
						expected[i] = (byte) answer[i];
					}
				}
				authenticated = key != null && Arrays.equals(expected, Arrays.copyOfRange(f, 3, f.length));
				challenge = null;
				outbox.add(frame(0x0303, authenticated ? OK : PERMISSION_DENIED));
			} else {
				status(type, PERMISSION_DENIED);
			}
			return;
		}
		if (kind == 3) {
			if (p.get() == 1) {
				subscribed.add(type);
			} else {
				subscribed.remove(type);
			}
			status(type, OK);
		} else if (kind == 1) {
			request(type);
		} else if (kind == 5 && type >= 0x0207 && type <= 0x020A) {
			subscribed.add(new int[] { 0x0102, 0x0103, 0x0106, 0x0107 }[type - 0x0207]);
			outbox.add(with(4, f));
		} else if (kind == 5 && type == 0x010A) {
			status(type, OK);
			p.position(7);
			readout(0x010A, p.getShort(), p.getInt(0));
		} else if (kind == 5 && type == 0x0202) {
			powerMode = 2;
			outbox.add(frame(0x0202));
			readout(0x0203, powerMode);
		} else if (kind == 5 && type == 0x0205 && (p.get(0) & 0xFF) <= 1) {
			mode = p.get(0);
			outbox.add(frame(0x0205, mode));
		} else if (kind == 5 && type == 0x0206) {
			storage(p);
		} else {
			status(type, kind == 5 && type == 0x0205 ? WRONG_PAYLOAD : UNKNOWN_CMD);
		}
	}

	private void request(int type) {
		switch (type) {
		case 0x0301:
			on = false; // asked to disconnect: close the link
			hungUp = true;
			break;
		case 0x0201:
			outbox.add(frame(0x0201, 25, 6, 6, 1, 0, 5, 1, 2, 0, 0x0D1CE, 1, 2, 3));
			break;
		case 0x0104:
			outbox.add(frame(0x0104, 2150));
			break;
		case 0x0105:
			outbox.add(frame(0x0105, touchMask));
			break;
		case 0x0109:
			outbox.add(frame(0x0109, face));
			break;
		case 0x010B:
			outbox.add(frame(0x010B, rolls, validRolls));
			break;
		case 0x0203:
			outbox.add(frame(0x0203, powerMode));
			break;
		case 0x0204:
			outbox.add(frame(0x0204, 0, 80));
			break;
		default:
			status(type, UNKNOWN_CMD);
		}
	}

	private void storage(ByteBuffer p) {
		int op = p.get(), handle = p.hasRemaining() ? p.get() & 0xFF : 0;
		Record r = handle < records.length ? records[handle] : null;
		if (op == 0x01) {
			for (Record each : records) {
				each.value = each.defaultValue.clone();
			}
			outbox.add(store(0x08, 0x01, 0, OK));
		} else if (op == 0x03) {
			for (int h = handle; h < records.length; h++) {
				Record d = records[h];
				ByteBuffer b = buffer(8 + 12 + d.value.length + 96);
				b.put((byte) records.length).put((byte) h).put((byte) d.type).put((byte) d.flags);
				b.putInt(d.min).putInt(d.max).put(d.defaultValue).put(text(d.name)).put(text(d.name + " record"));
				outbox.add(store(0x04, Arrays.copyOf(b.array(), b.position()), text(d.unit)));
			}
		} else if (op == 0x05 && r != null && (r.flags & RD) != 0) {
			outbox.add(store(0x06, new byte[] { (byte) handle, (byte) r.type }, r.value));
		} else if (op == 0x07 && r != null && (r.flags & WR) != 0 && p.remaining() == r.value.length && inLimits(r, p)) {
			p.get(r.value);
			outbox.add(store(0x06, new byte[] { (byte) handle, (byte) r.type }, r.value));
		} else {
			outbox.add(store(0x08, op, handle, r == null ? WRONG_PAYLOAD : PERMISSION_DENIED));
		}
	}

	private static boolean inLimits(Record r, ByteBuffer p) {
		for (int i = p.position(); r.type != 3 && i < p.limit(); i += 4) {
			int v = p.getInt(i);
			if ((r.flags & LLIMIT) != 0 && v < r.min || (r.flags & ULIMIT) != 0 && v > r.max) {
				return false;
			}
		}
		return true;
	}

	private void status(int type, int status) {
		outbox.add(new byte[] { 7, (byte) type, (byte) (type >> 8), (byte) status });
	}

	private static byte[] store(int op, int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) values[i];
		}
		return store(op, b);
	}

	private static byte[] store(int op, byte[]... parts) {
		ByteBuffer b = buffer(4 + 200).put((byte) 6).putShort((short) 0x0206).put((byte) op);
		for (byte[] part : parts) {
			b.put(part);
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	/** A frame of the message type with the values packed to the widths of Packet's layout. */
	private static byte[] frame(int type, int... values) {
		ByteBuffer b = buffer(3 + 4 * values.length);
		b.put((byte) (type >= 0x0300 ? 3 : type >= 0x0200 ? 4 : 2)).putShort((short) type);
		for (int i = 0; i < values.length; i++) {
			int width = width(type, i);
			if (width == 1) {
				b.put((byte) values[i]);
			} else if (width == 2) {
				b.putShort((short) values[i]);
			} else {
				b.putInt(values[i]);
			}
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	private static int width(int type, int i) {
		switch (type) {
		case 0x0102:
		case 0x0103:
			return i == 0 ? 1 : 2;
		case 0x0104:
		case 0x0105:
		case 0x0107:
		case 0x0108:
			return 2;
		case 0x010A:
			return i == 0 ? 2 : 4;
		case 0x010B:
		case 0x0301:
			return 4;
		case 0x0201:
			return i == 5 ? 2 : i >= 9 ? 4 : 1;
		default:
			return 1;
		}
	}

	private static byte[] with(int kind, byte[] f) {
		byte[] copy = f.clone();
		copy[0] = (byte) kind;
		return copy;
	}

	private static byte[] slip(byte[] f) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xC0);
		for (byte b : f) {
			if (b == (byte) 0xC0 || b == (byte) 0xDB) {
				out.write(0xDB);
				out.write(b == (byte) 0xC0 ? 0xDC : 0xDD);
			} else {
				out.write(b);
			}
		}
		out.write(0xC0);
		return out.toByteArray();
	}

	private static int messageType(byte[] f) {
		return (f[1] & 0xFF) | (f[2] & 0xFF) << 8;
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] text(String s) {
		return Arrays.copyOf(s.getBytes(), 32);
	}

	/** A persistent storage record: type (1 int, 2 vector, 3 string), flags, limits, values. */
	private static class Record {
		final int type, flags, min, max;
		final String name, unit;
		final byte[] defaultValue;
		byte[] value;

		Record(int type, int flags, int min, int max, String name, String unit, Object... def) {
			this.type = type;
			this.flags = flags;
			this.min = min;
			this.max = max;
			this.name = name;
			this.unit = unit;
			ByteBuffer b = buffer(32);
			for (Object o : def) {
				b.put(o instanceof String ? text((String) o) : buffer(4).putInt((Integer) o).array());
			}
			defaultValue = Arrays.copyOf(b.array(), b.position());
			value = defaultValue.clone();
		}
	}
}
