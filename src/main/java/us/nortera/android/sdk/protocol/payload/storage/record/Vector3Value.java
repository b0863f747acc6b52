/*
 * Wraps a Vector3 as a persistent storage value: getData packs it into twelve bytes, and
 * fromString accepts the same text that Vector3 parses.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * Three dimensional integer vector for on the die persistent storage.
 * 
 */
public class Vector3Value implements Value {

    private Vector3 vector;

    public Vector3Value(Vector3 vector) {
        this.vector = vector;
    }

    public Vector3 getVector() {
        return vector;
    }

    @Override
    public ByteBuffer getData() {
        // Each component takes four bytes, least significant first, in x, y, z order; x=1, y=-1,
        // z=256 gives 01 00 00 00, FF FF FF FF, 00 01 00 00, and the buffer comes back with
        // position 12 and is not flipped.
        ByteBuffer buffer = ByteBuffer.allocate(12);

        buffer.put((byte) (vector.x & 0x00FF));
        buffer.put((byte) ((vector.x & 0x0000FF00) >> 8));
        buffer.put((byte) ((vector.x & 0x00FF0000) >> 16));
        buffer.put((byte) ((vector.x & 0xFF000000) >> 24));
        buffer.put((byte) (vector.y & 0x00FF));
        buffer.put((byte) ((vector.y & 0x0000FF00) >> 8));
        buffer.put((byte) ((vector.y & 0x00FF0000) >> 16));
        buffer.put((byte) ((vector.y & 0xFF000000) >> 24));
        buffer.put((byte) (vector.z & 0x00FF));
        buffer.put((byte) ((vector.z & 0x0000FF00) >> 8));
        buffer.put((byte) ((vector.z & 0x00FF0000) >> 16));
        buffer.put((byte) ((vector.z & 0xFF000000) >> 24));
        return buffer;
    }

    /**
     * Returns null whenever Vector3.fromString does, so bad text never produces a wrapper around a
     * null vector.
     */
    public static Vector3Value fromString(String string) {
        Vector3Value vecValue = null;
        Vector3 vec = Vector3.fromString(string);

        if (vec != null) {
            vecValue = new Vector3Value(vec);
        }

        return vecValue;
    }

    @Override
    public String toString() {
        return vector.toString();
    }
}
