package jes.pub.entity;

/**
 * An error found in a metadata definition, e.g. of a report: the module, the defined object and
 * the message.
 */
public class MetaDefineEx {
	private final String module;
	private final String objectKey;
	private final String message;

	public MetaDefineEx(String module, String objectKey, String message) {
		this.module = module;
		this.objectKey = objectKey;
		this.message = message;
	}

	public String getModule() {
		return module;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public String getMessage() {
		return message;
	}
}
