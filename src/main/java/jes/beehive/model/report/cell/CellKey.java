package jes.beehive.model.report.cell;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a cell, either by row and column id or by row and column number. Keys compare by all
 * four values, so a key by id never equals a key by number.
 */
public class CellKey implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String rowId;
	protected String colId;
	protected int rowNum;
	protected int colNum;

	public CellKey(String rowId, String colId) {
		this.rowId = rowId;
		this.colId = colId;
	}

	public CellKey(int rowNum, int colNum) {
		this.rowNum = rowNum;
		this.colNum = colNum;
	}

	public String getRowId() {
		return rowId;
	}
	public String getColId() {
		return colId;
	}
	public int getRowNum() {
		return rowNum;
	}
	public int getColNum() {
		return colNum;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CellKey)) {
			return false;
		}
		CellKey other = (CellKey) obj;
		return rowNum == other.rowNum && colNum == other.colNum
				&& Objects.equals(rowId, other.rowId) && Objects.equals(colId, other.colId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(rowId, colId, rowNum, colNum);
	}
}
