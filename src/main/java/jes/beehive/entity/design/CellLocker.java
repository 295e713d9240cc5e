/*
 * Plain holder naming one cell by reportId, rowId and colId for a given dataDate and bankId,
 * together with an editFlag; it has only getters and setters, and every field starts null, so
 * callers must fill each key part themselves.
 */
package jes.beehive.entity.design;

public class CellLocker {
	private String reportId;

	private String rowId;

	private String colId;

	private String dataDate;
	
	private String bankId;
	
	private String editFlag;

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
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

	public String getEditFlag() {
		return editFlag;
	}

	public void setEditFlag(String editFlag) {
		this.editFlag = editFlag;
	}
	
}
