/*
 * Bean describing one batch run: who started it and how, its template, data date, banks, reports
 * and operations, how many operations exist and have finished, where it runs and its run state.
 * Lists such as banks, reports and operates are held as single strings, not collections. isStop
 * derives a stopped state from runFlag, and toString renders a framed multi-line summary for logs.
 */
package jes.beehive.entity;

import java.util.List;

import jes.tools.ParentChildSummary;

public class BatchInfo {
	private String batchId;
	private String ssId;
	private String owner;
	private String startMode;
	private String startTime;
	private String taskTemplateId;
	private String dataDate;
	private String banks;
	private String reports;
	private String operates;
	/**
	 * Boxed counts, so each is null until set; finishPercent is a separate string set by callers
	 * and not computed from these.
	 */
	private Long totalOperates;
	private Long finishOperates;
	private String host;
	private String port;
	private String threadId;
	private String finishPercent;
	/**
	 * Held as one string like operates; nothing here links it to the counts.
	 */
	private String errorOperates;
	private String taskTemplateName;
	private String runFlag;
	/**
	 * Nested lists of ParentChildSummary pairs with String types; this class only stores and
	 * returns the reference.
	 */
	private List<List<ParentChildSummary<String, String>>> levelBankList;
	//结束时间
	private String endTime;
	
	/**
	 * Prints only part of the state: finishOperates, host, port, finishPercent, errorOperates,
	 * taskTemplateName, runFlag and levelBankList are left out, and null fields print as "null".
	 */
	public String toString() {
		return new StringBuilder()
		.append("\n================================================== batch info =======================================================\n")
		.append(" batchId:").append(batchId)
		.append("\n ssId:").append(ssId)
		.append("\n owner:").append(owner)
		.append("\n startMode:").append(startMode)
		.append("\n startTime:").append(startTime)
		.append("\n endTime:").append(endTime)
		.append("\n taskTemplateId:").append(taskTemplateId)
		.append("\n dataDate:").append(dataDate)
		.append("\n banks:").append(banks)
		.append("\n reports:").append(reports)
		.append("\n operates:").append(operates)
		.append("\n totalOperates:").append(totalOperates)
		.append("\n threadId:").append(threadId)
		.append("\n=====================================================================================================================\n").toString();
	}
	
	public String getErrorOperates() {
		return errorOperates;
	}
	public void setErrorOperates(String errorOperates) {
		this.errorOperates = errorOperates;
	}
	
	public String getTaskTemplateName() {
		return taskTemplateName;
	}
	public void setTaskTemplateName(String taskTemplateName) {
		this.taskTemplateName = taskTemplateName;
	}

	public String getFinishPercent() {
		return finishPercent;
	}
	public void setFinishPercent(String finishPercent) {
		this.finishPercent = finishPercent;
	}
	
	public String getBatchId() {
		return batchId;
	}
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getStartMode() {
		return startMode;
	}
	public void setStartMode(String startMode) {
		this.startMode = startMode;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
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
	public String getBanks() {
		return banks;
	}
	public void setBanks(String banks) {
		this.banks = banks;
	}
	public String getReports() {
		return reports;
	}
	public void setReports(String reports) {
		this.reports = reports;
	}
	public String getOperates() {
		return operates;
	}
	public void setOperates(String operates) {
		this.operates = operates;
	}
	public Long getTotalOperates() {
		return totalOperates;
	}
	public void setTotalOperates(Long totalOperates) {
		this.totalOperates = totalOperates;
	}
	public Long getFinishOperates() {
		return finishOperates;
	}
	public void setFinishOperates(Long finishOperates) {
		this.finishOperates = finishOperates;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getThreadId() {
		return threadId;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	public List<List<ParentChildSummary<String, String>>> getLevelBankList() {
		return levelBankList;
	}
	public void setLevelBankList(
			List<List<ParentChildSummary<String, String>>> levelBankList) {
		this.levelBankList = levelBankList;
	}
	public String getRunFlag() {
		return runFlag;
	}

	public void setRunFlag(String runFlag) {
		this.runFlag = runFlag;
	}

	/**
	 * True only for runFlag "2" or "3"; any other value, e.g. "1", or null gives false, and
	 * calling equals on the literal keeps null from throwing.
	 */
	public boolean isStop() {
		return "2".equals(this.runFlag) || "3".equals(this.runFlag);
	}
	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}	
}
