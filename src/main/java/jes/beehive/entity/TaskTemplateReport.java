package jes.beehive.entity;

/**
 * A report of a task template (beehive_tt_reports) with its run order.
 */
public class TaskTemplateReport extends TaskTemplateReportKey {
	private Integer runOrder;

	public Integer getRunOrder() {
		return runOrder;
	}
	public void setRunOrder(Integer runOrder) {
		this.runOrder = runOrder;
	}
}
