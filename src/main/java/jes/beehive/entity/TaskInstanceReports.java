package jes.beehive.entity;

/**
 * A report of one task instance (beehive_ti_reports), with its run order.
 */
public class TaskInstanceReports extends TaskInstanceReportsKey {
	private Integer runOrder;
	private String status1;
	private String status2;

	public TaskInstanceReports() {
	}

	/**
	 * Takes the subsystem, template, report and run order of a template report; the data date is
	 * set by the caller.
	 */
	public TaskInstanceReports(TaskTemplateReport tr) {
		setSsId(tr.getSsId());
		setTaskTemplateId(tr.getTaskTemplateId());
		setReportId(tr.getReportId());
		this.runOrder = tr.getRunOrder();
	}

	public Integer getRunOrder() {
		return runOrder;
	}
	public void setRunOrder(Integer runOrder) {
		this.runOrder = runOrder;
	}
	public String getStatus1() {
		return status1;
	}
	public void setStatus1(String status1) {
		this.status1 = status1;
	}
	public String getStatus2() {
		return status2;
	}
	public void setStatus2(String status2) {
		this.status2 = status2;
	}
}
