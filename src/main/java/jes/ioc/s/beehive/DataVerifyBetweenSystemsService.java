/*
 * Checks one report's value columns against each other for every bank on one data date, and shows
 * or exports the cells that differ by more than a tolerance. The report's value columns are those
 * whose names end in _VALUE. getDataVerifyList first makes sure verification data exists: banks
 * lacking a report status, or every bank when regeneration is asked for, go through dataVerify,
 * which initializes status and batch-calculates the report. It then pages a query from
 * makeToleranceSql that lists banks whose value columns disagree. getGridFieldsAndColums and
 * getDataVerifyReportData supply grid columns and per-row records for one bank;
 * makeRecodeTolerance flags out-of-tolerance cells and makeFormalRecode wraps traceable cells in
 * click handlers. Remarks are rows of beehive_data_history, and exportReportAndDataHistory writes
 * flagged data and remarks into a streaming workbook.
 */
package jes.ioc.s.beehive;

import httl.util.CollectionUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.Operate;
import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.exception.JesRuntimeException;
import jes.ioc.dao.beehive.DataHistoryMapper;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.dao.beehive.ReportStatusMapper;
import jes.ioc.s.beehive.dataFillExpanded.AuditQueryService;
import jes.ioc.s.beehive.dataFillExpanded.DetailDataTraceService;
import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.tools.ObjectBuilder;
import jes.tools.ParentChildSummary;
import jes.utils.CacheUtil;
import jes.utils.DateUtil;
import jes.utils.HtmlEncoder;
import jes.utils.FuncJdbcUtil;
import jes.utils.JdbcUtil;
import jes.utils.MapUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.web.util.JavaScriptUtils;

/**
 * Spring service bean; all collaborators are injected, and the only state it keeps itself is the
 * registered click-cell cache.
 */
@Service
public class DataVerifyBetweenSystemsService {
	
	@Autowired
	private SummaryRelaMapper summaryRelaMapper;
	@Autowired
	private ReportStatusService reportStatusService;
	@Autowired
	private AuthorityService authorityService;
	@Autowired
	private ReportOperateService reportOperateService;
	@Autowired
	private TaskManagerService taskManagerService;
	@Autowired
	private OnlineLogService onlineLogService;
	@Autowired
	private ReportStatusMapper reportStatusMapper;
	@Autowired
	private ReportService reportService;
	@Autowired
	private InstMapper instMapper;
	@Autowired
	private ReportMapper reportMapper;
	@Autowired
	private AuditQueryService auditQueryService;
	@Autowired
	private DetailDataTraceService detailDataTraceService;
	@Autowired
	private DataHistoryMapper dataHistoryMapper;
	@Autowired
	private ExcelExportService excelExportService;
	private static final Logger logger = Logger.getLogger(DataVerifyBetweenSystemsService.class);
	
	static {
		// Registers the cache used by getClickCellsCatche before any instance can read it; the
		// second argument is the cache's description.
		CacheUtil.registerCache("DV_REPORT_CLICK_CELLS", "口径对应的课追溯单元格");
	}
	
	/**
	 * Convenience overload that returns only banks still lacking a report status row.
	 */
	public List<String> getReportUnInitBankList(String ssId,String reportId,String dataDate,String summaryTypeId){
		return getReportUnInitBankList(ssId,reportId,dataDate,summaryTypeId,true);
	}
	
	/**
	 * 判断报表是否有些没初始化
	 */
	public List<String> getReportUnInitBankList(String ssId,String reportId,String dataDate,String summaryTypeId,Boolean onlyNotInit){
		// Candidate banks come from one of two sources: the summary relation children when a
		// summary type is given, otherwise the institutions the logged-in user may access for this
		// subsystem.
		Set<String> allBnakList = new HashSet<>();
		List<String> reportUnInitBankList = new ArrayList<>();
		if(StringUtils.isNotBlank(summaryTypeId)){
			List<ParentChildSummary<String, String>> summaryRelas = Login.getCachedSummaryList(summaryRelaMapper,summaryTypeId);
			for(ParentChildSummary<String, String> sr:summaryRelas){
				// The summary tree's ROOT node is not a bank, so it never enters the candidate
				// set.
				if(!"ROOT".equals(sr.getChild())){				
					allBnakList.add(sr.getChild());
				}
			}
		}else{			
			allBnakList = LoginManager.getLogin().getInstAuthority(authorityService,ssId);
		}
		if(CollectionUtils.isNotEmpty(allBnakList)){
			// With onlyNotInit true a bank is kept only when no ReportStatus exists for (ssId,
			// reportId, bankId, dataDate); with false every candidate is returned, which is how a
			// forced regeneration covers all banks. Iteration follows the HashSet, so the result
			// order is not defined.
			if(onlyNotInit){
				for(String bankId:allBnakList){
					ReportStatus rs = new ReportStatus(ssId,reportId,bankId,dataDate);
					ReportStatus reportStatus = reportStatusService.selectByPrimaryKey(rs);
					if(reportStatus == null){
						reportUnInitBankList.add(bankId);				
					}
				}
			}else{
				reportUnInitBankList.addAll(allBnakList);
			}
		}
		return reportUnInitBankList;
	}
	
