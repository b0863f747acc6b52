/*
 * Drives DiceController end to end against a StandInDie that exchanges frames with it. Setup
 * follows a fixed order: both sides get the same key, BluetoothManipulator and DiceController are
 * initialised, listeners registered, and a scan started so StandInDie can appear and the scanning
 * listener can capture the Die; then connect and attach, and wait for the connection event.
 * Recorder turns every listener callback into a short text in events, filled from other threads;
 * tests trigger calls, poll that list with await and compare its text, or inspect the frames
 * StandInDie received. Teardown unregisters, cleans up the die, powers StandInDie off and requires
 * its threads to end.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.responsedata.*;

/** DiceController's public calls against a connected stand-in die, through its socket. */
@RunWith(RobolectricTestRunner.class)
public class DiceControllerDieTest {

	/**
	 * The same key is handed to StandInDie and to DiceController; the first test then expects the
	 * die to be authenticated.
	 */
	private static final int[] KEY = { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88 };

	/**
	 * Thread-safe, since callbacks arrive on threads other than the test's.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final Recorder recorder = new Recorder();
	/**
	 * Captures the Die the scan reports; connect in setup uses it, so the scan must report
	 * StandInDie first.
	 */
	private final DiceScanningAdapter scanning = new DiceScanningAdapter() {
		@Override
		public void onNewDie(Die d) {
			die = d;
		}
	};
	private StandInDie standIn;
	private Die die;

	@Before
	public void connect() throws Exception {
		standIn = new StandInDie();
		standIn.giveKey(KEY);
		Context context = RuntimeEnvironment.getApplication();
		BluetoothManipulator.initiate(context);
		DiceController.initiate(KEY);
		DiceController.registerDiceConnectionListener(recorder);
		DiceController.registerDiceResponseListener(recorder);
		BluetoothManipulator.registerDiceScanningListener(scanning);
		// Scanning is on before StandInDie appears, so the new Die reaches onNewDie.
		assertTrue(BluetoothManipulator.startScan());
		standIn.appear(context);
		DiceController.connect(die);
		// attach comes after connect, which already holds the Die from the scan.
		standIn.attach(die);
		// Every test starts with one "established" event in events.
		await("established", 1);
	}

	@After
	@SuppressWarnings("deprecation")
	public void disconnect() throws Exception {
		// Listeners are unregistered first, then the die is cleaned up and StandInDie powered off.
		BluetoothManipulator.unregisterDiceScanningListener(scanning);
		DiceController.unregisterDiceResponseListener(recorder);
		DiceController.unregisterDiceConnectionListener(recorder);
		DiceController.cleanupDie(die);
		standIn.powerOff();
		// Fails the test if StandInDie's threads still run after 3 s.
		assertTrue(standIn.awaitAppThreadsGone(3000));
	}

	@Test
	public void connectFillsTheDieAndDisconnectDropsTheLink() throws Exception {
		assertTrue(DiceController.isDieAuthenticated(die));
		// Frame rate, version and UID are filled in by connecting, before any test call.
		assertEquals(Integer.valueOf(25), die.getAnimFps());
		assertEquals("1.0.5", die.getSoftwareVersion().toString());
		assertEquals("00000001-00000002-00000003", die.getUID());

		// Frame count before disconnecting, handed to awaitFrame along with the frame type.
		int n = standIn.received().size();
		DiceController.disconnectAllDice();
		assertNotNull(standIn.awaitFrame(1, 0x0301, n, 2000));
		assertTrue(standIn.awaitLinkDropped(2000));
		await("lost", 1);
		assertFalse(DiceController.isDieAuthenticated(die));
		// Exactly these two events: no failed or other callback occurred.
		assertEquals("[established, lost]", events.toString());
	}

