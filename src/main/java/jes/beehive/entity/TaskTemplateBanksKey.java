package jes.beehive.entity;

/**
 * Key of a bank of a task template (beehive_tt_banks). Without a bank id it stands for every bank
 * of the template.
 */
public class TaskTemplateBanksKey {
	private String ssId;
	private String taskTemplateId;
	private String bankId;

	public TaskTemplateBanksKey() {
	}

	public TaskTemplateBanksKey(String ssId, String taskTemplateId) {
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
	public String getBankId() {
		return bankId;
	}
	public void setBankId(String bankId) {
		this.bankId = bankId;
	}
}
