package us.nortera.android.sdk;

import android.bluetooth.BluetoothDevice;

import app.dice.bluetooth.AccelerometerResponse;
import app.dice.bluetooth.AccelerometerSubscription;
import app.dice.bluetooth.AuthenticationResponse;
import app.dice.bluetooth.BatteryStateResponse;
import app.dice.bluetooth.CapacitiveRawResponse;
import app.dice.bluetooth.CapacitiveResponse;
import app.dice.bluetooth.ChallengeResponse;
import app.dice.bluetooth.ChallengeResultResponse;
import app.dice.bluetooth.ConfigDecoder;
import app.dice.bluetooth.ConnectionListener;
import app.dice.bluetooth.DieCommand;
import app.dice.bluetooth.DieConnector;
import app.dice.bluetooth.DieInfoResponse;
import app.dice.bluetooth.DieResponse;
import app.dice.bluetooth.FaceResponse;
import app.dice.bluetooth.LedStateResponse;
import app.dice.bluetooth.MagnetometerResponse;
import app.dice.bluetooth.MagnetometerSubscription;
import app.dice.bluetooth.MemoryDecoder;
import app.dice.bluetooth.Packet;
import app.dice.bluetooth.PacketFactory;
import app.dice.bluetooth.PacketHandler;
import app.dice.bluetooth.PowerModeResponse;
import app.dice.bluetooth.ProximitySubscription;
import app.dice.bluetooth.RecordDescription;
import app.dice.bluetooth.RecordValue;
import app.dice.bluetooth.ResetPayload;
import app.dice.bluetooth.RollResponse;
import app.dice.bluetooth.SensorDataDecoder;
import app.dice.bluetooth.SensorBlock;
import app.dice.bluetooth.SensorFrame;
import app.dice.bluetooth.SensorSample;
import app.dice.bluetooth.SetModePayload;
import app.dice.bluetooth.SimpleTimer;
import app.dice.bluetooth.SleepResponse;
import app.dice.bluetooth.StatisticsResponse;
import app.dice.bluetooth.StatusDecoder;
import app.dice.bluetooth.StatusRecordParser;
import app.dice.bluetooth.StorageCommand;
import app.dice.bluetooth.StoragePacket;
import app.dice.bluetooth.SubscriptionCommand;
import app.dice.bluetooth.TapResponse;
import app.dice.bluetooth.TemperatureResponse;
import app.dice.bluetooth.TickThread;
import app.dice.bluetooth.TimeoutListener;
import app.dice.bluetooth.OrientationResponse;
import app.dice.bluetooth.OrientationSubscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.DieException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * Holds all controller state in static fields. The private constructor prevents instances, so
 * every method works on the same shared state.
 */
public class DiceController {
    private static final long AUTH_TIMEOUT_MS = 30 * 1000;          //30s timeout for authentication
    private static final long BOND_WAIT_TIMEOUT_MS = 50 * 1000;     //timeout 50s if you need to wait for bonding (before connect) to finish
    private static final long UNBONDED_WAIT_TIMEOUT_MS = 13 * 1000; //timeout 13s if you don't need to wait for bonding (already bonded)
    @Deprecated
    public static final long LEGACY_TIMEOUT_MS = 1600;

    private static final String TAG = DiceController.class.getSimpleName();

    private static int[] developerKey;  //developer key used to answer authentication challenges

    private static Map<Die, DieControlUnit> dieControlUnits = new HashMap<Die, DieControlUnit>();
    private static List<Die> connectedDice = new ArrayList<Die>();
    /**
     * A die is pending from connect until it is authenticated or cleaned up. LinkedHashSet keeps
     * insertion order, so disconnectAllDice processes dice in the order they were connected.
     */
    private static LinkedHashSet<Die> pendingAuthDice = new LinkedHashSet<Die>();
    private static LinkedHashSet<Die> authenticatedDice = new LinkedHashSet<Die>();
    private static TickThread authTimer;
    private static TickThread reconnectTimer;

    // payload decoders keyed by payload type
    private static final Map<Byte, PacketHandler<?>> payloadDecoders = new HashMap<Byte, PacketHandler<?>>();
    // message handlers keyed by message type
    private static final Map<Integer, PacketFactory<?>> messageHandlers = new HashMap<Integer, PacketFactory<?>>();
    // this is just a class which stores connection callbacks of the DieController
    private static final DieConnectionCallbacks connectionCallbacks = new DieConnectionCallbacks();

    /**
     * A value of -1 marks a die whose authentication has finished. Any other value is the time in
     * milliseconds at which the challenge was sent.
     */
    private static Map<Die, Long> authStartTimes = new HashMap<Die, Long>();
    private static final AuthTimeoutTask authTimeoutTask = new AuthTimeoutTask();
    private static SoftwareVersion maxSupportedVersion = new SoftwareVersion(1, 0, 0);

    private DiceController() {
    }

    //Initiate the DieController.
    public static void initiate(int[] developerKey) {
        DiceLogger.info(TAG, "DiceController - creating controller");
        // The key must hold exactly 8 entries. A null key throws NullPointerException here, before
        // any handler is registered.
        if (developerKey.length != 8)
            throw new IllegalArgumentException("Developer key must have 8 bytes.");
        // The caller's array is stored as is, without a copy. Later changes made to it by the
        // caller affect the challenge answers.
        DiceController.developerKey = developerKey;
        putPayloadDecoder((byte)0x02, SensorDataDecoder.DECODER);
        putPayloadDecoder((byte)0x04, ConfigDecoder.DECODER);
        putPayloadDecoder((byte)0x06, MemoryDecoder.DECODER);
        putPayloadDecoder((byte)0x07, StatusDecoder.DECODER);

        putMessageHandler(0x0103, AccelerometerResponse.FACTORY);
        putMessageHandler(0x0204, BatteryStateResponse.FACTORY);
        putMessageHandler(0x0106, CapacitiveRawResponse.FACTORY);
        putMessageHandler(0x0105, CapacitiveResponse.FACTORY);
        putMessageHandler(0x0102, MagnetometerResponse.FACTORY);
        putMessageHandler(0x0101, RollResponse.FACTORY);
        putMessageHandler(0x0108, TapResponse.FACTORY);
        putMessageHandler(0x0109, FaceResponse.FACTORY);
        putMessageHandler(0x0203, PowerModeResponse.FACTORY);
        putMessageHandler(0x0104, TemperatureResponse.FACTORY);
        putMessageHandler(0x0107, OrientationResponse.FACTORY);
        putMessageHandler(0x010B, StatisticsResponse.FACTORY);
        putMessageHandler(0x0201, DieInfoResponse.FACTORY);
        putMessageHandler(0x010A, LedStateResponse.FACTORY);
        putMessageHandler(0x0202, SleepResponse.FACTORY);

        putMessageHandler(0x0205, SetModePayload.FACTORY);   // no subscription here. For config

        putMessageHandler(0x0208, AccelerometerSubscription.FACTORY);
        putMessageHandler(0x0207, MagnetometerSubscription.FACTORY);
        putMessageHandler(0X0209, ProximitySubscription.FACTORY);
        putMessageHandler(0x020A, OrientationSubscription.FACTORY);

        putMessageHandler(0x0301, ChallengeResponse.FACTORY);
        putMessageHandler(0x0302, AuthenticationResponse.FACTORY);
        putMessageHandler(0x0303, ChallengeResultResponse.FACTORY);

        putMessageHandler(0x0206, StoragePacket.FACTORY);           // Storage records

        // The callbacks are registered only after every decoder and handler has been put in place.
        // Calling initiate again re-puts the same keys and registers the callbacks again.
        ConnectionRegistry.register(connectionCallbacks);
    }

