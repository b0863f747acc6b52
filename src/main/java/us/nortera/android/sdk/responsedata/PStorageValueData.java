package us.nortera.android.sdk.responsedata;

import us.nortera.android.sdk.protocol.payload.storage.record.Value;

/**
 * The value of a persistent storage record.
 */
public class PStorageValueData {

	/**
	 * handle names the record that this value belongs to.
	 */
	public final int handle;
	public final Value value;

	public PStorageValueData(int handle, Value value) {
		this.handle = handle;
		this.value = value;
	}
}
