/*
 * Adds one bank's owner and offset fields to its key, which is ssId and taskTemplateId from
 * TaskTemplateKey plus bankId from TaskTemplateBanksKey; every field is set only through its
 * setter, with no checks.
 */
package jes.beehive.entity;

/**
 * A bank of a task template (beehive_tt_banks) with its default owners, copied onto the instance
 * banks when an instance starts.
 */
public class TaskTemplateBanks extends TaskTemplateBanksKey {
	/**
	 * The four owner fields are independent strings; a null owner stays null and is not filled
	 * from another owner.
	 */
	private String inputOwner;
	private String reviewOwner;
	private String auditSelfOwner;
	private String auditSupOwner;
	/**
	 * Stored as a string, not a number; callers that compute with it must parse it themselves and
	 * handle null.
	 */
	private String innerLastOffset;
	private String status1;
	private String status2;

	public String getInputOwner() {
		return inputOwner;
	}
	public void setInputOwner(String inputOwner) {
		this.inputOwner = inputOwner;
	}
	public String getReviewOwner() {
		return reviewOwner;
	}
	public void setReviewOwner(String reviewOwner) {
		this.reviewOwner = reviewOwner;
	}
	public String getAuditSelfOwner() {
		return auditSelfOwner;
	}
	public void setAuditSelfOwner(String auditSelfOwner) {
		this.auditSelfOwner = auditSelfOwner;
	}
	public String getAuditSupOwner() {
		return auditSupOwner;
	}
	public void setAuditSupOwner(String auditSupOwner) {
		this.auditSupOwner = auditSupOwner;
	}
	public String getInnerLastOffset() {
		return innerLastOffset;
	}
	public void setInnerLastOffset(String innerLastOffset) {
		this.innerLastOffset = innerLastOffset;
	}
	public String getStatus1() {
		return status1;
	}
	public void setStatus1(String status1) {
		this.status1 = status1;
	}
	public String getStatus2() {
		return status2;
	}
	public void setStatus2(String status2) {
		this.status2 = status2;
	}
}