    /**
     * Returns null when the value is in range and an exception otherwise, without throwing it.
     * Both bounds are inclusive: with a range of 1 to 30, both 1 and 30 pass.
     */
    private static InvalidArgumentException checkRange(int value, String name, int min, int max) {
        if (value >= min && value <= max) {
            return null;
        } else {
            return new InvalidArgumentException("Argument " + name + ":" + value + " is out of specified range (" + min + "," + max + ")");
        }
    }

    /**
     * Returns null when the condition holds. Callers must test the result and report the exception
     * themselves.
     */
    private static InvalidArgumentException checkCondition(boolean condition, String message) {
        if (!condition) {
            return new InvalidArgumentException(message);
        }
        return null;
    }

    /**
     * Both PayloadDecoders and MessageHandlers are map type structures which
     * return a specific PayloadResponse/MessageResponse objects, inheriting from
     * DieResponse, based on the specified packet header.
     */
    @Deprecated
    static Map<Byte, PacketHandler<?>> getPayloadDecoders() {
        return payloadDecoders;
    }
    @Deprecated
    public static PacketFactory<?> getMessageHandler(int type) {
        // An unregistered type never yields null. A new fallback factory is built on every such
        // call, and it ignores the payload and returns a bare DieResponse.
        PacketFactory<?> packetFactory = messageHandlers.get(type);
        if (packetFactory == null) {
            return new PacketFactory<DieResponse>() {
                @Override
                public DieResponse create() {
                    return new DieResponse();
                }

                @Override
                public DieResponse parse(Die die, byte[] payload) {
                    return create();
                }
            };
        } else {
            return packetFactory;
        }
    }

    /**
     * Adds a packet to the received packets of the die's control unit.
     *
     * @param die Die from wich the packet was received
     * @param packet Packet received
     */
    @Deprecated
    public synchronized static void addReceivedPacket(Die die, Packet packet) {
        // A packet for a die with no control unit is logged and discarded.
        DieControlUnit dieControlUnit = dieControlUnits.get(die);
        if (dieControlUnit == null) {
            DiceLogger.error(TAG, "addReceivedPacket(...), DieControlUnit for die " + die.getAddress() + " is null!");
        } else {
            DiceLogger.info(TAG, "addReceivedPacket(...), added a packet from die " + die.getAddress());
            dieControlUnit.receive(packet);
        }
    }

    /**
     * Sends a packet to the specified die.
     *
     * @param payload  Packet that should be sent to the die
     * @param die Die to which the payload should be sent
     *
     */
    @Deprecated
    public static void sendPacket(Packet payload, Die die) {
        DiceLogger.info(TAG,"sendPacket(...) will send packet to die " + die.getAddress());
        // A die with no control unit, either not yet connected or already cleaned up, causes the
        // packet to be dropped silently.
        DieControlUnit dieControlUnit = dieControlUnits.get(die);
        if (dieControlUnit != null) {
            dieControlUnit.send(payload);
        }
    }

    /**
     * Returns a set of all dice bonded with this device
     * @return Set of <code>Die</code>s
     */
    public static Set<Die> getBondedDice() {
        return BluetoothManipulator.loadBondedDice();
    }

    private synchronized static void putPayloadDecoder(Byte key, PacketHandler<?> value) {
        payloadDecoders.put(key, value);
    }

    private synchronized static void putMessageHandler(int key, PacketFactory<?> value) {
        messageHandlers.put(key, value);
    }

    /**
     * Creates an authentuication response with the specified challenge, using the developer key.
     *
     * @param challenge Challenge that the die sent us for authentication
     * @return AuthenticationPayload object
     */
    @Deprecated
    public synchronized static AuthenticationResponse createAuthResponse(int challenge) {
        DiceLogger.info(TAG, "Authentication challenge response received");
        // The number of values placed in the response equals the length of the cipher's result, at
        // indices 0 through n - 1. initiate must have run first so that the developer key is set.
        int[] challengeResponse = ChallengeCipher.computeChallengeResponse(getDeveloperKey(), challenge);
        AuthenticationResponse response = new AuthenticationResponse();
        int challengeIndex = 0;
        for (int i : challengeResponse) {
            response.setValue(challengeIndex, i);
            challengeIndex++;
        }
        return response;
    }


    /**
     * Returns the developer key.
     * 
     * @return developerKey
     */
    private static int[] getDeveloperKey() {
        return developerKey;
    }

    /**
     * Disconnects all connected dice.
     */
    public synchronized static void disconnectAllDice() {
        DiceLogger.info(TAG, "disconnectAllDice() - called");
        // The loop iterates over a copy, so it.remove only shrinks the copy. Authenticated dice
        // stay in authenticatedDice, because disconnectDie only sends a packet.
        LinkedHashSet<Die> tmpAuthorizedCopy = new LinkedHashSet<Die>(authenticatedDice);
        for (Iterator<Die> it = tmpAuthorizedCopy.iterator(); it.hasNext(); ) {
            Die die = it.next();
            disconnectDie(die);
            it.remove();
        }
        // Pending dice get no disconnect packet. They are torn down locally through cleanupDie,
        // which also removes them from the real sets.
        LinkedHashSet<Die> tmpPendingAuthCopy = new LinkedHashSet<Die>(pendingAuthDice);
        for (Iterator<Die> it = tmpPendingAuthCopy.iterator(); it.hasNext(); ) {
            Die die = it.next();
            cleanupDie(die);
            it.remove();
        }
        // Each cleanupDie call has already removed its die. Clearing the set here still guarantees
        // it is empty before stopAuthTimerIfIdle runs, so the timer is always stopped after this
        // method.
        pendingAuthDice.clear();
        stopAuthTimerIfIdle();
    }

    /**
     * Disconnects a specified die.
     *
     * @param die    The die to disconnect.
     */
    public synchronized static void disconnectDie(Die die) {
        if (die == null) {
            DiceLogger.info(TAG, "disconnectDie(Die), tried to disconnect a null die..");
        } else {
            DieCommand disconnect = new DieCommand(0x0301);
            sendPacket(disconnect, die);
            die.setActive(false);
        }
    }

    /**
     * Disconnects the specified die, WITHOUT sending a disconnect packet
     *
     * @param die die to disconnect
     */
    @Deprecated
    public synchronized static void cleanupDie(Die die) {
        DiceLogger.info(TAG, "disconnectDie(Die), disconnecting die: " + die.getAddress());
        DiceLogger.info(TAG, "disconnectDie(Die), is die " + die.getAddress() + " authenticated? " + authenticatedDice.contains(die));
        DieControlUnit dieControlUnit = dieControlUnits.get(die);
        // The unit is closed before it is removed, so its resources are released while it is still
        // reachable. A die that has no unit skips this step.
        if (dieControlUnit != null) {
            dieControlUnit.close();
            dieControlUnits.remove(die);
        }
        DiceLogger.info(TAG, "disconnectDie(Die), DieControlUnit of: " + die.getAddress() + " has been killed.");
        // The die is removed from every tracking collection, so cleaning up a die twice has no
        // further effect.
        connectedDice.remove(die);
        authenticatedDice.remove(die);
        pendingAuthDice.remove(die);
        stopAuthTimerIfIdle();
        // The die's active flag is cleared only after all the bookkeeping is done.
        die.setActive(false);
    }



