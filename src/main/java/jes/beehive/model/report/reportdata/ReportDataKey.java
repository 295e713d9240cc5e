/*
 * Identifies a report data set by report id, data date and bank id, with equality and hashing over
 * all three so it can serve as a map key.
 */
package jes.beehive.model.report.reportdata;

import java.io.Serializable;

/**
 * 报表数据key
 *
 */
public class ReportDataKey implements Serializable{
    
	private static final long serialVersionUID = -3226776645107265763L;

	private String reportId;
	private String dataDate;
	private String bankId;
	public ReportDataKey(String reportId,String dataDate,String bankId){
		this.reportId=reportId;
		this.dataDate=dataDate;
		this.bankId=bankId;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// A null bankId matches only another null bankId.
		if (obj instanceof ReportDataKey) {
			ReportDataKey other = (ReportDataKey) obj;
			return reportId.equals(other.getReportId())
					&& dataDate.equals(other.getDataDate())
					&& (bankId == null ? other.getBankId() == null : bankId.equals(other.getBankId()));
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
		// Joins the fields with tabs, so a null bankId hashes as the text null and stays
		// consistent with equals. Changing a field through a setter after the key is stored in a
		// hash map changes its hash, and the entry can then no longer be found.
		return (reportId + "\t" + dataDate + "\t" + bankId).hashCode();
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getDataDate() {
		return dataDate;
	}
	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}
	public String getBankId() {
		return bankId;
	}
	public void setBankId(String bankId) {
		this.bankId = bankId;
	}
	

}
