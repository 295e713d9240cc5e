/*
 * Holds one attention row plus display values as a mutable bean with no checks: reportId,
 * caliberId, rowId and colId name the cell, userId tells a user's row from the shared one, and the
 * remaining fields stay null unless a list query fills them.
 */
package jes.beehive.entity;

/**
 * A cell under special attention (beehive_cell_attention). A null userId marks the shared
 * configuration row. The names, attention (Y/N), bankId, dataDate and cellRowId are filled by the
 * list queries only.
 */
public class SyncCell {
	private String reportId;
	private String caliberId;
	private String rowId;
	private String colId;
	/**
	 * Null carries meaning here, the shared row, so code that fills in a missing userId turns a
	 * shared row into a user's row.
	 */
	private String userId;
	private String reportName;
	private String rowName;
	private String colName;
	private String bankId;
	private String dataDate;
	private String cellRowId;
	/**
	 * A string, not a boolean; null means no list query filled it, not that the answer is N.
	 */
	private String attention;

	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getCaliberId() {
		return caliberId;
	}
	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}
	public String getRowId() {
		return rowId;
	}
	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
	public String getColId() {
		return colId;
	}
	public void setColId(String colId) {
		this.colId = colId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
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
	public String getCellRowId() {
		return cellRowId;
	}
	public void setCellRowId(String cellRowId) {
		this.cellRowId = cellRowId;
	}
	public String getAttention() {
		return attention;
	}
	public void setAttention(String attention) {
		this.attention = attention;
	}
}
