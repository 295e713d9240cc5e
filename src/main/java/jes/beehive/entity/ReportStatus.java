/*
 * Carries one report-status row plus display fields as a mutable bean. The four key values live in
 * ReportStatusKey, which the second constructor fills, and every other field is set only through
 * its own setter, stored as given with no checks. Nothing here moves the workflow forward: which
 * user, time and status fields change together is decided by the code that sets them, and this
 * class neither orders nor validates those updates.
 */
package jes.beehive.entity;

/**
 * Workflow status of one report for one bank and data date (beehive_report_status).
 * <p>
 * Besides the table's columns it carries what the status lists join in from the report, caliber
 * and institution (reportName, instName, caliberId, deptId, lengthFlag, needTotalVerify,
 * canForceSubmit, countDept), and the texts the pages show (viewName, submitStatus, info4web),
 * which are never stored.
 */
public class ReportStatus extends ReportStatusKey {
	private String taskTemplateId;
	private String bankStep;
	private String inputStatus;
	/**
	 * forceSubmit and forceDesc are independent; setting one leaves the other untouched, so
	 * callers keep the two in step.
	 */
	private String forceSubmit;
	private String forceDesc;
	private String verifyStatus;
	/**
	 * The property is named totalVeriftStatus through its getter and setter too, so code that
	 * refers to it by name must use this spelling.
	 */
	private String totalVeriftStatus;
	private String warningStatus;
	private String warningDesc;
	/**
	 * Each user field pairs with a time field (submit, review, auditSelf, auditSup, backout); the
	 * setters are independent, so recording a step means setting both, and times are plain strings
	 * with no format check.
	 */
	private String submitUser;
	private String submitTime;
	private String reviewUser;
	private String reviewTime;
	private String auditSelfUser;
	private String auditSelfTime;
	private String auditSupUser;
	private String auditSupTime;
	/**
	 * status1 and status2 are untyped strings; no code here gives them a meaning, so check their
	 * use at the callers before reusing them.
	 */
	private String status1;
	private String status2;
	/**
	 * The nine dept fields are separate properties rather than a list: code that handles all of
	 * them must name dept1 through dept9 one by one, and a tenth would need a new field with its
	 * own getter and setter.
	 */
	private String dept1;
	private String dept2;
	private String dept3;
	private String dept4;
	private String dept5;
	private String dept6;
	private String dept7;
	private String dept8;
	private String dept9;
	private String lastWfOper;
	/**
	 * Boxed, so it is null until set; unboxing it, as in getBackOutTimes() + 1, throws
	 * NullPointerException while it is null.
	 */
	private Integer backOutTimes;
	/**
	 * A plain string; nothing here locks anything, so whatever it guards is enforced by the
	 * callers that read and write it.
	 */
	private String saveLock;
	private String backoutUser;
	private String backoutTime;
	private String reportName;
	private String instName;
	private String caliberId;
	private String deptId;
	private String lengthFlag;
	private String needTotalVerify;
	private String canForceSubmit;
	/**
	 * A Short, so values run from -32768 to 32767 and null means not filled; storing an int needs
	 * a cast, as in setCountDept((short) n), which wraps 32768 to -32768.
	 */
	private Short countDept;
	/**
	 * viewName, submitStatus and info4web are plain settable strings; nothing here derives them
	 * from the status fields, so they stay null until set and go stale if the statuses change
	 * afterwards.
	 */
	private String viewName;
	private String submitStatus;
	private String info4web;

	/**
	 * Leaves every field declared here null, so the bean must be filled through its setters.
	 */
	public ReportStatus() {
	}

	/**
	 * Takes the key in the order subsystem, report, bank, data date; all four are strings, so
	 * ReportStatus(ssId, bankId, reportId, dataDate) compiles and keys the bank id as the report.
	 * The other fields stay null.
	 */
	public ReportStatus(String ssId, String reportId, String bankId, String dataDate) {
		super(ssId, reportId, bankId, dataDate);
	}

