package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * A value of an on the die persistent storage record.
 * 
 */
public interface Value {

    /**
     * @return the value's bytes, little-endian, sized exactly
     */
    ByteBuffer getData();
}
