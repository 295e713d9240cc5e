/*
 * Serves the task management screens of a subsystem: two page handlers render the same script
 * template, with flags that select template or instance mode, and the ajax handlers read and write
 * task templates, task instances and their bank, report, role, filter and department links through
 * TaskManagerService. Writes to link tables clear the old rows and then insert the new ones, with
 * the first element of the posted list naming the rows to replace. Instance-level saves then
 * reconcile the report status rows against the new selection. Task dispatch runs through
 * deploryTask, which both the screen and the external deploryTask.html entry reach: a chain of
 * checks can stop it early with a warning in the log, external calls run synchronously, and screen
 * calls hand the work to a cluster job or a background runnable. Several handlers catch
 * exceptions, log them and return a localized failure message in place of an error response.
 */
package jes.ioc.web.c.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.BatchInfo;
import jes.beehive.entity.DeploryTaskParameter;
import jes.beehive.entity.Operate;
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
import jes.beehive.tools.FrequenceModel;
import jes.ioc.dao.beehive.TaskTemplateMapper;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.SubSystemService2;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.Inst;
import jes.pub.entity.InternationalMsg;
import jes.pub.entity.SummaryType;
import jes.pub.model.CheckedTreeNodeModel;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ResultMsg;
import jes.pub.model.TreeModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.SysSpringJdbcDAO;
import jes.pub.syslog.NoSysLogger;
import jes.pub.syslog.OnlineSysLogger;
import jes.pub.syslog.SysLogger;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.dao.SummaryTypeMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.DependService;
import jes.subsystem.s.InternationalService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.subsystem.s.WorkCalendarService;
import jes.tools.EasyMap;
import jes.tools.ParentChild;
import jes.tools.ParentChildSummary;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 任务模板管理
 */
@Controller
public class TaskManagerController {
    private static final Logger logger = Logger.getLogger(TaskManagerController.class);

    @Autowired
    private SubSystemService2 subSystemService;

    @Autowired
    private TaskManagerService taskManagerService;

    @Autowired
    private SummaryTypeMapper summaryTypeMapper;

    @Autowired
    private InstMapper instMapper;

    @Autowired
    private SummaryRelaMapper summaryRelaMapper;

    @Autowired
    private ReportOperateService reportOperateService;

    @Autowired
    private ReportStatusService reportStatusService;

    @Autowired
    private SysSpringJdbcDAO sysSpringJdbcDAO;

    /**
     * Used only by checkTaskInstanceByStatusOver, which passes it on to the service to resolve an
     * instance's banks.
     */
    @Autowired
    private TaskTemplateMapper taskTemplateMapper;

    @Autowired
    private DependService defineService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private AsynRunner asynRunner;

    @Autowired
    private WorkCalendarService workCalendarService;

    @Autowired
    private InternationalService internationalService;
    @Autowired
    private AuthorityService authorityService;

    @Autowired
    private OnlineLogService onlineLogService;

    /**
     * Renders the template-management screen by building a model map and merging it into the
     * script template taskManager2.js. The output is stored under content for the nojsp view, and
     * taskInstanceManager.do renders the same script with showInstance set to true.
     */
    @RequestMapping(value = "taskManager.do", params = "f=*.R0102")
    public String gotoPage(ModelMap modelMap, @RequestParam("ssId") String ssId, @RequestParam(value = "hasCheck", defaultValue = "false", required = false) Boolean hasCheck) {
        Map<String, Object> m = new HashMap<>();

        m.put("ssId", ssId);
        m.put("showInstance", false);
        // The frequencies go in as a JSON string, so the merged script receives them as literal
        // text and not as a model object.
        m.put("freqList", StringUtil.jsonFromObject(FrequenceModel.getFreqs(ssId)));
        List<Operate> operateList = reportOperateService.getOperateList();
        String language = LoginManager.getLogin().getLocaleLanguage();
        Map<String, InternationalMsg> internationalMap = internationalService.getInternationalMap(ssId, "BUTTON");
        List<Operate> newOperateList = new ArrayList<>();
        // An operation name is replaced with the English text of the BUTTON message keyed operId +
        // "_button" only when such a message exists and the login language contains "en".
        // Otherwise the stored name is kept. The Operate objects returned by the service are
        // changed in place.
        for (Operate oo : operateList) {
            InternationalMsg internationalMsg = internationalMap.get(oo.getOperId() + "_button");
            if (internationalMsg != null && StringUtil.isNotBlank(language)) {
                if (language.indexOf("en") > -1) {
                    oo.setOperName(internationalMsg.getMessageEnContent());
                }
            }
            newOperateList.add(oo);
        }
        m.put("operateList", newOperateList);

        m.put("dependList", defineService.getDependList());
        // The script receives the negation of the request flag. With hasCheck omitted (default
        // false) the template gets true, and hasCheck=true yields false. The instance page always
        // passes true.
        m.put("hasCheck", !hasCheck);
        // The key is ssId + ".DEPT_WORKFLOW_FLAG", with default N. Only a value accepted by
        // StringUtil.isY adds the subsystem's departments to the model.
        String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N");

        m.put("deptWorkFlowFlag", deptWorkFlowFlag);
        if (StringUtil.isY(deptWorkFlowFlag)) {
            m.put("subsystemDepts", authorityService.getDepartmentBySSID(ssId));
        }
        modelMap.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/taskManager2.js", m));
        return "nojsp";
    }

    @ResponseBody
    @RequestMapping(value = "getRependInfoList.ajax", params = "f=*.R0102.getRependInfoList")
    public List<Map<String, Object>> getRependInfoList(@RequestParam("ssId") String ssId, @RequestParam("taskTemplateId") String taskTemplateId) {

        // Dependencies are looked up with the fixed type TASK_TEMPLATE, so this returns the
        // dependency rows attached to the given template id.
        return defineService.getDependInfoList(taskTemplateId, ssId, "TASK_TEMPLATE");
    }