	public String getTaskTemplateId() {
		return taskTemplateId;
	}
	public void setTaskTemplateId(String taskTemplateId) {
		this.taskTemplateId = taskTemplateId;
	}
	public String getBankStep() {
		return bankStep;
	}
	public void setBankStep(String bankStep) {
		this.bankStep = bankStep;
	}
	public String getInputStatus() {
		return inputStatus;
	}
	public void setInputStatus(String inputStatus) {
		this.inputStatus = inputStatus;
	}
	public String getForceSubmit() {
		return forceSubmit;
	}
	public void setForceSubmit(String forceSubmit) {
		this.forceSubmit = forceSubmit;
	}
	public String getForceDesc() {
		return forceDesc;
	}
	public void setForceDesc(String forceDesc) {
		this.forceDesc = forceDesc;
	}
	public String getVerifyStatus() {
		return verifyStatus;
	}
	public void setVerifyStatus(String verifyStatus) {
		this.verifyStatus = verifyStatus;
	}
	public String getTotalVeriftStatus() {
		return totalVeriftStatus;
	}
	public void setTotalVeriftStatus(String totalVeriftStatus) {
		this.totalVeriftStatus = totalVeriftStatus;
	}
	public String getWarningStatus() {
		return warningStatus;
	}
	public void setWarningStatus(String warningStatus) {
		this.warningStatus = warningStatus;
	}
	public String getWarningDesc() {
		return warningDesc;
	}
	public void setWarningDesc(String warningDesc) {
		this.warningDesc = warningDesc;
	}
	public String getSubmitUser() {
		return submitUser;
	}
	public void setSubmitUser(String submitUser) {
		this.submitUser = submitUser;
	}
	public String getSubmitTime() {
		return submitTime;
	}
	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}
	public String getReviewUser() {
		return reviewUser;
	}
	public void setReviewUser(String reviewUser) {
		this.reviewUser = reviewUser;
	}
	public String getReviewTime() {
		return reviewTime;
	}
	public void setReviewTime(String reviewTime) {
		this.reviewTime = reviewTime;
	}
	public String getAuditSelfUser() {
		return auditSelfUser;
	}
	public void setAuditSelfUser(String auditSelfUser) {
		this.auditSelfUser = auditSelfUser;
	}
	public String getAuditSelfTime() {
		return auditSelfTime;
	}
	public void setAuditSelfTime(String auditSelfTime) {
		this.auditSelfTime = auditSelfTime;
	}
	public String getAuditSupUser() {
		return auditSupUser;
	}
	public void setAuditSupUser(String auditSupUser) {
		this.auditSupUser = auditSupUser;
	}
	public String getAuditSupTime() {
		return auditSupTime;
	}
	public void setAuditSupTime(String auditSupTime) {
		this.auditSupTime = auditSupTime;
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
	public String getDept1() {
		return dept1;
	}
	public void setDept1(String dept1) {
		this.dept1 = dept1;
	}
	public String getDept2() {
		return dept2;
	}
	public void setDept2(String dept2) {
		this.dept2 = dept2;
	}
	public String getDept3() {
		return dept3;
	}
	public void setDept3(String dept3) {
		this.dept3 = dept3;
	}
	public String getDept4() {
		return dept4;
	}
	public void setDept4(String dept4) {
		this.dept4 = dept4;
	}
	public String getDept5() {
		return dept5;
	}
	public void setDept5(String dept5) {
		this.dept5 = dept5;
	}
	public String getDept6() {
		return dept6;
	}
	public void setDept6(String dept6) {
		this.dept6 = dept6;
	}
	public String getDept7() {
		return dept7;
	}
	public void setDept7(String dept7) {
		this.dept7 = dept7;
	}
	public String getDept8() {
		return dept8;
	}
	public void setDept8(String dept8) {
		this.dept8 = dept8;
	}
	public String getDept9() {
		return dept9;
	}
	public void setDept9(String dept9) {
		this.dept9 = dept9;
	}
	public String getLastWfOper() {
		return lastWfOper;
	}
	public void setLastWfOper(String lastWfOper) {
		this.lastWfOper = lastWfOper;
	}
	public Integer getBackOutTimes() {
		return backOutTimes;
	}
	public void setBackOutTimes(Integer backOutTimes) {
		this.backOutTimes = backOutTimes;
	}
	public String getSaveLock() {
		return saveLock;
	}
	public void setSaveLock(String saveLock) {
		this.saveLock = saveLock;
	}
	public String getBackoutUser() {
		return backoutUser;
	}
	public void setBackoutUser(String backoutUser) {
		this.backoutUser = backoutUser;
	}
	public String getBackoutTime() {
		return backoutTime;
	}
	public void setBackoutTime(String backoutTime) {
		this.backoutTime = backoutTime;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public String getInstName() {
		return instName;
	}
	public void setInstName(String instName) {
		this.instName = instName;
	}
	public String getCaliberId() {
		return caliberId;
	}
	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}
	public String getDeptId() {
		return deptId;
	}
	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
	public String getLengthFlag() {
		return lengthFlag;
	}
	public void setLengthFlag(String lengthFlag) {
		this.lengthFlag = lengthFlag;
	}
	public String getNeedTotalVerify() {
		return needTotalVerify;
	}
	public void setNeedTotalVerify(String needTotalVerify) {
		this.needTotalVerify = needTotalVerify;
	}
	public String getCanForceSubmit() {
		return canForceSubmit;
	}
	public void setCanForceSubmit(String canForceSubmit) {
		this.canForceSubmit = canForceSubmit;
	}
	public Short getCountDept() {
		return countDept;
	}
	public void setCountDept(Short countDept) {
		this.countDept = countDept;
	}
	public String getViewName() {
		return viewName;
	}
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
	public String getSubmitStatus() {
		return submitStatus;
	}
	public void setSubmitStatus(String submitStatus) {
		this.submitStatus = submitStatus;
	}
	public String getInfo4web() {
		return info4web;
	}
	public void setInfo4web(String info4web) {
		this.info4web = info4web;
	}
}