	/**
	 * Returns one page of banks plus the total count under the keys infos and total, generating
	 * missing verification data first so the query below sees calculated rows.
	 */
	public Map<String, Object> getDataVerifyList(int start, int limit, Map<String, String> map) {
		String reportId = map.get("reportId");
		String dataDate = map.get("dataDate");
		String summaryTypeId = map.get("summaryTypeId");
		String ssId = map.get("ssId");
		String threadId = map.get("threadId");
		String userId = LoginManager.getUserId();
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		
		// Only the exact string "true" for regenerateVerify turns regeneration on; any other
		// value, including absence, limits work to uninitialized banks.
		Boolean onlyNotInit = !"true".equals(map.get("regenerateVerify"));
		List<String> reportNeedInitBankList = getReportUnInitBankList(ssId,reportId,dataDate,summaryTypeId,onlyNotInit);
		if(CollectionUtils.isNotEmpty(reportNeedInitBankList)){
			onlineLogService.info(threadId, "检查到机构["+reportNeedInitBankList+"],数据日期["+dataDate+"]的校验数据需要生成，开始处理......", userId);
			// Runs synchronously before the query, and progress is written to the online log under
			// threadId so a caller can follow it; insertFinishFlag marks that log as complete.
			dataVerify(ssId,reportId,dataDate,reportNeedInitBankList,threadId,userId,onlyNotInit,summaryTypeId);	
			onlineLogService.insertFinishFlag(threadId, userId);
		}
		
		Report report = reportService.getReport(reportId, dataDate);
		String physicalTableName = report.getPhysicalTableName();
		String tolerance = map.get("tolerance");
		
		String withPassReport = map.get("withPassReport");
		String sql = makeToleranceSql(ssId,physicalTableName,tolerance,dataDate,withPassReport,summaryTypeId);
		// Counts rows by wrapping the same query, so total and the paged list share one filter;
		// both bind dataDate as the single parameter.
		String totalSql = "select count(*) from (" + sql + ") t";
		String pageingSql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, limit);
		List<Map<String,Object>> infos = JdbcSupportDAO.getJdbcTemplate().queryForList(pageingSql, dataDate);
		int total = JdbcSupportDAO.getJdbcTemplate().queryForObject(totalSql, Integer.class, dataDate);
		Map<String,Inst> mapBank = Login.getCachedBank(instMapper);
		List<String> unpassBanks = new ArrayList<>();
		// When passing banks are included, the failing set is fetched with a second query so each
		// row can be marked; otherwise the query itself returns only failing banks, so every row
		// is N.
		if("true".equals(withPassReport)){
			unpassBanks = getUnpassBankIdList(ssId,physicalTableName,tolerance,dataDate,summaryTypeId);
		}
		for(Map<String,Object> info:infos){
			String bankId = (String) info.get("BANKID");
			// Falls back to showing the bank id as its name when the cached institution map has no
			// entry.
			if(mapBank.containsKey(bankId)){
				info.put("BANKNAME", mapBank.get(bankId).getInstName());				
			}else{
				info.put("BANKNAME", bankId);
			}
			if("true".equals(withPassReport)){				
				if(unpassBanks.contains(bankId)){
					info.put("VERYFYPASS", "N");
				}else{
					info.put("VERYFYPASS", "Y");					
				}
			}else{
				info.put("VERYFYPASS", "N");
			}
		}
		returnMap.put("infos",infos);
		returnMap.put("total", total);
		return returnMap;
	}

	/**
	 * Prepares and recalculates the report for the given banks: creates or resets report status,
	 * clears stale table rows on regeneration, initializes the report and runs the calc_reports,
	 * calc and total operations as one manual batch.
	 */
	private void dataVerify(String ssId,String reportId,String dataDate, List<String> reportNeedInitBankList,String threadId,String userId, Boolean onlyNotInit,String summaryTypeId) {
		if(CollectionUtils.isEmpty(reportNeedInitBankList)){
			onlineLogService.info(threadId, "没有需要处理的报表", userId);
			return;
		}
		onlineLogService.info(threadId, "开始检查是否需要在报表状态表中新增数据", userId);
		// Verification runs use a task template id made of the DV_ prefix plus the report id.
		String taskTemplateId = "DV_"+reportId;
		if(onlyNotInit){				
			taskManagerService.ininReportStatus(ssId,taskTemplateId, dataDate, reportNeedInitBankList, Arrays.asList(new String[]{reportId}));
			onlineLogService.info(threadId, "报表状态表中新增数据完成", userId);
		}else{
			// On regeneration the report's own rows for this date and these banks are deleted
			// first, so the batch below recalculates them from scratch.
			onlineLogService.info(threadId, "重新跑批，清空rd表里的数据...", userId);
			Report report = reportService.getReport(reportId, dataDate);
			String physicalTableName = report.getPhysicalTableName();
			String dadaClertSql = "delete from " + physicalTableName + " where DDATE=? and BANKID in ('" + StringUtils.join(reportNeedInitBankList,"','") + "')";
			JdbcSupportDAO.getJdbcTemplate().update(dadaClertSql, dataDate);
			// After the delete, only banks that still have no status row need one inserted; banks
			// that already had status keep it and are reset below.
			List<String> needInsertBankList = getReportUnInitBankList(ssId,reportId,dataDate,summaryTypeId,true);
			if(CollectionUtils.isNotEmpty(needInsertBankList)){				
				taskManagerService.ininReportStatus(ssId,taskTemplateId, dataDate, needInsertBankList, Arrays.asList(new String[]{reportId}));
				onlineLogService.info(threadId, "报表状态表中新增数据完成", userId);
			}else{
				onlineLogService.info(threadId, "不需要在报表状态表中新增数据", userId);
			}
		}
		// Limits the id used by the init and batch calls below to 20 characters; a 20-character
		// report id gives DV_ plus its first 17 characters.
		if(taskTemplateId.length()>20){
			taskTemplateId=taskTemplateId.substring(0, 20);
		}
		// Sets the status of every listed bank back to uninitialized; the banks are passed as one
		// string joined by the separator ','.
		reportStatusMapper.updateReportStatusToUninit(ssId,dataDate,StringUtils.join(reportNeedInitBankList, "','"),reportId);
		onlineLogService.info(threadId, "清空状态完成", userId);
		String[] bankArr = reportNeedInitBankList.toArray(new String[0]);
		// Uses the first bank of the list, which the early return guarantees is non-empty.
		Engine.getContextInstance(new TaskContext(), reportId, dataDate, reportNeedInitBankList.get(0));
		reportOperateService.init("init",taskTemplateId, reportId, dataDate, bankArr, null, ssId);
		onlineLogService.info(threadId, "开始批处理报表数据.....", userId);
		String[] reportArr = new String[]{reportId};
		String[] operationFinal = new String[]{"calc_reports","calc","total"};
		TaskTemplate taskTemplate = new TaskTemplate();
		taskTemplate.setTaskTemplateId(taskTemplateId);
		taskTemplate.setSsId(ssId);
		// Operations run in the listed order for all banks of this one report, with manual start
		// mode.
		reportOperateService.batchOperation(ssId,taskTemplate,reportArr, bankArr, dataDate,operationFinal,Constant.BATCH_START_MODE.manual.name(),true);
		onlineLogService.info(threadId, "报表数据处理完成.....", userId);
	}

	/**
	 * Builds a query for distinct BANKID values of the report table on one date (one ?
	 * placeholder), limited to the same candidate banks as getReportUnInitBankList.
	 */
	private String makeToleranceSql(String ssId,String physicalTableName, String tolerance,String dataDate,String withPassReport,String summaryTypeId) {
		StringBuffer subSqlSb = new StringBuffer("select distinct BANKID from "+physicalTableName+" where DDATE=? ");
		Set<String> allBnakList = new HashSet<>();
		if(StringUtils.isNotBlank(summaryTypeId)){
			List<ParentChildSummary<String, String>> summaryRelas = Login.getCachedSummaryList(summaryRelaMapper,summaryTypeId);
			if(CollectionUtils.isNotEmpty(summaryRelas)){
				for(ParentChildSummary<String, String> sr:summaryRelas){
					if(!"ROOT".equals(sr.getChild())){				
						allBnakList.add(sr.getChild());
					}
				}
			}
		}else{			
			allBnakList = LoginManager.getLogin().getInstAuthority(authorityService,ssId);
		}
		// Bank ids are written into the SQL as quoted literals; the trailing comma after the last
		// one is removed before closing the list.
		if(CollectionUtils.isNotEmpty(allBnakList)){
			subSqlSb.append("and BANKID in (");
			for(String bankId:allBnakList){
				subSqlSb.append("'"+bankId+"',");
			}
			subSqlSb.deleteCharAt(subSqlSb.length()-1);
			subSqlSb.append(") ");
		}else{
			// With no candidate banks the IN list holds a single empty-string literal instead.
			subSqlSb.append("and BANKID in ('') ");			
		}
		// With passing banks requested the bank filter alone is returned, so every bank with data
		// on that date appears.
		if("true".equals(withPassReport)){
			return subSqlSb.toString();			
		}
		List<String> valueFilds = getValueFildsByPhysicalTableName(physicalTableName);
		// A comparison needs at least one pair of value columns; with fewer the user is told to
		// tick the option that shows passing data instead.
		if(valueFilds.size()<2){
			throw new JesRuntimeException("以[_VALUE]结尾的列至少需要两列才会存在校验不通过的数据，如果依然需要查看，请勾选[显示校验通过的数据]");
		}
		// Normalizes the tolerance into plain decimal text for the SQL; for example " 1e2 "
		// becomes 100. Non-numeric text throws NumberFormatException here.
		String toleranceValue = new BigDecimal(StringUtils.trim(tolerance)).toPlainString();
		subSqlSb.append("and ( ");
		// Adds two conditions per column pair (i<j), treating NULL as 0: the difference exceeds
		// the tolerance in either direction. Three columns A, B, C give pairs AB, AC, BC and so
		// six conditions; a bank fails when any pair differs by more than the tolerance.
		for(int i=0;i<valueFilds.size()-1;i++){
			for(int j=i+1;j<valueFilds.size();j++){
				String sub = FuncJdbcUtil.nvl(valueFilds.get(i), "0")+"-"+FuncJdbcUtil.nvl(valueFilds.get(j), "0");
				subSqlSb.append(sub).append(">").append(toleranceValue).append(" or ").append(sub).append("<-").append(toleranceValue).append(" or ");
			}
		}
		// Removes the final "or " (three characters) left by the loop, leaving a trailing space
		// before the closing parenthesis.
		subSqlSb.delete(subSqlSb.length()-3, subSqlSb.length());
		subSqlSb.append(")");
		return subSqlSb.toString();
	}
	/**
	 * Prints a sample query string after removing its last three characters, the same trim
	 * makeToleranceSql applies.
	 */
	public static void main(String[] args) {
		StringBuffer subSqlSb = new StringBuffer("select distinct BANKID from "+"3123"+" where DDATE='"+"3123"+"' abd (sss or ddd or fsadf or ");
		subSqlSb.delete(subSqlSb.length()-3, subSqlSb.length());
		System.out.println(subSqlSb.toString());
	}

	/**
	 * Returns the grid store field list as a quoted array string, such as
	 * ['ROW_ID','ROW_NAME','A_VALUE'], under storeFilds, and the column configs under columns,
	 * both in the caliber's column order after the two row columns.
	 */
	public Map<String, Object> getGridFieldsAndColums(String reportId, String dataDate) {
		Caliber caliber = reportService.getCaliber(reportId, dataDate);
		String caliberId = caliber.getCaliberId();
		List<Col> cols = reportMapper.getCols(caliberId);
		
		StringBuffer tableFildsSb = new StringBuffer("[");
		
		List<Map<String,Object>> columns = new ArrayList<>();
		
		makeRowMsg(tableFildsSb,columns);
		
		for(Col col:cols){
			String colId = col.getColId();
			// ROW_ID and ROW_NAME are already added by makeRowMsg, so they are skipped here to
			// avoid duplicates.
			if("ROW_ID".equals(colId)||"ROW_NAME".equals(colId)){
				continue;
			}
			tableFildsSb.append("'").append(colId).append("',");
			
			Map<String, Object> column = new HashMap<>();
			column.put("dataIndex", colId);
			column.put("flex", 1);
			if(StringUtils.isNotBlank(col.getColName())){				
				column.put("text", col.getColName());
			}else{				
				column.put("text", colId);
			}
			// Columns with data type N are numeric and right-aligned; all others are left-aligned.
			if("N".equals(col.getDataType())){
				column.put("align", "right");
			}else{
				column.put("align", "left");
			}
			columns.add(column);
		}
		// makeRowMsg always leaves a trailing comma, so this removal is safe even when the caliber
		// has no other columns.
		tableFildsSb.deleteCharAt(tableFildsSb.length()-1);
		tableFildsSb.append("]");
		Map<String,Object> gridFieldsAndColums = new HashMap<>();
		gridFieldsAndColums.put("storeFilds", tableFildsSb.toString());
		gridFieldsAndColums.put("columns", columns);
		return gridFieldsAndColums;
	}

	/**
	 * Adds the two fixed leading columns; the row name column gets flex 3 so it is three times as
	 * wide as the others.
	 */
	private void makeRowMsg(StringBuffer tableFildsSb, List<Map<String, Object>> columns) {
		tableFildsSb.append("'ROW_ID','ROW_NAME',");
		Map<String, Object> columnRowId = new HashMap<>();
		Map<String, Object> columnRowName = new HashMap<>();
		columnRowId.put("dataIndex", "ROW_ID");
		columnRowId.put("text", "项目");
		columnRowId.put("align", "left");
		columnRowId.put("flex", 1);
		
		columnRowName.put("dataIndex", "ROW_NAME");
		columnRowName.put("text", "项目名称");
		columnRowName.put("align", "left");
		columnRowName.put("flex", 3);
		
		columns.add(columnRowId);
		columns.add(columnRowName);
	}

	/**
	 * Builds one grid record per caliber row for a bank, with out-of-tolerance value cells
	 * highlighted and traceable cells made clickable, returned under infos.
	 */
	public Map<String, Object> getDataVerifyReportData(String reportId, String bankId, String dataDate,String tolerance,String ssId,String summaryTypeId) {
		Caliber caliber = reportService.getCaliber(reportId, dataDate);
		Report report = reportService.getReport(reportId, dataDate);
		LinkedHashMap<String, Row> rows = report.getReportDefine().getRows();
		ReportData reportData = reportService.getReportData(reportId,dataDate, bankId);
		
		List<String> tableFildsList = getVerifyReportFilds(report);
		
		List<Row> rowList = reportMapper.getRows(caliber.getCaliberId());
		List<Map<String,Object>> reportDataList = new ArrayList<>();
		
		// Click handlers are added only when the caliber has traceable cells.
		Map<String, String> clickCells = getClickCellsCatche(reportId,bankId,dataDate,caliber.getCaliberId());
		
		for(Row row:rowList){
			String rowId = row.getRowId();
			Map<String,Object> recode = new HashMap<>();
			makeRecodeTolerance(recode,tableFildsList,tolerance,reportData,rows,rowId);
			if(CollectionUtils.isNotEmpty(clickCells)){
				makeFormalRecode(recode,rowId,clickCells,bankId,dataDate,summaryTypeId);
			}
			reportDataList.add(recode);
		}
		Map<String, Object> map = new HashMap<>();
		map.put("infos", reportDataList);
		return map;
	}

	/**
	 * Fills recode for one row and returns the flagged value cells mapped to their plain export
	 * values. The range is taken over all _VALUE columns as floats, with missing or blank raw
	 * values counted as 0. A cell is flagged when it lies more than the tolerance above the
	 * minimum or below the maximum. For values 100, 103, 101 with tolerance 2: min 100, max 103;
	 * 100 is flagged (103-100=3>2), 103 is flagged, and 101 passes (1 and 2 are not above 2).
	 */
	private Map<String,String> makeRecodeTolerance(Map<String, Object> recode, List<String> tableFields, String tolerance, ReportData reportData, LinkedHashMap<String, Row> rows, String rowId){
		float minValue = Float.MAX_VALUE;
		float maxValue = -Float.MAX_VALUE;
		float ft = Float.parseFloat(tolerance);
		for(String colId:tableFields){
			if(colId.endsWith("_VALUE")){
				float value = 0;
				CellValue cv = reportData.get(rowId, colId);
				if(null != cv && StringUtils.isNotBlank(cv.getRawValue())){
					value = Float.parseFloat(cv.getRawValue());
				}
				if(minValue>value){
					minValue = value;
				}
				if(maxValue<value){
					maxValue = value;
				}
			}
		}
		// The row definition supplies fallback id and name when the data has no view value for
		// ROW_ID or ROW_NAME.
		Row row = rows.get(rowId);
		Map<String,String> unPassCols = new HashMap<>();
		for(String colId:tableFields){
			CellValue cv = reportData.get(rowId, colId);
			String exportValue = "";
			String viewValue = "";
			if(null != cv){
				exportValue = cv.getExportValue();
				viewValue = cv.getViewValue();
			}
			if(colId.endsWith("_VALUE")){
				float value = 0;
				if(null != cv && StringUtils.isNotBlank(cv.getRawValue())){
					value = Float.parseFloat(cv.getRawValue());
				}
				if(value-minValue>ft || maxValue-value >ft){
					// The grid gets an HTML yellow box, while unPassCols keeps the plain value so
					// the Excel export can write it and style the cell instead.
					recode.put(colId,"<div style=\"background-color:yellow; width:99%;\">"+exportValue+"</div>");
					unPassCols.put(colId,exportValue);
				}else{
					recode.put(colId,exportValue);
				}
			}else{
				if("ROW_ID".equals(colId)){
					recode.put(colId,StringUtils.isEmpty(viewValue) ? row.getRowId() : viewValue);
				}else if("ROW_NAME".equals(colId)){
					recode.put(colId,StringUtils.isEmpty(viewValue) ? row.getRowName() : viewValue);
				}else{				
					recode.put(colId,viewValue);
				}
			}
		}
		return unPassCols;
	}
	/**
	 * Replaces values of existing keys only, so iterating keySet while calling put does not change
	 * the map's structure.
	 */
	private void makeFormalRecode(Map<String, Object> recode, String rowId, Map<String, String> clickCells, String bankId, String dataDate, String summaryTypeId) {
		Set<String> colIds = recode.keySet();
		for(String colId:colIds){
			// Click cells are keyed by row id, the global cell separator and column id; the stored
			// value (trace or auditQuery) becomes the last argument passed to myFunction.
			String key = rowId+ReportGlobalConfig.CELLID_SEPARATION +colId;
			if(clickCells.containsKey(key) && null != recode.get(colId) && StringUtils.isNotBlank((String)recode.get(colId))){
				// Value columns are inserted without HTML encoding because they may already carry
				// the highlight div; text columns are HTML-encoded.
				recode.put(colId,"<a onclick='myFunction(\""+escapeJsAttr(rowId)+"\",\""+escapeJsAttr(colId)+"\",\""+escapeJsAttr(bankId)+"\",\""+escapeJsAttr(dataDate)+"\",\""+escapeJsAttr(summaryTypeId)+"\",\""+clickCells.get(key)+"\")' href='javascript:void(0);'> "+(colId.endsWith("_VALUE") ? recode.get(colId) : HtmlEncoder.encode((String)recode.get(colId)))+"</a>");			
			}else{
				// Non-empty text cells that are not traceable get a showMsg handler; row id, row
				// name and value columns are left unchanged.
				if(!colId.equals("ROW_ID") && !colId.equals("ROW_NAME") && !colId.endsWith("_VALUE") && null != recode.get(colId) && StringUtils.isNotBlank((String)recode.get(colId))){
					recode.put(colId,"<div style=\"width:99%;\" onclick='showMsg(\""+escapeJsAttr((String)recode.get(colId))+"\")'> "+HtmlEncoder.encode((String)recode.get(colId))+"</div>");			
				}
			}
		}
	}

	/**
	 * The value ends up inside a JavaScript string within a single-quoted HTML attribute, so it is
	 * JavaScript-escaped first and then HTML-encoded; a null becomes the text "null".
	 */
	private static String escapeJsAttr(String value) {
		return HtmlEncoder.encode(JavaScriptUtils.javaScriptEscape(String.valueOf(value)));
	}

	private List<String> getVerifyReportFilds(Report report) {
		String physicalTableName = report.getPhysicalTableName();
		// The 1<>1 condition returns no rows, so only the table's column names are read.
		List<String> tableFildsList = JdbcSupportDAO.getFieldName("select * from "+physicalTableName+ " where 1<>1 ");
		// Adding ROW_NAME and then ROW_ID at index 0 puts them first in the order ROW_ID,
		// ROW_NAME; if either already exists it keeps its table position.
		if(!tableFildsList.contains("ROW_NAME")){
			tableFildsList.add(0,"ROW_NAME");
		}
		if(!tableFildsList.contains("ROW_ID")){
			tableFildsList.add(0,"ROW_ID");
		}
		return tableFildsList;
	}

	/**
	 * Looks up the cache under the caliber id alone; the builder collects the expandable cells of
	 * detail trace and audit query for this call's report, bank and date.
	 */
	private Map<String, String> getClickCellsCatche(final String reportId,final String bankId,final String dataDate,String caliberId) {
		Map<String, String> clickCells = (Map<String, String>) CacheUtil.getCacheValue("DV_REPORT_CLICK_CELLS",caliberId,new ObjectBuilder<Map<String,String>>() {
			@Override
			public Map<String, String> getObject() {
				Map<String, Object> params = MapUtil.mapAnything(new Object[]{"reportId",reportId,"bankId",bankId,"dataDate",dataDate});
				Map<String, Object> detailCells = detailDataTraceService.getExpandedClickCells(params );
				Map<String, Object> initCells = auditQueryService.getExpandedClickCells(params);
				Map<String, String> clickCells = new HashMap<>();
				for(String detailKey:detailCells.keySet()){
					clickCells.put(detailKey, "trace");
				}
				// Audit query cells are written second, so a cell that both services report maps
				// to auditQuery.
				for(String initKey:initCells.keySet()){
					clickCells.put(initKey, "auditQuery");
				}
				return clickCells;
			}
		});
		return clickCells;
	}

	/**
	 * Forces the failing-only form of the query regardless of what the caller asked for.
	 */
	private List<String> getUnpassBankIdList(String ssId,String physicalTableName,String tolerance,String dataDate,String summaryTypeId) {
		String sql = makeToleranceSql(ssId,physicalTableName,tolerance,dataDate,"false",summaryTypeId);
		return JdbcSupportDAO.getJdbcTemplate().queryForList(sql,String.class,dataDate);
	}
	
	/**
	 * Reads column names from table metadata and keeps those ending in _VALUE, in the order the
	 * metadata returns them.
	 */
	private List<String> getValueFildsByPhysicalTableName(String physicalTableName) {
		List<String> tableFilds = JdbcSupportDAO.getFieldName("select * from "+physicalTableName+ " where 1<>1 ");
		List<String> valueFilds = new ArrayList<>();
		for(String fild:tableFilds){
			if(fild.endsWith("_VALUE")){
				valueFilds.add(fild);
			}
		}
		return valueFilds;
	}

	/**
	 * Fills hm with JSON option lists for rows, columns and modify types, each starting with an
	 * all entry whose id is empty, plus the memo window title.
	 */
	public void getDataHistoryRowsAndCols(Map<String, Object> hm) {
		String reportId = (String) hm.get("reportId");
		String dataDate = (String) hm.get("dataDate");
		Report report = reportService.getReport(reportId, dataDate);
		List<String> modifyTypes = dataHistoryMapper.selectModifyTypes(hm);
		// The verification remark type is always offered, even when no such history rows exist
		// yet.
		if(!modifyTypes.contains("verifyRemarks")){
			modifyTypes.add("verifyRemarks");
		}
		List<Map<String,String>> rowsList = new ArrayList<>();
		List<Map<String,String>> colsList = new ArrayList<>();
		List<Map<String,String>> modifyTypeList = new ArrayList<>();
		Map<String, String> allChose = new HashMap<>();
		allChose.put("id", "");
		allChose.put("text", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.batchAperation.quanbu", null, "全部", null));
		rowsList.add(allChose);
		colsList.add(allChose);
		modifyTypeList.add(allChose);
		String caliberId = report.getReportDefine().getCaliber().getCaliberId();
		List<Col> cols = reportMapper.getCols(caliberId);
		List<Row> rows = reportMapper.getRows(caliberId);
		report.getReportDefine().getRows();
		for(Row row:rows){
			Map<String, String> rowMap = new HashMap<>();
			rowMap.put("id", row.getRowId());
			rowMap.put("text", "[" + row.getRowId() + "]" + row.getRowName());
			rowsList.add(rowMap);
		}
		for(Col col:cols){
			Map<String, String> colMap = new HashMap<>();
			colMap.put("id", col.getColId());
			colMap.put("text", "[" + col.getColId() + "]" + col.getColName());
			colsList.add(colMap);
		}
		Map<String, Operate> operateMap = reportOperateService.getDataHistoryModifyTypeMap();
		for(String modifyType : modifyTypes){
			Map<String, String> modifyTypeMap = new HashMap<>();
			modifyTypeMap.put("id", modifyType);
			String modifyName = modifyType;
			// Names come from the operation map first, then the fixed label for verification
			// remarks, and otherwise the raw type id is shown.
			if(operateMap.containsKey(modifyType)){
				modifyName = operateMap.get(modifyType).getOperName();
			}else if("verifyRemarks".equals(modifyType)){
				modifyName = "校验备注";
			}
			modifyTypeMap.put("text", modifyName);
			modifyTypeList.add(modifyTypeMap);
		}
		String theMemoWinTitle = "校验备注" + report.getReportId() + "--" + hm.get("bankId") + "--" + hm.get("dataDate") +")";
		hm.put("rowsList", StringUtil.jsonFromObject(rowsList));
		hm.put("colsList", StringUtil.jsonFromObject(colsList));
		hm.put("modifyTypeList", StringUtil.jsonFromObject(modifyTypeList));
		hm.put("theMemoWinTitle", theMemoWinTitle);
	}

	/**
	 * Stores a remark as a history row of type verifyRemarks whose old and new values are both the
	 * cell's current view value, so the row records the memo without a change.
	 */
	public void saveDataHistory(String reportId, String dataDate, String bankId, String ssId, String rowId, String colId, String theMemo) {
		String sql = "INSERT INTO beehive_data_history (REPORT_ID, BANK_ID, DATA_DATE, COL_ID, ROW_ID, USER_ID, MODIFY_TIME, TO_VALUE, SS_ID,MODIFY_TYPE,FROM_VALUE,THE_MEMO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		String modifyTime = DateUtil.getNowTime();
		ReportData reportData = reportService.getReportData(reportId, dataDate, bankId);
		String viewValue = "";
		CellValue cell = reportData.get(rowId, colId);
		if(null != cell){
			 viewValue = cell.getViewValue();
		}
		JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{reportId, bankId, dataDate, colId, rowId,LoginManager.getUserId(), modifyTime, viewValue,ssId,"verifyRemarks",viewValue,theMemo});
	}

	/**
	 * A remark is identified by its report, bank, date, cell, user and modification time.
	 */
	public void deleteDataHistory(String reportId, String dataDate, String bankId, String ssId, String rowId, String colId, String modifyTime, String userId) {
		dataHistoryMapper.deleteVerifyRemarksRecode(ssId,dataDate, reportId, bankId, colId, rowId, userId, modifyTime);
	}

	/**
	 * Streams the workbook to the response: the verification data sheet, then a report remark
	 * sheet and a detail remark sheet only when matching rows exist.
	 */
	public void exportReportAndDataHistory(HttpServletRequest request, HttpServletResponse response, String ssId, String reportId, String dataDate,String bankId,String tolerance,String baseUnit) throws IOException {
		SXSSFWorkbook wb = new SXSSFWorkbook();
		try {
		createReportDataSheet(wb,reportId,dataDate,bankId,tolerance,baseUnit);
		
		String rportRemarksCountSql = "select count(REPORT_ID) from beehive_fill_memo_flag where REPORT_ID=? and BANK_ID=? and DATA_DATE=? and FOR_WHAT='ARINFO'";
		int rportRemarksCount = JdbcSupportDAO.getJdbcTemplate().queryForObject(rportRemarksCountSql, Integer.class, reportId, bankId, dataDate);
		// The count query avoids creating an empty sheet when there are no ARINFO remarks.
		if(rportRemarksCount > 0){
			String rportRemarksSql = "select l.SUB_KEY, l.THE_TIME_STAMP, l.USER_ID, l.THE_MEMO from beehive_fill_memo_flag f inner join beehive_fill_memo_list l on l.sub_key=f.sub_key where f.REPORT_ID=? and f.BANK_ID=? and f.DATA_DATE=? and f.FOR_WHAT='ARINFO'";
			List<String> titleFields = Arrays.asList(new String[]{"USER_ID", "THE_TIME_STAMP", "THE_MEMO"});
			List<String> titleNames = Arrays.asList(new String[]{"用户", "时间戳", "说明"});
			writeSheetBySql(wb, "报表备注", rportRemarksSql, new Object[]{reportId, bankId, dataDate}, titleFields, titleNames,null); 
		}
		
		String verfyRemarksCountSql = "SELECT count(*) from beehive_data_history where REPORT_ID=? and BANK_ID=? and DATA_DATE=?";
		int verfyRemarksCount = JdbcSupportDAO.getJdbcTemplate().queryForObject(verfyRemarksCountSql, Integer.class, reportId, bankId, dataDate);
		if(verfyRemarksCount > 0){
			Caliber caliber = reportService.getCaliber(reportId, dataDate);
			String rportRemarksSql = "select h.REPORT_ID,h.COL_ID,c.COL_NAME,h.ROW_ID,r.ROW_NAME,h.FROM_VALUE,h.TO_VALUE,h.THE_MEMO,h.MODIFY_TYPE from beehive_data_history h "
					+ "left join (select CALIBER_ID,COL_ID,COL_NAME from beehive_column where CALIBER_ID=?) c on  h.COL_ID = c.COL_ID "
					+ "left join (select CALIBER_ID,ROW_ID,ROW_NAME from beehive_row where CALIBER_ID=?) r on  h.ROW_ID = r.ROW_ID "
					+ "where h.REPORT_ID=? and h.BANK_ID=? and h.DATA_DATE=?";
			Map<String,Map<String,Map<String, String>>> dictionary = makeModifyTypeDictionary();
			List<String> titleFields = Arrays.asList(new String[]{"ROW_ID","ROW_NAME","COL_ID","COL_NAME","FROM_VALUE","TO_VALUE","THE_MEMO","MODIFY_TYPE"});
			List<String> titleNames = Arrays.asList(new String[]{"行Id", "行", "列Id", "列", "旧值","新值","明细原因","修改类型"});
			// The caliber id is bound twice because both joined subqueries filter the column and
			// row definitions by it.
			writeSheetBySql(wb, "明细备注", rportRemarksSql, new Object[]{caliber.getCaliberId(), caliber.getCaliberId(), reportId, bankId, dataDate}, titleFields, titleNames,dictionary); 
		}
		autoSizeColumn(wb);
		// The download file name is reportId#dataDate#bankId with the extension the workbook type
		// reports.
		ServletUtil.setExportName(request, response, reportId + "#" + dataDate + "#" + bankId + "." + Poi4ExcelUtil.getWorkbookFileType(wb));
		wb.write(response.getOutputStream());
		} finally {
			// dispose deletes the temporary files that back the streaming sheets, and runs even
			// when writing fails.
			wb.dispose();
		}
	}
	

	/**
	 * Returns MODIFY_TYPE mapped to a map from each operation id to a map holding its display name
	 * under value, the shape writeSheetBySql looks up per column.
	 */
	private Map<String,Map<String,Map<String, String>>> makeModifyTypeDictionary() {
		Map<String,Map<String,Map<String, String>>> dictionary = new HashMap<>();
		Map<String,Operate> operateMap = reportOperateService.getDataHistoryModifyTypeMap();
		Map<String,Map<String,String>> dictionaryValue = new HashMap<>();
		for(Operate operate : operateMap.values()){
			Map<String, String> map = new HashMap<>();
			map.put("value", operate.getOperName());
			dictionaryValue.put(operate.getOperId(), map);
		}
		if(!dictionaryValue.containsKey("verifyRemarks")){
			Map<String, String> map = new HashMap<>();
			map.put("value","校验备注");
			dictionaryValue.put("verifyRemarks",map );
		}
		dictionary.put("MODIFY_TYPE", dictionaryValue);
		return dictionary;
	}

	/**
	 * Writes the verification sheet: row 0 holds the merged report message across all columns, row
	 * index 1 is passed for the titles, and data starts at row 2. The columns are those of the
	 * grid.
	 */
	private void createReportDataSheet(SXSSFWorkbook wb,String reportId,String dataDate,String bankId,String tolerance,String baseUnit){
		SXSSFSheet sheet = wb.createSheet("校验数据");
		// Auto-sizing on a streaming sheet needs columns to be tracked before rows are flushed;
		// autoSizeColumn relies on this.
		sheet.trackAllColumnsForAutoSizing();
		List<Map<String, Object>> columns = (List<Map<String, Object>>) getGridFieldsAndColums(reportId, dataDate).get("columns");
		List<String> titleFields = new ArrayList<>();
		List<String> titleNames = new ArrayList<>();
		for(Map<String, Object> column : columns){
			titleFields.add((String) column.get("dataIndex"));
			titleNames.add((String) column.get("text"));
		}
		
		CellRangeAddress region1 =new CellRangeAddress(0, (short)0, 0, (short)((titleFields.size()-1)));
        sheet.addMergedRegion(region1);
		
		 String reportMsg = "报表:" + reportId + ";机构号:" + bankId + ";数据日期:" + dataDate + ";容差:" + tolerance + ";单位:" + (baseUnit);
		makeReportHeadMsg(reportMsg,sheet);
		
		excelExportService.makeTitle2(titleNames, sheet, 1);
		
		XSSFCellStyle unPassStyle = (XSSFCellStyle) sheet.getWorkbook().createCellStyle();
		unPassStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		unPassStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		
		Caliber caliber = reportService.getCaliber(reportId, dataDate);
		Report report = reportService.getReport(reportId, dataDate);
		LinkedHashMap<String, Row> rows = report.getReportDefine().getRows();
		ReportData reportData = reportService.getReportData(reportId,dataDate, bankId);
		
		List<Row> rowList = reportMapper.getRows(caliber.getCaliberId());
		int excelRowNo = 2;
		for(Row row:rowList){
			String rowId = row.getRowId();
			Map<String,Object> recode = new HashMap<>();
			Map<String,String> unPassCols = makeRecodeTolerance(recode,titleFields,tolerance,reportData,rows,rowId);
			SXSSFRow rowCaption = sheet.createRow(excelRowNo);
			for(int c=0; c<titleFields.size();c++){
				String colId = titleFields.get(c);
				SXSSFCell cell = rowCaption.createCell(c);
				String value = StringUtil.nvl(recode.get(colId));
				// Flagged cells use the plain value from unPassCols instead of the HTML box in
				// recode, and get the yellow fill.
				if(unPassCols.containsKey(colId)){
					value = unPassCols.get(colId);
					cell.setCellStyle(unPassStyle);
				}
				// Value columns are written as numbers so Excel can calculate with them; a blank
				// value is written as an empty string instead of being parsed.
				if(colId.endsWith("_VALUE")){
					if(StringUtils.isBlank(value)){
						cell.setCellValue(value);
					}else{
						cell.setCellValue(Double.parseDouble(value));
					}
				}else{
					cell.setCellValue(new XSSFRichTextString(value));
				}
			}
			excelRowNo++;
		}
	}
	
	/**
	 * 制作报表抬头
	 */
	private void makeReportHeadMsg(String reportHeadMsg, SXSSFSheet sheet) {
		SXSSFWorkbook wb = sheet.getWorkbook();
		XSSFCellStyle reportMsgStyle = (XSSFCellStyle) wb.createCellStyle();
		Font headfont = wb.createFont();
		headfont.setBold(true);
		reportMsgStyle.setFont(headfont);
		
		SXSSFRow reportMsgRow = sheet.createRow(0);
		SXSSFCell reportMsgCell = reportMsgRow.createCell(0);
		reportMsgCell.setCellValue(new XSSFRichTextString(reportHeadMsg));
		reportMsgCell.setCellStyle(reportMsgStyle);
	}
	
    /**
     * Streams the query's rows into a new sheet, with column order given by titleFields and
     * optional per-column value translation through dictionary; titles go first and data starts at
     * row 1.
     */
    private void writeSheetBySql(final SXSSFWorkbook wb,final String sheetName, String sql, Object[] args,
    		final List<String> titleFields, final List<String> titleNames,final Map<String,Map<String,Map<String, String>>> dictionary) {
        JdbcSupportDAO.getJdbcTemplate().query(sql, args, new ResultSetExtractor(){
           public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
                try {
                    SXSSFSheet sheet = sheetName != null ? wb.createSheet(sheetName)  : wb.createSheet();
                    sheet.trackAllColumnsForAutoSizing();
                    
                    excelExportService.makeTitle(titleNames,sheet);
                    XSSFCellStyle textStyle = createTextStyle(wb);
					XSSFCellStyle generalStyle = createGeneralStyle(wb);
                    int rows = 0;
                    int sheetCount=1;
                    while(rs.next()) {
                         rows++;
                         SXSSFRow r = sheet.createRow(rows);
                         if(CollectionUtils.isEmpty(titleFields)){
                        	 for(int c = 0; c < titleFields.size(); c++) {
                                 SXSSFCell cell = r.createCell(c);
                                 Object value = rs.getObject(c+1) == null ? "" : rs.getObject(c + 1);
                                 setCellValue(textStyle, generalStyle, cell, value);
                             }
                         }else{
                        	 int c=0;
                        	 for(String titleId:titleFields){
                        		 SXSSFCell cell = r.createCell(c++);
                        		 // A dictionary hit replaces the stored code with its display
                        		 // name, for example a MODIFY_TYPE id with the operation name.
                        		 if(null != dictionary && dictionary.containsKey(titleId) && null != rs.getString(titleId) && dictionary.get(titleId).containsKey(rs.getString(titleId))){
                        			 String value = dictionary.get(titleId).get(rs.getString(titleId)).get("value");
                        			 cell.setCellValue(value);
                        		 }else{
                        			 Object value = rs.getObject(titleId) == null ? "" : rs.getObject(titleId);
                        			 setCellValue(textStyle, generalStyle, cell, value);
                        		 }
                        	 }
                         }
                         // Stops before the sheet reaches the format's row limit, keeping two rows
                         // in reserve.
                         if (rows >= wb.getSpreadsheetVersion().getMaxRows()-2) {
                        	 throw new JesRuntimeException("Too large sheet be create!");
                         }
                         // After 60001 data rows the export continues on a new sheet named with
                         // the sheet name plus a counter, starting again below its own title row.
                         if(rows == 60001){
                        	 sheet = wb.createSheet(sheetName + sheetCount);
                        	 sheet.trackAllColumnsForAutoSizing();
                        	 rows = 0;
                        	 excelExportService.makeTitle(titleNames,sheet);
                        	 sheetCount++;
                         }
                    }
                } catch (Exception e) {
                    logger.error("export：", e);
                    throw new SQLException(e);
                }
                  return null;
		    }

			private XSSFCellStyle createTextStyle(SXSSFWorkbook wb) {
				XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
				XSSFDataFormat fmt = (XSSFDataFormat) wb.createDataFormat();
				// The "@" format marks the cell as text, so string values are not reinterpreted by
				// Excel.
				style.setDataFormat(fmt.getFormat("@"));
				return style;
			}

			private XSSFCellStyle createGeneralStyle(SXSSFWorkbook wb) {
				XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
				XSSFDataFormat fmt = (XSSFDataFormat) wb.createDataFormat();
				style.setDataFormat(fmt.getFormat("General"));
				return style;
			}
			
			// Strings get the text style; any other value is turned into text and parsed as a
			// double, so it must have a numeric text form.
			private void setCellValue(XSSFCellStyle textStyle,XSSFCellStyle generalStyle,SXSSFCell cell,Object value){
				String textValue = StringUtil.convertToStr(value);
				if (value instanceof String) {
					cell.setCellStyle(textStyle);
					cell.setCellValue((String)value);
				} else {
					cell.setCellStyle(generalStyle);
					cell.setCellValue(Double.parseDouble(textValue));
				}	
			}
        });
    }
	
    /**
     * Sizes the columns of every sheet by the cell count of row index 1, which is the title row on
     * the data sheet and the first data row on SQL sheets.
     */
    private void autoSizeColumn(SXSSFWorkbook wb) {
		Iterator<Sheet> i = wb.sheetIterator();
		while(i.hasNext()){
			Sheet s = i.next();
			short lastCellNum;
			try{
				 lastCellNum = s.getRow(1).getLastCellNum();
			}catch(Exception e){
				lastCellNum = 10;
			}
			for (int j = 0; j < lastCellNum; j++) {
				try{
					s.autoSizeColumn(j);
				} catch (Exception e) {
					logger.warn("该workbook不支持自动设置列宽.", e);
				}
			}
		}

	}
}
