/*
 * Bean locating one report cell for a bank and data date by report, row and column ids, plus a
 * forWhat string; FillMemoFlag extends it with a subKey. It has no equals or hashCode.
 */
package jes.beehive.entity;

public class FillMemoFlagKey {
	private String reportId;
	private String bankId;
	private String dataDate;
	private String rowId;
	private String colId;
	private String forWhat;
	
	
	/**
	 * Leaves every field null for filling through setters.
	 */
	public FillMemoFlagKey() {
		super();
	}
	/**
	 * Fills all six fields in the given order; all are strings, so swapped arguments still
	 * compile.
	 */
	public FillMemoFlagKey(String reportId, String bankId, String dataDate,
			String rowId, String colId, String forWhat) {
		super();
		this.reportId = reportId;
		this.bankId = bankId;
		this.dataDate = dataDate;
		this.rowId = rowId;
		this.colId = colId;
		this.forWhat = forWhat;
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
	public String getForWhat() {
		return forWhat;
	}
	public void setForWhat(String forWhat) {
		this.forWhat = forWhat;
	}
}
