/*
 * Exercises the dice SDK's protocol rules without a real die. Each test either feeds hand-built
 * frames through PacketReader into the static DiceController or calls its API directly, then
 * compares what the Recorder captured. The Recorder appends one text event per callback and, for
 * value callbacks, the error or else the value to a parallel list, so assertions check callback
 * order first and then inspect objects by index. Because DiceController is static, setUp installs
 * the key and listeners before each test and tearDown removes them and cleans up the die.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dice.bluetooth.AccelerometerSubscription;
import app.dice.bluetooth.DieCommand;
import app.dice.bluetooth.LedStateResponse;
import app.dice.bluetooth.Packet;
import app.dice.bluetooth.PacketReader;
import app.dice.bluetooth.SensorBlock;
import app.dice.bluetooth.SensorFrame;
import app.dice.bluetooth.SensorSample;
import app.dice.bluetooth.SlipOutputStream;
import app.dice.bluetooth.StatusRecordParser;
import app.dice.bluetooth.StorageCommand;
import app.dice.bluetooth.StoragePacket;
import app.dice.bluetooth.SubscriptionCommand;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.exception.PStorageReadException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.protocol.payload.storage.record.Value;
import us.nortera.android.sdk.responsedata.LedStateData;
import us.nortera.android.sdk.responsedata.OrientationData;
import us.nortera.android.sdk.responsedata.PStorageValueData;

/** Rules the dice jobs rest on: framing, authentication answer, argument checks, packet bytes, parsing. */
@RunWith(RobolectricTestRunner.class)
public class DiceSdkRulesTest {

	/**
	 * Eight entries, the length initiate accepts; a seven-entry key is rejected in the
	 * authentication test. That test's expectations count only the low 8 bits of each entry, so
	 * 0x108 acts as 0x08.
	 */
	private static final int[] KEY = { 1, 2, 3, 4, 5, 6, 7, 0x108 };

	/**
	 * One entry per callback: "<kind> ok", "<kind> <exception class>", or a connection or
	 * initialisation word.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Filled only by value callbacks, so data.get(i) pairs with the i-th value event, not with
	 * events.get(i), once connection or initialisation events are mixed in.
	 */
	private final List<Object> data = new ArrayList<Object>();
	private final Recorder recorder = new Recorder();
	private Die die;

