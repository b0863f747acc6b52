/*
 * Persistent storage failure that carries an integer error code; the read and write subclasses
 * also keep the record handle.
 */
package us.nortera.android.sdk.exception;

public class PStorageException extends DieException {
	
	private static final long serialVersionUID = 5479800151464500852L;
	private int errorCode;
	
	public PStorageException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
