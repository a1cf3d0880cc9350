/*
 * Defines the unchecked error type for expected failures, whose text is its message alone.
 */
package xy.phoyo.error;

/**
 * These are the errors that may occur during normal program execution (wrong
 * settings, missing devices, failed transfers, ...). Their message is meant to
 * be shown to the user.
 *
 */
public class StandardError 
		extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StandardError(String message, Throwable cause) {
		super(message, cause);
	}

	public StandardError(String message) {
		super(message);
	}

	@Override
	public String toString() {
		// Gives only the message, without the class name, so it reads as plain text when shown.
		return getMessage();
	}
}
