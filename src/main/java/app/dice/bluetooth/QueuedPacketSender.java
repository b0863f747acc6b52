/*
 * Sends queued packets to a die one at a time. run() sleeps in steps of POLL_INTERVAL_MS while a
 * PacketSender thread is alive. Once it has ended, run() stops that sender's timer, logs the
 * result and waits for the next packet, which startSending hands to a new PacketSender together
 * with a new SimpleTimer. When the timer fires, onTimeout interrupts a sender that has not
 * finished, so the loop can move on. The sender and timer fields are shared with onTimeout and are
 * changed under this object's lock.
 */
package app.dice.bluetooth;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceLogger;

public class QueuedPacketSender extends PacketSenderBase {
	
	protected final static String TAG2 = QueuedPacketSender.class.getSimpleName();
	
	/**
	 * @param die Die to which this thread is associated.
	 * @param timeout Time, milliseconds, to wait on a sending to. 
	 */
	public QueuedPacketSender(Die die, long timeout) {
				super(die, timeout);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		running = true;
		boolean senderAlive = false;
		while (running) {
			try {
				synchronized (this) {
					senderAlive = isSenderAlive();
				}
				if (senderAlive) {
					DiceLogger.debug(TAG2, this.sendingMessage);
					// While a sender thread is alive, the loop only sleeps and then checks again.
					Thread.sleep(POLL_INTERVAL_MS);
				} else {
					synchronized (this) {
					if (this.sender != null) {
							DiceLogger.debug(
									TAG2,
									threadName
											+ " "
											+ "completed sending the packet? "
											+ this.sender.isSent()
											+ ", is sending thread alive? "
											+ this.sender.isAlive());
							// The sender has ended, so its timer is no longer needed.
							if (timer != null) {
								timer.interrupt();
								timer = null;
							}
							if (this.sender.isSent()) {
								DiceLogger.debug(TAG2, this.sentMessage);
							} else {
								DiceLogger.warning(TAG2,
										"Error in sending a packet to die "
												+ die.getAddress());
							}
							this.sender = null;
						}
					}
					// Blocks until a packet is queued; interrupting this thread while it waits
					// makes take() throw InterruptedException, which ends the loop.
					Packet nextPacket = queue.take();
					if (nextPacket != null) {
						DiceLogger.debug(TAG2, this.queuedMessage);
						startSending(nextPacket);
					}
				}
			} catch (InterruptedException e) {
				DiceLogger.debug(TAG2, "Interrupted thread for die "+die.getAddress(), e);
				running = false;
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see app.dice.bluetooth.PacketSenderBase#onTimeout()
	 */
	@Override
	public synchronized void onTimeout() {
		DiceLogger.debug(TAG2, "onTimeout(), sending packet to die "
				+ die.getAddress() + " has timed out");
		// Acts only if the sender is still running and has not sent. It then interrupts and clears
		// both the sender and its timer, and run() sees no live sender and takes the next packet.
		if (this.isSenderAlive()) {
			if (sender.isSent()) {
				DiceLogger
						.debug(TAG2,
								"onTimeout(), timeouting, but the packet has been sent");

			} else {
				DiceLogger.debug(TAG2,
						"onTimeout(), there is an active sending thread, interrupting!");
				if (timer != null) {
					timer.interrupt();
					timer = null;
				}
				if (sender != null) {
					sender.interrupt();
					sender = null;
				}

			} // else clause - sending not completed
		} else {
			DiceLogger.debug(TAG2, "onTimeout(), there is no active sending thread.");
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Two senders are equal when their dies share an address, whatever packets are queued.
		boolean result = false;
		if (o != null && o instanceof QueuedPacketSender) {
			QueuedPacketSender other = (QueuedPacketSender) o;
			if (this.die != null && other.die != null) {
				if (this.die.getAddress().equals(other.die.getAddress())) {
					result = true;
				}
			}
		}
		return result;
	}
}
