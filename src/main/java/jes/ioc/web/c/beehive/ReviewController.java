/*
 * Serves the report approval workflow as a Spring MVC controller. Three page handlers (review,
 * own-level audit, send-back) each build one string map of flags, URLs and merged script
 * fragments, merge it into review.js and return it as the model's "content" for the nojspHighcarts
 * view. The ajax handlers take a batch of ReportStatus records and follow the same order each
 * time: a lock check on the first record's task instance, a four-eyes flag read from the task
 * template, per-record field changes with one AuditLog each, a batch status update, then a batch
 * audit insert and a text reply. Send-back reasons are written with plain JDBC into
 * beehive_notpass_log and read back joined with user and department names.
 */
package jes.ioc.web.c.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.TaskTemplateKey;
import jes.beehive.tools.ReportAuditLogUtil;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.AuditLog;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.utils.DateUtil;
import jes.utils.ListUtil;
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
 * <p>Description: [复核]</p>
 *
 */
@Controller
public class ReviewController {
    /**
     * Used only in the catch blocks of the ajax handlers to record the full exception before a
     * short text goes back to the browser.
     */
    private static final Logger logger = Logger.getLogger(ReviewController.class);

    /**
     * Lists reports for the pages, reads the stored copy of a report (for the four-eyes user
     * comparison) and writes whole batches of changed statuses.
     */
    @Autowired
    private ReportStatusService reportStatusService;

    /**
     * Receives the AuditLog entries built in each workflow handler, as one batch insert per
     * request.
     */
    @Autowired
    private AuditLogService auditlogservice;

    /**
     * Answers whether a task instance is locked and loads the task template whose four-eyes flag
     * governs a batch.
     */
    @Autowired
    private TaskManagerService taskManagerService;

    /**
     * Queried only when the subsystem's DEPT_WORKFLOW_FLAG is Y, to supply the department list
     * serialised to JSON for the page.
     */
    @Autowired
    private AuthorityService authorityService;

    /**
     * Builds the review page. urlPass and urlUnpass point the page at reviewPass.ajax and
     * reviewNotPass.ajax with the same f value and ssId, so the buttons on the shared review.js
     * act on the review step.
     */
    @RequestMapping(value = "review.do", params = {"f=*.R0104"})
    public String review(ModelMap model, @RequestParam("ssId") String ssId,
                         @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
                         @RequestParam(value = "inputStatus", required = false) String inputStatus, @RequestParam(value = "reportId", required = false) String reportId,
                         @RequestParam(value = "dataDate", required = false) String dataDate) {
        Map<String, String> hm = new HashMap<String, String>();
        hm.put("ssId", ssId);
        hm.put("urlPass", "reviewPass.ajax?f=*.R0104&ssId=" + ssId);
        hm.put("urlUnpass", "reviewNotPass.ajax?f=*.R0104&ssId=" + ssId);
        hm.put("menuName", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.ReviewController.fhcz", null, "复核操作", null));

        hm.put("inputStatus", inputStatus);
        hm.put("loginBankId", LoginManager.getLogin().getInstId());
        // The three optional filters are put only when non-empty, so the template sees an absent
        // key rather than an empty string for a filter that was not sent.
        if (StringUtil.isNotEmpty(taskTemplateId)) {
            hm.put("taskTemplateId", taskTemplateId);
        }
        if (StringUtil.isNotEmpty(dataDate)) {
            hm.put("dataDate", dataDate);
        }
        if (StringUtil.isNotEmpty(reportId)) {
            hm.put("reportId", reportId);
        }

        //判断是否开启了状态流程对附件的上传
        if (StringUtil.isY(JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"))) {
            hm.put("flowFileUpload ", "false");
        } else {
            hm.put("flowFileUpload", "true");
        }
        // The three *UserHidden flags are what separate the three pages: the review page sets all
        // three to true, the own-level audit page shows the reviewer column, and the send-back
        // page shows all three.
        hm.put("hidden", "false");

        hm.put("reviewUserHidden", "true");
        hm.put("auditSelfUserHidden", "true");
        hm.put("auditSupUserHidden", "true");

        // The status the page is opened with; each step starts at the status its own action
        // consumes, here SUBMITED for review.
        hm.put("selectedInputStatus", "SUBMITED");

        //产生流程图
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));
        hm.put("detailedDataExportFlag", JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N"));
        // Merged after detailedDataExportFlag is put, so the log window fragment can read that
        // flag too.
        hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));