	@Test
	public void eachSubscriptionDeliversItsReadoutsUntilUnsubscribed() throws Exception {
		DiceController.subscribeRolls(die);
		DiceController.subscribeMagnetometerReadouts(die, 20, 2);
		DiceController.subscribeAccelerometerReadouts(die, 50, 4);
		DiceController.subscribeTemperatureReadouts(die);
		DiceController.subscribeTouchReadouts(die);
		DiceController.subscribeProximityReadouts(die, 8);
		DiceController.subscribeOrientationReadouts(die, 15);
		DiceController.subscribeTapReadouts(die);
		DiceController.subscribeFaceReadouts(die);
		DiceController.subscribeLedState(die);
		DiceController.subscribePowerMode(die);
		DiceController.subscribeBatteryState(die);
		// Waits for a frame of type 0x0204 before any readout is pushed.
		assertNotNull(standIn.awaitFrame(3, 0x0204, 0, 3000));
		// answers to the queries, from the die's state
		await("battery BATTERY_STATE_DISCHARGING 80", 1);
		standIn.roll(4, 0);
		// Each readout returns true while its subscription is active; && stops at the first false.
		assertTrue(standIn.readout(0x0102, 2, 100, -200, 300) && standIn.readout(0x0103, 4, -1, 2, -3)
				&& standIn.readout(0x0104, -550) && standIn.readout(0x0106, 1, 2, 3, 4, 5, 6)
				&& standIn.readout(0x0107, 10, -20, 30) && standIn.readout(0x0108, 7, 8, 9)
				&& standIn.readout(0x010A, 0x3F, 99) && standIn.readout(0x0203, 1) && standIn.readout(0x0204, 1, 55));
		// 0x21 is reported as touch 33.
		standIn.touch(0x21);
		// Eighteen events in all, "established" included; their order isn't relied on, so the list
		// is sorted before comparing.
		await(null, 18);
		List<String> sorted = new ArrayList<String>(events);
		Collections.sort(sorted);
		// Worked values: temperature -550 shows as -5.5, LED mask 0x3F as 63, orientation ints as
		// 10.0, -20.0, 30.0, and proximity's int[] through Arrays.toString.
		assertEquals("[accelerometer 4 -1,2,-3, battery BATTERY_STATE_CHARGING 55, battery BATTERY_STATE_DISCHARGING 80, "
				+ "established, face 1, face 4, led 63 99, magnetometer 2 100,-200,300, orientation 10.0,-20.0,30.0, "
				+ "power POWER_MODE_NORMAL, power POWER_MODE_SHUTDOWN, proximity [1, 2, 3, 4, 5, 6], roll 4 0, tap 7,8,9, "
				+ "temperature -5.5, temperature 21.5, touch 0, touch 33]", sorted.toString());

		DiceController.unsubscribeRolls(die);
		DiceController.unsubscribeMagnetometerReadouts(die);
		DiceController.unsubscribeAccelerometerReadouts(die);
		DiceController.unsubscribeTemperatureReadouts(die);
		DiceController.unsubscribeTouchReadouts(die);
		DiceController.unsubscribeProximityReadouts(die);
		DiceController.unsubscribeOrientationReadouts(die);
		DiceController.unsubscribeTapReadouts(die);
		DiceController.unsubscribeFaceReadouts(die);
		DiceController.unsubscribeLedState(die);
		DiceController.unsubscribePowerMode(die);
		// Count taken just before the last unsubscription, whose frame is awaited before the
		// readout checks.
		int n = standIn.received().size();
		DiceController.unsubscribeBatteryState(die);
		assertNotNull(standIn.awaitFrame(3, 0x0204, n, 3000));
		for (int type : new int[] { 0x0101, 0x0102, 0x0103, 0x0104, 0x0105, 0x0106, 0x0107, 0x0108, 0x0109, 0x010A,
				0x0203, 0x0204 }) {
			// Each readout now returns false; the hex type names the failing one in the message.
			assertFalse(Integer.toHexString(type), standIn.readout(type, 1));
		}
	}

