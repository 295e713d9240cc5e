/*
 * Serves the report data-fill, report query and audit query screens. Page handlers fill one
 * parameter map and merge classpath script templates from it, and AJAX handlers return task
 * instances, institution trees, report status lists and data-history rows. Submitting writes the
 * new report statuses in one batch and then the matching audit logs. Export streams either one
 * workbook or a zip whose entries are named report#date#bank, report#date or bank#date; zip import
 * parses the same names, checks each sheet, saves changed data and writes every outcome to the
 * online log under a thread id. Attributes on the current login carry values around each Excel
 * conversion, and JesConfig keys prefixed with the subsystem id switch features per subsystem.
 */
package jes.ioc.web.c.beehive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import jes.beehive.entity.FillMemoFlag;
import jes.beehive.entity.FillMemoList;
import jes.beehive.entity.FillMemoListKey;
import jes.beehive.entity.ImportReportByNameCheck;
import jes.beehive.entity.Operate;
import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.entity.TaskInstanceKey;
import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.DataTraceTreeNodeMode;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.tools.HtmlUtils;
import jes.beehive.tools.ImportCellHandler;
import jes.beehive.tools.ReportAuditLogUtil;
import jes.exception.JesRuntimeException;
import jes.ioc.dao.beehive.DataHistoryMapper;
import jes.ioc.dao.beehive.TaskTemplateMapper;
import jes.ioc.s.beehive.FillMemoService;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.AuditLog;
import jes.pub.entity.Inst;
import jes.pub.model.ButtonModel;
import jes.pub.model.CheckedTreeNodeModel;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ReportStatusTreeNodeMode;
import jes.pub.model.ResultMsg;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.SysSpringJdbcDAO;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.ButtonService;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.tools.EasyMap;
import jes.tools.ParentChild;
import jes.tools.zip.input.InputZipEntry;
import jes.tools.zip.input.ZipInputStream;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream4POI;
import jes.utils.ChineseUtil;
import jes.utils.DateUtil;
import jes.utils.IOUtil;
import jes.utils.InputStreamUtil;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.SafeUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 报表填报控制器
 */
@Controller
public class DataFillController {
    private static final Logger logger = Logger.getLogger(DataFillController.class);

    /**
     * Every field is either an injected service or mapper or a static constant, so the controller
     * holds no per-request state. Request data reaches the services only through method parameters
     * and the attributes of the current login.
     */
    @Autowired
    private ReportStatusService reportStatusService;
    @Autowired
    private ReportService reportService;
    @Autowired
    private ReportOperateService reportOperateService;
    @Autowired
    private TaskTemplateMapper taskTemplateMapper;

    @Autowired
    private TaskManagerService taskManagerService;
    @Autowired
    private InstMapper instMapper;
    @Autowired
    private SysSpringJdbcDAO sysSpringJdbcDAO;

    @Autowired
    private AuditLogService auditlogservice;

    @Autowired
    private DataHistoryMapper dataHistoryMapper;

    @Autowired
    private ButtonService buttonService;

    @Autowired
    private AuthorityService authorityService;

    @Autowired
    private FillMemoService fillMemoService;

    @Autowired
    private OnlineLogService onlineLogService;

    // 报表编辑模块的国际化消息前缀
    private final static String messageClassKey = "beehive.src.jes.ioc.web.c.beehive.ReportOperateController.";

    // 报表填报模块的国际化消息前缀
    private final static String msgKey = "beehive.src.jes.ioc.web.c.beehive.DataFillController.";

    /**
     * 报表填报传统列表页面。
     * 
     * @param model
     * @param ssId
     * @return
     */
    @RequestMapping(value = "dataFillList.do", params = "f=*.R0103")
    public String dataFillList(ModelMap model, @RequestParam("ssId") String ssId, HttpServletResponse response,
            HttpServletRequest request,
            @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
            @RequestParam(value = "reportId", required = false) String reportId,
            @RequestParam(value = "reportStatus", required = false) String reportStatus,
            @RequestParam(value = "dataDate", required = false) String dataDate,
            @RequestParam(value = "inputStatus", required = false) String inputStatus) {
        // Fills one parameter map, merges several script fragments from it, and finally merges
        // list.js into the model's "content" for the "nojspHighcarts" view. The optional filters
        // are put only when they are non-empty, so the templates see a missing key rather than an
        // empty string.
        Map<String, Object> hm = new HashMap<String, Object>();

        hm.put("ssId", ssId);
        hm.put("inputStatus", inputStatus);
        hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());

        hm.put("loginBankId", LoginManager.getLogin().getInstId());
        if (StringUtil.isNotEmpty(taskTemplateId))
            hm.put("taskTemplateId", taskTemplateId);
        if (StringUtil.isNotEmpty(reportId))
            hm.put("reportId", reportId);
        if (StringUtil.isNotEmpty(reportStatus))
            hm.put("reportStatus", reportStatus);

        if (StringUtil.isNotEmpty(dataDate))
            hm.put("dataDate", dataDate);

        List<Operate> operateList = reportOperateService.getOperateList(false);

        // 另起一份操作集合供填报使用
        List<Operate> operateList2 = new ArrayList<Operate>();

        for (Operate operate : operateList)
            operateList2.add(operate);

        hm.put("operateList", operateList2);

        // 当前登录用户部门ID
        hm.put("deptId", LoginManager.getLogin().getUser().getDepartId());

        // Calls the four-argument overload with selectType INPUT and today as the end date.
        // Because the end date is not blank, that overload adds taskEndDate and a taskStartDate
        // from getTaskQueryStartDate, so the combo starts limited to the configured window. The
        // result is serialized to JSON text for the template.
        hm.put("taskInatances", StringUtil.jsonFromObject(getTaskInatances(ssId, "INPUT", DateUtil.getToday(), null)));
        hm.put("selectType", "INPUT");
        hm.put("detailedDataExportFlag", JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N"));
        // Each merge sees only the keys already in the map. So taskCombo.js gets taskInatances and
        // selectType, and the later fragments, ending with list.js, also see the fragments merged
        // before them. Moving a put below a merge hides that value from that fragment.
        hm.put("taskCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/taskCombo.js", hm));

