package jes.beehive.entity.design;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a formula within a caliber: its cell (a null row or column id means the whole row
 * or column), its calc type and its group. Keys compare by these four values, so a fresh key, or
 * a Formula with the same values, finds an entry of a formula map.
 */
public class FormulaKey implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String rowId;
	protected String colId;
	protected String calcType;
	protected String groupId;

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
	public String getCalcType() {
		return calcType;
	}
	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FormulaKey)) {
			return false;
		}
		FormulaKey other = (FormulaKey) obj;
		return Objects.equals(rowId, other.rowId) && Objects.equals(colId, other.colId)
				&& Objects.equals(calcType, other.calcType) && Objects.equals(groupId, other.groupId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(rowId, colId, calcType, groupId);
	}
}
