/*
 * Bean with the BeehiveBvFilter fields left after dropping bvFilterId, filterOrder and bvInfoId:
 * report, row and column ids, field id and value, and base value name. BeehiveBvFilter does not
 * extend it, so both are filled separately.
 */
package jes.beehive.entity;

public class BeehiveBvFilterKey {
	private String reportId;
	private String indexRowId;
	private String indexColId;
	private String fieldId;
	private String fieldValue;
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
	public String getFieldId() {
		return fieldId;
	}
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
	public String getFieldValue() {
		return fieldValue;
	}
	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
	public String getBaseValueName() {
		return baseValueName;
	}
	public void setBaseValueName(String baseValueName) {
		this.baseValueName = baseValueName;
	}
}
