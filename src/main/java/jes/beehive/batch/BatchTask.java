/*
 * Carries what one batch operation needs: task context, batch and template ids, report, bank, data
 * date, start mode, an init flag and the operation itself. BatchCallable reads it to call the
 * report operate service and to label error and finish records. monitorType starts as the
 * operation's id and can be replaced later through its setter.
 */
package jes.beehive.batch;

import jes.beehive.entity.Operate;
import jes.beehive.entity.TaskTemplate;
import jes.beehive.mvel.context.TaskContext;

public class BatchTask{
	private TaskContext taskContext;
	private String ssId;
	private String batchId;
	private TaskTemplate taskTemplate;
	private String reportId;
	private String bankId;
	private String dataDate;
	private Operate operate;
	private String startMode;
	private String[] banks;
	private boolean init;
	private String monitorType;
	
	/**
	 * Single-bank constructor: banks stays null. operate must not be null, since its id seeds
	 * monitorType.
	 */
	public BatchTask(TaskContext taskContext, String ssId, String batchId, 
			TaskTemplate taskTemplate, String reportId,
			String bankId, String dataDate, Operate operate,
			String startMode, boolean init) {
		this.taskContext = taskContext;
		this.ssId = ssId;
		this.batchId = batchId;
		this.taskTemplate = taskTemplate;
		this.reportId = reportId;
		this.bankId = bankId;
		this.dataDate = dataDate;
		this.operate = operate;
		this.startMode = startMode;
		this.init = init;
		this.monitorType = operate.getOperId();
	}
	
	/**
	 * Multi-bank constructor: bankId becomes the first entry, e.g. banks {"A","B"} gives bankId
	 * "A", so banks must be non-null and non-empty or this throws.
	 */
	public BatchTask(TaskContext taskContext, String ssId, String batchId, 
			TaskTemplate taskTemplate, String reportId,
			String[] banks, String dataDate, Operate operate,
			String startMode, boolean init) {
		this.taskContext = taskContext;
		this.ssId = ssId;
		this.batchId = batchId;
		this.taskTemplate = taskTemplate;
		this.reportId = reportId;
		this.banks = banks;
		this.bankId = banks[0];
		this.dataDate = dataDate;
		this.operate = operate;
		this.startMode = startMode;
		this.init = init;
		this.monitorType = operate.getOperId();
	}

	public TaskContext getTaskContext() {
		return taskContext;
	}
	
	public String getBatchId() {
		return batchId;
	}
	
	public TaskTemplate getTaskTemplate() {
		return taskTemplate;
	}
	
	public String getReportId() {
		return reportId;
	}
	
	public String getBankId() {
		return bankId;
	}
	
	public String getDataDate() {
		return dataDate;
	}

	public Operate getOperate() {
		return operate;
	}
	
	public String getStartMode() {
		return startMode;
	}
	
	/**
	 * Returns the array itself, so changes made by a caller show up in this task; null for tasks
	 * built with a single bank.
	 */
	public String[] getBanks() {
		return banks;
	}

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public String getMonitorType() {
		return monitorType;
	}

	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}
}