    private static void connectToDie(final Die die) {
        // Fails fast, before the die is registered, when the Bluetooth context has not been set.
        if (BluetoothManipulator.getContext() == null) {
            throw new IllegalStateException("Object not properly initialised. Context is null.");
        }
        DiceLogger.info(TAG, "connectToDie(Die), connecting to die " + die.getAddress());
        // The control unit is registered before the connector starts. This way packets and
        // callbacks that arrive during the connection find it in the map.
        DieControlUnit dieControlUnit = new DieControlUnit(die);
        dieControlUnits.put(die, dieControlUnit);

        DieConnector connector = new DieConnector(die, connectionCallbacks, BluetoothManipulator.getContext());
        // A die in state BOND_NONE gets the 50 s timeout. Every other bond state gets the 13 s
        // timeout.
        final long timeout = getBondTimeout(die);
        final SimpleTimer timer = new SimpleTimer(timeout, connector);
        // The timer is attached to the connector before either of them starts.
        connector.setTimer(timer);
        timer.start();
        connector.start();
    }

    private static long getBondTimeout(Die die) {
        return die.getDevice().getBondState() == BluetoothDevice.BOND_NONE ? BOND_WAIT_TIMEOUT_MS : UNBONDED_WAIT_TIMEOUT_MS;
    }

    /**
     * Connects to a die.
     *
     * @param die    The die to connect to.
     */
    public synchronized static void connect(Die die) {
        if(die != null && !pendingAuthDice.contains(die)) {
            // A die that is still pending is being connected already, and the outcome of that
            // connection is reported, so it is not connected a second time.
            if(isDieAuthenticated(die) == false) {
                // The die goes into the pending set and the timer starts before the connection
                // begins. The timeout clock only starts in startAuthentication; until then the die
                // has no start time and cannot time out.
                pendingAuthDice.add(die);
                startAuthTimer();
                connectedDice.add(die);
                connectToDie(die);
            } else {
                DieNotifier.notifyError(die, new InvalidArgumentException("Die is already connected."));
            }
        }
    }

    /**
     * Checks if a die has been authorized or not. A die which is in the pendingAuthDice set
     * is not yet authorized -- authorized dice are in the authenticatedDice set.
     * <p/>
     *
     * @param die The die we want to check
     * @return true if authenticated, false otherwise
     */
    public synchronized static boolean isDieAuthenticated(Die die) {
        return authenticatedDice.contains(die);
    }


    /**
     * Starts the authentication process 
     */
    private static void startAuthentication(Die die) {
        DiceLogger.info(TAG, "authenticateNew(Die), Sending authorization challenge request packet to die " + die.getAddress());
        final DieCommand packet = new DieCommand(0x0301);
        // This builds a DieCommand with the same type as the one disconnectDie sends.
        final DieControlUnit dieControlUnit = dieControlUnits.get(die);

        // If the die was cleaned up before its connected callback arrived, no challenge is sent.
        // Only the timer is allowed to stop.
        if (dieControlUnit != null) {
            dieControlUnit.beginAuthentication();
            // The start time is recorded before the request is sent, so the 30 s timeout covers
            // the whole challenge exchange.
            setAuthStartTime(die, System.currentTimeMillis());
            sendPacket(packet, die);
        } else {
            stopAuthTimerIfIdle();
        }
    }

    /**
     * Sets the authentication start time for a die.
     *
     * @param die a die
     * @param startTime start time in milliseconds, -1 once authentication has finished
     */
    @Deprecated
    public static void setAuthStartTime(Die die, long startTime) {
        // The map has its own lock. This lets this method run without holding the class lock.
        synchronized (authStartTimes) {
            authStartTimes.put(die, startTime);
        }
    }

    private static boolean isAuthTimedOut(Die die) {
        synchronized (authStartTimes) {
            boolean timedOut = false;
            if (authStartTimes.containsKey(die)) {
                final Long startTime = authStartTimes.get(die);
                final Long now = System.currentTimeMillis();
                // A start time of -1 means authentication has finished, so such a die never times
                // out. A die with no entry at all also reports false, because timedOut keeps its
                // initial value.
                if (startTime == -1) { //startTime == -1 means authentication has finished
                    timedOut = false;
                } else if (now - startTime > AUTH_TIMEOUT_MS) {
                    timedOut = true;
                }
            }
            return timedOut;
        }
    }

    @Deprecated
    public static synchronized void clearAuthStartTime(Die die) {
        synchronized (authStartTimes) {
            authStartTimes.remove(die);
        }
    }

    private static synchronized void checkAuthTimeouts() {
        // Removing through the iterator first keeps it valid: the later cleanupDie call tries to
        // remove the same die from pendingAuthDice, finds it already gone, and so leaves the set
        // unchanged while the loop is still running.
        for (Iterator<Die> it = pendingAuthDice.iterator(); it.hasNext(); ) {
            final Die die = it.next();
            if (isAuthTimedOut(die)) {
                DiceLogger.warning(TAG, "Failed to authenticate die " + die.getAddress() + ", connection timed out..");
                it.remove();
                // The die leaves the connected list and gets a finished marker before its control
                // unit is closed. The error is reported last.
                abortConnection(die);
                cleanupDie(die);
                DieNotifier.notifyError(die, new AuthenticationException("Authentication procedure timed out."));
            }
        }
        stopAuthTimerIfIdle();
    }

    private static synchronized void startAuthTimer() {
        // At most one timer thread exists at a time. Further connects while it is running reuse
        // it.
        if (authTimer == null) {
            authTimer = new TickThread(50, authTimeoutTask, 100);
            authTimer.start();
        }
    }

    @Deprecated
    public static synchronized void stopAuthTimerIfIdle() {
        boolean pendingDiceZero = pendingAuthDice.isEmpty();
        // The timer is interrupted only once no die is pending. The field is then set to null so
        // that the next startAuthTimer creates a fresh thread; an interrupted thread is never
        // reused.
        if (authTimer != null && !authTimer.isInterrupted() && pendingDiceZero) {
            authTimer.interrupt();
            authTimer = null;
        }
    }

    /**
     * Marks the die as authenticated
     *
     * @param die
     */
    @Deprecated
    public static synchronized void markDieAsAuthenticated(Die die) {
        // Removing the entry and then storing -1 leaves a finished marker, so isAuthTimedOut
        // reports false for this die from now on.
        clearAuthStartTime(die); //remove the value
        setAuthStartTime(die, -1); // -1 marks authentication as finished
        if (!authenticatedDice.contains(die)) {
            DiceLogger.info(TAG, "markDieAsAuthenticated, adding die: " + die.getAddress());
            authenticatedDice.add(die);
        } else {
            DiceLogger.error(TAG, "markDieAsAuthenticated, die: " + die.getAddress() + " already authenticated! !");
        }
        pendingAuthDice.remove(die);
        stopAuthTimerIfIdle();
    }

    @Deprecated
    public static synchronized void abortConnection(Die die) {
        // As in markDieAsAuthenticated, the die ends up with a -1 marker, so later timeout checks
        // report false for it.
        clearAuthStartTime(die);
        setAuthStartTime(die, -1);
        pendingAuthDice.remove(die);
        stopAuthTimerIfIdle();
        connectedDice.remove(die);
    }

    /**
     * Get statistics from a die
     */
    public static void getDiceStatistics(Die die) {
        sendPacket(new DieCommand(0x10B), die);
    }

