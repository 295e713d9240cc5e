/*
 * Handles superior (upper-level) audit of reports: building the audit page, listing child banks'
 * report statuses, approving or rejecting a batch of statuses, and showing the audit flow history
 * with an institution tree. Approval and rejection follow the same steps: check the task lock
 * using the first report, stamp each status with the outcome, auditor and time, build one audit
 * log per report, then batch-update the statuses before batch-inserting the logs. Both return a
 * message string on success or the error text on failure instead of throwing. The flow history
 * endpoint pages its rows with RowBounds and makes a separate count query for the total.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.ReportStatus;
import jes.beehive.tools.ReportAuditLogUtil;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.dao.beehive.TaskInstanceReportsMapper;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.AuditLog;
import jes.pub.entity.Inst;
import jes.pub.model.TreeModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.MessagesSupport;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AduditSupController {

	private static final Logger logger = Logger.getLogger(AduditSupController.class);
	/** 报表状态SERVICE */
	@Autowired
	private ReportStatusService reportStatusService;

	@Autowired
	private ReportMapper reportMapper;

	@Autowired
	private AuditLogService auditlogservice;
	
	@Autowired
	private TaskManagerService taskManagerService;
	
	@Autowired
	private InstMapper instMapper;
	
	@Autowired
	private TaskInstanceReportsMapper taskInstanceReportsMapper;
	
	@Autowired
	private InstTreeService instTreeService;
	
	@Autowired
	private AuthorityService authorityService;

	/**
	 * 上级审核主页面
	 * 
	 * model 页面返回model
	 * 
	 * @param ssId
	 *            :业务系统编号
	 * @param taskTemplateId
	 *            :任务模板编号
	 * @param inputStatus
	 *            :录入状态
	 * @param reportId
	 *            :报表编号
	 * @param dataDate
	 *            :数据日期
	 * @return page
	 */
	@RequestMapping(value = "aduditSup.do", params = "f=*.R0106")
	public String aduditSup(ModelMap model, @RequestParam("ssId") String ssId, @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
			@RequestParam(value = "inputStatus", required = false) String inputStatus, @RequestParam(value = "reportId", required = false) String reportId,
			@RequestParam(value = "dataDate", required = false) String dataDate) {
		// hm is both the template context and the collector of merged fragments, so templates
		// merged later see the output of earlier ones; keep the order of puts and merges.
		Map<String, String> hm = new HashMap<String, String>();
		hm.put("ssId", ssId);
		// myBankId and loginBankId both start as the current login's institution id.
		hm.put("myBankId", LoginManager.getLogin().getInstId());
		// 默认传入当前登录者行号
		hm.put("loginBankId", LoginManager.getLogin().getInstId());
		if (StringUtil.isNotEmpty(taskTemplateId)) {
			hm.put("taskTemplateId", taskTemplateId);
		}
		if (StringUtil.isNotEmpty(dataDate)) {
			hm.put("dataDate", dataDate);
		}
		if (StringUtil.isNotEmpty(reportId)) {
			hm.put("reportId", reportId);
		}
		// 是否显示上级审核联系人
		hm.put("auditSupUserHidden", "true");
		// 默认显示已审核状态
		hm.put("selectedInputStatus", "AUDIT_SELF_ED");
		// inputStatus is optional and may be stored as null, which HashMap accepts.
		hm.put("inputStatus", inputStatus);

		hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
		// 是否上传文件
		String flowFileUpload = JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N");
		hm.put("flowFileUpload", flowFileUpload);

		// Merged after flowFileUpload is put so this fragment can read that flag.
		hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));
		String detailedDataExportFlag = JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N");
		hm.put("detailedDataExportFlag", detailedDataExportFlag);
		hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));
		


		String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N");
		hm.put("deptWorkFlowFlag", deptWorkFlowFlag);
		// Departments and the user's department are added only when the department workflow flag
		// passes StringUtil.isY.
		if (StringUtil.isY(deptWorkFlowFlag)) {
			hm.put("subsystemDepts", StringUtil.jsonFromObject(authorityService.getDepartmentBySSID(ssId)));
			hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());
		}
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/aduditSup.js", hm));
		return "nojspHighcarts";
	}

	/**
	 * listChildBanksReports(查询子机构报表)
	 * 
	 * @param map
	 *            : 业务参数
	 */
	@ResponseBody
	@RequestMapping(value = "listChildBanksReports.ajax", params = "f=*.R0106")
	public List<ReportStatus> listChildBanksReports(@RequestParam Map<String, String> map) {
		// put overwrites any userId sent by the client, so the query always uses the logged-in
		// user.
		map.put("userId", LoginManager.getUserId());
		// An empty bankIds is sent to the service as the literal string "null".
		if (StringUtil.isEmpty(map.get("bankIds")))
			map.put("bankIds", "null");
		List<ReportStatus> reports = reportStatusService.listChildBanksReports(map);
		return reports;
	}
	

	/**
	 * 上级审核通过
	 * 
	 * @param rsList
	 *            :待审核的报表状态
	 */
	@SuppressWarnings("unused")
	@ResponseBody
	@RequestMapping(value = "aduditSupPass.ajax", params = "f=*.R0106")
	public Object aduditSupPass(@RequestBody List<ReportStatus> rsList) {
		try {
			// The lock check uses only the first status, so the batch is expected to share ssId,
			// template and data date; an empty list throws here and its text is returned.
			ReportStatus r=rsList.get(0);
	    	if (taskManagerService.isLockTaskInstance(r.getSsId(), r.getTaskTemplateId(), r.getDataDate())) {
	    		return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AduditSupController.rwjbsd", null, "任务已经被锁定，不能操作", null);
	    	}
			String usrId = LoginManager.getLogin().getUserId();
			// 构建审核日志对象
			List<AuditLog> auditLogs = new LinkedList<AuditLog>();
			// Each status becomes OVER; nowTime is read per report, so times within one batch may
			// differ slightly, but each status and its log share the same value.
			for (ReportStatus rs : rsList) {
				// 取到输入状态重新set
				rs.setInputStatus("OVER");
				// 最后一次工作流操作
				rs.setLastWfOper(MessagesSupport.getLoggerMessage("beehive.src.jes.ioc.web.c.beehive.AduditSupController.sjshtg", null));
				// 上级审核人
				rs.setAuditSupUser(usrId);
				// 上级审核时间
				String nowTime = DateUtil.getNowTime();
				rs.setAuditSupTime(nowTime);
				// 构建审批日志
				AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, MessagesSupport.getLoggerMessage("beehive.src.jes.ioc.web.c.beehive.AduditSupController.sjshtg", null), usrId, nowTime);
				auditLogs.add(log);
			}
			// Statuses are updated before the logs are inserted; an exception from either is
			// caught below and returned as text.
			reportStatusService.updateBatchReportStatus(rsList);
			auditlogservice.insertBatchAuditLog(auditLogs);
			return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AduditSupController.bcsjshtg", null, "本次上级审核通过成功", null);
		} catch (Exception e) {
			logger.error("本次上级审核通过失败", e);
			// The cause's text is returned when present, otherwise the exception's own text.
			String errStr = (e.getCause() != null ? e.getCause() : e).toString();
			return errStr;
		}
	}

	/**
	 * 上级审核不通过
	 * 
	 * @param rsList
	 *            :待审核的报表状态
	 */
	@SuppressWarnings("unused")
	@ResponseBody
	@RequestMapping(value = "aduditSupNotPass.ajax", params = "f=*.R0106")
	public Object aduditSupNotPass(@RequestBody List<ReportStatus> rsList) {
		try {
			ReportStatus r=rsList.get(0);
	    	if (taskManagerService.isLockTaskInstance(r.getSsId(), r.getTaskTemplateId(), r.getDataDate())) {
	    		return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AduditSupController.rwjbsd", null, "任务已经被锁定，不能操作", null);
	    	}
			String usrId = LoginManager.getLogin().getUserId();
			// 构建审核日志对象
			List<AuditLog> auditLogs = new LinkedList<AuditLog>();
			// Rejection sends the report back to INPUT and resets the verify, total-verify and
			// warning statuses to NOTRUN, so those checks have to run again.
			for (ReportStatus rs : rsList) {
				// 取到输入状态重新set
				rs.setInputStatus("INPUT");
				// 校验状态
				rs.setVerifyStatus("NOTRUN");
				// 汇交校验状态
				rs.setTotalVeriftStatus("NOTRUN");
				// 预警校验状态
				rs.setWarningStatus("NOTRUN");
				// 最后一次工作流操作
				rs.setLastWfOper(MessagesSupport.getLoggerMessage("beehive.src.jes.ioc.web.c.beehive.AduditSupController.sjshbtg", null));
				// 上级审核人
				rs.setAuditSupUser(usrId);
				// 上级审核时间
				String nowTime = DateUtil.getNowTime();
				rs.setAuditSupTime(nowTime);
				// 构建审批日志
				AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, MessagesSupport.getLoggerMessage("beehive.src.jes.ioc.web.c.beehive.AduditSupController.sjshbtg", null), usrId, nowTime);
				auditLogs.add(log);
			}
			reportStatusService.updateBatchReportStatus(rsList);
			auditlogservice.insertBatchAuditLog(auditLogs);
			return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AduditSupController.bcsjshbtg", null, "本次上级审核不通过成功", null);
		} catch (Exception e) {
			logger.error("本次上级审核不通过失败", e);
			String errStr = (e.getCause() != null ? e.getCause() : e).toString();
			return errStr;
		}
	}
	
	
	/**
	 * 上级审核流入页面
	 * 
	 * model 页面返回model
	 * 
	 * @param ssId
	 *            :业务系统编号
	 * @return page
	 */
	@RequestMapping(value = "aduditFlow.do", params = "f=*.R0106")
	public String aduditSup(ModelMap model, @RequestParam("ssId") String ssId) {
		// An overload of aduditSup mapped to aduditFlow.do that needs only ssId to build the flow
		// page.
		Map<String, String> hm = new HashMap<String, String>();
		hm.put("ssId", ssId);
		hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/aduditFlow.js", hm));
		return "nojspHighcarts";
	}
	
	
	/**
	 * 根据ssID/状态码/日期返回审核流信息
	 */
	@RequestMapping(value = "listAuditFlowInfos.ajax", params = "f=*.R0106")
	@ResponseBody
	public Map<String, Object> listAuditFlowInfos(@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> conditionMap) {
		// ssId is copied to the "f.i.ss_id:eq" condition key; the whole request map, including
		// start and limit, is passed as the conditions.
		conditionMap.put("f.i.ss_id:eq", conditionMap.get("ssId"));
		// RowBounds(start, limit) skips start rows and returns at most limit rows, e.g. start 20
		// with limit 10 gives rows 21 to 30.
		List<Map<String, String>> flowInfos = taskInstanceReportsMapper.queryAuditFlowInfos(new RowBounds(start, limit), conditionMap);
		Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
		for (Map<String, String> flowInfo : flowInfos) {
			// The status name comes from a message key built from INPUT_STATUS, with the
			// statusContext entry as the default text.
			flowInfo.put("INPUT_STATUS_NAME",
					MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus."+flowInfo.get("INPUT_STATUS"), null,
							ReportStatusService.statusContext.get(flowInfo.get("INPUT_STATUS")),null));
			// A bank missing from the cache makes get return null and getInstName throw; the catch
			// leaves BANK_NAME unset for that row.
			try {
				flowInfo.put("BANK_NAME", bankMap.get(flowInfo.get("BANK_ID")).getInstName());
			} catch (Exception e) {
				// 机构不在缓存中时不填机构名称
			}
		}

		// The total is counted with the same conditions but no paging, so it covers every matching
		// row.
		int total = taskInstanceReportsMapper.queryAuditFlowInfoCount(conditionMap);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("flowInfos", flowInfos);
		map.put("total", total);
		return map;
	}
	

	/**
	 * 获取机构树
	 * 
	 * @param ssId
	 *            :业务系统编号
	 */
	@ResponseBody
	@RequestMapping(value = "getInstAuthTree.ajax", params = "f=*.R0106")
	public TreeModel getInstAuthTree(@RequestParam("ssId") String ssId) {
		// The tree is built by InstTreeService.makeAuthorityTree for the given subsystem.
		return instTreeService.makeAuthorityTree(ssId);
	}

}
