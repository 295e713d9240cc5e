package jes.beehive.entity;

/**
 * Key of a bank of a task template (beehive_tt_banks). Without a bank id it stands for every bank
 * of the template.
 */
public class TaskTemplateBanksKey extends TaskTemplateKey {
	private String bankId;

	public TaskTemplateBanksKey() {
	}

	public TaskTemplateBanksKey(String ssId, String taskTemplateId) {
		super(ssId, taskTemplateId);
	}

	public String getBankId() {
		return bankId;
	}
	public void setBankId(String bankId) {
		this.bankId = bankId;
	}
}
