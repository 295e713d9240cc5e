package jes.beehive.entity.design;

import java.util.Objects;

/**
 * A row and a column of a report range, by id, by real number or as objects, with the cell
 * defined there if any. Positions compare by row and column only, so a fresh position finds an
 * entry of a map.
 */
public class CellPosition<A, B> {
	private final A row;
	private final B col;
	private final Cell cell;

	public CellPosition(A row, B col) {
		this(row, col, null);
	}

	public CellPosition(A row, B col, Cell cell) {
		this.row = row;
		this.col = col;
		this.cell = cell;
	}

	public A getRow() {
		return row;
	}
	public B getCol() {
		return col;
	}
	public Cell getCell() {
		return cell;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CellPosition)) {
			return false;
		}
		CellPosition<?, ?> other = (CellPosition<?, ?>) obj;
		return Objects.equals(row, other.row) && Objects.equals(col, other.col);
	}

	@Override
	public int hashCode() {
		return Objects.hash(row, col);
	}
}
