/*
 * Persistent storage read failure that keeps the parent's error code plus the handle of the record
 * involved.
 */
package us.nortera.android.sdk.exception;

public class PStorageReadException extends PStorageException {
	
	private static final long serialVersionUID = 7431022680720388627L;
	private int handle;

	public PStorageReadException(String msg, int errorCode, int handle) {
		super(msg, errorCode);
		this.handle = handle;
	}
	
	public int getHandle() {
		return handle;
	}
	
}
