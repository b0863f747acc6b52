/*
 * Sends one packet to a die on its own thread. run() wraps the die's output stream in a
 * SlipOutputStream and writes the packet once, with no retry. Another thread learns the result by
 * polling isSending() and isSent().
 */
package app.dice.bluetooth;

import java.io.IOException;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceLogger;

class PacketSender extends DieThread {

	private static final String TAG = PacketSender.class.getSimpleName();

	private Packet packet;
	/**
	 * Becomes true only after the write returns without IOException, and stays false on any
	 * failure.
	 */
	private boolean sent = false;
	private boolean sending = false;
	

	PacketSender(Die die, Packet packet) {
		super(die, DieThread.createThreadName(TAG, die));
		this.packet = packet;
		this.sent = false;
		this.sending = false;
	}

	private void sendPacket() {
		SlipOutputStream writer;
		try {
			// A new writer is made for each packet; if getting the stream throws, writer stays
			// null and nothing is sent.
			writer = new SlipOutputStream(die.getOutputStream());
		} catch (Exception e1) {
			DiceLogger.debug(TAG, "Failed to establish connection to dice "
					+ die.getAddress(), e1);
			sent = false;
			writer = null;
		}
		if (writer == null) {
			DiceLogger
					.warning(TAG,
							String.format(
									"Cannot send packet to dice %s due to null Packet writer.",
									die.getAddress()));
			sent = false;
		} else {
			DiceLogger.debug(TAG, String.format("Sending packet to die %s",
					die.getAddress()));
			try {
				sending = true;
				writer.sendPacket(packet);
				DiceLogger.debug(TAG, "Packet sent ok.");
				sent = true;
			} catch (IOException e) {
				DiceLogger.debug(TAG,
						"Failed to send packet to " + die.getAddress(), e);
				sending = false;
				return;
			}
			sending = false;
			DiceLogger.debug(TAG,
					"Packet has been sent to die " + die.getAddress());
		}
	}

	@Override
	public void run() {
		sendPacket();
	}
	
	/*
	 * Returns true if this thread is sending a packet.
	 */
	boolean isSending() {
		return sending;
	}

	/*
	 * Returns true if a packet has been sent.
	 */
	boolean isSent() {
		return sent;
	}

}
