/*
 * Builds a drill-down tree that traces one report cell, given by row and column, through a bank
 * and every institution below it in the summary hierarchy. getExpandedPage renders the tree
 * panel's template with its record fields, value columns and an export-depth filter.
 * getExpandedDatas gathers the hierarchy through the recursive getParentChildSummaries and queries
 * the current, previous-period and previous-year-end values, the initial value and the change
 * history. It then turns each institution into a tree node placed under its parent. initModel
 * registers the service under "dataTrace" after injection and sets the display settings that
 * getExpandedPage reads back.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.DataTraceTreeNodeMode;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.Inst;
import jes.pub.model.TreeModel;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.ParentChildSummary;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 
 * @Description: 下级数据追溯
 */
@Service
public class DataTraceService extends DataFillExpandedFactory{

	@Autowired
	private ReportService reportService;
    @Autowired
    private ReportOperateService reportOperateService;
    @Autowired
    private InstMapper instMapper;
    @Autowired
    private SummaryRelaMapper summaryRelaMapper;
    
	/**
	 * Runs once after injection and sets the registration key and display settings that
	 * getExpandedPage later reads through getText, getType and getDefPage.
	 */
	@PostConstruct
	private void initModel(){
		register("dataTrace", this);
		setText("下级数据追溯");
		setTextId("jes.ioc.s.beehive.dataFillExpanded.DataTraceService.textId");
		setIconCls("download-green-icon");
		setEventType(EVENT_TYPE.allCells.name());
		setRegion(REGION.south.name());
		setDefPage("treeExpanded.js");
	}
	
