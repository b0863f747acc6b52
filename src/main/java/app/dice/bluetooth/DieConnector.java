/*
 * Opens an RFCOMM link to one die on a worker thread and reports the outcome to a
 * ConnectionListener. The constructor registers a receiver for pairing-cancel broadcasts and
 * checks once, by reflection, for an insecure socket method. run() then makes up to three attempts
 * through connectToDie, each of which rebuilds the device and creates a socket with
 * createSocketForMethod. The worker thread, the timer callback onTimeout and the broadcast
 * receiver share the connected, timedOut, keepTrying and notified flags and the socket; cancel(),
 * called from any of them, stops further attempts and closes an unconnected socket. run() ends by
 * calling finish(), which unregisters the receiver, stops the timer and posts the notification.
 */
package app.dice.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceLogger;

/**
 * Connects to one die on its own thread, trying up to three times, and reports exactly one outcome
 * to the listener, either onDieConnected or onConnectFailed.
 */
public class DieConnector extends DieThread implements TimeoutListener {

	private static final String TAG = DieConnector.class.getSimpleName();
	/**
	 * Used both to build the filter and to check the action again in onReceive.
	 */
	private static final String PAIRING_CANCEL_ACTION = "android.bluetooth.device.action.PAIRING_CANCEL";
	private static final IntentFilter PAIRING_CANCEL_FILTER = new IntentFilter(
			PAIRING_CANCEL_ACTION);

	private ConnectionListener listener;
	private BluetoothSocket socket = null;
	private SimpleTimer timer;
	private Context context;
	/**
	 * Set true only after socket.connect() returns; once it is true, cancel() leaves the socket
	 * open and run() makes no further attempts.
	 */
	private boolean connected = false;
	/**
	 * Set by onTimeout before it cancels, so postNotification reports failure even if a connect
	 * completes afterwards.
	 */
	private boolean timedOut = false;
	/**
	 * True while run() is making attempts; the pairing-cancel receiver acts only while it is set.
	 */
	private boolean connecting = false;
	private boolean insecureSupported;
	/**
	 * Read and set under postNotification's lock; once it is true, no further listener call is
	 * made.
	 */
	private boolean notified;
	/**
	 * Cleared by cancel() or by an interrupted first attempt, which skips the remaining attempts.
	 */
	private boolean keepTrying;
	/**
	 * These three codes are only compared in createSocketForMethod, to choose how the socket is
	 * built.
	 */
	private final short METHOD_INSECURE = 1;
	private final short METHOD_PRIMARY = 2;
	private final short METHOD_ALTERNATIVE = 666;
	/**
	 * The last exception from connectToDie, passed to onConnectFailed. It is reset before each
	 * retry and on success, so it stays null when a failed attempt never got a socket to connect.
	 */
	private Exception failure;

	private final BroadcastReceiver pairingCancelReceiver;

