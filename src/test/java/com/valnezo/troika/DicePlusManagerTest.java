package com.valnezo.troika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.valnezo.troika.engine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.StandInDie;

/** The game's dice flow through DicePlusManager, called as the engine calls it, with a stand-in die. */
@RunWith(RobolectricTestRunner.class)
public class DicePlusManagerTest {

	/**
	 * The game's init and every keyed die get the same key, so they authenticate; a die without
	 * the key refuses.
	 */
	private static final int[] KEY = { 0x21, 0x42, 0x63, 0x84, 0xA5, 0xC6, 0xE7, 0x08 };

	/**
	 * Every die made here is kept so that deinit can power it off and wait for its threads.
	 */
	private final List<StandInDie> dice = new ArrayList<StandInDie>();

	@Before
	public void launch() {
		Robolectric.buildActivity(MainActivity.class).setup();
		NativeEngine.clear();
	}

	@After
	@SuppressWarnings("deprecation")
	public void deinit() throws Exception {
		// Copied first, because deinit empties mConnectedDices.
		List<Die> found = new ArrayList<Die>(DicePlusManager.mConnectedDices);
		DicePlusManager.deinit();
		for (Die d : found) {
			// Each die is cleaned up after deinit so that its state does not carry into the next
			// test.
			DiceController.cleanupDie(d);
		}
		for (StandInDie s : dice) {
			s.powerOff();
			// A die whose app-side threads outlive 3 s fails the test here.
			assertTrue(s.awaitAppThreadsGone(3000));
		}
		// anyDiceFound is static and outlives the test, so it is reset by hand.
		DicePlusManager.anyDiceFound = false;
	}

	@Test
	public void initScansConnectsAndAuthenticates() throws Exception {
		StandInDie s = die(true);
		DicePlusManager.init(KEY);
		Die d = connect(s);
		// The engine is told about the same Die object that the manager keeps.
		assertSame(d, await("onDiceConnected", 1).get(0).args[0]);
		assertTrue(DiceController.isDieAuthenticated(d));
		// on connection the game subscribes to orientation at 20 Hz and to touches
		assertArrayEquals(new byte[] { 5, 0x0A, 0x02, 20 }, s.awaitFrame(5, 0x020A, 0, 2000));
		assertArrayEquals(new byte[] { 3, 0x05, 0x01, 1 }, s.awaitFrame(3, 0x0105, 0, 2000));
	}

	@Test
	public void orientationAndTouchReadoutsReachTheEngine() throws Exception {
		StandInDie s = connected();
		assertNotNull(s.awaitFrame(3, 0x0105, 0, 2000));
		assertEquals(0, await("onDiceTapped", 1).get(0).args[1]); // the die's answer to the touch query
		assertTrue(s.readout(0x0107, 10, -20, 300));
		s.touch(0x21);
		assertEquals("[10.0, -20.0, 300.0]",
				Arrays.toString(Arrays.copyOfRange(await("onDiceOrientationReadout", 1).get(0).args, 1, 4)));
		// The second tap call carries the mask 0x21 as given; the first was the answer of 0 to the
		// query.
		assertEquals(0x21, await("onDiceTapped", 2).get(1).args[1]);
	}

	@Test
	public void startBlinkingSendsTheBlinkAnimation() throws Exception {
		StandInDie s = connected();
		// Frames before n were sent while connecting; the search starts after them, so only the
		// blink counts.
		int n = s.received().size();
		DicePlusManager.startBlinking((Die) NativeEngine.calls("onDiceConnected").get(0).args[0], 0x3F, 1000);
		// animation 87174, priority 1, 10 times, one block for LEDs 0x3F: on (magenta) 1 ms, off 99 ms
		// in the die's 25 frames per second
		assertArrayEquals(bytes(5, 0x0A, 0x01, 0x86, 0x54, 0x01, 0x00, 1, 10, 1, 0x3F, 0, 2, 1, 255, 0, 255, 0, 0,
				2, 0, 0, 0, 2, 0), s.awaitFrame(5, 0x010A, n, 2000));
	}

	@Test
	public void failedConnectionsReachTheEngineAsErrors() throws Exception {
		DicePlusManager.init(KEY);
		// Bluetooth off when connecting: no socket is made and the connector has no exception to give
		StandInDie off = die(true);
		// Bluetooth is turned off after init, so only the connect attempt meets the disabled
		// adapter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		off.appear(DicePlusManager.mContext);
		Object noSocket = await("onDiceError", 1).get(0).args[0];
		assertTrue(off.awaitAppThreadsGone(3000));
		// Bluetooth is turned back on before the next die, which must reach the challenge.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// With no exception, the message shows "null" where the exception text would be.
		assertEquals("connection failed: null", noSocket);

		// a die that refuses the game's answer to its challenge
		StandInDie s = die(false);
		Die d = connect(s);
		String error = (String) await("onDiceError", 2).get(1).args[0];
		assertTrue(error, error.startsWith("connection failed: us.nortera.android.sdk.exception.AuthenticationException"));
		assertNotNull(s.awaitFrame(5, 0x0302, 0, 0)); // the game did answer the challenge
		assertFalse(DiceController.isDieAuthenticated(d));
		assertTrue(NativeEngine.calls("onDiceConnected").isEmpty());
	}

