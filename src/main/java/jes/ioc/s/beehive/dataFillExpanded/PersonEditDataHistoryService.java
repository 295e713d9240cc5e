/*
 * Serves a report cell's manual-edit history panel and marks which cells have such history.
 * getExpandedPage builds the grid model (record fields, localized columns, paging on) and merges
 * it into a classpath template. getExpandedDatas counts and pages the stored edits, adds the
 * cell's initial value as an extra row, converts numeric values for display, and swaps modify-type
 * codes for operator names. getExpandedClickCells turns each edited row/column pair into an
 * orange-highlighted cell keyed by row id, separator and column id.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * 数据字段手工修改历史
 */
@Service
public class PersonEditDataHistoryService extends DataFillExpandedFactory {
	
	/**
	 * Mapper for the history count, history page, initial value and grouped row/column queries
	 * used below.
	 */
	@Autowired
	public DataHistoryMapper dataHistoryMapper;
	
	@Autowired
	private ReportService reportService;
	
	@Autowired
	private ReportOperateService reportOperateService;
	
	@Autowired
	private InstMapper instMapper;
	
	/**
	 * Runs once after injection and registers this bean under the key "personDataHistory",
	 * together with its title, text id and icon.
	 */
	@PostConstruct
	private void initModel() {
		register("personDataHistory", this);
		setText("数据手工修改历史");
		setTextId("jes.ioc.s.beehive.dataFillExpanded.PersonEditDataHistoryService.textId");
		
        setIconCls("calenda-icon");
	}