	@Before
	public void setUp() {
		// DiceController holds the key and listeners statically, so they are set again before
		// every test.
		DiceController.initiate(KEY);
		DiceController.registerDiceResponseListener(recorder);
		DiceController.registerDiceConnectionListener(recorder);
		// A device with no name at a fixed address; the bonded-dice test relies on getBondedDice
		// skipping it.
		die = new Die(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), (short) 0);
	}

	@After
	public void tearDown() {
		// Without these removals, the static listener lists would keep this Recorder, and later
		// tests would see callbacks recorded against finished tests' lists.
		DiceController.unregisterDiceResponseListener(recorder);
		DiceController.unregisterDiceConnectionListener(recorder);
		DiceController.cleanupDie(die);
	}

	@Test
	public void slipFramingEscapesBothWays() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Frame C0, command kind 01, then type 0xDBC0 little-endian (C0 DB), where C0 is escaped
		// as DB DC and DB as DB DD, closed by C0.
		new SlipOutputStream(out).sendPacket(new DieCommand(0xDBC0));
		assertArrayEquals(bytes(0xC0, 0x01, 0xDB, 0xDC, 0xDB, 0xDD, 0xC0), out.toByteArray());

		// an empty frame, then an orientation readout whose yaw is 0xC0 and pitch 0xFFDB (escaped)
		byte[] wire = bytes(0xC0, 0xC0, 0x02, 0x07, 0x01, 0xDB, 0xDC, 0x00, 0xDB, 0xDD, 0xFF, 0x05, 0x00, 0xC0);
		// The leading C0 C0 is an empty frame, which the reader must skip. The frame that follows
		// is kind 02 and type 0x0107, and handle delivers it to the orientation callback.
		Packet packet = new PacketReader(new ByteArrayInputStream(wire)).readPacket(die, DiceController.getPayloadDecoders());
		packet.handle(die);
		assertEquals("[orientation ok]", events.toString());
		// Unescaped payload C0 00 | DB FF | 05 00 read as little-endian signed shorts: 0x00C0 =
		// 192, 0xFFDB = -37, 5.
		OrientationData o = (OrientationData) data.get(0);
		assertEquals(192f, o.yaw, 0f);
		assertEquals(-37f, o.pitch, 0f);
		assertEquals(5f, o.roll, 0f);
	}

	@Test
	public void challengeAnswerUsesTheDeveloperKey() {
		// C = 0x04030201 and K = 0x08070605 (key bytes masked to 8 bits): the challenge's low half
		// steps C, its high half steps K; a step with the top bit set folds in 0xd0000001
		assertArrayEquals(bytes(0x05, 0x02, 0x03, 0x04, 0x08, 0x0C, 0x10, 0x0A, 0x0C, 0x0E, 0x10),
				DiceController.createAuthResponse(0x00010002).getBuffer().array());
		// Each expected array is a 3-byte header (05, then type 0x0302 as 02 03) followed by eight
		// answer bytes. Challenge 6 has a zero high half, so the last four bytes are K unchanged
		// (05 06 07 08).
		assertArrayEquals(bytes(0x05, 0x02, 0x03, 0x41, 0x80, 0xC0, 0xD0, 0x05, 0x06, 0x07, 0x08),
				DiceController.createAuthResponse(6).getBuffer().array());
		// a high half with its top bit set counts unsigned: 0x8000 steps of K are 0x4000 steps twice
		assertArrayEquals(ChallengeCipher.computeChallengeResponse(ChallengeCipher.computeChallengeResponse(KEY, 0x40000000), 0x40000000),
				ChallengeCipher.computeChallengeResponse(KEY, 0x80000000));
		try {
			// The key must have exactly eight entries; a shorter one throws before anything is
			// sent.
			DiceController.initiate(new int[7]);
			throw new AssertionError("a 7-byte key was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void argumentErrorsReachTheMatchingCallback() {
		// accepted calls send to a die without control unit, i.e. nothing; refused ones report
		DiceController.subscribeOrientationReadouts(die, 20);
		DiceController.subscribeOrientationReadouts(die, 21);
		DiceController.subscribeOrientationReadouts(die, 0);
		DiceController.subscribeMagnetometerReadouts(die, 30, 2);
		DiceController.subscribeMagnetometerReadouts(die, 10, 4);
		DiceController.subscribeAccelerometerReadouts(die, 60, 4);
		DiceController.subscribeAccelerometerReadouts(die, 10, 8);
		DiceController.subscribeProximityReadouts(die, 11);
		DiceController.runBlinkAnimation(die, 1, 1, 0, 0, 0, 100, 200, 1);
		die.setAnimFps(30);
		DiceController.runBlinkAnimation(die, 1, 1, 256, 0, 0, 100, 200, 1);
		DiceController.runFadeAnimation(die, 1, 1, 0, 0, 0, 65536, 0);
		DiceController.runStandardAnimation(die, 1, 255, Constants.LedAnimationType.ANIMATION_ROLL_OK);
		DiceController.runStandardAnimation(die, 1, 256, Constants.LedAnimationType.ANIMATION_ROLL_OK);
		DiceController.setMode(die, null);
		// The list holds exactly one event per refused call, in call order, so a call that became
		// accepted or started reporting would shift every later entry.
		assertEquals("[orientation InvalidArgumentException, orientation InvalidArgumentException, "
				+ "magnetometer InvalidArgumentException, accelerometer InvalidArgumentException, "
				+ "proximity InvalidArgumentException, led DieException, led InvalidArgumentException, "
				+ "led InvalidArgumentException, led InvalidArgumentException, mode InvalidArgumentException]",
				events.toString());

		events.clear();
		data.clear();
		// With no descriptions yet, the valid range is printed as (0, size-1), which is (0,-1).
		DiceController.readPStorageValue(die, 0); // no descriptions yet
		// Each record() description has limits -10..100. Those limits are checked only where the
		// LLIMIT/ULIMIT flags are set, and only record 1 sets them.
		die.valueDescriptions.put(0, record(0, PStorageRecordDescription.Flags.PS_FLAGS_RD));
		die.valueDescriptions.put(1, record(1, PStorageRecordDescription.Flags.PS_FLAGS_WR
				| PStorageRecordDescription.Flags.PS_FLAGS_LLIMIT | PStorageRecordDescription.Flags.PS_FLAGS_ULIMIT));
		die.valueDescriptions.put(2, record(2, PStorageRecordDescription.Flags.PS_FLAGS_WR));
		DiceController.readPStorageValue(die, 0);
		// Record 1 has WR but not RD, so the read is refused; the read of record 0 just before it
		// is accepted and leaves no message.
		DiceController.readPStorageValue(die, 1);
		// Three descriptions give range (0,2), so handle 3 is out of range.
		DiceController.readPStorageValue(die, 3);
		DiceController.writePStorageValue(die, 0, 5);
		// Both limits are inclusive: 100 and -10 pass, while 101 and -11 on the next lines are
		// refused.
		DiceController.writePStorageValue(die, 1, 100);
		DiceController.writePStorageValue(die, 1, -10);
		DiceController.writePStorageValue(die, 1, 101);
		DiceController.writePStorageValue(die, 1, -11);
		// Record 2 has no limit flags, so 1000 passes even though its description's max is 100.
		DiceController.writePStorageValue(die, 2, 1000);
		// The three-value form checks x, y, z separately, and the message names the failing
		// component: y = 101 here, z = -11 next.
		DiceController.writePStorageValue(die, 1, 5, 101, 5);
		DiceController.writePStorageValue(die, 1, 5, 5, -11);
		DiceController.writePStorageValue(die, 1, (String) null);
		List<String> messages = new ArrayList<String>();
		// Every entry in data here is an exception, because accepted calls produce no callback:
		// nine messages come from twelve calls.
		for (Object o : data) {
			messages.add(((Exception) o).getMessage());
		}
		assertEquals("[Argument handle:0 is out of specified range (0,-1), Record 1 is not readable, "
				+ "Argument handle:3 is out of specified range (0,2), Record 0 is not writable, "
				+ "Value exceeds upper limit - 100, Value exceeds lower limit - -10, "
				+ "Value y exceeds upper limit - 100, Value z exceeds lower limit - -10, Value cannot be null]",
				messages.toString());
	}

	@Test
	public void bondedDiceAreTheBondedDevicesWithADiceName() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice dice = adapter.getRemoteDevice("D1:CE:00:00:00:42");
		// Only this device carries a dice name, so it is the one bonded die reported out of the
		// two bonded devices.
		shadowOf(dice).setName("DICE+ 42");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(dice, die.getDevice())));
		Set<Die> bonded = DiceController.getBondedDice();
		assertEquals(1, bonded.size());
		assertEquals("D1:CE:00:00:00:42", bonded.iterator().next().getAddress());
	}

	@Test
	public void aScanStartedWhileAnotherRunsIsNotEndedByTheCancelledOne() {
		StandInDie standIn = new StandInDie();
		Context context = RuntimeEnvironment.getApplication();
		final List<String> scan = new ArrayList<String>();
		DiceScanningAdapter listener = new DiceScanningAdapter() {
			@Override public void onScanStarted() { scan.add("started"); }
			@Override public void onNewDie(Die d) { scan.add("die"); }
			@Override public void onScanFinished() { scan.add("finished"); }
		};
		BluetoothManipulator.initiate(context);
		BluetoothManipulator.registerDiceScanningListener(listener);
		assertTrue(BluetoothManipulator.startScan());
		standIn.appear(context);
		assertTrue(BluetoothManipulator.startScan()); // cancels the running discovery
		// The late finish is the one the expected list leaves out; only the second scan's end, two
		// lines below, reports "finished".
		StandInDie.scanFinished(context); // the cancelled discovery's end, arriving late
		standIn.appear(context);
		StandInDie.scanFinished(context);
		BluetoothManipulator.unregisterDiceScanningListener(listener);
		assertEquals("[started, die, started, die, finished]", scan.toString());
	}

	@Test
	public void commandBytesAreLittleEndianAndSizedExactly() {
		assertArrayEquals(bytes(0x03, 0x05, 0x01, 0x01), new SubscriptionCommand(0x0105, true).getBuffer().array());
		assertArrayEquals(bytes(0x05, 0x08, 0x02, 0x0A, 0x05),
				new StorageCommand(0x0208, new AccelerometerSubscription(10, 5)).getBuffer().array());
		// Kind 05, type 0x0206, storage op 07 (write), handle 02, then -2 as a 4-byte
		// little-endian int (FE FF FF FF).
		assertArrayEquals(bytes(0x05, 0x06, 0x02, 0x07, 0x02, 0xFE, 0xFF, 0xFF, 0xFF), new StorageCommand(0x0206,
				new StoragePacket(0x07, new StatusRecordParser(2, new IntegerValue(-2)))).getBuffer().array());
		// 300 is written as 2C 01 (little-endian short). Array equality also proves the buffer has
		// no trailing padding.
		assertArrayEquals(bytes(0x05, 0x0A, 0x01, 0x01, 0x00, 0x00, 0x00, 0x02, 0x03, 0x01, 0x3F, 0x00, 0x01,
				0x01, 0xFF, 0x00, 0xFF, 0x2C, 0x01),
				new StorageCommand(0x010A, new LedStateResponse(new SensorFrame(1, 2, 3, new SensorBlock[] {
						new SensorBlock(0x3F, new SensorSample[] { new SensorSample(1, 255, 0, 255, 300) }) })))
						.getBuffer().array());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void authenticationResultAndDieInfoDecideTheConnection() throws Exception {
		// Kind 04, type 0x0201, fps 30, faces 6, LEDs 6, software 1.2 plus 0x0103 = 259, hardware
		// 4.5, status 7, model 0x12345678 little-endian, then three ints giving the UID
		// "00000001-00000002-ffffffff".
		byte[] info = bytes(0x04, 0x01, 0x02, 30, 6, 6, 1, 2, 0x03, 0x01, 4, 5, 7,
				0x78, 0x56, 0x34, 0x12, 1, 0, 0, 0, 2, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF);
		receive(info); // not authenticated: fills the die, no connection yet
		assertEquals("[]", events.toString());
		assertEquals(Integer.valueOf(30), die.getAnimFps());
		assertEquals(Integer.valueOf(6), die.getFaceCount());
		assertEquals(Integer.valueOf(6), die.getLedCount());
		assertEquals("1.2.259", die.getSoftwareVersion().toString());
		assertEquals("4.5", die.getHardwareVersion().toString());
		assertEquals(Integer.valueOf(7), die.getStatus());
		assertEquals(Long.valueOf(0x12345678L), die.getModelNumber());
		assertEquals("00000001-00000002-ffffffff", die.getUID());

		// A status frame for type 0x0303 with code 00, which counts as an accepted answer; code 01
		// further down is a refusal.
		receive(bytes(0x03, 0x03, 0x03, 0x00)); // challenge accepted
		assertTrue(DiceController.isDieAuthenticated(die));
		// Authenticated die info with a supported software major completes the connection and
		// produces "established".
		receive(info);
		info[6] = 2; // software major 2 is above the supported 1
		receive(info);
		receive(bytes(0x03, 0x03, 0x03, 0x01)); // challenge refused
		assertEquals("[established, failed UnsupportedSoftwareVersion, failed AuthenticationException]",
				events.toString());
	}

	@Test
	public void statusCodesBecomeExceptionsAndStorageRepliesAreRead() throws Exception {
		// A status frame (kind 07) for type 0x0107 goes to the orientation callback. Code 0 yields
		// no event, and code 3 becomes a DieCommunicationException carrying errorCode 3.
		receive(bytes(0x07, 0x07, 0x01, 0x00)); // acknowledged: nothing to deliver
		receive(bytes(0x07, 0x07, 0x01, 0x03));
		// Storage op 08 reports a failed op 05 (read) on handle 1 with status 02, giving
		// PStorageReadException for handle 1.
		receive(bytes(0x06, 0x06, 0x02, 0x08, 0x05, 0x01, 0x02));
		// Op 06 carries handle 1, type 1 (integer), then 0x2A = 42 as a little-endian int.
		receive(bytes(0x06, 0x06, 0x02, 0x06, 0x01, 0x01, 0x2A, 0, 0, 0));
		receive(bytes(0x02, 0x0A, 0x01, 0x3F, 0x00, 0x01, 0x00, 0x00, 0x00));
		assertEquals("[orientation DieCommunicationException, storage PStorageReadException, storage ok, led ok]",
				events.toString());
		assertEquals(3, ((DieCommunicationException) data.get(0)).getErrorCode());
		assertEquals(1, ((PStorageReadException) data.get(1)).getHandle());
		assertEquals(1, ((PStorageValueData) data.get(2)).handle);
		assertEquals("42", ((PStorageValueData) data.get(2)).value.toString());
		assertEquals(1L, ((LedStateData) data.get(3)).animation_id);
	}

	@Test
	public void storageIsInitialisedOnceEveryDescriptionHasArrivedInAnyOrder() throws Exception {
		// two initialisations, the four descriptions each handed over in reverse handle order
		for (int round = 0; round < 2; round++) {
			for (int handle = 3; handle >= 0; handle--) {
				// Op 04 is a description: record count 4, this handle, type 1. Padding to 116
				// bytes matches the length StandInDie sends for an integer record: 4-byte header,
				// 4 flag bytes, two 4-byte limits, a 4-byte default and three 32-byte texts.
				receive(Arrays.copyOf(bytes(0x06, 0x06, 0x02, 0x04, 4, handle, 1), 116));
			}
		}
		// Initialisation fires only when the fourth description arrives. The second round still
		// reports 4, not 8, because descriptions are kept by handle.
		assertEquals("[initialised 4, initialised 4]", events.toString());
	}

	private void receive(byte[] frame) throws Exception {
		// Only the closing C0 is added: the reader ends a frame at that byte and does not need a
		// leading delimiter. Decoding and handle run synchronously, so events are filled before
		// the caller asserts.
		byte[] wire = new byte[frame.length + 1];
		System.arraycopy(frame, 0, wire, 0, frame.length);
		wire[frame.length] = (byte) 0xC0;
		new PacketReader(new ByteArrayInputStream(wire)).readPacket(die, DiceController.getPayloadDecoders()).handle(die);
	}

	private static PStorageRecordDescription<Value> record(int handle, int flags) {
		// The limits -10 and 100 produce the messages "upper limit - 100" and "lower limit - -10"
		// in the argument test.
		return new PStorageRecordDescription<Value>(handle, Constants.PStorageType.PSTORAGE_TYPE_INT, flags,
				"r" + handle, "", "", -10, 100, null);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	private class Recorder extends DiceResponseAdapter implements DiceConnectionListener {
		private void record(String kind, Object value, Exception error) {
			// The error wins over the value, so a callback that carries both is recorded as a
			// failure.
			events.add(kind + " " + (error == null ? "ok" : error.getClass().getSimpleName()));
			data.add(error == null ? value : error);
		}

		@Override
		public void onOrientationReadout(Die d, OrientationData value, Exception error) {
			record("orientation", value, error);
		}

		@Override
		public void onMagnetometerReadout(Die d, us.nortera.android.sdk.responsedata.MagnetometerData value, Exception error) {
			record("magnetometer", value, error);
		}

		@Override
		public void onAccelerometerReadout(Die d, us.nortera.android.sdk.responsedata.AccelerometerData value, Exception error) {
			record("accelerometer", value, error);
		}

		@Override
		public void onProximityReadout(Die d, us.nortera.android.sdk.responsedata.ProximityData value, Exception error) {
			record("proximity", value, error);
		}

		@Override
		public void onLedStateReadout(Die d, LedStateData value, Exception error) {
			record("led", value, error);
		}

		@Override
		public void onModeChanged(Die d, Constants.DieMode mode, Exception error) {
			record("mode", mode, error);
		}

		@Override
		public void onPStorageValueReadout(Die d, PStorageValueData value, Exception error) {
			record("storage", value, error);
		}

		@Override
		public void onPStorageInitialized(Die d, Exception error) {
			// The error argument is not recorded; the event shows how many descriptions the die
			// holds at the moment of the callback.
			events.add("initialised " + d.valueDescriptions.size());
		}

		@Override
		public void onConnectionEstablished(Die d) {
			events.add("established");
		}

		@Override
		public void onConnectionFailed(Die d, Exception e) {
			events.add("failed " + e.getClass().getSimpleName());
		}

		@Override
		public void onConnectionLost(Die d) {
			events.add("lost");
		}
	}
}
