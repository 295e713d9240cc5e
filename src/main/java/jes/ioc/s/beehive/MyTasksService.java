/*
 * Builds the "my tasks" dashboard for a subsystem and answers its paged report queries through
 * TaskInstanceMapper. getMyTasksContent loads the user's reports for two data dates and works out
 * which status steps (flow) the user may see, from the session menu cache or from authorities. It
 * then drops some finished rows with deleteAuditSelfEd and gives each step its own grid:
 * getReportByType pulls that step's rows out of the shared task list, and initModel renders the
 * grid script from a template. The order matters because getReportByType removes every row it
 * matches. Each report therefore lands in at most one grid, and the "finished" grid built last
 * only sees rows that no step grid has taken.
 */
package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.ioc.dao.beehive.TaskInstanceMapper;
import jes.pub.entity.MenuDefine;
import jes.pub.model.MyTasksServiceModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.DictionaryMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MyTasksService implements MyTasksServiceModel {
	
	@Autowired
	private TaskInstanceMapper taskInstanceMapper;
	@Autowired
	private DictionaryMapper dictionaryMapper;
	@Autowired
	private AuthorityService authorityService;
	@Autowired
	private InstMapper instMapper;
	
	/*** Map<报表状态，国际化信息>*/
	public static Map<String, String> statusContext = null;
	static {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		
		// 填报状态 
		m.put("ETL", "正在ETL处理");
		
		m.put("INIT", "初始化数据过程中");
		m.put("READY", "准备");
		m.put("READIED", "填报准备完成");
		m.put("INPUT", "填报");
		m.put("LOCK", "锁定");
		m.put("FINISH", "完成");
		
		// The LinkedHashMap keeps insertion order for anyone iterating, and the unmodifiable
		// wrapper rejects any later put on the public field.
		statusContext = Collections.unmodifiableMap(m);
	}
	
	/**
	 * Turns one status entry into grid config. dictMap must carry pageSize, SS_ID, keyDesc, value
	 * and valueEx (and stepId for the finished grid). The model is merged into the grid template,
	 * and the resulting script text is stored under "gridMap" in gridMap, which is returned.
	 */
	private Map<String, Object> initModel (Map<String, String> dictMap, List<Map<String, String>> dataList, Map<String, Object> gridMap) {
		Map<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> result = new HashMap<>();
		
		int count = 0;
		if(dataList != null && dataList.size()>0){
			count = dataList.size();
		}
		
		// pageSize is parsed with Integer.valueOf, so a missing or non-numeric value throws. With
		// pageSize 10 and 25 rows, datas is a subList view of the first 10 rows and total stays
		// 25.
		if(count>Integer.valueOf(dictMap.get("pageSize"))){
			result.put("datas",dataList.subList(0,Integer.valueOf(dictMap.get("pageSize"))));
			result.put("total", count);
		}else if(count>0){
			result.put("datas",dataList);
			result.put("total", count);
		}else{
			// No rows: total is 0 and "hidden" is set so the template can hide the grid; datas may
			// be null if dataList was null.
			result.put("datas",dataList);
			result.put("total", 0);
			map.put("hidden", true);
		}
		
		
		map.put("count",count);
		map.put("result",result);
		
		List<String> fields = new ArrayList<>();
		fields.add("TASK_TEMPLATE_ID");
		fields.add("SS_ID");
		fields.add("REPORT_ID");
		fields.add("REPORT_NAME");
		fields.add("DATA_DATE");
		fields.add("INPUT_STATUS");
		fields.add("BANK_ID");
		fields.add("INPUT_STATUS_NAME");
		fields.add("VERIFY_STATUS");
		fields.add("VERIFY_STATUS_NAME");
		fields.add("TOTAL_VERIFT_STATUS");
		fields.add("TOTAL_VERIFT_STATUS_NAME");
		fields.add("WARNING_STATUS");
		fields.add("WARNING_STATUS_NAME");
		fields.add("LAST_WF_OPER");
		fields.add("SYS_AUD_DEADLINE");
		fields.add("SYS_REP_DEADLINE");
		fields.add("INNER_LAST_DATE");
		
		// Auto-loading is on only when the per-subsystem config "<SS_ID>.SHOW_PAGEING_BUTTON" is a
		// Y value; it defaults to "N".
		map.put("autoLoad",StringUtil.isY(JesConfig.getConfigValue(dictMap.get("SS_ID")+ ".SHOW_PAGEING_BUTTON","N")));
		map.put("text",dictMap.get("keyDesc"));
		map.put("fields",fields);
		map.put("paging","Y");
		
		List<Map<String, Object>> columns = new ArrayList<>();
		
		// A non-empty valueEx marks a per-step grid. It gets an action column whose handler opens
		// valueEx plus the row's keys, and it pages through getMyReportsByStatus. An empty
		// valueEx, as the finished grid sets, uses getMyEndReportsByStatus filtered by the status
		// list and stepId instead.
		if(StringUtils.isNotEmpty(dictMap.get("valueEx"))){
			// The action icon is an edit icon only for the INPUT step; every other step only
			// views.
			String iconCls = "INPUT".equals(dictMap.get("value")) ? 
					"edit-icon" : "look-icon";
					
			map.put("url","getMyReportsByStatus.ajax?f=*.R0109");
			map.put("params",new EasyMap().putValue("ssId", dictMap.get("SS_ID")).putValue("inputStatus", dictMap.get("value")));
			// The handler is JavaScript text run in the template's scope. editable falls back to
			// 'Y' when the grid passes none, and the step title and icon are baked in as string
			// literals.
			columns.add(new EasyMap().putValue("text", "操作").putValue("flex",2)
					.putValue("dataIndex", "").putValue("iconCls",iconCls).putValue("xtype", "actioncolumn").putValue("align", "center")
					.putValue("handler", "function(view, rowIndex, colIndex, item, e, record, row, editable){"
							 + " var taskTemplateId = record.get('TASK_TEMPLATE_ID');"
							 + " var ssId = record.get('SS_ID');"
							 + " var dataDate = record.get('DATA_DATE');"
							 + " var reportId = record.get('REPORT_ID');"
							 + " var bankId = record.get('BANK_ID');"
							 + " editable = editable || 'Y';"
							 + "  var reportStatus = record.get('INPUT_STATUS_NAME');"
							 + "  var url='"+dictMap.get("valueEx")+"&ssId='+ssId+'&taskTemplateId='+taskTemplateId+'&editable='+editable+'&bankId='+bankId+'&reportId='+reportId+'&reportStatus='+reportStatus+'&dataDate='+dataDate;"
							 + "  me.viewDataFill('#main_report_Tasks','"+dictMap.get("keyDesc")+"',ssId,url,'"+iconCls+"');"
							 + " }"));	
		}else{
			map.put("url","getMyEndReportsByStatus.ajax?f=*.R0109");
			map.put("params",new EasyMap().putValue("ssId", dictMap.get("SS_ID")).putValue("f.s.INPUT_STATUS:in", dictMap.get("value")).putValue("stepId", dictMap.get("stepId")));
		}
		
		columns.add(new EasyMap().putValue("text", "报表ID").putValue("flex",3).putValue("dataIndex", "REPORT_ID").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "报表名称").putValue("flex",8).putValue("dataIndex", "REPORT_NAME").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "数据日期").putValue("flex",3).putValue("dataIndex", "DATA_DATE").putValue("align", "left"));
		// Each deadline renderer compares the cell text with the current time formatted 'Y-m-d
		// H:i' as strings, so the overdue mark depends on the values using that same zero-padded
		// layout. Overdue cells are orange here, red for the regulator submission and firebrick
		// for the regulator audit.
		columns.add(new EasyMap().putValue("text", "行内报送").putValue("flex",4).putValue("dataIndex", "INNER_LAST_DATE").putValue("align", "left")
				  .putValue("renderer","function(value,cellmeta,record,rowIndex,columnIndex,store){"
						  + "var time=Ext.Date.format(new Date(),'Y-m-d H:i');"
						  + "if(value<time){"
						  + "return \"<font color=orange><i class='ion-android-alert'></i>\"+value+\"</font>\""
						  + "} return value;}"));
		columns.add(new EasyMap().putValue("text", "监管报送").putValue("flex",4).putValue("dataIndex", "SYS_REP_DEADLINE").putValue("align", "left")
				  .putValue("renderer","function(value,cellmeta,record,rowIndex,columnIndex,store){"
						  + "var time=Ext.Date.format(new Date(),'Y-m-d H:i');"
						  + "if(value<time){"
						  + "return \"<font color=red><i class='ion-android-alert'></i>\"+value+\"</font>\""
						  + "} return value;}"));
		columns.add(new EasyMap().putValue("text", "监管审核").putValue("flex",4).putValue("dataIndex", "SYS_AUD_DEADLINE").putValue("align", "left")
				  .putValue("renderer","function(value,cellmeta,record,rowIndex,columnIndex,store){"
						  + "var time=Ext.Date.format(new Date(),'Y-m-d H:i');"
						  + "if(value<time){"
						  + "return \"<font color=firebrick><i class='ion-android-alert'></i>\"+value+\"</font>\""
						  + "} return value;}"));
		columns.add(new EasyMap().putValue("text", "报表状态").putValue("flex",3).putValue("dataIndex", "INPUT_STATUS_NAME").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "校验状态").putValue("flex",3).putValue("dataIndex", "VERIFY_STATUS_NAME").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "总分校验状态").putValue("flex",3).putValue("dataIndex", "TOTAL_VERIFT_STATUS_NAME").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "预警状态").putValue("flex",3).putValue("dataIndex", "WARNING_STATUS_NAME").putValue("align", "left"));
		
		map.put("columns",columns);
			
		gridMap.put("gridMap", TextTemplateUtil.mergingByClassPath("/vm/pub/toTasksGrid.js", map));
		
		return gridMap;
	}

	@Override
	public List<Map<String, String>> getMyTasksList(Map<String, String> conditionMap) {
		return taskInstanceMapper.selectMyTasksList(conditionMap);
	}

	@Override
	public List<Map<String, String>> getMyTasksListByStatus(Map<String, String> conditionMap) {
		return taskInstanceMapper.selectMyTasksListByStatus(conditionMap);
	}

	@Override
	public List<Map<String, String>> getMyReportsByStatus(int start, int limit, Map<String, String> conditionMap) {
		// RowBounds(start, limit) gives MyBatis offset/limit paging over the mapper query.
		return taskInstanceMapper.selectMyReportsByStatus(new RowBounds(start, limit), conditionMap);
	}
	
	@Override
	public int getMyReportsByStatusCount(int start, int limit, Map<String, String> conditionMap) {
		// The count query also receives the RowBounds built from start and limit.
		return taskInstanceMapper.selectMyReportsByStatusCount(new RowBounds(start, limit), conditionMap);
	}

	@Override
	public List<Map<String, String>> getReportStatusListByTask(Map<String, String> conditionMap) {
		return taskInstanceMapper.selectReportStatusListByTask(conditionMap);
	}

	/**
	 * conditionMap must hold ssId, pageSize, userId and instId, and it is written to: bankId,
	 * DataDates and, when the finished grid is built, the finished-grid filters are added for the
	 * caller to see.
	 */
	@Override
	public List<Map<String, Object>> getMyTasksContent(Map<String, String> conditionMap) {
		List<Map<String, Object>> gridList = new ArrayList<>();
		String ssId = conditionMap.get("ssId");
		String pageSize = conditionMap.get("pageSize");
		String userId = conditionMap.get("userId");
		String bankId = conditionMap.get("instId");
		// The mapper reads the institution as bankId, so instId is copied under that key.
		conditionMap.put("bankId",bankId);
		Map<String, Map<String, String>> flow = new HashMap<String, Map<String,String>>();
		// Two quoted dates joined by a comma, ready for an SQL IN list. Later the quotes are
		// stripped to form the f.i.DATA_DATE:in filter.
		String DataDates = "'"+DateUtil.getOffsetDay(1)+"','"+DateUtil.getLastMonthDay()+"'";
		conditionMap.put("DataDates", DataDates);
		List<Map<String, String>> tasksList = taskInstanceMapper.selectMyReportsByDataDate(conditionMap); //通过周期和userId, 获取周期内所有的报表信息
		
		// Entries are keyed by menu id. Each entry's "value" is the status step it shows.
		Map<String, Map<String, String>> dictMap = DictionaryService.getInstance().getDictMapFromCache(ssId + "_MYTASKS_MENU");
		
		String menuKey = "MENU_CACHE\t" + ssId;
		// If the session holds a menu cache for this subsystem, only dictionary entries whose key
		// matches a cached menu id are shown. Otherwise a real admin gets every entry, and other
		// users get those their MENU authorities cover.
		List<MenuDefine> menuInfos = (List<MenuDefine>) LoginManager.getLogin().getAttribute(menuKey);
		if(menuInfos == null) {
			if(LoginManager.getLogin().getUser().isRealAdmin()) {
				Iterator<String> dicIt = dictMap.keySet().iterator();
				while(dicIt.hasNext()){
					String key = dicIt.next();
					Map<String, String> dm = dictMap.get(key);
					// flow is keyed by status value, so two entries with the same value leave only
					// the last one seen. Because it is a HashMap, the order of the step grids is
					// not the dictionary order.
					flow.put(dm.get("value"), dm);
				}
			} else {
				Set<String> s = authorityService.getAllResImpIdByUserId(ssId, "MENU", userId);
				
				Iterator<String> dicIt = dictMap.keySet().iterator();
				while(dicIt.hasNext()){
					String key = dicIt.next();
					Map<String, String> dm = dictMap.get(key);
					if(s.contains(key)) {
						flow.put(dm.get("value"), dm);
					}
				}
			}
		} else {
			for (MenuDefine menu : menuInfos) {
				if(dictMap.containsKey(menu.getMenuId())) {
					Map<String, String> dm = dictMap.get(menu.getMenuId());
					flow.put(dm.get("value"), dm);
				}
			}
		}
		
		// This must run before grouping: it removes rows from tasksList in place. The
		// AUDIT_SELF_ED check picks which institution field decides the removal.
		this.deleteAuditSelfEd(tasksList, flow.containsKey("AUDIT_SELF_ED")); //判断是否需要去掉  AUDIT_SELF_ED, OVER
		
		StringBuilder stepId=new StringBuilder(); //待办节点
		Iterator<String> flowIt = flow.keySet().iterator();
		while(flowIt.hasNext()){
			String key = flowIt.next();
			Map<String, Object> gridMap = new HashMap<>();
			Map<String, String> dm = flow.get(key);
			// An empty statusName gives normal status labels. Matched rows leave tasksList, so
			// later steps and the finished grid never see them.
			List<Map<String, String>> dataList = this.getReportByType(dm.get("value"), tasksList, "");
			// initModel reads pageSize from this same map to cut the first page.
			dm.put("pageSize", pageSize);
			gridList.add(this.initModel(dm, dataList, gridMap));
			// Collects the shown steps, e.g. INPUT then SUBMITED gives "INPUT,SUBMITED," before
			// the trailing comma is trimmed. With no steps it stays empty.
			stepId.append(dm.get("value")+",");
		}
		if(stepId.length()>1)stepId.deleteCharAt(stepId.length()-1);
		
		StringBuilder sb = new StringBuilder();
		List<String> flowList = new ArrayList<>();
		flowList.add("INPUT");
		flowList.add("SUBMITED");
		flowList.add("REVIEWED");
		flowList.add("AUDIT_SELF_ED");
		flowList.add("OVER");
		
		Map<String, String> stepMap = new HashMap<>();
		List<Map<String, String>> endTaskList =  new ArrayList<>();
		// Walks the steps from OVER back toward INPUT and gathers rows of each status into the
		// finished list until it reaches a step the user has. Example: with INPUT and SUBMITED in
		// flow, OVER, AUDIT_SELF_ED and REVIEWED are gathered, then SUBMITED stops the loop and sb
		// becomes "OVER,AUDIT_SELF_ED,REVIEWED".
		for(int i=flowList.size()-1;i>=0;i--){
			if(flow.containsKey(flowList.get(i))){
				stepMap.clear();
				stepMap.putAll(flow.get(flowList.get(i)));
				break;
			}
			// A non-blank statusName labels every gathered row with the "完成" (finished) message.
			List<Map<String, String>> dataList = this.getReportByType(flowList.get(i), tasksList,MessagesSupport.getMessage("beehive.src.jes.beehive.vm.taskManager2.wc",null,"完成",null));
			endTaskList.addAll(dataList);
			sb.append(flowList.get(i)+",");
		}
		if(sb.length()>0)sb.deleteCharAt(sb.length()-1);
		
		// Showing the finished grid is controlled per subsystem and defaults to "Y".
		String canContent = JesConfig.getConfigValue(ssId + ".R1104_SHOW_COMPLATE_BUTTON", "Y"); //是否显示完成报表
		
		// The finished grid is built only when it has rows and the config allows it; its filters
		// go into conditionMap for the paged reload.
		if(endTaskList.size()>0 && StringUtil.isY(canContent)){
			conditionMap.put("f.s.INPUT_STATUS:in", sb.toString());
			conditionMap.put("f.i.DATA_DATE:in", conditionMap.get("DataDates").replace("'", ""));
			conditionMap.put("stepId", stepId.toString());
			Map<String, Object> gridMap = new HashMap<>();
			Map<String, String> dm = new HashMap<String, String>();
			dm.put("pageSize", pageSize);
			dm.put("SS_ID", ssId);
			// In initModel's empty-valueEx branch, this status list becomes the
			// f.s.INPUT_STATUS:in parameter.
			dm.put("value", sb.toString().replace("'", ""));
			dm.put("stepId", stepId.toString());
			dm.put("keyDesc", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.taskManager2.wc",null,"完成",null));
			// An empty valueEx routes initModel to the finished-grid URL with no action column.
			dm.put("valueEx", "");
			gridList.add(this.initModel(dm, endTaskList, gridMap));
		}
		
		return gridList;
	}
	
	/**
	 * Collects every status value from any *_MYTASKS_MENU dictionary that the user has a MENU
	 * authority for. These are passed as a quoted list, together with the two data dates, to the
	 * per-date count query.
	 */
	@Override
	public List<Map<String, Object>> getMyTaskTotalInfo(Map<String, String> conditionMap) {
		String dates = "'"+DateUtil.getOffsetDay(1)+"','"+DateUtil.getLastMonthDay()+"'";

		conditionMap.put("dates", dates);
		
		String sql = "SELECT DISTINCT DICT_VALUE FROM jes_dictionary d  JOIN jes_res_authority ra ON d.SS_ID = ra.SS_ID AND d.DICT_KEY = ra.RES_IMP_ID AND RES_ID = 'MENU' AND ra.USER_ID = ? WHERE d.DICT_TYPE LIKE '%_MYTASKS_MENU'";
		// userId is bound as a query parameter; the other parameters come from the literal SQL.
		List<String> status = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, String.class, conditionMap.get("userId"));
		// Builds a quoted IN list. For [INPUT, OVER] the loop yields "'INPUT','OVER','"; the last
		// three characters are then cut and a quote appended, giving "'INPUT','OVER'".
		StringBuilder sb = new StringBuilder("'");
		String inputRes = "";
		for (String s : status) {
			sb.append(s).append("','");
			if("INPUT".equals(s)){
				// Only users with the INPUT step get this extra OR condition, as a MyBatis
				// fragment keyed on instId, passed as inputRes. Everyone else gets an empty
				// string.
				inputRes = "OR (tb.BANK_ID = #{instId, jdbcType = VARCHAR} AND NOT exists(SELECT 1 FROM beehive_report_status s WHERE i.DATA_DATE = s.DATA_DATE AND tr.REPORT_ID = s.REPORT_ID AND tb.BANK_ID = s.BANK_STEP AND s.BANK_ID = #{instId, jdbcType = VARCHAR}))";
			}
		}
		// With no statuses the builder holds just "'", nothing is cut, and the result is "''".
		if(3 < sb.length())
		sb.delete(sb.length() - 3, sb.length());
		sb.append("'");
		conditionMap.put("status", sb.toString());
		conditionMap.put("inputRes", inputRes);
		return taskInstanceMapper.selectMyReportCountByDataDate(conditionMap);
	}
	
	//分行报表功能表对应的待办事项进入查看钮判断，在本机构数据中间填报状态下删除审核已完成待办和报送完成待办
	public int deleteAuditSelfEd(List<Map<String, String>> tasksList, boolean eq){
		int delNum = 0;
		String instId = LoginManager.getLogin().getInstId();
		Iterator<Map<String, String>> dataIt = tasksList.iterator();
		Map<String, String> m;
		while(dataIt.hasNext()){
			m = dataIt.next();
			String status = m.get("INPUT_STATUS");
			String bankStep = m.get("BANK_STEP"); //填报条线
			String bankId = m.get("BANK_ID"); //出报表机构
			if(eq){
				if((StringUtils.equals("AUDIT_SELF_ED", status) || StringUtils.equals("OVER", status)) && !StringUtils.equals(bankStep, bankId) && StringUtils.equals(instId, bankId)){
					dataIt.remove();
					delNum ++;
				}
			}else{
				if((StringUtils.equals("AUDIT_SELF_ED", status) || StringUtils.equals("OVER", status)) && !StringUtils.equals(bankStep, bankId) && StringUtils.equals(instId, bankStep)){
					dataIt.remove();
					delNum ++;
				}
			}
		}
		return delNum;
	}

	//报表状态分组
	public List<Map<String, String>> getReportByType(String key, List<Map<String, String>> tasksList, String statusName){
		String instId = LoginManager.getLogin().getInstId();
		Iterator<Map<String, String>> dataIt = tasksList.iterator();
		List<Map<String, String>> dataList = new ArrayList<>();
		while(dataIt.hasNext()){
			Map<String, String> m = dataIt.next();
			
			String status = m.get("INPUT_STATUS");
			// A blank status counts as INPUT both for matching and for the INPUT skip below.
			if(StringUtil.isNullValue(status)){
				status = "INPUT";
			}
			// A null key takes the first row's status, so only rows sharing that status are
			// returned.
			if(key == null){
				key = status;
			}
			
			if(StringUtils.equals(key, status)){
				Map<String, String> taskMap = new HashMap<>();
				taskMap.putAll(m);
				
				taskMap.put("TASK_TEMPLATE_ID", m.get("TASK_TEMPLATE_ID"));
				taskMap.put("TASK_TEMPLATE_NAME", m.get("TASK_TEMPLATE_NAME"));
				taskMap.put("DATA_DATE", m.get("DATA_DATE"));
				
				// The login institution id is dereferenced here, so it must be non-null whenever a
				// row matches.
				if(instId.equals(m.get("BANK_ID"))){
					taskMap.put("IS_MY_INST", "Y");
				}else{
					taskMap.put("IS_MY_INST", "N");
				}
				// In finished mode, INPUT rows are skipped before removal, so they stay in
				// tasksList. Every other match is labelled finished.
				if(StringUtils.isNotBlank(statusName)){
					if("INPUT".equalsIgnoreCase(status)){
						continue;
					}
					taskMap.put("INPUT_STATUS_NAME", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.taskManager2.wc",null,"完成",null));
				}else{
					// The label comes from the message key for the status, falling back to the
					// status text held by ReportStatusService.
					taskMap.put("INPUT_STATUS_NAME", MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus."+taskMap.get("INPUT_STATUS"), null,
							ReportStatusService.statusContext.get(taskMap.get("INPUT_STATUS")), null));
				}
				
				// The verify, total-verify and warning labels all use the verifyStatus message
				// prefix and fallback map.
				taskMap.put("VERIFY_STATUS_NAME", MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus."+taskMap.get("VERIFY_STATUS"), null,
						ReportStatusService.verifyStatusContext.get(taskMap.get("VERIFY_STATUS")), null));
				taskMap.put("TOTAL_VERIFT_STATUS_NAME", MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus."+taskMap.get("TOTAL_VERIFT_STATUS"), null,
						ReportStatusService.verifyStatusContext.get(taskMap.get("TOTAL_VERIFT_STATUS")), null));
				taskMap.put("WARNING_STATUS_NAME", MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus."+taskMap.get("WARNING_STATUS"), null,
						ReportStatusService.verifyStatusContext.get(taskMap.get("WARNING_STATUS")), null));
				
				dataList.add(taskMap);
				// Removing through the iterator is what keeps a row from being matched again by a
				// later call on the same list.
				dataIt.remove();
			}
		}
		return dataList;
	}

	@Override
	public List<Map<String, String>> getReportListByStatus(Map<String, String> conditionMap) {
		// Runs the same mapper query as getReportStatusListByTask.
		return taskInstanceMapper.selectReportStatusListByTask(conditionMap);
	}

	@Override
	public int selectEndReportsByInputStatusCount(int start, int limit, Map<String, String> conditionMap) {
		// Count of finished reports for the given filters; like the list query, it receives
		// RowBounds(start, limit).
		return taskInstanceMapper.selectEndReportsByInputStatusCount(new RowBounds(start, limit), conditionMap);
	}

	@Override
	public List<Map<String, String>> selectEndReportsByInputStatus(int start, int limit, Map<String, String> conditionMap) {
		return taskInstanceMapper.selectEndReportsByInputStatus(new RowBounds(start, limit), conditionMap);
	}
}
