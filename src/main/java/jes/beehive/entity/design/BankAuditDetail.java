/*
 * Carries one row of the audit detail list as plain text fields with getters and setters. Nothing
 * is computed, checked or converted here, so every field stays null until its setter runs and then
 * holds whatever text the caller gave.
 */
package jes.beehive.entity.design;

/**
 * One late or sent-back workflow step of a report for one institution, read from the not-pass log
 * with the names of the institution, task template and report and the instance's audit deadline.
 */
public class BankAuditDetail {
	/**
	 * The fields from ssId to dataDate are the keys of the row. This class never checks that they
	 * are set or that they agree with each other.
	 */
	private String ssId;
	private String templateId;
	private String reportId;
	private String bankId;
	private String dataDate;
	/**
	 * notpassTime is text, not a date, so any ordering or comparison with sysAudDeadline is a
	 * string comparison and is left to callers.
	 */
	private String notpassTime;
	private String notpassInfo;
	private String flowName;
	private String notpassUser;
	/**
	 * instSmpName, templateName and reportName only accompany their ids for display. Changing an
	 * id does not update its name, so set both together.
	 */
	private String instSmpName;
	private String templateName;
	private String reportName;
	private String sysAudDeadline;

	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getBankId() {
		return bankId;
	}
	public void setBankId(String bankId) {
		this.bankId = bankId;
	}
	public String getDataDate() {
		return dataDate;
	}
	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}
	public String getNotpassTime() {
		return notpassTime;
	}
	public void setNotpassTime(String notpassTime) {
		this.notpassTime = notpassTime;
	}
	public String getNotpassInfo() {
		return notpassInfo;
	}
	public void setNotpassInfo(String notpassInfo) {
		this.notpassInfo = notpassInfo;
	}
	public String getFlowName() {
		return flowName;
	}
	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}
	public String getNotpassUser() {
		return notpassUser;
	}
	public void setNotpassUser(String notpassUser) {
		this.notpassUser = notpassUser;
	}
	public String getInstSmpName() {
		return instSmpName;
	}
	public void setInstSmpName(String instSmpName) {
		this.instSmpName = instSmpName;
	}
	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public String getSysAudDeadline() {
		return sysAudDeadline;
	}
	public void setSysAudDeadline(String sysAudDeadline) {
		this.sysAudDeadline = sysAudDeadline;
	}
}
