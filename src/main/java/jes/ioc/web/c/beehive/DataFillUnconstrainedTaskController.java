/*
 * Spring MVC controller for open-ended (unconstrained) fill tasks, reached only with request
 * parameter f matching "*.R0103". The list page is built by merging several classpath text
 * templates into one map and then merging that map into the page template. The AJAX endpoints list
 * reports, page report statuses, submit and verify. Submit endpoints move a report on through
 * ReportStatusService.disableWorkFlow only when its verify status is PASS or NOTPASS. The batch
 * endpoints take parallel lists, where the same index in each list describes one report row.
 */
package jes.ioc.web.c.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.tools.FrequenceModel;
import jes.ioc.s.beehive.DataFillUnconstrainedTaskService;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.beehive.ReportStatusService;
import jes.pub.entity.Inst;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.utils.DateUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 开放式填报任务Controller
 */
@Controller
public class DataFillUnconstrainedTaskController {

	private static final Logger logger = Logger.getLogger(DataFillUnconstrainedTaskController.class);
	
	@Autowired
	private ReportService reportService;
	@Autowired
	private ReportStatusService reportStatusService;
	@Autowired
	private ReportOperateService reportOperateService;
	@Autowired
	private DataFillUnconstrainedTaskService dataFillUnconstrainedTaskService;
	@Autowired
	private DataFillController dataFillController;
	
	@Autowired
	private InstMapper instMapper;
	
