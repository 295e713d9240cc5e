package jes.beehive.entity;

/**
 * Key of a report of a task template (beehive_tt_reports). Without a report id it stands for
 * every report of the template.
 */
public class TaskTemplateReportKey {
	private String ssId;
	private String taskTemplateId;
	private String reportId;

	public TaskTemplateReportKey() {
	}

	public TaskTemplateReportKey(String ssId, String taskTemplateId) {
		this.ssId = ssId;
		this.taskTemplateId = taskTemplateId;
	}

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
}
