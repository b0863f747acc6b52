package app.dice.bluetooth;

import java.io.IOException;
import java.util.Map;

import us.nortera.android.sdk.ConnectionNotifier;
import us.nortera.android.sdk.ConnectionRegistry;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceLogger;

/**
 * A background thread task that tries to obtain a packet sent by a dice.
 * 
 * 
 */
public class PacketReceiver extends DieThread {

	private static final String TAG = PacketReceiver.class.getSimpleName();

	/**
	 * Reader of the packet.
	 */
	private PacketReader reader = null;

	/**
	 * Flag that indicates whether or not the thread is running.
	 */
	private boolean running = true;

	private Die die;
	private Map<Byte, PacketHandler<?>> handlers;

	/**
	 * Guards the reader field, because interrupt() closes and nulls it from another thread while
	 * run() is reading.
	 */
	private Object lock = new Object();

	public PacketReceiver(Die die, Map<Byte, PacketHandler<?>> handlers) {
		super(die, DieThread.createThreadName(TAG, die));
		this.die = die;
		this.handlers = handlers;
	}

	@Override
	public void run() {
		DiceLogger.debug(TAG, "started thread for die " + die.getAddress());
		try {
			synchronized (lock) {
				this.reader = new PacketReader(die.getInputStream());
			}
		} catch (Exception e1) {
			DiceLogger.debug(TAG,
					"Failed to establish connection to die " + die.getAddress(),
					e1);
			// Failure is reported here once; the loop is not entered.
			ConnectionRegistry.onReceiveFailed( die );
			ConnectionNotifier.onReceiveFailed( die );
			return;
		}
		while (running) {
			PacketReader r;
			synchronized (lock) {
				r = this.reader;
			}
			if (r == null) {
				DiceLogger
						.warning(TAG,
								String.format(
										"Cannot receive packet from die %s due to null Packet reader.",
										die.getAddress()));
				ConnectionRegistry.onReceiveFailed( die );
				ConnectionNotifier.onReceiveFailed( die );
				break;
			} else {
				DiceLogger.debug(TAG, String.format(
						"Attempting to receive a packet from die %s",
						die.getAddress()));
				Packet recp = null;
				try {
					recp = r.readPacket(die, handlers);
				} catch (IOException e) {
					DiceLogger.debug(TAG,
							"Failed to receive packet from "
									+ die.getAddress(), e);
					ConnectionRegistry.onReceiveFailed( die );
					ConnectionNotifier.onReceiveFailed( die );
					break;
				}
				// A null result, at the end of the stream or for a one-byte frame, ends the
				// receiver and is reported as a failure.
				if (recp == null) {
					DiceLogger.debug(TAG, "There was no packet from dice "
							+ die.getAddress());
					ConnectionRegistry.onReceiveFailed( die );
					ConnectionNotifier.onReceiveFailed( die );
					break;
				} else {
					DiceLogger.debug(TAG,
							"Received packet from dice " + die.getAddress());
					DiceController.addReceivedPacket(die, recp);
				}
			}
		}
	}

	/**
	 * Closing the reader unblocks a pending readPacket, which then ends with an IOException or a
	 * null reader.
	 */
	@Override
	public void interrupt() {
		if (running) {
			DiceLogger.debug(TAG, threadName + "interrupt()");
			synchronized (lock) {
				if (reader != null) {
					try {
						reader.close();
						reader = null;
					} catch (IOException e) {
						DiceLogger.debug(TAG, threadName + "at interrupt, ", e);
					}
				}
			}
			running = false;
			super.interrupt();
		}

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o != null && o instanceof PacketReceiver){
			PacketReceiver other = (PacketReceiver)o;
			if(this.die != null && other.die != null){
				if(this.die.getAddress().equals(other.die.getAddress())){
					result = true;
				}
			}
	
		}
		return result;
	}
}
