package jes.pub.runtime;

/**
 * An error in defined metadata, e.g. a report, caliber or formula definition.
 */
public class JesMetaDataDefineException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JesMetaDataDefineException(String message) {
		super(message);
	}
}
