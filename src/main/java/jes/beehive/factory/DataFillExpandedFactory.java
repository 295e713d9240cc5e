/*
 * Keeps a static registry of expansion providers keyed by type. The static getters look up the
 * registered instance and pass the call to its abstract page, data or click-cell method, so a type
 * must be registered before it is looked up. Each instance also holds display settings. Shared
 * helpers page the initial rows and fill each data row with bank, report, row and column names and
 * with normalised numeric values.
 */
package jes.beehive.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.pub.entity.Inst;
import jes.utils.StringUtil;

public abstract class DataFillExpandedFactory {

	public enum EVENT_TYPE {
		cell, allCells, expButton
	}

	public enum REGION {
		east, south, popup
	}

	private String defPage = "gridExpanded.js";
	private String iconCls;
	private String handler;
	private String text;
	private String textId;
	private String type;
	private String eventType = EVENT_TYPE.cell.name();
	private String region = REGION.east.name();
	/**
	 * Shared by every subclass: register writes to it and the static lookups read from it.
	 */
	private static Map<String, DataFillExpandedFactory> expandeds = new HashMap<String, DataFillExpandedFactory>();

	private static DataFillExpandedFactory getExpanded(String type) {
		return DataFillExpandedFactory.expandeds.get(type);
	}

	/**
	 * Sets the type on the instance before storing it, so getType and the sorted listing match the
	 * key; registering the same type again replaces the earlier entry.
	 */
	public static void register(String type, DataFillExpandedFactory expanded) {
		expanded.setType(type);
		expandeds.put(type, expanded);
	}

	/**
	 * Copies the registered instances into a new list ordered by type string.
	 */
	public static List<DataFillExpandedFactory> getExpandeds() {
		List<DataFillExpandedFactory> l = new ArrayList<DataFillExpandedFactory>();
		for (DataFillExpandedFactory e : expandeds.values()) {
			l.add(e);
		}
		Collections.sort(l, new Comparator<DataFillExpandedFactory>() {
			public int compare(DataFillExpandedFactory o1, DataFillExpandedFactory o2) {
				if (null == o1 && null == o2) return 0;
				return o1.type.compareTo(o2.type);
			}
		});
		return l;
	}

	public static String getPage(String type) {
		return getExpanded(type).getExpandedPage();
	}

	public static Object getDatas(String type, Map<String, String> params) {
		return getExpanded(type).getExpandedDatas(params);
	}

	public static Map<String, Object> getClickCells(String type, Map<String, Object> params) {
		return getExpanded(type).getExpandedClickCells(params);
	}

	public abstract String getExpandedPage();

	public abstract Object getExpandedDatas(Map<String, String> params);

	public abstract Map<String, Object> getExpandedClickCells(Map<String, Object> params);

	/**
	 * The init rows that fall on the page of limit rows from start when they follow total history
	 * rows, so they show only on the page that covers their position.
	 */
	protected static <T> List<T> initRowsOnPage(List<T> init, int start, int limit, int total) {
		// A page that ends at or before the last history row holds no init rows.
		if (start + limit <= total) {
			return Collections.emptyList();
		}
		// Offsets are shifted by total and clamped to the size of init. With total 25, limit 10
		// and 8 init rows, start 20 gives subList(0, 5) and start 30 gives subList(5, 8). The
		// result is a view of init, not a copy.
		return init.subList(Math.min(init.size(), Math.max(0, start - total)), Math.min(init.size(), start + limit - total));
	}

	public String getDefPage() {
		return "dataFill/" + defPage;
	}

	public void setDefPage(String defPage) {
		this.defPage = defPage;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTextId() {
		return textId;
	}

	public void setTextId(String textId) {
		this.textId = textId;
	}

	public String getType() {
		return type;
	}

	private void setType(String type) {
		this.type = type;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	/**
	 * Looks up the row and column definitions once and fills each data map in place; an unknown id
	 * just leaves that name out.
	 */
	public void supplementDatas(Map<String, Inst> instMap, String rowId, String colId, Report report, List<Map<String, Object>> datas, boolean format) {
		ReportDefine reportDefine = report.getReportDefine();
		Row row = reportDefine.getRows().get(rowId);
		Col col = reportDefine.getCols().get(colId);
		for (Map<String, Object> data : datas)
			supplementData(report, row, col, instMap, data, format);
	}

	public void supplementData(Report report, Row row, Col col, Map<String, Inst> instMap, Map<String, Object> data, boolean format) {
		Object bankId = data.get("BANK_ID");
		if (instMap.containsKey(bankId)) data.put("BANK_NAME", instMap.get(bankId).getInstName());
		data.put("REPORT_NAME", report.getReportName());
		if (null != row) data.put("ROW_NAME", row.getRowName());
		if (null != col) data.put("COL_NAME", col.getColName());
		// Values are normalised only when both row and column exist and their cell is numeric; all
		// other cells keep their raw values.
		if (null != row && null != col) {
			Cell cell = report.getReportDefine().getCell(row.getRowId(), col.getColId());
			if (null != cell && cell.isNumeric()) {
				emptyValFormat(data, "COL_VALUE", cell, format);
				emptyValFormat(data, "SQ_VALUE", cell, format);
				emptyValFormat(data, "SNM_VALUE", cell, format);
				emptyValFormat(data, "INIT_VALUE", cell, format);
			}
		}

	}

	/**
	 * Values must be strings. A missing or blank value becomes "0". A non-blank value stays as it
	 * is unless format is set; then it is loaded into a CellValue for the cell and replaced by its
	 * view value.
	 */
	private void emptyValFormat(Map<String, Object> data, String key, Cell cell, boolean format) {
		if (!data.containsKey(key)) data.put(key, "0");
		String v = (String) data.get(key);
		if (StringUtil.isBlank(v)) data.put(key, "0");
		else if (format) {
			CellValue cv = new CellValue(cell);
			cv.setValueFromDb(v);
			data.put(key, cv.getViewValue());
		}
	}

}
