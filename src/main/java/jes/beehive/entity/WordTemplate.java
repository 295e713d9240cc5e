/*
 * Holds one Word template row as a mutable bean: templateId and ssId come from WordTemplateKey,
 * the document bytes and descriptive fields are set here, and the two joined fields stay null
 * unless the template list fills them.
 */
package jes.beehive.entity;

/**
 * A Word template (beehive_word_template) built on a base report; templateBlob holds the document.
 * reportName and reportFreqence are joined in from the base report by the template list.
 */
public class WordTemplate extends WordTemplateKey {
	private String templateName;
	/**
	 * Just a report id string; setting it does not refresh reportName or reportFreqence, which
	 * reflect the base report only as loaded.
	 */
	private String baseReport;
	private String createUser;
	private String lastModifyDate;
	private String templateDesc;
	private byte[] templateBlob;
	private String reportName;
	private String reportFreqence;

	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public String getBaseReport() {
		return baseReport;
	}
	public void setBaseReport(String baseReport) {
		this.baseReport = baseReport;
	}
	public String getCreateUser() {
		return createUser;
	}
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	public String getLastModifyDate() {
		return lastModifyDate;
	}
	public void setLastModifyDate(String lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}
	public String getTemplateDesc() {
		return templateDesc;
	}
	public void setTemplateDesc(String templateDesc) {
		this.templateDesc = templateDesc;
	}
	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this template's
	 * document.
	 */
	public byte[] getTemplateBlob() {
		return templateBlob;
	}
	public void setTemplateBlob(byte[] templateBlob) {
		this.templateBlob = templateBlob;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public String getReportFreqence() {
		return reportFreqence;
	}
	public void setReportFreqence(String reportFreqence) {
		this.reportFreqence = reportFreqence;
	}
}