	@Test
	public void animationsReachTheDieInItsFrameRate() throws Exception {
		int n = standIn.received().size();
		// The frames are later read from index n, so n is taken before the five calls.
		DiceController.runBlinkAnimation(die, 0x03, 2, 255, 128, 0, 200, 1000, 3);
		DiceController.runFadeAnimation(die, 0x30, 3, 0, 0, 255, 400, 200);
		DiceController.runStandardAnimation(die, 0x3F, 4, Constants.LedAnimationType.ANIMATION_ROLL_OK);
		DiceController.runStandardAnimation(die, 0x3F, 5, Constants.LedAnimationType.ANIMATION_ROLL_FAILED);
		DiceController.runStandardAnimation(die, 0x01, 6, Constants.LedAnimationType.ANIMATION_CLEAR);
		// Waits for the fifth animation frame, at index n + 4.
		assertNotNull(standIn.awaitFrame(5, 0x010A, n + 4, 3000));
		List<String> animations = new ArrayList<String>();
		for (byte[] f : standIn.received().subList(n, n + 5)) {
			// Skips the first three bytes of each frame and reads the rest little-endian.
			ByteBuffer b = ByteBuffer.wrap(f, 3, f.length - 3).slice().order(ByteOrder.LITTLE_ENDIAN);
			// Header fields in order: an int, three bytes, a short and a byte; the second call
			// argument shows as p and the LED mask as m, e.g. 0x30 as m48.
			StringBuilder s = new StringBuilder(b.getInt() + " p" + b.get() + " x" + b.get() + " b" + b.get() + " m"
					+ b.getShort() + " s" + b.get());
			// The rest holds steps of one byte, three colour bytes and a short; & 0xFF prints 255
			// rather than -1.
			while (b.hasRemaining()) {
				s.append(" ").append(b.get()).append("/").append(b.get() & 0xFF).append(",").append(b.get() & 0xFF)
						.append(",").append(b.get() & 0xFF).append("/").append(b.getShort());
			}
			animations.add(s.toString());
		}
		// durations in the die's 25 animation frames per second
		assertEquals(Arrays.asList("87174 p2 x3 b1 m3 s2 1/255,128,0/5 2/0,0,0/20",
				"7403 p3 x1 b1 m48 s3 5/0,0,255/10 0/0,0,255/5 6/0,0,0/10",
				"707704 p4 x1 b1 m63 s3 5/0,255,0/10 0/0,255,0/230 6/0,0,0/10",
				"70777417 p5 x1 b1 m63 s3 5/255,0,0/10 0/255,0,0/200 6/0,0,0/10",
				"67347 p6 x1 b1 m1 s1 3/0,0,0/1"), animations);
	}

	@Test
	public void modeSleepAndStatisticsComeFromTheDie() throws Exception {
		DiceController.setMode(die, Constants.DieMode.DIE_MODE_NO_ROLL_ANIMATIONS);
		await("mode DIE_MODE_NO_ROLL_ANIMATIONS", 1);
		// The mode set reads 1 in StandInDie.
		assertEquals(1, standIn.mode());
		DiceController.sleep(die);
		await("sleep", 1);
		standIn.roll(6, 0);
		// Of the three rolls, one carries ROLL_FLAG_TILT; the statistics read rolls 3 and
		// valid_rolls 2.
		standIn.roll(2, Constants.RollFlag.ROLL_FLAG_TILT);
		standIn.roll(3, 0);
		DiceController.getDiceStatistics(die);
		await("statistics 3 2", 1);
	}

	@Test
	public void persistentStorageIsInitialisedReadWrittenAndReset() throws Exception {
		DiceController.initializePStorageCommunication(die);
		await("initialized", 1);
		// Initialising fetched four record descriptions from StandInDie.
		assertEquals(4, die.valueDescriptions.size());
		PStorageRecordDescription<?> volume = die.valueDescriptions.get(0);
		assertEquals("volume %", volume.getName() + " " + volume.getUnit());
		// Record 0's maximum of 100 is what refuses the write of 101 below.
		assertEquals(100, volume.getMaxValue());
		assertTrue(volume.isWritable() && volume.hasMinValue() && volume.hasMaxValue());
		assertEquals("nobody", die.valueDescriptions.get(2).getDefaultValue().toString());
		assertFalse(die.valueDescriptions.get(3).isWritable());

		DiceController.readPStorageValue(die, 0);
		// Record 0 reads 10 before any write.
		await("value 0 10", 1);
		DiceController.writePStorageValue(die, 0, 42);
		await("value 0 42", 1);
		// Record 1 takes several ints, echoed as "1,-2,3".
		DiceController.writePStorageValue(die, 1, 1, -2, 3);
		await("value 1 1,-2,3", 1);
		DiceController.writePStorageValue(die, 2, "hello");
		await("value 2 hello", 1);
		// refused by the record's flags and limits as the die described them
		DiceController.writePStorageValue(die, 3, 8);
		DiceController.writePStorageValue(die, 0, 101);
		// Both refusals come back as value callbacks carrying InvalidArgumentException, so two are
		// awaited.
		await("value InvalidArgumentException", 2);
		DiceController.resetPStorage(die);
		await("reset", 1);
		DiceController.readPStorageValue(die, 0);
		// After reset, record 0 reads 10 again, the second such event.
		await("value 0 10", 2);
	}

