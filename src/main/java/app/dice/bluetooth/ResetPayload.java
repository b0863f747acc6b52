package app.dice.bluetooth;

/**
 * Storage operation 0x01, reset: no payload.
 */
public class ResetPayload extends Packet {
}
