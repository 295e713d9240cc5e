/*
 * Spring MVC controller that runs batch steps of a report workflow for one task instance,
 * identified by ssId, ttId and dataDate: submit, force submit, cancel submit, review, own-level
 * audit, superior audit and backout. It also serves downloads of the files attached to workflow
 * notes. Each batch handler first refuses a locked task instance and loads the TaskTemplate, whose
 * flags choose the branch. It then walks the reports that ReportStatusService lists and acts only
 * on those whose "reportId=bankId" key is in reportBanks, collecting refused rows decorated for
 * display. Notes and uploaded files go to beehive_notpass_log through savePassOrNotInfo, and
 * downloadPassOrNotFile reads them back by the same key columns.
 */
package jes.ioc.web.c.beehive;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.TaskTemplateKey;
import jes.ioc.dao.beehive.TaskTemplateMapper;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.Inst;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.ParentChild;
import jes.utils.DateUtil;
import jes.utils.IOUtil;
import jes.utils.MapUtil;
import jes.utils.SafeUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Batch submit / review / audit / backout of reports.
 */
@Controller
public class BatchTaskController {

	private static final Logger logger = Logger.getLogger(BatchTaskController.class);

	@Autowired
	private TaskManagerService taskManagerService;
	@Autowired
	private ReportStatusService reportStatusService;
	@Autowired
	private AuditLogService auditlogservice;
	/**
	 * Passed to Login.getCachedBank to get the bank id to Inst map; that map supplies institution
	 * names for refused rows and the headquarters flag in batchBackout.
	 */
	@Autowired
	private InstMapper instMapper;
	/**
	 * Used only in batchBackout, where it is handed to getTaskInstceBanks to build the
	 * child-to-parent bank map.
	 */
	@Autowired
	private TaskTemplateMapper taskTemplateMapper;

