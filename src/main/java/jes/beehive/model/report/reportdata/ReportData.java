/*
 * Holds one report's cell values for a data date and bank as a 1-based grid of rows and columns,
 * and tracks, per row id, the span of rows a variable-length row occupies. Row and column ids are
 * resolved to positions through the report definition, then get and put work on the grid by
 * number, growing it on write. When the report has variable-length rows, each put widens the span
 * for the cell's row id, removeExpendRow drops a span's rows, and reorgExpend shifts the spans
 * after a row. getModifiedDatas compares this data, taken as the stored copy, with an edited copy
 * cell by cell.
 */
package jes.beehive.model.report.reportdata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

/**
 * 报表数据类
 * 
 */

public class ReportData extends ReportDataKey implements Serializable, Cloneable {
    
	private static final long serialVersionUID = -8532885347503792585L;
	
	private static final Logger		logger		= Logger.getLogger(ReportData.class);

	/**
	 * Source of the definition used for every id lookup; clone hands the same instance to the
	 * copy.
	 */
	private Report report;

	public ReportData(Report report, String dataDate, String bankId) {
		super(report.getReportId(), dataDate, bankId);
		this.report = report;
	}

	/**
	 * Row i of the report is at index i-1; a row list may be shorter than the column count and may
	 * hold null gaps.
	 */
	private List<List<CellValue>> datas = new ArrayList<List<CellValue>>();

	public List<CellValue> getRow(String rowId) {
		Row row = report.getReportDefine().getRow(rowId);
		if (null == row)
			return null;
		// Uses the definition's real row number, so for a variable-length row this returns its
		// first defined position.
		return getRow(row.getRealRowNum());
	}

	public List<CellValue> getRow(int rowNum) {
		// Valid rowNum runs from 1 to datas.size(); a rowNum past the end returns null instead of
		// throwing.
		if (rowNum > datas.size())
			return null;
		return datas.get(rowNum - 1);
	}

	public CellValue get(String rowId, String colId) {
		Cell cell = report.getReportDefine().getCells().get(new CellKey(rowId, colId));
		if (null == cell) {
		    logger.warn("caliberId:【"+report.getReportDefine().getCaliber().getCaliberId() + "】，"
					+ " rowId:【" + rowId + "】，colId:【" + colId + "】 单元格未定义。");
			return null;
		}
		return get(cell.getRowNum(), cell.getColNum());
	}

	public CellValue get(String rowId, String colId, int rowNum) {
		Cell cell = report.getReportDefine().getCells().get(new CellKey(rowId, colId));
		if (null == cell) {
		    logger.warn("reportId:【" + this.getReportId() + "】，"
					+ " rowId:【" + rowId + "】，colId:【" + colId + "】 单元格未定义。");
			return null;
		}
		// A rowNum of 0 means the cell's defined row; any other value targets that row, such as an
		// expanded copy of a variable-length row.
		if (0 == rowNum)
			rowNum = cell.getRowNum();
		return get(rowNum, cell.getColNum());
	}

	public CellValue get(int rowNum, int colNum) {

		int r = rowNum - 1;
		// Out-of-range positions and null gaps both yield null, so callers cannot tell an unset
		// cell from one beyond the grid.
		if (r >= datas.size())
			return null;
		int c = colNum - 1;
		List<CellValue> data = datas.get(r);
		if (c >= data.size())
			return null;
		return data.get(c);
	}

	public void put(CellValue cv) {
		Cell cell = cv.getCell();

		put(cell.getRowNum(), cell.getColNum(), cv);
	}

	/**
	 * rowId and colId appear only in the warning; the position comes from the cell attached to cv.
	 */
	public void put(String rowId, String colId, CellValue cv) {
		Cell cell = cv.getCell();
		if (null == cell) {
		    logger.warn("reportId:【" + this.getReportId() + "】，"
					+ " rowId:【" + rowId + "】，colId:【" + colId + "】 单元格未定义。");
			return;
		}
		put(cell.getRowNum(), cell.getColNum(), cv);
	}

	public void put(String rowId, String colId, int rowNum, CellValue cv) {
		Cell cell = cv.getCell();
		if (null == cell) {
		    logger.warn("reportId:【" + this.getReportId() + "】，" + " rowId:【" + rowId + "】，colId:【" + colId
					+ "】 单元格未定义。");
			return;
		}
		// Keeps the cell's column but writes to the caller's row, which is how expanded rows of a
		// variable-length row are filled.
		put(rowNum, cell.getColNum(), cv);
	}

	public void put(int rowNum, int colNum, CellValue cv) {
		int r = rowNum - 1;
		// Pads with empty rows and null cells so set never goes out of range; e.g. put(3, 2, cv)
		// on an empty grid adds three rows and leaves row 3 as [null, cv].
		while (r >= datas.size()) {
			datas.add(new ArrayList<CellValue>());
		}
		int c = colNum - 1;
		List<CellValue> data = datas.get(r);
		while (c >= data.size()) {
			data.add(null);
		}
		data.set(c, cv);

		String rowId = cv.getCell().getRowId();
		// Each write extends the span of the cell's row id to cover rowNum, so the span grows to
		// include every row written for that id.
		if (report.isRowLength()) {
			updateExpend(rowId, rowNum, rowNum);
		}
	}

