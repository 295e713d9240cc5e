package jes.beehive.batch;

import java.io.Serializable;
import java.util.List;

/**
 * What one batch run covers: its reports, banks and operations for one data date. Kept per batch
 * and sent to other nodes as JSON.
 */
public class BatchProducts implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<String> reportIds;
	private List<String> bankIds;
	private List<String> operIds;
	private String dataDate;
	private String summaryTypeId;

	public List<String> getReportIds() {
		return reportIds;
	}
	public void setReportIds(List<String> reportIds) {
		this.reportIds = reportIds;
	}
	public List<String> getBankIds() {
		return bankIds;
	}
	public void setBankIds(List<String> bankIds) {
		this.bankIds = bankIds;
	}
	public List<String> getOperIds() {
		return operIds;
	}
	public void setOperIds(List<String> operIds) {
		this.operIds = operIds;
	}
	public String getDataDate() {
		return dataDate;
	}
	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}
	public String getSummaryTypeId() {
		return summaryTypeId;
	}
	public void setSummaryTypeId(String summaryTypeId) {
		this.summaryTypeId = summaryTypeId;
	}
}
