/*
 * Die exception for communication failures that keeps an integer error code next to its message,
 * read back through getErrorCode.
 */
package us.nortera.android.sdk.exception;

public class DieCommunicationException extends DieException {

	private static final long serialVersionUID = -7877178313225500161L;
	private int errorCode;
	
	public DieCommunicationException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
