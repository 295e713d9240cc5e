/*
 * Serves the modification history of one report cell as a paged grid, plus the set of cells to
 * highlight because they have history. The data method counts and pages history rows through
 * DataHistoryMapper and adds the cell's initial value from the report's init table, or a zero
 * placeholder when there is none. It then fills names through supplementDatas and turns
 * modification type codes into operation names. The click method marks cells from grouped history
 * rows and, for each row present in the init table, every column of that row. Both methods put the
 * init table name into the caller's params under "tabname" before the init queries.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.mvel.context.CalcResult;
import jes.ioc.dao.beehive.DataHistoryMapper;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataHistoryService extends DataFillExpandedFactory{
	@Autowired
	public DataHistoryMapper dataHistoryMapper;
	@Autowired
	private ReportService reportService;
	@Autowired
	private ReportOperateService reportOperateService;
	@Autowired
	private InstMapper instMapper;
	
	@PostConstruct
	private void initModel(){
		// Registers this service in the factory under "dataHistory" with its label, message id and
		// icon.
		register("dataHistory", this);
		setText("数据修改历史");
		setTextId("jes.ioc.s.beehive.dataFillExpanded.DataHistoryService.textId");
		setIconCls("calenda-icon");
	}

	@Override
	public String getExpandedPage() {
		Map<String, Object> map = new HashMap<String, Object>();
		List<String> fields = new ArrayList<String>();
		fields.add("REPORT_ID");
		fields.add("BANK_ID");
		fields.add("DATA_DATE");
		fields.add("COL_ID");
		fields.add("ROW_ID");
		fields.add("USER_ID");
		fields.add("MODIFY_TIME");
		fields.add("COL_VALUE");
		fields.add("REPORT_NAME");
		fields.add("BANK_NAME");
		fields.add("USER_CNAME");
		fields.add("ROW_NAME");
		fields.add("COL_NAME");
		fields.add("MODIFY_TYPE");
		fields.add("THE_MEMO");
		map.put("fields", fields);
		// paging is set to "Y" here, and getExpandedDatas reads start and limit for the page it
		// returns.
		map.put("paging", "Y");
		map.put("text", this.getText());
		map.put("name", this.getType());
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();

		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataHistoryService.z", null, "值", null)).putValue("flex", 1).putValue("dataIndex", "COL_VALUE"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataHistoryService.xgyh", null, "修改用户", null)).putValue("flex", 1).putValue("dataIndex", "USER_CNAME"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataHistoryService.xgsj", null, "修改时间", null)).putValue("flex", 1).putValue("dataIndex", "MODIFY_TIME"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.beehive.dataFillExpanded.DataHistoryService.xglx", null, "修改类型", null)).putValue("flex", 1).putValue("dataIndex", "MODIFY_TYPE"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.reportAdjustReasonWin.mxyy", null, "明细原因", null)).putValue("flex", 2).putValue("dataIndex", "THE_MEMO"));
		map.put("columns", columns);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/" + getDefPage(), map);
	}
	
	@Override
	public Map<String, Object> getExpandedDatas(Map<String, String> params) {
		Map<String,Object> result = new HashMap<String,Object>();
		// The count covers history rows only; init rows are added to total at the end.
		int total = dataHistoryMapper.selectDataHistoryCount(params);
		Report report = reportService.getReport(params.get("reportId"), params.get("dataDate"));
		List<Map<String,Object>> datas = null ;
		List<Map<String,Object>> init = null ;
		String reportId = params.get("reportId");
		String tabname = report.getPhysicalInitTableName();
		// params is modified in place so that the init query can read the init table name from it.
		params.put("tabname", tabname);
		init = dataHistoryMapper.selectDataInit(params);
		// Only the first init row is converted, and only for numeric cells: CellValue turns the
		// database string into its display form.
		if(init != null && init.size() != 0){
			String v = (String) init.get(0).get("COL_VALUE");
			Cell cell = report.getReportDefine().getCell(params.get("rowId"), params.get("colId"));
			if(cell.isNumeric()){
				CellValue cv = new CellValue(cell);
				cv.setValueFromDb(v);
				init.get(0).remove("COL_VALUE");
				init.get(0).put("COL_VALUE", cv.getViewValue());
			}
		}else{
			// With no init row, a placeholder stands in with value "0", user "system" and modify
			// type "init".
			init = new ArrayList<Map<String,Object>>();
			Map<String,Object> mapInit = new HashMap<String,Object>();
			mapInit.put("REPORT_ID",reportId );
			mapInit.put("BANK_ID",params.get("bankId"));
			mapInit.put("DATA_DATE",params.get("dataDate"));
			mapInit.put("COL_ID",params.get("colId"));
			mapInit.put("ROW_ID",params.get("rowId"));
			mapInit.put("USER_ID","system");
			mapInit.put("MODIFY_TIME","");
			mapInit.put("COL_VALUE","0");
			mapInit.put("USER_CNAME", MessagesSupport.getMessage("jes.WebContent.res.js.sys.workDayConfig.xitong", null, "系统", null));
			mapInit.put("MODIFY_TYPE", "init");
			init.add(mapInit);
		}
		Map<String, Inst> instMap = Login.getCachedBank(instMapper);
		Map<String, Operate> operateMap = reportOperateService.getDataHistoryModifyTypeMap();
		// start and limit must be present in params as integers when there is history;
		// String.valueOf turns a missing one into "null", which Integer.valueOf rejects. The page
		// of history rows is followed by whatever initRowsOnPage returns for this page.
		if(0 < total){
			int start = Integer.valueOf(String.valueOf(params.get("start")));
			int limit = Integer.valueOf(String.valueOf(params.get("limit")));
			datas = dataHistoryMapper.selectDataHistory(new RowBounds(start, limit),params);
			datas.addAll(initRowsOnPage(init, start, limit, total));
			supplementDatas(instMap, params.get("rowId"), params.get("colId"), report, datas, false);
		}else{
			// With no history, the init rows are the whole result.
			datas = init;
			supplementDatas(instMap, params.get("rowId"), params.get("colId"), report, datas, false);
		}
	
		for (Map<String, Object> data : datas) {
			// Type codes found in the operate map are replaced by their operation names; any other
			// code, such as the placeholder "init", stays as it is unless the map holds it.
			if(operateMap.containsKey(data.get("MODIFY_TYPE"))){
				data.put("MODIFY_TYPE", operateMap.get(data.get("MODIFY_TYPE")).getOperName());
			}
		} 
		// total adds init.size(), e.g. 12 history rows and one init row give 13, so the pager
		// counts the init entry.
		total = total+init.size();
		result.put("datas", datas);
		result.put("total", total);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Object> getExpandedClickCells(Map<String,Object> params){
		Map<String,Object> m= new HashMap<String,Object>();
		String reportId = (String)params.get("reportId");
		String dataDate = (String)params.get("dataDate");
		String bankId = (String)params.get("bankId");
		// Each grouped history row marks its cell with the b_orange class, keyed as row id,
		// separator, column id; rows or columns missing from the current definition are skipped.
		List<Map<String,String>> l = dataHistoryMapper.selectGroupBy(params);
		Report report = reportService.getReport(reportId, dataDate);
		ReportDefine reportDefine = report.getReportDefine();
		for(Map<String,String> map : l){
			String rowId = map.get("ROW_ID");
			String colId = map.get("COL_ID");
			Row row = reportDefine.getRows().get(rowId);
			Col col = reportDefine.getCol(colId);
			if(null!=row&&null!=col){
				CalcResult calcResult = new CalcResult(reportId,bankId,dataDate,row,col,row.getRealRowNum());
				calcResult.setCls(CalcResult.CLS.b_orange.toString());
				m.put(rowId + ReportGlobalConfig.CELLID_SEPARATION
						+ colId, calcResult);
			}
			
		}

		String tabname =report.getPhysicalInitTableName();
		params.put("tabname", tabname);
		//查询数据来源为初始化表
		List<Map<String,String>> init = dataHistoryMapper.selectDataInitGroupBy(params);
		for(Map<String,String> map : init){
			// Init rows carry the row id as RID and no column, unlike the history groups' ROW_ID
			// and COL_ID.
			String rowId = map.get("RID");
			Row row = reportDefine.getRows().get(rowId);
			if(null == row){
				continue;
			}
			// every column of a row found in the init table is marked
			for(Iterator<Col> it = reportDefine.getColValues().iterator(); it.hasNext();) {
				Col col = it.next();
				CalcResult calcResult = new CalcResult(reportId,bankId,dataDate,row,col,row.getRealRowNum());
				// A cell already marked from history is replaced here by an equal marking under
				// the same key.
				calcResult.setCls(CalcResult.CLS.b_orange.toString());
				m.put(rowId + ReportGlobalConfig.CELLID_SEPARATION
						+ col.getColId(), calcResult);
			} 
		}
		
		return m;
	}

}
