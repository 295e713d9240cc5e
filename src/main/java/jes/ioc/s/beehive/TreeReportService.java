/*
 * Builds the configuration and the row data for a tree-shaped grid view of a report.
 * getTreeReportCfg assembles the record field names and one rendered column definition per report
 * column, and getTreeReport merges that model into the treeReport.js template. getTreeReportDatas
 * walks the report rows and fills one node per row with display values, taken from the cell view
 * map where one exists and from calculated report data otherwise. It attaches each node to a
 * parent derived from its underscore-separated row id. getChildRowValueList returns flat value
 * entries, either for the descendant rows of one row or for several columns of one row.
 */
package jes.ioc.s.beehive;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.cell.CellView;
import jes.beehive.model.report.reportdata.ReportData;
import jes.pub.model.MapNodeTreeModel;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TreeReportService {
	@Autowired
	private ReportService reportService;
	@Autowired
	private ReportOperateService reportOperateService;
	
	/**
	 * The merged script receives everything getTreeReportCfg builds, including reportId, dataDate,
	 * bankId and the report's ssId.
	 */
	public String getTreeReport(String reportId, String dataDate, String bankId) {
		Map<String, Object> map = getTreeReportCfg(reportId, dataDate, bankId);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/treeReport.js", map);
	}
	
	/**
	 * "fields" gets id, text and _params, then one name per report column in the order
	 * getColValues yields them; "columns" gets the fixed tree column followed by one rendered
	 * definition per report column.
	 */
	public Map<String, Object> getTreeReportCfg(String reportId, String dataDate, String bankId){
		Map<String, Object> map = new HashMap<String, Object>();
		Report report = reportService.getReport(reportId, dataDate);
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Col> cols = reportDefine.getColValues();
		List<String> fields = new ArrayList<String>();
		List<String> columns = new ArrayList<String>();
		// These three names match the keys getTreeReportDatas puts on every node: id, text and the
		// optional _params map.
		fields.add("id");
		fields.add("text");
		fields.add("_params");
		Map<String, String> fcolMap = new HashMap<String, String>();
			fcolMap.put("text", "指标名称");
			fcolMap.put("dataIndex", "text");
			fcolMap.put("xtype", "treecolumn");
			fcolMap.put("width", "300");
			fcolMap.put("locked", "true");
			fcolMap.put("menuDisabled", "true");
			fcolMap.put("sortable", "false");
		// The treecolumn xtype makes this the column that draws the hierarchy, bound to the row
		// name through dataIndex "text".
		columns.add(TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/treeColumn.js", fcolMap));
		String rowId = reportDefine.getFirstRow().getRowId();
		for (Col col: cols) {
			String colId = col.getColId();
			fields.add(colId);
			Map<String, Object> colMap = new HashMap<String, Object>();
			colMap.put("text", col.getColName());
			colMap.put("dataIndex", colId);
			colMap.put("menuDisabled", "true");
			colMap.put("sortable", "false");
			FormulaKey fk = new FormulaKey();
			fk.setRowId(rowId);
			fk.setColId(colId);
			fk.setGroupId("1");
			fk.setCalcType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VIEW);
			// A column id starting with "AC_", e.g. "AC_VIEW", becomes a centred action column;
			// every other column is a plain column bound to its id.
			if(colId.startsWith("AC_")) {
				colMap.put("xtype", "actioncolumn");
				colMap.put("align", "center");
			}
			columns.add(TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/treeColumn.js", colMap));
		}
		map.put("fields", fields);
		map.put("columns", columns);
		map.put("reportId", reportId);
		map.put("dataDate", dataDate);
		map.put("bankId", bankId);
		map.put("ssId", report.getSsId());
		return map;
	}
	
	/**
	 * Returns a tree keyed on "id" with one node per report row. The map argument is passed only
	 * to calcAlyolCols, whose ReportData supplies values for cells that have no cell view.
	 */
	public MapNodeTreeModel getTreeReportDatas(String reportId, String dataDate, String bankId, Map<String, String> map) {
		MapNodeTreeModel result = new MapNodeTreeModel("id");
		// Cell views take priority over the calculated ReportData: a cell is read from ReportData
		// only when this map has no entry for its key.
		Map<CellKey, CellView> cellViewMap = reportOperateService.getReportCellViewMap(reportId, dataDate, bankId);
		Report report = reportService.getReport(reportId, dataDate);
		
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();
		
		ReportData reportData = reportOperateService.calcAlyolCols(reportId, dataDate, bankId, map);

		for (Row row: rows) {
			Map<String, Object> node = new HashMap<String, Object>();
			String rowId = row.getRowId();
			String parent = null;
			node.put("id", rowId);
			node.put("text", row.getRowName());
			node.put("expanded", true);//默认全部展开
			for (Col col: cols) {
				String colId = col.getColId();
				Cell cell = reportDefine.getCell(rowId, colId);
				// Only cells that exist and are flagged in-report put a value on the node; other
				// columns leave the key absent.
				if (null != cell && cell.isInReport()) {
					String v = "";
					CellKey key = new CellKey(rowId, colId);
					if (cellViewMap.containsKey(key)) {
						CellView cellView = cellViewMap.get(key);
						// For a cell that has a view, the value shown is the view's class id.
						v = cellView.getClsId();
						
						// When the view has a funcId, the funcId is added to its params and those
						// params are stored under "_params" with the key rowId + CELLID_SEPARATION
						// + colId. The "_params" map is created for the first such cell of a row
						// and reused for the row's later cells.
						if(!StringUtil.isBlank(cellView.getFuncId())) {
							//涉及图形化的不是直接显示
							Map<String, Map<String, String>> params = null;
							if(node.containsKey("_params")) {
								params = (Map<String, Map<String, String>>) node.get("_params");
							}else {
								params = new HashMap<String, Map<String, String>>();
								node.put("_params", params);
							}
							cellView.putParam("funcId", cellView.getFuncId());
							params.put(rowId + ReportGlobalConfig.CELLID_SEPARATION + colId, cellView.getParams());
						}
					}else {
						CellValue cv = reportData.get(rowId, colId);
						if (null != cv) {
							v = cv.getViewValue();
						}
					}
					
					// Numeric cells: an empty value becomes "0" and skips grouping. Otherwise
					// thousandth cells are regrouped with up to six decimals, e.g. "1234567.5"
					// becomes "1,234,567.5"; text that is not a decimal number makes new
					// BigDecimal throw. Percentage cells then get "%" appended, so an empty value
					// becomes "0%".
					if (cell.isNumeric()) {
						if ("".equals(v)) {
							v = "0";
						}else if (cell.isThousandth()) {
							v = new DecimalFormat("###,###.######").format(new BigDecimal(v));
						}
						if (cell.isPercentage()) {
							v = v + "%";
						}
					}
					node.put(colId, v);
				}
			}
			// The parent is the row id minus its last "_" segment, e.g. "A_1_2" gives "A_1". An id
			// without "_" gets a null parent and becomes a top-level node.
			String[] ss = rowId.split("_");
			if (2 <= ss.length) {
				parent = StringUtils.join(Arrays.copyOf(ss, ss.length - 1), '_');
			}
			result.addNode(node, parent);
		}
		result.resetLeaf("report-icon", "index-icon");
		return result;
	}
	
	/**
	 * With a single colId, returns one entry for every row whose id starts with rowId + "_", which
	 * includes all descendants, e.g. "A" matches "A_1" and "A_1_2". With a comma-separated list
	 * such as "C1,C2", returns one entry per known column of the same row, using the column name
	 * as rowName. Unknown column ids are skipped, and a missing value becomes "0".
	 */
	public List<Map<String, String>> getChildRowValueList(String reportId, String dataDate, String bankId
			, String rowId, String colId) {
		// Values here come from reportService.getReportData, not from the calcAlyolCols result
		// used by getTreeReportDatas.
		ReportData reportData = reportService.getReportData(reportId, dataDate, bankId);
		Report report = reportData.getReport();
		ReportDefine reportDefine = report.getReportDefine();

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String[] colIds = colId.split(",");
		if(colIds.length==1) {
			Collection<Row> rows = reportDefine.getRowValues();
			for (Row row: rows) {
				String _rowId = row.getRowId();
				if (_rowId.startsWith(rowId + "_")) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("reportId", reportId);
					map.put("dataDate", dataDate);
					map.put("bankId", bankId);
					map.put("rowId", _rowId);
					map.put("colId", colId);
					map.put("rowName", row.getRowName());
					CellValue cv = reportData.get(_rowId, colId);
					if (null==cv) {
						map.put("value", "0");
					}else {
						map.put("value", cv.getViewValue());
					}
					list.add(map);
				}
			}
		}else {
			for(String _colId: colIds) {
				Col col = reportDefine.getCol(_colId);
				if(null!=col) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("reportId", reportId);
					map.put("dataDate", dataDate);
					map.put("bankId", bankId);
					map.put("rowId", rowId);
					map.put("colId", _colId);
					map.put("rowName", col.getColName());
					CellValue cv = reportData.get(rowId, _colId);
					if (null==cv) {
						map.put("value", "0");
					}else {
						map.put("value", cv.getViewValue());
					}
					list.add(map);
				}
			}
		}
		return list;
	}

}
