/*
 * Plain holder assigning one cell, identified by reportId, rowId and colId within caliberId, to a
 * department via deptId; there is no logic beyond getters and setters.
 */
package jes.beehive.entity.design;

import java.io.Serializable;

/**
 * 按部门划分的单元格
 */
public class DeptCell implements Serializable {

	private static final long serialVersionUID = -5299810611112864063L;

	/**
	 * 报表编号
	 */
	protected String reportId;

	/**
	 * 用户定义行ID
	 */
	protected String rowId;

	/**
	 * 用户定义列ID
	 */
	protected String colId;

	/**
	 * 部门编号
	 */
	protected String deptId;

	/**
	 * 口径编号
	 */
	protected String caliberId;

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

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	/**
	 * Caliber ids built by Caliber.makeCaliberId begin with their report id followed by "@", so
	 * getReportIdByCaliberId recovers it; nothing here checks that it matches reportId.
	 */
	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}
}
