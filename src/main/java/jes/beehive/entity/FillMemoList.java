/*
 * Adds the memo's text and attached file to what FillMemoListKey holds; nothing ties fileName to
 * theFile, so a name without bytes can be stored.
 */
package jes.beehive.entity;

/**
 * One memo of beehive_fill_memo_list: its text and an optional attached file.
 */
public class FillMemoList extends FillMemoListKey {
	private String theMemo;
	private String fileName;
	private byte[] theFile;

	public String getTheMemo() {
		return theMemo;
	}
	public void setTheMemo(String theMemo) {
		this.theMemo = theMemo;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this memo.
	 */
	public byte[] getTheFile() {
		return theFile;
	}
	public void setTheFile(byte[] theFile) {
		this.theFile = theFile;
	}
}