	/**
	 * Renders the batch submit page rather than doing any work: it fills model m, merges the flow
	 * script into it, then merges the page script with the same map and returns view "nojsp" with
	 * the result under "content".
	 */
	@RequestMapping(value = "batchSubmit.do", params = "f=*.R0115")
	public String batchSubmit(ModelMap modelMap,
			@RequestParam("ssId") String ssId,
			@RequestParam(value = "flowName", defaultValue = "") String flowName) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("ssId", ssId);
		m.put("flowName", flowName);
		// The key repeats ssId, so ssId "S1" reads "S1.S1_FLOW_FILE_UPLOAD"; an unset key yields
		// "N".
		m.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId
				+ "_FLOW_FILE_UPLOAD", "N"));
		// Must run before the page merge below, because the page template reads the merged
		// "reportStatusFlow" entry from the same map m.
		m.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath(
				"vm/beehive/dataFill/reportStatusFlow.js", m));
		modelMap.put("content",
				TextTemplateUtil.mergingByClassPath(
						"vm/beehive/batchSubmit.js", m));
		return "nojsp";
	}

    /* Result with { totals, nomals, forces, cants } and the list of reports that were not submitted. */
    @ResponseBody
    @RequestMapping(value = "batchNormalSubmit.ajax", params = "f=*.R0115")
    public Object batchNormalSubmit(@RequestParam("ssId") String ssId,
            @RequestParam("ttId") String ttId, @RequestParam("dataDate") String dataDate,
            @RequestParam("reportBanks") List<String> reportBanks) {

		try {

			// A locked instance returns resultInfo "lock" and a null store before any report is
			// read or changed.
			if (taskManagerService.isLockTaskInstance(ssId, ttId, dataDate)) {
				return MapUtil.mapAnything("resultInfo", "lock",
						"reportStatusStore", null);
			}

			// Lists every report of the instance; narrowing to the user's selection happens inside
			// the loop.
			List<ReportStatus> reportStatusList = reportStatusService
					.listReportsByTaskIntanceOfBatch(ssId, ttId, dataDate);

			TaskTemplate tt = taskManagerService
					.selectByPrimaryKey(new TaskTemplateKey(ssId, ttId));
			// The state normally submitted reports move to, derived from the template's review,
			// own-audit and superior-audit flags; it is computed once and shared by every report
			// in the loop.
			String inputStatus = reportStatusService
					.getSubmitReportInputStatus(tt.getNeedReview(),
							tt.getNeedAuditSelf(), tt.getNeedAuditSup());
			// Used only to fill institution names on refused rows; a bank id missing from the map
			// fails inside the loop and ends in the "fail" branch.
			Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
			List<ReportStatus> cantSubmitReportStatus = new LinkedList<ReportStatus>();

			int nomals = 0;// 常规提交完成的数量
			int forces = 0;// 可以强制提交的报表数量
			int totals = 0;// 选定提交的报表数量
            for (ReportStatus rs : reportStatusList) {
				// Selection keys join report and bank with "=", so report "A01" at bank "100" is
				// selected only if reportBanks contains "A01=100". Reports not selected are not
				// counted in totals at all.
				if (reportBanks.contains(rs.getReportId() + "="
						+ rs.getBankId())) {
					totals++;
					// 取消流程，直接提交报表，开始------------
					if ("Y".equals(JesConfig.getConfigValue(ssId
							+ ".DISABLE_WORKFLOW", "N"))) {
						// With DISABLE_WORKFLOW set to Y, only verify status PASS or NOTPASS lets
						// disableWorkFlow finish the report. Any other status is refused and
						// counted in neither nomals nor forces, so it shows up in cants.
						if ("PASS".equals(rs.getVerifyStatus())
								|| "NOTPASS".equals(rs.getVerifyStatus())) {
							reportStatusService.disableWorkFlow(rs);
							nomals++;

						} else {
							// 未进行校验,不能提交
							rs.setSubmitStatus("未进行校验,不可以完成");
							rs.setInstName(bankMap.get(rs.getBankId())
									.getInstName());
							rs.setInputStatus(ReportStatusService.statusContext
									.get(rs.getInputStatus()));
							rs.setViewName("[" + rs.getReportId() + "]"
									+ rs.getReportName());
							cantSubmitReportStatus.add(rs);
						}
						// Skips every workflow rule below, so submit checks, department rules and
						// logging do not apply in this mode.
						continue;
						// 取消流程，直接提交报表，结束------------
					}

					// Sets rs's submitStatus from its current state; every later check reads this
					// string and may overwrite it, and the final branch acts only on the value
					// left at the end.
					reportStatusService.getSubmitStatusDesc(rs);
                    // When the status matches either escaped literal and the template requires a
                    // submit check, childSubmitCheck looks at subordinate banks. A failure
                    // overwrites the status, which sends the report to the refused list.
                    if (("\u53ef\u4ee5\u6b63\u5e38\u63d0\u4ea4".equals(rs.getSubmitStatus())
                            || "\u53ef\u4ee5\u5f3a\u5236\u63d0\u4ea4".equals(rs.getSubmitStatus()))
							&& "Y".equals(tt.getNeedSubmitCheck())) {
						if (!reportStatusService.childSubmitCheck(
								rs.getBankId(), tt.getSummaryTypeId(), ttId,
								dataDate, rs.getReportId(), ssId)) {
							// 下级有未完成的报表
                            rs.setSubmitStatus("下级有未完成审核流程的报表,不能提交");
						}
					}

                    // ===========部门协作方式工作流状态判断 start========
                    String deptWorkFlowFlag = JesConfig.getConfigValue(ssId
                            + ".DEPT_WORKFLOW_FLAG", "N");
                    // In department mode, status2 holds the department currently holding the task.
                    // A different department refuses the report. The same department may turn a
                    // verify failure into a normal submit when shouldVerifyFlag says that
                    // department does not require a pass. An empty status2 leaves the status as
                    // computed.
                    if (StringUtil.isY(deptWorkFlowFlag)) {
                        // Assumes a logged-in user; with none, the call fails and the whole batch
                        // returns "fail".
                        String userDeptId = LoginManager.getLogin().getUser()
                                .getDepartId();

                        if (StringUtil.isNotEmpty(rs.getStatus2())
                                && !rs.getStatus2().equals(userDeptId)) {
                            // 任务不在自己部门，不能提交
                            rs.setSubmitStatus("当前任务不在自己部门，不能提交");
                        } else if (StringUtil.isNotEmpty(rs.getStatus2())
                                && rs.getStatus2().equals(userDeptId)) {
                            // 任务在自己部门
                            // 部门内不要求校验通过时，校验未通过的报表也可正常提交
                            boolean shouldVerifyPass = taskManagerService
                                    .shouldVerifyFlag(rs.getSsId(),
                                            rs.getTaskTemplateId(),
                                            rs.getStatus2());
                            // Only this exact verify-failure status is upgraded; other refusal
                            // texts are kept.
                            if ("校验未通过,不可提交".equals(rs.getSubmitStatus())
                                    && !shouldVerifyPass) {
                                rs.setSubmitStatus("可以正常提交");
                            }
                        }
                    } else {// 没有启用部门协作模式，报表分配了多个部门时的处理
                        // Without department mode, a submittable report assigned to more than one
                        // department (countDept above 1) goes through addDifferentDept. Its
                        // boolean result decides whether a submit note is logged here. That entry
                        // is in addition to the one written below if the status is still a normal
                        // submit.
                        if (("可以正常提交".equals(rs.getSubmitStatus()) || "\u53ef\u4ee5\u5f3a\u5236\u63d0\u4ea4".equals(rs.getSubmitStatus()))
                                && !StringUtil.isEmpty(rs.getCountDept())
                                && rs.getCountDept() > 1) {
                            boolean needSubmitLog = reportStatusService
                                    .addDifferentDept(rs,
                                            tt.getSummaryTypeId());
                            if (needSubmitLog) {

                                savePassOrNotInfo(
                                        ssId,
                                        ttId,
                                        rs.getReportId(),
                                        rs.getBankId(),
                                        dataDate,
                                        "提交",
                                        MessagesSupport
                                                .getMessage(
                                                        "beehive.src.jes.beehive.vm.dataFill.list.zctj",
                                                        null, "报表正常提交", null));
                            }
                        }

                    }
                    // ===========部门协作方式工作流状态判断 end========

					if ("可以正常提交".equals(rs.getSubmitStatus())) {
						// Passes false for the flag that batchForceSubmit passes as true, with the
						// input status computed above and the template's summary type.
						reportStatusService.submitReport(rs, inputStatus, false,
                                tt.getSummaryTypeId());
                        // Uses the seven-argument variant, which stores no file. The message falls
                        // back to the given default text, so it is normally non-empty and a log
                        // row is written.
                        savePassOrNotInfo(
                                ssId,
                                ttId,
                                rs.getReportId(),
                                rs.getBankId(),
                                dataDate,
                                "提交",
                                MessagesSupport
                                        .getMessage(
                                                "beehive.src.jes.beehive.vm.dataFill.list.zctj",
                                                null, "报表正常提交", null));
						nomals++;
					} else {
						// Force-submittable reports are counted but are still returned in the
						// refused list, so the list length equals forces plus cants.
						if ("可以强制提交".equals(rs.getSubmitStatus())) {
							forces++;
						}
						// Decorates the row for display: institution name, input status replaced
						// by its statusContext label, and view name "[reportId]reportName".
						rs.setInstName(bankMap.get(rs.getBankId()).getInstName());
						rs.setInputStatus(ReportStatusService.statusContext.get(rs
								.getInputStatus()));
						rs.setViewName("[" + rs.getReportId() + "]"
								+ rs.getReportName());
						cantSubmitReportStatus.add(rs);
					}
				}
			}
            // cants is derived rather than counted. For example, 10 selected with 6 submitted and
            // 3 forcible gives cants 1, while the refused list holds 4 rows.
            Map<Object, Object> submitInfo = MapUtil.mapAnything("totals", totals, "nomals", nomals,
					"forces", forces, "cants", (totals - nomals - forces));
            return MapUtil.mapAnything("resultInfo", submitInfo,
					"reportStatusStore", cantSubmitReportStatus);
		} catch (Exception e) {
			// Any exception yields resultInfo "fail". Reports already submitted earlier in the
			// loop are not undone by this method.
			logger.error("本次提交出现异常", e);
			return MapUtil.mapAnything("resultInfo", "fail",
					"reportStatusStore", null);
		}
	}

	@ResponseBody
	@RequestMapping(value = "getCancelSubmitList.ajax", params = "f=*.R0115")
	public List<ReportStatus> getCancelSubmitList(@RequestParam Map<String,String> map){
		// The login's user id replaces any userId the client sent, because put overwrites an
		// existing key.
		map.put("userId", LoginManager.getLogin().getUserId());
		return reportStatusService.getCancelSubmitList(map);
	}

	@ResponseBody
	@RequestMapping(value = "cancelSubmit.ajax", params = "f=*.R0115")
	public Object cancelSubmit(@RequestParam Map<String,String> map,@RequestParam("reportIds") List<String> list){
		// As above, the user id comes from the login. The reportIds list is passed separately from
		// the remaining request parameters.
		map.put("userId", LoginManager.getLogin().getUserId());
		return reportStatusService.cancelSubmit(map,list);
	}

	/**
	 * Returns an integer code: 0 when every row was submitted, 1 when the instance is locked, 2 on
	 * any exception, 3 when business-admin rights are required but missing.
	 */
	@ResponseBody
	@RequestMapping(value = "batchForceSubmit.ajax", method = RequestMethod.POST, params = "f=*.R0115")
	public Object batchForceSubmit(@RequestParam("ssId") String ssId,
			@RequestBody List<ReportStatus> rsList) {
		try {

			// With BUS_ADMIN_FORCE_SUBMIT set to Y for the request's ssId, only users who are
			// business admin of that ssId may force submit.
			if (StringUtil.isY(JesConfig.getConfigValue(ssId
					+ ".BUS_ADMIN_FORCE_SUBMIT", "N"))
					&& !LoginManager.getLogin()
							.getUser().isBusAdminSs(ssId)) {
				return 3;
			}
			// Repeats the rights check for each posted row's own ssId, so rows from another
			// subsystem cannot bypass it; the first failing row stops the whole request before
			// anything is submitted.
			for (ReportStatus rs : rsList) {
				if (StringUtil.isY(JesConfig.getConfigValue(rs.getSsId()
						+ ".BUS_ADMIN_FORCE_SUBMIT", "N"))
						&& !LoginManager.getLogin()
								.getUser().isBusAdminSs(rs.getSsId())) {
					return 3;
				}
			}

			// The first row alone supplies the lock check and the template, so every row is
			// submitted with that template's input status and summary type. An empty list throws
			// here and returns 2.
			ReportStatus r = rsList.get(0);

			if (taskManagerService.isLockTaskInstance(r.getSsId(),
					r.getTaskTemplateId(), r.getDataDate())) {
				return 1;
			}
			TaskTemplate tt = taskManagerService
					.selectByPrimaryKey(new TaskTemplateKey(r.getSsId(), r
							.getTaskTemplateId()));
			String inputStatus = reportStatusService
					.getSubmitReportInputStatus(tt.getNeedReview(),
							tt.getNeedAuditSelf(), tt.getNeedAuditSup());
			for (ReportStatus rs : rsList) {
				// true marks a forced submit; rows come from the request body, not from a fresh
				// status listing.
				reportStatusService.submitReport(rs, inputStatus, true,
                        tt.getSummaryTypeId());
				// The note text is a fixed non-empty string, so every forced report gets a log row
				// without a file.
				savePassOrNotInfo(rs.getSsId(), rs.getTaskTemplateId(),
						rs.getReportId(), rs.getBankId(), rs.getDataDate(),
						"提交",
						"报表强制提交");
			}
		} catch (Exception e) {
			logger.error("强制提交出现异常", e);
			return 2;
		}
		return 0;
	}

	/**
	 * Same URL as batchReviewPass under another f pattern; it delegates, so both mappings behave
	 * identically.
	 */
	@ResponseBody
	@RequestMapping(value = "batchReviewPass.do", params = "f=*.R0104")
	public Object batchReviewPass2(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("reportBanks") List<String> reportBanks,
			@RequestParam("pass") Boolean pass,
			@RequestParam(value = "passOrNotInfo", required = false) String passOrNotInfo,
			@RequestParam(value = "backDeptId", required = false) String backDeptId) {
		return batchReviewPass(file, ssId, ttId, dataDate, reportBanks, pass,
				passOrNotInfo, backDeptId);
	}

	/* Result with { totals, reviewPass } and the list of reports that could not be handled. */
	@ResponseBody
	@RequestMapping(value = "batchReviewPass.do", params = "f=*.R0115")
	public Object batchReviewPass(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("reportBanks") List<String> reportBanks,
			@RequestParam("pass") Boolean pass,
			@RequestParam(value = "passOrNotInfo", required = false) String passOrNotInfo,
			@RequestParam(value = "backDeptId", required = false) String backDeptId) {
		// Results are returned as the JSON of EasyResult4FormSubmit, unlike batchNormalSubmit,
		// which returns a plain map.
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		try {
			if (taskManagerService.isLockTaskInstance(ssId, ttId, dataDate)) {
				Map resultInfo = MapUtil.mapAnything("resultInfo", "lock",
						"reportStatusStore", null);
				result.setResult(resultInfo);
				return result.toJson();
			}

			// Only reports currently in state "SUBMITED" are candidates; selected keys for reports
			// in other states are silently ignored and not counted.
			List<ReportStatus> rsList = reportStatusService
					.getBatchFlowReports(ssId, ttId, dataDate, "SUBMITED");

			TaskTemplate tt = taskManagerService
					.selectByPrimaryKey(new TaskTemplateKey(ssId, ttId));
			// Passes "N" for the review flag because review is the step being completed, so the
			// next state follows only from the two audit flags.
			String inputStatus = reportStatusService
					.getSubmitReportInputStatus("N", tt.getNeedAuditSelf(),
							tt.getNeedAuditSup());
			Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
			List<ReportStatus> cantReviewReportStatus = new LinkedList<ReportStatus>();

			int reviewPass = 0;
			int totals = 0;
			String deptWorkFlowFlag = JesConfig.getConfigValue(ssId
					+ ".DEPT_WORKFLOW_FLAG", "N");
			String userDeptId = null;
			// Without a user, userDeptId stays null. In department mode every report with a
			// non-blank status2 is then refused, because equals(null) is false.
			if (LoginManager.getLogin().getUser() != null) {
				userDeptId = LoginManager.getLogin().getUser().getDepartId();
			}
            for (ReportStatus rs : rsList) {
				if (reportBanks.contains(rs.getReportId() + "="
						+ rs.getBankId())) {
					totals++;

					// 启用部门工作流时，只能操作当前登录人员部门的任务
					if (StringUtil.isY(deptWorkFlowFlag)) {
						if (StringUtil.isNotBlank(rs.getStatus2())
								&& !rs.getStatus2().equals(userDeptId)) {
							rs.setInstName(bankMap.get(rs.getBankId())
									.getInstName());
							rs.setInputStatus(ReportStatusService.statusContext
									.get(rs.getInputStatus()));
							rs.setViewName("[" + rs.getReportId() + "]"
									+ rs.getReportName());
							rs.setSubmitStatus("任务不在自己部门，不能操作");
							cantReviewReportStatus.add(rs);
							continue;
						} else {
							// On a rejection with backDeptId given, status2 is replaced before
							// flowNotPassReport, which sends the report to that department. A
							// report with empty status2 keeps it empty.
							if (StringUtil.isNotBlank(backDeptId) && !pass
									&& StringUtil.isNotEmpty(rs.getStatus2())) {
								// 如果是驳回则变更状态
								rs.setStatus2(backDeptId);
							}
						}
					}

					// Four-eyes rule: when the template requires it, the user who submitted a
					// report cannot review it, and that row is refused instead.
					if ("Y".equals(tt.getNeedFourEyes())
							&& LoginManager.getLogin().getUserId()
									.equals(rs.getSubmitUser())) {
						rs.setInstName(bankMap.get(rs.getBankId())
								.getInstName());
						rs.setInputStatus(ReportStatusService.statusContext
								.get(rs.getInputStatus()));
						rs.setViewName("[" + rs.getReportId() + "]"
								+ rs.getReportName());
						rs.setSubmitStatus("需要四眼原则验证");
						cantReviewReportStatus.add(rs);
					} else {
						// pass picks the branch. A pass moves the report to the computed input
						// status; a rejection goes through flowNotPassReport. Both record the flow
						// name and the user's note.
						if (pass) {
							reportStatusService
									.flowPassReport(
											rs,
											inputStatus,
                                            "复核通过",
											tt.getSummaryTypeId(),
											MessagesSupport
													.getLoggerMessage(
															"beehive.src.jes.beehive.vm.dataFill.list.fhtg",
															null));
							// The note and the uploaded file are stored only when passOrNotInfo is
							// non-empty; without a note the file is not kept.
							savePassOrNotInfo(ssId, ttId, rs.getReportId(),
									rs.getBankId(), dataDate, "复核通过", passOrNotInfo, file);
						} else {
							reportStatusService
									.flowNotPassReport(
											rs,
                                            "复核不通过",
											tt.getSummaryTypeId(),
											MessagesSupport
													.getLoggerMessage(
															"beehive.src.jes.beehive.vm.dataFill.list.fhbtg",
															null));
							savePassOrNotInfo(ssId, ttId, rs.getReportId(),
									rs.getBankId(), dataDate, "复核不通过", passOrNotInfo, file);
						}
						// Counts handled reports, passes and rejections alike, despite the name;
						// refused rows are not counted.
						reviewPass++;
					}
				}
			}
            Map reviewInfo = MapUtil.mapAnything("totals", totals, "reviewPass", reviewPass);
            Map resultInfo = MapUtil.mapAnything("resultInfo", reviewInfo, "reportStatusStore", cantReviewReportStatus);
			result.setResult(resultInfo);
			return result.toJson();
		} catch (Exception e) {
			// On any exception the response carries "fail" and a null store; reports handled
			// earlier in the loop stay changed.
			logger.error("本次复核出现异常", e);
            Map resultInfo = MapUtil.mapAnything("resultInfo", "fail", "reportStatusStore", null);
			result.setResult(resultInfo);
			return result.toJson();

		}
	}

	/**
	 * Same URL as batchAuditSelfPass under another f pattern; it delegates unchanged.
	 */
	@ResponseBody
	@RequestMapping(value = "batchAuditSelfPass.do", params = "f=*.R0105")
	public Object batchAuditSelfPass2(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("reportBanks") List<String> reportBanks,
			@RequestParam("pass") Boolean pass,
			@RequestParam(value = "passOrNotInfo", required = false) String passOrNotInfo,
			@RequestParam(value = "backDeptId", required = false) String backDeptId) {
		return batchAuditSelfPass(file, ssId, ttId, dataDate, reportBanks,
				pass, passOrNotInfo, backDeptId);
	}

	/* Result with { totals, reviewPass } and the list of reports that could not be handled. */
	@ResponseBody
	@RequestMapping(value = "batchAuditSelfPass.do", params = "f=*.R0115")
	public Object batchAuditSelfPass(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("reportBanks") List<String> reportBanks,
			@RequestParam("pass") Boolean pass,
			@RequestParam(value = "passOrNotInfo", required = false) String passOrNotInfo,
			@RequestParam(value = "backDeptId", required = false) String backDeptId) {
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		try {
			if (taskManagerService.isLockTaskInstance(ssId, ttId, dataDate)) {
				Map resultInfo = MapUtil.mapAnything("resultInfo", "lock",
						"reportStatusStore", null);
				result.setResult(resultInfo);
				return result.toJson();
			}

			// Candidates are reports in state "REVIEWED"; otherwise the rules match
			// batchReviewPass.
			List<ReportStatus> rsList = reportStatusService
					.getBatchFlowReports(ssId, ttId, dataDate, "REVIEWED");

			TaskTemplate tt = taskManagerService
					.selectByPrimaryKey(new TaskTemplateKey(ssId, ttId));
			// Both review and own-level audit are passed as "N", so only the superior-audit flag
			// decides the state after a pass.
			String inputStatus = reportStatusService
					.getSubmitReportInputStatus("N", "N", tt.getNeedAuditSup());
			Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
			List<ReportStatus> cantReviewReportStatus = new LinkedList<ReportStatus>();

			int reviewPass = 0;
			int totals = 0;
			String deptWorkFlowFlag = JesConfig.getConfigValue(ssId
					+ ".DEPT_WORKFLOW_FLAG", "N");
			String userDeptId = null;
			if (LoginManager.getLogin().getUser() != null) {
				userDeptId = LoginManager.getLogin().getUser().getDepartId();
			}
            for (ReportStatus rs : rsList) {
				if (reportBanks.contains(rs.getReportId() + "="
						+ rs.getBankId())) {
					totals++;
					// 启用部门工作流时，只能操作当前登录人员部门的任务
					if (StringUtil.isY(deptWorkFlowFlag)) {
						if (StringUtil.isNotBlank(rs.getStatus2())
								&& !rs.getStatus2().equals(userDeptId)) {
							rs.setInstName(bankMap.get(rs.getBankId())
									.getInstName());
							rs.setInputStatus(ReportStatusService.statusContext
									.get(rs.getInputStatus()));
							rs.setViewName("[" + rs.getReportId() + "]"
									+ rs.getReportName());
							rs.setSubmitStatus("任务不在自己部门，不能操作");
							cantReviewReportStatus.add(rs);
							continue;
						} else {
							if (StringUtil.isNotBlank(backDeptId) && !pass
									&& StringUtil.isNotEmpty(rs.getStatus2())) {
								// 如果是驳回则变更状态
								rs.setStatus2(backDeptId);
							}
						}
					}
					if ("Y".equals(tt.getNeedFourEyes())
							&& LoginManager.getLogin().getUserId()
									.equals(rs.getSubmitUser())) {
						rs.setInstName(bankMap.get(rs.getBankId())
								.getInstName());
						rs.setInputStatus(ReportStatusService.statusContext
								.get(rs.getInputStatus()));
						rs.setViewName("[" + rs.getReportId() + "]"
								+ rs.getReportName());
						rs.setSubmitStatus("需要四眼原则验证");
						cantReviewReportStatus.add(rs);
					} else {
						if (pass) {
							reportStatusService
									.flowPassReport(
											rs,
											inputStatus,
                                            "本级审核通过",
											tt.getSummaryTypeId(),
											MessagesSupport
													.getLoggerMessage(
															"beehive.src.jes.beehive.vm.dataFill.list.bjshtg",
															null));
							savePassOrNotInfo(ssId, ttId, rs.getReportId(),
									rs.getBankId(), dataDate, "本级审核通过",
									passOrNotInfo, file);
						} else {
							reportStatusService
									.flowNotPassReport(
											rs,
                                            "本级审核不通过",
											tt.getSummaryTypeId(),
											MessagesSupport
													.getLoggerMessage(
															"beehive.src.jes.beehive.vm.dataFill.list.bjshbtg",
															null));
							savePassOrNotInfo(ssId, ttId, rs.getReportId(),
									rs.getBankId(), dataDate, "本级审核不通过",
									passOrNotInfo, file);
						}
						// Counts passes and rejections together; it is returned under the key
						// "reviewPass".
						reviewPass++;
					}
				}
			}
            Map reviewInfo = MapUtil.mapAnything("totals", totals, "reviewPass", reviewPass);
            Map resultInfo = MapUtil.mapAnything("resultInfo", reviewInfo, "reportStatusStore", cantReviewReportStatus);
			result.setResult(resultInfo);
			return result.toJson();
		} catch (Exception e) {
			logger.error("本级审核出现异常", e);
            Map resultInfo = MapUtil.mapAnything("resultInfo", "fail", "reportStatusStore", null);
			result.setResult(resultInfo);
			return result.toJson();
		}
	}

	/**
	 * Same URL as batchBackout under another f pattern; it delegates unchanged.
	 */
	@ResponseBody
	@RequestMapping(value = "batchBackout.do", params = "f=*.R0107")
	public Object batchBackout2(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("reportBanks") List<String> reportBanks,
			@RequestParam(value = "passOrNotInfo", required = false) String passOrNotInfo,
			@RequestParam(value = "backDeptId", required = false) String backDeptId,
			@RequestParam(value = "inputStatus", required = false) String inputStatus) {
		return batchBackout(file, ssId, ttId, dataDate, reportBanks,
				passOrNotInfo, backDeptId, inputStatus);
	}

	/* Result with { totals, reviewPass } and the list of reports that could not be backed out. */
	@ResponseBody
	@RequestMapping(value = "batchBackout.do", params = "f=*.R0115")
	public Object batchBackout(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("reportBanks") List<String> reportBanks,
			@RequestParam(value = "passOrNotInfo", required = false) String passOrNotInfo,
			@RequestParam(value = "backDeptId", required = false) String backDeptId,
			@RequestParam(value = "inputStatus", required = false) String inputStatus) {
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		try {
			if (taskManagerService.isLockTaskInstance(ssId, ttId, dataDate)) {
				Map resultInfo = MapUtil.mapAnything("resultInfo", "lock",
						"reportStatusStore", null);
				result.setResult(resultInfo);
				return result.toJson();
			}
			Map<String, Inst> bankMap = Login.getCachedBank(instMapper);

			// Unless both backDeptId and inputStatus are given, candidates are reports in state
			// "OVER". For example, backDeptId "D2" with inputStatus "REVIEWED" lists REVIEWED
			// reports, but inputStatus alone still lists OVER ones.
			if(StringUtil.isEmpty(backDeptId) || StringUtil.isEmpty(inputStatus)) inputStatus="OVER";

			List<ReportStatus> rsList = reportStatusService
                    .getBatchFlowReports(ssId, ttId, dataDate, inputStatus);

			TaskTemplate tt = taskManagerService
					.selectByPrimaryKey(new TaskTemplateKey(ssId, ttId));
			List<ReportStatus> cantBackoutReportStatus = new LinkedList<ReportStatus>();
			// Any configured value other than "cancel" selects the cascading strategy below; an
			// unset key means "cancel".
			Boolean isCancel = JesConfig
					.getConfigValue(ssId + ".STRATEGY_OF_SUPCHECK_WHEN_BACKOUT",
							"cancel").equals("cancel");
			Map<String, String> instMap = new HashMap<String, String>();
			// When the template requires submit checks, maps each child bank to its parent bank
			// for this instance; a child listed twice keeps the last parent read.
			if ("Y".equals(tt.getNeedSubmitCheck())) {
				Map<String,String> conditionMap = MapUtil.mapAnything("ssId", ssId, 
						"taskTemplateId", ttId, "dataDate" ,dataDate,
						"summaryTypeId", tt.getSummaryTypeId());
				List<ParentChild<String, String>> insts = taskManagerService
						.getTaskInstceBanks(taskTemplateMapper, conditionMap);
				for (ParentChild<String, String> pc : insts) {
					instMap.put(pc.getChild(), pc.getParent());
				}
			}

			int backouts = 0;
			int totals = 0;
			String myBankId = "";
			// A missing user or lookup error leaves myBankId empty, so the own-bank rule below
			// matches no real bank id.
			try {
				myBankId = LoginManager.getLogin().getUser().getInstId();
			} catch (RuntimeException r) {
				myBankId = "";
			}
			String headquartersFlag = "";
			// A bank absent from the cache fails on the cast result and is caught, leaving the
			// flag empty, which counts as not headquarters.
			try {
				headquartersFlag = ((Inst) Login.getCachedBank(instMapper)
						.get(myBankId)).getHeadquartersFlag();
			} catch (RuntimeException r) {
				headquartersFlag = "";
			}
			String deptWorkFlowFlag = JesConfig.getConfigValue(ssId
					+ ".DEPT_WORKFLOW_FLAG", "N");
			String userDeptId = null;
			if (LoginManager.getLogin().getUser() != null) {
				userDeptId = LoginManager.getLogin().getUser().getDepartId();
			}
            for (ReportStatus rs : rsList) {
				if (reportBanks.contains(rs.getReportId() + "="
						+ rs.getBankId())) {
					totals++;
					// 启用部门工作流时，只能操作当前登录人员部门的任务
					if (StringUtil.isY(deptWorkFlowFlag)
							&& StringUtil.isNotBlank(rs.getStatus2())
							&& !rs.getStatus2().equals(userDeptId)) {
						rs.setInstName(bankMap.get(rs.getBankId())
								.getInstName());
						rs.setInputStatus(ReportStatusService.statusContext
								.get(rs.getInputStatus()));
						rs.setViewName("[" + rs.getReportId() + "]"
								+ rs.getReportName());
						rs.setSubmitStatus("任务不在自己部门，不能操作");
						cantBackoutReportStatus.add(rs);
						continue;
					}
					// 打回到指定部门
					if (StringUtil.isNotBlank(backDeptId)
							&& StringUtil.isNotEmpty(rs.getStatus2())) {
						rs.setStatus2(backDeptId);
					}
					// With FORBIDDEN_BACK_OUT_SELF set to Y, a user whose own institution issued
					// the report cannot back it out unless that institution has headquarters flag
					// Y.
					if ("Y".equals(JesConfig.getConfigValue(ssId
							+ ".FORBIDDEN_BACK_OUT_SELF", "N"))
							&& myBankId.equals(rs.getBankId())
							&& !"Y".equals(headquartersFlag)) {
						rs.setInstName(bankMap.get(rs.getBankId())
								.getInstName());
						rs.setInputStatus(ReportStatusService.statusContext
								.get(rs.getInputStatus()));
						rs.setViewName("[" + rs.getReportId() + "]"
								+ rs.getReportName());
						rs.setSubmitStatus("非总行用户，不能打回自己机构的报表.");
						cantBackoutReportStatus.add(rs);
					} else {
						if ("Y".equals(tt.getNeedSubmitCheck())) {
							// The cancel strategy requires supBackoutCheck to pass on the parent
							// chain from instMap; otherwise the report is refused and skipped.
							if (isCancel) {
								if (!reportStatusService.supBackoutCheck(
										instMap, rs.getBankId(),
										rs.getReportId(), ttId, dataDate, ssId)) {
									rs.setInstName(bankMap.get(rs.getBankId())
											.getInstName());
									rs.setInputStatus(ReportStatusService.statusContext
											.get(rs.getInputStatus()));
									rs.setViewName("[" + rs.getReportId() + "]"
											+ rs.getReportName());
									rs.setSubmitStatus("上级有未打回的报表,不能打回");
									cantBackoutReportStatus.add(rs);
									continue;
								}
								reportStatusService
										.flowNotPassReport(
												rs,
												"打回",
												tt.getSummaryTypeId(),
												MessagesSupport
														.getLoggerMessage(
																"beehive.src.jes.beehive.vm.dataFill.list.dh",
																null));
								backouts++;
								savePassOrNotInfo(ssId, ttId, rs.getReportId(),
										rs.getBankId(), dataDate, "打回",
										passOrNotInfo, file);
							} else {
								// The cascade strategy first backs out the matching reports of
								// superior banks, then this one, so it never refuses a report for
								// superior state.
								reportStatusService
										.cascadeSupBackout(
												instMap,
												rs.getBankId(),
												rs.getReportId(),
												ttId,
												dataDate,
												ssId,
                                                tt.getSummaryTypeId());
								reportStatusService
										.flowNotPassReport(
												rs,
												"打回",
												tt.getSummaryTypeId(),
												MessagesSupport
														.getLoggerMessage(
																"beehive.src.jes.beehive.vm.dataFill.list.dh",
																null));
								backouts++;
								savePassOrNotInfo(ssId, ttId, rs.getReportId(),
										rs.getBankId(), dataDate, "打回",
										passOrNotInfo, file);
							}
						} else {
							reportStatusService
									.flowNotPassReport(
											rs,
											"打回",
											tt.getSummaryTypeId(),
											MessagesSupport
													.getLoggerMessage(
															"beehive.src.jes.beehive.vm.dataFill.list.dh",
															null));
							backouts++;
							savePassOrNotInfo(ssId, ttId, rs.getReportId(),
									rs.getBankId(), dataDate, "打回",
									passOrNotInfo, file);
						}
					}
				}
			}

            // The backout count is returned under "reviewPass", the same key the review and audit
            // handlers use.
            Map reviewInfo = MapUtil.mapAnything("totals", totals, "reviewPass", backouts);
            Map resultInfo = MapUtil.mapAnything("resultInfo", reviewInfo, "reportStatusStore", cantBackoutReportStatus);
			result.setResult(resultInfo);
			return result.toJson();
		} catch (Exception e) {
			logger.error("打回出现异常", e);
            Map resultInfo = MapUtil.mapAnything("resultInfo", "fail", "reportStatusStore", null);
			result.setResult(resultInfo);
			return result.toJson();

		}
	}

	/**
	 * Same URL as batchAduditSupPass under another f pattern; it delegates unchanged, and takes no
	 * backDeptId.
	 */
	@ResponseBody
	@RequestMapping(value = "batchAduditSupPass.do", params = "f=*.R0106")
	public Object batchAduditSupPass2(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("reportBanks") List<String> reportBanks,
			@RequestParam("pass") Boolean pass,
			@RequestParam(value = "passOrNotInfo", required = false) String passOrNotInfo) {
		return batchAduditSupPass(file, ssId, ttId, dataDate, reportBanks,
				pass, passOrNotInfo);
	}

	/* Result with { totals, reviewPass } and the list of reports that could not be handled. */
	@ResponseBody
	@RequestMapping(value = "batchAduditSupPass.do", params = "f=*.R0115")
	public Object batchAduditSupPass(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("reportBanks") List<String> reportBanks,
			@RequestParam("pass") Boolean pass,
			@RequestParam(value = "passOrNotInfo", required = false) String passOrNotInfo) {
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		try {
			if (taskManagerService.isLockTaskInstance(ssId, ttId, dataDate)) {
				Map resultInfo = MapUtil.mapAnything("resultInfo", "lock",
						"reportStatusStore", null);
				result.setResult(resultInfo);
				return result.toJson();
			}

			TaskTemplate tt = taskManagerService
					.selectByPrimaryKey(new TaskTemplateKey(ssId, ttId));
			// Candidates are reports in state "AUDIT_SELF_ED". There is no four-eyes check here,
			// and the department check never changes status2.
			List<ReportStatus> rsList = reportStatusService
					.getBatchFlowReports(ssId, ttId, dataDate, "AUDIT_SELF_ED");

			List<ReportStatus> cantReviewReportStatus = new LinkedList<ReportStatus>();

			int passCount = 0;
			int totals = 0;
			String deptWorkFlowFlag = JesConfig.getConfigValue(ssId
					+ ".DEPT_WORKFLOW_FLAG", "N");
			String userDeptId = null;
			if (LoginManager.getLogin().getUser() != null) {
				userDeptId = LoginManager.getLogin().getUser().getDepartId();
			}
			Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
            for (ReportStatus rs : rsList) {
				if (reportBanks.contains(rs.getReportId() + "="
						+ rs.getBankId())) {
					totals++;
					// 启用部门工作流时，只能操作当前登录人员部门的任务
					if (StringUtil.isY(deptWorkFlowFlag)) {
						if (StringUtil.isNotBlank(rs.getStatus2())
								&& !rs.getStatus2().equals(userDeptId)) {
							rs.setInstName(bankMap.get(rs.getBankId())
									.getInstName());
							rs.setInputStatus(ReportStatusService.statusContext
									.get(rs.getInputStatus()));
							rs.setViewName("[" + rs.getReportId() + "]"
									+ rs.getReportName());
							rs.setSubmitStatus("任务不在自己部门，不能操作");
							cantReviewReportStatus.add(rs);
							continue;
						}
					}
					if (pass) {
						// A superior pass moves the report straight to "OVER" instead of a
						// computed state.
						reportStatusService
								.flowPassReport(
										rs,
										"OVER",
										"上级审核通过",
										tt.getSummaryTypeId(),
										MessagesSupport
												.getLoggerMessage(
														"beehive.src.jes.beehive.vm.dataFill.list.sjshtg",
														null));
						savePassOrNotInfo(ssId, ttId, rs.getReportId(),
								rs.getBankId(), dataDate, "上级审核通过",
								passOrNotInfo, file);
					} else {
						reportStatusService
								.flowNotPassReport(
										rs,
										"上级审核不通过",
										tt.getSummaryTypeId(),
										MessagesSupport
												.getLoggerMessage(
														"beehive.src.jes.beehive.vm.dataFill.list.sjshbtg",
														null));
						savePassOrNotInfo(ssId, ttId, rs.getReportId(),
								rs.getBankId(), dataDate, "上级审核不通过",
								passOrNotInfo, file);
					}
					// Counts passes and rejections together; it is returned under "reviewPass".
					passCount++;
				}
			}
            Map reviewInfo = MapUtil.mapAnything("totals", totals, "reviewPass", passCount);
            Map resultInfo = MapUtil.mapAnything("resultInfo", reviewInfo, "reportStatusStore", cantReviewReportStatus);
			result.setResult(resultInfo);
			return result.toJson();

		} catch (Exception e) {
			logger.error("本次上级审核出现异常", e);
            Map resultInfo = MapUtil.mapAnything("resultInfo", "fail", "reportStatusStore", null);
			result.setResult(resultInfo);
			return result.toJson();

		}
	}

	/**
	 * Writes the stored file directly to the response. The lookup must match all eight key columns
	 * exactly, including notpassUser and notpassTime, which are the user and the
	 * DateUtil.getNowTime value saved by savePassOrNotInfo.
	 */
	@ResponseBody
	@RequestMapping(value = "downloadPassOrNotFile.do", params = "f=*.R0115")
	public void downloadPassOrNotFile(@RequestParam Map<String, String> m,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			String query = "select THE_FILE from beehive_notpass_log where SS_ID=? and TEMPLATE_ID=? and REPORT_ID=? and BANK_ID=? AND DATA_DATE=? AND NOTPASS_USER=? AND NOTPASS_TIME=? and FLOW_NAME=?";
			// queryForObject throws when no row or more than one row matches, and a null column
			// makes the stream below fail. Each case is only logged, leaving the response without
			// a body.
			byte[] file = JdbcSupportDAO.getJdbcTemplate().queryForObject(
					query,
					byte[].class,
					new Object[] { m.get("ssId"), m.get("ttId"),
							m.get("reportId"), m.get("bankId"),
							m.get("dataDate"), m.get("notpassUser"),
							m.get("notpassTime"), m.get("flowName") });
			response.setContentType("application/bin");
			// The file name is URL-encoded as UTF-8, so "a b.txt" is sent as "a+b.txt".
			String header = "attachment;filename="
					+ URLEncoder.encode(m.get("fileName"), "UTF-8");
			String disposition = "Content-Disposition";
			SafeUtil.executeQuietly("response.addHeader(disposition, header);",
					"response", response, 
					"disposition", disposition, 
					"header", header);
			IOUtil.copy(new ByteArrayInputStream(file),
					response.getOutputStream());
			response.flushBuffer();
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Seven-argument log writer with no file columns. It inserts only for a non-empty note, and
	 * its exceptions reach the caller; in batchNormalSubmit a failed insert turns the whole
	 * response into "fail".
	 */
	private void savePassOrNotInfo(String ssId, String ttId, String reportId,
			String bankId, String dataDate, String flowName, String notPassInfo) {
		if (StringUtil.isNotEmpty(notPassInfo)) {
			String insert = "insert into beehive_notpass_log (SS_ID, TEMPLATE_ID,"
					+ "BANK_ID, DATA_DATE,REPORT_ID, FLOW_NAME,"
					+ "NOTPASS_USER,NOTPASS_TIME, NOTPASS_INFO)"
					+ "values (?,?,?,?,?,?,?,?,?)";
			JdbcSupportDAO.getJdbcTemplate().update(insert, ssId, ttId, bankId,
					dataDate, reportId, flowName,
					LoginManager.getLogin().getUserId(),
					DateUtil.getNowTime(), notPassInfo);
		}
	}

	/**
	 * Eight-argument log writer that also stores the upload's bytes and original name. It inserts
	 * only for a non-empty note and catches every exception, so a failed log write never stops a
	 * batch.
	 */
	private void savePassOrNotInfo(String ssId, String ttId, String reportId,
			String bankId, String dataDate, String flowName,
			String notPassInfo, MultipartFile file) {
		try {
			if (StringUtil.isNotEmpty(notPassInfo)) {
				String insert = "insert into beehive_notpass_log (SS_ID, TEMPLATE_ID,"
						+ "BANK_ID, DATA_DATE,REPORT_ID, FLOW_NAME,"
						+ "NOTPASS_USER,NOTPASS_TIME, NOTPASS_INFO,THE_FILE,FILE_NAME )"
						+ "values (?,?,?,?,?,?,?,?,?,?,?)";
				JdbcSupportDAO.getJdbcTemplate().update(insert, ssId, ttId,
						bankId, dataDate, reportId, flowName,
						LoginManager.getLogin().getUserId(),
						DateUtil.getNowTime(), notPassInfo, file.getBytes(),
						file.getOriginalFilename());
			}
		} catch (Exception e) {
			logger.error("savePassOrNotInfo", e);
		}
	}
}