        //部门参数
        String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N");
        hm.put("deptWorkFlowFlag", deptWorkFlowFlag);
        if (StringUtil.isY(deptWorkFlowFlag)) {
            hm.put("subsystemDepts", StringUtil.jsonFromObject(authorityService.getDepartmentBySSID(ssId)));
            hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());
        }

        // Every value the page needs must already be in hm here, because review.js is merged once
        // and the map is not passed to the view.
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/review.js", hm));
        return "nojspHighcarts";
    }


    /**
     * <p>
     * Description:由各级人员本级审核 (报表提交列表)
     * </P >
     *
     * @param model              model对象
     * @param ssId               子系统ID
     * @param taskTemplateId     模板ID
     * @param inputStatus        填报状态
     * @param reportId           报表ID
     * @param dataDate           数据日期
     * @return
     */
    @RequestMapping(value = "auditSelf.do", params = {"f=*.R0105"})
    public String auditSelf(ModelMap model, @RequestParam("ssId") String ssId,
                            @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
                            @RequestParam(value = "inputStatus", required = false) String inputStatus,
                            @RequestParam(value = "reportId", required = false) String reportId,
                            @RequestParam(value = "dataDate", required = false) String dataDate) {
        // Follows the same steps as review, but the pass and fail URLs go to the own-level audit
        // handlers under f=*.R0105 and the menu name comes from a different message key.
        Map<String, String> hm = new HashMap<String, String>();
        hm.put("ssId", ssId);
        hm.put("urlPass", "auditSelfPass.ajax?f=*.R0105&ssId=" + ssId);
        hm.put("urlUnpass", "auditSelfNotPass.ajax?f=*.R0105&ssId=" + ssId);
        hm.put("menuName", MessagesSupport.getMessage("jrtj.jes.jrtj.vm.reportDownLoad.bjsh", null, "本级审核", null));
        hm.put("loginBankId", LoginManager.getLogin().getInstId());
        hm.put("inputStatus", inputStatus);
        if (StringUtil.isNotEmpty(taskTemplateId)) {
            hm.put("taskTemplateId", taskTemplateId);
        }
        if (StringUtil.isNotEmpty(dataDate)) {
            hm.put("dataDate", dataDate);
        }
        if (StringUtil.isNotEmpty(reportId)) {
            hm.put("reportId", reportId);
        }
        //判断是否开启了状态流程对附件的上传
        if (StringUtil.isY(JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"))) {
            hm.put("flowFileUpload ", "false");
        } else {
            hm.put("flowFileUpload", "true");
        }
        hm.put("hidden", "false");

        // Unlike the review page, the reviewer column is shown here because own-level audit comes
        // after review and needs to show who reviewed.
        hm.put("reviewUserHidden", "false");
        hm.put("auditSelfUserHidden", "true");
        hm.put("auditSupUserHidden", "true");

        // The page opens on REVIEWED, the status that reviewPass sets when own-level audit is
        // enabled.
        hm.put("selectedInputStatus", "REVIEWED");

        //产生流程图
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));
        hm.put("detailedDataExportFlag", JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N"));
        hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));

        String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N");
        hm.put("deptWorkFlowFlag", deptWorkFlowFlag);
        if (StringUtil.isY(deptWorkFlowFlag)) {
            hm.put("subsystemDepts", StringUtil.jsonFromObject(authorityService.getDepartmentBySSID(ssId)));
            hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());
        }

        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/review.js", hm));
        return "nojspHighcarts";
    }


    /**
     * <p>Description: [打回操作]</p>
     *
     * @param model
     * @param ssId
     * @return java.lang.String
     */
    @RequestMapping(value = "backout.do", params = {"f=*.R0107"})
    public String backout(ModelMap model,
                          @RequestParam("ssId") String ssId) {
        // Builds the send-back page. Only urlUnpass is set, pointing at backout.ajax, and it has
        // no optional filter parameters, so the page always opens without a template, report or
        // date filter.
        Map<String, String> hm = new HashMap<String, String>();
        hm.put("ssId", ssId);
        hm.put("urlUnpass", "backout.ajax?f=*.R0107&ssId=" + ssId);
        hm.put("menuName", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataFill.reportStatusFlow.dhcz", null, "打回操作", null));
        // The "backout" label is put into the map only on this page; the other two pages leave
        // that key absent.
        hm.put("backout", MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataFill.reportStatusFlow.th", null, "打回", null));

        // hidden is "true" only on this page, while the reviewer and both auditor columns are all
        // shown.
        hm.put("hidden", "true");

        hm.put("reviewUserHidden", "false");
        hm.put("auditSelfUserHidden", "false");
        hm.put("auditSupUserHidden", "false");

        // Send-back starts from reports that are already finished (OVER).
        hm.put("selectedInputStatus", "OVER");

        //判断是否开启了状态流程对附件的上传
        if (StringUtil.isY(JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"))) {
            hm.put("flowFileUpload ", "false");
        } else {
            hm.put("flowFileUpload", "true");
        }

        //产生流程图
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));
        hm.put("detailedDataExportFlag", JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N"));
        hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));

        hm.put("detailedDataExportFlag", JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N"));
        hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));

        String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N");
        hm.put("deptWorkFlowFlag", deptWorkFlowFlag);
        if (StringUtil.isY(deptWorkFlowFlag)) {
            hm.put("subsystemDepts", StringUtil.jsonFromObject(authorityService.getDepartmentBySSID(ssId)));
            hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());
        }

        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/review.js", hm));
        return "nojspHighcarts";
    }

    @ResponseBody
    @RequestMapping(value = "listReportsByStatus.ajax", params = {"f=*.R0104"})
    public List<ReportStatus> listReportsByStatus(@RequestParam Map<String, String> map) {
        // Puts the logged-in user's id into the map, replacing any userId sent by the client, so
        // the listing always runs for the current session user.
        map.put("userId", LoginManager.getUserId());
        List<ReportStatus> reports = reportStatusService.listReportsByStatus(map);
        // Runs on the fetched list after the query, with the same ssId and current user; the same
        // list object is then returned.
        reportStatusService.reportAuthority(reports, map.get("ssId"), LoginManager.getUserId());
        return reports;
    }

    /** The four-eyes flag ("Y" asks for it) of the report's task template: the request does not decide it. */
    private String needFourEyes(ReportStatus r) {
        return taskManagerService.selectByPrimaryKey(new TaskTemplateKey(r.getSsId(), r.getTaskTemplateId()))
                .getNeedFourEyes();
    }

    /**
     * Review pass for a batch. The target status depends on the needAuditSelf and needAuditSup
     * request flags, while the four-eyes flag is always taken from the template of the first
     * report.
     */
    @Deprecated
    @ResponseBody
    @RequestMapping(value = "reviewPass.ajax", method = RequestMethod.POST, params = {"f=*.R0104"})
    public Object reviewPass(@RequestBody List<ReportStatus> rsList,
                             @RequestParam("needFourEyes") String needFourEyes,
                             @RequestParam("needReview") String needReview,
                             @RequestParam("needAuditSelf") String needAuditSelf,
                             @RequestParam("needAuditSup") String needAuditSup) {
        try {
            // An empty body makes get(0) throw IndexOutOfBoundsException; the catch below turns it
            // into the text of that exception. The lock check uses only the first report's
            // subsystem, template and data date, so the whole batch is treated as one task
            // instance.
            ReportStatus r = rsList.get(0);
            if (taskManagerService.isLockTaskInstance(r.getSsId(), r.getTaskTemplateId(), r.getDataDate())) {
                return "任务已经被锁定，不能操作";
            }
            // The value sent in the needFourEyes parameter is replaced here, before the loop reads
            // it.
            needFourEyes = needFourEyes(r);
            String inputStatus = null;
            // Only the exact string "N" turns a level off; "Y", lowercase "n" or any other value
            // counts as on. For example, needAuditSelf=N with needAuditSup=Y gives AUDIT_SELF_ED,
            // both N gives OVER, and needAuditSelf=Y gives REVIEWED whatever needAuditSup is.
            if ("N".equals(needAuditSelf)) {
                // 不启用本级审核流程，判断上级审核流程
                if ("N".equals(needAuditSup)) {
                    inputStatus = "OVER";
                } else {
                    // 设置为本级审核通过，等待上级审核
                    inputStatus = "AUDIT_SELF_ED";
                }
            } else {
                inputStatus = "REVIEWED";
            }
            String usrId = LoginManager.getLogin().getUserId();
            StringBuffer sb = new StringBuffer();
            List<ReportStatus> removeRs = new ArrayList<ReportStatus>();
            List<AuditLog> auditLogs = new LinkedList<AuditLog>();
            for (ReportStatus rs : rsList) {
                // The submitter is read from the stored record, not from the posted body, so the
                // client cannot change who counts as submitter. With four-eyes on, the person who
                // submitted a report cannot pass it. Each report costs one lookup, and only when
                // the flag is Y, because && evaluates left to right.
                if ("Y".equals(needFourEyes) && usrId.equals(reportStatusService.selectByPrimaryKey(rs).getSubmitUser())) {
                    // Skipped ids are appended without a separator; skipping R01 and R02 gives
                    // 'R01''R02' in the reply.
                    sb.append("'" + rs.getReportId() + "'");
                    removeRs.add(rs);
                } else {
                    rs.setInputStatus(inputStatus);
                    rs.setLastWfOper("复核通过");
                    rs.setReviewUser(usrId);

                    //设置自己的复核时间
                    String nowTime = DateUtil.getNowTime();
                    rs.setReviewTime(nowTime);

                    //保存auditlog
                    AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, "复核通过", usrId, nowTime);
                    auditLogs.add(log);
                }
            }
            // Skipped reports are dropped from the posted list so the batch update below writes
            // only the ones that changed; if every report was skipped, an empty list is passed on.
            rsList.removeAll(removeRs);
            // The audit logs are inserted only after the status update returns; an exception in
            // the update means no log is written for that request.
            reportStatusService.updateBatchReportStatus(rsList);
            auditlogservice.insertBatchAuditLog(auditLogs);
            if (StringUtil.isEmpty(sb.toString())) {
                return "本次复核通过成功";
            } else {
                return "报表需要不同的人员复核:" + sb.toString() + ",其余报表复核通过成功";
            }
        } catch (Exception e) {
            logger.error("本次复核通过失败", e);
            // The reply is the cause's text when there is one, otherwise the exception's own text,
            // so a wrapped database error shows its underlying message.
            String errStr = (e.getCause() != null ? e.getCause() : e).toString();
            return errStr;
        }
    }


    /**
     * Review fail for a batch. It follows the same lock, four-eyes and batch order as reviewPass,
     * but every accepted report goes back to INPUT.
     */
    @Deprecated
    @ResponseBody
    @RequestMapping(value = "reviewNotPass.ajax", params = {"f=*.R0104"})
    public Object reviewNotPass(@RequestBody List<ReportStatus> rsList,
                                @RequestParam("needFourEyes") String needFourEyes) {
        try {
            ReportStatus r = rsList.get(0);
            if (taskManagerService.isLockTaskInstance(r.getSsId(), r.getTaskTemplateId(), r.getDataDate())) {
                return "任务已经被锁定，不能操作";
            }
            needFourEyes = needFourEyes(r);
            String usrId = LoginManager.getLogin().getUserId();
            StringBuffer sb = new StringBuffer();
            List<ReportStatus> removeRs = new ArrayList<ReportStatus>();
            List<AuditLog> auditLogs = new LinkedList<AuditLog>();
            for (ReportStatus rs : rsList) {
                if ("Y".equals(needFourEyes) && usrId.equals(reportStatusService.selectByPrimaryKey(rs).getSubmitUser())) {
                    sb.append("'" + rs.getReportId() + "'");
                    removeRs.add(rs);
                } else {
                    // Besides reopening the report for input, the three check statuses (verify,
                    // total verify, warning) are set to NOTRUN, so no earlier check result stays
                    // attached to a returned report.
                    rs.setInputStatus("INPUT");
                    rs.setVerifyStatus("NOTRUN");
                    rs.setTotalVeriftStatus("NOTRUN");
                    rs.setWarningStatus("NOTRUN");

                    rs.setLastWfOper("复核不通过");

                    //设置自己的复核人员和复核时间
                    rs.setReviewUser(usrId);
                    String nowTime = DateUtil.getNowTime();
                    rs.setReviewTime(nowTime);
                    //保存auditlog
                    AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, "复核不通过", usrId, nowTime);
                    auditLogs.add(log);
                }
            }
            rsList.removeAll(removeRs);
            reportStatusService.updateBatchReportStatus(rsList);
            auditlogservice.insertBatchAuditLog(auditLogs);
            if (StringUtil.isEmpty(sb.toString())) {
                return "本次复核不通过成功";
            } else {
                return "报表需要不同的人员复核:" + sb.toString() + ",其余报表复核不通过成功";
            }
        } catch (Exception e) {
            logger.error("本次复核不通过失败", e);
            String errStr = (e.getCause() != null ? e.getCause() : e).toString();
            return errStr;
        }
    }

    /**
     * <p>
     * Description:各级人员本级审核通过
     * </P >
     *
     * @param rsList      报表状态对象
     * @param needAuditSup 是否需要上级审核
     * @return
     */
    @Deprecated
    @ResponseBody
    @RequestMapping(value = "auditSelfPass.ajax", params = {"f=*.R0105"})
    public Object auditSelfPass(@RequestBody List<ReportStatus> rsList,
                                @RequestParam("needFourEyes") String needFourEyes,
                                @RequestParam("needReview") String needReview,
                                @RequestParam("needAuditSelf") String needAuditSelf,
                                @RequestParam("needAuditSup") String needAuditSup) {
        try {
            ReportStatus r = rsList.get(0);
            if (taskManagerService.isLockTaskInstance(r.getSsId(), r.getTaskTemplateId(), r.getDataDate())) {
                return "任务已经被锁定，不能操作";
            }
            needFourEyes = needFourEyes(r);
            String inputStatus = null;
            // Only the exact string "N" skips the superior audit and finishes the report (OVER);
            // any other value, such as "Y", leaves it at AUDIT_SELF_ED for the next level.
            if ("N".equals(needAuditSup)) {
                inputStatus = "OVER";
            } else {
                // 需要上级审核，设置为本级审核通过
                inputStatus = "AUDIT_SELF_ED";
            }
            String usrId = LoginManager.getLogin().getUserId();
            StringBuffer sb = new StringBuffer();
            List<ReportStatus> removeRs = new ArrayList<ReportStatus>();
            List<AuditLog> auditLogs = new LinkedList<AuditLog>();
            for (ReportStatus rs : rsList) {
                // Here four-eyes compares with the stored reviewer rather than the submitter, so
                // whoever reviewed a report cannot also pass its own-level audit.
                if ("Y".equals(needFourEyes) && usrId.equals(reportStatusService.selectByPrimaryKey(rs).getReviewUser())) {
                    sb.append("'" + rs.getReportId() + "'");
                    removeRs.add(rs);
                } else {
                    rs.setInputStatus(inputStatus);
                    rs.setLastWfOper("本级审核通过");
                    rs.setAuditSelfUser(usrId);

                    //设置自己的本级审核时间
                    String nowTime = DateUtil.getNowTime();
                    // One timestamp per report is shared by auditSelfTime and the audit log entry.
                    rs.setAuditSelfTime(nowTime);

                    //保存auditlog
                    AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, "本级审核通过", usrId, nowTime);
                    auditLogs.add(log);
                }
            }
            // The same removal, update and log order as the review handlers; the reply text for
            // skipped reports uses the same wording as the review step.
            rsList.removeAll(removeRs);
            reportStatusService.updateBatchReportStatus(rsList);
            auditlogservice.insertBatchAuditLog(auditLogs);
            if (StringUtil.isEmpty(sb.toString())) {
                return "本次本级审核通过成功";
            } else {
                return "报表需要不同的人员复核:" + sb.toString() + ",其余报表本级审核通过成功";
            }
        } catch (Exception e) {
            logger.error("本次本级审核通过失败", e);
            String errStr = (e.getCause() != null ? e.getCause() : e).toString();
            return errStr;
        }
    }


    /**
     * Own-level audit fail. It keeps the reviewer-based four-eyes rule of auditSelfPass and
     * returns accepted reports to INPUT, as reviewNotPass does.
     */
    @Deprecated
    @ResponseBody
    @RequestMapping(value = "auditSelfNotPass.ajax", params = {"f=*.R0105"})
    public Object auditSelfNotPass(@RequestBody List<ReportStatus> rsList,
                                   @RequestParam("needFourEyes") String needFourEyes) {
        try {
            ReportStatus r = rsList.get(0);
            if (taskManagerService.isLockTaskInstance(r.getSsId(), r.getTaskTemplateId(), r.getDataDate())) {
                return "任务已经被锁定，不能操作";
            }
            needFourEyes = needFourEyes(r);
            String usrId = LoginManager.getLogin().getUserId();
            StringBuffer sb = new StringBuffer();
            List<ReportStatus> removeRs = new ArrayList<ReportStatus>();
            List<AuditLog> auditLogs = new LinkedList<AuditLog>();
            for (ReportStatus rs : rsList) {
                // The stored reviewUser is the one compared, matching auditSelfPass, so the same
                // person is blocked from both outcomes of own-level audit.
                if ("Y".equals(needFourEyes) && usrId.equals(reportStatusService.selectByPrimaryKey(rs).getReviewUser())) {
                    sb.append("'" + rs.getReportId() + "'");
                    removeRs.add(rs);
                } else {
                    rs.setInputStatus("INPUT");
                    rs.setVerifyStatus("NOTRUN");
                    rs.setTotalVeriftStatus("NOTRUN");
                    rs.setWarningStatus("NOTRUN");

                    rs.setLastWfOper("本级审核不通过");

                    //设置自己的本级审核人员和本级审核时间
                    rs.setAuditSelfUser(usrId);
                    String nowTime = DateUtil.getNowTime();
                    rs.setAuditSelfTime(nowTime);
                    //保存auditlog
                    AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, "本级审核不通过", usrId, nowTime);
                    auditLogs.add(log);
                }
            }
            rsList.removeAll(removeRs);
            reportStatusService.updateBatchReportStatus(rsList);
            auditlogservice.insertBatchAuditLog(auditLogs);
            if (StringUtil.isEmpty(sb.toString())) {
                return "本次本级审核不通过成功";
            } else {
                return "报表需要不同的人员复核:" + sb.toString() + ",其余报表本级审核不通过成功";
            }
        } catch (Exception e) {
            logger.error("本次本级审核不通过失败", e);
            String errStr = (e.getCause() != null ? e.getCause() : e).toString();
            return errStr;
        }
    }




    /**
     * Send-back for a batch. It checks only the task lock: there is no four-eyes filter, every
     * posted report is changed, and no reviewer or auditor field is touched.
     */
    @Deprecated
    @ResponseBody
    @RequestMapping(value = "backout.ajax", params = {"f=*.R0107"})
    public Object backoutPass(@RequestBody List<ReportStatus> rsList) {
        try {
            ReportStatus r = rsList.get(0);
            if (taskManagerService.isLockTaskInstance(r.getSsId(), r.getTaskTemplateId(), r.getDataDate())) {
                return "任务已经被锁定，不能操作";
            }
            String usrId = LoginManager.getLogin().getUserId();
            List<AuditLog> auditLogs = new LinkedList<AuditLog>();
            for (ReportStatus rs : rsList) {
                // The same reset as the fail handlers: input reopens and the three check statuses
                // return to NOTRUN.
                rs.setInputStatus("INPUT");

                rs.setVerifyStatus("NOTRUN");
                rs.setTotalVeriftStatus("NOTRUN");
                rs.setWarningStatus("NOTRUN");

                rs.setLastWfOper("审核打回");

                //保存auditlog
                AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, "审核打回", usrId, DateUtil.getNowTime());
                auditLogs.add(log);
            }
            reportStatusService.updateBatchReportStatus(rsList);
            auditlogservice.insertBatchAuditLog(auditLogs);
            return "本次审核打回成功";
        } catch (Exception e) {
            logger.error("本次审核打回失败", e);
            String errStr = (e.getCause() != null ? e.getCause() : e).toString();
            return errStr;
        }

    }


    /**
     * @param ssId        子系统id
     * @param ttId        模板id
     * @param reportBanks 报表与机构，格式为 报表id=机构id
     * @param dataDate    账期
     * @param flowName    流程状态
     * @param notPassInfo 打回原因
     * @return
     */
    @Deprecated
    @ResponseBody
    @RequestMapping(value = "saveNotpassInfo.ajax", params = {"f=*.R0107"})
    public ResultMsg saveNotpassInfo(@RequestParam("ssId") String ssId,
                                     @RequestParam("ttId") String ttId,
                                     @RequestParam("reportBanks") List<String> reportBanks,
                                     @RequestParam("dataDate") String dataDate,
                                     @RequestParam("flowName") String flowName,
                                     @RequestParam("notPassInfo") String notPassInfo
                                     ) {
        // Stores one send-back reason row for each report and bank pair, all sharing the same
        // user, time and reason text, through a single JDBC batch.
        try {
            String usrId = LoginManager.getLogin().getUserId();
            String nowTime = DateUtil.getNowTime();
            List<Object[]> values=new ArrayList<Object[]>();

            for (String reportBank : reportBanks) {
                 // Each element is read as report=bank. For example, "R01=B001" gives REPORT_ID
                 // R01 and BANK_ID B001. An element with no "=" leaves rb with one entry, and
                 // rb[1] throws, so the request ends in the false ResultMsg with nothing inserted.
                 String[] rb= reportBank.split("=");
                 // The array order must match the column list of the insert below: subsystem,
                 // template, bank, date, report, flow name, user, time, reason.
                 values.add(ListUtil.makeList(new String[]{ssId, ttId,rb[1], dataDate,rb[0], flowName, usrId, nowTime, notPassInfo}).toArray());
             }
             String insert="insert into beehive_notpass_log (SS_ID, TEMPLATE_ID,BANK_ID, DATA_DATE,REPORT_ID, FLOW_NAME,NOTPASS_USER,NOTPASS_TIME, NOTPASS_INFO )values (?,?,?,?,?,?,?,?,?)";
             // Every row in values is sent as one batch through the JdbcTemplate from
             // JdbcSupportDAO.
             JdbcSupportDAO.getJdbcTemplate().batchUpdate(insert,values);

            return new ResultMsg(true, "保存审批原因成功");
        } catch (Exception e) {
            logger.error("保存审批原因异常", e);
            return new ResultMsg(false, "保存审批原因异常，请查看日志信息");

        }

    }


    @ResponseBody
    @RequestMapping(value = "saveNotPassAnnex.do", params = {"f=*.R0107"})
    public Object import3Report(@RequestParam("ssId") String ssId,
                                @RequestParam("ttId") String ttId,
                                @RequestParam("reportBanks") List<String> reportBanks,
                                @RequestParam("dataDate") String dataDate,
                                @RequestParam("flowName") String flowName,
                                @RequestParam("notPassInfo") String notPassInfo,
                                @RequestParam("file") MultipartFile file) {
        try {

            return new EasyResult4FormSubmit(true, "保存指标异动文件成功").toJson();
        } catch (Exception e) {
            logger.error("", e);
            return new EasyResult4FormSubmit(false, "保存指标异动文件异常，请查看日志信息").toJson();
        }
    }



    /**
     * <p>Description: [根据子系统、模板、报表、机构、账期，查询打回信息]</p>
     *
     * @param ssId
     * @return java.lang.Object
     */
    @RequestMapping(value = "getNotpassInfos.ajax", params = {"f=*.R0107"})
    @ResponseBody
    public Object getTaskTemplates(@RequestParam("ssId") String ssId,
                                   @RequestParam("ttId") String ttId,
                                   @RequestParam("reportId") String reportId,
                                   @RequestParam("bankId") String bankId,
                                   @RequestParam("dataDate") String dataDate) {
        // The inner join drops log rows whose NOTPASS_USER has no jes_user row. The left join
        // keeps users with no department, giving null department columns. Rows come back newest
        // first by NOTPASS_TIME.
        String querySql = "select l.FLOW_NAME,l.NOTPASS_USER,l.NOTPASS_TIME,l.NOTPASS_INFO,l.FILE_NAME,u.USER_CNAME,d.DEPART_NAME,d.DEPART_ID  " +
                "from beehive_notpass_log l inner join jes_user u ON  l.NOTPASS_USER=u.USER_ID " +
                "left join jes_department d on u.DEPART_ID=d.DEPART_ID " +
                "where l.SS_ID=? and l.TEMPLATE_ID=? and l.REPORT_ID=? and l.BANK_ID=? and l.DATA_DATE=? order by l.NOTPASS_TIME DESC";
        // All five filters are bound as positional parameters in the order of the where clause.
        // Each row comes back as a column-to-value map that @ResponseBody serialises as it stands.
        return JdbcSupportDAO.getJdbcTemplate().queryForList(querySql,new Object[]{ssId,ttId,reportId,bankId,dataDate});

    }
}
