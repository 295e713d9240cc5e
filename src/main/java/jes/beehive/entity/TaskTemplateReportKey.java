package jes.beehive.entity;

/**
 * Key of a report of a task template (beehive_tt_reports). Without a report id it stands for
 * every report of the template.
 */
public class TaskTemplateReportKey extends TaskTemplateKey {
	private String reportId;

	public TaskTemplateReportKey() {
	}

	public TaskTemplateReportKey(String ssId, String taskTemplateId) {
		super(ssId, taskTemplateId);
	}

	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
}
