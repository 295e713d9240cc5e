/*
 * Builds the personal task workbench: viewPage renders a script template with the user's tasks,
 * while the three .ajax endpoints return report rows for one task, for open work and for finished
 * work. Every handler first writes the logged-in user's userId and instId into the
 * request-parameter map and hands that map to MyTasksService, so caller-supplied values under
 * those keys are replaced. Rows come back as string maps, and each handler adds display names for
 * their status codes, using localized messages with ReportStatusService or MyTasksService status
 * tables as fallbacks.
 */
package jes.ioc.web.c.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.beehive.MyTasksService;
import jes.ioc.s.beehive.ReportStatusService;
import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.MessagesSupport;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 个人工作台Controller
 */
@Controller
public class MyTasksController {

	/**
	 * Reads task lists and report rows; every query in this class goes through it.
	 */
	@Autowired
	private MyTasksService myTasksService;
	
	/**
	 * Supplies the status-name fallback tables and the per-report authority step in
	 * getReportStatusListByTask.
	 */
	@Autowired
	private ReportStatusService reportStatusService;
	
	/**
	 * Passed to Login.getCachedBank to resolve the institution name.
	 */
	@Autowired
	private InstMapper instMapper;

	@RequestMapping(value = "myTasks.do", params = { "f=*.R0109" })
	public String viewPage(ModelMap modelMap,
			@RequestParam Map<String, String> conditionMap) {

		Map<String, Object> map = new HashMap<String, Object>();
		String userId = LoginManager.getLogin().getUserId();
		String instId = LoginManager.getLogin().getInstId();
		conditionMap.put("userId", userId);
		conditionMap.put("instId", instId);

		// Both helpers fill the same template map, so their keys must stay distinct.
		getMyTasksList(map, conditionMap);
		getMyTasksListByStatus(map, conditionMap);
		map.put("ssId", conditionMap.get("ssId"));
		
		map.put("instId", instId);
		// instName is only set when the login carries an institution; if the cached lookup or cast
		// fails, the localized label with fallback "所属机构" is used instead.
		if(!StringUtil.isEmpty(LoginManager.getLogin().getInstId())){
			try{
				map.put("instName", ((Inst) Login.getCachedBank(instMapper).get(instId)).getInstName());
			}catch(Exception e){
				map.put("instName", MessagesSupport.getMessage("jes-api.web.c.subsystems.MyTasksController.ssjg", null, "所属机构", null));
			}
		}
		map.put("userId", userId);
		// The template is merged server-side and the resulting script text is returned as the
		// "content" model entry of the "nojsp" view.
		modelMap.put("content", TextTemplateUtil.mergingByClassPath(
				"vm/beehive/myTasks.js", map));
		return "nojsp";
	}

	/**
	 * Adds a status name, a frequency name and a computed internal deadline to each task, then
	 * stores the count and the list as JSON.
	 */
	private void getMyTasksList(Map<String, Object> map,
			Map<String, String> conditionMap) {
		List<Map<String, String>> myTasksList = myTasksService
				.getMyTasksList(conditionMap);
		for (Map<String, String> myTask : myTasksList) {
			// The message key is built from the raw TASK_STATUS code; MyTasksService.statusContext
			// supplies the default text when no message exists.
			myTask.put("TASK_STATUS_NAME", 
			MessagesSupport.getMessage("jes.ioc.web.c.beehive.myTasks." + myTask.get("TASK_STATUS"),null, MyTasksService.statusContext.get(myTask.get("TASK_STATUS")),null));
			myTask.put("TASK_FREQUENCE_NAME", FrequenceType.getTypeByString(
					myTask.get("TASK_FREQUENCE")).getCnName());
			// INNER_DEADLINE holds "days-time"; e.g. "3-17:00" with DATA_DATE D gives the day
			// three days before D followed by " 17:00". The value must contain a '-' and a numeric
			// first part, or split/parseInt throw.
			if (!StringUtil.isEmpty(myTask.get("INNER_DEADLINE"))) {
				String[] innerDeadline = myTask.get("INNER_DEADLINE").split(
						"-");
				String innerDeadlineDate = DateUtil.getOffsetDay(
						-Integer.parseInt(innerDeadline[0]),
						myTask.get("DATA_DATE"))
						+ " " + innerDeadline[1];
				myTask.put("INNER_DEADLINE_DATE", innerDeadlineDate);
			} else {
				// An empty string keeps the key present for the template when no deadline is
				// configured.
				myTask.put("INNER_DEADLINE_DATE", "");
			}
		}
		map.put("myTasksCount", myTasksList.size());
		map.put("myTasksList", StringUtil.jsonFromObject(myTasksList));
	}