	{
		pairingCancelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DiceLogger.info(TAG,
						"Receiver got action: " + intent.getAction());
				if (PAIRING_CANCEL_ACTION.equals(intent.getAction())) {
					BluetoothDevice dev = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Matching by address keeps a pairing cancel for another device from aborting
					// this connection.
					if (!connected && connecting
							&& die.getAddress().equals(dev.getAddress())) {
						DiceLogger.info(TAG, "Cancelling connection to: "
								+ dev.getAddress());
						cancel();
					}
				}
			}
		};

	}

	public DieConnector(Die die, ConnectionListener listener, Context context) {
		super(die, DieThread.createThreadName(TAG, die));
		this.listener = listener;
		this.context = context;
		// finish(), reached at the end of run(), is the only place where this receiver is
		// unregistered.
		this.context.registerReceiver(pairingCancelReceiver,
				PAIRING_CANCEL_FILTER);
		// Checked once here; the result decides the socket type for all three attempts.
		insecureSupported = canCreateInsecureSocket();
		notified = false;
		keepTrying = true;
		failure = null;
	}

	/*
	 * ( non-Javadoc )
	 * 
	 * @see app.dice.bluetooth.DieThread#run()
	 */
	@Override
	public void run() {
		try {
			connecting = true;
			// First attempt: the insecure socket if it is supported, otherwise the secure
			// service-record socket.
			if (insecureSupported) {
				connectToDie(METHOD_INSECURE);

			} else {
				connectToDie(METHOD_PRIMARY);
			}
		} catch (InterruptedException e) {
			DiceLogger.debug(
					TAG,
					"InterruptedException at run/connectToDie, die: "
							+ die.getAddress(), e);
			closeSocket();
			// Clearing keepTrying skips the second and third attempts.
			keepTrying = false;
		}
		// Retries only if not connected, not cancelled and not timed out. Clearing failure keeps
		// this attempt's exception from being reported when the next attempt fails without
		// throwing.
		if (!connected && keepTrying && !timedOut) {
			failure = null;
			DiceLogger
					.debug(TAG, "run(), failed to connect once. Trying again...");
			try {
				if (insecureSupported) {
					connectToDie(METHOD_INSECURE);
				} else {
					// Without insecure support the attempts run primary, alternative, alternative;
					// with it, all three use the insecure socket.
					connectToDie(METHOD_ALTERNATIVE);
				}
			} catch (InterruptedException e) {
				DiceLogger.debug(TAG,
						"InterruptedException at run/connectToDie, second attempt, die: "
								+ die.getAddress(), e);
				closeSocket();
			}
		}
		// The third and last attempt runs under the same conditions as the second.
		if (!connected && keepTrying && !timedOut) {
			failure = null;
			try {
				DiceLogger
						.debug(TAG,
								"run(), failed to connect second time. Trying a third method");
				if (insecureSupported) {
					connectToDie(METHOD_INSECURE);
				} else {
					connectToDie(METHOD_ALTERNATIVE);
				}
			} catch (InterruptedException e) {
				DiceLogger.debug(TAG,
						"InterruptedException at run/connectToDie, third attempt, die: "
								+ die.getAddress(), e);
				closeSocket();
			}
		}

		// A connect that succeeded after a cancel or timeout was already reported as failed, so its
		// socket is closed. finish() has to run even then. postNotification() guards against a
		// second report.
		if (connected && notified) {
			closeSocket();
		}
		// Reached on every path once the attempts are over, so the listener is told of either the
		// success or the final failure.
		finish();
		connecting = false;
	}

	private void finish() {
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that is logged and ignored.
			context.unregisterReceiver(pairingCancelReceiver);
		} catch (IllegalArgumentException e) {
			DiceLogger.debug(TAG, "Unregister pairing canceled reciever", e);
		}
		DiceLogger.debug(TAG, "run/connectToDie (" + die.getAddress()
				+ "), will kill timer.");
		// No attempts remain, so the timer is no longer needed; stopTimer ignores a null or
		// already interrupted timer.
		stopTimer();

		DiceLogger.debug(TAG, "run/connectToDie (" + die.getAddress()
				+ "), will post notification.");
		postNotification();
	}

	/**
	 * Synchronized with the notified flag, so run(), cancel() and onTimeout() together fire the
	 * listener at most once. A timeout counts as failure even if connected is true, and then the
	 * connected socket is closed.
	 */
	private synchronized void postNotification() {
		if (!notified) {
			notified = true;
			DiceLogger.debug(TAG, "postNotification, connected? " + connected
					+ ", timedOut? " + timedOut);
			if (connected && !timedOut) {
				DiceLogger.info(TAG, "postNotification, Connected to die: "
						+ die.getAddress());
				listener.onDieConnected(die);
			} else {
				DiceLogger.info(TAG, "postNotification, Failt to connect to die: "
						+ die.getAddress());
				if (connected) {
					closeSocket();
				}
				// failure may be null here, for example when no socket could be created.
				listener.onConnectFailed(die, failure);
			}
		}
	}

	/**
	 * stopTimer also works when no timer was ever set.
	 */
	public void setTimer(SimpleTimer timer) {
		this.timer = timer;
	}

	/**
	 * Uses the public createRfcommSocketToServiceRecord with the SPP UUID. On IOException or
	 * SecurityException the socket field keeps its earlier value, and that value is returned.
	 */
	private BluetoothSocket createSecureSocket(Die die) {
		try {
			try {
				socket = die.getDevice().createRfcommSocketToServiceRecord(
						BluetoothManipulator.sppUuid);
			} catch (IOException e) {
				DiceLogger.debug(TAG, "Failed to create socket", e);
			}
			die.setSocket(socket);
		} catch (SecurityException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		}
		return socket;
	}

	/**
	 * Calls the device's createRfcommSocket(int) by reflection, which opens a socket on a fixed
	 * channel with no service-record lookup. Any reflection failure is logged, and the socket
	 * field is returned unchanged.
	 */
	private BluetoothSocket createChannelSocket(Die die, int channel) {
		try {
			Method m = die.getDevice().getClass()
					.getMethod("createRfcommSocket", int.class);
			socket = (BluetoothSocket) m.invoke(die.getDevice(), channel);
			die.setSocket(socket);
		} catch (SecurityException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		} catch (NoSuchMethodException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		} catch (IllegalArgumentException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		} catch (IllegalAccessException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		} catch (InvocationTargetException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		}

		return socket;
	}

	/**
	 * Only looks the method up and never invokes it; the result is true when the lookup succeeds.
	 */
	private boolean canCreateInsecureSocket() {
		Method m = null;
		try {
			m = die.getDevice()
					.getClass()
					.getMethod("createInsecureRfcommSocketToServiceRecord",
							UUID.class);
		} catch (SecurityException e) {
			DiceLogger.verbose(TAG, "Failed to create insecure socket: SecurityException");
		} catch (NoSuchMethodException e) {
			DiceLogger.verbose(TAG,
					"Failed to create insecure socket: NoSuchMethodException");
		} catch (IllegalArgumentException e) {
			DiceLogger.verbose(TAG, "Failed to create insecure socket: IllegalArgumentException");
		}
		return !(m == null);
	}

	/**
	 * Invokes createInsecureRfcommSocketToServiceRecord by reflection with the SPP UUID, which
	 * gives a socket that needs no authentication. Any reflection failure is logged, and the
	 * socket field is returned unchanged.
	 */
	private BluetoothSocket createInsecureSocket(Die die, int channel) {
		try {
			Method m = die.getDevice()
					.getClass()
					.getMethod("createInsecureRfcommSocketToServiceRecord",
							UUID.class);
			socket = (BluetoothSocket) m.invoke(die.getDevice(),
					BluetoothManipulator.sppUuid);
			die.setSocket(socket);
		} catch (SecurityException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		} catch (NoSuchMethodException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		} catch (IllegalArgumentException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		} catch (IllegalAccessException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		} catch (InvocationTargetException e) {
			DiceLogger.debug(TAG, "Failed to create socket", e);
		}

		return socket;
	}

	/**
	 * Creates a new instance of device and sets it to the die.
	 */
	private void recreateDevice() {
		DiceLogger.debug(TAG, "recreateDevice() - called");
		// Called before every attempt, so each socket comes from a fresh BluetoothDevice looked up
		// by address on the default adapter.
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(die.getAddress());
		die.setDevice(dev);
	}

	private BluetoothSocket createSocketForMethod(short method) {
		// An unknown method code leaves the socket null, and connectToDie then treats the attempt
		// as failed without throwing.
		BluetoothSocket socket = null;
		switch (method) {
		case METHOD_ALTERNATIVE:
			DiceLogger.verbose(TAG, "Creating socket using alternative method");
			socket = createChannelSocket(die, 1);
			break;
		case METHOD_PRIMARY:
			DiceLogger.verbose(TAG, "Creating socket using primary method");
			socket = createSecureSocket(die);
			break;
		case METHOD_INSECURE:
			DiceLogger.verbose(TAG, "Creating socket for insecure connection");
			socket = createInsecureSocket(die, 1);
			break;
		}
		return socket;
	}

	/**
	 * Returns whether this attempt connected, and sets connected and failure for run() and
	 * postNotification. Any exception from device lookup, socket creation or connect is caught;
	 * the socket is then closed and the exception is stored in failure.
	 */
	private boolean connectToDie(short method) throws InterruptedException {
		boolean result = false;
		DiceLogger.debug(TAG, "connectToDie() - called");

		try {
			// Discovery is stopped first, because an ongoing scan slows an RFCOMM connect.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			recreateDevice();
			socket = createSocketForMethod(method);
			die.setSocket(socket);

			// The check goes through the die, which was given the socket both here and during its
			// creation.
			if (die.getSocket() == null) {
				DiceLogger.verbose(TAG, "There is no socket to connect to");
				result = false;
				connected = false;
				return result;
			} else {
				DiceLogger.debug(TAG, "connectToDie(Die), die :: "
						+ die.getAddress() + " :: created socket.");
				// Blocks until connected or until an exception. cancel() closes the socket, which
				// aborts a connect still in progress.
				socket.connect();
				DiceLogger.debug(TAG, "connectToDie(Die), die :: "
						+ die.getAddress() + " :: connected.");
				connected = true;
				failure = null;
			}
		} catch (Exception e) {
			DiceLogger.debug(TAG, "connectToDie(Die), fail at connect.", e);
			// closeSocket() is synchronized, as cancel() may close the same socket at the same time.
			closeSocket();
			failure = e;
		}
		result = connected;

		return result;
	}

	/**
	 * The field is cleared only when the timer is interrupted here; a timer that was already
	 * interrupted stays referenced but is not touched.
	 */
	private void stopTimer() {
		if (timer != null && !timer.isInterrupted()) {
			DiceLogger.debug(TAG, "Interrupting SimpleTimer.");
			timer.interrupt();
			timer = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see app.dice.bluetooth.TimeoutListener#onTimeout()
	 */
	@Override
	public void onTimeout() {
		DiceLogger.debug(TAG, "onTimeout, connected? " + connected
				+ ", isInterrupted? " + isInterrupted());
		// Set before cancel(), so postNotification, whether reached from cancel or later from
		// finish, reports a failure.
		timedOut = true;
		cancel();
	}

	/*
	 * Stops the timer, closes the socket when not connected and posts the
	 * notification if it has not been posted yet.
	 */
	public void cancel() {
		// Cancels any remaining retries. The socket is closed unless connected, which also aborts
		// an attempt that is still running.
		keepTrying = false;
		stopTimer();
		if (!connected) {
			if (socket != null) {
				closeSocket();
			}
		}
		// The flag is read here without the lock; postNotification checks it again under its lock.
		if (!notified){
			postNotification();
		}
		connecting = false;
	}

	/**
	 * Closes both streams and then the socket, and clears the field and the die's socket. A
	 * failure while closing a stream is logged and does not stop the socket close; if
	 * socket.close() throws, both references are kept.
	 */
	private synchronized void closeSocket() {
		if (socket == null) {
			DiceLogger.debug(TAG, "Socket is null.");
		} else {
			try {
				DiceLogger.debug(TAG, "Will close socket.");
				if (socket != null) {
					try {
						socket.getInputStream().close();
					} catch (Exception e1) {
						DiceLogger.debug(TAG, "failed to close input stream.");
					}
					try {
						socket.getOutputStream().close();
					} catch (Exception e1) {
						DiceLogger.debug(TAG, "failed to close input stream.");
					}
					socket.close();
				}
				socket = null;
				die.setSocket(null);
				DiceLogger.debug(TAG, "Socket closed and set to null.");
			} catch (IOException e) {
				DiceLogger.debug(TAG, "cancel, failed to cancel connection.");
			}
		}

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Only die addresses are compared; listener, state and socket are ignored, and a null die
		// on either side makes the two unequal.
		boolean result = false;
		if (o != null && o instanceof DieConnector) {
			DieConnector other = (DieConnector) o;
			if (this.die != null && other.die != null) {
				if (this.die.getAddress().equals(other.die.getAddress())) {
					result = true;
				}
			}
		}
		return result;
	}
}
