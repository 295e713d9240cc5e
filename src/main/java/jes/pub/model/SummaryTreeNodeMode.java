package jes.pub.model;

/**
 * A node of a summary tree: the institution (ownId) and how it is added into its parent
 * (calcFlag, operatorFlag of the summary relation).
 */
public class SummaryTreeNodeMode extends TreeNodeModel {
	private String ownId;
	private String calcFlag;
	private String operatorFlag;

	public String getOwnId() {
		return ownId;
	}

	public void setOwnId(String ownId) {
		this.ownId = ownId;
	}

	public String getCalcFlag() {
		return calcFlag;
	}

	public void setCalcFlag(String calcFlag) {
		this.calcFlag = calcFlag;
	}

	public String getOperatorFlag() {
		return operatorFlag;
	}

	public void setOperatorFlag(String operatorFlag) {
		this.operatorFlag = operatorFlag;
	}
}
