/*
 * Extends the design-time report entity with its runtime definition, two free string fields and a
 * big-report flag, and stays serializable.
 */
package jes.beehive.model.report;

import java.io.Serializable;

public class Report extends jes.beehive.entity.design.Report implements Serializable {

	private static final long serialVersionUID = -7914316722134027791L;

	private ReportDefine reportDefine;

	private String p1;
	private String p2;
	private boolean bigReport;

	@Override
	public String toString() {
		return "Report [reportDefine=" + reportDefine + ", p1=" + p1 + ", p2=" + p2 + "]";
	}
	public ReportDefine getReportDefine() {
		return reportDefine;
	}

	public void setReportDefine(ReportDefine reportDefine) {
		this.reportDefine = reportDefine;
	}

	public String getP1() {
		return p1;
	}

	public void setP1(String p1) {
		this.p1 = p1;
	}

	public String getP2() {
		return p2;
	}

	public void setP2(String p2) {
		this.p2 = p2;
	}

	public boolean isBigReport() {
		return bigReport;
	}

	public void setBigReport(boolean bigReport) {
		this.bigReport = bigReport;
	}

}
