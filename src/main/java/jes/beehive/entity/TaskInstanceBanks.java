/*
 * Extends the bank-level task key with per-bank working data: an inner last date, four owner
 * values and two status values, all strings set and read through plain accessors. The key fields
 * stay private in the parent and are reached only through its getters and setters.
 */
package jes.beehive.entity;

public class TaskInstanceBanks extends TaskInstanceBanksKey{

	private String innerLastDate;
	private String inputOwner;
	private String reviewOwner;
	private String auditSelfOwner;
	private String auditSupOwner;
	/**
	 * status1 and status2 are free strings; nothing here checks them or links their values.
	 */
	private String status1;
	private String status2;
	public String getInnerLastDate() {
		return innerLastDate;
	}
	public void setInnerLastDate(String innerLastDate) {
		this.innerLastDate = innerLastDate;
	}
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