	/**
	 * 根据rowId更新Expend， 没有的话新增
	 * 
	 * @param key
	 * @param start
	 * @param end
	 */
	public void updateExpend(String key, int start, int end) {

		// Only widens: an existing span [5,7] becomes [4,7] after (4,4) and [5,9] after (9,9); a
		// call inside the span changes nothing.
		if (expends.containsKey(key)) {
			Expend expend = expends.get(key);
			if (expend.start > start) {
				expend.setStart(start);
			}
			if (expend.end < end) {
				expend.setEnd(end);
			}
		} else {
			expends.put(key, new Expend(start, end));
		}
	}

	/**
	 * 在rowNum前插入行
	 * 
	 * @param rowNum
	 */
	public void addRow(int rowNum) {
		int r = rowNum - 1;
		// Pads so that index r exists as an insertion point; e.g. with 2 rows, addRow(5) adds rows
		// 3 and 4, then inserts an empty row 5. Spans in expends are not shifted here.
		while (r > datas.size()) {
			datas.add(new ArrayList<CellValue>());
		}
		datas.add(r, new ArrayList<CellValue>());
	}

	/**
	 * 清除上次录入记录
	 * 
	 * @param rowId
	 */
	public void removeExpendRow(String rowId) {
		if (report.isRowLength() && expends.containsKey(rowId)) {
			Expend expend = expends.get(rowId);
			int num = expend.getStart();
			// Removes from the highest index down so lower indices stay valid; span [5,7] removes
			// rows 7, 6 and 5, and later rows move up three places.
			for (int r = expend.getEnd() - 1; r >= num - 1; r--)
				datas.remove(r);
			// Collapses the span to its start row, giving size 1, so later puts for this row id
			// widen it again from there.
			expend.setEnd(num);
		}
	}

	/**
	 * 重新组织关联定义
	 */
	public void reorgExpend(String key, int end) {
		if (report.isRowLength()) {
			ReportDefine reportDefine = report.getReportDefine();
			// Recursion ends when the definition has no row after key.
			Row row = reportDefine.getNextRow(key);
			if (null == row)
				return;
			String rowId = row.getRowId();
			// 调整幅度 : 当期长度 - 原定义长度
			if (expends.containsKey(key)) {
				// The next row starts at key's actual end plus the defined gap between the two
				// rows; e.g. key defined at row 10 but ending at 14, with the next row defined at
				// 11, gives 15.
				end = getEnd(key) + (row.getRealRowNum() - reportDefine.getRow(key).getRealRowNum());
			} else {
				// Without a span for key, the next row moves by how far end is from key's defined
				// row; the end argument is read only here.
				end = row.getRealRowNum() + (end - reportDefine.getRow(key).getRealRowNum());
			}

			if (expends.containsKey(rowId)) {
				Expend nextExp = expends.get(rowId);
				// Moves the next span to begin at end while keeping its size, so [11,12] with end
				// 15 becomes [15,16].
				int size = nextExp.getSize();
				nextExp.setStart(end);
				nextExp.setEnd(end + size - 1);
			}

			// Passes the next row's new start; the next call ignores it when that row has a span,
			// since that span was just updated.
			reorgExpend(rowId, end);

		}
	}

	/**
	 * 变长行的起止行号，按rowId存放
	 */
	private Map<String, Expend> expends = new ConcurrentHashMap<String, Expend>();

	/**
	 * Inclusive row range; getSize counts both ends, so [5,7] is 3 rows and the placeholder
	 * [-1,-1] is 1.
	 */
	public class Expend implements Serializable {
		private static final long serialVersionUID = -8836745189224773903L;

		public Expend(int start, int end) {
			this.start = start;
			this.end = end;
		}

		private int start, end;

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		public int getSize() {
			return end - start + 1;
		}

		@Override
		public String toString() {
			return "start[" + start + "] end[" + end + "]";
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Collection<Row> rows = report.getReportDefine().getRowValues();
		Collection<Col> cols = report.getReportDefine().getColValues();
		sb.append("[行/列]");
		for (Col col : cols) {
			sb.append("[").append(col.getRealColNum()).append("]");

		}
		sb.append("\n");
		// Printing begins at the first defined row's real number, so grid rows above it are
		// skipped, and null cells print as [null].
		int fr = rows.iterator().next().getRealRowNum();
		for (int r = fr; r <= datas.size(); r++) {
			sb.append("[").append(r).append("]");
			List<CellValue> data = datas.get(r - 1);
			for (Col col : cols) {
				CellValue cv = null;
				int c = col.getRealColNum() - 1;
				if (c < data.size()) {
					cv = data.get(c);
				}
				if (null == cv) {
					sb.append("[" + cv + "]");
					continue;
				}

				sb.append("[" + cv.getRawValue() + "]");
			}
			sb.append("\n");
		}
		for (Map.Entry<String, Expend> entity : expends.entrySet()) {

			sb.append(entity.getKey()).append("【").append(entity.getValue().toString()).append("】").append("\n");
		}
		return sb.toString();
	}