	/**
	 * Sorts status rows into four stage lists by INPUT_STATUS: INPUT, SUBMITED, REVIEWED and
	 * AUDIT_SELF_ED. Rows with any other status are dropped.
	 */
	private void getMyTasksListByStatus(Map<String, Object> map,
			Map<String, String> conditionMap) {
		List<Map<String, String>> inputTasksList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> reviewTasksList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> auditSelfTasksList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> auditSupTasksList = new ArrayList<Map<String, String>>();
		String userId = LoginManager.getLogin().getUserId();
		String instId = LoginManager.getLogin().getInstId();
		List<Map<String, String>> tasksList = myTasksService
				.getMyTasksListByStatus(conditionMap);
		for (Map<String, String> task : tasksList) {
			// Only the template id, name, data date and the Y/N flags are copied, so the JSON sent
			// to the page carries no other row columns.
			Map<String, String> taskMap = new HashMap<String, String>();
			taskMap.put("TASK_TEMPLATE_ID", task.get("TASK_TEMPLATE_ID"));
			taskMap.put("TASK_TEMPLATE_NAME", task.get("TASK_TEMPLATE_NAME"));
			taskMap.put("DATA_DATE", task.get("DATA_DATE"));
			// IS_MY_INST is "Y" when the row's BANK_ID matches the login institution; a login
			// without an instId would throw here.
			if (instId.equals(task.get("BANK_ID"))) {
				taskMap.put("IS_MY_INST", "Y");
			} else {
				taskMap.put("IS_MY_INST", "N");
			}
			// Each stage checks its own owner column against the user, e.g. a SUBMITED row
			// compares REVIEW_OWNER and sets IS_REVIEW_OWNER.
			if ("INPUT".equals(task.get("INPUT_STATUS"))) {
				if (userId.equals(task.get("INPUT_OWNER"))) {
					taskMap.put("IS_INPUT_OWNER", "Y");
				} else {
					taskMap.put("IS_INPUT_OWNER", "N");
				}
				inputTasksList.add(taskMap);
			} else if ("SUBMITED".equals(task.get("INPUT_STATUS"))) {
				if (userId.equals(task.get("REVIEW_OWNER"))) {
					taskMap.put("IS_REVIEW_OWNER", "Y");
				} else {
					taskMap.put("IS_REVIEW_OWNER", "N");
				}
				reviewTasksList.add(taskMap);
			} else if ("REVIEWED".equals(task.get("INPUT_STATUS"))) {
				if (userId.equals(task.get("AUDIT_SELF_OWNER"))) {
					taskMap.put("IS_AUDIT_SELF_OWNER", "Y");
				} else {
					taskMap.put("IS_AUDIT_SELF_OWNER", "N");
				}
				auditSelfTasksList.add(taskMap);
			} else if ("AUDIT_SELF_ED".equals(task.get("INPUT_STATUS"))) {
				if (userId.equals(task.get("AUDIT_SUP_OWNER"))) {
					taskMap.put("IS_AUDIT_SUP_OWNER", "Y");
				} else {
					taskMap.put("IS_AUDIT_SUP_OWNER", "N");
				}
				auditSupTasksList.add(taskMap);
			}
		}
		// Each stage contributes a count and a JSON list, and all eight keys are always written,
		// even for empty lists.
		map.put("inputTasksCount", inputTasksList.size());
		map.put("inputTasksList", StringUtil.jsonFromObject(inputTasksList));
		map.put("reviewTasksCount", reviewTasksList.size());
		map.put("reviewTasksList", StringUtil.jsonFromObject(reviewTasksList));
		map.put("auditSelfTasksCount", auditSelfTasksList.size());
		map.put("auditSelfTasksList",
				StringUtil.jsonFromObject(auditSelfTasksList));
		map.put("auditSupTasksCount", auditSupTasksList.size());
		map.put("auditSupTasksList",
				StringUtil.jsonFromObject(auditSupTasksList));
	}