	/**
	 * The returned page depends only on this bean's text, type and default page, not on any
	 * request.
	 */
	@Override
	public String getExpandedPage() {
		Map<String,Object> map = new HashMap<String,Object>();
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
        map.put("paging", "Y");
        map.put("text",getText());
        map.put("name", getType());
        
        List<Map<String,Object>> columns = new ArrayList<Map<String,Object>>();
        // Each header is looked up by message key, with the Chinese text as the fallback; columns
        // share width by flex, so the memo column (flex 2) gets twice the width of the others.
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataHistoryService.z",null,"值",null)).putValue("flex", 1).putValue("dataIndex", "COL_VALUE"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataHistoryService.xgyh",null,"修改用户",null)).putValue("flex", 1).putValue("dataIndex", "USER_CNAME"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataHistoryService.xgsj",null,"修改时间",null)).putValue("flex", 1).putValue("dataIndex", "MODIFY_TIME"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.beehive.dataFillExpanded.DataHistoryService.xglx",null,"修改类型",null)).putValue("flex", 1).putValue("dataIndex", "MODIFY_TYPE"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.reportAdjustReasonWin.mxyy",null,"明细原因",null)).putValue("flex", 2).putValue("dataIndex", "THE_MEMO"));
        
        map.put("columns", columns);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/"+this.getDefPage(), map);
	}

	/**
	 * Expects reportId, bankId, dataDate, rowId, colId, start and limit in params, and adds a
	 * tabname entry to the caller's map.
	 */
	@Override
	public Map<String, Object> getExpandedDatas(Map<String, String> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The count runs before tabname is added to params, so that key plays no part in it.
		int total = dataHistoryMapper.selectDataHistoryCount(params);//查询总数
		Report report = reportService.getReport(params.get("reportId"), params.get("dataDate"));//获取报表
		List<Map<String, Object>> datas = null;//主数据集合
		List<Map<String, Object>> init = null;//初始数据集合
		String reportId = params.get("reportId");
		// The physical init table name goes into params so that selectDataInit can query the
		// report's own initial-value table.
		String tabname = report.getPhysicalInitTableName();
		params.put("tabname", tabname);
		init = dataHistoryMapper.selectDataInit(params);
		// With no stored initial value, one placeholder row is built: value "0", user "system"
		// with a localized display name, an empty modify time and type "init".
		if(init==null||init.size()==0){//无初始数据
			init = new ArrayList<Map<String,Object>>();
			Map<String,Object> mapInit = new HashMap<String,Object>();
			mapInit.put("REPORT_ID", reportId);
			mapInit.put("BANK_ID",params.get("bankId"));
			mapInit.put("DATA_DATE", params.get("dataDate"));
			mapInit.put("COL_ID", params.get("colId"));
			mapInit.put("ROW_ID", params.get("rowId"));
			mapInit.put("USER_ID", "system");
			mapInit.put("MODIFY_TIME", "");
			mapInit.put("COL_VALUE", "0");
			mapInit.put("USER_CNAME", MessagesSupport.getMessage("jes.WebContent.res.js.sys.workDayConfig.xitong",null,"系统",null));
			mapInit.put("MODIFY_TYPE", "init");//数据标识,显示 初始数据
			init.add(mapInit);
		}else{
			// Only the first init row is converted, and its value is cast to String. getCell must
			// find a cell for the requested row and column.
			String v = (String)(init.get(0).get("COL_VALUE"));
			Cell cell = report.getReportDefine().getCell(params.get("rowId"), params.get("colId"));
			// For numeric cells the raw database string goes through CellValue to get its display
			// form; other cells keep the stored text.
			if(cell.isNumeric()){
				CellValue cv = new CellValue(cell);
				cv.setValueFromDb(v);
				init.get(0).remove("COL_VALUE");
				init.get(0).put("COL_VALUE", cv.getViewValue());
			}
		}
		Map<String, Inst> instMap = Login.getCachedBank(instMapper);
		Map<String, Operate>  operateMap = reportOperateService.getDataHistoryModifyTypeMap();
		// Paging applies only when history rows exist; otherwise every init row is returned.
		if(0<total){
			// start and limit must be numeric strings here. The init rows follow the history rows,
			// so they appear only on the page that covers their position.
			int start = Integer.valueOf(String.valueOf(params.get("start")));
			int limit = Integer.valueOf(String.valueOf(params.get("limit")));
			// RowBounds takes an offset and a row count, e.g. start=20, limit=10 returns history
			// rows 21 to 30.
			datas = dataHistoryMapper.selectDataHistory(new RowBounds(start, limit), params);
			datas.addAll(initRowsOnPage(init, start, limit, total));//将初始值与历史修改值一起显示
			supplementDatas(instMap,params.get("rowId"),params.get("colId"),report, datas,false);
		}else{//无历史修改值，只加载初始值
			// Here datas is the same list object as init, so supplementDatas works directly on the
			// init rows.
			datas = init;
			this.supplementDatas(instMap, params.get("rowId"), params.get("colId"), report, datas, false);
		}
		// Codes found in operateMap are replaced by the operator's name; any other code, such as
		// the placeholder "init" if it is not mapped, is left as is.
		for(Map<String,Object> data:datas){
			if(operateMap.containsKey(data.get("MODIFY_TYPE"))){
				data.put("MODIFY_TYPE", operateMap.get(data.get("MODIFY_TYPE")).getOperName());
			}
		}
		// The pager total counts the init rows too, e.g. 25 history rows plus 1 init row gives 26.
		total =total+init.size();
		result.put("datas", datas);
		result.put("total", total);
		return result;
	}
	
	/**
	 * Rows or columns that the report definition no longer knows are skipped, so the map can hold
	 * fewer entries than the grouped query returns.
	 */
	@Override
	public Map<String,Object> getExpandedClickCells(Map<String,Object> params){
		Map<String,Object> m = new HashMap<String,Object>();
		String reportId = (String)params.get("reportId"),dataDate = (String)params.get("dataDate"),bankId = (String)params.get("bankId");
		//查询所有数据历史修改 报表 行列
		List<Map<String,String>> l = dataHistoryMapper.selectPersonGroupBy(params);
		//根据行列构建〈行〉，〈列〉...  new CalcResult(.... row, col , ....)
		Report report = reportService.getReport(reportId,dataDate);//获取报表
		ReportDefine reportDefine = report.getReportDefine();
		for(Map<String,String> map:l){
			//行 列
			String rowId = map.get("ROW_ID"),colId = map.get("COL_ID");
			Row row = reportDefine.getRows().get(rowId);
			Col col = reportDefine.getCol(colId);
			if(null!=row&&null!=col){
				CalcResult calcResult = new CalcResult(reportId, bankId, dataDate, row, col, row.getRealRowNum());
				calcResult.setCls(CalcResult.CLS.b_orange.toString());
				//单元格
				m.put(rowId+ReportGlobalConfig.CELLID_SEPARATION+colId, calcResult);
			}
			
		}
		
		String tabname = report.getPhysicalInitTableName();
		params.put("tabname", tabname);
		
		return m;
	}

}
