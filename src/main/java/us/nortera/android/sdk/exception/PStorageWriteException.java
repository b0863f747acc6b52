/*
 * Persistent storage write failure that keeps the parent's error code plus the handle of the
 * record involved.
 */
package us.nortera.android.sdk.exception;

public class PStorageWriteException extends PStorageException {
	
	private static final long serialVersionUID = 6771583954488416060L;
	private int handle;

	public PStorageWriteException(String msg, int errorCode, int handle) {
		super(msg, errorCode);
		this.handle = handle;
	}
	
	public int getHandle() {
		return handle;
	}
}
