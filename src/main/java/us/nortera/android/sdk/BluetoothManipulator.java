package us.nortera.android.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Singleton class used for retrieving {@link Die} (BT) objects from
 * the device's Bluetooth API.
 *
 * If new dice are to be found, call {@link #startScan()}.
 * To stop already initiated scans you can either call {@link #cancelScan()}
 * or wait for Bluetooth adapter to complete it by itself.
 *
 * Register a {@link DiceScanningListener} to receive notifications
 * about new dice, scan start/stop.
 *
 */
public class BluetoothManipulator {
	private static final String logTag = BluetoothManipulator.class.getSimpleName();

	/**
	 * This is set by initiate(). The ACL receiver and the scan receivers are registered on it.
	 */
	private static Context context = null;

	/** {@link BluetoothAdapter} provides access to Bluetooth scans and communication. */
	private static final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Listeners that are notified about scan progress.
	 * They receive calls when Die scan has started, finished or
	 * a new Die object is found.
	 *
	 */
	private static HashSet<DiceScanningListener> listeners = new HashSet<DiceScanningListener>();

	/**
	 * Addresses of dice already reported during the current discovery session.
	 */
	private static final Set<String> seenAddresses = new HashSet<String>();
	/**
	 * This set is rebuilt by loadBondedDice() and returned to its caller as is, so the next call
	 * clears what an earlier caller holds.
	 */
	private static final Set<Die> dice = new HashSet<Die>();
	private static final Set<String> bondedAddresses = new HashSet<String>();

	/**
	 * Whether the started broadcast of the scan that startScan began has arrived. A finished
	 * broadcast before it ends the discovery that startScan cancelled, not this scan.
	 */
	private static volatile boolean discoveryStarted = false;
	/** Whether the scan receivers are registered, so that a new scan does not register them twice. */
	private static volatile boolean receiversRegistered = false;

	/**
	 * @deprecated Unused
	 */
	@Deprecated
	public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Synchronized access to registering/unregistering new listeners.
	 */
	private static Object lock = new Object();

	/*
	 * RECIEVERS
	 */

	private static final IntentFilter aclDisconnectedFilter = new IntentFilter(
			BluetoothDevice.ACTION_ACL_DISCONNECTED);
	private static final BroadcastReceiver aclDisconnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
				// This only logs; no die or listener state changes on disconnect.
				BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				DiceLogger.info(logTag, "DEVICE DISCONNECTED: " + disconnectedDevice.getAddress());
			}
		}
	};

	private static final IntentFilter discoveryStartedFilter = new IntentFilter(
			BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	private static final BroadcastReceiver discoveryStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				DiceLogger.verbose(logTag, "discoveryStartedReceiver, devices discovery has started.");
				// From here on a finished broadcast belongs to this scan and tears the receivers
				// down.
				discoveryStarted = true;
				notifyScanStarted();
			}
		}
	};

	private static final IntentFilter deviceFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	private static final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice btDevice =
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// With no RSSI extra the value is Short.MIN_VALUE, the same value that bonded dice
				// get as rssi_placeholder.
				short rssi =
						intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

				Die justFound = processFoundDevice(btDevice, true, rssi);

				if (justFound != null) {
					notifyNewDie(justFound);
				}
			}
		}
	};

	private static final IntentFilter discoveryFinishedFilter = new IntentFilter(
			BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	private static final BroadcastReceiver discoveryFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			DiceLogger.info(logTag, "Bluetooth discovery finished.");
			if (!discoveryStarted) {
				return;
			}

			// Each unregister has its own try, so a receiver that is already gone does not stop
			// the rest from being removed.
			try
			{
				ctx.unregisterReceiver(discoveryStartedReceiver);
			}
			catch (IllegalArgumentException iae)
			{
				DiceLogger.warn(logTag, "Unregister discovery started reciever", iae);
			}

			try
			{
				ctx.unregisterReceiver(deviceFoundReceiver);
			}
			catch ( IllegalArgumentException iae)
			{
				DiceLogger.warn(logTag, "Unregister new device reciever", iae);
			}

			try
			{
				ctx.unregisterReceiver(discoveryFinishedReceiver);
			}
			catch ( IllegalArgumentException iae)
			{
				DiceLogger.warn(logTag, "Unregister bluetooth discovery finished recieved", iae);
			}
			receiversRegistered = false;

			notifyScanFinished();
		}
	};

	/*
	 *  M E T H O D S
	 */

	private BluetoothManipulator() {
	}

	/*
	 * This function has to be run from Android Application, Activity or Service
	 * to obtain Context Object.
	 * It has to be run before startScan.
	 */
	public static void initiate(Context con) {
		// Calling initiate again moves the ACL receiver to the new context. The scan flag is reset
		// because it describes registrations on the current context only.
		if (context != null) {
			try {
				context.unregisterReceiver(aclDisconnectedReceiver);
			} catch (IllegalArgumentException iae) {
				DiceLogger.warn(logTag, "Unregister acl disconnected reciever", iae);
			}
		}
		context = con;
		receiversRegistered = false; // none on this context yet
		con.registerReceiver(aclDisconnectedReceiver, aclDisconnectedFilter);
	}

	/**
	 * Copy-on-write: notify loops iterate whichever set was current when they began, so a listener
	 * may register or unregister from inside a callback without a ConcurrentModificationException.
	 * A listener that is already present is not added twice.
	 */
	public static void registerDiceScanningListener(DiceScanningListener l) {
		synchronized (lock) {
			if (listeners.contains(l) == false) {
				HashSet<DiceScanningListener> newListeners = (HashSet<DiceScanningListener>)listeners.clone();
				newListeners.add(l);
				listeners = newListeners;
			}
		}
	}

	/**
	 * Removing a listener that is not present still swaps in an equal copy, with no other effect.
	 */
	public static void unregisterDiceScanningListener(DiceScanningListener l) {
		synchronized (lock) {
			HashSet<DiceScanningListener> newListeners = (HashSet<DiceScanningListener>)listeners.clone();
			newListeners.remove(l);
			listeners = newListeners;
		}
	}

	private static void notifyScanStarted() {
		for (DiceScanningListener l : listeners) {
			l.onScanStarted();
		}
	}

	private static void notifyScanFinished() {
		for (DiceScanningListener l : listeners) {
			l.onScanFinished();
		}
	}

	private static void notifyNewDie(Die d) {
		for (DiceScanningListener l : listeners) {
			l.onNewDie(d);
		}
	}

	/**
	 * This notifies onScanFinished itself, even when no scan was running. If cancelDiscovery
	 * throws, the exception is rethrown and listeners are not notified.
	 */
	public static void cancelScan() {
		if (bluetoothAdapter == null)
			DiceLogger.debug(logTag, "Bluetooth adapter is null :( quiting...");
		else {
			DiceLogger.debug(logTag, "cancelScan() - cancelling dice scan");
	    		android.util.Log.d("RESP", "pre cancelDiscovery");
			try
			{
		bluetoothAdapter.cancelDiscovery();
			}
			catch (RuntimeException re)
			{
	    		android.util.Log.d("RESP", "exc cancelDiscovery");
			throw re;

			}
	    		android.util.Log.d("RESP", "post cancelDiscovery");

	    		notifyScanFinished();
	    		android.util.Log.d("RESP", "post scan finished");
		}
	}

	/**
	 * Finds new Dice in close range.
	 * Returns success of scan initiation.
	 *
	 * Will cause scan in the BluetoothAdapter and
	 * notify listeners with onScanStarted(),
	 * onNewDie(),
	 * onScanFinished()
	 */
	public static boolean startScan() throws IllegalStateException {
		// Checked first, so calling this before initiate() always throws, even without an adapter.
		if (context == null) {
			throw new IllegalStateException("Object not properly initialised. Context is null.");
		}
		boolean success = false;

		DiceLogger.debug(logTag, "startScan() - initiating scan");

		// If the BT adapter does not exists
		if (bluetoothAdapter == null) {
			DiceLogger.debug(logTag, "Bluetooth adapter is null :( quiting...");
		}
		else if (!bluetoothAdapter.isEnabled()) {
			DiceLogger.debug(logTag, "Bluetooth adapter is not connected :( quiting...");
		}
		else {

			// Any discovery still running is cancelled first. Its finished broadcast is then
			// ignored because discoveryStarted is false. seenAddresses is cleared so that every
			// scan reports each die again.
			bluetoothAdapter.cancelDiscovery();
			seenAddresses.clear();
			discoveryStarted = false;

			DiceLogger.debug(logTag, "registering receivers");
			// Receivers stay registered while an earlier scan's finished broadcast is pending, so
			// they are only added when none are present.
			if (!receiversRegistered) {
				context.registerReceiver(discoveryStartedReceiver, discoveryStartedFilter);
				context.registerReceiver(deviceFoundReceiver, deviceFoundFilter);
				context.registerReceiver(discoveryFinishedReceiver, discoveryFinishedFilter);
				receiversRegistered = true;
			}

			// When this returns false, no started, found or finished events arrive for this call.
			success = bluetoothAdapter.startDiscovery();
			if (!success) {
				// no discovery: no finished broadcast will unregister the receivers
				context.unregisterReceiver(discoveryStartedReceiver);
				context.unregisterReceiver(deviceFoundReceiver);
				context.unregisterReceiver(discoveryFinishedReceiver);
				receiversRegistered = false;
			}

			DiceLogger.debug(logTag, "startScan(), device scan started? " + success);
		}

		return success;
	}

	/**
	 * Only bonded devices whose name starts with Dice+ are returned, at most one per address. RSSI
	 * is unknown here, so each die gets the placeholder.
	 */
	static Set<Die> loadBondedDice() {

		bondedAddresses.clear();
		dice.clear();

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
			if (!isDiceDevice(device)) {
				// non-dice device, check next
				continue;
			}

			// device already in set, no need to duplicate.
			if (bondedAddresses.contains(device.getAddress())) {
				continue;
			}

			bondedAddresses.add(device.getAddress());
			dice.add(new Die(device, rssi_placeholder));
		}
		return dice;
	}

	/**
	 * Short.MIN_VALUE stands for an RSSI that was not measured.
	 */
	private static final short rssi_placeholder = Short.MIN_VALUE;

	private static boolean isDiceDevice(BluetoothDevice btDevice) {
		return hasDiceName(btDevice);
	}

	/**
	 * Checks whether the found device is a dice device.
	 *
	 * @return Dice object that was constructed and which has not been
	 * found earlier in this discovery session.
	 * If the device was already found or is not a die it returns null.
	 *
	 */
	private static Die processFoundDevice(BluetoothDevice device,
			boolean isInSession, short rssi) {

		DiceLogger.debug(logTag, "processBTDevice(..), looking at " + device.getAddress());

		Die die = null;
		boolean hasName = hasDiceName(device);

		if (hasName) {
			DiceLogger.debug(logTag, "processBTDevice(..), device with good name: "
					+ device.getName());

			die = createDieIfNew(device, rssi);

		} else if (hasName == false) {
			DiceLogger.verbose(logTag, "Found uninterresting device: " + device.getName());
		}

		return die;

	}

	/**
	 * Found dice have a name beginning with "Dice+" string.
	 */
	private static boolean hasDiceName(BluetoothDevice device) {
		// A null name, which the adapter gives when the name is not yet known, never counts as a
		// die.
		String deviceName = device.getName();
		if (deviceName != null) {

			// The prefix match ignores case, so "dice+01" and "DICE+ab" both match.
			String uppercaseDeviceName = deviceName.toUpperCase();
			String uppercaseDicePrefix = "Dice+".toUpperCase();

			if (uppercaseDeviceName.startsWith(uppercaseDicePrefix)) {
				return true;
			}
		}
		return false;
	}

	private static Die createDieIfNew(BluetoothDevice device, short rssi) {
		Die createdDie = null;

		// Duplicates are tracked per scan only; startScan() clears this set.
		if (!seenAddresses.contains(device.getAddress())) {
			DiceLogger.info(logTag, "dieDeviceFound(..), Found a new dice! MAC: "
					+ device.getAddress());
			seenAddresses.add(device.getAddress());

			createdDie = new Die(device, rssi);
		} else {
			DiceLogger.info(logTag, "dieDeviceFound(..), die " + device.getAddress() + " already seen");
		}

		return createdDie;
	}

	static Context getContext() {
		return context;
	}
}