	// 列出开放式填报任务报表
	@RequestMapping(value = "dataFillUnconstrainedTask.do", params = { "f=*.R0103" })
	public String dataFillUnconstrainedTaskList(ModelMap model, @RequestParam("ssId") String ssId, HttpServletResponse response, HttpServletRequest request) {
		// The same map is both the output and the model for each template merge, so every template
		// sees only the entries put before it. For example, bankTree is merged after
		// detailedDataExportFlag and can read it, while reportStatusFlow sees only ssId.
		// Reordering these puts changes what each template receives.
		Map<String, Object> hm = new HashMap<String, Object>();
		hm.put("ssId", ssId);
		hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));
		hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
		hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm)); // 在线日志
		// Falls back to "N" when the key ssId + ".DETAILED_DATA_EXPORT_FLAG" is not configured.
		hm.put("detailedDataExportFlag", JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N"));
		hm.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/bankTree.js", hm));
		
		// 判断报表是否直报模式
		String disableWorkFlow = JesConfig.getConfigValue(ssId+".DISABLE_WORKFLOW", "N");
		hm.put("disableWorkFlow", disableWorkFlow);
		// In workflow mode the page gets the input statuses and today's INPUT task instances as
		// JSON. In direct mode both keys still get empty JSON arrays, so the page template always
		// finds them.
		if (!StringUtil.isY(disableWorkFlow)) {
			hm.put("inputStatus",StringUtil.jsonFromObject(reportStatusService.getInputStatusBySsId(ssId, true)));
			hm.put("taskInatances", StringUtil.jsonFromObject(dataFillController.
					getTaskInatances(ssId, "INPUT", DateUtil.getToday(), null)));
		}else {
			hm.put("inputStatus", StringUtil.jsonFromObject(new ArrayList<ReportStatus>()));
			hm.put("taskInatances","[]");
		}
		
		
		// The page opens on the last day of the previous month as its default data date.
		hm.put("dataDate", DateUtil.getLastMonthDay());
		hm.put("freqList", StringUtil.jsonFromObject(FrequenceModel.getFreqsAndPrevDate(ssId)));

		// 包含填报任务模板的动态报表
		model.put("content",TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/listUnconstrainedTask.js", hm));
		return "nojspHighcarts";
	}
	
	@ResponseBody
	@RequestMapping(value = "getReportsByDatadate.ajax", params = { "f=*.R0103" })
	public List<Map<String, Object>> getReportsByDatadate(@RequestParam("ssId") String ssId,
			@RequestParam(value = "dataDate", required = false) String dataDate) {
		return dataFillUnconstrainedTaskService.getReportsByDatadate(ssId, dataDate);
	}
	
	// 根据条件查询报表是否存在, 返回状态
	@ResponseBody
	@RequestMapping(value = "dataFillUnconstrainedTaskList.ajax", params = { "f=*.R0103" })
	public HashMap<String, Object> dataFillUnconstrainedTaskList(@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> map) {
		return reportStatusService.dataFillUnconstrainedTaskList(start, limit, map);
	}
	
	@ResponseBody
	@RequestMapping(value = "batchNormalSubmitUnconstrainedTask.ajax", params = { "f=*.R0103" })
	public Object batchNormalSubmitUnconstrainedTask(@RequestParam("ssId") String ssId,
			@RequestParam("dataDates") List<String> dataDates,
			@RequestParam("banks") List<String> banks,
			@RequestParam("reports") List<String> reports,
			@RequestParam("templateIds") List<String> templateIds
			) {
		try {
			// Bank map keyed by bank id, used only to fill in the institution name on rows that
			// cannot be submitted.
			Map<String, Inst> bankMap=Login.getCachedBank(instMapper);
			
			List<ReportStatus> cantSubmitReportStatus = new LinkedList<ReportStatus>();
			int nomals = 0;
			int totals = 0;

			// The loop length comes from reports, so banks and dataDates must be at least as long.
			// If one is shorter, the index error falls into the outer catch and the whole call
			// returns "fail".
			for (int i = 0; i < reports.size(); i++) {
				// The row counts toward totals before the lookup, so a missing status record ends
				// up in cants but not in the returned list. Example: three rows where one is
				// missing, one is unverified and one is PASS give totals 3, nomals 1 and cants 2,
				// yet the list holds one entry.
				totals++;
				ReportStatusKey reportStatusKey = new ReportStatusKey(ssId, reports.get(i), banks.get(i), dataDates.get(i));
				ReportStatus rs = reportStatusService.selectByPrimaryKey(reportStatusKey);
				if (rs == null) {
					logger.warn("报表状态记录不存在: " + ssId + "," + reports.get(i) + "," + banks.get(i) + "," + dataDates.get(i));
					continue;
				}
				// Any verify status other than PASS or NOTPASS blocks submission, including null,
				// which the equals calls handle without throwing.
				if (!"PASS".equals(rs.getVerifyStatus()) && !"NOTPASS".equals(rs.getVerifyStatus())) {
					rs.setSubmitStatus("未进行校验,不可以完成");
					rs.setInstName(bankMap.get(rs.getBankId()).getInstName());
					// Replaces the stored input status code with its display text from
					// statusContext before the row goes back to the client.
					rs.setInputStatus(ReportStatusService.statusContext.get(rs.getInputStatus()));
					rs.setViewName("[" + rs.getReportId() + "]" + rs.getReportName());
					cantSubmitReportStatus.add(rs);
				} else {
					reportStatusService.disableWorkFlow(rs);
					nomals++;
				}
			}
			// mapAnything takes alternating keys and values.
			Map<Object, Object> submitInfo = MapUtil.mapAnything(new Object[]{"totals", totals, "nomals", nomals, "cants", totals - nomals});
			return MapUtil.mapAnything(new Object[]{"resultInfo", submitInfo, "reportStatusList", cantSubmitReportStatus});
		} catch (Exception e) {
			logger.error("本次提交出现异常", e);
			// On failure resultInfo is the string "fail" instead of a count map, so the client has
			// to tell the two shapes apart.
			return MapUtil.mapAnything(new Object[]{"resultInfo", "fail", "reportStatusList", null});
		}
	}
	
	@ResponseBody
	@RequestMapping(value = "normalSubmitUnconstrainedTask.ajax", params = { "f=*.R0103" })
	public String normalSubmitUnconstrainedTask(@RequestParam("ssId") String ssId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("reportId") String reportId,
			@RequestParam("templateId") String templateId
			) {
		ReportStatusKey reportStatusKey = new ReportStatusKey(ssId, reportId, bankId, dataDate);
		ReportStatus rs = reportStatusService.selectByPrimaryKey(reportStatusKey);
		// Applies the same PASS/NOTPASS rule as the batch submit to one report, and reports the
		// outcome as a message string.
		if (!"PASS".equals(rs.getVerifyStatus()) && !"NOTPASS".equals(rs.getVerifyStatus())) {
			return "未进行校验,不可以完成";
		} else {
	
			reportStatusService.disableWorkFlow(rs);
			return "处理成功。";
			}
	}
	
	@ResponseBody
	@RequestMapping(value = "batchNormalVerifyUnconstrainedTask.ajax", params = { "f=*.R0103" })
	public String batchNormalVerifyUnconstrainedTask(@RequestParam("ssId") String ssId,
			@RequestParam("dataDates") List<String> dataDates,
			@RequestParam("banks") List<String> banks,
			@RequestParam("reports") List<String> reports,
			@RequestParam("templateIds") List<String> templateIds
			) {
		
		try {
			// Each row runs the "verify" and then the "warning" operation.
			String[] operationFinal = {"verify","warning"};
			for(int i=0;i<reports.size();i++){
				String reportId = reports.get(i);
				String dataDate = dataDates.get(i);
				String bankId = banks.get(i);
				String taskTemplateId = templateIds.get(i);
				
				// Calling batchOperation once per row with one-element arrays lets every row use
				// its own template id and data date.
				String[] reportArr = new String[]{reportId};
				String[] bankArr = new String[]{bankId};
				reportOperateService.batchOperation(ssId, taskTemplateId, reportArr, bankArr, dataDate, operationFinal, false);
			}
			// An exception stops the loop at that row; rows handled before it stay processed, and
			// the reply carries the exception's text.
			return "校验完成";
		} catch (Exception e) {
			logger.error("本次交验出现异常", e);
			return "校验出现异常"+e;
		}
	}
}
