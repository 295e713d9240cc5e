/*
 * Holds one dependency rule as plain fields with getters and setters; the class itself computes
 * nothing and checks no values.
 */
package jes.ioc.entity.beehive;

/**
 * One dependency rule of a cell (beehive_rely): the formula text of a report cell, indexed by its
 * relation type, so that the cells that depend on others can be found.
 */
public class BeehiveRely {
	private String caliberId;
	private String rowId;
	private String colId;
	private String relyType;
	private String reportId;
	private String ssId;
	/**
	 * Neither constructor sets this field, so a rule built from its keys alone carries no formula
	 * text until setContent is called.
	 */
	private String content;
	private String contentDesc;

	/**
	 * Leaves every field null, for callers that fill the object through its setters.
	 */
	public BeehiveRely() {
	}

	/**
	 * Sets the six key and type fields; content and contentDesc stay null until their setters are
	 * called.
	 */
	public BeehiveRely(String caliberId, String rowId, String colId, String relyType, String reportId, String ssId) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.colId = colId;
		this.relyType = relyType;
		this.reportId = reportId;
		this.ssId = ssId;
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
	public String getRelyType() {
		return relyType;
	}
	public void setRelyType(String relyType) {
		this.relyType = relyType;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContentDesc() {
		return contentDesc;
	}
	public void setContentDesc(String contentDesc) {
		this.contentDesc = contentDesc;
	}
}
