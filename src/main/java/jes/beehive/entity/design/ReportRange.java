/*
 * Indexes a report's rows, columns and cells so that a position can be looked up either by row and
 * column ID or by real row and column number. The constructor fills all six maps once. Both
 * lookups then resolve the row, then the column, then any stored cell, and they share the same
 * rule for cells that are not in the report.
 */
package jes.beehive.entity.design;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportRange
{
    private Map<String, Row> rowMaps = new HashMap<String, Row>();
    private Map<String, Col> colMaps = new HashMap<String, Col>();
    private Map<Integer, Row> rowRealMaps = new HashMap<Integer, Row>();
    private Map<Integer, Col> colRealMaps = new HashMap<Integer, Col>();
    private Map<CellPosition<String, String>, Cell> cellMaps = new HashMap<CellPosition<String, String>, Cell>();
    private Map<CellPosition<Integer, Integer>, Cell> cellRealMaps = new HashMap<CellPosition<Integer, Integer>, Cell>();

    /**
     * A duplicate row ID or real row number keeps the last row given, because put overwrites the
     * earlier entry; the same holds for columns and for two cells at one position.
     */
    public ReportRange(List<Row> rowList, List<Col> colList, List<Cell> cellList)
    {
        for (Row row : rowList)
        {
            rowMaps.put(row.getRowId(), row);
            rowRealMaps.put(row.getRealRowNum(), row);
        }
        for (Col col : colList)
        {
            colMaps.put(col.getColId(), col);
            colRealMaps.put(col.getRealColNum(), col);
        }
        // Cells are indexed only after all rows and columns, because each cell's real position
        // comes from its row and column. A cell whose row or column ID is unknown is left out of
        // both cell maps.
        for (Cell cell : cellList)
        {
            Row row = rowMaps.get(cell.getRowId());
            Col col = colMaps.get(cell.getColId());
            if (row == null || col == null)
            {
                continue;
            }
            cellMaps.put(new CellPosition<String, String>(cell.getRowId(), cell.getColId()), cell);
            cellRealMaps.put(new CellPosition<Integer, Integer>(row.getRealRowNum(), col.getRealColNum()), cell);
        }
    }

    /**
     * Returns null when the row or column ID is unknown, or when a cell is stored there but its
     * in-report flag is not exactly "Y". A position with no stored cell still yields its row and
     * column, without a cell.
     */
    public CellPosition<Row, Col> getCellPosition(String rowId, String colId)
    {
        Row row = rowMaps.get(rowId);
        if (row == null)
        {
            return null;
        }
        Col col = colMaps.get(colId);
        if (col == null)
        {
            return null;
        }
        Cell cell = cellMaps.get(new CellPosition<String, String>(rowId, colId));
        if (cell != null)
        {
            return "Y".equals(cell.getInReport()) ? new CellPosition<Row, Col>(row, col, cell) : null;
        }
        return new CellPosition<Row, Col>(row, col);
    }

    /**
     * Follows the same rules as the ID lookup but is keyed by the real numbers captured at
     * construction, so changing a row's real number afterwards does not move it in these maps.
     */
    public CellPosition<Row, Col> getCellPosition(Integer realRow, Integer realCol)
    {
        Row row = rowRealMaps.get(realRow);
        if (row == null)
        {
            return null;
        }
        Col col = colRealMaps.get(realCol);
        if (col == null)
        {
            return null;
        }
        Cell cell = cellRealMaps.get(new CellPosition<Integer, Integer>(realRow, realCol));
        if (cell != null)
        {
            return "Y".equals(cell.getInReport()) ? new CellPosition<Row, Col>(row, col, cell) : null;
        }
        return new CellPosition<Row, Col>(row, col);
    }

}