	@Override
	public String getExpandedPage() {
		// Model merged into the treeExpanded.js template: fields lists every property a node
		// record carries, and columns chooses which of them are shown and in what order.
		Map<String, Object> map = new HashMap<>();
		//Ext.define定义
		List<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("text");
		fields.add("rowId");
		fields.add("rowName");
		fields.add("colId");
		fields.add("colName");
		fields.add("colValue");
		fields.add("initValue");
		fields.add("sqValue");
		fields.add("snmValue");
		
		fields.add("reportId");
		fields.add("reportName");
		
		fields.add("dataDate");
		fields.add("originalValue");
		fields.add("modifyValue");
		fields.add("bsqcValue");
		
		
		map.put("fields", fields);
		map.put("text", getText());
		map.put("name", this.getType());
		map.put("expanded", false);
		map.put("export", true);
		//列
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
		
		// Only the first column is a treecolumn, so the institution text carries the expand
		// controls; the other columns show value properties listed in fields.
		columns.add(new EasyMap().putValue("xtype", "treecolumn").putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.xjjg", null, "下级机构", null)).putValue("flex", 2).putValue("dataIndex", "text"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.z", null, "值", null)).putValue("flex", 1).putValue("dataIndex", "colValue"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.yz", null, "原值", null)).putValue("flex", 1).putValue("dataIndex", "originalValue"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.bhz", null, "变化值", null)).putValue("flex", 1).putValue("dataIndex", "modifyValue"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.csz", null, "初始值", null)).putValue("flex", 1).putValue("dataIndex", "initValue"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.sq", null, "上期", null)).putValue("flex", 1).putValue("dataIndex", "sqValue"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.bsqc", null, "本期-上期", null)).putValue("flex", 1).putValue("dataIndex", "bsqcValue"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.snm", null, "上年末", null)).putValue("flex", 1).putValue("dataIndex", "snmValue"));

		
		map.put("columns", columns);
		
 
		
		
		// The level combo offers an empty choice plus depths 1 to 9, and exportFilter reads it at
		// export time: an empty choice keeps every node, otherwise only nodes whose depth is at
		// most the chosen number are kept, so choosing 2 drops depth 3 and below.
		List<Map<String, Object>> tbar = new ArrayList<Map<String, Object>>(1);
		String[] levels = new String[]{"","1","2","3","4","5","6","7","8","9"};
		tbar.add(new EasyMap().putValue("xtype", "combo").putValue("name", "level").putValue("store", levels).putValue("forceSelection", "true").putValue("queryMode","local").putValue("anyMatch",true)
				.putValue("width",100).putValue("labelWidth",60).putValue("fieldLabel", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.dccj", null, "导出层级", null)));
		//设置属性值
		map.put("tbar", tbar);
		
		
		map.put("exportFilter", 
				"function(node) {var lv=Q('combo[name=level]').getValue();if(Ext.isEmpty(lv)){return true;} else {return node.get('depth') <= parseInt(lv);}}"
				);
		
		return TextTemplateUtil.mergingByClassPath("vm/beehive/"+this.getDefPage(), map);
	}
	
	/**
	 * 
	* @Description: 机构点击展开时候的数据
	 */
	@Override
	public TreeModel getExpandedDatas(Map<String, String> params) {
		TreeModel result = new TreeModel();
		
		//1、取出机构
		String bankId = params.get("node");
		if(StringUtil.isEmpty(bankId)){
			bankId=params.get("bankId");
		}
		//2、获取机构汇总关系
		TaskTemplate taskTemplate = reportOperateService.getTaskTemplate(params.get("ssId"), params.get("taskTemplateId"));
		String summaryTypeId = taskTemplate.getSummaryTypeId();
		// The list starts with the traced bank itself, with a null parent, so it becomes a
		// top-level node; the recursive call then appends every descendant pair.
		List<ParentChildSummary<String, String>> summarys = new ArrayList<ParentChildSummary<String, String>>();
		ParentChildSummary<String, String> pcs = new ParentChildSummary<String, String>();
		pcs.setParent(null);
		pcs.setChild(bankId);
		summarys.add(pcs);
		getParentChildSummaries(bankId, summaryTypeId, summarys);
		 
		String dataDate = params.get("dataDate");
		String rowId = params.get("rowId");
		String colId = params.get("colId");
		Report report = reportService.getReport(params.get("reportId"), dataDate);
		ReportDefine reportDefine = report.getReportDefine();
		// colId is written into both SQL statements as a column name rather than bound as an
		// argument, so it must be one of the report's defined columns; an empty or unknown id
		// stops here with IllegalArgumentException.
		if(StringUtil.isEmpty(colId) || !reportDefine.getCols().containsKey(colId)){
			throw new IllegalArgumentException("Unknown column: " + colId);
		}
		// sq is the previous period's date for the report's frequency; snm keeps the first five
		// characters (year and separator) of the date returned by getOffsetYear10 and appends
		// 12-31.
		Frequence frequence = Frequence.getInstance(dataDate, FrequenceType.getTypeByString(report.getReportFreqence()));
		//上期
		String sq = frequence.prev().getDataDate();
		//上年末
		String snm = DateUtil.getOffsetYear10(dataDate, 1).substring(0, 5) + "12-31";//上年末
		// Maps each queried date to the key its value is stored under when rows are merged. When
		// sq and snm are the same date the second put overwrites the first, so that value lands
		// only under SNM_VALUE, which is why it is copied into SQ_VALUE before setSqValue.
		Map<Object, String> dateKeyMap = new HashMap<Object, String>();
		dateKeyMap.put(dataDate, "COL_VALUE");
		dateKeyMap.put(sq, "SQ_VALUE");
		dateKeyMap.put(snm, "SNM_VALUE");
		
		//3、加载数据
		StringBuilder banks = new StringBuilder();
		List<Object> bankArgs = new ArrayList<Object>();
		Map<String, String> parentMap = new HashMap<String, String>(summarys.size());
		Set<String> noLeafSet = new HashSet<String>(16);
		// One placeholder and one argument per institution; parentMap records each child's parent,
		// and every id seen as a parent, including the traced bank's null, goes into noLeafSet so
		// that nodes without children can be marked as leaves.
		for(ParentChildSummary<String, String> child : summarys){
			 banks.append("?,");
			 bankArgs.add(child.getChild());
			 parentMap.put(child.getChild(), child.getParent());
			 noLeafSet.add(child.getParent());
		}
		// Drops the trailing comma; the list always holds at least the traced bank, so there is
		// always one to drop.
		banks.deleteCharAt(banks.length() - 1);
		// Selecting from jes_inst with a LEFT JOIN keeps every institution in the result even when
		// the data table has no row for it; a bank can yield up to three rows, one per matching
		// DDATE.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ? AS ROW_ID,")
		.append("? AS COL_ID, rd.DDATE AS DATA_DATE,rd.").append(colId)
		.append(" AS COL_VALUE,i.INST_ID AS BANK_ID,i.INST_NAME AS BANK_NAME FROM jes_inst i")
		.append(" LEFT JOIN ")
		.append(report.getPhysicalTableName()).append(" rd ON rd.BANKID=i.INST_ID AND rd.DDATE IN(?,?,?) AND rd.RID=?")
		.append(" WHERE i.INST_ID IN (")
		.append(banks)
		.append(")");
		// Argument order follows the placeholders: row and column ids for the two constant
		// columns, the three dates for DDATE IN, the row id for RID, then the institutions.
		List<Object> sqlArgs = new ArrayList<Object>();
		sqlArgs.add(rowId);
		sqlArgs.add(colId);
		sqlArgs.add(dataDate);
		sqlArgs.add(sq);
		sqlArgs.add(snm);
		sqlArgs.add(rowId);
		sqlArgs.addAll(bankArgs);
		List<Map<String, Object>> datas = JdbcSupportDAO.getJdbcTemplate().queryForList(sql.toString(), sqlArgs.toArray());
		
		//初始数据
		StringBuilder initSql = new StringBuilder();
		// Reads each institution's value from the report's initial table for the current date
		// only.
		initSql.append("SELECT ? AS ROW_ID,")
		.append("? AS COL_ID, DDATE AS DATA_DATE,").append(colId).append(" AS COL_VALUE,BANKID AS BANK_ID FROM ").append(report.getPhysicalInitTableName()).append(" WHERE RID=?")
		.append(" AND DDATE=?").append(" AND BANKID IN (").append(banks).append(")");
		
		//原值语句
		StringBuffer historySql = new StringBuffer();
		// Run once per institution inside the node loop; newest modification comes first, so index
		// 1 holds the value as it was before the latest change.
		historySql.append("SELECT BANK_ID,TO_VALUE FROM beehive_data_history where REPORT_ID = ?")
		.append(" AND data_date=?")
		.append(" AND col_id=?")
		.append(" AND ROW_ID=?")
		.append(" AND BANK_ID = ?")
		.append(" ORDER BY MODIFY_TIME DESC");
		
		// Order matches initSql: the two constant columns, RID, DDATE, then the institutions.
		List<Object> initArgs = new ArrayList<Object>();
		initArgs.add(rowId);
		initArgs.add(colId);
		initArgs.add(rowId);
		initArgs.add(dataDate);
		initArgs.addAll(bankArgs);
		List<Map<String, Object>> initDatas = JdbcSupportDAO.getJdbcTemplate().queryForList(initSql.toString(), initArgs.toArray());
		
		//构建初始数据查询缓存
		Map<Object, Map<String, Object>> bankInitDataMap = new HashMap<Object, Map<String,Object>>();
		// Keyed by BANK_ID; if an institution has several initial rows, the last one read wins.
		for(Map<String, Object> data : initDatas){
			Object key = data.get("BANK_ID");
			bankInitDataMap.put(key, data);
		}
		
		//将多条查出来的记录以机构为键归到同一条记录里面
		Map<Object, Map<String, Object>> bankDataMap = new HashMap<Object, Map<String,Object>>();
		// Folds the per-date rows into one map per institution: the first row supplies the shared
		// columns, with COL_VALUE left out because it is date-specific, and every row then adds
		// its value under COL_VALUE, SQ_VALUE or SNM_VALUE according to its DATA_DATE.
		for(Map<String, Object> data : datas){
			Map<String, Object> tmpData = null;
			Object key = data.get("BANK_ID");
			if(bankDataMap.containsKey(key)){
				tmpData = bankDataMap.get(key);
			}else{
				tmpData = new HashMap<String, Object>();
				for(Map.Entry<String, Object> entry : data.entrySet()){
					String ekey = entry.getKey();
					if("COL_VALUE".equals(ekey)){
						continue;
					}
					tmpData.put(ekey, entry.getValue());
				}
				bankDataMap.put(key, tmpData);
			}
			tmpData.put(dateKeyMap.get(data.get("DATA_DATE")), data.get("COL_VALUE"));
			Object initValue = null;
			if(bankInitDataMap.containsKey(key)){
				initValue =bankInitDataMap.get(key).get("COL_VALUE");
			}else{
				// Institutions without an initial row start from zero, so unless history says
				// otherwise the change value equals the current value.
				initValue = "0";
			}
			tmpData.put("INIT_VALUE", initValue);
		}
		Map<String, Inst> instMap = Login.getCachedBank(instMapper);
		Row row = reportDefine.getRows().get(rowId);
		Col col = reportDefine.getCols().get(colId);
		// Nodes are produced in HashMap iteration order over bankDataMap, not in the hierarchy
		// order of summarys.
		for(Map<String, Object> data : bankDataMap.values()){
			DataTraceTreeNodeMode node = new DataTraceTreeNodeMode();
			supplementData(report, row, col, instMap, data, true);
			String bid = (String) data.get("BANK_ID");
			node.setId(bid);
			node.setText(StringUtil.idNameText(bid, instMap.get(bid).getInstName()));
			node.setIconCls("star-full-icon");
			// A bank is a leaf only if no collected pair names it as parent.
			node.setLeaf(!noLeafSet.contains(bid));
			
			node.setRowId(rowId);
			node.setRowName((String)data.get("ROW_NAME"));
			node.setColId(colId);
			node.setColName((String)data.get("COL_NAME"));
			node.setColValue((String)data.get("COL_VALUE"));
			node.setInitValue((String)data.get("INIT_VALUE"));
			if(sq.equals(snm)){
				data.put("SQ_VALUE", data.get("SNM_VALUE"));
			}
			node.setSqValue((String)data.get("SQ_VALUE"));
			node.setSnmValue((String)data.get("SNM_VALUE"));
			node.setDataDate((String)data.get("DATA_DATE"));

			
			List<Map<String, Object>> historyDataList = JdbcSupportDAO.getJdbcTemplate().queryForList(historySql.toString(), new Object[]{report.getReportId(),dataDate,colId,rowId,bid});
		
			// The original value is the initial value unless the history holds at least two
			// changes; then it is the second-newest TO_VALUE. Example: TO_VALUE 150, 120, 100 from
			// newest and current value 150 give original 120 and change 30; with a previous-period
			// value of 140 the period difference is 10.
			BigDecimal oldValue = new BigDecimal(String.valueOf(data.get("INIT_VALUE")));
			BigDecimal newValue = new BigDecimal(String.valueOf(data.get("COL_VALUE")));
			if(historyDataList.size()>1){
				Map<String, Object> originalMap = historyDataList.get(1);
				oldValue = new BigDecimal(String.valueOf(originalMap.get("TO_VALUE")));
			}
			BigDecimal sqValue = new BigDecimal(String.valueOf(data.get("SQ_VALUE")));
			node.setModifyValue(newValue.subtract(oldValue).toString());//更改值
			node.setBsqcValue(newValue.subtract(sqValue).toString());//差值
			node.setOriginalValue(oldValue.toString());
			
			
			// The traced bank's parent is null, which is never a key of parentMap, so it is
			// attached at the top level; a parent outside the collected set is handled the same
			// way.
			String parentId = parentMap.get(bid);
			if(!parentMap.containsKey(parentId)){
				parentId=null;
			}
			result.addNode(node, parentId);
		}
		return result;
	}
	
	/**
	 * Depth-first: appends the direct children of bankId, then recurses into each, so the shared
	 * list ends up holding every descendant pair; the relation for summaryTypeId is used when one
	 * is given, otherwise the institution hierarchy. The same list it was given is filled and
	 * returned.
	 */
	private List<ParentChildSummary<String, String>> getParentChildSummaries(String bankId, String summaryTypeId, List<ParentChildSummary<String, String>> summarys){
		List<ParentChildSummary<String, String>> tmpL = null;
		if(StringUtil.isBlank(summaryTypeId)){
			tmpL = Login.getCachedChildSummaryList(instMapper, bankId);
		}else{
			tmpL=Login.getCachedChildSummaryList(summaryRelaMapper, summaryTypeId, bankId);
		}
		if(!CollectionUtils.isEmpty(tmpL)){
			summarys.addAll(tmpL);
			for(ParentChildSummary<String, String> summary: tmpL){
				getParentChildSummaries(summary.getChild(), summaryTypeId, summarys);
			}
		}
		return summarys;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
		
		return null;
	}

}
