/*
 * Holds one trace node's cell data as text, on top of the tree fields it inherits. The class has
 * no logic, so each value is exactly what the caller set, null by default, and numbers are never
 * parsed or rounded here.
 */
package jes.beehive.model;

import jes.pub.model.TreeNodeModel;

/**
 * A node of the data trace tree: one institution's value of a cell, with its initial value, the
 * previous period's and previous year end's values, and how it was changed.
 */
public class DataTraceTreeNodeMode extends TreeNodeModel {
	/**
	 * rowId and colId locate the cell, while rowName and colName only label it. Setting an id
	 * leaves its name unchanged.
	 */
	private String rowId;
	private String rowName;
	private String colId;
	private String colName;
	/**
	 * colValue, initValue, sqValue and snmValue are kept side by side so a view can compare them.
	 * No difference between them is computed here.
	 */
	private String colValue;
	private String initValue;
	private String sqValue;
	private String snmValue;
	private String dataDate;
	/**
	 * modifyValue, bsqcValue and originalValue are stored independently. Nothing here keeps them
	 * consistent with colValue.
	 */
	private String modifyValue;
	private String bsqcValue;
	private String originalValue;

	public String getRowId() {
		return rowId;
	}
	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
	public String getRowName() {
		return rowName;
	}
	public void setRowName(String rowName) {
		this.rowName = rowName;
	}
	public String getColId() {
		return colId;
	}
	public void setColId(String colId) {
		this.colId = colId;
	}
	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	public String getColValue() {
		return colValue;
	}
	public void setColValue(String colValue) {
		this.colValue = colValue;
	}
	public String getInitValue() {
		return initValue;
	}
	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}
	public String getSqValue() {
		return sqValue;
	}
	public void setSqValue(String sqValue) {
		this.sqValue = sqValue;
	}
	public String getSnmValue() {
		return snmValue;
	}
	public void setSnmValue(String snmValue) {
		this.snmValue = snmValue;
	}
	public String getDataDate() {
		return dataDate;
	}
	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}
	public String getModifyValue() {
		return modifyValue;
	}
	public void setModifyValue(String modifyValue) {
		this.modifyValue = modifyValue;
	}
	public String getBsqcValue() {
		return bsqcValue;
	}
	public void setBsqcValue(String bsqcValue) {
		this.bsqcValue = bsqcValue;
	}
	public String getOriginalValue() {
		return originalValue;
	}
	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}
}
