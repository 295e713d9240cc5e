package jes.pub.entity;

/**
 * Key of a stored file: subsystem and file key.
 */
public class FileExpandKey {
	private String ssId;
	private String fileKey;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getFileKey() {
		return fileKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}
}
