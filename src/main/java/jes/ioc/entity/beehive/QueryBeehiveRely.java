package jes.ioc.entity.beehive;

/**
 * A dependency rule as listed by the rule query, with the names of its report, row and column.
 */
public class QueryBeehiveRely extends BeehiveRely {
	private String reportName;
	private String rowName;
	private String colName;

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
}
