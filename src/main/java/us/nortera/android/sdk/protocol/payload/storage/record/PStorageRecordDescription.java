package us.nortera.android.sdk.protocol.payload.storage.record;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Persistent storage record description
 * 
 */
public class PStorageRecordDescription<DataType extends Value> {

    private int handle;
    private Constants.PStorageType type;
    private int flags;
    private String name;
    private String description;
    private String unit;
    private int minValue;
    private int maxValue;
    private DataType defaultValue;

    /**
     * Construct Persistent storage record description.
     * 
     * @param handle
     *            Handle
     * @param type
     *            Persistent storage type
     * @param flags
     *            Flags
     * @param name
     *            Record name
     * @param description
     *            Record description
     * @param unit
     *            Record unit
     * @param minValue
     *            Minimal value
     * @param maxValue
     *            Maximum value
     * @param defValue
     *            Default value
     */
    public PStorageRecordDescription(int handle, Constants.PStorageType type, int flags, String name, String description,
            String unit, int minValue, int maxValue, DataType defValue) {
        this.handle = handle;
        this.type = type;
        this.flags = flags;
        this.name = name;
        this.description = description;
        this.unit = unit;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defValue;
    }

    /**
     * Get record handle.
     * 
     * @return
     */
    public int getHandle() {
        return handle;
    }

    /**
     * Get record persistent storage type.
     * 
     * @return
     */
    public Constants.PStorageType getType() {
        return type;
    }

    /**
     * Get record name.
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Get record description.
     * 
     * @return
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get record units.
     * 
     * @return
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Get record minimum value.
     * 
     * @return
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * Get record maximum value.
     * 
     * @return
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Get record default value.
     * 
     * @return
     */
    public DataType getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get record flags.
     * 
     * @return
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Check, whether the record is writable.
     * 
     * @return
     */
    public boolean isWritable() {
        return (flags & Flags.PS_FLAGS_WR) != 0;
    }

    /**
     * Check, whether the record has maximum value.
     * 
     * @return
     */
    public boolean hasMaxValue() {
        return (flags & Flags.PS_FLAGS_ULIMIT) != 0;
    }

    /**
     * Check, whether the record has minimum value.
     * 
     * @return
     */
    public boolean hasMinValue() {
        return (flags & Flags.PS_FLAGS_LLIMIT) != 0;
    }

    /**
     * Check, whether the record is readable.
     * 
     * @return
     */
    public boolean isReadable() {
        return (flags & Flags.PS_FLAGS_RD) != 0;
    }

    /**
     * Check, whether the record has default value.
     * 
     * @return
     */
    public boolean hasDefaultValue() {
        return (flags & Flags.PS_FLAGS_DEF) != 0;
    }

    /**
     * Record flags.
     * 
     */
    public class Flags {
        public static final int PS_FLAGS_RD = 0x1;
        public static final int PS_FLAGS_WR = 0x2;
        public static final int PS_FLAGS_DEF = 0x4;
        public static final int PS_FLAGS_LLIMIT = 0x8;
        public static final int PS_FLAGS_ULIMIT = 0x10;
    }
}
