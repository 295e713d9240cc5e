/*
 * Bean for one filter condition tied to a report cell: report id with row and column ids, a field
 * id and the value to match, an ordering number, a base value name and a bvInfoId string. It holds
 * data only, with no equals or hashCode, so instances compare by identity.
 */
package jes.beehive.entity;

public class BeehiveBvFilter {
	private String bvFilterId;
	private String reportId;
	private String indexRowId;
	private String indexColId;
	private String fieldId;
	private String fieldValue;
	/**
	 * Boxed Short, so it is null until set; no range is checked here.
	 */
	private Short filterOrder;
	private String baseValueName;
	private String bvInfoId;
	
	public String getBvFilterId() {
		return bvFilterId;
	}
	public void setBvFilterId(String bvFilterId) {
		this.bvFilterId = bvFilterId;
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
	public Short getFilterOrder() {
		return filterOrder;
	}
	public void setFilterOrder(Short filterOrder) {
		this.filterOrder = filterOrder;
	}
	public String getBaseValueName() {
		return baseValueName;
	}
	public void setBaseValueName(String baseValueName) {
		this.baseValueName = baseValueName;
	}
	public String getBvInfoId() {
		return bvInfoId;
	}
	public void setBvInfoId(String bvInfoId) {
		this.bvInfoId = bvInfoId;
	}
}
