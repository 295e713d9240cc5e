/*
 * Two strings identify a template; no equals or hashCode is defined, so keys with equal values are
 * distinct map keys, and TaskTemplateBanksKey and TaskTemplateReportKey add none either.
 */
package jes.beehive.entity;

/**
 * Key of a task template (beehive_task_template): subsystem and template id.
 */
public class TaskTemplateKey {
	private String ssId;
	private String taskTemplateId;

	public TaskTemplateKey() {
	}

	public TaskTemplateKey(String ssId, String taskTemplateId) {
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
}
