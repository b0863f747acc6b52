package us.nortera.android.sdk;

import java.io.IOException;

import app.dice.bluetooth.Packet;
import app.dice.bluetooth.PacketReceiver;
import app.dice.bluetooth.QueuedPacketSender;

/**
 * Owns one die's receiver and sender threads.
 */
class DieControlUnit {

	private static final String TAG = DieControlUnit.class.getSimpleName();

	private final Die die;
	private final PacketReceiver receiver;
	private final QueuedPacketSender sender;

	@SuppressWarnings("deprecation")
	DieControlUnit(Die die) {
		this.die = die;
		receiver = new PacketReceiver(die, DiceController.getPayloadDecoders());
		// The timeout comes from the deprecated LEGACY_TIMEOUT_MS, hence the suppression.
		sender = new QueuedPacketSender(die, DiceController.LEGACY_TIMEOUT_MS);
	}

	/**
	 * Starts receiving and sending; the die's socket is connected by now.
	 */
	void beginAuthentication() {
		// The receiver is started first, so it is running before the first packet goes out.
		receiver.start();
		sender.start();
	}

	void receive(Packet packet) {
		DiceController.parseReceivedPacket(die, packet);
	}

	void send(Packet packet) {
		sender.enqueuePacket(packet);
	}

	/**
	 * Stops both threads and closes the die's socket.
	 */
	@SuppressWarnings("deprecation")
	void close() {
		receiver.interrupt();
		sender.interrupt();
		// The socket may be null if connecting never got that far; a failed close is only logged.
		if (die.getSocket() != null) {
			try {
				die.getSocket().close();
			} catch (IOException e) {
				DiceLogger.warn(TAG, "Failed to close the socket of die " + die.getAddress(), e);
			}
		}
	}
}
