/*
 * Backs an analysis screen: it builds selector trees for banks, indexes, dates and saved models,
 * stores and loads analysis model configurations, and turns a configuration of typed rows and
 * columns into a grid of values. A query first sorts every row and column id into banks, report
 * cells grouped per report, km/zb codes and date ids. getDatas then runs one SQL query per report
 * and per code and stores each value under a bank#dateId#itemId key. setRow/setCol and setHeader
 * rebuild that key and the field names from three slots ordered by TYPE_SEQUENCE, so all three
 * must stay in step. export writes the same grid into an Excel sheet.
 */
package jes.ioc.s.beehive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import jes.beehive.entity.AnalysisModel;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.ioc.dao.beehive.AnalysisModelMapper;
import jes.ioc.dao.beehive.ReportMapper;
import jes.pub.entity.Inst;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.ParentChildSummary;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.SvgGenerator;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton whose fields are only injected mappers and services, so every query builds its
 * own collections and passes them between the helpers as arguments.
 */
@Service
public class AnalysisModelService {
	
	@Autowired
	private AnalysisModelMapper analysisModelMapper;
	@Autowired
	private ReportMapper reportMapper;
	@Autowired
	private ReportService reportService;
	@Autowired
	private InstTreeService instTreeService;
	@Autowired
	private InstMapper instMapper;
	
	/**
	 * Used only by getExpCollectBankList, to read child institutions through a summary relation
	 * chosen by extInfo.
	 */
	@Autowired
	private SummaryRelaMapper summaryRelaMapper;

	/**
	 * Starts from the subsystem's authority tree and appends two top-level pseudo banks, 'oneself'
	 * and 'lowerLevel'; these are not institution ids, and getExpBankList and
	 * getExpCollectBankList resolve them against the login's institution when a query runs.
	 */
	public TreeModel getBankTree(String ssId){
		TreeModel bankTree = instTreeService.makeAuthorityTree(ssId);
		TreeNodeModel node = new TreeNodeModel();
		node.setId("oneself");
		node.setText("本行");
		node.setIconCls("star-full-icon");
		// The 'bank' tag is the same type name that classify and TYPE_SEQUENCE dispatch on.
		node.setOther("bank");
		bankTree.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("lowerLevel");
		node.setText("下级行");
		node.setIconCls("star-full-icon");
		node.setOther("bank");
		bankTree.addNode(node, null);
		return bankTree;
	}
	
	/**
	 * Serves one level of the index selector per call. ssId 'km' or 'zb' lists ledger or indicator
	 * codes under nodeId. Otherwise a blank other lists the subsystem's reports, and other
	 * 'report' expands one report into a node per row and column cell. Any other combination
	 * returns an empty tree.
	 */
	public TreeModel getIndexTree(String ssId,String nodeId,String other){
		TreeModel result = new TreeModel();
		if("km".equals(ssId)){
			setZbOrKm(result, nodeId, "km");
		}else if("zb".equals(ssId)){
			setZbOrKm(result, nodeId, "zb");
		}else if(StringUtil.isBlank(other)){
			List<Report> reports = reportMapper.getReportBySsid(ssId);
			for (Report report : reports) {
				// Only fixed-length reports are listed, each as a non-leaf node whose cells are
				// produced by the 'report' branch below.
				if(report.isFixedLength()){
					TreeNodeModel node = new TreeNodeModel();
					node.setId(report.getReportId());
					node.setText(StringUtil.idNameText(report.getReportId(), report.getReportName()));
					node.setLeaf(false);
					node.setIconCls("report-icon");
					node.setOther("report");
					result.addNode(node, null);
				}
			}
		}else if("report".equals(other)){
			// The report definition is taken as of today's date, so the cell list follows the
			// current layout rather than any query date.
			jes.beehive.model.report.Report report = reportService.getReport(nodeId, DateUtil.getToday());
			ReportDefine reportDefine = report.getReportDefine();
			Collection<Row> rows = reportDefine.getRowValues();
			Collection<Col> cols = reportDefine.getColValues();
			for (Row row : rows) {
				for (Col col : cols) {
					// Columns whose id starts with AN_ get no cell nodes.
					if(col.getColId().startsWith("AN_")){
						continue;
					}
					TreeNodeModel node = new TreeNodeModel();
					// reportId#rowId#colId is the three-part form that setReports splits into
					// report, row and column; getDatas later stores values under the same string
					// after the bank and date segments.
					node.setId(report.getReportId()+"#"+row.getRowId()+"#"+col.getColId());
					node.setText(row.getRowName()+"."+col.getColName());
					node.setIconCls("index-icon");
					node.setOther("index");
					result.addNode(node, null);
				}
			}
		}
		return result;
	}
	
