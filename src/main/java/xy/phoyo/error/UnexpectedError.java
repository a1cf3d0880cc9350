package xy.phoyo.error;

/**
 * These are the errors that should not occur during normal program execution.
 *
 */
public class UnexpectedError 
		extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnexpectedError() {
		super();
	}

	public UnexpectedError(String message, Throwable cause) {
		super(message, cause);
	}

	public UnexpectedError(String message) {
		super(message);
	}

	public UnexpectedError(Throwable cause) {
		super(cause);
	}

	@Override
	public String toString() {
		String s = "Serious Error";
		if (getMessage() != null) {
			s += ": ";
			// Removes "Serious Error: " from the message, so wrapping one UnexpectedError in
			// another does not repeat the prefix.
			s += getMessage().replace(s, "");
		}
		return s;
	}
}