        hm.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/bankTree.js", hm));
        // The key repeats the subsystem id. For an ssId of S1 the lookup is
        // "S1.S1_FLOW_FILE_UPLOAD", with "N" when it is not configured.
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));

        hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));

        // Only when department workflow is switched on does the page receive the subsystem's
        // departments. Otherwise the subsystemDepts key stays absent.
        String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N");
        hm.put("deptWorkFlowFlag", deptWorkFlowFlag);
        if (StringUtil.isY(deptWorkFlowFlag))
            hm.put("subsystemDepts", authorityService.getDepartmentBySSID(ssId));

        // The configured value is a long cast to int. The special value -1 is the one that
        // getTaskInatances and getTaskQueryStartDate handle separately; here it only tells the
        // page to hide the task end-date field.
        if (-1 == (int) JesConfig.getConfigValue(ssId + ".TASK_QUERY_INTERVAL_DAYS", 90L)) {
            hm.put("hiddenEndTaskDate", true);
        } else {
            hm.put("hiddenEndTaskDate", false);
        }


        String disableWorkFlow = JesConfig.getConfigValue(ssId + ".DISABLE_WORKFLOW", "N");
        hm.put("disableWorkFlow", disableWorkFlow);

        // With workflow disabled the page gets an empty JSON array, so no input-status choices are
        // offered. Otherwise the statuses come from the service for this subsystem, with the flag
        // true.
        if (StringUtil.isY(disableWorkFlow)) {
            hm.put("inputStatusList", StringUtil.jsonFromObject(new ArrayList<Map<String, String>>()));
        } else {
            hm.put("inputStatusList",
                    StringUtil.jsonFromObject(reportStatusService.getInputStatusBySsId(ssId, true)));
        }
        hm.put("cancelSubmitTimeLimit", JesConfig.getConfigValue(ssId + ".CANCEL_SUBMIT_TIME_LIMIT", "N"));

        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/list.js", hm));
        return "nojspHighcarts";
    }

    /**
     * 获取子系统的任务实例列表
     * 
     * @param ssId
     *            - 子系统Id
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getTaskInstances.ajax", params = "f=*.R0103")
    public List<Map<String, String>> getTaskInatances(@RequestParam("ssId") String ssId) {
        // Returns the service's instance list for the subsystem with no selection type or date
        // range applied.
        List<Map<String, String>> taskInstances = reportStatusService.getTaskInstanceList(ssId);
        return taskInstances;
    }

    /**
     * 按查询类型和任务日期范围获取任务实例列表
     * 
     * @param ssId
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getTaskInstanceListBySelectType.ajax", params = "f=*.R0103")
    public List<Map<String, String>> getTaskInatances(@RequestParam("ssId") String ssId,
            @RequestParam("selectType") String selectType,
            @RequestParam(value = "taskEndDate", required = false, defaultValue = "") String taskEndDate,
            @RequestParam(value = "taskStatus", required = false, defaultValue = "") String taskStatus) {

        // Builds the query map for the service. A null selectType becomes taskStatus ALL;
        // otherwise selectType is passed through. The date keys are added only for a non-blank end
        // date. Trace: ("S1", null, "", "QUERY") gives ssId and taskStatus ALL, skips the date
        // keys, then replaces ALL with QUERY.
        Map<String, String> eMap = new HashMap<String, String>();
        eMap.put("ssId", ssId);
        if (selectType == null) {
            eMap.put("taskStatus", "ALL");
        } else {
            eMap.put("selectType", selectType);
        }

        if (StringUtils.isNotBlank(taskEndDate)) {
            // The interval config is read here only to detect -1. In that case the end date sent
            // by the caller is ignored and replaced by an offset of -10900 days from today. The
            // start date is then derived from whichever end date is kept.
            int taskQueryIntervalDays = (int) JesConfig.getConfigValue(ssId + ".TASK_QUERY_INTERVAL_DAYS", 90L);
            if (-1 == taskQueryIntervalDays) {
                taskEndDate = DateUtil.getOffsetDay(-10900, DateUtil.getToday());
            }
            eMap.put("taskEndDate", taskEndDate);
            eMap.put("taskStartDate", getTaskQueryStartDate(ssId, taskEndDate));
        }

        // Only the exact value QUERY is taken from taskStatus. It replaces the ALL put for a null
        // selectType, or is added next to selectType; every other taskStatus value is dropped.
        if (StringUtils.isNotBlank(taskStatus) && "QUERY".equals(taskStatus)) {
            eMap.put("taskStatus", "QUERY");
        }


        List<Map<String, String>> taskInstances = reportStatusService.getTaskInstanceListBySelectType(eMap);
        return taskInstances;
    }

    /**
     * 按查询类型获取任务实例列表，不限任务日期
     * 
     * @param ssId
     * @return
     */
    public List<Map<String, String>> getTaskInatances(String ssId, String selectType) {
        // Passes null for the end date and the status, so the query map carries only ssId and
        // either selectType or ALL, with no date window.
        return getTaskInatances(ssId, selectType, null, null);
    }

    /**
     * 下载自定义附加信息文件
     * 
     * @param response http响应对象
     * @param ssId 子系统号
     * @param fileKey 文件Key
     * @throws IOException
     */
    @RequestMapping(value = "downloadFile.ajax", params = "f=*.R0103")
    @ResponseBody
    public void downloadFile(HttpServletResponse response, @RequestParam("ssId") String ssId,
            @RequestParam("fileKey") String fileKey) throws IOException {
        // The DAO writes the file into the response itself. Failures are only logged, so the
        // client receives whatever the DAO had written before the exception.
        try {
            sysSpringJdbcDAO.downloadFileToZip(ssId, fileKey, response);
        } catch (Exception e) {
            logger.error("downloadFile(HttpServletResponse, String, String, String)", e);
        }
    }

    /**
     * 根据任务实例获取下级机构，用于生成机构树
     */
    @ResponseBody
    @RequestMapping(value = "getBanksByTaskInstance.ajax", params = "f=*.R0103")
    public TreeModel getBanksByTaskInstance(@RequestParam Map<String, String> map) {
        // Builds the institution tree for a task instance. A first pass collects every institution
        // id in the task. A second pass creates one node per institution and picks its parent
        // either from the cached institution hierarchy or from the task's summary pairs, keeping
        // only parents that are themselves in the task.
        String ssId = map.get("ssId");
        // Stores the chosen instance on the login as "ssId|taskTemplateId|dataDate", for example
        // "S1|T1|20120629", so the last selection can be read back from the login later.
        LoginManager.getLogin().setAttribute("LAST_SELECTED_INSTANCE",
                ssId + "|" + map.get("taskTemplateId") + "|" + map.get("dataDate"));
        List<ParentChild<String, String>> insts = null;
        // A blank queryText loads all institutions of the instance. Otherwise the "like" variant
        // filters them by the text, and the tree is built from that filtered set.
        if (StringUtil.isBlank(map.get("queryText"))) {
            insts = taskManagerService.getTaskInstceBanks(taskTemplateMapper, map);
        } else {
            insts = taskManagerService.getTaskInstceBanksLike(taskTemplateMapper, map);
        }

        TreeModel result = new TreeModel();

        // 缓存的机构
        Map<String, Inst> bankMap = Login.getCachedBank(instMapper);

        // 任务中的机构id集合
        HashSet<String> theSs = new HashSet<String>();
        // The id set is complete before any node is built, so the parent tests below work whatever
        // order the service returns the pairs in.
        for (ParentChild<String, String> inst : insts) {
            theSs.add(inst.getChild());
        }

        for (ParentChild<String, String> inst : insts) {
            String parentId = null;
            String instId = inst.getChild();
            // The institution hierarchy is used when DATAFILL_USE_INST_TREE is Y or no
            // summaryTypeId was sent. In that case the parent comes from the cached institution
            // and is null when the institution is not cached. Otherwise the pair's own parent from
            // the summary tree is used.
            if (StringUtil.isY(JesConfig.getConfigValue(ssId + ".DATAFILL_USE_INST_TREE", "N"))
                    || StringUtil.isEmpty(map.get("summaryTypeId"))) {// 使用机构树显示机构列表
                Inst selfInst = bankMap.get(instId);
                parentId = selfInst == null ? null : selfInst.getParentInstId();
            } else {// 使用任务汇总树显示机构列表
                parentId = inst.getParent();
            }

            TreeNodeModel node = null;
            // Only the exact string "false" in the checked parameter produces checkbox nodes; any
            // other value or a missing one gives plain nodes.
            if ("false".equals(map.get("checked"))) {
                node = new CheckedTreeNodeModel();
            } else {
                node = new TreeNodeModel();
            }
            // Only nodes with no parent at this point are asked whether they are a root for the
            // summary type. The boolean is stored as the text "true" or "false" in the node's
            // other field.
            if (null == parentId) {
                node.setOther(taskManagerService.isRootInst(instId, map.get("summaryTypeId")) + "");
            }
            node.setId(instId);
            // 机构不存在时以机构号作为名称
            String instSmpName;
            // A missing cached institution makes the getter throw, and the catch logs it and falls
            // back to the id. For example, id 98 with no cache entry is shown as "98[98]".
            try {
                instSmpName = bankMap.get(instId).getInstSmpName();
            } catch (Exception e) {
                logger.error("机构【" + instId + "】不存在。", e);
                instSmpName = instId;
            }
            node.setText(instSmpName + "[" + instId + "]");


            node.setIconCls("star-full-icon");
            // Y or N tells the page whether to show the SUM column for this institution, as
            // decided by reportService.isVisibleTotal.
            node.setOther1(reportService.isVisibleTotal(ssId, instId) ? "Y" : "N");// 前台据此判断是否显示SUM列
            // Above JES_ASYN_THRESHOLD institutions (default 300) the tree is loaded level by
            // level. The request must carry a node parameter. For "root" only pairs with a null
            // summary parent are kept; for node 98 only pairs whose parent is 98 are kept. The
            // parent found above is discarded here.
            if (insts.size() > JesConfig.getConfigValue("JES_ASYN_THRESHOLD", 300L)) {
                // 异步加载：只返回当前展开节点的直接下级，展开根节点时返回无父节点的机构
                if ((!"root".equals(map.get("node")) || inst.getParent() != null)
                        && !map.get("node").equals(inst.getParent())) {
                    continue;
                }
                // Each node fetched in this mode is added at the top of the returned level and
                // marked non-leaf, so the client asks for its children when it is expanded.
                parentId = null;
                node.setLeaf(false);
            } else {
                if (StringUtil.isY(JesConfig.getConfigValue(ssId + ".DATAFILL_USE_INST_TREE", "N"))
                        || StringUtil.isEmpty(map.get("summaryTypeId"))) {// 按照机构树向上查找在任务中的父节点
                    // Climbs the cached hierarchy until it reaches an ancestor that is in the
                    // task, an empty id or "root" in any case. Example: the task holds A and C,
                    // and C's parent B is outside the task while B's parent is A, so C is attached
                    // under A. A missing cache entry throws, is logged, and ends the walk with
                    // null.
                    while (!theSs.contains(parentId) && !StringUtil.isEmpty(parentId)
                            && !"root".equalsIgnoreCase(parentId)) {
                        try {
                            parentId = bankMap.get(parentId).getParentInstId();
                        } catch (Exception e) {
                            logger.error("机构【" + parentId + "】不存在。", e);
                            parentId = null;
                        }
                    }
                }
                // 父节点不在任务机构中时作为根节点
                if (!theSs.contains(parentId)) {
                    parentId = null;
                }
            }
            result.addNode(node, parentId);
        }

        return result;
    }

    /**
     * 获取下级机构的报表状态，用于生成机构树
     */
    @ResponseBody
    @RequestMapping(value = "getSubBanksOfReportStatus.ajax", params = "f=*.R0103")
    public TreeModel getSubBanksOfReportStatus(@RequestParam Map<String, String> map) {
        // Each institution row becomes a top-level node named "id name" through
        // StringUtil.idNameText, falling back to the id when the institution is not cached. The
        // input and verify status codes are translated through the service's static lookup maps.
        List<Map<String, String>> subBanksRsList = taskManagerService.getSubBanksOfReportStatus(map);
        // 缓存的机构
        Map<String, Inst> bankMap = Login.getCachedBank(instMapper);

        TreeModel result = new TreeModel();

        for (Map<String, String> subBanksRs : subBanksRsList) {
            ReportStatusTreeNodeMode node = new ReportStatusTreeNodeMode();
            String bankId = subBanksRs.get("BANK_ID");
            node.setId(bankId);
            Inst bankInst = bankMap.get(bankId);
            node.setText(StringUtil.idNameText(bankId, bankInst == null ? bankId : bankInst.getInstName()));
            node.setIconCls("star-full-icon");
            node.setInputStatus(ReportStatusService.statusContext.get(subBanksRs.get("INPUT_STATUS")));
            node.setVerifyStatus(ReportStatusService.verifyStatusContext.get(subBanksRs.get("VERIFY_STATUS")));
            // Marked non-leaf so the client can still expand each institution and request its
            // detail.
            node.setLeaf(false);

            result.addNode(node, null);
        }
        return result;
    }

    /**
     * 列出任务实例下某机构的报表状态
     */
    @ResponseBody
    @RequestMapping(value = "listReportsByTaskIntanceBank.ajax", params = "f=*.R0103")
    public List<ReportStatus> listReportsByTaskIntance(@RequestParam Map<String, String> map) {
        // The current user id is added to the query map before either service call. An empty
        // inputStatus lists every report of the instance and bank; any value switches to the query
        // that applies the user's rights. Both results then pass through reportAuthority for the
        // subsystem and user.
        List<ReportStatus> reports = new ArrayList<ReportStatus>();

        map.put("userId", LoginManager.getUserId());
        if (StringUtil.isEmpty(map.get("inputStatus"))) {
            reports = reportStatusService.listReportsByTaskIntanceBank(map);
        } else {
            reports = reportStatusService.listReportsByTaskIntanceBankWithRight(map);
        }
        reportStatusService.reportAuthority(reports, map.get("ssId"), LoginManager.getUserId());

        return reports;
    }

    /**
     * 查询报表的填报状态
     */
    @ResponseBody
    @RequestMapping(value = "selectReportOfStatus.ajax", params = "f=*.R0103")
    public String selectReportOfStatus(@RequestBody ReportStatusKey record) {

        // Returns the input status text stored for the posted key as it is, with no translation.
        String status = reportStatusService.selectReportOfStatus(record);
        return status;

    }

    /**
     * 分页列出任务实例的报表状态
     */
    @ResponseBody
    @RequestMapping(value = "listReportsByTaskIntance.ajax", params = "f=*.R0103")
    public HashMap<String, Object> listReportsByTaskIntances(@RequestParam("start") int start,
            @RequestParam("limit") int limit, @RequestParam Map<String, String> map) {

        // Spring binds every request parameter into the map, so start and limit are in it as well.
        // The page rows and the total count are produced by two separate service calls on the same
        // map.
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        List<ReportStatus> reports = reportStatusService.listReportsByTaskIntance(start, limit, map);
        returnMap.put("reports", reports);
        returnMap.put("total", reportStatusService.pageCountFind(map));
        return returnMap;
    }

    /**
     * 提交前检查下级机构是否有未完成审核流程的报表
     */
    @ResponseBody
    @RequestMapping(value = "needSubmitCheck.ajax", params = "f=*.R0103")
    public Object needSubmitCheck(@RequestParam Map<String, String> map) {

        try {

            // An empty bankIds is replaced by the literal text "null" before the count query, so
            // the query always receives some value.
            if (StringUtil.isEmpty(map.get("bankIds"))) {
                map.put("bankIds", "null");
            }
            // Returns the text "Y" when no reports of the listed institutions are still in review.
            // Otherwise it returns the localized warning text, so the caller has to compare
            // against "Y" rather than test for success.
            int notOvers = reportStatusService.listNotOverReportsCountOfBanks(map);
            if (notOvers == 0)
                return "Y";
            return MessagesSupport.getMessage(msgKey + "xjwwcsh", null, "下级有未完成审核流程的报表", null);

        } catch (Exception e) {
            logger.error("提交检查失败", e);
            // The cause's text is preferred over the exception's own text, and that text becomes
            // the response body.
            String errStr = e.getCause() != null ? e.getCause().toString() : e.toString();
            return errStr;
        }


    }

    /**
     * 批量更新报表状态，用于提交前设置提交的用户部门
     * 
     * @param rsList
     */
    @ResponseBody
    @RequestMapping(value = "addReportStatusDept.ajax", method = RequestMethod.POST, params = "f=*.R0103")
    public Object addReportStatusDept(@RequestBody List<ReportStatus> rsList) {
        try {
            // Writes every posted status record in one batch and then returns a localized
            // confirmation. On failure it returns the exception cause's text instead.
            reportStatusService.updateBatchReportStatus(rsList);
            return MessagesSupport.getMessage(msgKey + "tjtjyhbm", null, "添加提交用户部门", null);
        } catch (Exception e) {

            logger.error("添加提交用户部门", e);
            String errStr = e.getCause() != null ? e.getCause().toString() : e.toString();
            return errStr;
        }
    }

    @ResponseBody
    @RequestMapping(value = "submit.ajax", method = RequestMethod.POST, params = "f=*.R0103")
    public ResultMsg submitReport(@RequestBody List<ReportStatus> rsList,
            @RequestParam("needReview") String needReview, @RequestParam("needAuditSelf") String needAuditSelf,
            @RequestParam("needAuditSup") String needAuditSup) {
        try {
            // Only the first record's ssId, task template and data date are checked for a lock, so
            // the batch is expected to come from one task instance. An empty list throws here and
            // ends in the failure message.
            ReportStatus r = rsList.get(0);
            if (taskManagerService.isLockTaskInstance(r.getSsId(), r.getTaskTemplateId(), r.getDataDate())) {
                return new ResultMsg(false, MessagesSupport.getMessage(msgKey + "rwybsd", null, "任务已经被锁定，不能操作", null));
            }

            // The one target input status for the whole batch is derived from the three review and
            // audit flags sent with the request.
            String inputStatus = reportStatusService.getSubmitReportInputStatus(needReview, needAuditSelf, needAuditSup);

            String usrId = LoginManager.getLogin().getUserId();


            List<AuditLog> auditLogs = new LinkedList<AuditLog>();
            for (ReportStatus rs : rsList) {
                // The time is read again for each record, so records in a large batch can carry
                // slightly different submit times. Each record's audit log uses the same time as
                // that record.
                String time = DateUtil.getNowTime();

                rs.setInputStatus(inputStatus);
                rs.setSubmitUser(usrId);
                rs.setSubmitTime(time);

                // One audit log per report, built from the record after its status, user and time
                // are set.
                AuditLog log = ReportAuditLogUtil.addAuditLogs(rs,
                        MessagesSupport.getLoggerMessage(msgKey + "tjbb", null), usrId,
                        time);
                auditLogs.add(log);
            }

            // All statuses are updated in one batch before the audit logs are inserted in one
            // batch. An exception in either step lands in the catch and returns the failure
            // result.
            reportStatusService.updateBatchReportStatus(rsList);
            auditlogservice.insertBatchAuditLog(auditLogs);
            return new ResultMsg(true, MessagesSupport.getMessage(msgKey + "bctjcg", null, "本次提交成功", null));
        } catch (Exception e) {
            logger.error("本次提交失败", e);
            return new ResultMsg(false, MessagesSupport.getMessage(msgKey + "bctjyc", null, "本次提交异常,请查看日志信息", null));
        }
    }

    /**
     * 单个报表、单个机构的数据导出。
     * 
     * @param ssId 子系统号 reportId 报表号 dataDate 数据日期 bankId 机构编号
     * 
     */
    @RequestMapping(value = "exportReport.do", params = "f=*.R0103")
    public String exportReport(ModelMap model, HttpServletRequest request, HttpServletResponse response,
            @RequestParam("ssId") String ssId, @RequestParam("reportId") String reportId,
            @RequestParam("dataDate") String dataDate, @RequestParam("bankId") String bankId) {
        // Wraps the single report and bank ids as one-element JSON arrays, for example ["G01"] and
        // ["98"], with mode both. Because both lists have one item, export3Report takes its
        // single-workbook path.
        return export3Report(model, request, response, ssId, "", "[\"" + reportId + "\"]", dataDate,
                "[\"" + bankId + "\"]", "both");
    }

    /**
     * 报表的数据导出。一个报表一个机构时导出excel，否则导出zip，文件名 taskTemplateId#dataDate.zip
     * 
     * @param ssId 子系统号 taskTemplateId 任务号 reportId 报表号的数组形式 dataDate 数据日期 bankId 机构编号的数组
     *        exportType both每个报表每个机构一个文件；report每个报表一个文件；inst每个机构一个文件
     * 
     */
    @RequestMapping(value = "export3Report.do", params = "f=*.R0103")
    public String export3Report(ModelMap model, HttpServletRequest request, HttpServletResponse response,
            @RequestParam("ssId") String ssId,
            @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
            @RequestParam("reportId") String reportIds, @RequestParam("dataDate") String dataDate,
            @RequestParam("bankId") String bankIds,
            @RequestParam(value = "exportType", defaultValue = "both") String exportType) {
        // Only both, report and inst are accepted. Any other mode returns the download error page
        // before anything is written to the response.
        if (!ListUtil.makeList(new String[] {"both", "report", "inst"}).contains(exportType)) {
            return ServletUtil.result4Download(model,
                    MessagesSupport.getMessage(msgKey + "dcfsbcz", null, "导出方式不存在", null));
        }

        // Both parameters are JSON arrays of ids.
        List<String> reportL = StringUtil.listFromjson(reportIds);
        List<String> bankL = StringUtil.listFromjson(bankIds);
        ZipOutputStream4POI zo = null;
        try {
            Login.getCachedBank(instMapper);

            // One report and one institution give a bare workbook whatever the mode. Any other
            // combination produces a zip.
            if (reportL.size() == 1 && bankL.size() == 1) {

                // 一个报表一个机构导出，文件名：报表号#日期#机构号
                Workbook wk = reportService.reportDataToExcel(ssId, reportL.get(0), dataDate, bankL.get(0));
                // The name is report#date#bank plus the workbook's own file type, for example
                // G01#20120629#98.xlsx. This is the same pattern that import3Report parses in mode
                // both.
                ServletUtil.setExportName(request, response,
                        reportL.get(0) + "#" + dataDate + "#" + bankL.get(0) + "."
                                + Poi4ExcelUtil.getWorkbookFileType(wk));
                wk.write(response.getOutputStream());

            } else {

                // 多个报表或多个机构，文件名：taskTemplateId#dataDate.zip
                ServletUtil.setExportName(request, response, taskTemplateId + "#" + dataDate + ".zip");
                // Entries are written straight into the response stream, so nothing is buffered
                // and a failure part-way leaves a partial download.
                zo = new ZipOutputStream4POI(response.getOutputStream());

                // 每个报表每个机构一个文件。文件名：报表号#日期#机构号.xls。例：REPORT#20120629#98.xlsx
                if ("both".equals(exportType)) {

                    for (String reportId : reportL) {
                        for (String bankId : bankL) {

                            Workbook wk = reportService.reportDataToExcel(ssId, reportId, dataDate, bankId);
                            // GBK is set before every entry so that entry names containing Chinese
                            // are encoded in GBK.
                            zo.setEncoding("GBK");// 设置文件名编码
                            zo.putNextEntry(
                                    new ZipEntry(reportId + "#" + dataDate + "#" + bankId + "."
                                            + Poi4ExcelUtil.getWorkbookFileType(wk)));
                            // Writes the workbook as the current entry's content. The next
                            // putNextEntry then starts a new entry.
                            wk.write(zo);
                        }
                    }

                } else if ("report".equals(exportType)) {// 每个报表一个文件。文件名：报表号#日期.xls。例：REPORT#20120629.xlsx

                    for (String reportId : reportL) {
                        // In mode report each report gets one workbook covering all the listed
                        // institutions, named report#date. On import in this mode each sheet name
                        // is read as an institution id.
                        Workbook wk = reportService.reportDataToExcel(ssId, reportId, dataDate, bankL);
                        zo.setEncoding("GBK");
                        zo.putNextEntry(
                                new ZipEntry(reportId + "#" + dataDate + "." + Poi4ExcelUtil.getWorkbookFileType(wk)));
                        wk.write(zo);
                    }

                } else { // 每个机构一个文件。文件名：机构号#日期.xls。例：98#20120629.xlsx

                    for (String bankId : bankL) {
                        // In mode inst each institution gets one workbook covering all the listed
                        // reports, named bank#date. On import in this mode each sheet name is read
                        // as a report id.
                        Workbook wk = reportService.reportDataToExcel(ssId, reportL, dataDate, bankId);
                        zo.setEncoding("GBK");
                        zo.putNextEntry(
                                new ZipEntry(bankId + "#" + dataDate + "." + Poi4ExcelUtil.getWorkbookFileType(wk)));
                        wk.write(zo);
                    }
                }
            }

            // Returns no view name because the file has already been streamed into the response.
            return null;
        } catch (Exception e) {
            logger.error("导出报表失败!", e);
            return ServletUtil.result4Download(model,
                    MessagesSupport.getMessage(msgKey + "scwjsb", null, "生成文件失败,请查看日志信息", null));
        } finally {
            // A flush failure is ignored so that closeStream still runs. Any later failure,
            // including flushBuffer, is only logged as a warning.
            try {
                if (zo != null) {
                    try {
                        zo.flush();
                    } catch (Exception e) {

                    }
                    zo.closeStream();
                }
                response.flushBuffer();
            } catch (Exception e) {
                logger.warn(e);
            }
        }

    }

    /**
     * 报表的数据导入（zip包）。 支持多个变长表<br>
     * 按报表名称导入时，bankId 为导入的机构
     * 
     * @param file 文件
     * @param ssId 子系统号
     * @param taskDate 数据日期
     * @param taskTemplateId 任务号
     * @param exportType 导出方式
     * @param threadId 日志线程号
     * @param taskBankId 机构编号
     * @return
     */
    @SuppressWarnings("unchecked")
    @ResponseBody
    @RequestMapping(value = "import3Report.do", params = "f=*.R0103")
    public Object import3Report(@RequestParam("file") MultipartFile file, @RequestParam("ssId") String ssId,
            @RequestParam("dataDate") String taskDate, @RequestParam("taskTemplateId") String taskTemplateId,
            @RequestParam(value = "exportType", defaultValue = "both") String exportType,
            @RequestParam(value = "threadId", required = false) String threadId, HttpServletResponse response,
            @RequestParam(value = "bankId", required = false) String taskBankId)
    {

        // Imports a zip of workbooks into one task instance. Each entry is mapped to report, date
        // and institution either by matching the Excel report name or by parsing the entry name
        // for the mode. Each sheet is checked for date, task report, institution rights and INPUT
        // status before it is converted and saved. Outcomes go only to the online log, and the
        // final finish flag is written even after a failure.
        ZipInputStream zip = null;

        // The client may pass its own thread id so it can follow the online log while the import
        // runs. Without one a new UUID is used.
        if (StringUtil.isBlank(threadId)) {
            threadId = StringUtil.getUUID();
        }

        String userId = LoginManager.getUserId();

        String userDeptId = LoginManager.getLogin().getUser().getDepartId();

        // 开始导入......
        onlineLogService.info(threadId,
                MessagesSupport.getMessage(msgKey + "ksdr", null, "开始导入......", null), userId);

        // An unknown mode is only logged here. Such entries are then parsed with the bank#date
        // rule of the last branch below.
        if (!ListUtil.makeList(new String[] {"both", "report", "inst"}).contains(exportType)) {
            onlineLogService.info(threadId,
                    MessagesSupport.getMessage(msgKey + "dcfsbcz", null, "导出方式不存在", null), userId);
        }

        try {
            // 导入报表时是否校验用户是否填报了
            Boolean manualFlag = "Y".equals(JesConfig.getConfigValue(ssId + ".MANUAL_FLAG", "N"));
            // 是否根据报表名称导入，仅对于单独的excel，并且导入对象是单独报表和单独机构
            Boolean importWithReportNameFlag = StringUtil
                    .isY(JesConfig.getConfigValue(ssId + ".IMPORT_WITH_REPORT_NAME", "N"))
                    && "both".equals(exportType) && StringUtils.isNotBlank(taskBankId);
            // The task's institution ids and the user's authorized institutions are loaded once
            // before the loop. An institution must be in both sets for any of its sheets to be
            // imported.
            Map<String, String> queryMap = MapUtil.mapAnything(new Object[] {"ssId", ssId, "taskTemplateId",
                    taskTemplateId, "dataDate", taskDate});
            List<String> instanceBankids = taskManagerService.queryCheckBankIdsByTaskTemp(queryMap);
            Set<String> authInsts = LoginManager.getLogin().getInstAuthority(authorityService, ssId);
            // 当前任务下所有需要导入的报表
            List<String> reportIds = taskManagerService.getInstanceReportIds(new TaskInstanceKey(ssId, taskTemplateId,
                    taskDate));

            // Opened before the name map is built, so an exception in that step still reaches the
            // finally block that closes it.
            zip = new ZipInputStream(file.getInputStream());
            Set<String> zipConcatReports = new HashSet<String>(); // 记录处理完成的报表
            // Starts as an empty map and is filled only in name mode, where it maps each
            // template's Excel report name to its check object.
            Map<String, ImportReportByNameCheck> taskReportNameToReportNameCheckMap = new HashMap<String, ImportReportByNameCheck>();
            if (importWithReportNameFlag) {
                taskReportNameToReportNameCheckMap = getReportNameToReportNameCheckMap(reportIds, taskDate, ssId);
            }
            InputZipEntry nextEntry;
            // getNextEntry returns null after the last entry, which ends the loop.
            while ((nextEntry = zip.getNextEntry()) != null) {
                // 根据压缩包内文件的命名区分导入前的操作
                String name = nextEntry.getName();
                // Entry names are split on "#". For example "G01#20120629#98.xlsx" gives three
                // parts, and "G01#20120629.xls" gives two.
                String[] splitName = name.split("#");
                String reportId = null;
                String dataDate = null;
                String bankId = null;
                // Only the current entry's bytes are read, and the workbook is parsed from that
                // in-memory copy. The zip stream stays in place for the next getNextEntry.
                byte[] b = InputStreamUtil.inputStreamTOByte(zip);
                Workbook workbook = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(b));
                // Name mode ignores the entry name and reads the report name from the first sheet.
                // A file whose name matches no template, or whose template's report ids are used
                // up, is skipped with a log entry.
                if (importWithReportNameFlag) {// 用excel中的报表名称匹配任务中报表的模版名称
                    String excleReportName = reportService.getReportNameByExcel(workbook.getSheetAt(0), ssId);
                    if (!taskReportNameToReportNameCheckMap.containsKey(excleReportName)) {
                        Object[] args = {name, excleReportName};
                        onlineLogService.info(threadId, MessagesSupport.getMessage(
                                msgKey + "bbmcbzrwfwn", args, "文件名称为：{0}的文件报表名称为：{1},不在所选任务的报表范围内", null),
                                userId);
                        continue;
                    }
                    ImportReportByNameCheck reportNameCheck = taskReportNameToReportNameCheckMap.get(excleReportName);
                    // The import treats a size of zero as "already imported in this task". A
                    // second file carrying the same report name is then skipped with a warning.
                    if (reportNameCheck.getReportIdSize() == 0) {
                        Object[] args = {name, excleReportName};
                        onlineLogService.warn(threadId, MessagesSupport.getMessage(
                                msgKey + "zgcrwzdrg", args,
                                "文件名称为[{0}]对应的报表名称为[{1}]该次任务中已经导入过", null), userId);
                        continue;
                    }
                    // With one candidate the id is taken directly. With several, the workbook's
                    // custom property repId and the entry name are used to choose one, and a blank
                    // result is logged with the check object's last message.
                    if (reportNameCheck.getReportIdSize() == 1) {
                        reportId = reportNameCheck.getAndRemoveReportId();
                    } else {
                        reportId = reportNameCheck.getAndRemoveReportId(
                                Poi4ExcelUtil.getExcleCustomProperties(workbook, "repId"), name);
                    }
                    if (StringUtil.isBlank(reportId)) {
                        onlineLogService.warn(threadId, reportNameCheck.getLastCheckMsg(), userId);
                        continue;
                    }
                    Object[] args = {name, reportId};
                    onlineLogService.info(threadId,
                            MessagesSupport.getMessage(msgKey + "zddywj", args, "找到文件名称为[{0}]对应reportId:[{1}],准备导入数据！", null),
                            userId);
                    // In name mode every file is imported for the task's own date and for the
                    // single institution sent with the request.
                    dataDate = taskDate;
                    bankId = taskBankId;
                } else if ("both".equals(exportType)) {
                    if (splitName.length < 3) {
                        onlineLogService.info(threadId,
                                MessagesSupport.getMessage(msgKey + "bb1", null, "报表：", null) + name
                                        + MessagesSupport.getMessage(msgKey + "bb2", null,
                                                "的名称不符合规范，此报表无法导入；正确格式(报表编号#日期#机构)", null),
                                userId);
                        continue;
                    }
                    reportId = splitName[0];
                    dataDate = splitName[1];
                    String bankIdErr = splitName[2];
                    // ".xlsx" is removed before ".xls". In the other order "98.xlsx" would become
                    // "98x".
                    bankId = bankIdErr.replace(".xlsx", "").replace(".xls", "");
                } else if ("report".equals(exportType)) {
                    // Mode report needs exactly two parts. The second part without its extension
                    // is the date, and the institution comes from each sheet name in the loop
                    // below.
                    if (splitName.length != 2) {
                        onlineLogService.info(threadId,
                                MessagesSupport.getMessage(msgKey + "bb1", null, "报表：", null) + name
                                        + MessagesSupport.getMessage(msgKey + "bb3", null,
                                                "的名称不符合规范，此报表无法导入；正确格式(报表编号#日期)", null),
                                userId);
                        continue;
                    }
                    reportId = splitName[0];
                    String dataDateErr = splitName[1];
                    dataDate = dataDateErr.replace(".xlsx", "").replace(".xls", "");
                } else {
                    // Mode inst, and any unknown mode, read the first part as the institution and
                    // the second as the date. The report comes from each sheet name in the loop
                    // below.
                    if (splitName.length != 2) {
                        onlineLogService.info(threadId,
                                MessagesSupport.getMessage(msgKey + "bb1", null, "报表：", null) + name
                                        + MessagesSupport.getMessage(msgKey + "bb4", null,
                                                "的名称不符合规范，此报表无法导入；正确格式(报表编号#机构)", null),
                                userId);
                        continue;
                    }
                    bankId = splitName[0];
                    String dataDateErr = splitName[1];
                    dataDate = dataDateErr.replace(".xlsx", "").replace(".xls", "");
                }

                // Every sheet is imported separately. In mode report the sheet name is the
                // institution, and in mode inst it is the report, so "G01#20120629.xlsx" with
                // sheets 98 and 99 imports G01 for both institutions.
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    if ("report".equals(exportType)) {
                        bankId = workbook.getSheetName(i);
                    } else if ("inst".equals(exportType)) {
                        reportId = workbook.getSheetName(i);
                    }
                    // 报表：xxx,机构：xxx,数据日期：xxx,
                    String reportMsg = MessagesSupport.getMessage(msgKey + "bb1", null, "报表：", null) + reportId
                            + "," + MessagesSupport.getMessage(msgKey + "jg", null, "机构：", null) + bankId
                            + "," + MessagesSupport.getMessage(msgKey + "sjrq", null, "数据日期：", null) + dataDate
                            + ",";

                    // The checks run in order: data date equal to the task date, report part of
                    // the task, institution both authorized for the user and in the task, report
                    // definition present for the date. The first failing check logs its reason and
                    // the sheet is skipped.
                    if (!dataDate.equals(taskDate)) {
                        onlineLogService.info(threadId,
                                reportMsg
                                        + MessagesSupport.getMessage(msgKey + "rwrqdr", null,
                                                "的日期不是当前任务的日期，不能导入!", null),
                                userId);
                    } else if (!reportIds.contains(reportId)) {
                        // 没有该模板的权限，此报表无法导入；
                        onlineLogService.info(threadId,
                                MessagesSupport.getMessage(msgKey + "bb1", null, "报表：", null) + reportId
                                        + MessagesSupport.getMessage(msgKey + "mbqxbbdr", null,
                                                "没有该模板的权限，此报表无法导入；", null),
                                userId);
                    } else if (!authInsts.contains(bankId) || !instanceBankids.contains(bankId)) {
                        // 没有该机构的权限，不能导入!
                        onlineLogService.info(threadId, reportMsg
                                + MessagesSupport.getMessage(msgKey + "jgqxbdr", null, "没有该机构的权限，不能导入!", null),
                                userId);
                    } else {
                        Report report = reportService.getReport(reportId, dataDate);
                        if (null == report) {
                            onlineLogService.info(threadId, reportMsg
                                    + MessagesSupport.getMessage(msgKey + "kjbcz", null, "的口径不存在，不能导入!", null),
                                    userId);
                        } else {
                            // The status key is subsystem, report, institution and date. A missing
                            // record gives a null status.
                            ReportStatus rs = new ReportStatus(ssId, reportId, bankId, dataDate);
                            ReportStatus reportStatus = reportStatusService.selectByPrimaryKey(rs);
                            String status = reportStatus == null ? null : reportStatus.getInputStatus();
                            // Only when MANUAL_FLAG is Y does a missing status trigger an init for
                            // this one institution, after which the status is read again. Without
                            // the flag a missing status fails the INPUT check below.
                            if (manualFlag && StringUtil.isBlank(status)) {
                                onlineLogService.info(threadId, reportMsg
                                        + MessagesSupport.getMessage(msgKey + "wcshzxcsh", null,
                                                "未初始化，执行初始化......", null),
                                        userId);
                                reportOperateService.init("init", taskTemplateId, reportId, dataDate,
                                        new String[] {bankId}, null);
                                reportStatus = reportStatusService.selectByPrimaryKey(rs);
                                status = reportStatus == null ? null : reportStatus.getInputStatus();
                            }
                            if (!"INPUT".equals(status)) {
                                onlineLogService.info(threadId, reportMsg
                                        + MessagesSupport.getMessage(msgKey + "ztbtb", null, "的状态不是填报，不能导入!", null),
                                        userId);
                            } else {
                                // With department workflow on, a non-blank status2 is the
                                // department that holds the report. A user from a different
                                // department cannot import into it.
                                String deptWorkFlowFlag = JesConfig.getConfigValue(
                                        ssId + ".DEPT_WORKFLOW_FLAG", "N");
                                if (StringUtil.isY(deptWorkFlowFlag) && StringUtil.isNotBlank(reportStatus.getStatus2())
                                        && !reportStatus.getStatus2().equals(userDeptId)) {
                                    onlineLogService.info(threadId, reportMsg
                                            + MessagesSupport.getMessage(msgKey + "rwbuzjbm", null,
                                                    "的任务不在自己部门，不能导入!", null),
                                            userId);
                                } else {
                                    // The name check runs only when MANUAL_FLAG is Y and name mode
                                    // is off. It passes when the normalized report name equals the
                                    // sheet's normalized name with the first occurrence of the
                                    // report id removed and trimmed. Failing that, it passes when
                                    // the sheet name equals the normalized name from the database
                                    // template; otherwise this sheet is skipped.
                                    if (manualFlag && !importWithReportNameFlag) {
                                        // 读取导入excel中的表名
                                        String excleReportName = reportService
                                                .getReportNameByExcel(workbook.getSheetAt(i), ssId);
                                        excleReportName = makeStringIfHasChinise(excleReportName);
                                        String reportName = makeStringIfHasChinise(report.getReportName());
                                        if (StringUtils.isBlank(excleReportName) ||
                                                !reportName.equals(excleReportName.replaceFirst(reportId, "").trim())) {
                                            String checkReportName = reportService
                                                    .getReportNameFromDbTemplate(reportId, dataDate, ssId);
                                            checkReportName = makeStringIfHasChinise(checkReportName);
                                            if (!excleReportName.equals(checkReportName)) {
                                                onlineLogService.info(threadId, reportMsg
                                                        + MessagesSupport.getMessage(msgKey + "drsmcbyz", null,
                                                                "导入报表的报表名字不一致!", null),
                                                        userId);
                                                continue;
                                            }
                                        }
                                    }

                                    // An empty list is put on the login before the conversion and
                                    // read back after it. Any entries it then holds become one
                                    // message joined with ";".
                                    String cellTypeMismatchStr = null;
                                    if (manualFlag) {
                                        List<String> cellTypeMismatchList = new ArrayList<String>();
                                        LoginManager.getLogin().setAttribute("cellTypeMismatchList",
                                                cellTypeMismatchList);
                                    }
                                    ReportData reportData = reportService.excelToReportData(workbook.getSheetAt(i),
                                            reportId, dataDate, bankId);
                                    // Only applies to variable-length reports when the conversion
                                    // left excelHasRowId on the login. A false value means the
                                    // sheet has no rowId column, and the sheet is skipped.
                                    if (report.isRowLength()
                                            && (LoginManager.getLogin().getAttribute("excelHasRowId") != null)) {
                                        Boolean excelHasRowId = (Boolean) LoginManager.getLogin()
                                                .getAttribute("excelHasRowId");
                                        LoginManager.getLogin().clearAttributes("rowLengthReport");
                                        if (!excelHasRowId) {
                                            // 该报表为变长表，导入的excel中必须要有rowId列的信息，请检查选择的文件！
                                            onlineLogService.info(threadId, name + ":" + reportMsg
                                                    + MessagesSupport.getMessage(msgKey + "bcbmyhxx", null,
                                                            "该报表为变长表，导入的excel中必须要有rowId列的信息，请检查选择的文件！", null),
                                                    userId);
                                            continue;
                                        }
                                    }
                                    if (manualFlag && (null != LoginManager.getLogin()
                                            .getAttribute("cellTypeMismatchList"))) {
                                        List<String> cellTypeMismatchList = (List<String>) LoginManager.getLogin()
                                                .getAttribute("cellTypeMismatchList");
                                        if (cellTypeMismatchList.size() > 0)
                                            cellTypeMismatchStr = StringUtils.join(cellTypeMismatchList, ";");
                                        LoginManager.getLogin().clearAttributes("cellTypeMismatchList");
                                    }
                                    // A null result means the sheet could not be converted. The
                                    // sheet is logged as failed and nothing is saved.
                                    if (reportData == null) {
                                        onlineLogService.info(threadId, reportMsg
                                                + MessagesSupport.getMessage(msgKey + "drbbgssj", null,
                                                        "导入报表失败里面可能有不符合格式的数据!", null),
                                                userId);
                                    } else {
                                        if (manualFlag && StringUtils.isNotBlank(cellTypeMismatchStr)) {
                                            // 单元格类型不匹配的提示
                                            onlineLogService.warn(threadId, reportMsg + cellTypeMismatchStr,
                                                    userId);
                                        }
                                        // isNeedSave with "batchImport" decides whether the data
                                        // differs from what is stored. Only then is the data saved
                                        // and the report status reset; otherwise a "no change"
                                        // entry is logged.
                                        if (reportService.isNeedSave(ssId, reportData, "batchImport")) {
                                            reportService.saveReportData(reportData);
                                            reportService.resetReportStatus(reportId, dataDate, bankId, ssId);
                                        } else {
                                            // 报表：XXX机构：XXX数据日期：XXX数据无变化，无需保存!
                                            onlineLogService.info(threadId,
                                                    MessagesSupport.getMessage(msgKey + "bb1", null, "报表：", null)
                                                            + reportId
                                                            + MessagesSupport.getMessage(msgKey + "jg", null, "机构：",
                                                                    null)
                                                            + bankId
                                                            + MessagesSupport.getMessage(msgKey + "sjrq", null, "数据日期：",
                                                                    null)
                                                            + dataDate
                                                            + MessagesSupport.getMessage(msgKey + "sjwbh", null,
                                                                    "数据无变化，无需保存!", null),
                                                    userId);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                // Reached after all sheets of the entry, even when some sheets were skipped. In
                // mode inst this records the last sheet's report id; entries skipped before the
                // sheet loop are not recorded.
                zipConcatReports.add(reportId); // 记录处理过的报表
            }

            // With MANUAL_FLAG Y each processed report is removed from the task's report list.
            // What stays in that list is missing from the zip, and what could not be removed is
            // extra. Example: task [A, B, C] and processed {A, D} log missing [B, C] and extra
            // [D].
            if (manualFlag) {
                // 记录zip多和少的报表
                List<String> moreReportIds = new ArrayList<String>();
                for (String zipReportId : zipConcatReports) {
                    if (!reportIds.remove(zipReportId)) { // zip中多出任务的报表
                        moreReportIds.add(zipReportId);
                    }
                }
                if (!reportIds.isEmpty()) {
                    // zip包中的报表比任务报表少：
                    onlineLogService.warn(threadId,
                            MessagesSupport.getMessage(msgKey + "qsbb", null, "zip包中的报表比任务报表少：", null)
                                    + reportIds, userId);
                }
                if (!moreReportIds.isEmpty()) {
                    // zip包中的报表比任务报表多：
                    onlineLogService.warn(threadId,
                            MessagesSupport.getMessage(msgKey + "dybb", null, "zip包中的报表比任务报表多：", null)
                                    + moreReportIds, userId);
                }
            }

            // A final summary lists the processed reports. If none were processed, a "no
            // importable file" line is logged instead.
            if (zipConcatReports.size() > 0) {
                onlineLogService.info(threadId, MessagesSupport.getMessage(msgKey + "bbclwc", null, "报表处理完成：", null)
                        + zipConcatReports, userId);
            } else
                // zip中没有符合导入条件的文件！
                onlineLogService.info(threadId,
                        MessagesSupport.getMessage(msgKey + "myfhdrtj", null, "zip中没有符合导入条件的文件！", null),
                        userId);

        } catch (Exception e) {
            // Any exception ends the whole import; sheets saved before it stay saved. The failure
            // is logged and also written to the online log.
            logger.error("导入报表失败!", e);
            // 导入报表失败!
            onlineLogService.info(threadId,
                    MessagesSupport.getMessage(msgKey + "drbbsb", null, "导入报表失败!", null), userId);
        } finally {
            // The finish flag is written after closing, whatever happened, so a client following
            // threadId can stop waiting.
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Exception e) {
                logger.warn(e);
            }
            onlineLogService.insertFinishFlag(threadId, userId);
        }
        // The response always reports completion. Whether each sheet succeeded or failed is only
        // visible in the online log for threadId.
        return new EasyResult4FormSubmit(true,
                MessagesSupport.getMessage(msgKey + "bbclwc", null, "报表处理完成：", null)).toJson();
    }

    /**
     * Maps each non-blank Excel report name from the database templates to one check object.
     * Report ids whose templates share a name are added to the first object for that name, so
     * import can choose between them later.
     */
    private Map<String, ImportReportByNameCheck> getReportNameToReportNameCheckMap(List<String> reportIds, String taskDate,
            String ssId) throws IOException {
        // 以模版中的报表名称作为key，报表名称校验对象作为value
        Map<String, ImportReportByNameCheck> reportNameToReportNameCheckMap = new HashMap<String, ImportReportByNameCheck>();
        // 按照任务中的reportId去模版中查找，模版中报表名称为空的跳过
        for (String reportId : reportIds) {
            // The template is looked up for the task's date, so the names reflect the template in
            // force on that date.
            ImportReportByNameCheck importReportByNameCheck = reportService.getReportNameCheckFromDbTemplate(reportId, taskDate,
                    ssId);
            String excelReportName = importReportByNameCheck.getExcelReportName();
            if (StringUtils.isNotBlank(excelReportName)) {
                // The first report id with a given name creates the entry. Each later one is added
                // through addCheckMsg with its repId, its report name and its own id.
                if (!reportNameToReportNameCheckMap.containsKey(excelReportName)) {
                    reportNameToReportNameCheckMap.put(excelReportName, importReportByNameCheck);
                } else {
                    reportNameToReportNameCheckMap.get(excelReportName).addCheckMsg(
                            importReportByNameCheck.getOnlyExcelRepId(),
                            importReportByNameCheck.getOnlyReportName(),
                            reportId
                            );
                }
            }
        }
        return reportNameToReportNameCheckMap;
    }

    /**
     * A blank input gives "" so the callers can compare without null checks. Text with Chinese
     * characters is replaced by the pieces from ChineseUtil.getCh joined with no separator; other
     * text is returned unchanged.
     */
    private String makeStringIfHasChinise(String context) {
        if (StringUtils.isBlank(context)) {
            return "";
        }
        if (ChineseUtil.hasChinese(context)) {
            return StringUtil.arrayToDelimitedString(ChineseUtil.getCh(context), "");
        } else {
            return context;
        }
    }

    /**
     * Imports one Excel file for a single report, institution and date. It checks the file's
     * identity, the report definition and INPUT status, converts the data, runs the calculation,
     * and returns either a plain success or the list of changed cells with their old and new
     * values. Nothing is written here unless the calc call for long or big reports stores it.
     */
    @ResponseBody
    @RequestMapping(value = "importReport.do", params = "f=*.R0103")
    public Object importReport(@RequestParam("file") MultipartFile file, @RequestParam("ssId") String ssId,
            @RequestParam("reportId") String reportId, @RequestParam("dataDate") String dataDate,
            @RequestParam("bankId") String bankId, HttpServletResponse response) {

        // Starts as a failure, so every early return sends success false with only a message.
        EasyResult4FormSubmit result = new EasyResult4FormSubmit();
        result.setSuccess(false);
        try {
            Workbook workbook = Poi4ExcelUtil.getWorkbook(file.getInputStream());
            // With IMPORT_WITH_REPORT_NAME set to Y, the file name is ignored. The template name
            // must equal the name read from the first sheet.
            if ("Y".equals(JesConfig.getConfigValue(ssId + ".IMPORT_WITH_REPORT_NAME", "N"))) {
                String dbkReportName = reportService.getReportNameFromDbTemplate(reportId, dataDate, ssId);
                String checkReportName = reportService.getReportNameByExcel(workbook.getSheetAt(0), ssId);
                if (!dbkReportName.equals(checkReportName)) {
                    Object[] args = {dbkReportName, checkReportName};
                    result.setMsg(MessagesSupport.getMessage(msgKey + "bbmcbyz", args,
                            "需要导入的报表：{0}与所选文件的报表{1}名称不一致！", null));
                    return result.toJson();
                }
            } else {
                // The uploaded name is URL-decoded as UTF-8 before splitting. At least three "#"
                // parts are needed, and the throw is handled by the JesRuntimeException catch
                // below.
                String name = URLDecoder.decode(file.getOriginalFilename(), "utf-8");
                String[] splitName = name.split("#");
                // 检查导入的文件名是否是特定的规则
                if (splitName.length < 3) {
                    throw new JesRuntimeException("导入的文件名不符合要求，需要报表编号、日期、机构等信息");
                }

                String zReportId = splitName[0];
                String zDataDate = splitName[1];
                String zBankIdErr = splitName[2];
                // ".xlsx" is removed before ".xls", as in the zip import, so "98.xlsx" becomes
                // "98".
                String zBankId = zBankIdErr.replace(".xlsx", "").replace(".xls", "");
                // The date is checked first, then the institution, then the report id. Only the
                // first mismatch is reported.
                if (!zDataDate.equals(dataDate)) {
                    result.setMsg(
                            MessagesSupport.getMessage(msgKey + "drbbsjrqcw", null, "导入报表的数据日期错误!", null));
                    return result.toJson();
                }
                if (!zBankId.equals(bankId)) {
                    result.setMsg(MessagesSupport.getMessage(msgKey + "drbbjgcw", null, "导入报表的机构错误!", null));
                    return result.toJson();
                }
                if (!zReportId.equals(reportId)) {
                    result.setMsg(MessagesSupport.getMessage(msgKey + "drbbbhcw", null, "导入报表编号错误!", null));
                    return result.toJson();
                }
            }
            Report report = reportService.getReport(reportId, dataDate);

            if (null == report) {
                result.setMsg(MessagesSupport.getMessage(msgKey + "drbbsb", null, "导入报表失败!", null));
                return result.toJson();
            }
            ReportStatus rs = new ReportStatus(ssId, reportId, bankId, dataDate);

            // Only a stored status of INPUT allows the import. A missing status record also blocks
            // it.
            String status = reportStatusService.selectReportOfStatus(rs);

            if (!"INPUT".equals(status)) {
                result.setMsg(MessagesSupport.getMessage(msgKey + "bbtbdr", null, "只有报表状态为填报时才能导入!", null));
                return result.toJson();
            }

            // 导入报表时是否校验用户是否填报了
            Boolean manualFlag = "Y".equals(JesConfig.getConfigValue(ssId + ".MANUAL_FLAG", "N"));
            // The same login-attribute exchange as in the zip import: the empty list is set before
            // conversion, then read back and cleared after it.
            if (manualFlag) {
                List<String> cellTypeMismatchList = new ArrayList<String>();
                LoginManager.getLogin().setAttribute("cellTypeMismatchList", cellTypeMismatchList);
            }
            ReportData reportData = reportService.excelToReportData(workbook, reportId, dataDate, bankId);
            // A variable-length report whose workbook had no rowId column is rejected before
            // anything is calculated.
            if (report.isRowLength()
                    && (LoginManager.getLogin().getAttribute("excelHasRowId") != null)) {
                Boolean excelHasRowId = (Boolean) LoginManager.getLogin()
                        .getAttribute("excelHasRowId");
                LoginManager.getLogin().clearAttributes("rowLengthReport");
                if (!excelHasRowId) {
                    result.setMsg(MessagesSupport.getMessage(msgKey + "bcbmyhxx", null,
                            "该报表为变长表，导入的excel中必须要有rowId列的信息，请检查选择的文件！", null));
                    return result.toJson();
                }
            }

            String cellTypeMismatchStr = "";
            if (manualFlag && (null != LoginManager.getLogin()
                    .getAttribute("cellTypeMismatchList"))) {
                @SuppressWarnings("unchecked")
                List<String> cellTypeMismatchList = (List<String>) LoginManager.getLogin()
                        .getAttribute("cellTypeMismatchList");
                if (cellTypeMismatchList.size() > 0)
                    cellTypeMismatchStr = StringUtils.join(cellTypeMismatchList, "\r\n");
                LoginManager.getLogin().clearAttributes("cellTypeMismatchList");
            }
            if (reportData == null) {
                result.setMsg(MessagesSupport.getMessage(msgKey + "drbbgssj", null, "导入报表失败里面可能有不符合格式的数据!", null));
                return result.toJson();
            } else {
                Map<String, Object> datas = new HashMap<String, Object>();
                if (StringUtil.isNotBlank(cellTypeMismatchStr))
                    datas.put("cellTypeMismatchStr", cellTypeMismatchStr);
                Engine.getContextInstance(new TaskContext(), reportData);
                // Variable-length and big reports are recalculated by id, and the response carries
                // no modify list; only cellTypeMismatchStr is returned when present.
                if (report.isRowLength() || report.isBigReport()) {
                    reportOperateService.calc(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC, reportId, dataDate, bankId);
                    result.setMsg("importSuccess");
                    result.setSuccess(true);
                    result.setResult(datas);
                    return result.toJson();
                }
                // The imported data is calculated in memory, then compared with the stored data
                // cell by cell.
                reportData = reportOperateService.calc(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC, report, dataDate,
                        bankId, false);
                ReportDefine reportDefine = report.getReportDefine();
                ReportData dbReportData = reportService.getReportData(reportId, dataDate, bankId);
                // Each changed cell is labelled rowName.colName. For row "Loans" and column
                // "Amount" the label is "Loans.Amount"; with no row definition it is ".Amount",
                // and with no column definition it is just the row name.
                List<CellValue> ml = dbReportData.getModifiedDatas(reportData);
                List<Map<String, String>> mdl = new ArrayList<Map<String, String>>();
                for (CellValue cv : ml) {
                    Cell cell = cv.getCell();
                    Row row = reportDefine.getRow(cell.getRowId());
                    Col col = reportDefine.getCol(cell.getColId());
                    String indexName = "";
                    if (null != row) {
                        indexName = row.getRowName();
                    }
                    if (null != col) {
                        indexName += "." + col.getColName();
                    }
                    CellValue dbCv = dbReportData.get(cell.getRowId(), cell.getColId());
                    String ov = "";
                    // A cell with no stored value shows an old value of "0" when it is numeric and
                    // "" otherwise, so new numbers read as changes from zero.
                    if (null == dbCv) {// 之前没有
                        if (cell.isNumeric())
                            ov = "0";
                    } else {
                        ov = dbCv.getViewValue();
                    }
                    mdl.add(new EasyMap().putValue("name", indexName).putValue("value", cv.getViewValue())
                            .putValue("oldValue", ov));
                }

                // The page gets the list of changes plus the calculated data in view form. The
                // success flag is set last.
                datas.put("modifyList", mdl);
                datas.put("datas", reportService.reportDataToViewData(reportData));
                result.setResult(datas);
                result.setSuccess(true);
                return result.toJson();
            }
        } catch (JesRuntimeException e) {
            // The exception's message is appended both to the message key and to the default text.
            // As a result the shown text normally ends with the specific reason.
            logger.warn("导入报表失败!请查看日志.", e);
            return new EasyResult4FormSubmit(false,
                    MessagesSupport.getMessage(msgKey + "rubbsbrq" + e.getMessage(), null,
                            "导入报表失败!请查看日志。" + e.getMessage(), null)).toJson();
        } catch (Exception e) {
            logger.warn("导入报表失败!请查看日志", e);
            return new EasyResult4FormSubmit(false,
                    MessagesSupport.getMessage(msgKey + "rubbsbrq", null, "导入报表失败!请查看日志。", null))
                            .toJson();
        }
    }

    /**
     * 获取扩展页面
     * 
     * @param type
     * @return
     */
    @RequestMapping(value = "getExtendedPage.do", params = "f=*.R0103")
    @ResponseBody
    public String getExtendedPage(@RequestParam("type") String type) {
        // Each of these three handlers only forwards the type, and any parameters, to the matching
        // DataFillExpandedFactory method and returns its result unchanged.
        return DataFillExpandedFactory.getPage(type);
    }

    /**
     * 获取扩展列表
     * 
     * @param type
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getExtendedClickList.ajax", params = "f=*.R0103")
    public Map<String, Object> getExtendedClickList(@RequestParam("type") String type,
            @RequestParam Map<String, Object> params) {
        return DataFillExpandedFactory.getClickCells(type, params);
    }

    /**
     * 获取扩展数据
     * 
     * @param type
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getExtendedDatas.ajax", params = "f=*.R0103")
    public Object getExtendedDatas(@RequestParam("type") String type, @RequestParam Map<String, String> params) {
        return DataFillExpandedFactory.getDatas(type, params);
    }

    /**
     * 获取最近的数据操作历史
     * 
     * @param ssId
     * @param reportId
     * @param bankId
     * @param dataDate
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getRecentlyDataHistory.ajax", params = "f=*.R0103")
    public Map<String, Object> getRecentlyDataHistory(@RequestParam("ssId") String ssId,
            @RequestParam("reportId") String reportId, @RequestParam("bankId") String bankId,
            @RequestParam("dataDate") String dataDate, @RequestParam(value = "modifyTime", required = false) String modifyTime) {
        // The current user id is added to the lookup. An optional modifyTime is passed through as
        // given.
        return reportService.getRecentlyDataHistory(ssId, reportId, dataDate, bankId, LoginManager.getUserId(), modifyTime);
    }

    @RequestMapping(value = "dataHistory.do", params = "f=*.R0103")
    public String dataHistory(ModelMap model, @RequestParam("ssId") String ssId) {
        Map<String, Object> hm = new HashMap<String, Object>();
        hm.put("ssId", ssId);
        // The page opens on the latest date found in the data history for the subsystem. When
        // there is none it opens on today.
        String date = dataHistoryMapper.getMaxDateBDataHistory(ssId);
        hm.put("dataDate", StringUtil.isBlank(date) ? DateUtil.getToday() : date);
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/dataHistory.js", hm));
        return "nojsp";
    }

    /**
     * 数据修改历史记录列表
     */
    @ResponseBody
    @RequestMapping(value = "getDataHistory.ajax", params = "f=*.R0103")
    public Map<String, Object> getDataHistory(@RequestParam("start") int start, @RequestParam("limit") int limit,
            @RequestParam Map<String, String> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The user filter is added only for the exact value "true", under the mapper's filter key
        // "f.h.USER_ID:eq".
        if (params.containsKey("onlyRecodeForMe")) {
            if ("true".equals(params.get("onlyRecodeForMe"))) {
                params.put("f.h.USER_ID:eq", LoginManager.getUserId());
            }
        }
        // The count runs first. The page query, MyBatis RowBounds with offset start and size
        // limit, runs only when rows exist, so an empty result skips every lookup.
        int total = dataHistoryMapper.getDataHistoryCount(params);
        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
        if (total > 0) {
            Map<String, Operate> operateMap = reportOperateService.getDataHistoryModifyTypeMap();
            datas = dataHistoryMapper.getDataHistory(new RowBounds(start, limit), params);
            // 查找机构
            Map<String, Inst> instMap = Login.getCachedBank(instMapper);
            for (Map<String, Object> map : datas) {
                Inst inst = instMap.get(map.get("BANK_ID"));
                if (null != inst) {
                    map.put("BANK_NAME", inst.getInstName());
                }

                // 查找报表
                Report report = reportService.getReport((String) map.get("REPORT_ID"), (String) map.get("DATA_DATE"));

                // A row whose report no longer resolves stays in the result. It keeps its bank
                // name but gets no report, row, column or modify-type names.
                if (null == report)
                    continue;
                map.put("REPORT_NAME", report.getReportName());
                ReportDefine reportDefine = report.getReportDefine();
                Row row = reportDefine.getRows().get((String) map.get("ROW_ID"));
                Col col = reportDefine.getCols().get((String) map.get("COL_ID"));
                if (null != row) {
                    map.put("ROW_NAME", row.getRowName());
                }
                if (null != col) {
                    map.put("COL_NAME", col.getColName());
                }

                // Known modify-type codes are replaced by their operation names; unknown codes are
                // left as they are.
                if (operateMap.containsKey(map.get("MODIFY_TYPE"))) {
                    map.put("MODIFY_TYPE", operateMap.get(map.get("MODIFY_TYPE")).getOperName());
                }

            }
        }
        result.put("datas", datas);
        result.put("total", total);
        return result;
    }

    /**
     * 修改数据历史的备注
     * 
     * @param params
     * @return
     */
    @RequestMapping(value = "updateDataHistoryTheMemo.ajax", params = "f=*.R0103")
    @ResponseBody
    public EasyResult4FormSubmit updateDataHistoryTheMemo(@RequestParam Map<String, String> params) {

        try {
            // Any failure is printed and returned as a failed result carrying the exception's
            // message.
            dataHistoryMapper.updateDataHistoryTheMemo(params);
        } catch (Exception e) {
            e.printStackTrace();
            return new EasyResult4FormSubmit(false, e.getMessage());
        }
        return new EasyResult4FormSubmit(true, "");
    }

    /**
     * 报表填报
     * 
     * @param ssId
     * @param taskTemplateId
     * @param reportId
     * @param bankId
     * @param dataDate
     * @param editable
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getReport.do", params = "f=*.R0103")
    public String getReport(@RequestParam("ssId") String ssId,
            @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
            @RequestParam("reportId") String reportId, @RequestParam("bankId") String bankId,
            @RequestParam("dataDate") String dataDate,
            @RequestParam(value = "editable", required = false, defaultValue = "N") String editable,
            @RequestParam(value = "reportStatus", required = false) String reportStatus,
            @RequestParam(value = "taskStatus", required = false) String taskStatus,
            @RequestParam(value = "onlyLook", required = false, defaultValue = "N") String onlyLook) {

        Map<String, Object> hm = new HashMap<String, Object>();
        // The report is loaded before anything else because its subsystem is needed to find a task
        // template. A missing template id is replaced by the first id found for the report and
        // date; when none exists only the prompt page is returned.
        Report report = reportService.getReport(reportId, dataDate);
        hm.put("ssId", ssId);
        hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());

        if (StringUtil.isBlank(taskTemplateId)) {
            List<String> templateIds = taskManagerService.getTaskTemplateIdByReportId(report.getSsId(), reportId, dataDate);
            if (CollectionUtils.isEmpty(templateIds)) {
                hm.put("msg", MessagesSupport.getMessage(msgKey + "sjsj", null, "数据时间", null) + "【" + dataDate + "】，"
                        + MessagesSupport.getMessage(msgKey + "bbid", null, "报表id", null) + "【" + reportId
                        + "】未下发任务。");
                return TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/prompt.js", hm);
            }
            taskTemplateId = templateIds.get(0);
        }

        // MULTI_USER_EDIT_SAME_INDEX is passed through to the page unchanged, defaulting to "N".
        hm.put("multiUserFlag", JesConfig.getConfigValue(ssId + ".MULTI_USER_EDIT_SAME_INDEX", "N"));

        hm.put("taskTemplateId", taskTemplateId);
        hm.put("reportId", reportId);
        hm.put("bankId", bankId);
        hm.put("dataDate", dataDate);
        hm.put("editable", editable);
        hm.put("onlyLook", onlyLook);
        hm.put("reportStatus", reportStatus);
        hm.put("rowLength", report.isRowLength());

        // The reportStatus parameter is used as the selection type and taskStatus as the status,
        // with no end date, so the instance list has no date window.
        hm.put("taskInatances",
                StringUtil.jsonFromObject(getTaskInatances(report.getSsId(), reportStatus, null, taskStatus)));

        /**************** 按钮配置 ****************/
        hm.putAll(getButtonConfig(ssId));

        // 批量操作列表，过滤掉“初始化”操作。
        List<Operate> alloperateList = reportOperateService.getOperateList(false);
        List<Operate> operateList = new ArrayList<Operate>(alloperateList);
        List<Operate> newOperateList = new ArrayList<Operate>();

        // setOperName changes the same Operate objects that the service returned, because the list
        // copy holds the same references. Every operation of the init type is left out of the
        // page's list.
        for (Operate operate : operateList) {
            operate.setOperName(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController."
                    + operate.getOperId(), null, operate.getOperName(), null));
            if (!ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operate.getOperType()))
                newOperateList.add(operate);
        }

        hm.put("operateList", newOperateList);

        // 获取报表扩展功能
        Map<String, String> plugins = reportOperateService.getHidePlugins();
        List<DataFillExpandedFactory> expandeds = new LinkedList<DataFillExpandedFactory>();
        // A plugin is hidden only when the hide map holds exactly "Y" for its type. Its label is
        // localized on the shared factory object before it is added.
        for (DataFillExpandedFactory e : DataFillExpandedFactory.getExpandeds()) {
            if (!"Y".equals(plugins.get(e.getType()))) {
                e.setText(MessagesSupport.getMessage(e.getTextId(), null, e.getText(), null));
                expandeds.add(e);
            }
        }
        hm.put("expendeds", expandeds);
        // 是否在页面隐藏掉明细数据追溯
        hm.put("hideDetailDataTrace", "Y".equals(plugins.get("detailDataTrace") + ""));

        // 是否经过零值报表的设置:N:非零，Y:零
        String configZeroStatus = JesConfig.getConfigValue(ssId + ".STATUS_FOR_ZERO_VALUE", "N");
        // The report's zero-value status is resolved with the STATUS_FOR_ZERO_VALUE config passed
        // in, and both values are sent to the page.
        String reportZeroStatus = reportStatusService.getReportZeroStatus(configZeroStatus, ssId, reportId, bankId, dataDate);
        hm.put("configZeroStatus", configZeroStatus);
        // 标识当前报表是否零值表
        hm.put("reportZeroStatus", reportZeroStatus);


        // 是否启用明细导出
        hm.put("detailedDataExportFlag", JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N"));

        // 嵌入日志窗口
        hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));

        // These fragments are merged in a fixed order, each from the map as it stands. reportView,
        // merged later, can therefore use them, while they cannot see the keys put after them.
        hm.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/bankTree.js", hm));
        hm.put("reportCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportCombo.js", hm));
        hm.put("taskCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/taskCombo.js", hm));
        // 是否显示功能区
        if ("Y".equals(editable))
            hm.put("func", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/function.js", hm));
        hm.put("advancedExportWin", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/advancedExportWin.js", hm));
        hm.put("modifyList", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/modifyList.js", hm));

        // 获取是否启用水印配置
        if ("Y".equals(JesConfig.getConfigValue(ssId + ".USE_WATER_MARK", "N"))) {
            // The watermark template gets the user id as orgName and the user name as operator,
            // and only this small map, not the page map.
            Map<String, String> params = new HashMap<String, String>();
            params.put("orgName", LoginManager.getLogin().getUser().getUserId());
            params.put("operator", LoginManager.getLogin().getUser().getUserName());
            hm.put("waterMark", TextTemplateUtil.mergingByClassPath("vm/beehive/waterMark.js", params));
            hm.put("useWaterMark", true);
        }



        hm.put("reportView", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportView.js", hm));
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));

        // TZYY_ALIAS, when configured, renames the adjust-reason label. TZYY_DELETE defaults to
        // "N".
        hm.put("tzyyName", JesConfig.getConfigValue(ssId + ".TZYY_ALIAS",
                MessagesSupport.getMessage(msgKey + "tzyy", null, "调整原因", null)));
        hm.put("tzyyDel", JesConfig.getConfigValue(ssId + ".TZYY_DELETE", "N"));


        // Must run after ssId, reportId, bankId and dataDate are in the map, because it queries
        // the history with the same map. It must also run before reportAdjustReasonWin.js is
        // merged, since that fragment uses the lists it adds.
        getDataHistoryRowsAndCols(hm, report);
        hm.put("reportAdjustReasonWin", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportAdjustReasonWin.js", hm));


        String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N");
        hm.put("deptWorkFlowFlag", deptWorkFlowFlag);

        String disableWorkFlow = JesConfig.getConfigValue(ssId + ".DISABLE_WORKFLOW", "N");
        hm.put("disableWorkFlow", disableWorkFlow);

        return TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/report.js", hm);
    }

    /**
     * 设置参数，获取该机构的操作记录的所有修改报表列、行、和修改类型
     * 
     * @param hm
     * @param report
     */
    private void getDataHistoryRowsAndCols(Map<String, Object> hm, Report report) {
        // 操作历史中的rowId、colId、modifyType
        List<Map<String, String>> hasDataHistoryRowAndCol = dataHistoryMapper.selectGroupBy(hm);
        // Turns the grouped history of one report, institution and date, queried with the page
        // map, into three JSON combo lists: rows, columns and modify types. Each list starts with
        // an "all" entry whose id is "", and modify always appears as a modify-type choice.
        List<String> rows = new ArrayList<String>();
        List<String> cols = new ArrayList<String>();
        List<String> modifyTypes = new ArrayList<String>();
        // rowId包括全部和dataHistory中存在的rowId
        List<Map<String, String>> rowsList = new ArrayList<Map<String, String>>();
        // colId包括全部和dataHistory中存在的colId
        List<Map<String, String>> colsList = new ArrayList<Map<String, String>>();
        // modifyType包括全部和dataHistory中存在的modifyType
        List<Map<String, String>> modifyTypeList = new ArrayList<Map<String, String>>();

        // The same "all" map object is added to every list, which is harmless because the lists
        // are only serialized.
        Map<String, String> allChose = new HashMap<String, String>();
        allChose.put("id", "");
        allChose.put("text",
                MessagesSupport.getMessage("beehive.src.jes.beehive.vm.batchAperation.quanbu", null, "全部", null));
        // 修改类型始终包括modify
        modifyTypes.add("modify");
        if (hasDataHistoryRowAndCol.size() > 0) {
            modifyTypeList.add(allChose);
            rowsList.add(allChose);
            colsList.add(allChose);

            // 获取rowId和colId的名称
            ReportDefine reportDefine = report.getReportDefine();
            LinkedHashMap<String, Row> reportRows = reportDefine.getRows();
            LinkedHashMap<String, Col> reportCols = reportDefine.getCols();
            for (Map<String, String> historyData : hasDataHistoryRowAndCol) {
                String rowId = historyData.get("ROW_ID");
                String colId = historyData.get("COL_ID");
                String modifyType = historyData.get("MODIFY_TYPE");
                // The contains checks keep each id once while preserving the order of first
                // appearance.
                if (!rows.contains(rowId)) {
                    rows.add(rowId);
                }
                if (!cols.contains(colId)) {
                    cols.add(colId);
                }
                if (!modifyTypes.contains(modifyType)) {
                    modifyTypes.add(modifyType);
                }
            }
            // col要排序
            Collections.sort(cols);
            // Rows keep the history's order, while columns were sorted as strings, so "C10" comes
            // before "C2". A row or column missing from the definition throws on lookup and falls
            // back to its id, shown as "[id]id".
            for (String rowId : rows) {
                Map<String, String> rowMap = new HashMap<String, String>();
                rowMap.put("id", rowId);
                String rowName;
                try {
                    rowName = reportRows.get(rowId).getRowName();
                } catch (Exception e) {
                    rowName = rowId;
                }
                rowMap.put("text", "[" + rowId + "]" + rowName);
                rowsList.add(rowMap);
            }
            for (String colId : cols) {
                Map<String, String> colMap = new HashMap<String, String>();
                colMap.put("id", colId);
                String colName;
                try {
                    colName = reportCols.get(colId).getColName();
                } catch (Exception e) {
                    colName = colId;
                }
                colMap.put("text", "[" + colId + "]" + colName);
                colsList.add(colMap);
            }

            // Modify types use the operation name when the code is known and the code itself
            // otherwise. Each label reads "[code]name".
            Map<String, Operate> operateMap = reportOperateService.getDataHistoryModifyTypeMap();
            for (String modifyType : modifyTypes) {
                Map<String, String> modifyTypeMap = new HashMap<String, String>();
                modifyTypeMap.put("id", modifyType);
                String modifyName = modifyType;
                if (operateMap.containsKey(modifyType)) {
                    modifyName = operateMap.get(modifyType).getOperName();
                }
                modifyTypeMap.put("text", "[" + modifyType + "]" + modifyName);
                modifyTypeList.add(modifyTypeMap);
            }
        } else {
            // With no history, the modify-type list still offers "all" and modify, while the row
            // and column lists stay empty.
            modifyTypeList.add(allChose);
            Map<String, String> modifyTypeMap = new HashMap<String, String>();
            modifyTypeMap.put("id", "modify");
            modifyTypeMap.put("text", "[modify]"
                    + MessagesSupport.getMessage("dis.resources.vm.dis2.templateDesigner.xg", null, "修改", null));
            modifyTypeList.add(modifyTypeMap);
        }

        // The title is the localized prefix followed by report--bank--date and a closing
        // parenthesis. For example, G01, 98 and 20120629 give the prefix plus
        // "G01--98--20120629)".
        String theMemoWinTitle = MessagesSupport.getMessage("beehive.src.jes.beehive.vm.reportAdjustReasonWin.mxyy",
                null, "明细原因", null) + report.getReportId() + "--" + hm.get("bankId") + "--"
                + hm.get("dataDate") + ")";

        // The lists go to the templates as JSON text rather than as objects.
        hm.put("rowsList", StringUtil.jsonFromObject(rowsList));// rowsList
        hm.put("colsList", StringUtil.jsonFromObject(colsList));// colsList
        hm.put("modifyTypeList", StringUtil.jsonFromObject(modifyTypeList));// 修改类型列表
        hm.put("theMemoWinTitle", theMemoWinTitle);
    }

    /**
     * 导入预览
     * 
     * @param model
     * @param ssId
     * @param bankId
     * @param reportId
     * @param dataDate
     * @return
     */
    @RequestMapping(value = "importPreview.ajax", params = "f=*.R0103")
    public String getReportFill(ModelMap model, @RequestParam("ssId") String ssId,
            @RequestParam("reportId") String reportId, @RequestParam("bankId") String bankId,
            @RequestParam("dataDate") String dataDate) {
        // Renders the data currently stored for the report, institution and date, not the uploaded
        // file, into editable HTML. The HTML comes from the template's caliber layout and the head
        // and foot values, and the cell handler receives the report's status1 and the user's
        // department.
        Report report = reportService.getReport(reportId, dataDate);
        ReportData reportData = reportService.getReportData(reportId, dataDate, bankId);
        Map<String, String> hfv = reportService.getHeadAndFootVal(ssId, reportId, dataDate, bankId);
        String html = HtmlUtils.buildEditHtml(reportData, report.getReportDefine().getCaliber().getHtmlString(),
                hfv, new ImportCellHandler(report.getStatus1(), LoginManager.getLogin().getUser().getDepartId()));
        model.put("content", html);
        return "nojsp";
    }

    /**
     * 导出报表的数据追溯
     * 
     * @param ssId 子系统号 taskTemplateId 任务号 reportId 报表号 dataDate 数据日期 bankId 机构编号
     * 
     */
    @RequestMapping(value = "exportReportDataTraceDatas.do", params = "f=*.R0103")
    public String exportReportDataTraceDatas(ModelMap model, HttpServletRequest request, HttpServletResponse response,
            @RequestParam("ssId") String ssId, @RequestParam("taskTemplateId") String taskTemplateId,
            @RequestParam("reportId") String reportId, @RequestParam("dataDate") String dataDate,
            @RequestParam("bankId") String bankId) {

        // The summary type of the task template is passed to the trace export, so the workbook
        // follows that task's summary structure. A single workbook is written straight to the
        // response.
        String reportL = reportId;
        String bankL = bankId;

        ZipOutputStream4POI zo = null;
        try {
            TaskTemplate taskTemplate = reportOperateService.getTaskTemplate(ssId, taskTemplateId);
            String summaryTypeId = taskTemplate.getSummaryTypeId();

            Workbook wb = reportService.reportDataTraceToExcel(ssId, reportL, dataDate, bankL, summaryTypeId);


            // 一个报表一个机构导出
            ServletUtil.setExportName(request, response,
                    reportL + "#" + dataDate + "#" + bankL + "." + Poi4ExcelUtil.getWorkbookFileType(wb));
            wb.write(response.getOutputStream());
            return null;
        } catch (Exception e) {
            logger.error("导出报表失败!", e);
            return ServletUtil.result4Download(model,
                    MessagesSupport.getMessage(msgKey + "scwjsb", null, "生成文件失败,请查看日志信息", null));
        } finally {
            try {
                if (zo != null) {
                    zo.flush();
                    zo.close();
                }
                response.flushBuffer();
            } catch (Exception e) {
                logger.warn(e);
            }
        }


    }

    @RequestMapping(value = "exportCellDataTraceDatas.do", params = "f=*.R0103")
    public String exportCellDataTraceDatas(ModelMap model, HttpServletRequest request, HttpServletResponse response,
            @RequestParam("ssId") String ssId, @RequestParam("taskTemplateId") String taskTemplateId,
            @RequestParam("reportId") String reportId, @RequestParam("dataDate") String dataDate,
            @RequestParam("bankId") String bankId, @RequestParam("rowId") String rowId, @RequestParam("colId") String colId) {

        String reportL = reportId;
        String bankL = bankId;

        ZipOutputStream4POI zo = null;
        try {
            Report report = reportService.getReport(reportId, dataDate);
            Row row = report.getReportDefine().getRow(rowId);
            Col col = report.getReportDefine().getCol(colId);
            // Asks the dataTrace extension for the tree of subordinate values of one cell. The
            // node parameter is null, so the extension's default level is requested.
            Map<String, String> params = new HashMap<String, String>();
            params.put("taskTemplateId", taskTemplateId);
            params.put("rowId", rowId);

            params.put("type", "dataTrace");
            params.put("reportId", reportId);
            params.put("editable", "Y");
            params.put("bankId", bankId);
            params.put("ssId", ssId);
            params.put("node", null);
            params.put("dataDate", dataDate);
            params.put("colId", colId);
            TreeModel result = (TreeModel) DataFillExpandedFactory.getDatas("dataTrace", params);
            Workbook wb = new HSSFWorkbook();
            Sheet sheet = wb.createSheet();
            int sheetIndex = wb.getSheetIndex(sheet);
            // The sheet is named by the bank id followed by the bank name.
            wb.setSheetName(sheetIndex, bankId + reportService.getBankName(bankId));
            Iterator iter = result.iterator();
            int rownum = 0;
            // The header row holds the subordinate-institution label with row and column names,
            // then value, initial value, previous period and previous year-end.
            org.apache.poi.ss.usermodel.Row bankTabRow = sheet.createRow(rownum);
            bankTabRow.createCell(0).setCellValue(MessagesSupport.getMessage(msgKey + "xjjg", null, "下级机构", null) + "("
                    + row.getRowName() + "[" + col.getColName() + "])");
            sheet.autoSizeColumn(0);

            bankTabRow.createCell(1).setCellValue(MessagesSupport.getMessage(msgKey + "zhi", null, "值", null));
            sheet.autoSizeColumn(1);
            bankTabRow.createCell(2).setCellValue(MessagesSupport.getMessage(msgKey + "csz", null, "初始值", null));
            sheet.autoSizeColumn(2);
            bankTabRow.createCell(3).setCellValue(MessagesSupport.getMessage(msgKey + "sq", null, "上期", null));
            // POI measures column width in 1/256 of a character, and the length is doubled so wide
            // characters fit. For a two-character header the width is 2*2*256 = 1024, which is
            // four characters.
            sheet.setColumnWidth(3, MessagesSupport.getMessage(msgKey + "sq", null, "上期", null).length() * 2 * 256);

            bankTabRow.createCell(4).setCellValue(MessagesSupport.getMessage(msgKey + "snm", null, "上年末", null));
            sheet.setColumnWidth(4, MessagesSupport.getMessage(msgKey + "snm", null, "上年末", null).length() * 2 * 256);

            // Rows are written from index 1 onward, one per tree node, with the five value columns
            // in the header's order.
            while (iter.hasNext()) {
                rownum++;

                org.apache.poi.ss.usermodel.Row excelRow = sheet.createRow(rownum);
                DataTraceTreeNodeMode s = (DataTraceTreeNodeMode) iter.next();
                org.apache.poi.ss.usermodel.Cell poiCell = excelRow.createCell(0);
                poiCell.setCellValue(s.getText());
                // Column 0 is set again for every row, so the width left at the end comes from the
                // last node's text.
                sheet.setColumnWidth(0, s.getText().length() * 2 * 256);
                excelRow.createCell(1).setCellValue(s.getColValue());
                sheet.autoSizeColumn(1);
                excelRow.createCell(2).setCellValue(s.getInitValue());
                sheet.autoSizeColumn(2);
                excelRow.createCell(3).setCellValue(s.getSqValue());
                sheet.autoSizeColumn(3);
                excelRow.createCell(4).setCellValue(s.getSnmValue());
                sheet.autoSizeColumn(4);
            }

            // 一个报表一个机构导出
            ServletUtil.setExportName(request, response,
                    reportL + "#" + dataDate + "#" + bankL + "." + Poi4ExcelUtil.getWorkbookFileType(wb));
            wb.write(response.getOutputStream());
            return null;
        } catch (Exception e) {
            logger.error("导出报表失败!", e);
            return ServletUtil.result4Download(model,
                    MessagesSupport.getMessage(msgKey + "scwjsb", null, "生成文件失败,请查看日志信息", null));
        } finally {
            try {
                if (zo != null) {
                    zo.flush();
                    zo.close();
                }
                response.flushBuffer();
            } catch (Exception e) {
                logger.warn(e);
            }
        }
    }

    /**
     * 导出明细数据追溯
     * 
     * @return
     */
    @RequestMapping(value = "exportDetailDataTrace.do", params = "f=*.R0103")
    public String exportDetailDataTrace(ModelMap model, HttpServletRequest request, HttpServletResponse response,
            @RequestParam("ssId") String ssId, @RequestParam("reportId") String reportId,
            @RequestParam("dataDate") String dataDate, @RequestParam("bankId") String bankId,
            @RequestParam("rowId") String rowId, @RequestParam("colId") String colId) {
        ZipOutputStream4POI zo = null;
        try {
            // The detailDataTraceOld extension returns one map per index. Each map gives a field
            // list, a column caption map, an index name and data rows, and each map becomes its
            // own sheet.
            Map<String, String> params = new HashMap<String, String>();
            params.put("rowId", rowId);
            params.put("reportId", reportId);
            params.put("bankId", bankId);
            params.put("ssId", ssId);
            params.put("dataDate", dataDate);
            params.put("colId", colId);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> result = (List<Map<String, Object>>) DataFillExpandedFactory
                    .getDatas("detailDataTraceOld", params);
            HSSFWorkbook wb = new HSSFWorkbook();
            for (Map<String, Object> map : result) {
                HSSFSheet sheet = wb.createSheet();
                HSSFCellStyle headstyle = sheet.getWorkbook().createCellStyle();
                HSSFFont headfont = sheet.getWorkbook().createFont();
                headfont.setBold(true);
                headstyle.setFont(headfont);
                headstyle.setAlignment(HorizontalAlignment.CENTER);
                HSSFRow rowCaption = sheet.createRow(0);

                @SuppressWarnings("unchecked")
                List<String> fieldIds = (List<String>) map.get("fields");
                @SuppressWarnings("unchecked")
                Map<String, String> colums = (Map<String, String>) map.get("colums");
                // Each header uses the caption for the field when one exists and the field id
                // otherwise, bold and centred.
                for (int c = 0; c < fieldIds.size(); c++) {
                    HSSFCell cell = rowCaption.createCell(c);
                    cell.setCellValue(new HSSFRichTextString(
                            StringUtil.isEmpty(colums.get(fieldIds.get(c))) ? fieldIds.get(c) : colums.get(fieldIds.get(c))));
                    cell.setCellStyle(headstyle);
                }
                int sheetIndex = wb.getSheetIndex(sheet);
                // The one-based sheet number is appended to make every name unique even when index
                // names repeat, since POI refuses duplicate sheet names. Example: the second
                // "Loans" sheet is named "Loans【2】".
                wb.setSheetName(sheetIndex, map.get("indexName") + "【" + (sheetIndex + 1) + "】");
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> datas = (List<Map<String, Object>>) map.get("datas");
                int rows = 0;
                // Data starts under the header row. A missing field value is passed to POI as a
                // null string.
                for (Map<String, Object> data : datas) {
                    rows++;
                    HSSFRow r = sheet.createRow(rows);
                    for (int i = 0; i < fieldIds.size(); i++) {
                        HSSFCell cell = r.createCell(i);
                        cell.setCellValue((data.get(fieldIds.get(i)) != null) ? data.get(fieldIds.get(i)).toString() : null);
                    }
                }

            }
            Report report = reportService.getReport(reportId, dataDate);
            ReportDefine reportDefine = report.getReportDefine();
            response.setContentType("application/vnd.ms-excel");// 设置生成的文件类型


            // The file name is rowName.colName, URL-encoded as UTF-8, plus the workbook's file
            // type.
            String header = "attachment;filename=" + URLEncoder.encode(reportDefine.getRow(rowId).getRowName() + "."
                    + reportDefine.getCol(colId).getColName(), "UTF-8") + "." + Poi4ExcelUtil.getWorkbookFileType(wb);
            String disposition = "Content-Disposition";
            // The header is added through SafeUtil.executeQuietly, which receives the script text
            // and the named objects response, disposition and header.
            SafeUtil.executeQuietly("response.addHeader(disposition, header);",
                    new Object[] {"response", response, "disposition", disposition, "header", header});

            wb.write(response.getOutputStream());
            return null;
        } catch (Exception e) {
            logger.error("导出数据追溯明细失败!", e);
            return ServletUtil.result4Download(model,
                    MessagesSupport.getMessage(msgKey + "dcsjzs", null, "导出数据追溯明细失败,请查看日志信息", null));
        } finally {
            try {
                if (zo != null) {
                    zo.flush();
                    zo.close();
                }
                response.flushBuffer();
            } catch (Exception e) {
                logger.warn(e);
            }
        }
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////// 报表查询开始 /////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 报表查询传统列表页面。
     * 
     * @param model
     * @param ssId
     * @return
     */
    @RequestMapping(value = "reportQueryList.do", params = "f=*.R0103")
    public String reportQueryList(ModelMap model, @RequestParam("ssId") String ssId, HttpServletResponse response,
            HttpServletRequest request,
            @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
            @RequestParam(value = "reportId", required = false) String reportId,
            @RequestParam(value = "reportStatus", required = false) String reportStatus,
            @RequestParam(value = "dataDate", required = false) String dataDate) {
        // Builds the query list page in the same way as the fill list, with a fixed status list
        // and the batch operations. The template is reportQueryList.js, and there is no workflow
        // or department handling.
        Map<String, Object> hm = new HashMap<String, Object>();

        hm.put("ssId", ssId);
        hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());

        hm.put("loginBankId", LoginManager.getLogin().getInstId());
        if (StringUtil.isNotEmpty(taskTemplateId))
            hm.put("taskTemplateId", taskTemplateId);
        if (StringUtil.isNotEmpty(reportId))
            hm.put("reportId", reportId);
        if (StringUtil.isNotEmpty(reportStatus))
            hm.put("reportStatus", reportStatus);

        if (StringUtil.isNotEmpty(dataDate))
            hm.put("dataDate", dataDate);

        List<Operate> operateList = reportOperateService.getOperateList(false);

        List<Operate> operateList1 = new ArrayList<Operate>();
        List<Operate> operateList2 = new ArrayList<Operate>();
        // Only operations marked batch reach the page's operateList.
        for (Operate operate : operateList) {
            if (!ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operate.getOperType()))
                operateList1.add(operate);
            if (operate.isBatch()) {
                operateList2.add(operate);
            }
        }
        hm.put("operateList", operateList2);

        List<Map<String, String>> statusList = new ArrayList<Map<String, String>>();

        hm.put("detailedDataExportFlag", JesConfig.getConfigValue(ssId + ".DETAILED_DATA_EXPORT_FLAG", "N"));

        // The status choices are fixed here: id "" means not initialized, followed by INPUT,
        // SUBMITED, REVIEWED, AUDIT_SELF_ED and OVER, each with a localized name.
        statusList.add(new EasyMap().putValue("id", "").putValue("name",
                MessagesSupport.getMessage(msgKey + "wcsh", null, "未初始化", null)));
        statusList.add(new EasyMap().putValue("id", "INPUT")
                .putValue("name", MessagesSupport.getMessage(msgKey + "tb", null, "填报", null)));
        statusList.add(new EasyMap().putValue("id", "SUBMITED")
                .putValue("name", MessagesSupport.getMessage(msgKey + "dfh", null, "待复核", null)));
        statusList.add(new EasyMap().putValue("id", "REVIEWED")
                .putValue("name", MessagesSupport.getMessage(msgKey + "dbjsh", null, "待本级审核", null)));
        statusList.add(new EasyMap().putValue("id", "AUDIT_SELF_ED")
                .putValue("name", MessagesSupport.getMessage(msgKey + "dsjsh", null, "待上级审核", null)));
        statusList.add(new EasyMap().putValue("id", "OVER")
                .putValue("name", MessagesSupport.getMessage(msgKey + "shwc", null, "审核完成", null)));
        hm.put("statusList", StringUtil.jsonFromObject(statusList));
        hm.put("deptId", LoginManager.getLogin().getUser().getDepartId());

        // With a null selection type the overload first sets ALL, and the status QUERY then
        // replaces it. The end date today also adds the configured date window.
        hm.put("taskInatances", StringUtil.jsonFromObject(getTaskInatances(ssId, null, DateUtil.getToday(), "QUERY")));
        hm.put("taskCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/taskCombo.js", hm));

        hm.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/bankTree.js", hm));
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
        hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));

        if (-1 == (int) JesConfig.getConfigValue(ssId + ".TASK_QUERY_INTERVAL_DAYS", 90L)) {
            hm.put("hiddenEndTaskDate", true);
        } else {
            hm.put("hiddenEndTaskDate", false);
        }

        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/reportQuery/reportQueryList.js", hm));
        return "nojspHighcarts";
    }

    /**
     * 报表查看
     * 
     * @param ssId
     * @param taskTemplateId
     * @param reportId
     * @param bankId
     * @param dataDate
     * @param editable
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getReportLook.do", params = "f=*.R0103")
    public String getReportLook(@RequestParam("ssId") String ssId,
            @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
            @RequestParam("reportId") String reportId, @RequestParam("bankId") String bankId,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("editable") String editable,
            @RequestParam(value = "reportStatus", required = false) String reportStatus) {
        // Builds the read-only report view in the same way as getReport. It resolves a missing
        // task template the same way, but uses only the save button and its own message keys, and
        // merges reportLook.js.
        Map<String, Object> hm = new HashMap<String, Object>();

        Report report = reportService.getReport(reportId, dataDate);
        hm.put("ssId", ssId);
        hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());

        if (StringUtil.isBlank(taskTemplateId)) {
            List<String> templateIds = taskManagerService.getTaskTemplateIdByReportId(report.getSsId(), reportId, dataDate);
            if (CollectionUtils.isEmpty(templateIds)) {
                hm.put("msg",
                        MessagesSupport.getMessage(messageClassKey + "sjsj", null, "数据时间【", null)
                                + dataDate
                                + MessagesSupport.getMessage(messageClassKey + "bbid", null, "】，报表id【", null)
                                + reportId
                                + MessagesSupport.getMessage(messageClassKey + "wxfrw", null, "】未下发任务。", null));
                return TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/prompt.js", hm);
            }
            taskTemplateId = templateIds.get(0);
        }
        hm.put("taskTemplateId", taskTemplateId);
        hm.put("reportId", reportId);
        hm.put("bankId", bankId);
        hm.put("dataDate", dataDate);
        hm.put("editable", editable);
        hm.put("reportStatus", reportStatus);
        hm.put("rowLength", report.isRowLength());

        // Uses the two-argument overload, so all instances of the report's subsystem are listed
        // with no selection type and no date window.
        hm.put("taskInatances", StringUtil.jsonFromObject(getTaskInatances(report.getSsId(), null)));

        /**************** 按钮配置 ****************/
        ButtonModel buttonModel = buttonService.getButtonByKey("BEEHIVE", "dataFill.SaveButton");
        // Only the global save button is looked up here, from "BEEHIVE" rather than from the
        // subsystem.
        hm.put("buttonModel", buttonModel.getExtJsSimpleScript());

        // 批量操作列表，过滤掉“初始化”操作。
        List<Operate> alloperateList = reportOperateService.getOperateList(false);
        List<Operate> operateList = new ArrayList<Operate>(alloperateList);
        // Only the first init-type operation is removed. The break is required because iteration
        // continuing after remove would throw ConcurrentModificationException.
        for (Operate operate : operateList) {
            if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operate.getOperType())) {
                operateList.remove(operate);
                break;
            }
        }
        hm.put("operateList", operateList);

        // 获取报表扩展功能
        Map<String, String> plugins = reportOperateService.getHidePlugins();
        List<DataFillExpandedFactory> expandeds = new LinkedList<DataFillExpandedFactory>();
        // Uses the same hide rule as getReport: a plugin stays unless its hide entry is exactly
        // "Y".
        for (DataFillExpandedFactory e : DataFillExpandedFactory.getExpandeds()) {
            if (!"Y".equals(plugins.get(e.getType()))) {
                e.setText(MessagesSupport.getMessage(e.getTextId(), null, e.getText(), null));
                expandeds.add(e);
            }
        }
        hm.put("expendeds", expandeds);
        // 是否在页面隐藏掉明细数据追溯
        hm.put("hideDetailDataTrace", "Y".equals(plugins.get("detailDataTrace") + ""));

        // 是否经过零值报表的设置:N:非零，Y:零
        String configZeroStatus = JesConfig.getConfigValue(ssId + ".STATUS_FOR_ZERO_VALUE", "N");
        String reportZeroStatus = reportStatusService.getReportZeroStatus(configZeroStatus, ssId, reportId, bankId, dataDate);
        hm.put("configZeroStatus", configZeroStatus);
        // 标识当前报表是否零值表
        hm.put("reportZeroStatus", reportZeroStatus);

        hm.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/bankTree.js", hm));
        hm.put("reportCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportCombo.js", hm));
        hm.put("taskCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/taskCombo.js", hm));
        // 是否显示功能区
        if ("Y".equals(editable))
            hm.put("func", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/function.js", hm));
        hm.put("advancedExportWin", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/advancedExportWin.js", hm));
        hm.put("modifyList", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/modifyList.js", hm));

        hm.put("reportView", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportView.js", hm));
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));

        getDataHistoryRowsAndCols(hm, report);
        hm.put("reportAdjustReasonWin", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportAdjustReasonWin.js", hm));

        return TextTemplateUtil.mergingByClassPath("vm/beehive/reportQuery/reportLook.js", hm);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////// 报表查询结束 /////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////// 报表审核查询开始 /////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 报表审核查询传统列表页面。
     * 
     * @param model
     * @param ssId
     * @return
     */
    @RequestMapping(value = "auditQueryList.do", params = "f=*.R0103")
    public String auditQueryList(ModelMap model, @RequestParam("ssId") String ssId, HttpServletResponse response,
            HttpServletRequest request,
            @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
            @RequestParam(value = "reportId", required = false) String reportId,
            @RequestParam(value = "reportStatus", required = false) String reportStatus,
            @RequestParam(value = "dataDate", required = false) String dataDate) {
        // Builds the audit query list page in the same way as reportQueryList, with the same batch
        // operations, status choices and QUERY instance list. It adds no online log window and
        // merges reportAuditList.js.
        Map<String, Object> hm = new HashMap<String, Object>();

        hm.put("ssId", ssId);
        hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());

        hm.put("loginBankId", LoginManager.getLogin().getInstId());
        if (StringUtil.isNotEmpty(taskTemplateId))
            hm.put("taskTemplateId", taskTemplateId);
        if (StringUtil.isNotEmpty(reportId))
            hm.put("reportId", reportId);
        if (StringUtil.isNotEmpty(reportStatus))
            hm.put("reportStatus", reportStatus);

        if (StringUtil.isNotEmpty(dataDate))
            hm.put("dataDate", dataDate);

        List<Operate> operateList = reportOperateService.getOperateList(false);

        List<Operate> operateList1 = new ArrayList<Operate>();
        List<Operate> operateList2 = new ArrayList<Operate>();
        for (Operate operate : operateList) {
            if (!ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operate.getOperType()))
                operateList1.add(operate);
            if (operate.isBatch()) {
                operateList2.add(operate);
            }
        }
        hm.put("operateList", operateList2);

        List<Map<String, String>> statusList = new ArrayList<Map<String, String>>();

        statusList.add(new EasyMap().putValue("id", "").putValue("name",
                MessagesSupport.getMessage(msgKey + "wcsh", null, "未初始化", null)));
        statusList.add(new EasyMap().putValue("id", "INPUT").putValue("name",
                MessagesSupport.getMessage(msgKey + "tb", null, "填报", null)));
        statusList.add(new EasyMap().putValue("id", "SUBMITED").putValue("name",
                MessagesSupport.getMessage(msgKey + "dfh", null, "待复核", null)));
        statusList.add(new EasyMap().putValue("id", "REVIEWED").putValue("name",
                MessagesSupport.getMessage(msgKey + "dbjsh", null, "待本级审核", null)));
        statusList.add(new EasyMap().putValue("id", "AUDIT_SELF_ED").putValue("name",
                MessagesSupport.getMessage(msgKey + "dsjsh", null, "待上级审核", null)));
        statusList.add(new EasyMap().putValue("id", "OVER").putValue("name",
                MessagesSupport.getMessage(msgKey + "shwc", null, "审核完成", null)));
        hm.put("statusList", StringUtil.jsonFromObject(statusList));
        hm.put("deptId", LoginManager.getLogin().getUser().getDepartId());

        // Same trace as the query page: null selection type, today as the end date, and the status
        // QUERY overriding ALL.
        hm.put("taskInatances", StringUtil.jsonFromObject(getTaskInatances(ssId, null, DateUtil.getToday(), "QUERY")));
        hm.put("taskCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/taskCombo.js", hm));

        hm.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/bankTree.js", hm));
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));


        if (-1 == (int) JesConfig.getConfigValue(ssId + ".TASK_QUERY_INTERVAL_DAYS", 90L)) {
            hm.put("hiddenEndTaskDate", true);
        } else {
            hm.put("hiddenEndTaskDate", false);
        }

        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/auditQuery/reportAuditList.js", hm));
        return "nojspHighcarts";
    }

    /**
     * 报表审核查看
     * 
     * @param ssId
     * @param taskTemplateId
     * @param reportId
     * @param bankId
     * @param dataDate
     * @param editable
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getReportAudit.do", params = "f=*.R0103")
    public String getReportAudit(@RequestParam("ssId") String ssId,
            @RequestParam(value = "taskTemplateId", required = false) String taskTemplateId,
            @RequestParam("reportId") String reportId, @RequestParam("bankId") String bankId,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("editable") String editable,
            @RequestParam(value = "reportStatus", required = false) String reportStatus) {
        // Builds the audit view in the same way as getReportLook, except that only the auditQuery
        // extension is offered and reportAudit.js is merged. The hide map is still read for the
        // detail-trace flag.
        Map<String, Object> hm = new HashMap<String, Object>();

        Report report = reportService.getReport(reportId, dataDate);
        hm.put("ssId", ssId);
        hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());

        if (StringUtil.isBlank(taskTemplateId)) {
            List<String> templateIds = taskManagerService.getTaskTemplateIdByReportId(report.getSsId(), reportId, dataDate);
            if (CollectionUtils.isEmpty(templateIds)) {
                hm.put("msg",
                        MessagesSupport.getMessage(messageClassKey + "sjsj", null, "数据时间【", null)
                                + dataDate
                                + MessagesSupport.getMessage(messageClassKey + "bbid", null, "】，报表id【", null)
                                + reportId
                                + MessagesSupport.getMessage(messageClassKey + "wxfrw", null, "】未下发任务。", null));
                return TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/prompt.js", hm);
            }
            taskTemplateId = templateIds.get(0);
        }
        hm.put("taskTemplateId", taskTemplateId);
        hm.put("reportId", reportId);
        hm.put("bankId", bankId);
        hm.put("dataDate", dataDate);
        hm.put("editable", editable);
        hm.put("reportStatus", reportStatus);
        hm.put("rowLength", report.isRowLength());

        hm.put("taskInatances", StringUtil.jsonFromObject(getTaskInatances(report.getSsId(), null)));

        /**************** 按钮配置 ****************/
        ButtonModel buttonModel = buttonService.getButtonByKey("BEEHIVE", "dataFill.SaveButton");
        hm.put("buttonModel", buttonModel.getExtJsSimpleScript());

        // 批量操作列表，过滤掉“初始化”操作。
        List<Operate> alloperateList = reportOperateService.getOperateList(false);
        List<Operate> operateList = new ArrayList<Operate>(alloperateList);
        // As in getReportLook, the loop breaks right after the removal so the iteration never
        // continues over the changed list.
        for (Operate operate : operateList) {
            if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operate.getOperType())) {
                operateList.remove(operate);
                break;
            }
        }
        hm.put("operateList", operateList);

        // 获取报表扩展功能
        Map<String, String> plugins = reportOperateService.getHidePlugins();
        List<DataFillExpandedFactory> expandeds = new LinkedList<DataFillExpandedFactory>();
        for (DataFillExpandedFactory e : DataFillExpandedFactory.getExpandeds()) {
            // 只保留审核查询扩展
            if ("auditQuery".equals(e.getType())) {
                e.setText(MessagesSupport.getMessage(e.getTextId(), null, e.getText(), null));
                expandeds.add(e);
            }
        }
        hm.put("expendeds", expandeds);
        // 是否在页面隐藏掉明细数据追溯
        hm.put("hideDetailDataTrace", "Y".equals(plugins.get("detailDataTrace") + ""));

        // 是否经过零值报表的设置:N:非零，Y:零
        String configZeroStatus = JesConfig.getConfigValue(ssId + ".STATUS_FOR_ZERO_VALUE", "N");
        String reportZeroStatus = reportStatusService.getReportZeroStatus(configZeroStatus, ssId, reportId, bankId, dataDate);
        hm.put("configZeroStatus", configZeroStatus);
        // 标识当前报表是否零值表
        hm.put("reportZeroStatus", reportZeroStatus);

        hm.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/bankTree.js", hm));
        hm.put("reportCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportCombo.js", hm));
        hm.put("taskCombo", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/taskCombo.js", hm));
        if ("Y".equals(editable))
            hm.put("func", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/function.js", hm));
        hm.put("advancedExportWin", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/advancedExportWin.js", hm));
        hm.put("modifyList", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/modifyList.js", hm));

        hm.put("reportView", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportView.js", hm));
        hm.put("templateFlowImg", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/templateFlowImg.js", hm));
        hm.put("flowFileUpload", JesConfig.getConfigValue(ssId + "." + ssId + "_FLOW_FILE_UPLOAD", "N"));
        hm.put("reportStatusFlow", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportStatusFlow.js", hm));

        getDataHistoryRowsAndCols(hm, report);
        hm.put("reportAdjustReasonWin", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportAdjustReasonWin.js", hm));

        return TextTemplateUtil.mergingByClassPath("vm/beehive/auditQuery/reportAudit.js", hm);
    }
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////// 报表审核查询结束 /////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 列出报表状态
     */
    @ResponseBody
    @RequestMapping(value = "listReports.ajax", params = "f=*.R0104")
    public List<ReportStatus> listReports(@RequestParam Map<String, String> map) {
        // Lists statuses without instance filtering, then applies reportAuthority for the
        // subsystem and the current user. This handler is reached under function code R0104 rather
        // than R0103.
        List<ReportStatus> reports = reportStatusService.listReports(map);
        reportStatusService.reportAuthority(reports, map.get("ssId"), LoginManager.getUserId());
        return reports;
    }

    // *******************************************************************
    // ***************** 报表填报日志查询 ********************
    // *******************************************************************

    @RequestMapping(value = "dataHistoryQuery.do", params = "f=*.R0109")
    public String dataHistoryQuery(ModelMap model, @RequestParam("ssId") String ssId) {
        // Merges only ssId into the data-history query page. The rows are loaded later through
        // getDataHistorys.
        Map<String, Object> hm = new HashMap<String, Object>();
        hm.put("ssId", ssId);
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/dataHistoryQuery/dataHistoryQueryList.js", hm));
        return "nojspHighcarts";
    }

    /**
     * 报表填报日志列表数据
     */
    @ResponseBody
    @RequestMapping(value = "getDataHistorys.ajax", params = "f=*.R0109")
    public Map<String, Object> getDataHistorys(@RequestParam("start") int start, @RequestParam("limit") int limit,
            @RequestParam Map<String, String> params) {
        Map<String, Object> result = new HashMap<String, Object>();

        // Same enrichment as getDataHistory, without the user filter or modify-type names. The
        // datas and total keys are put only when the count is positive.
        int total = dataHistoryMapper.getDataHistoryCount(params);
        if (total > 0) {
            List<Map<String, Object>> datas = dataHistoryMapper.getDataHistory(new RowBounds(start, limit), params);
            // 查找机构
            Map<String, Inst> instMap = Login.getCachedBank(instMapper);
            for (Map<String, Object> map : datas) {

                Inst inst = instMap.get(map.get("BANK_ID"));
                if (null != inst) {
                    map.put("BANK_NAME", inst.getInstName());
                }

                // 查找报表
                Report report = reportService.getReport((String) map.get("REPORT_ID"), (String) map.get("DATA_DATE"));

                if (null == report)
                    continue;
                map.put("REPORT_NAME", report.getReportName());
                ReportDefine reportDefine = report.getReportDefine();
                Row row = reportDefine.getRows().get((String) map.get("ROW_ID"));
                Col col = reportDefine.getCols().get((String) map.get("COL_ID"));
                if (null != row) {
                    map.put("ROW_NAME", row.getRowName());
                }
                if (null != col) {
                    map.put("COL_NAME", col.getColName());
                }
            }

            result.put("datas", datas);
            result.put("total", total);
        }
        return result;
    }

    // *******************************************************************
    // ***************** 调整原因查询 ********************
    // *******************************************************************

    /**
     * 调整原因查询页面。
     * 
     * @param model
     * @param ssId
     * @return
     */
    @RequestMapping(value = "adjustCause.do", params = "f=*.R0109")
    public String adjustCauseQuery(ModelMap model, @RequestParam("ssId") String ssId, HttpServletResponse response,
            HttpServletRequest request) {
        // The adjust-reason page gets the user's department, the login institution and the
        // configurable label.
        Map<String, Object> hm = new HashMap<String, Object>();

        hm.put("ssId", ssId);
        hm.put("userDeptId", LoginManager.getLogin().getUser().getDepartId());

        hm.put("loginBankId", LoginManager.getLogin().getInstId());

        hm.put("tzyyName", JesConfig.getConfigValue(ssId + ".TZYY_ALIAS",
                MessagesSupport.getMessage(msgKey + "tzyy", null, "调整原因", null)));

        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/adjustCauseQuery/adjustCauseQueryList.js", hm));
        return "nojspHighcarts";
    }

    /**
     * 按报表、机构和数据日期列出调整原因
     * 
     * @param flag
     * @return
     */
    @RequestMapping(value = "listAdjustCause.ajax", params = "f=*.R0109")
    @ResponseBody
    public List<FillMemoFlag> listAdjustCause(@Valid FillMemoFlag flag) {
        // The three key fields become equality filters in the mapper's "f.COLUMN:eq" form.
        Map<String, String> params = new HashMap<String, String>();
        params.put("f.REPORT_ID:eq", flag.getReportId());
        params.put("f.BANK_ID:eq", flag.getBankId());
        params.put("f.DATA_DATE:eq", flag.getDataDate());
        List<FillMemoFlag> reports = fillMemoService.selectByFillMemoFlagKey(params);
        return reports;
    }

    /**
     * 列出调整原因列表数据
     */
    @RequestMapping(value = "adjustCause.ajax", params = "f=*.R0109")
    @ResponseBody
    public List<FillMemoList> adjustCause(@Valid FillMemoList fillList) {
        // The posted list key object is passed directly to the service.
        return fillMemoService.selectByFillMemoListKey(fillList);
    }

    /**
     * 调整原因附件下载
     * 
     * @param fillKey
     * @param request
     * @param response
     */
    @RequestMapping(value = "downloadMemoInfoFile.do", params = "f=*.R0109")
    public void downloadMemoInfoFile(@Valid FillMemoListKey fillKey, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            // The stored file name is URL-encoded as UTF-8 for the header, and the stored bytes
            // are copied to the response. Failures, including a missing record, are only logged.
            FillMemoList fml = fillMemoService.selectByMemoListKey(fillKey);
            response.setContentType("application/octet-stream");// 设置生成的文件类型
            String header = "attachment;filename=" + URLEncoder.encode(fml.getFileName(), "UTF-8");
            String disposition = "Content-Disposition";
            SafeUtil.executeQuietly("response.addHeader(disposition, header);",
                    new Object[] {"response", response, "disposition", disposition, "header", header});
            IOUtil.copy(new ByteArrayInputStream(fml.getTheFile()), response.getOutputStream());
            response.flushBuffer();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Builds the script for each fill-page button, keyed by the names the page templates read. The
     * save-and-refresh button comes from the global "BEEHIVE" set, and every other button comes
     * from the subsystem's own "beehive_report_fill." keys.
     */
    private Map<String, Object> getButtonConfig(String ssId) {
        Map<String, Object> hm = new HashMap<String, Object>();
        // 保存刷新
        ButtonModel buttonModel = buttonService.getButtonByKey("BEEHIVE", "dataFill.SaveButton");
        hm.put("buttonModel", buttonModel.getExtJsSimpleScript());

        // 数据恢复
        ButtonModel dataRecover = buttonService.getButtonByKey(ssId, "beehive_report_fill.data_recover");
        hm.put("dataRecover", dataRecover.getExtJsSimpleScript());
        // 取数
        ButtonModel tableFetchData = buttonService.getButtonByKey(ssId, "beehive_report_fill.table_fetch_data");
        hm.put("tableFetchData", tableFetchData.getExtJsSimpleScript());
        // 计算
        ButtonModel calc = buttonService.getButtonByKey(ssId, "beehive_report_fill.calc");
        hm.put("calc", calc.getExtJsSimpleScript());
        // 汇总
        ButtonModel summary = buttonService.getButtonByKey(ssId, "beehive_report_fill.summary");
        hm.put("summary", summary.getExtJsSimpleScript());
        // 数据校验
        ButtonModel verify = buttonService.getButtonByKey(ssId, "beehive_report_fill.verify");
        hm.put("verify", verify.getExtJsSimpleScript());
        // 查看函数
        ButtonModel viewFunction = buttonService.getButtonByKey(ssId, "beehive_report_fill.view_function");
        hm.put("viewFunction", viewFunction.getExtJsSimpleScript());
        // 提交
        ButtonModel submit = buttonService.getButtonByKey(ssId, "beehive_report_fill.submit");
        hm.put("submit", submit.getExtJsSimpleScript());
        // excel导入
        ButtonModel importExcel = buttonService.getButtonByKey(ssId, "beehive_report_fill.import_excel");
        hm.put("importExcel", importExcel.getExtJsSimpleScript());
        // 调整原因
        ButtonModel adjustReason = buttonService.getButtonByKey(ssId, "beehive_report_fill.adjust_reason");
        hm.put("adjustReason", adjustReason.getExtJsSimpleScript());
        // 审核流程
        ButtonModel auditFlow = buttonService.getButtonByKey(ssId, "beehive_report_fill.audit_flow");
        hm.put("auditFlow", auditFlow.getExtJsSimpleScript());
        // 高级比较
        ButtonModel seniorCompare = buttonService.getButtonByKey(ssId, "beehive_report_fill.senior_compare");
        hm.put("seniorCompare", seniorCompare.getExtJsSimpleScript());
        // 扩展
        ButtonModel expand = buttonService.getButtonByKey(ssId, "beehive_report_fill.expand");
        hm.put("expand", expand.getExtJsSimpleScript());
        // 保存
        ButtonModel save = buttonService.getButtonByKey(ssId, "beehive_report_fill.save");
        hm.put("save", save.getExtJsSimpleScript());
        // 警告
        ButtonModel warning = buttonService.getButtonByKey(ssId, "beehive_report_fill.warning");
        hm.put("warning", warning.getExtJsSimpleScript());

        return hm;
    }

    /**
     * 修改报表零值状态
     * 
     * @param ssId 子系统号
     * @param reportId 报表号
     * @param bankId 机构号
     * @param dataDate 数据日期
     * @param reportZeroStatus 零值状态
     */
    @RequestMapping(value = "updateReportZeroStatus.ajax", params = "f=*.R0103.updateReportZeroStatus")
    @ResponseBody
    public String updateReportZeroStatus(@RequestParam("ssId") String ssId, @RequestParam("reportId") String reportId,
            @RequestParam("bankId") String bankId, @RequestParam("dataDate") String dataDate,
            @RequestParam("reportZeroStatus") String reportZeroStatus) {
        // Returns the service's response text unchanged. This handler and the next one have their
        // own function codes, so rights for them are granted separately from R0103.
        return reportStatusService.updateReportZeroStatus(ssId, reportId, bankId, dataDate, reportZeroStatus);
    }

    /**
     * 获取报表零值状态
     * 
     * @param ssId 子系统号
     * @param reportId 报表号
     * @param bankId 机构号
     * @param dataDate 数据日期
     * @return
     */
    @RequestMapping(value = "getReportZeroStatus.ajax", params = "f=*.R0103.getReportZeroStatus")
    @ResponseBody
    public String getReportZeroStatus(@RequestParam("ssId") String ssId, @RequestParam("reportId") String reportId,
            @RequestParam("bankId") String bankId, @RequestParam("dataDate") String dataDate) {
        // Uses the four-argument service call, which takes no STATUS_FOR_ZERO_VALUE config, unlike
        // the five-argument call used when building the page.
        return reportStatusService.getReportZeroStatus(ssId, reportId, bankId, dataDate);
    }

    /**
     * 获取任务查询起始日期
     * 
     * @param ssId
     * @param endDate
     * @return
     */
    private String getTaskQueryStartDate(String ssId, String endDate) {
        // A blank end date means today. The configured interval, 90 days by default and 21800 when
        // configured as -1, is passed with the end date to DateUtil.getOffsetDay to give the start
        // date.
        if (StringUtils.isBlank(endDate)) {
            endDate = DateUtil.getToday();
        }
        int taskQueryIntervalDays = (int) JesConfig.getConfigValue(ssId + ".TASK_QUERY_INTERVAL_DAYS", 90L);
        if (-1 == taskQueryIntervalDays) {
            taskQueryIntervalDays = 21800;
        }
        return DateUtil.getOffsetDay(taskQueryIntervalDays, endDate);
    }

}