	/**
	 * Lists the ledger codes ('km', KM_FLAG Y) or indicator codes ('zb', KM_FLAG N) that sit
	 * directly below nodeId in jes_index_info. Each becomes a non-leaf node carrying its
	 * frequency, default currency and value-column options.
	 */
	private void setZbOrKm(TreeModel result,String nodeId,String type){
		List<Map<String, Object>> list = null;
		String sql = "SELECT INDEX_CODE,INDEX_NAME,KM_FLAG ,FREQ,CURR_FLAG,DEFAULT_CURR,VALUE_NUMBERS,"
				+ "V0,V1,V2,V3,V4,V5,V6,V7,V8,V9  FROM jes_index_info WHERE KM_FLAG=?";
		String flag = "km".equals(type) ? "Y" : "N";
		// A blank nodeId or 'root' selects top-level codes. Both NULL and an empty PARENT_CODE are
		// accepted, so either form of "no parent" counts as top level.
		if(StringUtil.isBlank(nodeId) || "root".equals(nodeId)){
			sql+=" AND (PARENT_CODE IS NULL OR PARENT_CODE='')";
			list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, flag);
		}else{
			sql+=" AND PARENT_CODE=?";
			// Child node ids have the form code#freq#currency, so only the part before the first #
			// is the parent code; a plain code passes through unchanged.
			String id = nodeId.split("#")[0];
			list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, flag , id);
		}
		for (Map<String, Object> map : list) {
			String id = (String) map.get("INDEX_CODE");
			String text = (String) map.get("INDEX_NAME");
			String freq = (String) map.get("FREQ");
			String defaultCurr = (String) map.get("DEFAULT_CURR");
			BigDecimal valueNumbers = (BigDecimal) map.get("VALUE_NUMBERS");
			
			List<Map<String, String>> store = new ArrayList<Map<String,String>>();
			// VALUE_NUMBERS is the number of value columns V0..V9 offered for the code, and zero
			// still yields the single option V0. For example, 3 gives options V0, V1 and V2, each
			// captioned from the column of the same name.
			if(valueNumbers.intValue() == 0){
				Map<String, String> mapV = new HashMap<String, String>();
				mapV.put("ID", "V0");
				mapV.put("TEXT", (String) map.get("V0"));
				store.add(mapV);
			}else{
				for(int i=0;i<valueNumbers.intValue();i++){
					Map<String, String> mapV = new HashMap<String, String>();
					mapV.put("ID", "V"+i);
					mapV.put("TEXT", (String) map.get("V"+i));
					store.add(mapV);
				}
			}
			TreeNodeModel node = new TreeNodeModel();
			// This id becomes the kmzb key that getDatas splits on #: the second part is the
			// frequency and the third the currency, and a fourth part, when present, picks the
			// value column. A null freq or currency becomes the text null here.
			node.setId(id+"#"+freq+"#"+defaultCurr);
			node.setText(StringUtil.idNameText(id, text));
			node.setLeaf(false);
			node.setIconCls("index-icon");
			// other carries the type and the JSON list of value options, separated at the first #.
			node.setOther(type+"#"+StringUtil.jsonFromObject(store));
			result.addNode(node, null);
			// store is serialized above, so clearing it does not change the JSON already stored in
			// the node.
			store.clear();
		}
	}
	
	/**
	 * Returns the fixed list of relative date choices. Each id is a dateId that getDatas resolves
	 * to a real date from the query date and the report's or code's frequency; 'snq', 'tnq' and
	 * 'multPeriod' need count and frequency segments appended after #, because getDatas splits
	 * them out.
	 */
	public TreeModel getDateTree(){
		TreeModel result = new TreeModel();
		TreeNodeModel node = new TreeNodeModel();
		node.setId("bq");
		// Captions come from the message bundle, with the literal text used as fallback.
		node.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.bq",null,
				"本期",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("sq");
		node.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.sq",null,
				"上期",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("snq");
		node.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.AnalysisModelService.sjq",null,
				"上几期",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("tq");
		node.setText(MessagesSupport.getMessage("jes.ioc.web.c.beehive.PowerfulAnalysisController.tq",null,
				"同期",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("tnq");
		node.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.AnalysisModelService.tjq",null,
				"同几期",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("nc");
		node.setText(MessagesSupport.getMessage("jes.ioc.web.c.beehive.PowerfulAnalysisController.nc",null,
				"年初",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("snm");
		node.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataAnalysisService.snm",null,
				"上年末",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("sjd");
		node.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.AnalysisModelService.tjq",null,
				"上季度",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		
		node = new TreeNodeModel();
		node.setId("multPeriod");
		node.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.AnalysisModelService.sjd",null,
				"多期",null));
		node.setIconCls("rl_button");
		node.setOther("date");
		result.addNode(node, null);
		return result;
	}
	
	/**
	 * Always assigns a fresh UUID and the current login as creator, overwriting any modelId or
	 * creator on the incoming object, so saving the same object twice stores two records.
	 */
	public void save(AnalysisModel model){
		String modelId = StringUtil.getUUID();
		String user = LoginManager.getUserId();
		model.setModelId(modelId);
		model.setCreateUser(user);
		analysisModelMapper.save(model);
	}
	
	public void delete(String modelId){
		analysisModelMapper.delete(modelId);
	}
	
	/**
	 * Groups the current user's models for the subsystem by modelRole into three fixed folders:
	 * self, dept and pub. Models with any other role are grouped but never attached, and a folder
	 * with no models gets null children.
	 */
	public TreeModel getAnalysisModelTree(String ssId){
		TreeModel result = new TreeModel();
		String userId = LoginManager.getUserId();
		List<AnalysisModel> list = analysisModelMapper.selectByUser(ssId, userId);
		Map<String, List<TreeNodeModel>> nodeMap = new HashMap<String, List<TreeNodeModel>>();
		for (AnalysisModel model : list) {
			TreeNodeModel node = new TreeNodeModel();
			node.setId(model.getModelId());
			node.setText(model.getModelName());
			// The icon class is the model type plus _button, and other carries the raw type.
			node.setIconCls(model.getModelType()+"_button");
			node.setOther(model.getModelType());
			String role = model.getModelRole();
			List<TreeNodeModel> l = null;
			if(nodeMap.containsKey(role)){
				l = nodeMap.get(role);
			}else{
				l = new ArrayList<TreeNodeModel>();
				nodeMap.put(role, l);
			}
			l.add(node);
		}
		TreeNodeModel self = new TreeNodeModel();
		self.setId("self");
		self.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.AnalysisModelService.gr",null,
				"个人",null));
		self.setOther("self");
		self.setChildren(nodeMap.get("self"));
		result.addNode(self, null);
		
		TreeNodeModel dept = new TreeNodeModel();
		dept.setId("dept");
		dept.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.AnalysisModelService.bm",null,
				"部门",null));
		dept.setOther("dept");
		dept.setChildren(nodeMap.get("dept"));
		result.addNode(dept, null);
		
		TreeNodeModel pub = new TreeNodeModel();
		pub.setId("pub");
		pub.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.AnalysisModelService.qh",null,
				"全行",null));
		pub.setOther("pub");
		pub.setChildren(nodeMap.get("pub"));
		result.addNode(pub, null);
		return result;
	}
	
	public AnalysisModel getAnalysisModel(String id){
		return analysisModelMapper.selectById(id);
	}
	
	/**
	 * Maps a dimension type to its slot in the three-part value key bank#date#item: bank is 0,
	 * date is 1, and index, km and zb share 2 because each names the measured item. Any type not
	 * listed here, such as 'yd', gives null, which must not reach List.set in setRow, setCol or
	 * setHeader, since unboxing it throws.
	 */
	public static Map<String, Integer> TYPE_SEQUENCE = new EasyMap<String, Integer>().
			putValue("bank", 0).putValue("date", 1).putValue("index", 2).putValue("km", 2).putValue("zb", 2);
	
	/**
	 * Expands the configuration through getModel, which can generate rows, and then fills values.
	 * The original cols rather than realCols are passed on, because setRow expands bank and date
	 * columns again on its own.
	 */
	public List<Map<String, Object>> advancedQuery(Map<String, String> params){
		Map<String, Object> model = getModel(params);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) model.get("rows");
		List<Map<String, Object>> cols = (List<Map<String, Object>>) model.get("cols");
		return getStoreData(params,rows,cols);
	}
	
	/**
	 * Fills a saved model for a single bank. Each row id is a report cell id and each column's
	 * dataIndex is a date id, so values are read under bank#dateId#rowId. Columns without ctype
	 * are skipped, 'yd' columns hold the computed difference or rate of the columns named by v1
	 * and v2, and a missing value becomes "0". The rows parsed from the configuration are updated
	 * in place and returned.
	 */
	public List<Map<String, Object>> dynamicQuery(Map<String, String> params){
		AnalysisModel analysisModel = getAnalysisModel(params.get("id"));
		String cfg = analysisModel.getModelConfig();
		Map<String, Object> map = (Map<String, Object>) StringUtil.objectFormJson(cfg, HashMap.class);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) map.get("rows");
		List<Map<String, Object>> cols = (List<Map<String, Object>>) map.get("cols");
		String date = params.get("date");
		String bank = params.get("bank");
		Map<String, Map<String, Object>> reports = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> kmzbs = new HashMap<String, Map<String, Object>>();
		
		List<String> dates = new ArrayList<String>();
		List<String> banks = new ArrayList<String>();
		for (Map<String, Object> row : rows) {
			// Row ids go straight to setReports, so they must be report cell ids in the
			// reportId#rowId#colId form.
			setReports(reports,(String)row.get("id"));
		}
		for (Map<String, Object> col : cols) {
			// Every column's dataIndex, including columns without ctype, is sent as a date id;
			// getDatas uses any id that matches no relative code as a literal date.
			dates.add((String) col.get("dataIndex"));
		}
		banks.add(bank);
		Map<String, Object> datas = getDatas(reports, banks, dates, date,kmzbs);
		for (Map<String, Object> row : rows) {
			String id = (String) row.get("id");
			for (Map<String, Object> col : cols) {
				if(!col.containsKey("ctype")){
					continue;
				}
				String ctype = (String) col.get("ctype");
				String cid = (String) col.get("dataIndex");
				if("yd".equals(ctype)){
					BigDecimal v = getCalcValue(bank, id, datas, col);
					// The result is not rounded or unit-scaled here; for a rate (op 'd')
					// getCalcValue has already fixed it to two decimals.
					row.put(cid, v.toPlainString());
				}else{
					String key = bank+"#"+cid+"#"+id;
					String v = (String) datas.get(key);
					row.put(cid,StringUtil.isBlank(v) ? "0" : v);
				}
			}
		}
		return rows;
	}
	
	/**
	 * Fills grid values for a model. Every row, column and nested-column id is sorted by type into
	 * banks, report cells, dates and km/zb codes. The one dimension the grid does not cover is
	 * then taken from the page filter and recorded as ttype. All values are fetched in a single
	 * getDatas call, and setRow fills each row; bank rows, and date rows with extInfo, expand into
	 * one row per bank or period.
	 */
	private List<Map<String, Object>> getStoreData(Map<String, String> params,List<Map<String, Object>> rows,List<Map<String, Object>> cols){
		String date = params.get("date");
		String bank = params.get("bank");
		String index = params.get("index");
		String ttype = "date";
		List<String> banks = new ArrayList<String>();
		// baseUnit is a power of ten for the display unit: baseUnit 4 sets unitNum to
		// String.valueOf(10000.0), which is "10000.0", and setValueFromDb divides every value by
		// it. A blank baseUnit leaves unitNum empty, meaning no scaling, and a non-numeric one
		// throws NumberFormatException.
		String baseUnit = params.get("baseUnit");
		if(StringUtil.isBlank(baseUnit)){
			params.put("unitNum", "");
		}else{
			params.put("unitNum", String.valueOf(Math.pow(10, Integer.valueOf(baseUnit))));
		}
		Map<String, Map<String, Object>> kmzbs = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> reports = new HashMap<String, Map<String, Object>>();
		List<String> dates = new ArrayList<String>();
		for (Map<String, Object> row : rows) {
			String type = (String) row.get("rtype");
			String val = (String) row.get("id");
			String extInfo = (String) row.get("extInfo");
			classify(banks, reports, dates,kmzbs, type, val,date,extInfo);
		}
		for (Map<String, Object> col : cols) {
			String type = (String) col.get("ctype");
			String val = (String) col.get("dataIndex");
			String extInfo = (String) col.get("extInfo");
			classify(banks, reports, dates,kmzbs,type, val,date,extInfo);
			List<Map<String, Object>> columns = (List<Map<String, Object>>) col.get("columns");
			if(null != columns){
				for (Map<String, Object> colMap : columns) {
					String cctype = (String) colMap.get("ctype");
					classify(banks, reports, dates,kmzbs,cctype, (String) colMap.get("dataIndex"),date,(String) colMap.get("extInfo"));
				}
			}
		}
		// ttype names the dimension supplied by the filter rather than by the grid. If no bank
		// appeared in rows or columns, the filter bank is used; otherwise, if no report cell
		// appeared, the filter index is used. Otherwise ttype stays 'date', and setCol clears the
		// date slot.
		if(0 == banks.size() && !StringUtil.isBlank(bank)){
			banks.add(bank);
			ttype = "bank";
		}else if(0 == reports.size() && !StringUtil.isBlank(index)){
			setReports(reports, index);
			ttype = "index";
		}
		// datas holds every fetched value for all banks, items and dates at once; setRow and
		// setCol only look values up in it.
		Map<String, Object> datas = getDatas(reports,banks,dates,date,kmzbs);
		List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
		Map<String, Inst> instMap = Login.getCachedBank(instMapper);
		for (Map<String, Object> row : rows) {
			String id = (String) row.get("id");
			String extInfo = (String) row.get("extInfo");
			// A bank row is replaced by one copy per resolved institution, each carrying the
			// institution id and its id-name text; the original row map is not added to the
			// result.
			if("bank".equals(row.get("rtype"))){
				List<Inst> bankList = getExpBankList(id,extInfo);
				for (Inst inst : bankList) {
					Map<String, Object> tmprow = new HashMap<String, Object>(row);
					tmprow.put("id", inst.getInstId());
					tmprow.put("text", StringUtil.idNameText(inst.getInstId(), inst.getInstName()));
					setRow(params, cols, ttype, datas, tmprow,instMap);
					result.add(tmprow);
				}
			}else if("date".equals(row.get("rtype")) && StringUtil.isNotEmpty(extInfo)){
				// A date row with extInfo becomes one row per period that getFreqs returns for the
				// query date.
				List<String> freqDates = getFreqs(date,extInfo);
				for(String freqDate : freqDates){
					Map<String, Object> tmprow = new HashMap<String, Object>(row);;						
					tmprow.put("id", freqDate);
					tmprow.put("text", freqDate);
					setRow(params, cols, ttype, datas, tmprow,instMap);
					result.add(tmprow);
				}
			}else{
				// Other rows are filled in place, so the caller's row maps change.
				setRow(params, cols, ttype, datas, row,instMap);
				result.add(row);
			}
		}
		// With queryType set, a summary row of sums or averages over the rows built so far is
		// appended as the last row.
		String queryType = params.get("queryType");
		if(StringUtils.isNotEmpty(queryType)){
			result.add(getSumAndAvg(result,params));
		}
		
		return result;
	}
	
	/**
	 * 求出各值列的合计或平均值，作为一行返回
	 * */
	private Map<String,Object> getSumAndAvg(List<Map<String, Object>> result,Map<String, String> params){
		// These keys are descriptive fields and are never summed. Every other key of every result
		// row must hold a numeric string, or new BigDecimal throws NumberFormatException.
		String queryType = params.get("queryType");
		List<String> row = new ArrayList<String>();
		row.add("id");
		row.add("text");
		row.add("rtype");
		row.add("dataIndex");
		row.add("extInfo");
		row.add("ctype");
		String precisionNum = params.get("precisionNum");
		String unitNum = params.get("unitNum");

		if(StringUtil.isBlank(unitNum)){
			unitNum = "1";
		}
		// The sums and averages are rounded to two decimals unless precisionNum says otherwise.
		if(StringUtil.isBlank(precisionNum)){
			precisionNum = "2";
		}
		Map<String,Object> datasMap = new LinkedHashMap<String, Object>();
		// number counts result rows, so every average divides by the total row count, even for a
		// key that some rows lack.
		BigDecimal number =new BigDecimal(0);
		for(Map<String, Object> map: result){
			Iterator<String> mIt = map.keySet().iterator();
			number = number.add(new BigDecimal(1));
			while(mIt.hasNext()){
				String key = mIt.next();
				// A key first seen in a later row starts at "0", so rows without that key count as
				// zero in its sum.
				if(!datasMap.containsKey(key)){
					datasMap.put(key, "0");
				}
				if(!row.contains(key)){
					BigDecimal date = new BigDecimal(datasMap.get(key).toString());
					BigDecimal value = new BigDecimal(map.get(key).toString().trim());
					BigDecimal sum = date.add(value);
					
					datasMap.put(key, sum.toString());
					
				}
			}
		}
		Iterator<String> dIt = datasMap.keySet().iterator();
		while(dIt.hasNext()){
			String key = dIt.next();
			if(!row.contains(key)){
				BigDecimal sum = new BigDecimal(datasMap.get(key).toString());
				// DECIMAL128 keeps 34 significant digits, so a non-terminating quotient such as
				// 10/3 does not throw; both results are then rounded half-up. For example, values
				// 10.5 and 20 with precision 2 give sum 30.50 and average 15.25.
				BigDecimal avg = sum.divide(number,MathContext.DECIMAL128);
				sum = sum.setScale(Integer.valueOf(precisionNum), RoundingMode.HALF_UP);
				
				avg = avg.setScale(Integer.valueOf(precisionNum), RoundingMode.HALF_UP);
				if(StringUtils.equals(queryType, "avg")){
					
					datasMap.put(key, avg.toString());
				}else {
					
					datasMap.put(key, sum.toString());
				}
			
			}
		}
		// The summary row gets a fixed id and labels for 'avg' or 'sum'. Any other non-empty
		// queryType still yields the sums, but with no labels.
		if(StringUtils.equals(queryType,"avg")){
			datasMap.put("id", "avg");
			datasMap.put("text", "平均值");
			datasMap.put("rtype", "rtype");
			datasMap.put("dataIndex", "平均值");
		}else if(StringUtils.equals(queryType,"sum")){
			datasMap.put("id", "sum");
			datasMap.put("text", "合计");
			datasMap.put("rtype", "rtype");
			datasMap.put("dataIndex", "合计");
		}
		return datasMap;	
	}
	
	/**
	 * Fills one row's values. keyL is the three-slot key bank#date#item: the row's own id goes
	 * into the slot given by its rtype (n), and each column then fills its own slot through
	 * setCol. keyL is shared by all columns of the row, so a slot set by one column keeps its
	 * value for the next column unless that column overwrites it.
	 */
	private void setRow(Map<String, String> params,List<Map<String, Object>> cols,String ttype,Map<String, Object> datas,
			Map<String, Object> row,Map<String, Inst> instMap){
		List<String> keyL = new ArrayList<String>(3);
		for(int i = 0 ; i < 3 ; i++){
			keyL.add(null);
		}
		// rtype must be bank, date, index, km or zb; anything else makes n null, and keyL.set then
		// fails while unboxing it.
		Integer n = TYPE_SEQUENCE.get(row.get("rtype"));
		keyL.set(n,(String) row.get("id"));
		
		for (Map<String, Object> col : cols) {
			if(!col.containsKey("ctype")){
				continue;
			}
			String cid = (String) col.get("dataIndex");
			if ("bank".equals(col.get("ctype"))) {
				// A bank column expands into one column copy per resolved institution, and each
				// copy writes its own value into the row.
				List<Inst> bankList = getExpBankList(cid,String.valueOf(col.get("extInfo")));
				for (Inst inst : bankList) {
					Map<String, Object> tmpcol = new HashMap<String, Object>(
							col);
					tmpcol.put("dataIndex", inst.getInstId());
					tmpcol.put("text",
							StringUtil.idNameText(inst.getInstId(),
									inst.getInstName()));
					setCol(params, ttype, datas, row, tmpcol,instMap,keyL,n);
				}
			} else if ("date".equals(col.get("ctype")) && ! StringUtil.isEmpty(col.get("extInfo"))) {
				List<String> freqDates = getFreqs(params.get("date"),String.valueOf(col.get("extInfo")));
				for(String freqDate : freqDates){
					Map<String, Object> tmpcol = new HashMap<String, Object>(
							col);
					tmpcol.put("dataIndex", freqDate);
					tmpcol.put("text", freqDate);
					setCol(params, ttype, datas, row, tmpcol,instMap,keyL,n);
				}
			} else {
				setCol(params, ttype, datas, row, col,instMap,keyL,n);
			}
		}
	}
	
	/**
	 * Writes one column's values into the row. A 'yd' column stores the computed difference or
	 * rate of its v1 and v2 columns. Any other column puts its id in its own keyL slot and the
	 * filter value in the ttype slot, joins the slots with # and looks the value up in datas.
	 * Nested columns are written under field names built from keyL without the row's slot,
	 * matching the names setHeader generates.
	 */
	private void setCol(Map<String, String> params,String ttype,Map<String, Object> datas,
			Map<String, Object> row,Map<String, Object> col,Map<String, Inst> instMap,List<String> keyL,Integer n){
		String cid = (String) col.get("dataIndex");
		Object ctype = col.get("ctype");
		if("yd".equals(ctype)){
			String id = (String)row.get("id");
			String bank = params.get("bank");
			BigDecimal v = getCalcValue(bank, id, datas, col);
			row.put(cid, setValueFromDb(params, v.toPlainString()));
		}else{
			keyL.set(TYPE_SEQUENCE.get(ctype), cid);
			List<Map<String, String>> columns = (List<Map<String, String>>) col.get("columns");
			if(null == columns){
				keyL.set(TYPE_SEQUENCE.get(ctype),cid);
				String tv = null;
				// For a bank or index filter, the slot takes params 'bank' or 'index'. For ttype
				// 'date' it is set to null; getDatas writes the literal text null as the date
				// segment when no date ids were requested.
				if(!"date".equals(ttype)){
					tv = params.get(ttype);
				}
				keyL.set(TYPE_SEQUENCE.get(ttype), tv);
				// For example, a row of rtype index with id R1#r1#c1, a date column 'bq' and
				// filter bank B001 give the key B001#bq#R1#r1#c1.
				String key = StringUtil.collectionToDelimitedString(keyL, "#");
				String v = (String) datas.get(key);
				// A missing value becomes 0 at the requested precision, through setValueFromDb.
				row.put(cid, setValueFromDb(params, v));
			}else{
				for (Map<String, String> colMap : columns) {
					String dataIndex = colMap.get("dataIndex");
					keyL.set(TYPE_SEQUENCE.get(colMap.get("ctype")), dataIndex);
					// ckl is keyL without the row's slot n, so its two entries name the column.
					// With the row in slot 2 and nested columns for date bq and bank B001, the
					// field is B001#bq.
					List<String> ckl = new ArrayList<String>();
					ckl.addAll(keyL.subList(0, n));
					ckl.addAll(keyL.subList(n+1, keyL.size()));
					if("bank".equals(colMap.get("ctype"))){
						List<Inst> bankList = getExpBankList(dataIndex,String.valueOf(colMap.get("extInfo")));
						for (Inst inst : bankList) {
							// Each institution replaces slot 0 in both the lookup key and the
							// field name, giving one field per bank. In ckl, index 0 is the bank
							// slot only when the row is not a bank row.
							ckl.set(0, inst.getInstId());
							keyL.set(0, inst.getInstId());
							String key = StringUtil.collectionToDelimitedString(keyL, "#");
							String o4 = (String) datas.get(key);
							row.put(StringUtil.collectionToDelimitedString(ckl, "#"), setValueFromDb(params, o4));
						}
					}else if("date".equals(colMap.get("ctype")) && ! StringUtil.isEmpty(colMap.get("extInfo"))){
						List<String> freqDates = getFreqs(params.get("date"),colMap.get("extInfo"));
						// d is where the date id sits in the field name, so each period can
						// replace it there while the lookup key's date slot is replaced as well.
						int d = ckl.indexOf(dataIndex);
						for(String freqDate : freqDates){
							ckl.set(d, freqDate);
							keyL.set(TYPE_SEQUENCE.get(colMap.get("ctype")), freqDate);
							String key = StringUtil.collectionToDelimitedString(keyL, "#");
							String o3 = (String) datas.get(key);
							row.put(StringUtil.collectionToDelimitedString(ckl, "#"), setValueFromDb(params, o3));
						}
					}else{
						String key = StringUtil.collectionToDelimitedString(keyL, "#");
						String o2 = (String) datas.get(key);
						row.put(StringUtil.collectionToDelimitedString(ckl, "#"), setValueFromDb(params, o2));
					}
				}
			}
		}
	}
	
	/**
	 * Fetches every needed value into one map keyed by bank#dateId#item, where item is
	 * reportId#rowId#colId for report cells or the full code string for km/zb. Report cells are
	 * read with one query per report from its physical table; km and zb codes with one query each.
	 * Relative date ids are turned into real dates using each report's or code's frequency, and
	 * each result row is mapped back to the date id that produced it.
	 */
	private Map<String, Object> getDatas(Map<String, Map<String, Object>> reports, List<String> banks,List<String> dates,String date,Map<String, Map<String, Object>> kmzbs){
		Map<String, Object> datas = new HashMap<String, Object>();
		// One placeholder list serves every query, because each query binds the same bank list.
		String bankIds = inMarks(banks.size());
		// The quarterly period of the query date serves 'sjd', whatever the report's own
		// frequency.
		Frequence qfreq = Frequence.getInstance(date, FrequenceType.getTypeByString("Q"));
		for (String reportId : reports.keySet()) {
			jes.beehive.model.report.Report report = reportService.getReport(reportId, date);
			ReportDefine reportDefine = report.getReportDefine();
			Frequence freq = Frequence.getInstance(date, FrequenceType.getTypeByString(report.getReportFreqence()));
			Map<String, Object> reportMap = reports.get(reportId);
			Set<String> colIds = new LinkedHashSet<String>();
			for (String colId : (Set<String>) reportMap.get("colIds")) {
				// Column ids the report definition does not know are dropped before they reach the
				// SELECT list, and a report left with no columns is skipped.
				if(null != colId && null != reportDefine.getCols().get(colId)){
					colIds.add(colId);
				}
			}
			if(colIds.isEmpty()){
				continue;
			}
			StringBuilder sql = new StringBuilder("SELECT BANKID, DDATE, RID, ");
			sql.append(StringUtil.collectionToDelimitedString(colIds, ","));
			sql.append(" FROM ").append(report.getPhysicalTableName());
			// The union of requested rows is queried with the union of requested columns, so cells
			// that were never asked for can also land in datas; the grid reads only the keys it
			// builds.
			Set<String> rowIds = (Set<String>) reportMap.get("rowIds");
			// Arguments are added in placeholder order: row ids, then banks, then dates.
			List<Object> args = new ArrayList<Object>(rowIds);
			sql.append(" WHERE RID IN (").append(inMarks(rowIds.size())).append(")");
			sql.append(" AND BANKID IN (").append(bankIds).append(") AND DDATE IN (");
			args.addAll(banks);
			
			Map<String, String> dateMap = (Map<String, String>) reportMap.get("dates");
			// With no date ids, only the query date itself is read, and the report's dates map
			// stays empty.
			if(CollectionUtils.isEmpty(dates)){
				sql.append("?)");
				args.add(date);
			}else{
				
				for (String dateId : dates) {
					String tmpd = null;
					// bq is the query date, sq the previous period at the report's frequency,
					// snq#n n periods back, tq and tnq#n the same period one or n years back, nc
					// the period's first date, snm a 12-31 date, sjd the previous quarter, and
					// multPeriod#F#n n periods back at frequency F. Any other id is taken as a
					// literal date.
					if("bq".equals(dateId)){
						tmpd = date;
					}else if("sq".equals(dateId)){
						tmpd = freq.prev().getDataDate();
					}else if("snq".equals(dateId.split("#")[0])){
						tmpd = freq.prev(Integer.parseInt(dateId.split("#")[1])).getDataDate();
					}else if("tq".equals(dateId)){
						tmpd = freq.getLastYearSameDataDate(1);
					}else if("tnq".equals(dateId.split("#")[0])){
						tmpd = freq.getLastYearSameDataDate(Integer.parseInt(dateId.split("#")[1]));
					}else if("nc".equals(dateId)){
						tmpd = freq.first();
					}else if("snm".equals(dateId)){
						// Keeps the first five characters of the offset date (in a yyyy-MM-dd
						// string, the year and its separator) and appends 12-31.
						tmpd = DateUtil.getOffsetYear10(date, 1).substring(0,5) + "12-31";
					}else if("sjd".equals(dateId)){
						tmpd = qfreq.prev().getDataDate();
					}else if ("multPeriod".equals(dateId.split("#")[0])){
						String freqType = dateId.split("#")[1];
						int num =Integer.valueOf( dateId.split("#")[2]);
						FrequenceType frequenceType = FrequenceType.getTypeByString(freqType);
						Frequence frequence = Frequence.getInstance(date, frequenceType);
						tmpd = frequence.prev(num).getDataDate();
					}else{
						tmpd = dateId;
					}
					// Here the map goes from date id to real date; the km/zb branch below stores
					// the reverse.
					dateMap.put(dateId, tmpd);
					sql.append("?,");
					args.add(tmpd);
				}
				// Drops the trailing comma the loop leaves: ids bq and sq give DDATE IN (?,?).
				sql.deleteCharAt(sql.length()-1).append(")");
			}
			List<Map<String, Object>> rd = JdbcSupportDAO.getJdbcTemplate().queryForList(sql.toString(), args.toArray());
			for (Map<String, Object> d : rd) {
				String rowId = (String) d.get("RID");
				// Without date ids, the key's date segment is the literal text null.
				if(CollectionUtils.isEmpty(dateMap)){
					String key = d.get("BANKID")+"#null"+"#" + reportId +"#"+ rowId;
					for (String colId : colIds) {
						String v = (String) d.get(colId);
						if(null != v){
							v = getPercentageVal(reportDefine, rowId, colId, v);
							datas.put(key+"#"+colId, v);
						}
					}
				}else{
					// Several date ids can resolve to the same real date, and one result row is
					// then stored under each of those ids.
					for(Map.Entry<String, String> entry : dateMap.entrySet()){
						if(entry.getValue().equals(d.get("DDATE"))){
							String key = d.get("BANKID")+"#"+entry.getKey()+"#" + reportId +"#"+ rowId;
							for (String colId : colIds) {
								String v = (String) d.get(colId);
								if(null != v){
									v = getPercentageVal(reportDefine, rowId, colId, v);
									datas.put(key+"#"+colId, v);
								}
							}
						}
					}
				}
			}
		}
		// Each code key is split on #. A code alone means frequency M and value column V0, and
		// code#freq, code#freq#curr and code#freq#curr#V fill in the rest. For example, 1001#M#USD
		// reads V0 in USD at monthly frequency.
		for (String kmzb : kmzbs.keySet()) {
			Map<String, Object> kmzbMap = kmzbs.get(kmzb);
			String type = (String) kmzbMap.get("type");
			String[] sb = kmzb.split("#");
			String id = "";
			String freqstr = "";
			String curr = "";
			String V = "";
			if(sb.length == 1){
				id = sb[0];
				freqstr = "M";
				curr = "";
				V = "V0";
			}else if(sb.length == 2){
				id = sb[0];
				freqstr = sb[1];
				curr = "";
				V = "V0";
			}else if(sb.length == 3){
				id = sb[0];
				freqstr = sb[1];
				curr = sb[2];
				V = "V0";
			}else{
				id = sb[0];
				freqstr = sb[1];
				curr = sb[2];
				V = sb[3];
			}
			//根据指标频度构造日期
			Frequence freq = Frequence.getInstance(date, FrequenceType.getTypeByString(freqstr));
			
			StringBuilder sql = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			String fieldName = "BANK_ID";
			// For km codes, V0 to V5 select fixed balance and amount columns, and any other V
			// selects KMYE. The currency is the literal RMB whenever StringUtil.isNullValue(curr)
			// holds.
			if(type.equals("km")){
				sql.append("SELECT BANK_ID, DATA_DATE,");
				if(V.equals("V0")){
					sql.append("JFYE VALUE");
				}else if(V.equals("V1")){
					sql.append("JFFSE VALUE");
				}else if(V.equals("V2")){
					sql.append("DFYE VALUE");
				}else if(V.equals("V3")){
					sql.append("DFFSE VALUE");
				}else if(V.equals("V4")){
					sql.append("JC VALUE");
				}else if(V.equals("V5")){
					sql.append("DC VALUE");
				}else{
					sql.append("KMYE VALUE");
				}
				sql.append(" from data_km_data  where");
				if(StringUtil.isNullValue(curr)){
					sql.append("  CURR_ID='");
					sql.append("RMB' AND KM=");
				}else{
					sql.append("  CURR_ID=");
					sql.append("? AND KM=");
					args.add(curr);
				}
				sql.append("? ");
				args.add(id);
				sql.append(" AND   BANK_ID IN (").append(bankIds).append(") AND DATA_DATE IN (");
				args.addAll(banks);
			}else{
			// For zb codes, V is concatenated into the SQL text, so only V followed by digits is
			// accepted; anything else throws IllegalArgumentException.
			if(null == V || !V.matches("V\\d+")){
				throw new IllegalArgumentException(V);
			}
			// The table name for the indicator comes from reportService by code. Rows are matched
			// on OBJECT_ID rather than BANK_ID, and fieldName records which column to read for the
			// key.
			String tableName = reportService.getTableNameByIndexCode(id);
			fieldName = "OBJECT_ID";
			sql.append("SELECT OBJECT_ID, DATA_DATE,INDEX_ID , ");
			sql.append(V+" VALUE");
			sql.append(" from  ");
			sql.append(tableName);
			sql.append("    where");
			sql.append("  INDEX_ID=");
			sql.append("? ");
			args.add(id);
			sql.append(" AND   OBJECT_ID IN (").append(bankIds).append(") AND DATA_DATE IN (");
			args.addAll(banks);
			}
			Map<String, String> dateMap = (Map<String, String>) kmzbMap.get("dates");
			if(CollectionUtils.isEmpty(dates)){
				sql.append("?)");
				args.add(date);
			}else{
				for (String dateId : dates) {
					String tmpd = null;
					if("bq".equals(dateId)){
						tmpd = date;
					}else if("sq".equals(dateId)){
						tmpd = freq.prev().getDataDate();
					}else if("snq".equals(dateId.split("#")[0])){
						tmpd = freq.prev(Integer.parseInt(dateId.split("#")[1])).getDataDate();
					}else if("tq".equals(dateId)){
						tmpd = freq.getLastYearSameDataDate(1);
					}else if("tnq".equals(dateId.split("#")[0])){
						tmpd = freq.getLastYearSameDataDate(Integer.parseInt(dateId.split("#")[1]));
					}else if("nc".equals(dateId)){
						tmpd = freq.first();
					}else if("snm".equals(dateId)){
						tmpd = DateUtil.getOffsetYear10(date, 1).substring(0,5) + "12-31";
					}else if("sjd".equals(dateId)){
						tmpd = qfreq.prev().getDataDate();
					}else if ("multPeriod".equals(dateId.split("#")[0])){
						String freqType = dateId.split("#")[1];
						int num =Integer.valueOf( dateId.split("#")[2]);
						FrequenceType frequenceType = FrequenceType.getTypeByString(freqType);
						Frequence frequence = Frequence.getInstance(date, frequenceType);
						tmpd = frequence.prev(num).getDataDate();
					}else{
						tmpd = dateId;
					}
					// Unlike the report branch, this map goes from real date to date id, so when
					// two date ids resolve to the same date only the last one is kept.
					dateMap.put(tmpd, dateId);
					sql.append("?,");
					args.add(tmpd);
				}
				sql.deleteCharAt(sql.length()-1).append(")");
			}
			List<Map<String, Object>> rd = JdbcSupportDAO.getJdbcTemplate().queryForList(sql.toString(), args.toArray());
			for (Map<String, Object> d : rd) {
				// The key is bank#dateId#code. With no date ids the map is empty, so the date
				// segment becomes null, the same form the report branch writes.
				String key = d.get(fieldName) + "#"+dateMap.get((String) d.get("DATA_DATE"));
				String val = String.valueOf(d.get("VALUE"));
				datas.put(key+"#"+kmzb, val);
			}
		}
		return datas;
	}
	
	// 生成 IN 列表的占位符；空列表时不匹配任何记录
	private String inMarks(int count){
		if(count == 0){
			return "''";
		}
		StringBuilder marks = new StringBuilder();
		for(int i = 0 ; i < count ; i++){
			if(i > 0){
				marks.append(",");
			}
			marks.append("?");
		}
		return marks.toString();
	}
	
	/**
	 * For a percentage cell, the raw database text is run through CellValue and replaced by its
	 * display form; other cells keep the raw text. getCell must find a cell for every queried row
	 * and column, because the result is dereferenced.
	 */
	private String getPercentageVal(ReportDefine reportDefine, String rowId,String colId,String v){
		Cell cell = reportDefine.getCell(rowId,colId);
		if(cell.isPercentage()){
			CellValue cv = new CellValue(cell);
			cv.setValueFromDb(v);
			v = cv.getViewValue();
		}
		return v;
	}
	
	/**
	 * Builds default rows when the configuration has none: one date row per data date between date
	 * and endDate, using whichever frequency yields the most dates among the km/zb columns and the
	 * referenced reports. A blank date, or any column whose type is not index, km or zb (other
	 * than blank or 'text' ids), instead returns a single placeholder date row.
	 */
	private List<Map<String, Object>> getRows(Map<String, String> params,List<Map<String, Object>> cols){
		List<Map<String, Object>> rows = new ArrayList<Map<String,Object>>();
		Map<String, Map<String, Object>> reports = new HashMap<String, Map<String, Object>>();
		List<String> dates = null;
		String date = params.get("date");
		if(StringUtil.isBlank(date)){
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("rtype", "date");
			rows.add(m);
			return rows;
		}
		String endDate = params.get("endDate");
		String index = params.get("index");
		// Without an index filter, reports and frequencies come from the columns; with one, only
		// that index's report sets the frequency.
		if(null == index){
			for (Map<String, Object> col : cols) {
				String id = (String) col.get("dataIndex");
				if(StringUtil.isBlank(id) || "text".equals(id)){
					continue;
				}
				if("index".equals(col.get("ctype")) || "zb".equals(col.get("ctype")) || "km".equals(col.get("ctype"))){
					if("zb".equals(col.get("ctype")) || "km".equals(col.get("ctype"))){
						String[] sb = id.split("#");
						// The frequency is the second segment of the code id code#freq#curr built
						// by setZbOrKm.
						List<String> tmpdates = Frequence.getAllDataDate(date, endDate, sb[1]);
						// A longer date list replaces the current one; on equal length the earlier
						// one is kept.
						if(null != dates && dates.size() >= tmpdates.size()){
							continue;
						}
						dates = tmpdates;
					}else{
						setReports(reports, id);
					}
				}else{
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("rtype", "date");
					rows.add(m);
					return rows;
				}
			}
		}else{
			setReports(reports, index);
		}
		for (String reportId : reports.keySet()) {
			Report report = reportService.getReport(reportId, date);
			List<String> tmpdates = Frequence.getAllDataDate(date, endDate, report.getReportFreqence());
			if(null != dates && dates.size() >= tmpdates.size()){
				continue;
			}
			dates = tmpdates;
		}
		for (String d : dates) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("id", d);
			m.put("text", d);
			m.put("dataIndex", d);
			m.put("rtype", "date");
			rows.add(m);
		}
		return rows;
	}
	
	/**
	 * Sorts one id by type into the collector it feeds: report cells by report, banks expanded to
	 * institution ids, date ids, or km/zb codes. Other types such as 'yd' are ignored.
	 */
	private void classify(List<String> banks,Map<String, Map<String, Object>> reports,List<String> dates,
			Map<String, Map<String, Object>> kmzbs,String type,String val){
		if("index".equals(type)){
			setReports(reports, val);
		}else if("bank".equals(type)){
			List<Inst> bankList = getExpBankList(val);
			for (Inst inst : bankList) {
				banks.add(inst.getInstId());
			}
		}else if("date".equals(type)){
			dates.add(val);
		}else if("km".equals(type) || "zb".equals(type)){
			setDataKmData(kmzbs, val, type);
		}
	}
	
	/**
	 * Same dispatch as the shorter overload, except that banks resolve through the extInfo-aware
	 * list and a date id with extInfo expands to the periods getFreqs gives for dataDate.
	 */
	private void classify(List<String> banks,Map<String, Map<String, Object>> reports,List<String> dates,
			Map<String, Map<String, Object>> kmzbs,String type,String val,String dataDate,String extInfo){
		if("index".equals(type)){
			setReports(reports, val);
		}else if("bank".equals(type)){
			List<Inst> bankList = getExpBankList(val,extInfo);
			for (Inst inst : bankList) {
				banks.add(inst.getInstId());
			}
		}else if("date".equals(type)){
			if(StringUtil.isNullValue(extInfo)){
				dates.add(val);
			}else{
				dates.addAll(getFreqs(dataDate, extInfo));
			}
		}else if("km".equals(type) || "zb".equals(type)){
			setDataKmData(kmzbs, val, type);
		}
	}
	
	/**
	 * Adds one report cell id to the per-report collector. The id is reportId#rowId#colId, or four
	 * parts whose first is skipped; with fewer than three parts, indexing throws. Rows and columns
	 * go into separate sets, so cells R1#a#x and R1#b#y make getDatas query rows a and b with
	 * columns x and y.
	 */
	private void setReports(Map<String, Map<String, Object>> reports,String val){
		Map<String, Object> map = null;
		Set<String> rows = null;
		Set<String> cols = null;
		String[] ss = val.split("#");
		String reportId = null;
		String rowId = null;
		String colId = null;
		if(ss.length == 4){
			reportId = ss[1];
			rowId = ss[2];
			colId = ss[3];
		}else{
			reportId = ss[0];
			rowId = ss[1];
			colId = ss[2];
		}
		if(reports.containsKey(reportId)){
			map = reports.get(reportId);
			rows = (Set<String>) map.get("rowIds");
			cols = (Set<String>) map.get("colIds");
		}else{
			map = new HashMap<String, Object>();
			rows = new HashSet<String>();
			cols = new HashSet<String>();
			map.put("rowIds", rows);
			map.put("colIds", cols);
			// The empty dates map is filled by getDatas with date id to real date pairs for this
			// report.
			map.put("dates", new HashMap<String, String>());
			reports.put(reportId, map);
		}
		rows.add(rowId);
		cols.add(colId);
	}
	
	/**
	 * Registers a km or zb code by its full id string. A repeated id replaces the earlier entry,
	 * so each code is queried once.
	 */
	private void setDataKmData(Map<String, Map<String, Object>> kmzbs,String val,String type){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("dates", new HashMap<String, String>());
		kmzbs.put(val, map);
	}
	
	/**
	 * Fills the page parameters from the model: ttype, plus the expanded columns, initial rows and
	 * field list as JSON. date is then set to the previous monthly period of today, overwriting
	 * any incoming date; getModel runs first, so header expansion still uses the incoming date.
	 */
	public void setPageParam(Map<String, String> params){
		Map<String, Object> model = getModel(params);
		params.put("ttype", (String) model.get("ttype"));
		params.put("columns", StringUtil.jsonFromObject(model.get("realCols")));
		params.put("storeData", StringUtil.jsonFromObject(model.get("rows")));
		params.put("fields", StringUtil.jsonFromObject(model.get("fields")));
		params.put("date", Frequence.getInstance(DateUtil.getToday(), FrequenceType.month).prev().getDataDate());
	}
	
	/**
	 * Reads the configuration either from params 'cfg', with title and type from params, or from
	 * the saved model named by params 'id'. It then expands the columns into realCols and the list
	 * of data field names. The result also records ttype, title, type and chartSVG for the page
	 * and for export.
	 */
	public Map<String, Object> getModel(Map<String, String> params){
		String cfg = params.get("cfg");
		String title = params.get("title");
		String chartSVG = params.get("chartSVG");
		String type= params.get("type");
		if(StringUtil.isBlank(cfg)){
			AnalysisModel analysisModel = getAnalysisModel(params.get("id"));
			cfg = analysisModel.getModelConfig();
			title = analysisModel.getModelName();
			type = analysisModel.getModelType();
		}else{
			// Only this branch sets params 'text' to the title.
			params.put("text", title);
		}
		Map<String, Object> map = (Map<String, Object>) StringUtil.objectFormJson(cfg, HashMap.class);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) map.get("rows");
		List<Map<String, Object>> cols = (List<Map<String, Object>>) map.get("cols");
		// A configuration without rows gets rows generated from the date range and the columns,
		// and the result is stored back into the map.
		if(null == rows){
			rows = getRows(params, cols);
			map.put("rows", rows);
		}
		List<String> fields = new ArrayList<String>();
		
		List<String> keyL = new ArrayList<String>(3);
		fields.add("id");
		fields.add("text");
		for(int i = 0 ; i < 3 ; i++){
			keyL.add(null);
		}
		List<Map<String, Object>> realCols = new ArrayList<Map<String,Object>>();
		Map<String, Inst> instMap = Login.getCachedBank(instMapper);
		// The first row alone fixes the row slot n for every header key, so the header keys assume
		// every row has its rtype; rows must not be empty.
		Map<String, Object> row = rows.get(0);
		Integer n = TYPE_SEQUENCE.get(row.get("rtype"));
		keyL.set(n,(String) row.get("id"));
		
		for (Map<String, Object> col : cols) {
			// Columns without ctype, such as the label column, pass through unchanged and add no
			// field.
			if(!col.containsKey("ctype")){
				realCols.add(col);
				continue;
			}
			String cid = (String) col.get("dataIndex");
			if ("bank".equals(col.get("ctype"))) {
				List<Inst> bankList = getExpBankList(cid,(String)col.get("extInfo"));
				for (Inst inst : bankList) {
					Map<String, Object> tmpcol = new HashMap<String, Object>(col);
					tmpcol.put("dataIndex", inst.getInstId());
					tmpcol.put("text",StringUtil.idNameText(inst.getInstId(), inst.getInstName()));
					setHeader(fields, keyL, tmpcol, n, instMap, params.get("date"));
					realCols.add(tmpcol);
				}
			} else if ("date".equals(col.get("ctype")) && "multPeriod".equals(cid.split("#")[0])) {
				List<String> freqDates = getFreqs(params.get("date"),cid);
				for(String freqDate : freqDates){
					Map<String, Object> tmpcol = new HashMap<String, Object>(
							col);
					tmpcol.put("dataIndex", freqDate);
					tmpcol.put("text", freqDate);
					setHeader(fields, keyL, tmpcol, n, instMap, params.get("date"));
					realCols.add(tmpcol);
				}
			} else {
				Map<String, Object> tmpcol = new HashMap<String, Object>(
						col);
				setHeader(fields, keyL, tmpcol, n, instMap, params.get("date"));
				realCols.add(tmpcol);
			}
		}
		map.put("realCols", realCols);
		map.put("fields", fields);
		// ttype is the first slot still blank after the first row and all headers have filled
		// theirs: bank if slot 0 is empty, else index if slot 2 is empty, else date. getStoreData
		// works out ttype again from the ids it collects.
		if(StringUtil.isBlank(keyL.get(0))){
			map.put("ttype", "bank");
		}else if(StringUtil.isBlank(keyL.get(2))){
			map.put("ttype", "index");
		}else{
			map.put("ttype", "date");
		}
		map.put("title", title);
		map.put("type", type);
		map.put("chartSVG", chartSVG);
		return map;
	}
	
	/**
	 * Expands an association of the form prefix#freqType#count into the data dates from count
	 * periods back up to dataDate, through Frequence.getAllDataDate. A blank dataDate starts from
	 * the previous period of today. For example, multPeriod#M#3 means monthly frequency and three
	 * periods back; a non-integer count throws NumberFormatException.
	 */
	public List<String> getFreqs(String dataDate,String association){
		String[] temps = association.split("#");
		String freqType = temps[1];
		int num =Integer.valueOf( temps[2]);
		FrequenceType frequenceType = FrequenceType.getTypeByString(freqType);
		if(StringUtil.isBlank(dataDate)){
			dataDate = Frequence.getInstance(DateUtil.getToday(), frequenceType).prev().getDataDate();
		}
		Frequence frequence = Frequence.getInstance(dataDate, frequenceType);
		// When dataDate already equals its own period's data date, the end moves back to the
		// previous period's data date, while the start is still counted from the original period.
		if (dataDate.equals(frequence.getDataDate())) {
			dataDate = frequence.prev().getDataDate();
		}
		String preNTime = frequence.prev(num).getDataDate();
		return Frequence.getAllDataDate(preNTime,dataDate,freqType);
	}
	
	/**
	 * Header counterpart of setCol. It adds a column's field name and, for nested columns,
	 * replaces them with one entry per generated field whose dataIndex is that field name. Field
	 * names are built from keyL without the row slot n, the same way setCol names values, so the
	 * two methods must change together.
	 */
	private void setHeader(List<String> fields,List<String> keyL,Map<String, Object> col,Integer n,Map<String, Inst> instMap,String date){
		String cid = (String) col.get("dataIndex");
		Object ctype = col.get("ctype");
		// A 'yd' column's own id is its field, because setCol stores its computed value under that
		// id.
		if("yd".equals(ctype)){
			fields.add(cid);
		}else{
			keyL.set(TYPE_SEQUENCE.get(ctype), cid);
			List<Map<String, String>> columns = (List<Map<String, String>>) col.get("columns");
			if(null != columns){
				List<Map<String, String>> realColumns = new ArrayList<Map<String,String>>();
				for (Map<String, String> colMap : columns) {
					String ccid = colMap.get("dataIndex");
					String cctype = colMap.get("ctype");
					keyL.set(TYPE_SEQUENCE.get(cctype), ccid);
					List<String> ckl = new ArrayList<String>();
					ckl.addAll(keyL.subList(0, n));
					ckl.addAll(keyL.subList(n+1, keyL.size()));
					if("bank".equals(cctype)){
						List<Inst> bankList = getExpBankList(ccid,colMap.get("extInfo"));
						for (Inst inst : bankList) {
							ckl.set(0, inst.getInstId());
							String key = StringUtil.collectionToDelimitedString(ckl, "#");
							Map<String, String> tmpColMap = new HashMap<String, String>(colMap);
							tmpColMap.put("dataIndex", key);
							tmpColMap.put("text", StringUtil.idNameText(inst.getInstId(), inst.getInstName()));
							fields.add(key);
							realColumns.add(tmpColMap);
						}
					}else if("date".equals(cctype) && ! StringUtil.isEmpty(colMap.get("extInfo"))){
						List<String> freqDates = getFreqs(date,colMap.get("extInfo"));
						int d = ckl.indexOf(ccid);
						for(String freqDate : freqDates){	
							ckl.set(d, freqDate);
							String key = StringUtil.collectionToDelimitedString(ckl, "#");
							Map<String, String> tmpColMap = new HashMap<String, String>(colMap);
							tmpColMap.put("dataIndex", key);
							tmpColMap.put("text", freqDate);
							fields.add(key);
							realColumns.add(tmpColMap);
						}
					}else{
						String key = StringUtil.collectionToDelimitedString(ckl, "#");
						Map<String, String> tmpColMap = new HashMap<String, String>(colMap);
						tmpColMap.put("dataIndex", key);
						fields.add(key);
						realColumns.add(tmpColMap);
					}
				}
				// col here is always a copy made by getModel, so replacing its columns leaves the
				// configuration's own column untouched.
				col.put("columns", realColumns);
			}else{
				fields.add(cid);
			}
		}
	}
	
	/**
	 * An extInfo that is not a null value selects the summary-relation lookup, where extInfo
	 * chooses the child list used for 'lowerLevel'.
	 */
	private List<Inst> getExpBankList(String id,String extInfo){
		if(!StringUtil.isNullValue(extInfo)){
			return getExpCollectBankList(id,extInfo);
		}
		return getExpBankList(id);
	}
	
	/**
	 * Resolves a bank selector to institutions from the cached bank map. 'lowerLevel' gives the
	 * children of the login's institution, 'oneself' gives the login's institution, and any other
	 * value is taken as an institution id. Ids missing from the cache are dropped, so an unknown
	 * id yields an empty list.
	 */
	public List<Inst> getExpBankList(String id){
			Map<String, Inst> instMap = Login.getCachedBank(instMapper);
			List<Inst> banks = new ArrayList<Inst>();
			if("lowerLevel".equals(id)){
				String bankId = LoginManager.getLogin().getInstId();
				List<ParentChildSummary<String, String>> pcs = Login
						.getCachedChildSummaryList(instMapper, bankId);
				for (ParentChildSummary<String, String> c : pcs) {
					Inst inst = instMap.get(c.getChild());
					if(null != inst){
						banks.add(inst);
					}
				}
			}else{
				String bankId = id;
				if("oneself".equals(id)){
					bankId = LoginManager.getLogin().getInstId();
				}
				Inst inst = instMap.get(bankId);
				if(null != inst){
					banks.add(inst);
				}
			}
			return banks;
		}
	
	/**
	 * Same resolution as getExpBankList(id), except that the children for 'lowerLevel' come from
	 * the summary relation selected by extInfo.
	 */
	private List<Inst> getExpCollectBankList(String id,String extInfo){
		Map<String, Inst> instMap = Login.getCachedBank(instMapper);
		List<Inst> banks = new ArrayList<Inst>();
		if("lowerLevel".equals(id)){
			String bankId = LoginManager.getLogin().getInstId();
			List<ParentChildSummary<String, String>> pcs = Login
					.getCachedChildSummaryList(summaryRelaMapper, extInfo, bankId);
			for (ParentChildSummary<String, String> c : pcs) {
				Inst inst = instMap.get(c.getChild());
				if(null != inst){
					banks.add(inst);
				}
			}
		}else{
			String bankId = id;
			if("oneself".equals(id)){
				bankId = LoginManager.getLogin().getInstId();
			}
			Inst inst = instMap.get(bankId);
			if(null != inst){
				banks.add(inst);
			}
		}
		return banks;
	}
		
	/**
	 * Builds an Excel workbook for the model: optional chart images at the top, a title row, one
	 * or two header rows from realCols, then one sheet row per data row from getStoreData. The
	 * workbook is put into the returned model under 'workbook'; this method does not write it
	 * anywhere.
	 */
	public Map<String, Object> export(Map<String, String> params){
		Map<String, Object> model = getModel(params);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) model.get("rows");
		List<Map<String, Object>> cols = (List<Map<String, Object>>) model.get("realCols");
		// Values are filled from the unexpanded cols while headers and cell order come from
		// realCols; the two line up because both expansions produce the same field names.
		List<Map<String, Object>> datas = getStoreData(params,rows,(List<Map<String, Object>>) model.get("cols"));
		Workbook wb = new HSSFWorkbook();
		model.put("workbook", wb);
		Sheet sheet = wb.createSheet();
		
		
		// picNam is the row offset for everything below the charts: 0 without charts, and 10 once
		// both chart images have been generated.
		int picNam =0;//从第一行开始
		String chartSVG = (String)model.get("chartSVG");
		if(StringUtil.isNotEmpty(chartSVG)){
			// chartSVG holds two SVG documents joined by @. The second goes into column 0 and the
			// first into column 1, each anchored from row 0 to row 10.
			String[] pic = chartSVG.split("@");
			if(pic.length == 2){
				ByteArrayOutputStream svgByteArray1 = null;
				ByteArrayOutputStream svgByteArray2 = null;
				try {
					svgByteArray1 = SvgGenerator.svgByteArrayOutputStream(pic[1]);
					svgByteArray2 = SvgGenerator.svgByteArrayOutputStream(pic[0]);
					picNam = 10;
				} catch (IOException e1) {
					
				}
				//创建一个绘图对象 
				Drawing drawing = sheet.createDrawingPatriarch();
				HSSFClientAnchor anchor1 = new HSSFClientAnchor(0, 0, 0, 0, (short)0,
						0, (short) 1, 10);
				HSSFClientAnchor anchor2 = new HSSFClientAnchor(0, 0, 0, 0, (short)1,
						0, (short) 2, 10);
				drawing.createPicture(anchor1,
						wb.addPicture(svgByteArray1.toByteArray(), HSSFWorkbook.PICTURE_TYPE_JPEG));
				drawing.createPicture(anchor2,
						wb.addPicture(svgByteArray2.toByteArray(), HSSFWorkbook.PICTURE_TYPE_JPEG));
			}
		}
		org.apache.poi.ss.usermodel.Row poiTRow = sheet.createRow(0+picNam);
		org.apache.poi.ss.usermodel.Cell poiTCell = poiTRow.createCell(0);
		poiTRow.setHeight((short)500);
		String ttype = (String) model.get("ttype");
		String date = params.get("date");
		String precisionNum = params.get("precisionNum");
		// precisionNum is required here, since a missing or non-numeric value throws
		// NumberFormatException. It sets the cell number format: 3 gives 0.000, while 0 or less
		// falls back to 0.00.
		int p = Integer.valueOf(precisionNum);
		String dfStr = "0.00";
		if(0 < p){
			StringBuilder df = new StringBuilder("0.");
			for(int i = 0 ; i < p ; i++){
				df.append("0");
			}
			dfStr = df.toString();
		}
		String unitName="";
		try {
			// unitName arrives URL-encoded and is decoded as UTF-8 for the title.
			unitName = URLDecoder.decode(params.get("unitName"),"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			unitName = "元";
		}
		String title = null;
		// The title names what the filter fixed: the bank's name for ttype bank, the report row
		// and column names for ttype index (params index split as reportId#rowId#colId), and only
		// the date and unit otherwise.
		if("bank".equals(ttype)){
			Inst inst =  Login.getCachedBank(instMapper).get(params.get("bank"));
			if(null != inst){
				title = inst.getInstName()+"_" + date + "     单位:" + unitName;
			}else{
				title =  date + "     单位:" + unitName; 
			}
		}else if("index".equals(ttype)){
			String[] ss = params.get("index").split("#");
			String reportId = ss[0];
			jes.beehive.model.report.Report report = reportService.getReport(reportId, date);
			if(null == report){
				title = date + "     单位:" + unitName;
			}else{
				ReportDefine reportDefine = report.getReportDefine();
				Row row = reportDefine.getRows().get(ss[1]);
				Col col = reportDefine.getCols().get(ss[2]);
				if(null != row && null != col){
					title =  row.getRowName()+"."+col.getColName() + "_" + date + "     单位:" + unitName;
				}else{
					title = date + "     单位:" + unitName;
				}
			}
		}else{
			title = date + "     单位:" + unitName;
		}
		poiTCell.setCellValue(title);
		org.apache.poi.ss.usermodel.Row poiHRow = sheet.createRow(1+picNam);
		org.apache.poi.ss.usermodel.Row poiH2Row = null;
		int hc = 0;
		int hcc = 1;
		// hc tracks the next header column. A column with nested columns writes its children on a
		// second header row starting at hc and is merged across their width; one plain column
		// followed by one with three children occupies columns 0 and 1 to 3, leaving hc at 4.
		for (Map<String, Object> col : cols) {
			List<Map<String, Object>> ccols = (List<Map<String, Object>>) col.get("columns");
			org.apache.poi.ss.usermodel.Cell poiCell = poiHRow.createCell(hc);
			poiCell.setCellValue((String)col.get("text"));
			if(null != ccols){
				if(null == poiH2Row){
					poiH2Row = sheet.createRow(2+picNam);
				}
				hcc = hc;
				for (Map<String, Object> ccol : ccols) {
					org.apache.poi.ss.usermodel.Cell cpoiCell = poiH2Row.createCell(hcc);
					cpoiCell.setCellValue((String)ccol.get("text"));
					hcc++;
				}
				sheet.addMergedRegion(new CellRangeAddress(1, 1, hc, hcc-1));
				hc += (ccols.size() - 1);
			}
			hc++;
		}
		// The title cell is merged across all hc header columns.
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, hc-1));
		// Data starts below the header rows: at row 2 after the offset, or at row 3 when a second
		// header row exists.
		int r = null == poiH2Row ? 2+picNam : 3+picNam;
		BufferedImage redImg = null;
		BufferedImage greenImg1 = null;
		ByteArrayOutputStream redOs = null;
		ByteArrayOutputStream greenOs = null;
		// For model type 'jq', the red and green icons are read as PNG files from params path; an
		// IOException stops the loading without raising an error.
		if("jq".equals(model.get("type"))){
			redOs = new ByteArrayOutputStream();
			greenOs = new ByteArrayOutputStream();
			try {
				redImg = ImageIO.read(new File(params.get("path")+"red.png"));
				greenImg1 = ImageIO.read(new File(params.get("path")+"green.png"));
				ImageIO.write(redImg, "png", redOs);
				ImageIO.write(greenImg1, "png", greenOs);
			} catch (IOException e) {
			}
		}
		for (Map<String, Object> data : datas) {
			org.apache.poi.ss.usermodel.Row poiRow = sheet.createRow(r);
			int c = 0;
			for (Map<String, Object> col : cols) {
				List<Map<String, Object>> ccols = (List<Map<String, Object>>) col.get("columns");
				String key = (String) col.get("dataIndex");
				// The label column shows the row's text rather than a value looked up by
				// dataIndex.
				if("text".equals(key)){
					org.apache.poi.ss.usermodel.Cell poiCell = poiRow.createCell(c);
					poiCell.setCellValue((String)data.get("text"));
					sheet.setColumnWidth(c, 8000);
					c++;
				}else{
					if(null == ccols){
						org.apache.poi.ss.usermodel.Cell poiCell = poiRow.createCell(c);
						// A 'yd' column shows an icon instead of a number. Its dataIndex is split
						// on #, and parts 1 and 3 name the two compared fields. The icon is red
						// when the result exceeds the threshold passed in params under the
						// column's key, and green otherwise; that threshold must be present and
						// numeric.
						if("yd".equals(col.get("ctype"))){
							String[] ss = key.split("#");
							BigDecimal v = getCalcValue(data,col, ss[1], ss[3]);
							String yz = params.get(key);
							Drawing drawing = sheet.createDrawingPatriarch();
							ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
							anchor.setRow1(r);
							anchor.setCol1(c);
							ByteArrayOutputStream tmpOs = null;
							if(-1 == new BigDecimal(yz).compareTo(v)){
								tmpOs =redOs;
							}else{
								tmpOs = greenOs;
							}
							Picture pict = drawing.createPicture(anchor, wb.addPicture(tmpOs.toByteArray(), Workbook.PICTURE_TYPE_PNG));
							pict.resize();
						}else{
							try{
								// Text that parses as a number becomes a numeric cell with the
								// precision format; anything else goes into the cell as a string.
								poiCell.setCellValue(Double.parseDouble((String)data.get(key)));
								getHSSFDataFormat(wb, poiRow, poiCell, dfStr);
							}catch(Exception e){
								poiCell.setCellValue((String)data.get(key));
							}
							sheet.setColumnWidth(c, 8000);
						}
						c++;
					}else{
						for (Map<String, Object> ccol : ccols) {
							org.apache.poi.ss.usermodel.Cell poiCell = poiRow.createCell(c);
							try{
								poiCell.setCellValue(Double.parseDouble((String)data.get(ccol.get("dataIndex"))));
								getHSSFDataFormat(wb, poiRow, poiCell, dfStr);
							}catch(Exception e){
								poiCell.setCellValue((String)data.get(ccol.get("dataIndex")));
							}
							sheet.setColumnWidth(c, 8000);
							c++;
						}
					}
				}
			}
			r++;
		}
		return model;
	}


	/**
	 * Applies the number format to the cell through CellUtil, which reuses a matching workbook
	 * style instead of creating one per cell. The cast to HSSFDataFormat ties it to the HSSF
	 * workbook that export creates.
	 */
	private void getHSSFDataFormat(Workbook wb, org.apache.poi.ss.usermodel.Row poiRow,
			org.apache.poi.ss.usermodel.Cell poiCell, String dfStr) {
		if(null != poiCell.getCellStyle()){
		    HSSFDataFormat format =(HSSFDataFormat) wb.createDataFormat(); 
			CellUtil.setCellStyleProperty(poiCell, CellUtil.DATA_FORMAT, format.getFormat(dfStr));
		}

			
	}
	
	/**
	 * op 'd' gives the absolute percentage change from the second value, rounded half-up to two
	 * decimals; any other op gives the absolute difference. Blank values count as zero. For
	 * example, 120 against 100 gives 20.00 with 'd' and 20 otherwise, and a zero base gives 0 for
	 * a rate.
	 */
	private BigDecimal getCalcValue(Map<String, Object> data,Map<String, Object> col,String key1,String key2){
		String op = (String)col.get("op");
		String v1 = (String) data.get(key1);
		BigDecimal bv1 = StringUtil.isBlank(v1) ? BigDecimal.ZERO : new BigDecimal(v1);
		String v2 = (String) data.get(key2);
		BigDecimal bv2 = StringUtil.isBlank(v2) ? BigDecimal.ZERO : new BigDecimal(v2);
		BigDecimal bai = new BigDecimal(100);
		BigDecimal v = null;
		if ("d".equals(op)) {
			if (bv2.signum() != 0) { // 基数为零时无法计算变动率

				v = bv1.subtract(bv2).divide(bv2, MathContext.DECIMAL128)
						.multiply(bai).abs().setScale(2, RoundingMode.HALF_UP);
			
			} else {
				v = BigDecimal.ZERO;
			}
		} else {
			v = bv1.subtract(bv2).abs();
		}
		return v;
	}
	
	/**
	 * Builds both keys the way getDatas stores values: bank B001, v1 bq, v2 sq and id R1#r1#c1
	 * compare B001#bq#R1#r1#c1 with B001#sq#R1#r1#c1.
	 */
	private BigDecimal getCalcValue(String bank,String id,Map<String, Object> data,Map<String, Object> col){
		String key1 = bank+"#"+col.get("v1")+"#"+id;
		String key2 = bank+"#"+col.get("v2")+"#"+id;
		return getCalcValue(data, col, key1, key2);
	}
	
	
	/**
	 * Divides a stored value by the display unit and rounds it half-up to the requested decimals,
	 * with a blank value read as 0. For example, "123456" with unitNum "10000.0" and precision 2
	 * gives 12.35.
	 */
	public String setValueFromDb(Map<String, String> params,String value){
		String precisionNum = params.get("precisionNum");
		String unitNum = params.get("unitNum");
 		if(StringUtil.isBlank(unitNum)){
			unitNum = "1";
		}
		if(StringUtil.isBlank(precisionNum)){
			precisionNum = "2";
		}
		if(StringUtil.isBlank(value)){
			value = "0";
		}
		BigDecimal val = new BigDecimal(value.trim());
		// Dividing by a power of ten always terminates, so this exact divide cannot throw; unitNum
		// is "1" when no baseUnit was given.
		val = val.divide(new BigDecimal(unitNum));
		val = val.setScale(Integer.valueOf(precisionNum),RoundingMode.HALF_UP);
		return val.toPlainString();
	} 
}
