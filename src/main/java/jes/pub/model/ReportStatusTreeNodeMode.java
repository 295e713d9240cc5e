package jes.pub.model;

/**
 * A tree node of an institution with the input and verify status of its report.
 */
public class ReportStatusTreeNodeMode extends TreeNodeModel {
	private String inputStatus;
	private String verifyStatus;

	public String getInputStatus() {
		return inputStatus;
	}

	public void setInputStatus(String inputStatus) {
		this.inputStatus = inputStatus;
	}

	public String getVerifyStatus() {
		return verifyStatus;
	}

	public void setVerifyStatus(String verifyStatus) {
		this.verifyStatus = verifyStatus;
	}
}
