package jes.exception;

/**
 * Unchecked exception of the platform: a message for the user, or a wrapped cause.
 */
public class JesRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JesRuntimeException(String message) {
		super(message);
	}

	public JesRuntimeException(Throwable cause) {
		super(cause);
	}
}
