/*
 * Frames each payload as a SLIP packet and hands the framed bytes to the wrapped stream in a
 * single write. write wraps the data in 0xC0 delimiters, turns each 0xC0 into 0xDB 0xDC and each
 * 0xDB into 0xDB 0xDD. sendPacket writes the whole backing array of the packet's buffer, then
 * flushes.
 */
package app.dice.bluetooth;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceLogger;

public class SlipOutputStream extends FilterOutputStream {
    private static final String TAG = SlipOutputStream.class.getSimpleName();

    public SlipOutputStream(OutputStream out) {
        super(out);
    }

    public void sendPacket(Packet packet) throws IOException {
        byte[] data = packet.getBuffer().array();
        write(data);
        flush();
    }

    @Override
    public void write(byte[] data) throws IOException {
        // The full frame is built here before anything is written. If the framed form passes 1024
        // bytes, put throws BufferOverflowException and nothing reaches the stream.
        ByteBuffer buffer = ByteBuffer.allocate(1024);

        buffer.put((byte) 0xC0); // Send 0xC0 on the beginning
        // Adjust buffer for SLIP if needed
        for (byte aData : data) {
            // Java bytes are signed, so the mask is needed for 0xC0 to match its case rather than
            // being read as -64. For example, {0x01, 0xC0, 0x02} becomes C0 01 DB DC 02 C0.
            switch (aData & 0xFF) {
                case 0xC0:
                    buffer.put((byte) 0xDB);
                    buffer.put((byte) 0xDC);
                    DiceLogger.debug(TAG, "[Buffer]: detected SLIP END (0xC0), escaping using 0xDB 0xDC ");
                    break;
                case 0xDB:
                    buffer.put((byte) 0xDB);
                    buffer.put((byte) 0xDD);
                    DiceLogger.debug(TAG, "[Buffer]: detected SLIP END (0xDB), escaping using 0xDB 0xDD ");
                    break;
                default:
                    buffer.put(aData);
                    break;
            }
        }
        buffer.put((byte) 0xC0); // Send 0xC0 on the end
        out.write(buffer.array(), 0, buffer.position());

        StringBuilder str = new StringBuilder();
        for (int i = 0; i < buffer.position(); i++) {
            str.append(String.format("%#x ", buffer.get(i)));
        }
        DiceLogger.verbose(TAG, "[Buffer] Data to send: " + str.toString());
    }
}