	/** Waits for the n-th event of this text (or for n events, text null). */
	private void await(String event, int n) throws InterruptedException {
		// Up to 500 polls 10 ms apart, about five seconds.
		for (int i = 0; i < 500; i++) {
			// Counts entries equal to the exact text, or all entries when event is null.
			if ((event == null ? events.size() : Collections.frequency(events, event)) >= n) {
				return;
			}
			Thread.sleep(10);
		}
		// The failure message lists all events so far.
		throw new AssertionError("no " + event + " x" + n + " in " + events);
	}

	/**
	 * Implements the connection listener and overrides the response callbacks used here, each
	 * turned into one text entry in events.
	 */
	private class Recorder extends DiceResponseAdapter implements DiceConnectionListener {
		/**
		 * With an exception, only its simple class name follows the kind and the values are
		 * dropped; int[] values use Arrays.toString, so proximity reads "[1, 2, 3, 4, 5, 6]".
		 */
		private void add(String kind, Exception e, Object... values) {
			StringBuilder s = new StringBuilder(kind);
			for (Object v : e != null ? new Object[] { e.getClass().getSimpleName() } : values) {
				s.append(" ").append(v instanceof int[] ? Arrays.toString((int[]) v) : v);
			}
			events.add(s.toString());
		}

		public void onConnectionEstablished(Die d) { add("established", null); }
		public void onConnectionFailed(Die d, Exception e) { add("failed", e); }
		public void onConnectionLost(Die d) { add("lost", null); }
		@Override public void onRollReadout(Die d, RollData v, Exception e) { add("roll", e, v.face, v.flags); }
		@Override public void onMagnetometerReadout(Die d, MagnetometerData v, Exception e) { add("magnetometer", e, v.type, v.x + "," + v.y + "," + v.z); }
		@Override public void onAccelerometerReadout(Die d, AccelerometerData v, Exception e) { add("accelerometer", e, v.type, v.x + "," + v.y + "," + v.z); }
		@Override public void onTemperatureReadout(Die d, TemperatureData v, Exception e) { add("temperature", e, v.temperature); }
		@Override public void onTouchReadout(Die d, TouchData v, Exception e) { add("touch", e, v.current_state_mask); }
		@Override public void onProximityReadout(Die d, ProximityData v, Exception e) { add("proximity", e, v.values); }
		@Override public void onOrientationReadout(Die d, OrientationData v, Exception e) { add("orientation", e, v.yaw + "," + v.pitch + "," + v.roll); }
		@Override public void onTapReadout(Die d, TapData v, Exception e) { add("tap", e, v.x + "," + v.y + "," + v.z); }
		@Override public void onFaceReadout(Die d, FaceData v, Exception e) { add("face", e, v.face); }
		@Override public void onLedStateReadout(Die d, LedStateData v, Exception e) { add("led", e, v.led_mask, v.animation_id); }
		@Override public void onStatisticsReadout(Die d, StatisticsData v, Exception e) { add("statistics", e, v.rolls, v.valid_rolls); }
		@Override public void onPowerModeReadout(Die d, PowerModeData v, Exception e) { add("power", e, v.mode); }
		@Override public void onBatteryStateReadout(Die d, BatteryStateData v, Exception e) { add("battery", e, v.state, v.level); }
		@Override public void onModeChanged(Die d, Constants.DieMode mode, Exception e) { add("mode", e, mode); }
		@Override public void onSleepResponse(Die d, Exception e) { add("sleep", e); }
		@Override public void onPStorageInitialized(Die d, Exception e) { add("initialized", e); }
		@Override public void onPStorageReset(Die d, Exception e) { add("reset", e); }
		@Override public void onPStorageValueReadout(Die d, PStorageValueData v, Exception e) {
			// handle and value are read from v only when e is null.
			add("value", e, e == null ? v.handle : null, e == null ? v.value : null);
		}
	}
}