	/**
	 * 点击任务名称获取所属报表列表
	 * 
	 * @param conditionMap
	 *            参数集合
	 */
	@RequestMapping(value = "getReportStatusListByTask.ajax", params = { "f=*.R0109" })
	@ResponseBody
	public List<Map<String, String>> getReportStatusListByTask(
			@RequestParam Map<String, String> conditionMap) {
		// Overrides any client-sent userId and instId before the service query.
		conditionMap.put("userId", LoginManager.getLogin().getUserId());
		conditionMap.put("instId", LoginManager.getLogin().getInstId());
		List<Map<String, String>> reportStatusList = myTasksService
				.getReportStatusListByTask(conditionMap);
		String ssId = conditionMap.get("ssId");
		// Runs before the status names are added, passing ssId, the current user id and
		// "REPORT_ID" as the column that identifies each report.
		reportStatusService.reportAuthority4ListMap(reportStatusList, ssId,
				LoginManager.getUserId(), "REPORT_ID");
		for (Map<String, String> reportStatus : reportStatusList) {
			reportStatus
					.put("INPUT_STATUS_NAME",
							MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus." + reportStatus.get("INPUT_STATUS"),null,ReportStatusService.statusContext.get(reportStatus.get("INPUT_STATUS")),null));
			reportStatus.put("VERIFY_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("VERIFY_STATUS"),null,ReportStatusService.verifyStatusContext
							.get(reportStatus.get("VERIFY_STATUS")),null));
			
			// TOTAL_VERIFT_STATUS and WARNING_STATUS reuse the verifyStatus message prefix and
			// table, so all three codes share one vocabulary.
			reportStatus.put("TOTAL_VERIFT_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("TOTAL_VERIFT_STATUS"),null,ReportStatusService.verifyStatusContext
							.get(reportStatus.get("TOTAL_VERIFT_STATUS")),null));
			
			reportStatus.put("WARNING_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("WARNING_STATUS"),null, ReportStatusService.verifyStatusContext
							.get(reportStatus.get("WARNING_STATUS")),null));
		}
		return reportStatusList;
	}
	
	/**
	 * 我的任务实例待开展
	 * @param conditionMap
	 */
	
	@RequestMapping(value = "getMyReportsByStatus.ajax", params = { "f=*.R0109" })
	@ResponseBody
	public HashMap<String, Object> getMyReportsByStatus(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> conditionMap) {
		// start and limit arrive both as typed parameters and inside conditionMap, since
		// @RequestParam Map receives every request parameter.
		conditionMap.put("userId", LoginManager.getLogin().getUserId());
		conditionMap.put("instId", LoginManager.getLogin().getInstId());
		// Adds an entry whose key and value are both the requested inputStatus, e.g. "REVIEWED" ->
		// "REVIEWED".
		conditionMap.put(conditionMap.get("inputStatus"), conditionMap.get("inputStatus"));
		HashMap<String, Object> result = new HashMap<String, Object>();
		String queryData = conditionMap.get("queryData");
		// With queryData=Y, DataDates becomes the two dates from getOffsetDay(1) and
		// getLastMonthDay(), each in single quotes and joined by a comma, as in 'A','B'.
		if(StringUtil.isNotEmpty(queryData)&&"Y".equals(queryData)){
			String DataDates = "'"+DateUtil.getOffsetDay(1)+"','"+DateUtil.getLastMonthDay()+"'";
			conditionMap.put("DataDates",DataDates);
		}
		List<Map<String, String>> reportStatusList = myTasksService
				.getMyReportsByStatus(start, limit, conditionMap);
		// The count uses the same conditionMap as the page query, so "total" matches the filters
		// of "datas".
		int count=myTasksService.getMyReportsByStatusCount(start, limit, conditionMap);
		for (Map<String, String> reportStatus : reportStatusList) {
			reportStatus
					.put("INPUT_STATUS_NAME",
							MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus." + reportStatus.get("INPUT_STATUS"),null,ReportStatusService.statusContext.get(reportStatus.get("INPUT_STATUS")),null));
			reportStatus.put("VERIFY_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("VERIFY_STATUS"),null,ReportStatusService.verifyStatusContext
							.get(reportStatus.get("VERIFY_STATUS")),null));
			
			reportStatus.put("TOTAL_VERIFT_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("TOTAL_VERIFT_STATUS"),null,ReportStatusService.verifyStatusContext
							.get(reportStatus.get("TOTAL_VERIFT_STATUS")),null));
			
			reportStatus.put("WARNING_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("WARNING_STATUS"),null, ReportStatusService.verifyStatusContext
							.get(reportStatus.get("WARNING_STATUS")),null));
		}
		// "datas" holds the current page and "total" the full match count for the pager.
		result.put("datas", reportStatusList);
		result.put("total", count);
		return result;
	}
	
	/**
	 * 我的任务实例已结束
	 * 
	 * @param conditionMap
	 */
	@RequestMapping(value = "getMyEndReportsByStatus.ajax", params = { "f=*.R0109" })
	@ResponseBody
	public HashMap<String, Object> getMyEndReportsByStatus(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> conditionMap) {
		conditionMap.put("userId", LoginManager.getLogin().getUserId());
		conditionMap.put("instId", LoginManager.getLogin().getInstId());
		// bankId repeats instId under the name the end-report query reads.
		conditionMap.put("bankId", LoginManager.getLogin().getInstId());
		HashMap<String, Object> result = new HashMap<String, Object>();
		String queryData = conditionMap.get("queryData");
		if(StringUtil.isNotEmpty(queryData)&&"Y".equals(queryData)){
			String DataDates = "'"+DateUtil.getOffsetDay(1)+"','"+DateUtil.getLastMonthDay()+"'";
			conditionMap.put("DataDates",DataDates);
			// The same two dates without quotes ("A,B") go under the filter key f.i.DATA_DATE:in.
			conditionMap.put("f.i.DATA_DATE:in",DataDates.replace("'",""));
		}
		List<Map<String, String>> reportStatusList = myTasksService
				.selectEndReportsByInputStatus(start, limit, conditionMap);
		
		String stepId = conditionMap.get("stepId");
		// stepId is required, since a missing one makes contains throw; the boolean passed says
		// whether it names AUDIT_SELF_ED. The returned number is later subtracted from the total.
		int delNum = myTasksService.deleteAuditSelfEd(reportStatusList,stepId.contains("AUDIT_SELF_ED"));
		// The count is taken after deleteAuditSelfEd, using the same conditions as the page query.
		int count=myTasksService.selectEndReportsByInputStatusCount(start, limit, conditionMap);
		for (Map<String, String> reportStatus : reportStatusList) {
			// Every ended row gets one fixed localized INPUT_STATUS_NAME, whatever its raw
			// INPUT_STATUS.
			reportStatus.put("INPUT_STATUS_NAME",
					MessagesSupport.getLoggerMessage("beehive.src.jes.beehive.vm.taskManager2.wc", null));
			reportStatus.put("VERIFY_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("VERIFY_STATUS"),null,ReportStatusService.verifyStatusContext
							.get(reportStatus.get("VERIFY_STATUS")),null));
			
			reportStatus.put("TOTAL_VERIFT_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("TOTAL_VERIFT_STATUS"),null,ReportStatusService.verifyStatusContext
							.get(reportStatus.get("TOTAL_VERIFT_STATUS")),null));
			
			reportStatus.put("WARNING_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + reportStatus.get("WARNING_STATUS"),null, ReportStatusService.verifyStatusContext
							.get(reportStatus.get("WARNING_STATUS")),null));
		}
		result.put("datas", reportStatusList);
		// E.g. a count of 12 with delNum 2 reports a total of 10.
		result.put("total", count-delNum);
		return result;
	}
	
	
}
