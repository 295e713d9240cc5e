/*
 * Carries the four values that identify one report status record: subsystem id, report id, bank id
 * and data date, with toString printing all four. Equality is Object's identity comparison, since
 * equals and hashCode are not overridden.
 */
package jes.beehive.entity;

public class ReportStatusKey {
	private String ssId;
	private String reportId;
	private String bankId;
	private String dataDate;
	@Override
	public String toString() {
		return "ReportStatusKey [ssId=" + ssId + ", reportId=" + reportId
				+ ", bankId=" + bankId + ", dataDate=" + dataDate + "]";
	}
	/**
	 * Leaves all four fields null, to be filled through the setters.
	 */
	public ReportStatusKey() {
		
	}
	public ReportStatusKey(String ssId, String reportId, String bankId,
			String dataDate) {
		super();
		this.ssId = ssId;
		this.reportId = reportId;
		this.bankId = bankId;
		this.dataDate = dataDate;
	}
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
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
	
}
