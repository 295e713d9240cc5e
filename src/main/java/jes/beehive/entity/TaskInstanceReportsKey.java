/*
 * Four strings identify one report of one task instance; with no equals or hashCode, keys with
 * equal fields are distinct map keys.
 */
package jes.beehive.entity;

/**
 * Key of a beehive_ti_reports row: a report of one task instance.
 */
public class TaskInstanceReportsKey {
	private String ssId;
	private String taskTemplateId;
	private String reportId;
	private String dataDate;

	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getTaskTemplateId() {
		return taskTemplateId;
	}
	public void setTaskTemplateId(String taskTemplateId) {
		this.taskTemplateId = taskTemplateId;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	/**
	 * The TaskInstanceReports(TaskTemplateReport) constructor leaves this null, so the caller must
	 * set it.
	 */
	public String getDataDate() {
		return dataDate;
	}
	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}
}