    /**
     * Puts a die into sleep mode.
     *
     * @param die
     */
    public static void sleep(Die die) {
        DiceLogger.info(TAG, "doSleep(Die), adding die 'sleep' packet " + die.getAddress() + " to the queue");
        sendPacket(new StorageCommand(0x0202, new SleepResponse()), die);
    }


    /**
     * Resets the persistent storage of a die.
     *
     * @param die
     */
    public static void resetPStorage(Die die) {
        sendPacket(new StorageCommand(0x0206, new StoragePacket(0x01, new ResetPayload())), die);
    }


    /**
     * Initializes communication with the Persistent Storage of the Die
     * <p>
     * This should be performed to be able to read, write and subscribe to persistent storage records.
     *
     * @param die
     */
    public static void initializePStorageCommunication(Die die) {
        sendPacket(new StorageCommand(0x0206, new StoragePacket(0x03, new RecordDescription(0))), die);
    }


    /**
     * Reads the value of a specified persistent storage record.
     * <p>
     * The value written to the die storage can be read only if it is readable.
     * If not, a die notification will be dispatched (onError(...)).
     * The value to be read is specified by its id in the Persistent Storage.
     *
     * @param die    Die from which the value is read
     * @param handle  Id of the record to be read
     */
    public static void readPStorageValue(Die die, int handle) {
        // Handles must lie between 0 and size - 1 inclusive. With no record descriptions loaded,
        // the upper bound is -1, so every handle is rejected, including 0.
        InvalidArgumentException err = checkRange(handle, "handle", 0, die.valueDescriptions.size() - 1);
        if (err != null) {
            DieNotifier.notifyMemoryError(die, err);
        } else {
            // The record's readable flag is checked only after the handle range check has passed,
            // so get(handle) cannot go out of bounds.
            err = checkCondition(die.valueDescriptions.get(handle).isReadable(), "Record " + handle + " is not readable");
            if (err != null) {
                DieNotifier.notifyMemoryError(die, err);
            } else {
                sendPacket(new StorageCommand(0x0206, new StoragePacket(0x05, new RecordValue(handle))), die);
            }
        }
    }

    /**
     * Writes an integer <code>value</code> to the specified persistent
     * storage <code>handle</code> of the die.
     * <p>
     * Write can be performed only to writable records.
     * The range of the value must be between the upper and lower limits predefined in the storage records.
     * If the value is out of the bounds or if the value cannot be written, because the specified record is only readable then a die notification will be sent to indicate the same.
     *
     * @param die    The die to which we write the value
     * @param handle The handle (id) of the persistent storage record
     * @param value  The value which we wish to write to the die
     */

