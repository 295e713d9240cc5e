package jes.beehive.batch;

import java.io.Serializable;

import jes.utils.DateUtil;

/**
 * Progress of one operation of a batch run on one report, bank and data date: the thread that runs
 * it, its start and end times, and how many of its steps are done. Copied and sent to other nodes
 * as JSON, so it is a plain bean.
 */
public class BatchDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Status while the operation runs. */
	public static final String STATUS_RUNNING = "RUNNING";
	/** Status once the operation has ended. */
	public static final String STATUS_FINISH = "FINISH";

	private String reportId;
	private String bankId;
	private String dataDate;
	private String operId;
	private String batchId;
	private String taskTemplateId;
	private long threadId;
	private String threadName;
	private String status;
	private String startTime;
	private String endTime;
	private int total;
	private int completeNum;

	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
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
	public String getOperId() {
		return operId;
	}
	public void setOperId(String operId) {
		this.operId = operId;
	}
	public String getBatchId() {
		return batchId;
	}
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
	public String getTaskTemplateId() {
		return taskTemplateId;
	}
	public void setTaskTemplateId(String taskTemplateId) {
		this.taskTemplateId = taskTemplateId;
	}
	public long getThreadId() {
		return threadId;
	}
	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}
	public String getThreadName() {
		return threadName;
	}
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getCompleteNum() {
		return completeNum;
	}
	public void setCompleteNum(int completeNum) {
		this.completeNum = completeNum;
	}

	public void start() {
		startTime = DateUtil.getNowTime();
		status = STATUS_RUNNING;
	}

	public void end() {
		endTime = DateUtil.getNowTime();
		status = STATUS_FINISH;
	}

	public boolean isRunning() {
		return STATUS_RUNNING.equals(status);
	}

	/**
	 * Counts one more step done; the steps of one operation may end on several threads.
	 */
	public synchronized int addAndGetCompleteNum() {
		return ++completeNum;
	}
}
