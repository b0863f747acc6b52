package app.dice.bluetooth;

import java.util.concurrent.LinkedBlockingQueue;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceLogger;

/**
 * Shared state for per-die senders: a packet queue, the current sender thread, and its timeout
 * timer.
 */
abstract class PacketSenderBase extends DieThread implements TimeoutListener {

	protected final static long POLL_INTERVAL_MS = 40L;
	protected static String TAG = PacketSenderBase.class.getSimpleName();
	/**
	 * Static, so every constructor call overwrites the timeout for all senders, including ones
	 * already running.
	 */
	private static long timeoutMillis = 700L;
	protected PacketSender sender;
	protected SimpleTimer timer;
	protected Packet packet;
	protected boolean running;
	protected LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
	protected String queuedMessage;
	protected String sendingMessage;
	protected String sentMessage;
	protected String startMessage;
	protected String addMessage;

	/**
	 * @param die
	 *            Die to which this thread is associated.
	 * @param timeout
	 *            Time, milliseconds, to wait on a sending to.
	 */
	protected PacketSenderBase(Die die, long timeout) {
		
		super(die, DieThread.createThreadName(TAG, die));
		PacketSenderBase.timeoutMillis = timeout;

		this.queuedMessage = threadName + "Got a packet from the queue.";
		this.sendingMessage = threadName + "sending in progress... sleeping...";
		this.sentMessage = threadName + "Packet has been sent.";
		this.startMessage = threadName
				+ " "
				+ "startSendingPacket(..), starting sending packet to die "
				+ die.getAddress();
		this.addMessage = threadName
				+ " "
				+ "addPacketToSend(..), adding a packet to send to die "
				+ die.getAddress();
	}

	/*
	 * Adds a packet to send to the packet queue.
	 * @param packet Packet to enqueue.
	 */
	public synchronized void enqueuePacket(Packet packet) {
		DiceLogger.debug(TAG, addMessage);
		queue.add(packet);
	}

	/**
	 * Returns true if sending thread is alive.
	 */
	protected boolean isSenderAlive() {
		return this.sender != null && this.sender.isAlive();
	}
	
	/* (non-Javadoc)
	 * @see app.dice.bluetooth.DieThread#interrupt()
	 */
	@Override
	public synchronized void interrupt() {
		if(running){
			DiceLogger.debug(TAG, threadName + " " + "interrupt().");
			if (timer != null) {
				if (!timer.isInterrupted()) {
					timer.interrupt();
					timer = null;
				}
			}
			if (sender != null) {
				if (!sender.isInterrupted()) {
					sender.interrupt();
					sender = null;
				}
			}
			running = false;
			super.interrupt();
		}

	}

	/*
	 * Starts sending a packet on a separate thread. Sets timer to stop the
	 * sending after some time.
	 */
	protected synchronized void startSending(Packet packet) {
		DiceLogger.debug(TAG, startMessage);
		this.packet = packet;
		// The timer is started before the sender, so the timeout also covers the sender thread's
		// startup.
		timer = new SimpleTimer(timeoutMillis, this);
		if (timer != null) {
			timer.start();
		}
		sender = new PacketSender(die, this.packet);
		if (sender != null) {
			sender.start();
		}
	}

	@Override
	public abstract void onTimeout();

}
