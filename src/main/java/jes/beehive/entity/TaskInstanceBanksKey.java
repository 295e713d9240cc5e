/*
 * Identifies one task instance for one bank by subsystem id, task template id, bank id and data
 * date, all strings that start as null. With only the default constructor, callers fill it through
 * setters; equality is Object's identity.
 */
package jes.beehive.entity;

public class TaskInstanceBanksKey{
	
	private String ssId;
	private String taskTemplateId;
	private String bankId;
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
	
	

}
