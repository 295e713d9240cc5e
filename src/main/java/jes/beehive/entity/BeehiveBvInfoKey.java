/*
 * Bean with the BeehiveBvInfo fields minus bvInfoId, calcOperater, legalPersonCode and the date
 * range: report, row and column ids, source table and field, and base value name. BeehiveBvInfo
 * does not extend it, and neither defines equals or hashCode.
 */
package jes.beehive.entity;

public class BeehiveBvInfoKey {
	private String reportId;
	private String indexRowId;
	private String indexColId;
	private String sourceTable;
	private String sourceField;
	private String baseValueName;
	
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
	public String getBaseValueName() {
		return baseValueName;
	}
	public void setBaseValueName(String baseValueName) {
		this.baseValueName = baseValueName;
	}
}
