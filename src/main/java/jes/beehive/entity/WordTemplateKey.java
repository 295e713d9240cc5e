/*
 * Pairs a template id with a subsystem id and defines no equals or hashCode, so equal keys are
 * distinct map entries.
 */
package jes.beehive.entity;

/**
 * Key of a Word template (beehive_word_template): template id and subsystem.
 */
public class WordTemplateKey {
	private String templateId;
	private String ssId;

	public WordTemplateKey() {
	}

	/**
	 * Takes templateId first, the reverse of TaskTemplateKey(ssId, taskTemplateId); both are
	 * strings, so a swap compiles.
	 */
	public WordTemplateKey(String templateId, String ssId) {
		this.templateId = templateId;
		this.ssId = ssId;
	}

	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
}
