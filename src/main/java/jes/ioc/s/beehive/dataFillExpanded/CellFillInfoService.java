/*
 * Supplies an expanded side panel, registered as "cellFillInfo", that shows a cell's explanatory
 * formula text. initModel configures the panel and fills a template model, and getExpandedPage
 * renders the accordion template with that model. getExpandedDatas concatenates the cell's jgtbsm
 * and hntbsm formula contents and builds an indexName. getExpandedClickCells marks with an orange
 * CalcResult every cell that carries either formula type.
 */
package jes.ioc.s.beehive.dataFillExpanded;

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
import jes.beehive.model.report.cell.Cell;
import jes.beehive.mvel.context.CalcResult;
import jes.ioc.s.beehive.ReportService;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CellFillInfoService extends DataFillExpandedFactory {
	/**
	 * Filled once in initModel and reused by every getExpandedPage call; the bean is a Spring
	 * singleton, so all requests read the same map.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();
	@Autowired
	private ReportService reportService;
	/**
	 * Runs after injection. map is filled after setText, so its "text" entry holds the label just
	 * set, and "name" holds the registered type.
	 */
	@PostConstruct
	private void initModel() {
		register("cellFillInfo", this);
		setText("填报说明");
		setTextId("jes.ioc.s.beehive.dataFillExpanded.CellFillInfoService.textId");
		setIconCls("male-user-edit-icon");
		setRegion(REGION.east.name());
		setDefPage("accordionPanelExpanded.js");
		map.put("expanded", false);
		map.put("text", getText());
		map.put("name", getType());
	}
	
	@Override
	public String getExpandedPage() {
		return TextTemplateUtil.mergingByClassPath("vm/beehive/"+getDefPage(), map);
	}

	@Override
	public Object getExpandedDatas(Map<String, String> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		String dataDate = params.get("dataDate");
		String rowId = params.get("rowId");
		String colId = params.get("colId");
		Report report = reportService.getReport(params.get("reportId"), dataDate);
		Cell cell = report.getReportDefine().getCell(rowId, colId);
		if (null != cell) {
			List<Formula> jgtbsms = cell.getFormulaByType("jgtbsm");
			if (null != jgtbsms && 0 < jgtbsms.size()) {
				String jgsbsm = "";
				for (Formula formula: jgtbsms) {
					jgsbsm += "【" +formula.getContent()+ "】";
				}
				result.put("jgtbsm", jgsbsm);
			}
			List<Formula> hntbsms = cell.getFormulaByType("hntbsm");
			if (null != hntbsms && 0 < hntbsms.size()) {
				String hntbsm = "";
				for (Formula formula: hntbsms) {
					hntbsm += "【" +formula.getContent()+ "】";
				}
				result.put("hntbsm", hntbsm);
			}
			result.put("indexName", report.getReportDefine().getRow(rowId).getRowName() + "."
					+ report.getReportDefine().getCol(colId).getColName());
		}
		return result;
	}
	
	@Override
	public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
		Map<String, Object> m = new HashMap<String, Object>();
		String reportId = (String) params.get("reportId");
		String dataDate = (String) params.get("dataDate");
		String bankId = (String) params.get("bankId");
		Report report = reportService.getReport(reportId, dataDate);
		ReportDefine reportDefine = report.getReportDefine();
		Map<FormulaKey, Formula> jgFormulas = 
				report.getReportDefine().getFormulasByType("jgtbsm");
		Map<FormulaKey, Formula> hnFormulas = 
				report.getReportDefine().getFormulasByType("hntbsm");
		Map<FormulaKey, Formula> allFormulas = new HashMap<FormulaKey, Formula>();
		if(jgFormulas!=null) allFormulas.putAll(jgFormulas);
		if(hnFormulas!=null) allFormulas.putAll(hnFormulas);
		// Returns null rather than an empty map when neither type has any formulas.
		if(0==allFormulas.size())return null;
		for(FormulaKey key: allFormulas.keySet()) {
			String rowId = key.getRowId();
			String colId = key.getColId();
			Row row = reportDefine.getRows().get(rowId);
			Col col = reportDefine.getCol(colId);
			CalcResult calcResult = new CalcResult(reportId, bankId, dataDate, row, col, row.getRealRowNum());
			calcResult.setCls(CalcResult.CLS.b_orange.toString());
			m.put(rowId+ ReportGlobalConfig.CELLID_SEPARATION 
					+colId, calcResult);
		}
		return m;
	}

}
