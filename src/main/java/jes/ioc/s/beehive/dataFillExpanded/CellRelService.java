/*
 * Provides the "cellRel" expanded panel, which lists relations between report cells stored in
 * beehive_cell_rel with cell ids written as "rowId#colId". getExpandedPage builds a grid
 * definition whose cell click shows the record's DESC in a nested panel. getExpandedDatas finds
 * relations where the selected cell appears on either side and adds names, a display calc type and
 * the governing formula description. getExpandedClickCells highlights every cell of the current
 * report that takes part in a relation valid on the data date.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.mvel.context.CalcResult;
import jes.ioc.s.beehive.ReportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CellRelService extends DataFillExpandedFactory {
	@Autowired
	private ReportService reportService;
	/**
	 * Translates stored CALC_TYPE codes to display labels; getExpandedDatas overwrites CALC_TYPE
	 * in each row with the result of this lookup.
	 */
	private Map<String, String> CALC_TYPES = new EasyMap()
			.putValue("calc", "计算")
			.putValue("verify", "校验")
			.putValue("warning", "预警");
	
	/**
	 * Registers the instance under "cellRel". No region or default page is set here, so
	 * getExpandedPage renders whatever getDefPage returns.
	 */
	@PostConstruct
	private void initModel() {
		register("cellRel", this);
		setText("指标关系");
		setTextId("jes.ioc.s.beehive.dataFillExpanded.CellRelService.textId");
		setIconCls("index-icon");
	}
	
	@Override
	public String getExpandedPage() {
		Map<String, Object> map = new HashMap<String, Object>();
		List<String> fields = new ArrayList<String>();
		fields.add("REPORT_ID");
		fields.add("REPORT_REL");
		fields.add("CELL_REL");
		fields.add("CELL_REL_NAME");
		fields.add("REPORT_NAME");
		fields.add("CALC_TYPE");
		fields.add("GROUP_ID");
		fields.add("ROW_NAME");
		fields.add("COL_NAME");
		fields.add("FX");
		fields.add("DESC");
		map.put("fields", fields);
		map.put("paging", "N");
		map.put("text", getText());
		String type = getType();
		map.put("name", type);
		
		map.put("expanded", true);
		map.put("expandedText", MessagesSupport.getMessage(
				"beehive.src.jes.ioc.s.beehive.dataFillExpanded.CellRelService.gzxq", null,
				"规则详情", null));
		map.put("expandedName", "expanded_" + type);
		// The click handler finds the panel named by type, then its child named "expanded_" +
		// type, writes the clicked record's DESC into it and expands it; both names must match
		// "name" and "expandedName" above.
		map.put("listeners", "cellclick : function(view, td, cellIndex, record, tr, rowIndex, e, eOpts){"
+ "var panel = this.up('panel[name="+type+"]').down('panel[name=expanded_"+type+"]');"
+ " panel.update(record.get('DESC')); panel.expand();}");
		
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
		// Icon-only column on FX: class 'next' with the 正向影响 tip when FX is 1, 'previous' with
		// 反向影响 otherwise, and nothing when FX is empty.
		columns.add(
				new EasyMap()
				.putValue("text", "")
				.putValue("width", 25)
				.putValue("dataIndex", "FX")
				.putValue("xtype", "actioncolumn")
				.putValue("getClass", "function(val){"
		+ "if(Ext.isEmpty(val"+"))"+"{return;} if(1==val"+"){return 'next'}else{return 'previous'}}"
				)
				.putValue("getTip", "function(val){"
				+ "if(Ext.isEmpty(val"+"))"+"{return;} if(1==val"+"){return '正向影响'}else{return '反向影响'}}"
						)
				);
		columns.add(
				new EasyMap()
				.putValue("text", MessagesSupport.getMessage(
						"beehive.src.jes.ioc.s.beehive.dataFillExpanded.CellRelService.bb", null,
						"报表", null))
				.putValue("flex", 2)
				.putValue("dataIndex", "REPORT_REL")
				);
		columns.add(
				new EasyMap()
				.putValue("text", MessagesSupport.getMessage(
						"beehive.src.jes.ioc.s.beehive.dataFillExpanded.CellRelService.zb", null,
						"指标", null))
				.putValue("flex", 4)
				.putValue("dataIndex", "CELL_REL_NAME")
				);
		columns.add(
				new EasyMap()
				.putValue("text", MessagesSupport.getMessage(
						"beehive.src.jes.ioc.s.beehive.dataFillExpanded.CellRelService.lx", null,
						"类型", null))
				.putValue("flex", 1)
				.putValue("dataIndex", "CALC_TYPE")
				);
		columns.add(
				new EasyMap()
				.putValue("text", MessagesSupport.getMessage(
						"beehive.src.jes.ioc.s.beehive.dataFillExpanded.CellRelService.z", null,
						"组", null))
				.putValue("flex", 1)
				.putValue("dataIndex", "GROUP_ID")
				);
		map.put("columns", columns);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/"+getDefPage(), map);
	}

	@Override
	public Map<String, Object> getExpandedDatas(Map<String, String> params) {
		String reportId = params.get("reportId");
		String dataDate = params.get("dataDate");
		String rowId = params.get("rowId");
		String colId = params.get("colId");
		Report report = reportService.getReport(reportId, dataDate);
		Map<String, Object> result = new HashMap<String, Object>();
		
		// Both halves return the selected cell in REPORT_ID/CELL_ID and the other cell in
		// REPORT_REL/CELL_REL, because the second half swaps the columns. FX records where the
		// selected cell was stored: 0 means in CELL_ID, 1 means in CELL_REL. UNION also drops
		// duplicate rows.
		String sql = "SELECT "
				+ "REPORT_ID, CELL_ID, REPORT_REL, CELL_REL, CALC_TYPE, GROUP_ID, 0 AS FX"
				+ " FROM beehive_cell_rel"
				+ " WHERE REPORT_ID=? AND CELL_ID=? AND ? BETWEEN START_DATE AND END_DATE"
				+ " UNION "
				+ "SELECT "
				+ "REPORT_REL AS REPORT_ID, CELL_REL AS CELL_ID"
				+", REPORT_ID AS REPORT_REL"
				+", CELL_ID AS CELL_REL"
				+ ", CALC_TYPE, GROUP_ID, 1 AS FX "
				+ " FROM beehive_cell_rel"
				+ " WHERE REPORT_REL=? AND CELL_REL=? AND ? BETWEEN START_DATE AND END_DATE";
		// Relations are stored against getBaseReportOrReportId, not reportId, with cell ids such
		// as "R1#C2". BETWEEN is inclusive, so dataDate may equal START_DATE or END_DATE.
		String cid = rowId+"#"+colId;
		String baseReportOrReportId = report.getBaseReportOrReportId();
		List<Map<String, Object>> datas = 
				JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{baseReportOrReportId, cid, dataDate
						, baseReportOrReportId, cid, dataDate});
		for(Map<String, Object> data: datas) {
			String _reportId = (String) data.get("REPORT_ID");
			String cellId = (String) data.get("CELL_ID");
			// ss[0] is the row id and ss[1] the column id; a CELL_ID without "#" makes the ss[1]
			// access throw.
			String[] ss = cellId.split("#");
			Report _report = reportService.getReport(_reportId, dataDate);
			ReportDefine reportDefine = _report.getReportDefine();
			Row row = reportDefine.getRows().get(ss[0]);
			Col col = reportDefine.getCols().get(ss[1]);
			if(null!=row) data.put("ROW_NAME", row.getRowName());
			if(null!=col) data.put("COL_NAME", col.getColName());
			String calcType = (String) data.get("CALC_TYPE");
			data.put("CALC_TYPE", CALC_TYPES.get(calcType));
			
			// FX goes through toString into BigDecimal so the comparisons below work with whatever
			// numeric type the driver returns for the literal.
			BigDecimal fx = new BigDecimal(data.get("FX").toString());
			
			// With FX 0 the selected cell was the stored CELL_ID, so the formula is looked up in
			// its own report. A "calc" type without formulas falls back to
			// REPORT_FORMULA_TYPE_CALC_REPORTS. Any other type without formulas skips the rest of
			// this row via continue, leaving it without DESC or CELL_REL_NAME.
			if(0==fx.intValue() && null!=row && null!=col) {//反向影响
				Map<FormulaKey, Formula> formulas = reportDefine.getFormulasByType(calcType);
				if(null==formulas) {
					if(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(calcType)) {
						formulas = reportDefine.getFormulasByType(ReportGlobalConfig.REPORT_FORMULA_TYPE_CALC_REPORTS);
					}else {
						continue;
					}
				}
				
				// A formula matches only when row, column, calcType and GROUP_ID all agree.
				FormulaKey fk = new FormulaKey();
				fk.setRowId(row.getRowId());
				fk.setColId(col.getColId());
				fk.setCalcType(calcType);
				fk.setGroupId((String)data.get("GROUP_ID"));
				Formula formula = formulas.get(fk);
				if(null!=formula) {
					data.put("DESC", formula.getContentDesc());
				}
			}
			
			String rr = (String) data.get("REPORT_REL");
			String cellRel = (String) data.get("CELL_REL");
			String[] rss = cellRel.split("#");
			// The related cell is resolved in its own report, which may differ from the selected
			// one.
			Report _reportRel = reportService.getReport(rr, dataDate);
			ReportDefine rreportDefine = _reportRel.getReportDefine();
			Row rrow = rreportDefine.getRows().get(rss[0]);
			Col rcol = rreportDefine.getCols().get(rss[1]);
			if(null!=rrow&&null!=rcol) {
				// With FX 1 the related cell was the stored CELL_ID, so its report holds the
				// formula. In both directions the description therefore comes from the cell stored
				// in CELL_ID, with the same fallback and skip rules as above.
				if(1==fx.intValue()) {//正向影响
					Map<FormulaKey, Formula> formulas = rreportDefine.getFormulasByType(calcType);
					if(null==formulas) {
						if(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(calcType)) {
							formulas = rreportDefine.getFormulasByType(ReportGlobalConfig.REPORT_FORMULA_TYPE_CALC_REPORTS);
						}else {
							continue;
						}
					}
					FormulaKey fk = new FormulaKey();
					fk.setRowId(rrow.getRowId());
					fk.setColId(rcol.getColId());
					fk.setCalcType(calcType);
					fk.setGroupId((String)data.get("GROUP_ID"));
					Formula formula = formulas.get(fk);
					if(null!=formula) {
						data.put("DESC", formula.getContentDesc());
					}

				}
				// Set only when both the related row and column exist, e.g. "RowName.ColName".
				data.put("CELL_REL_NAME", rrow.getRowName()+"."+rcol.getColName());
			}
			
		}
		result.put("datas", datas);
		return result;
	}
	
	@Override
	public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
		Map<String, Object> m = new HashMap<String, Object>();
		String sql = 
			"SELECT CELL_ID FROM beehive_cell_rel WHERE REPORT_ID=? AND ? BETWEEN START_DATE AND END_DATE "
			+" GROUP BY CELL_ID UNION SELECT CELL_REL AS CELL_ID FROM beehive_cell_rel"
			+" WHERE REPORT_REL=? AND ? BETWEEN START_DATE AND END_DATE"
			+" GROUP BY CELL_REL";
		String reportId = (String) params.get("reportId");
		String dataDate = (String) params.get("dataDate");
		String bankId = (String) params.get("bankId");
		Report report = reportService.getReport(reportId, dataDate);
		ReportDefine reportDefine = report.getReportDefine();
		List<Map<String, Object>> datas = 
				JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{report.getBaseReportOrReportId(), dataDate
						, report.getBaseReportOrReportId(), dataDate});
		for(Map<String, Object> map: datas) {
			String cellId = (String) map.get("CELL_ID");
			String[] ss = cellId.split("#");
			Row row = reportDefine.getRows().get(ss[0]);
			Col col = reportDefine.getCol(ss[1]);
			if(null!=row && null!=col) {
				CalcResult calcResult = new CalcResult(reportId, bankId, dataDate, row, col, row.getRealRowNum());
				calcResult.setCls(CalcResult.CLS.b_orange.toString());
				m.put(row.getRowId()+ ReportGlobalConfig.CELLID_SEPARATION 
						+col.getColId(), calcResult);
			}
		}
		return m;
	}

}
