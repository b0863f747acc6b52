/*
 * Wraps an int as a persistent storage value, which it can write as four bytes or parse from
 * decimal text.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * Integer value for on the die persistent storage.
 * 
 */
public class IntegerValue implements Value {

    private int value;

    public IntegerValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public ByteBuffer getData() {
        // Bytes go in least significant first, so 0x12345678 gives 78 56 34 12; the buffer comes
        // back with position 4 and is not flipped.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put((byte) (value & 0x00FF));
        buffer.put((byte) ((value & 0x0000FF00) >> 8));
        buffer.put((byte) ((value & 0x00FF0000) >> 16));
        buffer.put((byte) ((value & 0xFF000000) >> 24));
        return buffer;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }

    /**
     * Returns null for any text Integer.parseInt rejects, such as null, "12a" or a number outside
     * the int range.
     */
    public static IntegerValue fromString(String string) {
        IntegerValue integerValue = null;

        try {
            integerValue = new IntegerValue(Integer.parseInt(string));
        } catch (NumberFormatException e) {

        }

        return integerValue;
    }
}