    @RequestMapping(value = "getSummaryTypes.ajax", params = "f=*.R0102.getSummaryTypes")
    @ResponseBody
    public Object getSummaryTypes(@RequestParam("ssId") String ssId) {
        // A name-only entry labelled administrative relation is inserted at index 0 of the
        // mapper's list. It carries no summary type id, and getCheckInstTree treats an empty
        // summaryTypeId as the institutions' own parent hierarchy rather than a summary relation.
        List<SummaryType> listSs = summaryTypeMapper.getSummaryTypesBySsId(ssId);
        SummaryType st = new SummaryType();
        st.setSummaryTypeName(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.xzgx", null, "行政关系", null));
        listSs.add(0, st);
        return listSs;
    }

    @RequestMapping(value = "getWorkCalendars.ajax", params = "f=*.R0102.getWorkCalendars")
    @ResponseBody
    public Object getWorkCalendars(@RequestParam("ssId") String ssId) {
        List<Map<String, Object>> workCalendars = workCalendarService.getWorkCalendars(ssId);
        return workCalendars;
    }

    /**
     * Instance-management variant of gotoPage: it uses the same script and model keys, with
     * showInstance and hasCheck fixed to true.
     */
    @RequestMapping(value = "taskInstanceManager.do", params = "f=*.R0102")
    public String gotoTaskInstanceManage(ModelMap modelMap, @RequestParam("ssId") String ssId) {
        Map<String, Object> m = new HashMap<>();
        m.put("ssId", ssId);
        m.put("showInstance", true);
        m.put("freqList", StringUtil.jsonFromObject(FrequenceModel.getFreqs(ssId)));

        m.put("dependList", defineService.getDependList());

        List<Operate> operateList = reportOperateService.getOperateList();
        String language = LoginManager.getLogin().getLocaleLanguage();
        Map<String, InternationalMsg> internationalMap = internationalService.getInternationalMap(ssId, "BUTTON");
        List<Operate> newOperateList = new ArrayList<>();
        for (Operate oo : operateList) {
            InternationalMsg internationalMsg = internationalMap.get(oo.getOperId() + "_button");
            if (internationalMsg != null && StringUtil.isNotBlank(language)) {
                if (language.indexOf("en") > -1) {
                    oo.setOperName(internationalMsg.getMessageEnContent());
                }
            }
            newOperateList.add(oo);
        }
        m.put("operateList", newOperateList);

        m.put("hasCheck", true);
        String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N");

        m.put("deptWorkFlowFlag", deptWorkFlowFlag);
        if (StringUtil.isY(deptWorkFlowFlag)) {
            m.put("subsystemDepts", authorityService.getDepartmentBySSID(ssId));
        }
        modelMap.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/taskManager2.js", m));

        return "nojsp";
    }

    /**
     * 获取任务信息
     *
     * @param ssId
     */
    @RequestMapping(value = "getTaskTemplatesForCombo.ajax", params = "f=*.R0102.getTaskTemplatesForCombo")
    @ResponseBody
    public Object getTaskTemplateStoreForCombo(@RequestParam("ssId") String ssId) {
        return taskManagerService.getTaskTemplatesForCombo(ssId);
    }

    /**
     * 获取任务信息
     *
     * @param conditionMap
     */
    @RequestMapping(value = "getTaskTemplates.ajax", params = "f=*.R0102.getTaskTemplates")
    @ResponseBody
    public HashMap<String, Object> getTaskTemplates(@RequestParam("start") int start, @RequestParam("limit") int limit, @RequestParam Map<String, String> conditionMap) {
        // The client sends ssId, which is moved to the filter key f.t.ss_id:eq; conditionMap
        // entries reach the service in this field:operator form. The same modified map also feeds
        // the count query, so the page and its total use identical filters.
        conditionMap.put("f.t.ss_id:eq", conditionMap.get("ssId"));
        conditionMap.remove("ssId");
        // The pseudo frequency RH* becomes an IN filter. f.task_frequence:eq=RH* is replaced by
        // f.task_frequence:in with the value 'RHQ','RHM', so templates of both frequencies are
        // listed.
        if ("RH*".equals(conditionMap.get("f.task_frequence:eq"))) {
            conditionMap.put("f.task_frequence:in", "'RHQ','RHM'");
            conditionMap.remove("f.task_frequence:eq");
        }
        List<TaskTemplate> taskTemplateList = taskManagerService.getTaskTemplates(start, limit, conditionMap);
        HashMap<String, Object> map = new HashMap<>();
        map.put("taskTemplateList", taskTemplateList);
        map.put("total", taskManagerService.selectTemplatesCount(conditionMap));
        return map;
    }

    /**
     * taskTemplateId获取任务
     */
    @RequestMapping(value = "getTaskTemplateBytaskTemplateId.ajax", params = "f=*.R0102.getTaskTemplateBytaskTemplateId")
    @ResponseBody
    public TaskTemplate getTaskTemplateBytaskTemplateId(@RequestParam Map<String, String> conditionMap) {
        // The template is returned only when exactly one row matches; zero or several matches give
        // null.
        List<TaskTemplate> taskTemplateList = taskManagerService.getTaskTemplateByTaskTemplateId(conditionMap);
        TaskTemplate taskTemplate = null;
        try {
            if (taskTemplateList.size() == 1) {
                taskTemplate = taskTemplateList.get(0);
            }
        } catch (Exception e) {
            logger.error("操作失败", e);
        }
        return taskTemplate;

    }


    /**
     * 删除任务模板
     *
     * @param key
     */
    @RequestMapping(value = "deleteTaskTemplate.ajax", params = "f=*.R0102.deleteTaskTemplate")
    @ResponseBody
    public String deleteTaskTemplate(@RequestBody TaskTemplateKey key) {
        // Deletion is refused while any task instance of the template exists. Otherwise the
        // template's bank links and report links are removed before the template row itself.
        String taskTemplateId = key.getTaskTemplateId();
        try {
            EasyMap<String, String> map = new EasyMap<>();
            String ssId = key.getSsId();
            map.putValue("ssId", ssId).putValue("taskTemplateId", taskTemplateId);
            int count = taskManagerService.getInstancesCountByTemplateKey(map);
            if (count > 0) {
                return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.mbxywscrw", null, "模板下有未删除的任务，请先删除关联的任务", null);
            }
            taskManagerService.deleteTaskTmplBanks(new TaskTemplateBanksKey(ssId, taskTemplateId));
            taskManagerService.deleteTaskTmplReports(new TaskTemplateReportKey(ssId, taskTemplateId));
            int result = taskManagerService.deleteTaskTemplate(key);
            // Role resources are removed only when exactly one template row was deleted, and
            // deleteRoleResource matches rows on the template id alone, without ssId. An exception
            // at any step is logged and reported with the same failure message as a zero-row
            // delete.
            if (result == 1) {
                deleteRoleResource(taskTemplateId);
                return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.scmb", null, "删除模板", null) + taskTemplateId + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.cg", null, "成功", null);
            } else {
                return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.scmb", null, "删除模板", null) + taskTemplateId + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.sb", null, "失败", null);
            }
        } catch (Exception e) {
            logger.error("deleteTaskTemplate(TaskTemplate) - end：", e);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.scmb", null, "删除模板", null) + taskTemplateId + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.sb", null, "失败", null);
        }
    }

    /**
     * 删除角色资源表里的资源
     *
     * @param taskTemplateId
     */
    private void deleteRoleResource(String taskTemplateId) {
        String sql = "delete from jes_role_resource where res_imp_id=?";
        sysSpringJdbcDAO.getJdbcTemplate().update(sql, taskTemplateId);
    }

    /**
     * 获取机构树
     *
     * @param summaryTypeId
     * @param ssId
     */
    @ResponseBody
    @RequestMapping(value = "getCheckInstTree.ajax", params = "f=*.R0102.getCheckInstTree")
    public TreeModel getInstTree(@RequestParam Map<String, String> map, @RequestParam("summaryTypeId") String summaryTypeId, @RequestParam("taskTemplateId") String taskTemplateId, @RequestParam("ssId") String ssId) {
        // map holds every request parameter, including ssId, taskTemplateId and summaryTypeId, and
        // is passed whole to the bank query. The returned ids decide which nodes are checked.
        List<String> bankIds = taskManagerService.queryCheckBankIdsByTaskTemp(map);
        return getCheckInstTree(summaryTypeId, bankIds);
    }

    @ResponseBody
    @RequestMapping(value = "getFilterInstTree.ajax", params = "f=*.R0102.getFilterInstTree")
    public TreeModel getFilterInstTree(@RequestParam Map<String, String> map, @RequestParam("summaryTypeId") String summaryTypeId, @RequestParam("taskTemplateId") String taskTemplateId, @RequestParam("ssId") String ssId) {
        // Builds the same tree with null bank ids, so no node is checked.
        return getCheckInstTree(summaryTypeId, null);
    }

    /**
     * Nodes come from one of two sources. With an empty summaryTypeId every institution is added
     * under its parentInstId, with the empty-star icon for roots and the full star for the rest.
     * Otherwise nodes come from the cached summary relations of that type. In both branches a node
     * is checked when its id is in bankIds, and null bankIds leaves every node unchecked.
     */
    private TreeModel getCheckInstTree(String summaryTypeId, List<String> bankIds) {
        TreeModel result = new TreeModel();
        if (StringUtil.isEmpty(summaryTypeId)) {
            List<Inst> instList = instMapper.selectAll();
            for (Inst inst : instList) {
                CheckedTreeNodeModel treeNodeModel = new CheckedTreeNodeModel();
                treeNodeModel.setId(inst.getInstId());
                treeNodeModel.setText("[" + inst.getInstId() + "]" + inst.getInstSmpName());
                String parentId = inst.getParentInstId();
                if (StringUtil.isEmpty(parentId)) {
                    treeNodeModel.setIconCls("star-empty-icon");
                } else {
                    treeNodeModel.setIconCls("star-full-icon");
                }
                // In this branch a checked institution also gets the marker ON_TASK in other.
                if (null != bankIds && bankIds.contains(inst.getInstId())) {
                    treeNodeModel.setChecked(true);
                    treeNodeModel.setOther("ON_TASK");

                }
                result.addNode(treeNodeModel, parentId);
            }
            return result;
        } else {
            // Relations and banks come from Login's caches. The ROOT pseudo-node is never emitted,
            // and a child whose parent is ROOT becomes a top-level node with a null parent. Every
            // child id must be in the cached bank map, or the name lookup throws
            // NullPointerException.
            List<ParentChildSummary<String, String>> summaryRelas = Login.getCachedSummaryList(summaryRelaMapper, summaryTypeId);
            Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
            for (ParentChildSummary<String, String> sr : summaryRelas) {
                if (!"ROOT".equals(sr.getChild())) {
                    CheckedTreeNodeModel node = new CheckedTreeNodeModel();
                    String childId = sr.getChild();
                    node.setId(childId);
                    node.setText("[" + childId + "]" + bankMap.get(childId).getInstSmpName());
                    node.setIconCls("star-full-icon");
                    if (null != bankIds && bankIds.contains(childId)) {
                        node.setChecked(true);
                    }
                    if ("ROOT".equals(sr.getParent())) {
                        result.addNode(node, null);
                    } else {
                        result.addNode(node, sr.getParent());
                    }
                }
            }
            return result;
        }
    }


    /**
     * 获取报表列表
     *
     * @param map
     */
    @ResponseBody
    @RequestMapping(value = "getCheckReport.ajax", params = "f=*.R0102.getCheckReport")
    public List<Map<String, Object>> getCheckReport(@RequestParam Map<String, String> map) {
        // usingFlag is forced to Y, replacing any value the client sent, before the report query
        // runs.
        map.put("usingFlag", Constant.WHETHER.Y.toString());
        return taskManagerService.getCheckReport(map);
    }

    @ResponseBody
    @RequestMapping(value = "getTemplateReportsByOrder.ajax", params = "f=*.R0102.getTemplateReportsByOrder")
    public List<Map<String, Object>> getTemplateReportsByOrder(@RequestParam("ssId") String ssId, @RequestParam("taskTemplateId") String taskTemplateId) {

        return taskManagerService.getTemplateReportsByOrder(ssId, taskTemplateId);
    }

    @ResponseBody
    @RequestMapping(value = "getInstanceReportsByOrder.ajax", params = "f=*.R0102.getInstanceReportsByOrder")
    public List<Map<String, String>> getInstanceReportsByOrder(@RequestParam Map<String, String> map) {

        return taskManagerService.getInstanceReportsByOrder(map);
    }

    @ResponseBody
    @RequestMapping(value = "insertTaskTemplate.ajax", params = "f=*.R0102.insertTaskTemplate")
    public Object insertTaskTemplate(TaskTemplate taskTemplate, @RequestParam(value = "dependTypes", required = false) String dependTypes[], @RequestParam(value = "flagIds", required = false) String[] flagIds, @RequestParam(value = "params", required = false) String params[]) {
        // The same reset is repeated in updateTaskTemplate, and initAuto and needReday are forced
        // to N as well, so a manual template carries no automatic start settings.
        if ("MANUAL".equals(taskTemplate.getStartMode())) {
            // 手工启动时 将 自动生成时间，偏移量设为空，设为手工录入
            taskTemplate.setStartTime(null);
            taskTemplate.setOffsetDays(null);
            taskTemplate.setInitOpers(null);
            taskTemplate.setInitAuto("N");
            taskTemplate.setNeedReday("N");
        }
        try {
            // Both the id and the name must be unused. A non-empty result from selectByPrimaryKey
            // or selectByName stops the insert with a message, and only a service return of
            // exactly 1 counts as saved.
            TaskTemplate tt = taskManagerService.selectByPrimaryKey(taskTemplate);
            if (!StringUtil.isEmpty(tt)) {
                return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rwmbidcz", null, "任务模板ID已经存在", null));
            }
            TaskTemplate ttByName = taskManagerService.selectByName(taskTemplate);
            if (!StringUtil.isEmpty(ttByName)) {
                return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rwmbmccz", null, "任务模板名称已经存在", null));
            }
            int reslut = taskManagerService.insertTaskTemplate(taskTemplate, dependTypes, flagIds, params);
            if (reslut == 1) {
                if ("AUTO".equals(taskTemplate.getStartMode())) {
                }
                return new EasyResult4FormSubmit(true, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rwmbbccg", null, "任务模板保存成功！！！", null));
            } else {
                return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rwmbbcsb", null, "任务模板保存失败！！！", null));
            }
        } catch (Exception e) {
            logger.error("任务模板保存失败！！！", e);
            // The cause's message is preferred, so an exception that wraps a database error
            // reports the inner text. With no cause the outer message is used, and that message
            // can be null.
            return new EasyResult4FormSubmit(false, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    @ResponseBody
    @RequestMapping(value = "updateTaskTemplate.ajax", params = "f=*.R0102.updateTaskTemplate")
    public Object updateTaskTemplate(TaskTemplate taskTemplate, @RequestParam(value = "dependTypes", required = false) String dependTypes[], @RequestParam(value = "flagIds", required = false) String[] flagIds, @RequestParam(value = "params", required = false) String params[]) {
        if ("MANUAL".equals(taskTemplate.getStartMode())) {
            // 手工启动时 将 自动生成时间，偏移量设为空，设为手工录入
            taskTemplate.setStartTime(null);
            taskTemplate.setOffsetDays(null);
            taskTemplate.setInitOpers(null);
            taskTemplate.setInitAuto("N");
            taskTemplate.setNeedReday("N");
        }
        try {
            // With bankBySumType Y the template's explicit bank links are deleted before the
            // update; with any other value they are kept. The update's return value is not
            // checked, so any call that does not throw is reported as saved.
            if ("Y".equals(taskTemplate.getBankBySumType())) {
                taskManagerService.deleteTaskTmplBanks(new TaskTemplateBanksKey(taskTemplate.getSsId(), taskTemplate.getTaskTemplateId()));
            }
            taskManagerService.updateTaskTemplate(taskTemplate, dependTypes, flagIds, params);
            if ("AUTO".equals(taskTemplate.getStartMode())) {
            }
            return new EasyResult4FormSubmit(true, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rwmbbccg", null, "任务模板保存成功！！！", null));
        } catch (Exception e) {
            logger.error("任务模板保存失败！！！", e);
            return new EasyResult4FormSubmit(false, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    @ResponseBody
    @RequestMapping(value = "getTaskTemplatesOfReport.ajax", params = "f=*.R0102.getTaskTemplatesOfReport")
    public Object getTaskTemplatesOfReport(@RequestParam("ssId") String ssId, @RequestParam("reportIds") String reportIds, @RequestParam("reportIds") List<String> reportIdList, @RequestParam("taskTemplateId") String taskTemplateId) {
        try {
            EasyMap<String, String> map = new EasyMap<>();
            map.putValue("ssId", ssId).putValue("reportIds", reportIds);
            List<Map<String, String>> reportTemps = taskManagerService.getTaskTemplatesOfReport(map);
            Map<String, List<String>> result = new HashMap<>();
            for (String riList : reportIdList) {
                List<String> ttList = new LinkedList<>();
                for (Map<String, String> r : reportTemps) {
                    String reportId = r.get("REPORT_ID");
                    String temId = r.get("TASK_TEMPLATE_ID");
                    if (!temId.equals(taskTemplateId) && riList.replace("'", "").equals(reportId)) {
                        ttList.add(temId);
                    }
                }
                if (ttList.size() != 0) {
                    result.put(riList, ttList);
                }
            }
            return result.size() != 0 ? result : 0;
        } catch (Exception e) {
            logger.error("获取模板对应的报表信息失败", e);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.hqbbsssb", null, "获取模板对应的报表信息失败", null);
        }
    }

    @ResponseBody
    @RequestMapping(value = "saveTaskTemplateReports.ajax", params = "f=*.R0102.saveTaskTemplateReports")
    public Object saveTaskTemplateReports(@RequestBody List<TaskTemplateReport> templateReports) {
        try {
            // The first element supplies the key whose report rows are cleared, so every posted
            // entry must belong to the same template; each element is then inserted. An empty list
            // throws on get(0) and ends in the failure string.
            taskManagerService.deleteTaskTmplReports(templateReports.get(0));
            for (TaskTemplateReport templateReport : templateReports) {
                taskManagerService.insertTaskTmplReport(templateReport);
            }
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.hqbbsscg", null, "保存模板对应的报表信息成功", null);
        } catch (Exception e) {
            logger.error("保存模板对应的报表信息失败", e);
            return "保存模板对应的报表信息失败";
        }
    }

    @ResponseBody
    @RequestMapping(value = "saveTaskInstanceReports.ajax", params = "f=*.R0102.saveTaskInstanceReports")
    public Object saveTaskInstanceReports(@RequestBody List<TaskInstanceReports> instanceReports) {
        try {
            // The first element supplies ssId, template id and data date for the whole list, and
            // the instance's report rows are cleared before anything is inserted.
            TaskInstanceReports taskInstanceReport = instanceReports.get(0);
            String ssId = taskInstanceReport.getSsId();
            String taskTemplateId = taskInstanceReport.getTaskTemplateId();
            String dataDate = taskInstanceReport.getDataDate();
            //根据子系统编号，任务编号，任务日期删除对应的任务报表信息
            taskManagerService.deleteTaskInstanceReports(new TaskInstanceKey(ssId, taskTemplateId, dataDate));
            // A first element with an empty report id stands for an empty selection. Every status
            // row of the instance is deleted, nothing is inserted, and the success message is
            // returned.
            if (StringUtil.isEmpty(taskInstanceReport.getReportId())) {
                taskManagerService.deleteTaskInstanceReportStus(new TaskInstanceKey(ssId, taskTemplateId, dataDate));
                return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bcjgxxcg", null, "保存任务对应的机构信息成功", null);
            }
            //获取需要删除的任务状态表中的报表
            List<String> statusReports = taskManagerService.selectReportStatusReports(ssId, taskTemplateId, dataDate);
            List<String> insertReportIds = new ArrayList<>();
            for (TaskInstanceReports instanceReport : instanceReports) {

                taskManagerService.insertTaskInstanceReport(instanceReport);
                insertReportIds.add(instanceReport.getReportId());
            }
            //处理需要删除的报表信息
            List<String> tempReportIds = new ArrayList<>();
            tempReportIds.addAll(insertReportIds);
            // Reconciles the new selection with the status table. After the two removeAll calls,
            // insertReportIds holds only newly chosen reports and statusReports only dropped ones.
            // With status {R1,R2} and posted {R2,R3}, R1's status rows are deleted and R3 is
            // initialized. tempReportIds keeps the full posted list because insertReportIds is
            // reduced first.
            insertReportIds.removeAll(statusReports);
            statusReports.removeAll(tempReportIds);
            for (String reportId : statusReports) {
                taskManagerService.deleteReportStusByReportId(ssId, taskTemplateId, dataDate, reportId);
            }
            //根据保存的报表初始化报表状态
            Map<String, String> params = new HashMap<>();
            params.put("ssId", ssId);
            params.put("taskTemplateId", taskTemplateId);
            params.put("dataDate", dataDate);
            // Status rows for the newly chosen reports are created for each of the instance's
            // checked banks, fetched with the same query the bank tree uses.
            List<String> instIds = taskManagerService.queryCheckBankIdsByTaskTemp(params);
            taskManagerService.ininReportStatus(ssId, taskTemplateId, dataDate, instIds, insertReportIds);

            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bcjgxxcg", null, "保存任务对应的机构信息成功", null);
        } catch (Exception e) {
            logger.error("保存任务对应的报表信息失败", e);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bcjgxxsb", null, "保存任务对应的机构信息失败", null);
        }
    }

    @ResponseBody
    @RequestMapping(value = "saveTaskTemplateBanks.ajax", params = "f=*.R0102.saveTaskTemplateBanks")
    public Object saveTaskTemplateBanks(@RequestBody List<TaskTemplateBanks> templateBanks) {
        try {
            // Same clear-then-insert as saveTaskTemplateReports, keyed by the first posted bank;
            // an empty list ends in the failure string.
            taskManagerService.deleteTaskTmplBanks(templateBanks.get(0));
            for (TaskTemplateBanks templateBank : templateBanks) {
                taskManagerService.insertTaskTmplBank(templateBank);
            }
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.hqbbsscg", null, "保存模板对应的报表信息成功", null);
        } catch (Exception e) {
            logger.error("保存模板对应的机构信息失败", e);
            return "保存模板对应的机构信息失败";
        }
    }

    @ResponseBody
    @RequestMapping(value = "saveTaskInstanceBanks.ajax", params = "f=*.R0102.saveTaskInstanceBanks")
    public Object saveTaskInstanceBanks(@RequestBody List<TaskInstanceBanks> taskInstanceBanks) {
        try {
            // Banks counterpart of saveTaskInstanceReports. The instance's bank rows are cleared,
            // then status rows are reconciled so dropped banks lose theirs and new banks are
            // initialized for every report of the instance.
            TaskInstanceBanks instanceBank = taskInstanceBanks.get(0);
            String ssId = instanceBank.getSsId();
            String taskTemplateId = instanceBank.getTaskTemplateId();
            String dataDate = instanceBank.getDataDate();
            //根据子系统编号，任务编号，任务日期删除对应的任务机构信息
            taskManagerService.deleteTaskInstanceBanks(new TaskInstanceKey(ssId, taskTemplateId, dataDate));
            // An empty bank id on the first element clears every status row of the instance and,
            // like the normal path, clears the login attributes under the instance key before
            // returning.
            if (StringUtil.isEmpty(instanceBank.getBankId())) {
                taskManagerService.deleteTaskInstanceReportStus(new TaskInstanceKey(ssId, taskTemplateId, dataDate));
                Login login = LoginManager.getLogin();
                login.clearAttributes(TI_INST + taskTemplateId + "\t" + dataDate);
                return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bcjgxxcg", null, "保存任务对应的机构信息成功", null);
            }
            //获取需要删除的任务状态表中的机构
            List<String> statusBanks = taskManagerService.selectReportStatusBanks(ssId, taskTemplateId, dataDate);
            List<String> insertBankIds = new ArrayList<>();
            for (TaskInstanceBanks taskInstanceBank : taskInstanceBanks) {
                taskManagerService.insertTaskInstanceBank(taskInstanceBank);
                insertBankIds.add(taskInstanceBank.getBankId());
            }
            //处理需要删除的机构信息
            List<String> tempBankIds = new ArrayList<>();
            tempBankIds.addAll(insertBankIds);
            // Same two-way difference as for reports: with status {B1,B2} and posted {B2,B3}, B1's
            // status rows are deleted and B3 is initialized for the instance's reports.
            insertBankIds.removeAll(statusBanks);
            statusBanks.removeAll(tempBankIds);
            for (String bankId : statusBanks) {
                taskManagerService.deleteReportStusByBankId(ssId, taskTemplateId, dataDate, bankId);
            }
            //根据保存的机构初始化报表状态
            Map<String, String> params = new HashMap<>();
            params.put("ssId", ssId);
            params.put("taskTemplateId", taskTemplateId);
            params.put("dataDate", dataDate);
            List<String> reportIds = taskManagerService.getInstanceReports(params);
            taskManagerService.ininReportStatus(ssId, taskTemplateId, dataDate, insertBankIds, reportIds);
            // Login attributes under the instance key are cleared after every successful bank
            // change; for template T1 and data date D1 the key is "TI_INST\tT1\tD1".
            Login login = LoginManager.getLogin();
            login.clearAttributes(TI_INST + taskTemplateId + "\t" + dataDate);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bcjgxxcg", null, "保存任务对应的机构信息成功", null);
        } catch (Exception e) {
            logger.error("保存任务对应的机构信息失败", e);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bcjgxxsb", null, "保存任务对应的机构信息失败", null);
        }
    }

    /**
     * Public prefix for per-instance login attribute keys; tab characters separate the prefix, the
     * template id and the data date.
     */
    public static final String TI_INST = "TI_INST\t";

    /**
     * 获取上一期的数据日期
     *
     * @param taskFrequence
     */
    @ResponseBody
    @RequestMapping(value = "getPrevDataDate.ajax", params = "f=*.R0102.getPrevDataDate")
    public Object getPreDataDate(@RequestParam("taskFrequence") String taskFrequence) {
        // RH* returns the data date of the period that contains today; any other frequency returns
        // the data date of the previous period.
        FrequenceType type = FrequenceType.getTypeByString(taskFrequence);
        if ("RH*".equals(taskFrequence)) {
            return Frequence.getInstance(DateUtil.getToday(), type).getDataDate();
        }
        return Frequence.getInstance(DateUtil.getToday(), type).prev().getDataDate();
    }

    /**
     * 第三方调度根据任务模板号和任务日期下发任务
     */
    @ResponseBody
    @RequestMapping("deploryTask.html")
    public Object deploryTaskOpen(DeploryTaskParameter parameterObject) {
        // External entry point. It fills defaults (isEtlStaus N, isInitAuto N, selectiveTaskStatus
        // INPUT), sets the user to system and marks the call as coming from another scheduler, so
        // deploryTask runs the core synchronously with NoSysLogger. The early-exit checks in
        // deploryTask return a successful result, so success is 0 only after a failed core run or
        // an exception. In the exception case the exception text is added as exceptionMsg.
        Map<String, Object> result = new HashMap<>();
        if (StringUtil.isBlank(parameterObject.getIsEtlStaus())) {
            parameterObject.setIsEtlStaus("N");
        }
        if (StringUtil.isBlank(parameterObject.getIsInitAuto())) {
            parameterObject.setIsInitAuto("N");
        }
        if (StringUtil.isBlank(parameterObject.getSelectiveTaskStatus())) {
            parameterObject.setSelectiveTaskStatus("INPUT");
        }
        parameterObject.setLoginUser("system");
        parameterObject.setOtherScheduler(true);
        try {
            EasyResult4FormSubmit result4FormSubmit = deploryTask(parameterObject);
            result.put("success", result4FormSubmit.isSuccess() ? 1 : 0);
        } catch (Exception e) {
            result.put("success", 0);
            result.put("exceptionMsg", getExceptionMsg(e));
            logger.error("第三方下发任务失败:taskTemplateId=" + parameterObject.getTaskTemplateId() + ", ssId=" + parameterObject.getSsId() + ",dataDate=" + parameterObject.getDataDate(), e);
        }
        return StringUtil.jsonFromObject(result);
    }

    @ResponseBody
    @RequestMapping("runBatch.html")
    public Object runBatch(final DeploryTaskParameter parameterObject) {
        // Runs a batch for the external scheduler. A null BatchInfo means no batch ran, and the
        // reply carries a hint to enable automatic batch runs and choose operations. Otherwise
        // beehive_batch_err is queried for the batch id: no rows gives success 1, and each
        // distinct REPORT_ID and OPERATE pair adds one line to exceptionMsg made of the localized
        // report label, the id, the operation and the localized error word.
        Map<String, Object> result = new HashMap<>();
        parameterObject.setLoginUser("system");
        parameterObject.setOtherScheduler(true);
        try {
            BatchInfo batchInfo = taskManagerService.runBatch(parameterObject);
            if (null == batchInfo) {
                result.put("exceptionMsg", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.qjcrwmb", null, "请检查任务模板是否勾选自动跑批，并选择了自动执行操作", null));
                result.put("success", 0);
            } else {
                String errorSql = "select REPORT_ID, OPERATE from beehive_batch_err where BATCH_ID =? group by REPORT_ID, OPERATE order by REPORT_ID";
                List<Map<String, Object>> el = JdbcSupportDAO.getJdbcTemplate().queryForList(errorSql, batchInfo.getBatchId());
                if (null == el || 0 == el.size()) {
                    result.put("success", 1);
                } else {
                    result.put("success", 0);
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, Object> map : el) {
                        sb.append(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bb", null, "报表", null) + ":").append(map.get("REPORT_ID")).append(map.get("OPERATE")).append(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.cc", null, "出错", null) + ";").append('\n');
                    }
                    result.put("exceptionMsg", sb.toString());
                }
            }
        } catch (Exception e) {
            result.put("success", 0);
            result.put("exceptionMsg", getExceptionMsg(e));
            logger.error("第三方调度批处理失败:taskTemplateId=" + parameterObject.getTaskTemplateId() + ", ssId=" + parameterObject.getSsId() + ",dataDate=" + parameterObject.getDataDate(), e);
        }
        return StringUtil.jsonFromObject(result);
    }

    /**
     * Returns the exception message. When the message is null it returns the stack trace frames,
     * one per line.
     */
    private String getExceptionMsg(Exception e) {
        StringBuilder msg = new StringBuilder();
        if (null == e.getMessage()) {
            for (StackTraceElement ste : e.getStackTrace()) {
                msg.append(ste.toString()).append('\n');
            }
        } else {
            msg.append(e.getMessage());
        }
        return msg.toString();
    }

    /**
     * 根据任务模板号和任务日期下发任务
     */
    @ResponseBody
    @RequestMapping(value = "deploryTask.ajax", params = "f=*.R0102.deploryTask")
    public EasyResult4FormSubmit deploryTask(final DeploryTaskParameter parameterObject) {
        // threadId is a fresh UUID that keys the OnlineSysLogger entries for this dispatch and is
        // returned as the result message; external calls log through NoSysLogger instead.
        final String threadId = StringUtil.getUUID();
        final SysLogger sysLogger = parameterObject.getOtherScheduler() ? new NoSysLogger() : new OnlineSysLogger(threadId, LoginManager.getUserId(), onlineLogService);
        String ssId = parameterObject.getSsId();
        // Distributed dispatch is enabled by the config key ssId + "." + ssId +
        // "_DEPLORY_TASK_DJOB", with default N. For ssId S1 the key is S1.S1_DEPLORY_TASK_DJOB and
        // the job id is DEPLORY_TASK_S1.
        final boolean useDjob = Constant.WHETHER.Y.name()
                .equals(JesConfig.getConfigValue(ssId + "." + ssId + "_" + "DEPLORY_TASK" + "_DJOB", "N"));
        String djobId = "DEPLORY_TASK" + "_" + ssId;
        final String taskTemplateId = parameterObject.getTaskTemplateId();
        String dataDate = parameterObject.getDataDate();
        sysLogger.info(String.format(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog1", null, "开始下发任务-> 子系统：%s，任务编号：%s，数据日期：%s，分布式下发：%s", null), ssId, taskTemplateId, dataDate, useDjob));

        // Every early return below hands back this success result carrying threadId, and the
        // reason is written only to sysLogger.
        EasyResult4FormSubmit result = new EasyResult4FormSubmit(true, threadId);

        // The checks run in order: an already issued cluster job (only when distributed), a
        // missing template, an existing instance, then the batch and frequency rule. The first
        // failing check stops the dispatch.
        if (useDjob && taskManagerService.isExistDjob(djobId, dataDate, taskTemplateId)) {
            sysLogger.warn(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rwyxfgl", null, "任务已经下发,请查看任务管理", null));
            return result;
        }

        // A blank login user is taken from the current login; external calls arrive with system
        // already set.
        if (StringUtil.isBlank(parameterObject.getLoginUser())) {
            parameterObject.setLoginUser(LoginManager.getLogin().getUserId());
        }

        TaskTemplate taskTemplate = taskManagerService.selectByPrimaryKey(new TaskTemplateKey(ssId, taskTemplateId));
        if (taskTemplate == null) {
            sysLogger.warn(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rwmbbbcz", null, "任务模板不存在请确认！", null));
            return result;
        }

        String frequence = taskTemplate.getTaskFrequence();
        TaskInstance taskInstance = new TaskInstance();
        taskInstance.setSsId(ssId);
        taskInstance.setTaskTemplateId(taskTemplateId);
        // The instance lookup uses the data date converted by Frequence for the template's
        // frequency. The later batch check, cluster job and report check receive dataDate as it
        // was passed in.
        FrequenceType type = FrequenceType.getTypeByString(frequence);
        String rightDataDate = Frequence.getInstance(dataDate, type).getDataDate();
        taskInstance.setDataDate(rightDataDate);
        TaskInstance isExist = taskManagerService.selectByPrimaryKey(taskInstance);
        if (isExist != null) {
            sysLogger.warn(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.rwycz", null, "任务已存在， 无法重复下发！", null));
            return result;
        }

        Map<String, String> checkByBatchAndFrequenceMap = taskManagerService.checkByBatchAndFrequence(ssId, taskTemplateId, dataDate, taskTemplate.getTaskBatch(),
                taskTemplate.getTaskFrequence());
        // The service signals rejection with errorInfo equal to the string false and puts the
        // explanation in msg.
        if ("false".equals(checkByBatchAndFrequenceMap.get("errorInfo"))) {
            sysLogger.warn(checkByBatchAndFrequenceMap.get("msg"));
            return result;
        }
        // External calls run deploryTaskCore on this thread and report its outcome. Screen calls
        // either issue a cluster job that carries the parameters as JSON, or run deploryTask on
        // asynRunner, and in both cases continue at once.
        if (parameterObject.getOtherScheduler()) {
            boolean success = true;
            try {
                taskManagerService.deploryTaskCore(parameterObject, sysLogger);
            } catch (Exception e) {
                success = false;
                sysLogger.error("", e);
                logger.error("下发任务失败:taskTemplateId=" + parameterObject.getTaskTemplateId() + ", ssId=" + parameterObject.getSsId() + ",dataDate=" + parameterObject.getDataDate(), e);
            }
            return new EasyResult4FormSubmit(success, threadId);
        } else {
            if (useDjob) {
                clusterService.issuedDjob(djobId, dataDate, StringUtil.jsonFromObject(parameterObject));
            } else {
                // The login is copied for the worker before the runnable is submitted and is
                // installed inside run, so the service works with the caller's login on the other
                // thread.
                final Login login = LoginManager.getLogin().getNewInstanceBeforeNewThread(threadId);
                asynRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        LoginManager.setLogin(login);
                        taskManagerService.deploryTask(parameterObject, sysLogger);
                    }
                });
            }

        }
        // Only screen calls reach this check. It runs right after the dispatch is handed off, so
        // the deployment can still be in progress, and any invalid-report text is logged as a
        // warning without changing the result.
        sysLogger.info(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.onlinelog9", null, "开始检查报表口径信息", null));

        String checkMsg = taskManagerService.getInvalidReportsMsg(ssId, taskTemplateId, dataDate);
        if (StringUtil.isNotBlank(checkMsg)) {
            sysLogger.warn(checkMsg);
        }

        return result;
    }

    /**
     * 查询任务实例
     *
     * @param conditionMap
     */
    @RequestMapping(value = "getTaskInstances.ajax", params = "f=*.R0102.getTaskInstances")
    @ResponseBody
    public HashMap<String, Object> getTaskInstances(@RequestParam("start") int start, @RequestParam("limit") int limit, @RequestParam Map<String, String> conditionMap) {

        // conditionMap is passed as sent, including start and limit, and the total comes from the
        // instance count for the same map.
        List<TaskInstance> taskInstances = taskManagerService.getTaskInstances(start, limit, conditionMap);
        int count = taskManagerService.getInstancesCountByTemplateKey(conditionMap);
        HashMap<String, Object> map = new HashMap<>();
        map.put("taskInstances", taskInstances);
        map.put("total", count);
        return map;
    }

    /**
     * 获取任务和角色的关系 表
     */
    @RequestMapping(value = "getCheckedRole.ajax", params = "f=*.R0102.getCheckedRole")
    @ResponseBody
    public List<Map<String, String>> getCheckedRole(@RequestParam("ssId") String ssId, @RequestParam("taskTemplateId") String taskTemplateId) {
        return taskManagerService.getCheckedRole(ssId, taskTemplateId);
    }

    /**
     * 保存任务和角色的关系 表
     *
     * @param roleResources
     */
    @RequestMapping(value = "saveRoleResOfTaskTpl.ajax", params = "f=*.R0102.saveRoleResOfTaskTpl")
    @ResponseBody
    public String saveRoleResOfTaskTpl(@RequestBody List<Map<String, String>> roleResources) {
        try {
            // The first element supplies the key for deleting existing role links, and an empty
            // roleId there means clear only. Each element is then added, and a negative return
            // stops the loop with the failure message.
            taskManagerService.deleteBy3PrimaryKeyForTaskTpl(roleResources.get(0));
            if (StringUtil.isEmpty(roleResources.get(0).get("roleId"))) {
                return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.wmbszjscg", null, "为模板设置角色成功", null);
            }
            for (Map<String, String> rs : roleResources) {
                int result = taskManagerService.addRoleTaskTpl(rs);
                if (result < 0) {
                    return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.wmbszjssb", null, "为模板设置角色失败", null);
                }
            }
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.wmbszjscg", null, "为模板设置角色成功", null);
        } catch (Exception e) {
            logger.error("为模板设置角色失败", e);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.wmbszjssb", null, "为模板设置角色失败", null);
        }
    }

    /**
     * 删除任务
     *
     * @param taskInstanceKeys
     */
    @RequestMapping(value = "deleteTaskInstance.ajax", params = "f=*.R0102.deleteTaskInstance")
    @ResponseBody
    public String deleteTaskInstance(@RequestBody List<TaskInstanceKey> taskInstanceKeys) {
        return taskManagerService.deleteTaskInstanceAndData(taskInstanceKeys);
    }


    /**
     * 校验任务模板对应的所有报表是否都已经处于OVER状态
     */
    @RequestMapping(value = "checkTaskInstanceByStatusOver.ajax", params = "f=*.R0102.checkTaskInstanceByStatusOver")
    @ResponseBody
    public Map<String, Object> checkTaskInstanceByStatusOver(@RequestBody TaskInstance taskInstance) {
        Map<String, String> conditionMap = new HashMap<>();
        conditionMap.put("ssId", taskInstance.getSsId());
        conditionMap.put("taskTemplateId", taskInstance.getTaskTemplateId());
        conditionMap.put("dataDate", taskInstance.getDataDate());
        // The template's summaryTypeId, or an empty string when it is absent or when not exactly
        // one template matches, is passed on to decide how the instance's banks are resolved.
        List<TaskTemplate> taskTemplates = taskManagerService.getTaskTemplateByTaskTemplateId(conditionMap);

        if (taskTemplates.size() == 1) {
            TaskTemplate taskTemplate = taskTemplates.get(0);
            conditionMap.put("summaryTypeId", null == taskTemplate.getSummaryTypeId() ? "" : taskTemplate.getSummaryTypeId());
        } else {
            conditionMap.put("summaryTypeId", "");
        }

        Map<String, Object> result = new HashMap<>();
        try {
            List<ParentChild<String, String>> instAuthList = taskManagerService.getTaskInstceBanks(taskTemplateMapper, conditionMap);
            List<Map<String, String>> reportList = new ArrayList<>();
            // Builds an SQL IN list that starts with '' so it is never empty, with each bank id
            // quoted and its inner quotes doubled. Banks A and B'C give '','A','B''C'.
            String instId = "''";
            for (ParentChild<String, String> pc : instAuthList) {
                instId += ",'" + quoteLiteral(pc.getChild()) + "'";
            }
            conditionMap.put("instId", instId);
            reportList = reportStatusService.getReportListByTask(conditionMap);
            // success is the Boolean true only when every report's INPUT_STATUS is OVER. An empty
            // report list or an exception sets the string "false" instead of a Boolean.
            if (reportList.size() > 0) {
                boolean flag = true;
                for (Map<String, String> map : reportList) {
                    if (!"OVER".equals(map.get("INPUT_STATUS"))) {
                        flag = false;
                        break;
                    }
                }
                result.put("success", flag);
            } else {
                result.put("success", "false");
            }
        } catch (Exception e) {
            logger.error("操作失败", e);
            result.put("success", "false");
        }
        return result;
    }

    /**
     * A null value becomes an empty string, so it adds an '' entry to the list.
     */
    private static String quoteLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * 改变任务的状态
     *
     * @param taskInstance
     */
    @RequestMapping(value = "changeTaskStatus.ajax", params = "f=*.R0102.changeTaskStatus")
    @ResponseBody
    public String changeTaskStatus(@RequestBody TaskInstance taskInstance) {
        try {
            // Exactly one updated row counts as success; zero rows or an exception report failure.
            int result = taskManagerService.updateByPrimaryKeySelective(taskInstance);
            if (result == 1) {
                return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.czcg", null, "操作成功", null);
            } else {
                return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.czsb", null, "操作失败", null);
            }
        } catch (Exception e) {
            logger.error("操作失败", e);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.czsb", null, "操作失败", null);
        }

    }

    /**
     * 获取任务频率
     *
     * @param ssId
     */
    @RequestMapping("getFrequences.ajax")
    @ResponseBody
    public List<Map<String, String>> getFrequences(@RequestParam("ssId") String ssId) {
        List<Map<String, String>> frequences = FrequenceModel.getFreqs(ssId);
        return frequences;
    }

    /**
     * 获取任务频率
     *
     * @param ssId
     */
    @RequestMapping("getFrequencesAndPrevDate.ajax")
    @ResponseBody
    public List<Map<String, String>> getFrequencesAndPrevDate(@RequestParam("ssId") String ssId) {
        List<Map<String, String>> frequences = FrequenceModel.getFreqsAndPrevDate(ssId);
        return frequences;
    }

    @ResponseBody
    @RequestMapping(value = "saveTaskBRFilter.ajax", params = "f=*.R0102.saveTaskBRFilter")
    public Object saveTaskBRFilter(@RequestParam("ssId") String ssId, @RequestParam("templateId") String templateId, @RequestBody List<Map<String, String>> datas) {
        try {
            taskManagerService.saveTaskBRFilter(ssId, templateId, datas);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bccg", null, "保存成功", null);
        } catch (Exception e) {
            logger.error("保存失败", e);
            return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.bcsb", null, "保存失败", null);
        }
    }

    @ResponseBody
    @RequestMapping(value = "getTaskBRFilter.ajax", params = "f=*.R0102.getTaskBRFilter")
    public Object getTaskBRFilter(@RequestParam("ssId") String ssId, @RequestParam("templateId") String templateId) {
        return taskManagerService.getTaskBRFilter(ssId, templateId);
    }

    @ResponseBody
    @RequestMapping(value = "getWorkFlowDept.ajax", params = "f=*.R0102.getDept")
    public List<Map<String, Object>> getWorkFlowDept(@RequestParam("ssId") String ssId, @RequestParam("taskTemplateId") String taskTemplateId, @RequestParam(value = "backDeptFlag", required = false) String backDeptFlag) {
        // With backDeptFlag Y the last department of the workflow is removed from the returned
        // list; an empty list is returned unchanged.
        List<Map<String, Object>> workFlowDepts = taskManagerService.getWorkFlowDept(ssId, taskTemplateId);
        if (StringUtil.isY(backDeptFlag) && workFlowDepts.size() > 0) {
            workFlowDepts.remove(workFlowDepts.get(workFlowDepts.size() - 1));
        }
        return workFlowDepts;
    }

    @ResponseBody
    @RequestMapping(value = "saveWorkFlowDept.ajax", params = "f=*.R0102.save")
    public Object saveJob(@RequestParam("ssId") String ssId, @RequestParam("taskTemplateId") String taskTemplateId, @RequestParam(value = "deptIds", required = false) List<String> deptIds, @RequestParam(value = "shouldVerifyFlags", required = false) List<String> shouldVerifyFlags, @RequestParam(value = "openWarns", required = false) List<String> openWarns) {

        try {
            // A failure returns ResultMsg failure without details, and the exception is only
            // logged.
            taskManagerService.saveWorkFlowDept(ssId, taskTemplateId, deptIds, shouldVerifyFlags, openWarns);
        } catch (Exception e) {
            logger.error("", e);
            return ResultMsg.getFailureOnly();
        }
        return ResultMsg.getSuccessOnly();
    }

    @ResponseBody
    @RequestMapping(value = "getHoldDeptFlag.ajax", params = "f=*.R0102")
    public ResultMsg getHoldDeptFlag(@RequestParam("ssId") String ssId, @RequestParam("taskTemplateId") String taskTemplateId) {

        // Succeeds only when the workflow has more than one department and the current user's
        // department equals the DEPT_ID of the last one, so a workflow with a single department
        // always returns failure.
        List<Map<String, Object>> workFlowDepts = taskManagerService.getWorkFlowDept(ssId, taskTemplateId);
        if (workFlowDepts.size() > 1) {
            Map<String, Object> r = workFlowDepts.get(workFlowDepts.size() - 1);
            String deptId = LoginManager.getLogin().getUser().getDepartId();

            if (StringUtil.isNotBlank(deptId) && deptId.equals(r.get("DEPT_ID"))) {
                return ResultMsg.getSuccessOnly();
            }
        }
        return ResultMsg.getFailureOnly();
    }
}
