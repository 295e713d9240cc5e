package jes.pub.runtime;

/**
 * An error in the program or its configuration, e.g. a formula function registered under a wrong
 * name.
 */
public class JesDebugException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JesDebugException(String message) {
		super(message);
	}
}
