package jes.beehive.entity.design;

/**
 * A formula as listed by the formula query: the formula with the names of its report, row and
 * column, and infoValue, the name of its calc type.
 */
public class QueryFormula extends Formula {
	private String reportId;
	private String reportName;
	private String rowName;
	private String colName;
	private String infoValue;

	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public String getRowName() {
		return rowName;
	}
	public void setRowName(String rowName) {
		this.rowName = rowName;
	}
	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	public String getInfoValue() {
		return infoValue;
	}
	public void setInfoValue(String infoValue) {
		this.infoValue = infoValue;
	}
}
