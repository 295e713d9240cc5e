/*
 * Manages task templates, their task instances and the bank and report rows tied to each instance,
 * reading and writing through the injected MyBatis mappers and the shared JdbcTemplate. Deployment
 * enters through deploryTask(String, String), which parses the parameter and passes it to
 * deploryTask(DeploryTaskParameter, SysLogger). That method calls deploryTaskCore, and the core
 * runs these steps in order: insert the instance, optionally poll ETL dependencies in
 * checkTaskDepend, copy banks and reports and create report-status rows through
 * insertTaskInstanceBanksAndReports and ininReportStatus, apply the bank/report filter, optionally
 * run batch operations, then store the final status. deleteTaskInstanceAndData undoes an instance:
 * it removes physical report data, memo and locker records, the status, bank, report and instance
 * rows, the per-login cache entry and the matching scheduled-job instance. The department workflow
 * helpers all read beehive_tt_dept ordered by WF_ORDER.
 */
package jes.ioc.s.beehive;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.BatchInfo;
import jes.beehive.entity.DeploryTaskParameter;
import jes.beehive.entity.Operate;
import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.entity.TaskInstance;
import jes.beehive.entity.TaskInstanceBanks;
import jes.beehive.entity.TaskInstanceKey;
import jes.beehive.entity.TaskInstanceReports;
import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.TaskTemplateBanks;
import jes.beehive.entity.TaskTemplateBanksKey;
import jes.beehive.entity.TaskTemplateKey;
import jes.beehive.entity.TaskTemplateReport;
import jes.beehive.entity.TaskTemplateReportKey;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.exception.JesRuntimeException;
import jes.ioc.dao.beehive.DataHistoryMapper;
import jes.ioc.dao.beehive.ReportStatusMapper;
import jes.ioc.dao.beehive.TaskInstanceBanksMapper;
import jes.ioc.dao.beehive.TaskInstanceMapper;
import jes.ioc.dao.beehive.TaskInstanceReportsMapper;
import jes.ioc.dao.beehive.TaskTemplateBanksMapper;
import jes.ioc.dao.beehive.TaskTemplateMapper;
import jes.ioc.dao.beehive.TaskTemplateReportMapper;
import jes.pub.entity.DjobInstance;
import jes.pub.entity.DjobInstanceKey;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.pub.syslog.NoSysLogger;
import jes.pub.syslog.SysLogger;
import jes.subsystem.dao.DjobInstanceMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.DependService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.WorkCalendarService;
import jes.tools.EasyMap;
import jes.tools.ObjectBuilder;
import jes.tools.ParentChild;
import jes.tools.ParentChildSummary;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.MapUtil;
import jes.utils.SafeUtil;
import jes.utils.StringUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskManagerService {

	private static final Logger logger = Logger
			.getLogger(TaskManagerService.class);

	
	/**
	 * Prefix of the per-login attribute key built in getTaskInstceBanks as TI_INST +
	 * taskTemplateId + tab + dataDate; deleteTaskInstanceAndData clears the same key, so both
	 * places must build it the same way.
	 */
	public final static String TI_INST ="TI_INST"+"\t"
		;//机构缓存KEY前缀
	
	@Autowired
	private TaskTemplateMapper templateMapper;

	@Autowired
	private TaskInstanceMapper taskInstanceMapper;

	@Autowired
	private TaskTemplateBanksMapper taskTemplateBanksMapper;

	@Autowired
	private TaskTemplateReportMapper taskTemplateReportMapper;

	@Autowired
	private TaskInstanceBanksMapper taskInstanceBanksMapper;

	@Autowired
	private TaskInstanceReportsMapper taskInstanceReportsMapper;

	@Autowired
	private SummaryRelaMapper summaryRelaMapper;

	@Autowired
	private ReportStatusMapper reportStatusMapper;

	@Autowired
	private ReportService reportService;

	@Autowired
	private ReportOperateService reportOperateService;

	@Autowired
	private InstMapper instMapper;
	
	@Autowired
	private DependService dependService;

	@Autowired
	private DjobInstanceMapper djobInsMapper;
	
	@Autowired
	private DataHistoryMapper dataHistoryMapper;
	
	/**
	 * Used only by ininReportStatus, which hands it a BatchHandler so report-status rows are
	 * inserted as one MyBatis batch.
	 */
	@Autowired
	private MybatisBatchDAO mybatisBatchDAO;
	
	/**
	 * Resolves deadlines and inner last dates against a work calendar when a template has a
	 * calendar id; see deploryTaskCore and insertTaskInstanceBanksAndReports.
	 */
	@Autowired
	private WorkCalendarService workCalendarService;
	/**
	 * 获取任务模板信息
	 * 
	 * @param start
	 * @param limit
	 * @param conditionMap
	 * @return
	 */
	public  List<TaskTemplate> getTaskTemplates(int start, int limit, Map<String, String> conditionMap) {

		// RowBounds makes MyBatis skip the first start rows and return at most limit rows, so
		// start is a row offset, not a page number.
		return this.templateMapper.getTaskTemplates(new RowBounds(start, limit),conditionMap);
	}

	public List<TaskTemplate> getTaskTemplateByTaskTemplateId(Map<String, String> conditionMap) {
		return this.templateMapper.getTaskTemplateByTaskTemplateId(conditionMap);
	}

	public int selectTemplatesCount(Map<String, String> conditionMap) {

		return this.templateMapper.selectTemplatesCount(conditionMap);
	}

	/**
	 * Each mapper row gains TASK_TEMPLATE_ID_NAME, and one extra "all templates" entry with a null
	 * TASK_TEMPLATE_ID is appended at the end for the combo box.
	 */
	public  List<Map<String, String>> getTaskTemplatesForCombo(String ssId) {

		List<Map<String, String>> tasks = this.templateMapper.getTaskTemplatesForCombo(ssId);
		for (Map<String, String> task : tasks) {

			// For example, id T01 and name X give "T01|X".
			String taskName = task.get("TASK_TEMPLATE_ID") + "|" + task.get("TASK_TEMPLATE_NAME");
			task.put("TASK_TEMPLATE_ID_NAME", taskName);
		}
		Map<String, String> alltask = new HashMap<String, String>();
		alltask.put("TASK_TEMPLATE_ID_NAME", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.taskManager2.qbdmb", null, "全部的模板", null));
		alltask.put("TASK_TEMPLATE_ID", null);
		alltask.put("SS_ID", ssId);
		// The add needs the mapper's list to be modifiable. The entry goes last, after every real
		// template.
		tasks.add(alltask);
		return tasks;
	}

	/**
	 * The template row is deleted first, then its dependency rows by template id and ssId. The
	 * count returned is from the template delete only.
	 */
	public  int deleteTaskTemplate(TaskTemplateKey key) {

		int result = this.templateMapper.deleteByPrimaryKey(key);
		this.dependService.deleteDependInfo(key.getTaskTemplateId(), key.getSsId());
		return result;
	}

	public  TaskTemplate selectByPrimaryKey(TaskTemplateKey key) {

		return this.templateMapper.selectByPrimaryKey(key);
	}

	public TaskTemplate selectByName(TaskTemplate taskTemplate) {

		return this.templateMapper.selectByName(taskTemplate);
	}

	/**
	 * Records the current login as creator. EtlJobId is set to "Y" only when dependency types are
	 * given and saved; deploryTaskCore later uses it as the default isEtlStaus, which decides
	 * whether deployment waits on dependencies.
	 */
	public int insertTaskTemplate(TaskTemplate taskTemplate, final String[] dependTypes,final String[] flagIds, final String[] params){
		final String userId = LoginManager.getLogin().getUserId();
		taskTemplate.setCreateUser(userId);
		taskTemplate.setModifyTime(DateUtil.getToday());
		// Dependency rows are written before the template insert, so the template id and ssId must
		// already be set on taskTemplate.
		if (null != dependTypes && dependTypes.length > 0) {
			this.saveDependInfo(dependTypes, flagIds, params, taskTemplate);
			taskTemplate.setEtlJobId("Y");
		} else {
			taskTemplate.setEtlJobId("N");
		}
		int result = this.templateMapper.insert(taskTemplate);

		return result;
	}
	/**
	 * Batch-inserts one vine_depend_info row per dependTypes element, with FOR_WHAT fixed to
	 * 'TASK_TEMPLATE' and both BUS_TYPE and BUS_ID set to the template id. flagIds must have at
	 * least as many entries as dependTypes; params may be shorter.
	 */
	public int saveDependInfo(final String[] dependTypes,final String[] flagIds, final String[] params, TaskTemplate taskTemplate){
		// 依赖信息 
		final String ssId = taskTemplate.getSsId();
		final String taskTemplateId = taskTemplate.getTaskTemplateId();
		String inserSql = "insert into vine_depend_info(SS_ID,BUS_TYPE,BUS_ID,FOR_WHAT,DEPEND_TYPE,FLAG_ID,PARAM) values(?,?,?,'TASK_TEMPLATE',?,?,?)";

		int[] result = JdbcSupportDAO.getJdbcTemplate().batchUpdate((String) SafeUtil.executeQuietly("inserSql", new Object[]{"inserSql", inserSql}),new BatchPreparedStatementSetter() {
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				ps.setString(1, ssId);
				ps.setString(2, taskTemplateId);
				ps.setString(3, taskTemplateId);
				ps.setString(4, dependTypes[i]);
				ps.setString(5, flagIds[i]);
				// Missing params become an empty string: with three dependTypes and one param,
				// rows 1 and 2 get "".
				if (i >= params.length) {
					ps.setString(6, "");
				} else {
					ps.setString(6, params[i]);
				}
			}

			public int getBatchSize() {
				return dependTypes.length;
			}
		});
		
		// The length of the result array is the number of batched statements, i.e.
		// dependTypes.length, not a count of affected rows.
		return result.length;
	
	}
	
	/**
	 * Deletes all existing dependency rows before re-saving, so an update with null or empty
	 * dependTypes leaves the template with none and EtlJobId "N". Deleting first also keeps a
	 * re-save from duplicating rows.
	 */
	public int updateTaskTemplate(TaskTemplate taskTemplate, final String[] dependTypes, final String[] flagIds, final String[] params){

		final String userId = LoginManager.getLogin().getUserId();
		taskTemplate.setModifyTime(DateUtil.getToday());
		taskTemplate.setModifyUser(userId);

		// 更新依赖信息（如果不需要依赖 也删除历史依赖信息）
		this.dependService.deleteDependInfo(taskTemplate.getTaskTemplateId(), taskTemplate.getSsId());
		if (null != dependTypes && dependTypes.length > 0) {
			this.saveDependInfo(dependTypes, flagIds, params, taskTemplate);
			taskTemplate.setEtlJobId("Y");
		} else {
			taskTemplate.setEtlJobId("N");
		}
		

		int result = this.templateMapper.updateByPrimaryKey(taskTemplate);
		

		return result;
	}

	public  List<TaskInstance> getTaskInstances(int start, int limit, Map<String, String> conditionMap) {

		return this.taskInstanceMapper.getTaskInstances(new RowBounds(start, limit), conditionMap);
	}

	public  TaskInstance selectByPrimaryKey(TaskInstanceKey key) {

		return this.taskInstanceMapper.selectByPrimaryKey(key);
	}
	
	/**
	 * True only when the stored status is exactly "LOCK".
	 */
	public boolean isLockTaskInstance(String ssId,String temId,String date) {
		TaskInstance i=taskInstanceMapper.selectByPrimaryKey(new TaskInstanceKey(ssId, temId, date));
		if("LOCK".equals(i.getTaskStatus())){
			return true;
		}else{
			return false;
		}
	}
	
	
	public int getInstancesCountByTemplateKey(Map<String, String> conditionMap) {

		return this.taskInstanceMapper.getInstancesCountByTemplateKey(conditionMap);
	}

	/**
	 * 保存任务模板和报表的关系列表
	 * 
	 * @param taskTemplateReport
	 * @return
	 */
	public int insertTaskTmplReport(TaskTemplateReport taskTemplateReport) {
		return this.taskTemplateReportMapper.insert(taskTemplateReport);
	}

	/**
	 * 保存任务实例和报表的关系列表
	 * 
	 * @param taskInstanceReport
	 * @return
	 */
	public int insertTaskInstanceReport(TaskInstanceReports taskInstanceReport) {
		return this.taskInstanceReportsMapper.insert(taskInstanceReport);
	}

	/**
	 * 保存任务模板和机构的关系
	 * 
	 * @param taskTemplateBanks
	 * @return
	 */
	public int insertTaskTmplBank(TaskTemplateBanks taskTemplateBanks) {

		return this.taskTemplateBanksMapper.insert(taskTemplateBanks);
	}

	/**
	 * 保存任务实例和机构的关系
	 * 
	 * @param taskInstanceBanks
	 * @return
	 */
	public int insertTaskInstanceBank(TaskInstanceBanks taskInstanceBanks) {

		return this.taskInstanceBanksMapper.insert(taskInstanceBanks);
	}

	/**
	 * 根据模板ID和报表ID删除
	 * 
	 * @param key
	 * @return
	 */
	public int deleteTaskTmplReports(TaskTemplateReportKey key) {

		return this.taskTemplateReportMapper.deleteByPrimary(key);
	}

	/**
	 * 删除实例和报表的关系表
	 * 
	 * @param key
	 * @return
	 */
	public int deleteTaskInstanceReports(TaskInstanceKey key) {

		return this.taskInstanceReportsMapper.deleteByPrimary(key);
	}

	/**
	 * 根据主键删除
	 * 
	 * @param key
	 * @return
	 */
	public int deleteTaskTmplBanks(TaskTemplateBanksKey key) {

		return this.taskTemplateBanksMapper.deleteByPrimary(key);
	}

	/**
	 * 根据主键删除
	 * 
	 * @param key
	 * @return
	 */
	public int deleteTaskInstanceBanks(TaskInstanceKey key) {

		return this.taskInstanceBanksMapper.deleteByPrimary(key);
	}

	/**
	 * 根据任务模板Id，查询出报表列表（所有）
	 * 
	 * @param taskTemplateReportKey
	 * @return
	 */
	public List<TaskTemplateReport> selectByPrimary(TaskTemplateReportKey taskTemplateReportKey) {

		return this.taskTemplateReportMapper.selectByPrimary(taskTemplateReportKey);

	}

	/**
	 * 获取可以检查的机构集合
	 * 
	 * @param map
	 * @return
	 */
	public List<String> queryCheckBankIdsByTaskTemp(Map<String, String> map) {

		// A blank dataDate selects banks configured on the template; otherwise the banks copied to
		// the instance for that date are returned. clearReportRelationHistoryRecode always passes
		// a dataDate, so it gets instance banks.
		if(StringUtil.isEmpty(map.get("dataDate"))){
			return this.taskTemplateBanksMapper.queryBankIdsByTaskTemp(map);
		}
		return this.taskInstanceBanksMapper.queryBankIdsByTaskInstance(map);
	}

	/**
	 * 获取可以选择的审核报表
	 * 
	 * @param conditionMap
	 * @return
	 */
	public List<Map<String, Object>> getCheckReport(Map<String, String> conditionMap) {
		// Same split as queryCheckBankIdsByTaskTemp: no dataDate reads template reports, a
		// dataDate reads instance reports.
		if(StringUtil.isEmpty(conditionMap.get("dataDate"))){
			return this.taskTemplateReportMapper.getTemplateCheckReport(conditionMap);
		}
		return this.taskInstanceReportsMapper.getInstanceCheckReport(conditionMap);
		
	}

	public  List<Map<String, Object>> getTemplateReportsByOrder(String ssId, String taskTemplateId) {
		EasyMap<String, String> map = new EasyMap<String, String>();
		map.putValue("ssId", ssId).putValue("taskTemplateId", taskTemplateId);
		return taskTemplateReportMapper.getTemplateReportsByOrder(map);
	}

	public  List<String> getInstanceReports(Map<String, String> conditionMap) {
		return taskInstanceReportsMapper.getInstanceReports(conditionMap);
	}

	public  List<Map<String, String>> getInstanceReportsByOrder(Map<String, String> conditionMap) {
		return taskInstanceReportsMapper.getInstanceReportsByOrder(conditionMap);
	}

	/**
	 * 获取批次工作
	 * 验证当前的任务的当前批次是否填报了
	 * @param ssId
	 * @param taskTemplateId
	 * @param dataDate
	 * @param taskBatch
	 *            当前任务的批次
	 * @param taskFrequence
	 *            当前任务的频度
	 * @return
	 *         返回：
	 *         pass : true : 代表通过,pass : false : 代表不通过
	 *         errorInfo : false、msg:如果不通过，会有错误信息
	 */
	public  Map<String, String> checkByBatchAndFrequence(String ssId, String taskTemplateId,
			String dataDate, String taskBatch, String taskFrequence) {
		// A blank batch, or a batch of 0 or less, passes straight away. A positive batch n passes
		// only when no record is counted for batch n-1 with the same frequency and date. ssId and
		// taskTemplateId appear only in the message, not in the query, and a non-numeric batch
		// makes parseInt throw NumberFormatException.
		Map<String, String> returnMap = new HashMap<String, String>();
		if (null == taskBatch || "".equals(taskBatch)) {
			returnMap.put("pass", "true");
		} else {
			int iTaskBatch = Integer.parseInt(taskBatch);
			if (iTaskBatch > 0) {
				EasyMap<String, Object> eMap = new EasyMap<String, Object>();
				eMap.putValue("dataDate", dataDate);
				// For example, taskBatch "2" queries batch "1"; a count of 3 returns pass "false",
				// errorInfo "false" and the message.
				eMap.putValue("taskBatch", StringUtil.convertToStr(iTaskBatch - 1));
				eMap.putValue("taskFrequence", taskFrequence);
				int previousBatchCount = this.templateMapper.selectByBatchAndFrequence(eMap);
				if (previousBatchCount > 0) {
					String msg = "当前任务:[" + ssId + "][" + taskTemplateId + "] " + "频度:[" + FrequenceType.getTypeByString(taskFrequence).getCnName() + "] " + "批次:[" + taskBatch + "] - 存在未填报的上级批次";
					returnMap.put("pass", "false");
					returnMap.put("errorInfo", "false");
					returnMap.put("msg", msg);
				} else {
					returnMap.put("pass", "true");
				}
			} else {
				returnMap.put("pass", "true");
			}
		}
		return returnMap;
	}

	/**
	 * 下发任务
	 * 
	 * @param dataDate
	 *            参数中未指定数据日期时使用
	 * @param json
	 *            下发参数
	 * @return 是否下发成功
	 */
	public  boolean deploryTask(final String dataDate,final String json){
		// The parameter's own date takes precedence; the dataDate argument fills it only when
		// blank. NoSysLogger is passed on, so progress messages from this entry point are not
		// recorded.
		DeploryTaskParameter para = (DeploryTaskParameter) StringUtil.objectFormJson(json, DeploryTaskParameter.class);
		if(para!=null && StringUtil.isBlank(para.getDataDate())){
			para.setDataDate(dataDate);
		}
		
		return deploryTask(para,new NoSysLogger());
	}
	
	/**
	 * 下发任务
	 * 
	 * @param task
	 * @param sysLogger
	 * @return 是否下发成功
	 */
	public  boolean deploryTask(DeploryTaskParameter task,SysLogger sysLogger) {
		// Any exception from the core is logged with template, ssId and date, reported to
		// sysLogger together with the "[MISSION_COMPLETE]." marker, and turned into false. This
		// includes the JesRuntimeException the core throws when bank and report setup fails.
		try{
			return deploryTaskCore(task,sysLogger);
		} catch (Exception e) {
			logger.error("下发任务失败:taskTemplateId=" + task.getTaskTemplateId() + ", ssId=" + task.getSsId() + ",dataDate=" + task.getDataDate(),e);
			sysLogger.error(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog2", null, "任务下发失败", null),e);
			sysLogger.info("[MISSION_COMPLETE].");
			return false;
		}
	}
	/** 下发任务内置方法 */
	public  boolean deploryTaskCore(DeploryTaskParameter task,SysLogger sysLogger) {
		
		// Every later default reads from this template, so it must exist for the given ssId and
		// template id.
		String ssId=task.getSsId();
		String taskTemplateId=task.getTaskTemplateId();
		TaskTemplate taskTemplate = this.templateMapper.selectByPrimaryKey(new TaskTemplateKey(ssId, taskTemplateId));
		
		// Blank parameter fields are filled from the template in place: login user becomes
		// "system", isEtlStaus comes from EtlJobId, isInitAuto from InitAuto, and the selective
		// status from NeedReday ("Y" gives the literal "REDAY", anything else gives "INPUT").
		if(StringUtil.isBlank(task.getLoginUser())){
			task.setLoginUser("system");
		}
		
		if(StringUtil.isBlank(task.getIsEtlStaus())){
			task.setIsEtlStaus(taskTemplate.getEtlJobId());
		}
		if(StringUtil.isBlank(task.getIsInitAuto())){
			task.setIsInitAuto(taskTemplate.getInitAuto());
		}
		if(StringUtil.isBlank(task.getSelectiveTaskStatus())){
			task.setSelectiveTaskStatus(taskTemplate.getNeedReday().equals("Y")?"REDAY":"INPUT");
		}
		
		String frequence=taskTemplate.getTaskFrequence();		
		String bankBySumType=taskTemplate.getBankBySumType();
		String summaryTypeId=taskTemplate.getSummaryTypeId();
		
		// 任务实例
		TaskInstance taskInstance = new TaskInstance();
		taskInstance.setSsId(ssId);
		taskInstance.setTaskTemplateId(taskTemplateId);
		taskInstance.setStartUser(task.getLoginUser());
		taskInstance.setStartTime(DateUtil.getNowTime());
		taskInstance.setTaskStatus("READY");
		// The instance key and every row written later use this date, derived through Frequence
		// from the parameter date and the template frequency, not the raw parameter date.
		FrequenceType type = FrequenceType.getTypeByString(frequence);
		String dataDate = Frequence.getInstance(task.getDataDate(), type).getDataDate();
		taskInstance.setDataDate(dataDate);
		String calendarId = taskTemplate.getWorkDayId();
		// Calendar branch, taken when WorkDayId is non-empty and not the literal "NULL". The id is
		// split on "_" into two arguments, so it needs at least one underscore.
		if(!"NULL".equals(calendarId) && StringUtil.isNotEmpty(calendarId)){
			String repOffset = taskTemplate.getSystemDeadline();
			String audOffset = taskTemplate.getSystemAudDeadline();
			String loggerMessage = MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rldq", null, "日历短缺", null);
			if(StringUtil.isNotEmpty(repOffset)){
				// Offsets have the form "<days> <time>". For example, "3 17:00" asks the calendar
				// for the work day 3 days from dataDate and, if found, stores "<workDay> 17:00".
				// When no work day is found, the localized calendar-shortage text is stored in the
				// deadline field and logged as a warning.
				String[] offSets = repOffset.split(" ");
				String workDay = workCalendarService.getWorkDay4RemoveHoliday(calendarId.split("_")[0], calendarId.split("_")[1], dataDate, Integer.valueOf(offSets[0]));
				if(workDay == null){
					taskInstance.setSysRepDeadline(loggerMessage);
					sysLogger.warn(loggerMessage);
				}else{
					taskInstance.setSysRepDeadline(workDay+" "+offSets[1]);
				}
			}else{
				// Without a report offset the calendar branch uses dataDate + " 12:30"; the
				// non-calendar branch falls back to getOffsetDate, whose default time is 12:00.
				taskInstance.setSysRepDeadline(dataDate+" 12:30");
			}
			if(StringUtil.isNotEmpty(audOffset)){
				String[] offSets = audOffset.split(" ");
				String workDay = workCalendarService.getWorkDay4RemoveHoliday(calendarId.split("_")[0], calendarId.split("_")[1], dataDate, Integer.valueOf(offSets[0]));
				if(workDay == null){
					taskInstance.setSysAudDeadline(loggerMessage);
					sysLogger.warn(loggerMessage);
				}else{
					taskInstance.setSysAudDeadline(workDay+" "+offSets[1]);
				}
			}else{
				taskInstance.setSysAudDeadline(dataDate+" 12:30");
			}
		} else {
			taskInstance.setSysRepDeadline(this.getOffsetDate(dataDate, taskTemplate.getSystemDeadline()));
			taskInstance.setSysAudDeadline(this.getOffsetDate(dataDate, taskTemplate.getSystemAudDeadline()));
		}
		
		sysLogger.info(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog14", null, "初始化任务实例", null));
		
		try {
			// An existing instance for the same key stops deployment with false before anything is
			// written. Any error while checking or inserting also returns false.
			if (this.taskInstanceMapper.selectByPrimaryKey(taskInstance) != null) {
				sysLogger.error(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog4", null, "任务实例已存在", null));
				return false;
			}
			this.taskInstanceMapper.insert(taskInstance);
		} catch (Exception e) {
			TaskManagerService.logger.warn("deploryTask(TaskInstance, String, String, String, String, String, String, String) -  taskTemplateId=" + taskTemplateId + ", ssId=" + ssId, e);
			sysLogger.error(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog3", null, "保存任务实例失败", null),e);
			return false;
		}

		
		
		// etl 依赖
		TaskManagerService.logger.debug("任务依赖检查开始：任务【" + task.getTaskTemplateId() + "】日期【" + task.getDataDate() + "】是否存在ETL依赖【" + "Y".equals(task.getIsEtlStaus())	+ "】");
		// Status "ETL" is stored before polling because checkTaskDepend re-reads the status from
		// the database on each pass and keeps waiting only while it is "ETL". A failed check
		// stores "CANCELED" and returns false; a successful one restores "READY".
		if ("Y".equals(task.getIsEtlStaus())) {
			sysLogger.error(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog5", null, "检查任务依赖", null));
			taskInstance.setTaskStatus("ETL");
			this.taskInstanceMapper.updateByPrimaryKeySelective(taskInstance);
			TaskManagerService.logger.debug("任务依赖检查开始：任务【"	+ task.getTaskTemplateId() + "】日期【" + task.getDataDate() + "】");
			boolean checkFlag = this.checkTaskDepend(taskInstance);
			if (!checkFlag) {   // 依赖检查结束，依赖失败
				TaskManagerService.logger.info("任务依赖检查失败：任务【" + task.getTaskTemplateId()	+ "】日期【" + task.getDataDate() + "】ETL依赖检查结果【" + checkFlag + "】");
				taskInstance.setTaskStatus("CANCELED");
				this.taskInstanceMapper.updateByPrimaryKeySelective(taskInstance);
				sysLogger.error(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog6", null, "任务依赖检查失败", null));
				return false;
			} 
			TaskManagerService.logger.debug("任务依赖检查成功：任务【"	+ task.getTaskTemplateId() + "】日期【" + task.getDataDate() + "】");
			taskInstance.setTaskStatus("READY");
			this.taskInstanceMapper.updateByPrimaryKeySelective(taskInstance);

		}
		
		try {
			sysLogger.info(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog12", null, "开始初始化任务机构和报表", null));
			// Any failure here is wrapped in JesRuntimeException, so deploryTask returns false.
			// The instance row inserted above is left in place.
			insertTaskInstanceBanksAndReports(ssId, taskTemplateId, dataDate,bankBySumType, summaryTypeId,calendarId);
			sysLogger.info(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog13", null, "初始化任务机构和报表完成", null));
		} catch (Exception e1) {

			sysLogger.error(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog7", null, "初始化任务机构和报表失败，机构和报表重复下发", null));
			throw new JesRuntimeException(e1);
		}

	

		sysLogger.info(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog15", null, "过滤的机构报表", null));
		// Each filtered (bank, report) pair gets input status "NOTHING". This must run after
		// ininReportStatus has inserted the status rows, or the selective update would match
		// nothing.
		List<Map<String, Object>> tbrfs = getTaskBRFilter(ssId, taskTemplateId);
		for(Map<String, Object> map : tbrfs) {
			ReportStatus rs = new ReportStatus(ssId, (String)map.get("REPORT_ID"), (String)map.get("BANK_ID"), dataDate);
			rs.setInputStatus("NOTHING");
			rs.setTaskTemplateId(taskTemplateId);
			rs.setBankStep((String)map.get("BANK_ID"));
			reportStatusMapper.updateByPrimaryKeySelective(rs);
		}
		
		// 自动初始化及初始化后操作
		if ("Y".equals(task.getIsInitAuto())) {
			// The full update stores "INIT" and the computed deadlines before the batch operations
			// run.
			taskInstance.setTaskStatus("INIT");
			this.taskInstanceMapper.updateByPrimaryKey(taskInstance);

			List<Operate> operList = reportOperateService.getOperateList();
			String[] operIds = new String[operList.size()];
			int i = 0;
			for (Operate oper : operList) {
				operIds[i] = oper.getOperId();
				i++;
			}
			// By default every operation from getOperateList is run. With start mode "AUTO", only
			// the comma-separated InitOpers run, e.g. "A,B" gives ["A","B"]. A null InitOpers
			// gives an empty array, and "" splits to [""]; both skip the batch through the check
			// below.
			if ("AUTO".equals(taskTemplate.getStartMode())) {
				if(null!=taskTemplate.getInitOpers()){
					operIds = taskTemplate.getInitOpers().split(",");
				}else{
					operIds = new String[0];
				}
			}
			// 存在需要执行的操作时才执行批处理
			if (operIds.length >= 1 && !StringUtil.isEmpty(operIds[0])) {
				sysLogger.info(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog10", null, "开始批处理操作", null));
				reportOperateService.batchOperation(ssId, taskTemplateId, dataDate, operIds, Constant.BATCH_START_MODE.auto.name());
				sysLogger.info(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog11", null, "批处理操作执行完成", null));
			}
		}
	
		// 任务自动选中标识
		if ("AUTO".equals(taskTemplate.getStartMode())) {
			// With start mode "AUTO", a template whose NeedReday is "Y" forces "READY"; otherwise
			// the status decided earlier is kept.
			task.setSelectiveTaskStatus(	"Y".equals(taskTemplate.getNeedReday()) ? "READY" : task.getSelectiveTaskStatus());
		}
		
		// "READY" is stored as "READIED"; any other value, e.g. "INPUT", is stored as given. The
		// full update also sets the start-input time.
		taskInstance.setTaskStatus("READY"
				.equals(task.getSelectiveTaskStatus()) ? "READIED" : task.getSelectiveTaskStatus());
		taskInstance.setStartInputTime(DateUtil.getNowTime());
		this.taskInstanceMapper.updateByPrimaryKey(taskInstance);
		sysLogger.info("[MISSION_COMPLETE].");
		return true;
	}
	
	/**
	 * Runs every known operation over all banks and reports already copied to the instance for the
	 * derived date. The instance is then set to "INPUT" whether or not a batch ran. The method
	 * returns null when no operation exists.
	 */
	public  BatchInfo runBatch(DeploryTaskParameter task) {

		String ssId=task.getSsId();
		String taskTemplateId=task.getTaskTemplateId();
		TaskTemplate taskTemplate = this.templateMapper.selectByPrimaryKey(new TaskTemplateKey(
				ssId, taskTemplateId));
		String frequence=taskTemplate.getTaskFrequence();
		
		// 查询任务实例
		TaskInstance taskInstance = new TaskInstance();
		taskInstance.setSsId(ssId);
		taskInstance.setTaskTemplateId(taskTemplateId);
		FrequenceType type = FrequenceType.getTypeByString(frequence);
		String dataDate = Frequence.getInstance(task.getDataDate(), type).getDataDate();
		taskInstance.setDataDate(dataDate);
		taskInstance=this.taskInstanceMapper.selectByPrimaryKey(taskInstance);
		
		// 执行初始化后操作
		List<Operate> operList = reportOperateService.getOperateList();
		String[] operIds = new String[operList.size()];
		int i = 0;
		for (Operate oper : operList) {
			operIds[i] = oper.getOperId();
			i++;
		}
		// The bank and report arrays come from the instance tables, not the template, so this has
		// to run after the instance was deployed.
		BatchInfo batchInfo = null;
		// 存在需要执行的操作时才执行批处理
		if (operIds.length >= 1 && !StringUtil.isEmpty(operIds[0])) {
			Map<String,String> map=new HashMap<String,String>();
			map.put("ssId", ssId);
			map.put("taskTemplateId", taskTemplateId);
			map.put("dataDate", dataDate);
			List<String> bankList = this.taskInstanceBanksMapper.queryBankIdsByTaskInstance(map);  
			List<String> reportList = this.taskInstanceReportsMapper.getInstanceReports(map);
			String [] banks=bankList.toArray(new String [] {});
			String [] reports=reportList.toArray(new String [] {});
			
			batchInfo = reportOperateService.batchOperation(ssId, taskTemplateId, reports,
					banks, dataDate, operIds,Constant.BATCH_START_MODE.auto.name(), true);
		}
		
		
		// The instance read back above must exist; its full row is written back with the new
		// status and time.
		taskInstance.setTaskStatus("INPUT");
		taskInstance.setStartInputTime(DateUtil.getNowTime());
		this.taskInstanceMapper.updateByPrimaryKey(taskInstance);
		return batchInfo;
	}
	

	/**
	 * 判断是否检查依赖 检查逻辑 10分钟检查一次 最晚23:00前
	 * 
	 * @param t
	 */
	private boolean checkTaskDepend(TaskInstance t) {
		// Polls until a decision is made, blocking the calling thread for up to several hours.
		// Each pass re-reads the status so a "CANCEL" set elsewhere stops the wait. Any status
		// other than "ETL" or "CANCEL" also ends with false.
		boolean checkDepend;
		
		TaskInstance taskInstanceforStauts;
		while (true) {
			// t only needs to carry the key fields; the status check always uses this fresh
			// database copy.
			taskInstanceforStauts = this.taskInstanceMapper.selectByPrimaryKey(t);
			String status = taskInstanceforStauts.getTaskStatus();
			
			TaskManagerService.logger.debug("任务依赖检查【" + t.getTaskTemplateId() + "】ETL标识【" + status + "】");		
			if ("ETL".equals(status)) {
				// 检查依赖成功标识
				checkDepend = this.dependService.checkDepend( t.getTaskTemplateId(), t.getDataDate(), t.getSsId(), "TASK_TEMPLATE");

				if (checkDepend) {
					TaskManagerService.logger.info("任务依赖检查【" + t.getTaskTemplateId()	+ "】依赖状态【" + checkDepend + "】");
					return true;
				} else {
					// The current time as an HHmm number is compared with 2300. At 22:55 (2255)
					// the loop sleeps and checks again near 23:05 (2305), which exceeds 2300 and
					// returns false. Exactly 2300 still waits.
					int nowTime = Integer.valueOf(DateUtil.getNowHHmm());
					int laterTime = Integer.valueOf("2300");
					if(nowTime > laterTime){
						TaskManagerService.logger.warn("任务依赖检查【" + t.getTaskTemplateId()+ "】依赖状态【" + checkDepend+ "】超过23:00，取消下发任务！");
						return false;						
					} 
					try {
						TaskManagerService.logger.info("任务依赖检查【" + t.getTaskTemplateId()	+ "】依赖状态【" + checkDepend + "】等待10分钟后再次检查！");
						// Sleeps ten minutes, 10 * 60 * 1000 = 600000 ms, between dependency
						// checks.
						Thread.sleep(10 * 60 * 1000);
					} catch (InterruptedException e) {
						// The interrupt flag is restored so callers can still see it, and the
						// deployment is treated as failed.
						Thread.currentThread().interrupt();
						return false;

					}
				}
				
			} else if ("CANCEL".equals(status)) {
				// Only the exact status "CANCEL" reaches this branch; deploryTaskCore itself
				// writes "CANCELED" after a failed check.
				TaskManagerService.logger.debug("任务依赖检查【" + t.getTaskTemplateId()
						+ "】任务状态【" + status + "】取消下发任务！");
				return false;
			} else {
				TaskManagerService.logger.error("任务依赖检查状态不正确【"
						+ t.getTaskTemplateId() + "】任务状态【" + status + "】取消下发任务！");
				return false;
			}
		}
	}

	/**
	 * 初始化任务机构信息
	 * 
	 * @param ssId
	 * @param taskTemplateId
	 * @param dataDate
	 * @param bankBySumType
	 * @param summaryTypeId
	 * 这个可以等于null
	 * @param calendarId
	 */
	private void insertTaskInstanceBanksAndReports(String ssId,
			String taskTemplateId, String dataDate, String bankBySumType,
			String summaryTypeId , String calendarId) {
		// Bank list source: with bankBySumType "Y" and no summary type, every institution; with a
		// summary type, the children of the cached summary relations; otherwise the banks
		// configured on the template.
		List<String> instList = new LinkedList<String>();
		if ("Y".equals(bankBySumType)) {
			if (StringUtil.isEmpty(summaryTypeId)) {
				instList = this.instMapper.selectInstIdAll();
			} else {
				List<ParentChildSummary<String, String>> summaryRelas = Login.getCachedSummaryList(summaryRelaMapper, summaryTypeId);
				for (ParentChildSummary<String, String> sr : summaryRelas) {
					instList.add(sr.getChild());
				}
				// List.remove removes only the first "ROOT" entry from the summary children.
				instList.remove("ROOT");
			}
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("taskTemplateId", taskTemplateId);
			map.put("ssId", ssId);
			List<String> banks = this.taskTemplateBanksMapper.queryBankIdsByTaskTemp(map);
			instList.addAll(banks);
		}
		
		//offset
		List<TaskTemplateBanks> ttBanks=taskTemplateBanksMapper.queryByTempalteIdAndSsId(ssId, taskTemplateId);
		Map<String,TaskTemplateBanks> ttBankMap=new HashMap<String,TaskTemplateBanks>();
		for(TaskTemplateBanks ttBank:ttBanks){
			ttBankMap.put(ttBank.getBankId(), ttBank);
		}
		
		for (String inst : instList) {
			TaskInstanceBanks instanceBank = new TaskInstanceBanks();
			instanceBank.setSsId(ssId);
			instanceBank.setTaskTemplateId(taskTemplateId);
			instanceBank.setBankId(inst);
			instanceBank.setDataDate(dataDate);
			
			TaskTemplateBanks ttBank=ttBankMap.get(inst);
			// Banks without template settings get innerLastDate equal to dataDate and no owners.
			if(!StringUtil.isEmpty(ttBank)){
				// Unlike deploryTaskCore, this call passes ssId and the whole calendar id instead
				// of the two "_" parts.
				if(!"NULL".equals(calendarId) && StringUtil.isNotEmpty(calendarId)) {
					String offSet = ttBank.getInnerLastOffset();
					if(StringUtil.isNotEmpty(offSet)){
						String[] offSets = offSet.split(" ");
						Integer offSetDay = Integer.valueOf(offSets[0]);
						// Offset "2 18:00" asks for the work day 2 days after dataDate. If the
						// calendar has none, it falls back to two plain day steps from dataDate,
						// and "18:00" is appended either way. An empty offset stores dataDate with
						// no time.
						String workDay = workCalendarService.getWorkDay4RemoveHoliday(ssId,calendarId, dataDate, offSetDay);
						if(null == workDay){
							workDay = Frequence.getInstance(dataDate, FrequenceType.day).next(offSetDay).getDataDate();
						}
						String lastDate = workDay+" "+offSets[1];
						instanceBank.setInnerLastDate(lastDate);
					} else{
						instanceBank.setInnerLastDate(dataDate);
					}
					
				} else{
					// Without a calendar, getOffsetDate applies the offset, or dataDate + " 12:00"
					// when it is blank.
					String innerLastDate=getOffsetDate(dataDate,ttBank.getInnerLastOffset());
					instanceBank.setInnerLastDate(innerLastDate);
				}
				instanceBank.setInputOwner(ttBank.getInputOwner());
				instanceBank.setReviewOwner(ttBank.getReviewOwner());
				instanceBank.setAuditSelfOwner(ttBank.getAuditSelfOwner());
				instanceBank.setAuditSupOwner(ttBank.getAuditSupOwner());
			}else {
				instanceBank.setInnerLastDate(dataDate);
			}
			// Deleting before inserting lets a repeated deployment replace earlier bank rows
			// instead of failing on the key.
			this.taskInstanceBanksMapper.deleteByPrimaryKey(instanceBank);
			this.taskInstanceBanksMapper.insertSelective(instanceBank);
		}

		TaskTemplateReportKey reportKey = new TaskTemplateReportKey(ssId, taskTemplateId);
		List<TaskTemplateReport> reports = this.taskTemplateReportMapper.selectByPrimary(reportKey);
		List<String> rs = new ArrayList<String>(reports.size());
		for (TaskTemplateReport tr : reports) {
			Report rep = reportService.getReport(tr.getReportId(), dataDate);

			// Reports with no definition for dataDate are skipped, and only the kept ids go into
			// rs. Report-status rows are therefore created only for reports defined on that date.
			if (StringUtil.isEmpty(rep)) {
				continue;
			}
			TaskInstanceReports instanceReport = new TaskInstanceReports(tr);
			instanceReport.setDataDate(dataDate);
			this.taskInstanceReportsMapper.deleteByPrimaryKey(instanceReport);
			this.taskInstanceReportsMapper.insertSelective(instanceReport);
			rs.add(tr.getReportId());
		}
		// Creates status rows for every bank in instList crossed with every kept report.
		ininReportStatus(ssId, taskTemplateId, dataDate, instList, rs);
	}

	/**
	 * 初始化报表状态表
	 * 
	 * @param ssId
	 * @param taskTemplateId
	 * @param dataDate
	 * @param instIds
	 * @param reportIds
	 *            初始化'未初始'
	 */
	public void ininReportStatus(String ssId, String taskTemplateId, String dataDate, final List<String> instIds, final List<String> reportIds) {
		// Builds one row per report and bank pair: 3 reports and 4 banks give 12 rows, and empty
		// lists give none. Each row starts as verify, total-verify and warning "NOTRUN", input
		// "UNINIT", with bankStep equal to the bank id.
		final List<ReportStatus> reportStatusList = new ArrayList<ReportStatus>(instIds.size()*reportIds.size());
		for (final String reportId : reportIds) {
			// status2 holds the first department of the workflow, or null when the workflow flag
			// is off or no departments are set. It is looked up once per report.
			String deptId = getNextDeptId(ssId, taskTemplateId);
			for (String instId : instIds) {
				ReportStatus reportStatus = new ReportStatus();
				reportStatus.setSsId(ssId);
				reportStatus.setTaskTemplateId(taskTemplateId);
				reportStatus.setReportId(reportId);
				reportStatus.setDataDate(dataDate);
				reportStatus.setBankId(instId);
				reportStatus.setBankStep(instId);
				reportStatus.setVerifyStatus("NOTRUN");
				reportStatus.setTotalVeriftStatus("NOTRUN");
				reportStatus.setWarningStatus("NOTRUN");
				reportStatus.setInputStatus("UNINIT");
				reportStatus.setStatus2(deptId);
				reportStatusList.add(reportStatus);
			}
		}
		// The handler exposes the prepared list through getDatas, and doIt inserts each element
		// through the batch mapper.
		mybatisBatchDAO.execute(ReportStatusMapper.class, new BatchHandler<ReportStatusMapper, ReportStatus>() {
			@Override
			public void doIt(ReportStatusMapper mapper,ReportStatus data){
				mapper.insert(data);
			}
			public List<ReportStatus> getDatas() {
				return reportStatusList;
			}
		});
	}

	/**
	 * 获取偏移日期
	 * 
	 * @param dataDate
	 * @param offsetExp
	 * @return
	 */
	public String getOffsetDate(String dataDate, String offsetExp) {
		// A blank offset gives dataDate + " 12:00". Otherwise the expression must be "<days>
		// <time>": "1 09:30" gives the day after dataDate + " 09:30". A single token fails on
		// ss[1].
		if (StringUtil.isBlank(offsetExp)) {
			return dataDate + " 12:00";
		}
		String[] ss = offsetExp.split(" ");
		int offset = Integer.valueOf(ss[0]);
		return Frequence.getInstance(dataDate, FrequenceType.day).next(offset).getDataDate() + " " + ss[1];
	}

	public  String getInvalidReportsMsg(String ssId, String templateId, String dataDate) {
		// Collects template reports whose definition is missing or has a null reportId for
		// dataDate.
		StringBuilder sb = new StringBuilder();
		TaskTemplateReportKey reportKey = new TaskTemplateReportKey(ssId, templateId);
		List<TaskTemplateReport> reports = this.taskTemplateReportMapper.selectByPrimary(reportKey);

		for (TaskTemplateReport tr : reports) {
			Report report = this.reportService.getReport(tr.getReportId(),
					dataDate);
			if (null != report && null != report.getReportId()) {

			} else {
				// With missing reports A and B the buffer reads ",A,B"; dropping the first
				// character gives "A,B" before the suffix. When every report is valid the method
				// returns null.
				sb.append(",").append(tr.getReportId());
			}
		}
		if (0 < sb.length()) {
			sb.deleteCharAt(0);
			return sb.append(" 报表口径不存在！").toString();
		}
		return null;
	}
	
	/**
	 * 获取机构的下拉列表菜单
	 * 
	 * @param taskTemplateMapper
	 * @param conditionMap
	 * @return
	 */

	public List<ParentChild<String,String>> getTaskInstceBanks(
			final TaskTemplateMapper taskTemplateMapper,
			final Map<String, String> conditionMap) {
		// Looks up the current login's attribute under TI_INST + taskTemplateId + tab + dataDate,
		// supplying a builder that computes the authorized bank tree. deleteTaskInstanceAndData
		// clears the same key.
		return (List<ParentChild<String, String>>) LoginManager.getLogin().getAttribute(
				TI_INST+conditionMap.get("taskTemplateId")+"\t"+conditionMap.get("dataDate"), 
			    new ObjectBuilder() {
					@Override
					public Object getObject() {
						String userId = LoginManager.getLogin().getUserId();
						// Puts userId into the caller's own conditionMap, so the caller sees the
						// change.
						conditionMap.put("userId", userId);
						List<ParentChild<String,String>> instsAuthByTask = null;
						// A non-empty summaryTypeId selects the summary-tree query, otherwise the
						// plain institution tree.
						if (!StringUtil.isEmpty(conditionMap.get("summaryTypeId"))) {
							instsAuthByTask = taskTemplateMapper.getSummaryInstAuthTreeByTask(conditionMap);
						} else {
							instsAuthByTask = taskTemplateMapper.getInstAuthTreeByTask(conditionMap);
						}
						return instsAuthByTask;
					}
				});
	}

	public List<ParentChild<String,String>> getTaskInstceBanksLike(
			final TaskTemplateMapper taskTemplateMapper,
			final Map<String, String> conditionMap) {
	
		// Same choice as getTaskInstceBanks but with the "2" queries and no login attribute; it
		// also writes userId into the caller's map.
		String userId = LoginManager.getLogin().getUserId();
		conditionMap.put("userId", userId);
		List<ParentChild<String,String>> instsAuthByTask = null;
		if (!StringUtil.isEmpty(conditionMap.get("summaryTypeId"))) {
			instsAuthByTask = taskTemplateMapper.getSummaryInstAuthTreeByTask2(conditionMap);
		} else {
			instsAuthByTask = taskTemplateMapper.getInstAuthTreeByTask2(conditionMap);
		}
		return instsAuthByTask;
	}
	
	public  List<Map<String, String>> getTaskTempalteBanks(String summaryTypeId,String taskTemplateId,String ssId) {
		// Without a summary type the tree comes from template banks alone; with one, the
		// summary-tree query also takes summaryTypeId.
		if (StringUtil.isEmpty(summaryTypeId)) {

			return this.taskTemplateBanksMapper.getInstTreeByTemplate(ssId, taskTemplateId);
		} else {
			return this.taskTemplateBanksMapper. getSummaryInstTreeByTemplate(ssId, taskTemplateId, summaryTypeId);

		}
	}

	public  List<Map<String, String>> getSubBanksOfReportStatus(Map<String, String> map) {
		// A non-empty summaryTypeId switches to the summary-aware sub-bank query.
		if(!StringUtil.isEmpty(map.get("summaryTypeId"))){
			return this.reportStatusMapper.getSummarySubBanksOfReportStatus(map);
		}
		return this.reportStatusMapper.getSubBanksOfReportStatus(map);
	}

	public  List<String> getFirstSubBanks(String ssId,String ttId,String dataDate,String reportId,String parentId,String sumamryId){
		// sumamryId selects the summary variant; both return the first-level sub-banks of parentId
		// for the report.
		if (StringUtil.isEmpty(sumamryId)) {
			return this.taskInstanceBanksMapper.getFirstSubBanks(ssId, ttId, dataDate, parentId,reportId);
		}else {
			return this.taskInstanceBanksMapper.getFirstSubBanksBySummary(ssId, ttId, dataDate,parentId,reportId,sumamryId);
		}
	}
	
	public  List<Map<String, String>> getCheckedRole(String ssId,
			String taskTemplateId) {
		EasyMap<String, String> map = new EasyMap<String, String>();
		map.putValue("ssId", ssId).putValue("taskTemplateId", taskTemplateId);
		return this.templateMapper.getCheckedRole(map);
	}

	/**
	 * Deletes the template-role rows matched by the three keys in roleResources.
	 */
	public  void deleteBy3PrimaryKeyForTaskTpl(
			Map<String, String> roleResources){
		this.templateMapper.deleteBy3PrimaryKeyForTaskTpl(roleResources);
	}

	public  int addRoleTaskTpl(Map<String, String> roleResources) {
		return this.templateMapper.addRoleTaskTpl(roleResources);
	}
	
	public  int updateByPrimaryKeySelective(
			TaskInstance taskInstance) {
		return this.taskInstanceMapper.updateByPrimaryKeySelective(taskInstance);
	}
	
	
	public  int deleteTaskInstance(TaskInstanceKey taskInstanceKey) {
		return this.taskInstanceMapper.deleteByPrimaryKey(taskInstanceKey);
	}
	
	public  int deleteTaskInstanceReportStus(
			TaskInstanceKey key) {
		// Removes all report-status rows of the instance key.
		return reportStatusMapper.deleteTaskInstanceReportStus(key);
	}

	public  int deleteTaskReportStus(ReportStatusKey key){
		return this.reportStatusMapper.deleteByPrimaryKey(key);
	}

	public  int deleteReportStusByReportId(String ssId, String ttId,
			String dataDate, String reportId){
		return this.reportStatusMapper.deleteByReportId(ssId, ttId, dataDate, reportId);
	}
	
	public  int deleteReportStusByBankId(String ssId, String ttId,
			String dataDate, String bankId){
		return this.reportStatusMapper.deleteByBankId(ssId, ttId, dataDate, bankId);
	}

	
	public  String deleteTaskInstanceAndData(List<TaskInstanceKey> taskInstanceKeys) {
		// Each key is handled in turn. An exception not caught inside stops the loop, so later
		// keys are left untouched, and the failure message is returned.
		try {
			for(TaskInstanceKey key : taskInstanceKeys) {
				// Report ids are read from the instance-report rows before
				// deleteTaskInstanceReports removes them below.
				List<String> reportIds = this.getInstanceReportIds(key);
				String dataDate = key.getDataDate();
				for(String reportId : reportIds) {
					Report report = this.reportService.getReport(
							reportId,
							dataDate);
					// A null report is skipped entirely, including its memo cleanup. A report
					// whose reportId is null still has its data removed, using a table name
					// derived from the prefix and the report id, lowercased.
					if (null != report) {
						String physicalTableName=null;
						if (null==report.getReportId()) {
							//取不到报表定义时按报表ID推导物理表名
							physicalTableName = (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE+ reportId).toLowerCase();
							logger.error("",new JesMetaDataDefineException(
									"通过reportId:[" + reportId
											+ "], dataDate:[" + dataDate
											+ "]不能获取报表定义。"));
						}else{
							physicalTableName = report.getPhysicalTableName();	
						}
						//删除数据
						try {

							// Deletes rows of the data date from the main table and from the
							// suffixed table. Errors here are logged and ignored so the remaining
							// cleanup still runs.
							JdbcSupportDAO.getJdbcTemplate().update(
									"delete from " + physicalTableName
											+ " where "
											+ ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE + "=?",
									dataDate);
							JdbcSupportDAO.getJdbcTemplate().update(
									"delete from " + physicalTableName
											+ ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF
											+ " where "
											+ ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE + "=?",
									dataDate);
						} catch (Exception e) {
							logger.error("", e);
						}						
						
						//删除填报提醒记录
						clearReportRelationHistoryRecode(key,reportId,dataDate);
					}
				}
				//删除数据汇总记录
				dataHistoryMapper.deleteByTaskInstance(key.getSsId(),key.getTaskTemplateId(),dataDate);
				// Must run after clearReportRelationHistoryRecode, which finds the banks through
				// the instance-bank rows that deleteTaskInstanceBanks removes here.
				this.deleteTaskInstanceReportStus(key);
				this.deleteTaskInstanceBanks(key);
				this.deleteTaskInstanceReports(key);
				this.deleteTaskInstance(key);
				String taskTemplateId = key.getTaskTemplateId();
				// Clears the cached bank tree built by getTaskInstceBanks for this template and
				// date.
				LoginManager.getLogin().clearAttributes(
						TI_INST+taskTemplateId+"\t"+dataDate
						);
				
				// For ssId S1 the config key is "S1.S1_DEPLORY_TASK_DJOB" and the scheduled job id
				// is "DEPLORY_TASK_S1". The job instance is removed only when that config value is
				// "Y"; the default is "N".
				String djobConfig = key.getSsId() + "." + key.getSsId() + "_"	+ "DEPLORY_TASK" + "_DJOB";
				if ("Y".equals(JesConfig.getConfigValue(djobConfig, "N"))) {
	        		String djobId = "DEPLORY_TASK_" + key.getSsId(); // 定时调度的ID是：DEPLORY_TASK_+业务系统号
	        		deleteDjobInstance(djobId, dataDate, taskTemplateId);
				}
			}
			return MessagesSupport
					.getMessage(
							"beehive.src.jes.ioc.web.c.beehive.TaskManagerController.scrwcg",
							null, "删除任务成功", null);
		} catch (Exception e) {
			logger.error("删除任务失败", e);
			return MessagesSupport
					.getMessage(
							"beehive.src.jes.ioc.web.c.beehive.TaskManagerController.scrwsc",
							null, "删除任务失败,请查看日志信息", null);
		}
	}
	/**
	 * Returns at once when the instance has no banks for the date.
	 */
	private void clearReportRelationHistoryRecode(TaskInstanceKey key, String reportId, String dataDate) {
		Map<String, String> queryMap = MapUtil.mapAnything(new Object[]{"ssId",key.getSsId(),
				"taskTemplateId",key.getTaskTemplateId(),
				"dataDate",dataDate});
		List<String> instanceBankids = this.queryCheckBankIdsByTaskTemp(queryMap);
		if(instanceBankids.isEmpty()){
			return;
		}
		// Builds a quoted list such as 'B1','B2' for the IN clauses.
		StringBuffer bankIds = new StringBuffer();
		  for(String bankId:instanceBankids){
			  if(bankIds.length()==0){
				  bankIds.append("'"+bankId+"'");
			  }else{
				  bankIds.append(",'"+bankId+"'");
			  }
		  }
		
		// Memo-list rows are deleted before memo-flag rows because the subquery reads SUB_KEY from
		// the flag table; the reverse order would leave the list rows behind.
		JdbcSupportDAO.getJdbcTemplate().update("delete from beehive_fill_memo_list where SUB_KEY in (select SUB_KEY from beehive_fill_memo_flag where REPORT_ID=? and BANK_ID in ("+bankIds.toString()+") and DATA_DATE=?)", reportId, dataDate);
		JdbcSupportDAO.getJdbcTemplate().update("delete from beehive_fill_memo_flag where REPORT_ID=? and  BANK_ID in ("+bankIds.toString()+") and DATA_DATE=?", reportId, dataDate);
		JdbcSupportDAO.getJdbcTemplate().update("delete from beehive_cell_locker where REPORT_ID=? and  BANK_ID in ("+bankIds.toString()+") and DATA_DATE=?", reportId, dataDate);
	}

	/**
	 * 获得某一个报表对应的任务版本列表
	 * @param map
	 * @return
	 */
	public  List<Map<String, String>> getTaskTemplatesOfReport(Map<String, String> map){
		return this.taskTemplateReportMapper.getTaskTemplatesOfReport(map);
	}
	
	
	public  List<String> getInstanceReportIds(TaskInstanceKey key) {
		return taskInstanceReportsMapper.getInstanceReportIds(key);
	}

	public  List<String> selectReportStatusBanks(String ssId,
			String taskTemplateId, String dataDate) {
		return reportStatusMapper.selectReportStatusBanks(ssId, taskTemplateId, dataDate);
	}


	public  List<String> selectReportStatusReports(String ssId,
			String taskTemplateId, String dataDate) {
		return reportStatusMapper.selectReportStatusReports(ssId, taskTemplateId, dataDate);
	}
	
	/**
	 * 获取当前任务实例的报表，为过滤掉的报表
	 * @param conditionMap
	 * @return
	 */
	public  List<Map<String, String>> getInstanceFilterReportsByOrder(Map<String, String> conditionMap) {
		return taskInstanceReportsMapper.getInstanceFilterReportsByOrder(conditionMap);
	}

	public  List<ReportStatus> getReportStatus(String ssId, String bankIds,
			String reportIds, String dataDate,String taskTemplateId) {
		return reportStatusMapper.getReportStatus(ssId, bankIds, reportIds, dataDate,taskTemplateId);
	}
	
	
	/**
	 * 验证是否是根机构所在的汇总树结构下的机构
	 * 
	 * @param instId
	 * @param summaryTypeId
	 * @return
	 */
	public  boolean isRootInst(String instId, String summaryTypeId) {

		// A blank summaryTypeId checks against the global root institutions, otherwise against the
		// roots of that summary tree.
		List<String> list = null;
		if (StringUtil.isBlank(summaryTypeId)) {
			list = summaryRelaMapper.getRootInstId();
		} else {
			list = summaryRelaMapper.getSummaryRootInstId(summaryTypeId);
		}
		// With no root defined, every institution counts as root.
		if (list.size() == 0) {
			return true;
		}
		for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
			String s = iterator.next();
			if (s.equals(instId)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 根据调度标识、机构、数据日期验证当前下的任务跟当前的任务呢是否相同.
	 * @param djobId
	 * @param dataDate
	 * @param templateId
	 * @return
	 */
	public  boolean isExistDjob(String djobId,String dataDate,String templateId){
		List<DjobInstance> djobInsttances = djobInsMapper.getdjobInstanceByDjobIdAndDate(djobId, dataDate);

		for (DjobInstance djobInstance : djobInsttances) 
		{
			// Each instance's running parameters are JSON parsed into a map; a match on
			// taskTemplateId returns true.
			Map<String, String> params = (Map<String, String>) StringUtil.objectFormJson(djobInstance.getRunningParams(), HashMap.class);
			if(templateId.equals(params.get("taskTemplateId"))){
				return true;
			}
		}
		return false;
	}
	/**
	 * 验证某一个模板当前日期是否已经存在
	 * @param dataDate
	 * @param templateId
	 * @param ssId 
	 * @return
	 */
	public  boolean isExistInstance(String dataDate,String templateId, String ssId){
		
		return taskInstanceMapper.selectByPrimaryKey(new TaskInstanceKey(ssId, templateId, dataDate)) != null;
	}
	/**
	 * 根据调度标识、机构、模板验证当前下的任务跟当前的任务呢是否相同.如果定时调度表中有当前的模板任务，则将其删除.
	 * @param djobId
	 * @param dataDate
	 * @param templateId
	 */
	public  void deleteDjobInstance(String djobId,String dataDate,String templateId){
		List<DjobInstance> djobInsttances = djobInsMapper.getdjobInstanceByDjobIdAndDate(djobId, dataDate);

		for (DjobInstance djobInstance : djobInsttances) 
		{
			String runningParams = djobInstance.getRunningParams();
			Map<String, String> params = (Map<String, String>) StringUtil.objectFormJson(runningParams, HashMap.class);
			if(templateId.equals(params.get("taskTemplateId"))){
				
				// The delete key includes the raw running-parameter string, so only the matching
				// instance is removed, not others of the same job and date.
				DjobInstanceKey dk = new DjobInstanceKey(djobId,dataDate,djobInstance.getSsId(),runningParams);
				djobInsMapper.deleteByPrimaryKey(dk);
			}
		}
	}
	
	/**
	 * Replaces the template's whole filter set inside one transaction; an empty datas list just
	 * clears it.
	 */
	@Transactional
	public  void saveTaskBRFilter(String ssId,String templateId,List<Map<String,String>> datas) {
		final String delsql = "DELETE FROM beehive_tbr_filter WHERE SS_ID=? AND TASK_TEMPLATE_ID=?";
		JdbcSupportDAO.getJdbcTemplate().update(delsql, new Object[]{ssId,templateId});
		
		final String sql = "INSERT INTO beehive_tbr_filter(SS_ID, TASK_TEMPLATE_ID, BANK_ID, REPORT_ID) VALUES (?,?,?,?)";
		int[] types = new int[4];
		for(int i=0;i<4; i++) types[i] = java.sql.Types.VARCHAR;
		// All four columns are bound as VARCHAR. BatchSqlUpdate queues each update, and flush
		// sends the rest.
		BatchSqlUpdate bsu = new BatchSqlUpdate(
				JdbcSupportDAO.getJdbcTemplate().getDataSource(), sql, types);
		
		for(Map<String,String> data : datas){
			bsu.update(new Object[]{ssId, templateId, data.get("BANK_ID"), data.get("REPORT_ID")});
		}
		bsu.flush();
	}
	
	public  List<Map<String,Object>> getTaskBRFilter(String ssId,String templateId) {
		// Inner joins to beehive_report and jes_inst omit filter rows whose report or bank has no
		// matching row. deploryTaskCore uses this result too.
		String sql = "SELECT tbr.SS_ID, tbr.TASK_TEMPLATE_ID, tbr.BANK_ID, tbr.REPORT_ID, r.REPORT_NAME, i.INST_NAME"+
				" FROM beehive_tbr_filter tbr, beehive_report r, jes_inst i"+
				" WHERE r.REPORT_ID = tbr.REPORT_ID AND i.INST_ID = tbr.BANK_ID AND tbr.SS_ID=? AND tbr.TASK_TEMPLATE_ID=?";
		List<Map<String,Object>> datas = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{ssId, templateId});
		
		for(Map<String,Object> map : datas) {
			// BANK_NAME combines id and name through idNameText for display.
			map.put("BANK_NAME", StringUtil.idNameText((String)map.get("BANK_ID"), (String)map.get("INST_NAME")));
		}
		return datas;
	}
	
	public  List<String> getTaskTemplateIdByReportId(String ssId,String reportId,String dataDate) {
		return taskInstanceReportsMapper.getTaskTemplateIdByReportId(ssId, reportId,dataDate);
	}
	
	public  List<String> getTaskTemplateIdByReportIdAndBankId(String ssId,String reportId,String dataDate,String bankId) {
		return taskInstanceReportsMapper.getTaskTemplateIdByReportIdAndBankId(ssId, reportId, dataDate, bankId);
	}
	
	public List<Map<String, Object>> getWorkFlowDept(String ssId,
			String taskTemplateId) {
		// Ordered by WF_ORDER; getNextDeptId and isHoldDept depend on this order.
		String sql = "select t.*,d.DEPART_NAME as DEPT_NAME from beehive_tt_dept t left join jes_department d on t.DEPT_ID=d.DEPART_ID "
				+ "where SS_ID = ? and TASK_TEMPLATE_ID = ? order by t.WF_ORDER";
		return JdbcSupportDAO.getJdbcTemplate().queryForList(sql,
				new Object[] { ssId, taskTemplateId });
	}
	
	public boolean shouldVerifyFlag(String ssId,
			String taskTemplateId, String deptId){
		// Returns the SHOULD_VERIFY_PASS flag of the first row matching deptId; an empty deptId or
		// no match gives false.
		if(StringUtil.isEmpty(deptId)){
			return false;
		}
		List<Map<String,Object>> deptList = getWorkFlowDept(ssId,taskTemplateId);
		for(Map<String,Object> m : deptList){
			if(deptId.equals(m.get("DEPT_ID"))){
				return StringUtil.isY((String)m.get("SHOULD_VERIFY_PASS"));
			}
		}
		return false;
		
	}
	/**
	 * 保存工作流部门设置  保存时先删除原工作流设置记录
	 *
	 */
	@Transactional
	public int[] saveWorkFlowDept(final String ssId,final String taskTemplateId,final List<String> deptIds,final List<String> shouldVerifyFlags,final List<String> openWarns){
		// Old workflow rows are always deleted first; null or empty deptIds then returns null,
		// leaving the template with no workflow.
		String deleteSql = "delete from beehive_tt_dept where SS_ID = ? AND TASK_TEMPLATE_ID = ?";
		JdbcSupportDAO.getJdbcTemplate().update(deleteSql, new Object[]{ssId,taskTemplateId});
		if(null == deptIds || deptIds.size() == 0){
			return null;
		}
		String sql = "insert into  beehive_tt_dept (SS_ID,TASK_TEMPLATE_ID,DEPT_ID,SHOULD_VERIFY_PASS,OPEN_WARN,WF_ORDER)"
				+ "values(?,?,?,?,?,?) ";
		
		return JdbcSupportDAO.getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {
			
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				ps.setString(1, ssId);
				ps.setString(2, taskTemplateId);
				ps.setString(3, deptIds.get(i));
				ps.setString(4, shouldVerifyFlags.get(i));
				ps.setString(5, openWarns.get(i));
				// WF_ORDER is the list index starting at 0. shouldVerifyFlags and openWarns must
				// hold at least deptIds.size() entries.
				ps.setInt(6, i);
			}
			
			public int getBatchSize() {
				return deptIds.size();
			}
		});
	}
	
	/**
	 * Without a current department this returns the first department of the workflow, as
	 * ininReportStatus uses it.
	 */
	public String getNextDeptId(String ssId,String taskTemplateId){
		return getNextDeptId(ssId,taskTemplateId,null);
	}
	
	public String getNextDeptId(String ssId, String taskTemplateId, String currDeptId){
		// The workflow applies only when config "<ssId>.DEPT_WORKFLOW_FLAG" is Y; the default "N"
		// makes every call return null.
		String deptWorkFlowFlag = JesConfig.getConfigValue(
				ssId+".DEPT_WORKFLOW_FLAG", "N");
		if(!StringUtil.isY(deptWorkFlowFlag)){
			return null;
		}
		String sql = 
				"select DEPT_ID from beehive_tt_dept t "
				+"where t.SS_ID = ? and t.TASK_TEMPLATE_ID = ? order by t.WF_ORDER ";
		List<String> deptIds = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, String.class, ssId, taskTemplateId);
		
		// No departments configured gives null.
		if(deptIds.size() == 0 ){
			return null;
		}
		if(StringUtil.isBlank(currDeptId)){
			return deptIds.get(0);
		}
		// With departments [D1, D2, D3]: D1 gives D2, while D3 (the last) and an unknown X are
		// returned unchanged.
		int index = deptIds.indexOf(currDeptId);
		if(index>=0 && index < deptIds.size()-1){
			return deptIds.get(index+1);
		}
		return currDeptId;
		
	}
	/**
	 * 判断当前deptid是否是最后一个处理dept
	 * @param ssId
	 * @param taskTemplateId
	 * @param deptId
	 * @return
	 */
	public String isHoldDept(String ssId, String taskTemplateId,String deptId) {
		// "Y" only when deptId equals the DEPT_ID of the last row in WF_ORDER order.
		if(StringUtil.isEmpty(deptId)){
			return "N";
		}
		List<Map<String,Object>> deptList = getWorkFlowDept(ssId,taskTemplateId);
		// Workflows with zero or one department always give "N".
		if(null == deptList || deptList.size() <= 1){
			return "N";
		}
		if(deptId.equals(deptList.get(deptList.size()-1).get("DEPT_ID"))){
			return "Y";
		}
		return "N";
	}
}
