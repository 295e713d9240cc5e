/*
 * Adds a file name and the file's bytes to the subsystem-and-key pair inherited from
 * FileExpandKey.
 */
package jes.pub.entity;

/**
 * A stored file, e.g. an uploaded Excel template.
 */
public class FileExpand extends FileExpandKey {
	private String fileName;
	private byte[] fileBlob;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the held array itself, not a copy, so writing into it changes this object's content.
	 */
	public byte[] getFileBlob() {
		return fileBlob;
	}

	public void setFileBlob(byte[] fileBlob) {
		this.fileBlob = fileBlob;
	}
}