	@Test
	public void readoutErrorsReachTheEngineAsErrors() throws Exception {
		connected();
		Die d = DicePlusManager.mConnectedDices.get(0);
		// a refused rate comes back as an orientation readout with an error and no data
		DiceController.subscribeOrientationReadouts(d, 0);
		// This is called directly, as the die would deliver a touch error with no data.
		DicePlusManager.responseListener.onTouchReadout(d, null, new Exception("refused"));
		List<NativeEngine.Call> errors = NativeEngine.calls("onDiceError");
		// Two errors arrive in order: the refused rate first, then the touch error.
		assertEquals(2, errors.size());
		assertTrue(String.valueOf(errors.get(0).args[0]).startsWith("orientation readout failed: "));
		assertEquals("touch readout failed: java.lang.Exception: refused", errors.get(1).args[0]);
	}

	@Test
	public void lostConnectionTellsTheEngineAndScansAgain() throws Exception {
		StandInDie s = connected();
		Die d = DicePlusManager.mConnectedDices.get(0);
		s.powerOff();
		// The loss names the same Die object that was connected.
		assertSame(d, await("onDiceConnectionLost", 1).get(0).args[0]);
		assertTrue(s.awaitAppThreadsGone(3000));
		// the new scan finds the die, powered on again, and connects it
		Die again = connect(s);
		assertSame(again, await("onDiceConnected", 2).get(1).args[0]);
	}

	@Test
	public void scanEndsReachTheEngineAndConnectToClosestDieScansAgain() throws Exception {
		DicePlusManager.init(KEY);
		StandInDie.emptyScan(DicePlusManager.mContext);
		StandInDie.emptyScan(DicePlusManager.mContext); // no die yet: the game had scanned again
		// Each empty scan end reaches the engine, even when no die is found.
		assertEquals(2, NativeEngine.calls("onDiceScanningFinished").size());
		connect(die(true));
		await("onDiceConnected", 1);
		StandInDie.scanFinished(DicePlusManager.mContext);
		StandInDie.scanFinished(DicePlusManager.mContext); // a die is connected: no scan was running
		// Only one of the two scan ends after connecting is reported, so 2 + 1 = 3.
		assertEquals(3, NativeEngine.calls("onDiceScanningFinished").size());

		// This starts a scan even while a die is connected, so a second die can join.
		DicePlusManager.connectToClosestDie();
		Die second = connect(die(true));
		assertSame(second, await("onDiceConnected", 2).get(1).args[0]);
	}

	@Test
	public void deinitDisconnectsAndUnregisters() throws Exception {
		StandInDie s = connected();
		Die d = DicePlusManager.mConnectedDices.get(0);
		int n = s.received().size();
		DicePlusManager.deinit();
		assertTrue(DicePlusManager.mConnectedDices.isEmpty());
		// Frames before n came from connecting, so the disconnect request must come after them.
		assertNotNull(s.awaitFrame(1, 0x0301, n, 2000)); // asked to disconnect
		assertTrue(s.awaitLinkDropped(2000));
		assertTrue(s.awaitAppThreadsGone(4000));
		assertFalse(DiceController.isDieAuthenticated(d));
		StandInDie.scanFinished(DicePlusManager.mContext);
		// After deinit, neither the dropped link nor a scan end reaches the engine.
		assertTrue(NativeEngine.calls("onDiceConnectionLost").isEmpty());
		assertTrue(NativeEngine.calls("onDiceScanningFinished").isEmpty());
	}

	private StandInDie die(boolean keyed) {
		StandInDie s = new StandInDie();
		if (keyed) {
			// A die without the key refuses the game's answer to its challenge.
			s.giveKey(KEY);
		}
		dice.add(s);
		return s;
	}

	/** The game inits, finds the die (given the game's key) and gets it connected. */
	private StandInDie connected() throws Exception {
		StandInDie s = die(true);
		DicePlusManager.init(KEY);
		connect(s);
		await("onDiceConnected", 1);
		return s;
	}

	/** The die shows up in the running scan; the game's new Die is served by the stand-in. */
	private static Die connect(StandInDie s) {
		int before = DicePlusManager.mConnectedDices.size();
		s.appear(DicePlusManager.mContext);
		// Appearing must add exactly one die to the manager's list before appear returns.
		assertEquals(before + 1, DicePlusManager.mConnectedDices.size());
		Die d = DicePlusManager.mConnectedDices.get(before);
		// attach comes after appear, because the Die exists only once the manager has made it.
		s.attach(d);
		return d;
	}

	private static List<NativeEngine.Call> await(String name, int n) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, for about 5 s before failing.
		for (int i = 0; i < 500 && NativeEngine.calls(name).size() < n; i++) {
			Thread.sleep(10);
		}
		List<NativeEngine.Call> calls = NativeEngine.calls(name);
		// The failure message lists every engine call so far, to show what arrived instead.
		assertTrue(name + " x" + n + " in " + NativeEngine.calls(), calls.size() >= n);
		return calls;
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 8 bits, so 255 becomes -1 and 0x86 becomes -122.
			b[i] = (byte) values[i];
		}
		return b;
	}
}