    public static void writePStorageValue(Die die, int handle, int value) {
        InvalidArgumentException err = checkRange(handle, "handle", 0, die.valueDescriptions.size() - 1);
        if (err != null) {
            DieNotifier.notifyMemoryError(die, err);
        } else {
            err = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
            if (err != null) {
                DieNotifier.notifyMemoryError(die, err);
            } else {
                // A record without a maximum skips this check. The limit is inclusive: with a
                // maximum of 100, a value of 100 is written and 101 is rejected.
                err = checkCondition(!die.valueDescriptions.get(handle).hasMaxValue() || die.valueDescriptions.get(handle).getMaxValue() >= value , "Value exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
                if (err != null) {
                    DieNotifier.notifyMemoryError(die, err);
                } else {
                    // A record without a minimum skips this check. The lower limit is inclusive,
                    // just like the upper one.
                    err = checkCondition(!die.valueDescriptions.get(handle).hasMinValue() || die.valueDescriptions.get(handle).getMinValue() <= value , "Value exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
                    if (err != null) {
                        DieNotifier.notifyMemoryError(die, err);
                    } else {
                        sendPacket(new StorageCommand(0x0206, new StoragePacket(0x0007, new StatusRecordParser(handle, new IntegerValue(value)))), die);
                    }
                }
            }
        }
    }

    /**
     * Writes a <code>Vector3</code> object containing x, y and z values to
     * the specified persistent storage <code>handle</code> of the die.
     * <p>
     * Write can be performed only to writable records.
     * The range of the values must be between the upper and lower limits predefined in the storage records.
     * If the values are out of the bounds or if the values cannot be written, because the specified record is only readable then a die notification will be sent to indicate the same.
     *
     * @param die    The die to which we write the values
     * @param handle The handle (id) of the persistent storage record
     * @param x  The x value which we wish to write to the die
     * @param y  The y value which we wish to write to the die
     * @param z  The z value which we wish to write to the die
     */
    public static void writePStorageValue(Die die, int handle, int x, int y, int z) {
        InvalidArgumentException err = checkRange(handle, "handle", 0, die.valueDescriptions.size() - 1);
        if (err != null) {
            DieNotifier.notifyMemoryError(die, err);
        } else {
            err = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
            if (err != null) {
                DieNotifier.notifyMemoryError(die, err);
            } else {
                // All three components are checked against the record's single pair of limits.
                // Upper limits are checked before lower ones, x before y before z, and only the
                // first failure is reported.
                err = checkCondition(!die.valueDescriptions.get(handle).hasMaxValue() || die.valueDescriptions.get(handle).getMaxValue() >= x , "Value x exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
                if (err != null) {
                    DieNotifier.notifyMemoryError(die, err);
                } else {
                    err = checkCondition(!die.valueDescriptions.get(handle).hasMaxValue() || die.valueDescriptions.get(handle).getMaxValue() >= y , "Value y exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
                    if (err != null) {
                        DieNotifier.notifyMemoryError(die, err);
                    } else {
                        err = checkCondition(!die.valueDescriptions.get(handle).hasMaxValue() || die.valueDescriptions.get(handle).getMaxValue() >= z , "Value z exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
                        if (err != null) {
                            DieNotifier.notifyMemoryError(die, err);
                        } else {
                            err = checkCondition(!die.valueDescriptions.get(handle).hasMinValue() || die.valueDescriptions.get(handle).getMinValue() <= x , "Value x exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
                            if (err != null) {
                                DieNotifier.notifyMemoryError(die, err);
                            } else {
                                err = checkCondition(!die.valueDescriptions.get(handle).hasMinValue() || die.valueDescriptions.get(handle).getMinValue() <= y , "Value y exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
                                if (err != null) {
                                    DieNotifier.notifyMemoryError(die, err);
                                } else {
                                    err = checkCondition(!die.valueDescriptions.get(handle).hasMinValue() || die.valueDescriptions.get(handle).getMinValue() <= z , "Value z exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
                                    if (err != null) {
                                        DieNotifier.notifyMemoryError(die, err);
                                    } else {
                                        sendPacket(new StorageCommand(0x0206, new StoragePacket(0x0007, new StatusRecordParser(handle, new Vector3Value(new Vector3(x, y, z))))), die);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes an string <code>value</code> to the specified persistent
     * storage <code>handle</code> of the die.
     * <p>
     * Write can be performed only to writable records.
     * If the value is null or if the value cannot be written, because the specified record is only readable then a die notification will be sent to indicate the same.
     *
     * @param die    The die to which we write the value
     * @param handle The handle (id) of the persistent storage record
     * @param value  The string value which we wish to write to the die
     */
    public static void writePStorageValue(Die die, int handle, String value) {
        InvalidArgumentException err = checkRange(handle, "handle", 0, die.valueDescriptions.size() - 1);
        if (err != null) {
            DieNotifier.notifyMemoryError(die, err);
        } else {
            err = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
            if (err != null) {
                DieNotifier.notifyMemoryError(die, err);
            } else {
                // String records have no range check. Only a null value is rejected here.
                err = checkCondition(value != null, "Value cannot be null");
                if (err != null) {
                    DieNotifier.notifyMemoryError(die, err);
                } else {
                    sendPacket(new StorageCommand(0x0206, new StoragePacket(0x0007, new StatusRecordParser(handle, new String32Value(value)))), die);
                }
            }
        }
    }


    /**
     * Sets the mode of the specified die.
     * Please see the <code>Constants.DieMode</code>
     *
     * @param die  The die which we set to a different mode
     * @param mode Requested mode
     */
    public static void setMode(Die die, Constants.DieMode mode) {
        DiceLogger.info(TAG, "doSetMode(Die), adding die 'setmode' packet " + die.getAddress() + " to the queue");
        // Only these two modes are accepted. Any other mode is reported through notifyModeError
        // and nothing is sent.
        InvalidArgumentException err = checkCondition(mode == Constants.DieMode.DIE_MODE_NO_ROLL_ANIMATIONS || mode == Constants.DieMode.DIE_MODE_NORMAL, "Invalid mode");
        if (err != null) {
            DieNotifier.notifyModeError(die, err);
        } else {
            sendPacket(new StorageCommand(0x0205, new SetModePayload(mode.index())), die);
        }
    }


    /**
     * Queries and subscribes to Battery State events.
     *
     * @param die The die to which we send the argument
     * @see <code>DiceResponseListener</code>
     * @see <code>unsubscribeBatteryState(Die die)</code>
     */
    public static void subscribeBatteryState(Die die) {
        DiceLogger.info(TAG, "unsubscribeToBatteryRawEvents(Die), adding die 'BatteryEvents RAW events' packet " + die.getAddress() + " to the queue");
        // The first packet queries the current battery state and the second subscribes to later
        // changes, so the caller receives a value without waiting for a change.
        sendPacket(new DieCommand(0x204), die);
        sendPacket(new SubscriptionCommand(0x204, true), die);
    }

    /**
     * Unsubscribes to Battery State events.
     *
     * @param die The die to which we send the argument
     * @see <code>DiceResponseListener</code>
     */
    public static void unsubscribeBatteryState(Die die) {
        DiceLogger.info(TAG, "unsubscribeToBatteryRawEvents(Die), adding die 'unsubscribe RAW BatteryEvents' packet " + die.getAddress() + " to the queue");
        sendPacket(new SubscriptionCommand(0x204, false), die);
    }


    /**
     * Subscribes to face change events.
     *
     * @param die The die to which we send the argument
     * @see <code>DiceResponseListener</code>
     * @see <code>unsubscribeFaceReadouts(Die die)</code>
     */
    public static void subscribeFaceReadouts(Die die) {
        DiceLogger.info(TAG, "subscribeFaceChange(Die), adding die 'face change events' packet " + die.getAddress() + " to the queue");
        // Queries the current face first, then subscribes to face changes.
        sendPacket(new DieCommand(0x109), die);
        sendPacket(new SubscriptionCommand(0x109, true), die);
    }

    /**
     * Unsubscribe to face change events.
     *
     * @param die The die to which we send the argument
     * @see <code>DiceResponseListener</code>
     */
    public static void unsubscribeFaceReadouts(Die die) {
        DiceLogger.info(TAG, "unsubscribeFaceChange(Die), adding die 'face change events' packet " + die.getAddress() + " to the queue");
        sendPacket(new SubscriptionCommand(0x109, false), die);
    }
    
    /**
     * Subscribe to tap events.
     *
     * @param die The die to which we send the argument
     * @see <code>DiceResponseListener</code>
     * @see <code>unsubscribeTapReadouts(Die die)</code>
     */
    public static void subscribeTapReadouts(Die die) {
    	DiceLogger.info(TAG, "subscribeTaps(Die), adding die 'tap events' packet " + die.getAddress() + " to the queue");
        sendPacket(new SubscriptionCommand(0x108, true), die);
    }

    /**
     * Unsubscribe to tap events.
     *
     * @param die The die to which we send the argument
     * @see <code>DiceResponseListener</code>
     */
    public static void unsubscribeTapReadouts(Die die) {
    	DiceLogger.info(TAG, "unsubscribeTaps(Die), adding die 'tap events' packet " + die.getAddress() + " to the queue");
        sendPacket(new SubscriptionCommand(0x108, false), die);
    }


    /**
     * Subscribe to magnetometer events.
     *
     * @param die The die to which we send the argument
     * @param freq Specifies measure frequency (Hz)
     * @param type Filter type bit mask
     * @see <code>DiceResponseListener</code>
     * @see <code>unsubscribeMagnetometerReadouts(Die die)</code>
     */
    public static void subscribeMagnetometerReadouts(Die die, int freq, int type) {
        // The frequency must be between 1 and 30 Hz inclusive.
        InvalidArgumentException err = checkRange(freq, "freq", 1, 30);
        if (err != null) {
            DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_MAGNETOMETER, err);
        } else {
            // At least one of bits 0 and 1 must be set. For example, a type of 4 is rejected here,
            // although the accelerometer accepts it.
            err = checkCondition((type & Constants.MagnetometerReadoutType.MAGNETOMETER_READOUT_RAW) != 0 || (type & Constants.MagnetometerReadoutType.MAGNETOMETER_READOUT_LOW_PASS) != 0, "Invalid filter type");
            if (err != null) {
                DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_MAGNETOMETER, err);
            } else {
                sendPacket(new StorageCommand(0x0207, new MagnetometerSubscription(freq, type)), die);
            }
        }
    }

    /**
     * Subscribe to magnetometer events with default frequency and filter type.
     *
     * @param die The die to which we send the argument
     * @see <code>DiceResponseListener</code>
     * @see <code>unsubscribeMagnetometerReadouts(Die die)</code>
     */
    public static void subscribeMagnetometerReadouts(Die die) {
        // The defaults are 10 Hz and filter type 1.
        subscribeMagnetometerReadouts(die, 10, 1);
    }

    /**
     * Unsubscribe to magnetometer events.
     *
     * @param die The die to which we send the argument
     * @see <code>DiceResponseListener</code>
     */
    public static void unsubscribeMagnetometerReadouts(Die die) {
        DiceLogger.info(TAG, "unsubscribeFromMagnetometerEvents(Die), adding die 'unsubscribe magnetometer' packet " + die.getAddress() + " to the queue");
        sendPacket(new SubscriptionCommand(0x102, false), die);      
    }


    /**
     * Subscribes to proximity events with a specified frequency.
     *
     * @param die
     * @param freq Specifies measure frequency (Hz)
     * @see <code>DiceResponseListener</code>
     * @see <code>unsubscribeProximityReadouts(Die die)</code>
     */
    public static void subscribeProximityReadouts(Die die, int freq) {
        // The frequency must be between 1 and 10 Hz inclusive.
        InvalidArgumentException err = checkRange(freq, "freq", 1, 10);
        if (err != null) {
            DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_CAPACITIVE, err);
        } else {
            sendPacket(new StorageCommand(0x0209, new ProximitySubscription(freq)), die);
        }
    }

    /**
     * Subscribes to proximity events.
     * This method uses default value of 5 Hz.
     *
     * @param die
     * @see <code>DiceResponseListener</code>
     * @see <code>unsubscribeProximityReadouts(Die die)</code>
     */
    public static void subscribeProximityReadouts(Die die) {
        subscribeProximityReadouts(die, 5);
    }


    /**
     * Unsubscribes from proximity (capacitive raw) events.
     *
     * @param die
     * @see <code>DiceResponseListener</code>
     * @see <code>subscribeProximityReadouts(Die die, int freq)</code>
     */
    public static void unsubscribeProximityReadouts(Die die) {
        DiceLogger.info(TAG, "unsubscribeFromCapacitiveRawEvents(Die), adding die 'unsubscribe CapacitiveRaw' packet " + die.getAddress() + " to the queue");
        sendPacket(new SubscriptionCommand(0x106, false), die);
    }


    /**
     * Queries and subscribes to touch (capacitive) events.
     *
     * @param die
     * @see <code>DiceResponseListener</code>
     * @see <code>unsubscribeTouchReadouts(Die die)</code>
     */
    public static void subscribeTouchReadouts(Die die) {
        DiceLogger.info(TAG, "subscribeToCapacitiveEvents(Die), adding die 'Capacitive events' packet " + die.getAddress() + " to the queue");
        // Queries the current touch state first, then subscribes.
        sendPacket(new DieCommand(0x105), die);
        sendPacket(new SubscriptionCommand(0x105, true), die);
    }

    /**
     * Unsubscribes from touch (capacitive) events.
     *
     * @param die
     * @see <code>DiceResponseListener</code>
     * @see <code>subscribeTouchReadouts(Die die)</code>
     */
    public static void unsubscribeTouchReadouts(Die die) {
        DiceLogger.info(TAG, "unsubscribeFromCapacitiveEvents(Die), adding die 'unsubscribe Capacitive' packet " + die.getAddress() + " to the queue");
        sendPacket(new SubscriptionCommand(0x105, false), die);
    }

    /**
     * Subscribes to LedData events
     *
     * @param die
     * @see <code>DiceResponseListener</code>
     * Starts listening for the led data frames which are sent by the die.
     */
    public static void subscribeLedState(Die die) {
        DiceLogger.info(TAG, "subscribeToLedEvents(Die), subscribing to 'led animation events' from die " + die.getAddress());
        sendPacket(new SubscriptionCommand(0x10A, true), die);
    }

    /**
     * Unsubscribes from LedData events
     *
     * @param die
     * @see <code>DiceResponseListener</code>
     */
    public static void unsubscribeLedState(Die die) {
        DiceLogger.info(TAG, "unsubscribeFromLedEvents(Die), unsubscribing from 'led animation events' from die " + die.getAddress());
        sendPacket(new SubscriptionCommand(0x10A, false), die);
    }


    /**
     * Power state of the die.
     * <p>
     * Initial query and subscription for 'power mode' events.
     *
     * @param die
     */
    public static void subscribePowerMode(Die die) {
        // Queries the current power mode first, then subscribes.
        sendPacket(new DieCommand(0x0203), die);
        sendPacket(new SubscriptionCommand(0x0203, true), die);
    }

    /**
     * Unsubscribes the 'power mode' events
     *
     * @param die
     */
    public static void unsubscribePowerMode(Die die) {
        sendPacket(new SubscriptionCommand(0x0203, false), die);
    }

    /**
     * Subscribes to orientation events with a specified frequency.
     * 
     * @param die The die from which we want subscribe for events.
     * @param freq Specifies measure frequency (Hz)
     */
    public static void subscribeOrientationReadouts(Die die, int freq) {
        // The frequency must be between 1 and 20 Hz inclusive.
        InvalidArgumentException err = checkRange(freq, "freq", 1, 20);
        if (err != null) {
            DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_ORIENTATION, err);
        } else {
            sendPacket(new StorageCommand(0x020A, new OrientationSubscription(freq)), die);
        }
    }

    /**
     * Subscribes to orientation events with default frequency.
     * This method uses default value of 10 Hz.
     * 
     * @param die The die from which we wish to get orientation events.
     */
    public static void subscribeOrientationReadouts(Die die) {
        subscribeOrientationReadouts(die, 10);
    }


    public static void unsubscribeOrientationReadouts(Die die) {
        sendPacket(new SubscriptionCommand(0x0107, false), die);
    }

    public static void subscribeTemperatureReadouts(Die die) {
        // Queries the current temperature first, then subscribes.
        sendPacket(new DieCommand(0x104), die);
        sendPacket(new SubscriptionCommand(0x104, true), die);
    }

    public static void unsubscribeTemperatureReadouts(Die die) {
        sendPacket(new SubscriptionCommand(0x104, false), die);
    }


    /**
     * Subscribe to accelerometer events with default frequency (10 Hz) and filter type.
     *
     * @param die
     */
    public static void subscribeAccelerometerReadouts(Die die) {
        subscribeAccelerometerReadouts(die, 10, 1);
    }

    /**
     * Subscribe to accelerometer events with a specified frequency and
     * filter type.
     * <p>
     * Sends a change acceleration readout frequency packet to dies.
     *
     * @param die
     * @param freq  Measure frequency in Hz
     * @param type  Filtering type
     */
    public static void subscribeAccelerometerReadouts(Die die, int freq, int type) {
        // The frequency must be between 1 and 60 Hz inclusive.
        InvalidArgumentException err = checkRange(freq, "freq", 1, 60);
        if (err != null) {
            DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_ACCELEROMETER, err);
        } else {
            // At least one of bits 0, 1 and 2 must be set. For example, 8 is rejected, while 5
            // passes.
            err = checkCondition((type & Constants.AccelerometerReadoutType.ACCELEROMETER_READOUT_RAW) != 0
                    || (type & Constants.AccelerometerReadoutType.ACCELEROMETER_READOUT_LOW_PASS) != 0
                    || (type & Constants.AccelerometerReadoutType.ACCELEROMETER_READOUT_HIGH_PASS) != 0, "Invalid filter type");
            if (err != null) {
                DieNotifier.notifySourceError(die, Constants.DataSource.DATA_SOURCE_ACCELEROMETER, err);
            } else {
                sendPacket(new StorageCommand(0x0208, new AccelerometerSubscription(freq, type)), die);
            }
        }                 
    }

    /**
     * Unsubscribes from accelerometer events.
     *
     * @param die The die we want to unsubscribe from
     * @see <code>DiceResponseListener</code>
     */
    public static void unsubscribeAccelerometerReadouts(Die die) {
        DiceLogger.info(TAG, "unsubscribeFromAccelerometerEvents(Die), adding die 'accelerometer readout' packet " + die.getAddress() + " to the queue");
        sendPacket(new SubscriptionCommand(0x103, false), die);
    }


    /**
     * Subscribe to roll events.
     *
     * @param die The die we want to subscribe to
     */
     public static void subscribeRolls(Die die){
         DiceLogger.info(TAG, "subscribeToRollEvents(Die), adding die 'roll' packet " + die.getAddress() + " to the queue");
         sendPacket(new SubscriptionCommand(0x101, true), die);
     }

     /**
     * Unsubscribe to roll events.
     *
     * @param die The die we want to unsubscribe from
     */
     public static void unsubscribeRolls(Die die){
         DiceLogger.info(TAG, "unsubscribeFromRollEvents(Die), adding die 'unsubscribe roll' packet " + die.getAddress() + " to the queue");
         sendPacket(new SubscriptionCommand(0x101, false), die);
     }



    /**
     * Starts blinking single-colored diodes.
     *
     * @param die The die with led diodes that should blink
     * @param ledMask Specifies which diodes should blink.
     *                          Binary encoded (numbers 0..6)
     *                          Turn diode 0 and 1 on with 00000011
     * @param ledPriority Priority of the animation. Used for adding priorities to the animations.
     *                    If the priority of an animation is lower then that of the current animation, then it will not be processed.
     * @param r Value of red diode ranging from 0 to 255
     * @param g Value of green diode ranging from 0 to 255
     * @param b Value of blue diode ranging from 0 to 255
     * @param ledOnPeriod Time period during which the diode is turned on in milliseconds
     * @param ledCyclePeriod Time period during which the diod is turned on and then off in milliseconds
     * @param blinkNumber Number of repetitions of the blink
     */
    public static void runBlinkAnimation(Die die,
                                         int ledMask,
                                         int ledPriority,
                                         int r,
                                         int g,
                                         int b,
                                         int ledOnPeriod,
                                         int ledCyclePeriod,
                                         int blinkNumber) {
        DieException err = null;
        // getAnimFps returns null until the die is fully initialized. The check must run before
        // the frame arithmetic below, which would unbox a null value and throw.
        if (die.getAnimFps() == null) {
            err = new DieException("Die is not yet fully initialized");
        }
        if (err != null) {
            DieNotifier.notifyAnimationError(die, err);
        } else {
            InvalidArgumentException ierr = checkRange(ledPriority, "priority", 0, 255);
            if (ierr != null) {
                DieNotifier.notifyAnimationError(die, ierr);
            } else {
                ierr = checkRange(r, "r", 0, 255);
                if (ierr != null) {
                    DieNotifier.notifyAnimationError(die, ierr);
                } else {
                    ierr = checkRange(g, "g", 0, 255);
                    if (ierr != null) {
                        DieNotifier.notifyAnimationError(die, ierr);
                    } else {
                        ierr = checkRange(b, "b", 0, 255);
                        if (ierr != null) {
                            DieNotifier.notifyAnimationError(die, ierr);
                        } else {
                            // The periods must fit the range 0 to 65535, and the counts and colour
                            // values must fit 0 to 255.
                            ierr = checkRange(ledOnPeriod, "ledOnPeriod", 0, 65535);
                            if (ierr != null) {
                                DieNotifier.notifyAnimationError(die, ierr);
                            } else {
                                ierr = checkRange(ledCyclePeriod, "ledCyclePeriod", 0, 65535);
                                if (ierr != null) {
                                    DieNotifier.notifyAnimationError(die, ierr);
                                } else {
                                    ierr = checkRange(blinkNumber, "blinkNumber", 0, 255);
                                    if (ierr != null) {
                                        DieNotifier.notifyAnimationError(die, ierr);
                                    } else {
                                        DiceLogger.info(TAG, "runBlinkAnimation(...), adding die 'runBlinkAnimation' packet " + die.getAddress() + " to the queue");

                                        // step durations are converted from milliseconds to animation frames
                                        LedStateResponse payLoad = new LedStateResponse(new SensorFrame(87174,
                                                ledPriority,
                                                blinkNumber,
                                                new SensorBlock[] {
                                                        new SensorBlock(
                                                                ledMask,
                                                                new SensorSample[] {new SensorSample(0x0001, r, g, b, die.getAnimFps() * ledOnPeriod / 1000), //step 0
                                                                        new SensorSample(0x0002, 0, 0, 0, (ledCyclePeriod - ledOnPeriod) * die.getAnimFps() / 1000)})  // step 1
                                                }));

                                        sendPacket(new StorageCommand(0x010A, payLoad), die);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Starts fading single-colored diodes in and out.
     *
     * @param die The die with diodes that are fading
     * @param ledMask Specifies which diodes should blink.
     *                          Binary encoded (numbers 0..6)
     *                          Turn diode 0 and 1 on with 00000011
     * @param ledPriority Priority of the animation. Used for adding priorities to the animations.
     *                    If the priority of an animation is lower then that of the current animation, then it will not be processed.
     * @param r Value of red diode ranging from 0 to 255
     * @param g Value of green diode ranging from 0 to 255
     * @param b Value of blue diode ranging from 0 to 255
     * @param fadeInOutTime Time used in fading the diodes in and out
     * @param pauseTime Time used for pausing between fading diodes in and out
     */
    public static void runFadeAnimation(Die die,
                                        int ledMask,
                                        int ledPriority,
                                        int r,
                                        int g,
                                        int b,
                                        int fadeInOutTime,
                                        int pauseTime) {
        // Delegates with a blinkNumber of 1.
        runFadeAnimation(die, ledMask, ledPriority, r, g, b, fadeInOutTime, pauseTime,1);
    }
    /**
     * Starts fading single-colored diodes in and out.
     *
     * @param die The die with diodes that are fading
     * @param ledMask Specifies which diodes should blink.
     *                          Binary encoded (numbers 0..6)
     *                          Turn diode 0 and 1 on with 00000011
     * @param ledPriority Priority of the animation. Used for adding priorities to the animations.
     *                    If the priority of an animation is lower then that of the current animation, then it will not be processed.
     * @param r Value of red diode ranging from 0 to 255
     * @param g Value of green diode ranging from 0 to 255
     * @param b Value of blue diode ranging from 0 to 255
     * @param fadeInOutTime Time used in fading the diodes in and out
     * @param pauseTime Time used for pausing between fading diodes in and out
     * @param blinkNumber Number of repetitions of the blink
     */
    public static void runFadeAnimation(Die die,
                                        int ledMask,
                                        int ledPriority,
                                        int r,
                                        int g,
                                        int b,
                                        int fadeInOutTime,
                                        int pauseTime,
                                        int blinkNumber) {
    	DieException err = null;
        // The same initialization guard as in runBlinkAnimation; it must run before getAnimFps is
        // unboxed in the duration arithmetic.
        if (die.getAnimFps() == null) {
            err = new DieException("Die is not yet fully initialized");
        }
    	if(err != null) {
            DieNotifier.notifyAnimationError(die, err);
        } else {
            InvalidArgumentException ierr = checkRange(ledPriority, "priority", 0, 255);
            if (ierr != null) {
                DieNotifier.notifyAnimationError(die, ierr);
            } else {
                ierr = checkRange(r, "r", 0, 255);
                if (ierr != null) {
                    DieNotifier.notifyAnimationError(die, ierr);
                } else {
                    ierr = checkRange(g, "g", 0, 255);
                    if (ierr != null) {
                        DieNotifier.notifyAnimationError(die, ierr);
                    } else {
                        ierr = checkRange(b, "b", 0, 255);
                        if (ierr != null) {
                            DieNotifier.notifyAnimationError(die, ierr);
                        } else {
                            ierr = checkRange(fadeInOutTime, "fadeInOutTime", 0, 65535);
                            if (ierr != null) {
                                DieNotifier.notifyAnimationError(die, ierr);
                            } else {
                                ierr = checkRange(pauseTime, "pauseTime", 0, 65535);
                                if (ierr != null) {
                                    DieNotifier.notifyAnimationError(die, ierr);
                                } else {
                                    DiceLogger.info(TAG, "runFadeAnimation(...), adding die 'runFadeAnimation' packet " + die.getAddress() + " to the queue");

                                    LedStateResponse payLoad = new LedStateResponse(new SensorFrame(7403,
                                            ledPriority,
                                            blinkNumber,
                                            new SensorBlock[] {
                                                    new SensorBlock(
                                                            ledMask,
                                                            new SensorSample[] {new SensorSample(0x0005, r, g, b, die.getAnimFps() * fadeInOutTime / 1000), //step 0
                                                                    new SensorSample(0x0000, r, g, b, die.getAnimFps() * pauseTime / 1000),     // step 1
                                                                    new SensorSample(0x0006, 0, 0, 0, die.getAnimFps() * fadeInOutTime / 1000)
                                                            })  // step 2
                                                    }));

                                    sendPacket(new StorageCommand(0x010A, payLoad), die);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs one of the standard animations.
     *
     * @param die The die with diodes that are going to be running the animation
     * @param ledMask Specifies which diodes should blink.
     *                          Binary encoded (numbers 0..6)
     *                          Turn diode 0 and 1 on with 00000011
     * @param ledPriority Priority of the animation. Used for adding priorities to the animations.
     *                    If the priority of an animation is lower then that of the current animation, then it will not be processed.
     * @param n Identifies the standard animation
     */
    public static void runStandardAnimation(Die die,
                                            int ledMask,
                                            int ledPriority,
                                            Constants.LedAnimationType n) {
        InvalidArgumentException err = checkRange(ledPriority, "priority", 0, 255);
        if (err != null) {
            DieNotifier.notifyAnimationError(die, err);
        } else {
            // Only these three animation types are accepted. Any other value is reported through
            // notifyAnimationError and nothing is sent.
            err = checkCondition(n == Constants.LedAnimationType.ANIMATION_CLEAR
                    || n == Constants.LedAnimationType.ANIMATION_ROLL_OK
                    || n == Constants.LedAnimationType.ANIMATION_ROLL_FAILED, "Invalid animation number");
            if (err != null) {
                DieNotifier.notifyAnimationError(die, err);
            } else {
                DiceLogger.info(TAG, "runStandardAnimation(...), adding die 'runStandardAnimation' packet " + die.getAddress() + " to the queue");

                LedStateResponse payLoad;
                // The standard animations use fixed durations that are not scaled by the die's
                // frame rate. Because of this they do not need getAnimFps and have no
                // initialization check.
                if (n == Constants.LedAnimationType.ANIMATION_ROLL_OK) {
                    payLoad = new LedStateResponse(new SensorFrame(707704,
                            ledPriority,
                            1,
                            new SensorBlock[] { new SensorBlock(
                                    ledMask,
                                    new SensorSample[] { new SensorSample(0x0005, 0, 255, 0, 10),
                                            new SensorSample(0x0000, 0, 255, 0, 230),
                                            new SensorSample(0x0006, 0, 0, 0, 10) })}));
                } else if (n == Constants.LedAnimationType.ANIMATION_ROLL_FAILED) {
                    payLoad = new LedStateResponse(new SensorFrame(70777417,
                            ledPriority,
                            1,
                            new SensorBlock[] { new SensorBlock(
                                    ledMask,
                                    new SensorSample[] { new SensorSample(0x0005, 255, 0, 0, 10),
                                            new SensorSample(0x0000, 255, 0, 0, 200),
                                            new SensorSample(0x0006, 0, 0, 0, 10) })}));
                } else {
                    payLoad = new LedStateResponse(new SensorFrame(67347,
                            ledPriority,
                            1,
                            new SensorBlock[] { new SensorBlock(
                                    ledMask,
                                    new SensorSample[] { new SensorSample(0x0003, 0, 0, 0, 1) })}));
                }
                sendPacket(new StorageCommand(0x010A, payLoad), die);
            }
        }
    }


    private synchronized static void removePendingDie(Die die) {
        pendingAuthDice.remove(die);
        stopAuthTimerIfIdle();
    }

    static void parseReceivedPacket(final Die die, final Packet packet) {
        DiceLogger.info(TAG, "parseReceivedPacket from: " +die.getAddress());
        // Every packet is handled on its own new thread. Packets from the same die can therefore
        // be handled concurrently and in any order.
        final PacketParserThread packetParser = new PacketParserThread(die, packet);
        packetParser.start();
    }

    /**
     * Registers a DiceConnectionListener callback to receive events
     * when the system's connection state changes.
     *
     * @param listener the connection listener to add
     * @see <code>DiceConnectionListener</code>
     */
    public static void registerDiceConnectionListener(DiceConnectionListener listener) {
        DieNotifier.addListener(listener);
    }

    /**
     * Unregister a previously registered connection listener.
     *
     * @param listener the connection listener to remove
     */
    public static void unregisterDiceConnectionListener(DiceConnectionListener listener) {
        DieNotifier.removeListener(listener);
    }

    /**
     * Registers a DiceResponseListener callback to receive events from dice
     *
     * @param listener the response listener to add
     * @see <code>DiceResponseListener</code>
     */
    public static void registerDiceResponseListener(DiceResponseListener listener) {
        DieNotifier.addListener(listener);
    }

    /**
     * Unregister a previously registered response listener.
     *
     * @param listener the response listener to remove
     */
    public static void unregisterDiceResponseListener(DiceResponseListener listener) {
        DieNotifier.removeListener(listener);
    }


    private static class DieConnectionCallbacks implements ConnectionListener, DieEventListener {

        @Override
        public void onDieError(Die die, Exception exception) {
            // Errors reported for a die are handled exactly like a failed connection.
            connectionCallbacks.onConnectFailed(die, exception);
        }

        @Override
        public void onDieDisconnected(Die die) {
            connectionCallbacks.onConnectionLost(die);
        }

        @Override
        public synchronized void onDieConnected(Die die) {
            DiceLogger.debug(TAG, "onDieConnected(Die), connected to die " + die.getAddress());
            startAuthentication(die);
        }

        /**
         * The start time is cleared, local state is torn down, and only then is the listener told
         * about the failure.
         */
        public synchronized void onConnectFailed(Die die, Exception exception) {
            DiceLogger.warning(TAG, "Failed to connect to die " + die.getAddress());
            clearAuthStartTime(die);
            cleanupDie(die);
            DieNotifier.notifyError(die, exception);
            removePendingDie(die);
        }

        @Override
        public void onConnectionLost(Die die) {
            DiceLogger.warning(TAG, "Connection Lost to die " + die.getAddress());
            // A lost connection cleans up without notifying the listeners of an error.
            clearAuthStartTime(die);
            cleanupDie(die);
            removePendingDie(die);
        }
    }

    static class PacketParserThread extends Thread {
        private final String threadName = TAG + "." + PacketParserThread.class.getSimpleName();
        Die die;
        Packet packet;
        PacketParserThread(Die die, Packet packet) {
            this.die = die;
            this.packet = packet;
        }
        @Override
        public void run() {
            packet.handle(die);
        }
    }

    /**
     * Called on each tick of authTimer. It expires pending dice whose authentication has run
     * longer than AUTH_TIMEOUT_MS.
     */
    private static class AuthTimeoutTask implements TimeoutListener {

        AuthTimeoutTask() {
        }

        @Override
        public synchronized void onAuthTick() {
            checkAuthTimeouts();
        }
    }

    /**
     * Returns the shared instance, so any change made to it is seen by every caller.
     */
    public static SoftwareVersion getMaxSupportedMajorSoftwareVersion() {
        return maxSupportedVersion;
    }

}
