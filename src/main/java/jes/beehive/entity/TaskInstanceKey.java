/*
 * Identifies a task instance by subsystem id, task template id and data date, like the bank key
 * without a bank id. Equality is Object's identity, as equals and hashCode are not overridden.
 */
package jes.beehive.entity;

public class TaskInstanceKey {

	private String ssId;
	private String taskTemplateId;
	private String dataDate;
	
	public TaskInstanceKey() {

	}
	/**
	 * Assigns the three values as given, nulls included.
	 */
	public TaskInstanceKey(String ssId, String taskTemplateId, String dataDate) {
		this.ssId = ssId;
		this.taskTemplateId = taskTemplateId;
		this.dataDate = dataDate;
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
	public String getDataDate() {
		return dataDate;
	}
	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}

}
