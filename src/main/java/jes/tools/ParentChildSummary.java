package jes.tools;

/**
 * A summary relation: the child is added into the parent's total with operatorFlag ("+" or "-")
 * when calcFlag says so ("Y" summed, "U" summed too, "N" already counted in the parent).
 */
public class ParentChildSummary<C, P> extends ParentChild<C, P> {
	private String calcFlag;
	private String operatorFlag;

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
