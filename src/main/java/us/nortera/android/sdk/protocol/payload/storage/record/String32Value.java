package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * String (max. 32 bytes length) value for on the die persistent storage.
 * 
 */
public class String32Value implements Value {

    private String string;

    public String32Value(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    @Override
    public ByteBuffer getData() {
        ByteBuffer buffer = ByteBuffer.allocate(32);

        // Pad with zero bytes up to 32 bytes
        for (int i = 0; i < 32; i++) {
            if (i < string.length()) {
                buffer.put((byte) string.charAt(i));
            } else {
                buffer.put((byte) 0x0);
            }
        }
        return buffer;
    }

    @Override
    public String toString() {
        return string;
    }

    public static String32Value fromString(String string) {
        return string == null ? null : new String32Value(string);
    }
}