	public Expend getExpend(String key) {

		// Unlike getStart and getEnd, a missing key is stored with a [-1,-1] placeholder, so the
		// returned object is live and edits to it show up in expends.
		Expend exp = expends.get(key);
		if (null == exp) {
			exp = new Expend(-1, -1);
			expends.put(key, exp);
		}
		return exp;
	}

	public int getStart(String key) {
		if (expends.containsKey(key)) {
			return expends.get(key).getStart();
		}
		// -1 signals that this row id has no span.
		return -1;
	}

	public int getEnd(String key) {
		if (expends.containsKey(key)) {
			return expends.get(key).getEnd();
		}
		return -1;
	}

	public Report getReport() {
		return report;
	}

	/**
	 * 获取修改过的数据
	 */
	public List<CellValue> getModifiedDatas(ReportData reportData) {
		// Stays empty when the two calibers differ, so nothing is reported as changed.
		List<CellValue> modifiedDatas = new ArrayList<CellValue>();

		ReportDefine reportDefine = report.getReportDefine();
		// 检查口径id是否相同
		if (reportDefine.getCaliber().getCaliberId()
				.equals(reportData.getReport().getReportDefine().getCaliber().getCaliberId())) {
			Collection<Row> rows = reportDefine.getRowValues();
			Collection<Col> cols = reportDefine.getColValues();
			// 按行依次进行比较
			for (Row row : rows) {

				if (null == row)
					continue;

				for (Col col : cols) {
					if (null == col)
						continue;
					int rowNum = row.getRealRowNum();
					int colNum = col.getRealColNum();

					// Only positions named by a defined row and column are visited, and only cells
					// flagged as in the report are compared.
					Cell cell = getReport().getReportDefine().getCell(rowNum, colNum);
					// 注意：数据中除了有表格数据，还可能包含表格以外的数据

					if (null != cell && cell.isInReport()) {
						
						CellValue cv = reportData.get(rowNum, colNum);// 修改之后的单元格数据
						CellValue dbCv = this.get(rowNum, colNum);// 数据库中的单元格数据
						
						CellValue modifiedCv = getModifiedCv(cv,dbCv);
						if(null!=modifiedCv){
							modifiedDatas.add(modifiedCv);
						}
					}

				}
			}
		}
		return modifiedDatas;
	}
	
	/**
	 * Returns the value to save, or null if unchanged: a new cell needing save is returned, a
	 * saved cell now missing yields an empty CellValue for the same cell, and otherwise both
	 * values are compared.
	 */
	public CellValue getModifiedCv(CellValue cv,CellValue dbCv){
		if (null == dbCv) {// 数据库中没有改单元格的数据
			if (null != cv && cv.needSave()) {// 修改之后有数据，而且需要保存
				return cv;
			}
		
		} else if (dbCv.needSave()) {// 数据库中有改单元格的数据，而且需要保存
			if (null == cv) {// 但是修改之后却没有数据了
				return new CellValue(dbCv.getCell());
			} 
		}
		
		if (null != dbCv && null != cv) {
			if (cv.getCell().isNumeric()) {// 带有数值属性的单元格
				// Numeric cells compare calc values with compareTo, so 1.0 and 1.00 count as
				// equal.
				if (0 != ((BigDecimal) dbCv.getCalcValue())
						.compareTo((BigDecimal) cv.getCalcValue())) {// 数据库中的值与修改之后的值不一样
					return cv;
				}
			} else {// 不带有数值属性的单元格
				// Text cells treat any two empty raw values as equal and otherwise compare raw
				// strings exactly.
				if (StringUtil.isEmpty(dbCv.getRawValue())
						&& !StringUtil.isEmpty(cv.getRawValue())) {// 数据库中的值是空的 且 修改之后的值不为空
					return cv;
				} else if (!StringUtil.isEmpty(dbCv.getRawValue())
						&& StringUtil.isEmpty(cv.getRawValue())) {// 数据库中的值不为空 且 修改之后的值是空的
					return cv;
				} else if(!StringUtil.isEmpty(dbCv.getRawValue())
						&& !StringUtil.isEmpty(cv.getRawValue())
						&& !cv.getRawValue().equals(dbCv.getRawValue())){// 都不为空且值不一样
					return cv;
				}
			}
		}
		return null;
	}

	@Override
	public ReportData clone() {
		// The copy holds new CellValue objects loaded from each raw value, while the Report is
		// shared.
		ReportData newRd = new ReportData(report, getDataDate(), getBankId());
		int rowNum = 0;
		for (List<CellValue> data : datas) {
			rowNum++;
			for (CellValue cv : data) {
				if (null == cv)
					continue;
				CellValue newCv = new CellValue(cv.getCell());
				newCv.setValueFromDb(cv.getRawValue());
				// Uses the list position as the row but the cell's own defined column; with
				// variable-length rows, the copy's put rebuilds spans from these writes.
				newRd.put(rowNum, cv.getCell().getColNum(), newCv);
			}
		}
		return newRd;
	}
}
