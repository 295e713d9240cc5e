/*
 * Bean holding, for one report cell given by report, row and column ids, a source table and field,
 * a calculation operator, a base value name, a legal person code and a start and end date, all as
 * strings. It carries no logic, equals or hashCode.
 */
package jes.beehive.entity;

public class BeehiveBvInfo {
	private String bvInfoId;
	private String reportId;
	private String indexRowId;
	private String indexColId;
	private String sourceTable;
	private String sourceField;
	/**
	 * Stored as free text; no set of allowed operators is checked here.
	 */
	private String calcOperater;
	private String baseValueName;
	private String legalPersonCode;
	/**
	 * Dates are plain strings, so no format or start-before-end check happens in this class; any
	 * comparison is up to callers.
	 */
	private String startDate;
	private String endDate;
	
	public String getBvInfoId() {
		return bvInfoId;
	}
	public void setBvInfoId(String bvInfoId) {
		this.bvInfoId = bvInfoId;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getIndexRowId() {
		return indexRowId;
	}
	public void setIndexRowId(String indexRowId) {
		this.indexRowId = indexRowId;
	}
	public String getIndexColId() {
		return indexColId;
	}
	public void setIndexColId(String indexColId) {
		this.indexColId = indexColId;
	}
	public String getSourceTable() {
		return sourceTable;
	}
	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}
	public String getSourceField() {
		return sourceField;
	}
	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}
	public String getCalcOperater() {
		return calcOperater;
	}
	public void setCalcOperater(String calcOperater) {
		this.calcOperater = calcOperater;
	}
	public String getBaseValueName() {
		return baseValueName;
	}
	public void setBaseValueName(String baseValueName) {
		this.baseValueName = baseValueName;
	}
	public String getLegalPersonCode() {
		return legalPersonCode;
	}
	public void setLegalPersonCode(String legalPersonCode) {
		this.legalPersonCode = legalPersonCode;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
