/*
 * Serves the report filling-status page and its AJAX calls, all bound to the `f=*.R0108` request
 * parameter. The page handler fills a script template with task instances, reminder message
 * templates and per-subsystem settings. The tree and memo handlers first fetch the institutions
 * visible for a task from `TaskManagerService`. When there are more of them than
 * `JES_ASYN_THRESHOLD` (default 300), they keep only the children of the requested node, so the
 * client loads the tree level by level. The count and lookup handlers add the current user's id to
 * the request parameters before querying, and the message handlers pass reminders to
 * `ReportStatusService`.
 */
package jes.ioc.web.c.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.ioc.dao.beehive.TaskTemplateMapper;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.Inst;
import jes.pub.model.MapNodeTreeModel;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.JesScriptService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.ParentChild;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 报表填报状态Controller
 */
@Controller
public class ReportStatusController {

  /**
   * Source of every status, count, user and messaging query; its static `statusContext` maps
   * status codes to display labels in several handlers.
   */
  @Autowired
  private ReportStatusService reportStatusService;
  @Autowired
  private TaskManagerService taskManagerService;
  @Autowired
  private JesScriptService jesScriptService;
  @Autowired
  private InstMapper instMapper;
  /**
   * Passed into `getTaskInstceBanks` so the task service can resolve the task's template when
   * listing institutions.
   */
  @Autowired
  private TaskTemplateMapper taskTemplateMapper;
  @Autowired
  private AuthorityService authorityService;

  /**
   * Builds the page for one subsystem and returns the `nojspHighcarts` view, which shows the
   * generated script held under `content`.
   */
  @RequestMapping(value = "reportStatusQuery.do", params = "f=*.R0108")
  public String viewPage(ModelMap modelMap, @RequestParam("ssId") String ssId) {
    List<Map<String, String>> taskInstanceList = reportStatusService.getTaskInstanceList(ssId);
    Map<String, Object> ssName = reportStatusService.getSSName(ssId);
    // The single-institution and batch reminder texts are both read from the same script group, so
    // the client can fill either one without another request.
    String singleTemplate = jesScriptService.getScriptContent("SINGLE_TEMPLATE", "BEEHIVE",
        "BEEHIVE_CUI_BAN");
    String batchTemplate = jesScriptService.getScriptContent("BATCH_TEMPLATE", "BEEHIVE",
        "BEEHIVE_CUI_BAN");

    Map<String, Object> map = new HashMap<String, Object>();
    map.put("singleTemplate", singleTemplate);
    map.put("batchTemplate", batchTemplate);
    map.put("taskInstanceList", taskInstanceList);
    map.put("ssName", ssName);
    // Per-subsystem switch read as `<ssId>.REPORTSTATUS&REPORTSETSTATUS_BUTTON_DISPLAY`,
    // defaulting to Y, so buttons show unless a subsystem turns them off.
    map.put("btnDisplay", StringUtil.isY(JesConfig
      .getConfigValue(ssId + ".REPORTSTATUS&REPORTSETSTATUS_BUTTON_DISPLAY", "Y")));
    // The adjustment-reason column label can be renamed per subsystem through `<ssId>.TZYY_ALIAS`;
    // otherwise it uses the localized message, with its built-in Chinese text as the fallback.
    map.put("tzyyName", JesConfig.getConfigValue(ssId + ".TZYY_ALIAS",MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController.tzyy",null , "调整原因", null)));
    modelMap.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/reportStatus.js", map));
    return "nojspHighcarts";
  }


  /**
   * Returns the institution tree for a task, and each node carries one status string per report
   * id.
   */
  @RequestMapping(value = "getReportListByTask.ajax", params = "f=*.R0108")
  @ResponseBody
  public MapNodeTreeModel
      getReportListByTask(ModelMap modelMap, @RequestParam Map<String, String> map) {
    List<ParentChild<String, String>> insts =
        taskManagerService.getTaskInstceBanks(taskTemplateMapper, map);
    MapNodeTreeModel result = new MapNodeTreeModel("id");
    // With no visible institutions, the tree holds a single placeholder node, so the client still
    // gets a valid tree.
    if (insts.size() == 0) {
      result.addNode(makeEmptyNodeMap(), null);
      return result;
    }
    // Cached institution lookup used to turn bank ids into `[id]name` labels.
    Map<String, Inst> bankMap = Login.getCachedBank(instMapper);

    List<String> instList = new ArrayList<String>();
    List<ParentChild<String, String>> instL = new LinkedList<ParentChild<String, String>>();

    for (ParentChild<String, String> inst : insts) {
      String parentId = inst.getParent();
      String childId = inst.getChild();

      // 机构数超过阈值时按节点异步加载,只取当前节点的下级
      if (insts.size() > (JesConfig.getConfigValue("JES_ASYN_THRESHOLD", 300L))) {
        // `&&` binds tighter than `||`, so an institution is kept when the node is `root` and it
        // has no parent, or when its parent is the requested node. Example: with 500 institutions
        // and `node=B1`, only B1's direct children are kept, and they become top-level nodes of
        // this response.
        String node = map.get("node");
        if ("root".equals(node) && (parentId == null) || node.equals(parentId)) {
          parentId = null;
        } else {
          continue;
        }
      }
      // `instList` limits the status query to the kept institutions, and `instL` keeps the tree
      // links used below.
      instList.add(childId);
      instL.add(new ParentChild<String, String>(childId, parentId));
    }

    List<Map<String, Object>> reportList = reportStatusService.getReportListByTask(map, instList);

    // 按机构ID分组报表状态
    Map<String, List<Map<String, Object>>> instMap =
        new HashMap<String, List<Map<String, Object>>>();
    // When `<ssId>.REPORT_AUTHORITY_FLAG` is Y, reports whose id is not among the user's
    // `REPORT_BEEHIVE` resources are dropped before grouping. The flag and the resource set are
    // fetched again for each report.
    for (Map<String, Object> report : reportList) { // 数据权限
      if (StringUtil.isY(JesConfig.getConfigValue(map.get("ssId") + ".REPORT_AUTHORITY_FLAG", "N"))) {
        Set<String> userRes = authorityService.getAllResImpIdByUserId(map.get("ssId"),
          "REPORT_BEEHIVE", LoginManager.getUserId());
        if (!userRes.contains(report.get("REPORT_ID"))) {
          continue;
        }
      }
      // Reports are grouped by `BANK_ID`, so the node loop finds all rows of one institution in a
      // single lookup.
      String instId = (String) report.get("BANK_ID");
      List<Map<String, Object>> list = null;
      if (instMap.containsKey(instId)) {
        list = instMap.get(instId);
      } else {
        list = new LinkedList<Map<String, Object>>();
        instMap.put(instId, list);
      }
      list.add(report);
    }
    String ssId = map.get("ssId");
    for (ParentChild<String, String> inst : instL) {
      Map<String, Object> node = new HashMap<String, Object>();
      String bankId = inst.getChild();
      node.put("id", bankId);
      // Every kept institution must be in the cached bank map, because its name is read without a
      // presence check.
      node.put("text", "[" + bankId + "]" + bankMap.get(bankId).getInstName());
      node.put("iconCls", "star-full-icon");

      if (!CollectionUtils.isEmpty(instMap) && instMap.get(bankId) != null) {
        for (Map<String, Object> m : instMap.get(bankId)) {
          // With `<ssId>.DISABLE_WORKFLOW` at its default N, the value is
          // `INPUT_STATUS#label#VERIFY_STATUS#TOTAL_VERIFT_STATUS#WARNING_STATUS`. Example:
          // `INPUT#<label for INPUT>#PASS#NOTPASS#PASS`.
          if ("N".equals(JesConfig.getConfigValue(ssId + ".DISABLE_WORKFLOW", "N"))) {
            // 是否启动工作流标志,不启动按最初使用方式展示
            node.put(
              (String) m.get("REPORT_ID"),
              m.get("INPUT_STATUS") + "#"
                  + ReportStatusService.statusContext.get(m.get("INPUT_STATUS")) + "#"
                  + m.get("VERIFY_STATUS") + "#" + m.get("TOTAL_VERIFT_STATUS") + "#"
                  + m.get("WARNING_STATUS"));
          } else {
            // In the other branch, the label is replaced by 审核完成 when the last workflow action was
            // `submit` and the input status is still INPUT. All other fields keep the same `#`
            // layout.
            String lastWfOper =
                m.get("LAST_WF_OPER") == null ? "" : m.get("LAST_WF_OPER").toString();
            String workFlowStat = ReportStatusService.statusContext.get(m.get("INPUT_STATUS"));
            if (StringUtil.isNotBlank(lastWfOper) && "submit".equals(lastWfOper)
                && "INPUT".equals(m.get("INPUT_STATUS"))) {
              workFlowStat = "审核完成";
            }
            node.put(
              (String) m.get("REPORT_ID"),
              m.get("INPUT_STATUS") + "#" + workFlowStat + "#" + m.get("VERIFY_STATUS") + "#"
                  + m.get("TOTAL_VERIFT_STATUS") + "#" + m.get("WARNING_STATUS"));
          }
        }
      }
      // In asynchronous mode the nodes are marked non-leaf and collapsed, so expanding one sends
      // its id back as `node` to load the next level.
      node.put("leaf", true);
      node.put("expanded", true);

      if (insts.size() > (JesConfig.getConfigValue("JES_ASYN_THRESHOLD", 300L))) {
        node.put("leaf", false);
        node.put("expanded", false);
      }

      // A null parent makes the institution a top-level node of this response.
      result.addNode(node, inst.getParent());
    }
    return result;
  }

  /**
   * 获得各节点填报说明汇总信息
   */
  @RequestMapping(value = "getMemoFlagListByTask.ajax", params = "f=*.R0108")
  @ResponseBody
  public List<Map<String, String>> getMemoFlagListByTask(ModelMap modelMap,
      @RequestParam Map<String, String> map) {
    // Returns the filling-memo rows for the same institution set as the tree, using the same
    // threshold filter for each node.
    List<ParentChild<String, String>> insts =
        taskManagerService.getTaskInstceBanks(taskTemplateMapper, map);
    List<Map<String, String>> result = new ArrayList<Map<String, String>>();
    if (insts.size() == 0) {
      return result;
    }
    Map<String, Inst> bankMap = Login.getCachedBank(instMapper);

    // Starts with `''` so the list is a valid quoted SQL value list even if every institution is
    // filtered out. Example: B1 and B2 give `'','B1','B2'`.
    String instIds = "''";
    List<ParentChild<String, String>> instL = new LinkedList<ParentChild<String, String>>();
    for (ParentChild<String, String> inst : insts) {
      String parentId = inst.getParent();
      String childId = inst.getChild();
      if (insts.size() > (JesConfig.getConfigValue("JES_ASYN_THRESHOLD", 300L))) {
        String node = map.get("node");
        if ("root".equals(node) && (parentId == null) || node.equals(parentId)) {
          parentId = null;
        } else {
          continue;
        }
      }
      instIds += ",'" + childId + "'";
      instL.add(new ParentChild<String, String>(childId, parentId));
    }

    // The service reads the quoted id list from the request map under `instId`.
    map.put("instId", instIds);
    List<Map<String, String>> memoFlagList = reportStatusService.getMemoFlagListByTask(map);
    for (Map<String, String> memoFlag : memoFlagList) {
      String bankId = memoFlag.get("BANK_ID");
      String theTimeStamp = memoFlag.get("THE_TIME_STAMP");
      // Converts the stored timestamp from the 17-digit `yyyyMMddHHmmssSSS` form to `yyyy-MM-dd
      // HH:mm:ss` for display.
      String timeStamp = DateUtil.convertDate(theTimeStamp, "yyyyMMddHHmmssSSS", "yyyy-MM-dd HH:mm:ss");
      // Uses the same `[id]name` label format as the tree nodes.
      memoFlag.put("bankName", "[" + bankId + "]" + bankMap.get(bankId).getInstName());
      memoFlag.put("timeStamp", timeStamp);
    }
    
    return memoFlagList;
  }

  /**
   * Placeholder node shown when the user may see no institution; `leaf` is stored here as the
   * string `true`.
   */
  private Map<String, Object> makeEmptyNodeMap() {
    Map<String, Object> nodeMap = new HashMap<String, Object>();

    nodeMap.put("id", "noInst");
    nodeMap.put("text", "未查到有权限的机构");
    nodeMap.put("leaf", "true");
    nodeMap.put("iconCls", "star-full-icon");

    return nodeMap;

  }

  /**
   * Per-report status counts for a task, limited to the current user.
   */
  @RequestMapping(value = "getReportStatusCountByTask.ajax", params = "f=*.R0108")
  @ResponseBody
  public List<Map<String, Object>> getReportStatusCountByTask2(
      @RequestParam Map<String, String> conditionMap) {
    conditionMap.put("userId", LoginManager.getLogin().getUserId());
    List<Map<String, Object>> list = reportStatusService.getReportStatusCountByTask(conditionMap);
    String ssId = conditionMap.get("ssId");
    // The same report-authority filter as the tree, applied after the query.
    if (StringUtil.isY(JesConfig.getConfigValue(ssId + ".REPORT_AUTHORITY_FLAG", "N"))) { // 数据权限
      Set<String> userRes = authorityService.getAllResImpIdByUserId(ssId,
        "REPORT_BEEHIVE", LoginManager.getUserId());
      int size = list.size();
      for (int i = 0; i < size; i++) {
        if (!userRes.contains(list.get(i).get("REPORT_ID"))) {
          // Removing from the list shifts later entries left, so `i` and `size` are both decreased
          // to check the element that moved into slot `i`. Example: for [A, B, C] with A denied, B
          // is checked next at index 0.
          list.remove(i);
          size--;
          i--;
        }
      }
    }
    return list;
  }

  /**
   * Per-institution status counts; the current user id is the only parameter added before the
   * query.
   */
  @RequestMapping(value = "getReportStatusCountByInst.ajax", params = "f=*.R0108")
  @ResponseBody
  public List<Map<String, Object>> getReportStatusCountByInst(
      @RequestParam Map<String, String> conditionMap) {
    conditionMap.put("userId", LoginManager.getLogin().getUserId());
    List<Map<String, Object>> list = reportStatusService.getReportStatusCountByInst(conditionMap);
    return list;
  }

  /**
   * Lists institutions matching one status label from the count grid. Any client-sent `field` and
   * `fieldValue` are removed first, so only a recognized label can set a column filter.
   */
  @RequestMapping(value = "getInstsByCount.ajax", params = "f=*.R0108")
  @ResponseBody
  public List<Map<String, Object>> getInstsByCount(@RequestParam Map<String, String> conditionMap) {
    conditionMap.remove("field");
    conditionMap.remove("fieldValue");
    conditionMap.put("userId", LoginManager.getLogin().getUserId());
    // The four workflow labels map onto `t.INPUT_STATUS`: 未初始化→INIT, 填报→INPUT, 审核完成→OVER, and
    // 审批→AUDITING.
    if ("未初始化".equals(conditionMap.get("status")) || "填报".equals(conditionMap.get("status"))
        || "审批".equals(conditionMap.get("status"))
        || "审核完成".equals(conditionMap.get("status"))) {
      conditionMap.put("field", "t.INPUT_STATUS");
      if ("未初始化".equals(conditionMap.get("status"))) {
        conditionMap.put("fieldValue", "INIT");
      } else if ("填报".equals(conditionMap.get("status"))) {
        conditionMap.put("fieldValue", "INPUT");
      } else if ("审核完成".equals(conditionMap.get("status"))) {
        conditionMap.put("fieldValue", "OVER");
      } else {
        conditionMap.put("fieldValue", "AUDITING");
      }
    }
    // The three check-result label pairs each pick their own status column, with PASS or NOTPASS.
    // An unrecognized label leaves no column filter set.
    if ("校验通过".equals(conditionMap.get("status"))
        || "校验未通过".equals(conditionMap.get("status"))) {
      conditionMap.put("field", "t.VERIFY_STATUS");
      if ("校验通过".equals(conditionMap.get("status"))) {
        conditionMap.put("fieldValue", "PASS");
      } else {
        conditionMap.put("fieldValue", "NOTPASS");
      }
    }
    if ("总分校验通过".equals(conditionMap.get("status"))
        || "总分校验未通过".equals(conditionMap.get("status"))) {
      conditionMap.put("field", "t.TOTAL_VERIFT_STATUS");
      if ("总分校验通过".equals(conditionMap.get("status"))) {
        conditionMap.put("fieldValue", "PASS");
      } else {
        conditionMap.put("fieldValue", "NOTPASS");
      }
    }
    if ("预警校验通过".equals(conditionMap.get("status"))
        || "预警校验未通过".equals(conditionMap.get("status"))) {
      conditionMap.put("field", "t.WARNING_STATUS");
      if ("预警校验通过".equals(conditionMap.get("status"))) {
        conditionMap.put("fieldValue", "PASS");
      } else {
        conditionMap.put("fieldValue", "NOTPASS");
      }
    }
    return reportStatusService.selectBanksByCount(conditionMap);
  }

  /**
   * Builds a comma-separated `[id]name` list of the task's institutions whose report is in the
   * requested status label.
   */
  @RequestMapping(value = "getBanksByCount.ajax", params = "f=*.R0108")
  @ResponseBody
  public String getBanksByCount(@RequestParam Map<String, String> conditionMap) {
    List<ParentChild<String, String>> instAuthList =
        taskManagerService.getTaskInstceBanks(taskTemplateMapper, conditionMap);
    // Quoted id list in the same `'','B1'` form as the memo query, covering every institution the
    // task service returns.
    String instId = "''";
    for (ParentChild<String, String> pc : instAuthList) {
      instId += ",'" + pc.getChild() + "'";
    }
    conditionMap.put("instId", instId);
    conditionMap.put("userId", LoginManager.getLogin().getUserId());
    // Reverse lookup from display label to status code; if several codes share a label, the last
    // one iterated wins.
    for (String s : ReportStatusService.statusContext.keySet()) {
      if (ReportStatusService.statusContext.get(s).equals(conditionMap.get("status"))) {
        conditionMap.put("reportStatus", s);
      }
    }
    Map<String, Map<String, String>> bankRstMap = new HashMap<String, Map<String, String>>();
    List<Map<String, String>> rstList = reportStatusService.selectReportStatusByReportId(conditionMap);
    // One row is kept per `INST_ID`; a later row for the same institution replaces the earlier
    // one.
    for (Map<String, String> map : rstList) {
      String bankId = map.get("INST_ID");
      bankRstMap.put(bankId, map);
    }
    StringBuilder result = new StringBuilder();
    List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
    String status = conditionMap.get("status");
    Map<String, Inst> instMap = Login.getCachedBank(instMapper);
    for (ParentChild<String, String> bank : instAuthList) {
      Map<String, Object> map = new HashMap<String, Object>();
      String bankId = bank.getChild();
      if (bankRstMap.containsKey(bankId)) {
        Map<String, String> m = bankRstMap.get(bankId);
        String statusName = ReportStatusService.statusContext.get(m.get("INPUT_STATUS"));
        // The 审批 label gathers every pending-review state: 待复核, 待本级审核 and 待上级审核.
        if ("审批".equals(status) && ("待复核".equals(statusName) || "待本级审核".equals(statusName)
            || "待上级审核".equals(statusName))) {
          map.put(bankId, instMap.get(bankId).getInstName());
          resultList.add(map);
          result.append(", [").append(m.get("INST_ID")).append("]")
              .append(instMap.get(m.get("INST_ID")).getInstName());
        }
        if (null != status && status.equals(statusName)) {
          map.put(bankId, instMap.get(bankId).getInstName());
          resultList.add(map);
          result.append(", [").append(m.get("INST_ID")).append("]")
              .append(instMap.get(m.get("INST_ID")).getInstName());
        }
      } else if (status.equals(ReportStatusService.statusContext.get(null))) {
        map.put(bankId, instMap.get(bankId).getInstName());
        resultList.add(map);
        result.append(", [").append(bankId).append("]").append(instMap.get(bankId).getInstName());
      }
    }

    // Each entry was written as `, [id]name`, so removing the first character leaves a leading
    // space. Example: `, [B1]N1, [B2]N2` becomes ` [B1]N1, [B2]N2`.
    if (0 < result.length()) {
      // 删除开头多余的逗号
      result.deleteCharAt(0);
    }
    return result.toString();
  }

  /**
   * Returns the task's contact users, narrowed to one institution when possible.
   */
  @ResponseBody
  @RequestMapping(value = "getSingleUsers.ajax", params = "f=*.R0108")
  public List<Map<String, Object>> getSingleUsers(@RequestParam("ssId") String ssId,
      @RequestParam("taskId") String taskId,
      @RequestParam(value = "instId", required = false) String instId) {

    List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> list = reportStatusService.getSingleUsers(ssId, taskId);

    for (Map<String, Object> map : list) {
      if (instId != null && instId.equals(map.get("INST_ID").toString())) {
        l.add(map);
      }
    }

    // If `instId` is absent or matches no row, every user of the task is returned instead of an
    // empty list.
    if (l.size() > 0) {
      return l;
    } else
      return list;

  }

  /**
   * A present `bankName` marks a reminder about one institution and report; otherwise the batch
   * reminder is sent with only the task-level fields.
   */
  @ResponseBody
  @RequestMapping(value = "sendMessage.ajax", params = "f=*.R0108")
  public ResultMsg sendMessage(@RequestParam("userIds") String[] userIds,
      @RequestParam("msgBody") String msgBody, @RequestParam("ssId") String ssId,
      @RequestParam("ssName") String ssName, @RequestParam("date") String date,
      @RequestParam(value = "bankName", required = false) String bankName,
      @RequestParam("taskName") String taskName,
      @RequestParam(value = "reportId", required = false) String reportId,
      @RequestParam(value = "taskStatus", required = false) String taskStatus) {
    if (bankName != null) {
      reportStatusService.sendMessageSingle(userIds, msgBody, ssId, ssName, date, bankName,
        taskName, reportId, taskStatus);
    } else {
      reportStatusService.sendMessageBatch(userIds, msgBody, ssId, ssName, date, taskName);
    }

    // Returns success whenever the service call returns.
    return new ResultMsg(true, "发送成功!!");
  }

  /**
   * Sends one reminder to the users of every listed institution for the task in a single service
   * call.
   */
  @ResponseBody
  @RequestMapping(value = "sendMessageAll.ajax", params = "f=*.R0108")
  public ResultMsg sendMessageAll(@RequestParam("instIds") String[] instIds,
      @RequestParam("msgBody") String msgBody, @RequestParam("ssId") String ssId,
      @RequestParam("ssName") String ssName, @RequestParam("date") String date,
      @RequestParam("taskName") String taskName, @RequestParam("taskId") String taskId) {
    reportStatusService.sendMessageAll(instIds, msgBody, ssId, ssName, date, taskName, taskId);
    return new ResultMsg(true, "发送成功!!");
  }

  /**
   * 分页查询用户
   * 
   * @param start 当前页面起始行
   * @param limit 页面显示的行数
   * @param instId 机构ID
   * @param taskId 任务ID
   */
  @ResponseBody
  @RequestMapping(value = "getUsers.ajax", params = "f=*.R0108")
  public HashMap<String, Object> getUsers(@RequestParam("start") int start,
      @RequestParam("limit") int limit, @RequestParam("instId") String instId,
      @RequestParam("taskId") String taskId) {

    // Page rows and total come from two separate queries with the same `instId` and `taskId`; the
    // client's pager reads `users` and `total`.
    List<HashMap<String, String>> list =
        reportStatusService.getUserByPage(start, limit, instId, taskId);
    int count = reportStatusService.getCount(instId, taskId);

    HashMap<String, Object> hashMap = new HashMap<String, Object>();
    hashMap.put("users", list);
    hashMap.put("total", count);

    return hashMap;
  }

  /**
   * 用于一键发送的用户查询
   */
  @ResponseBody
  @RequestMapping(value = "getUsersForOneKey.ajax", params = "f=*.R0108")
  public HashMap<String, Object> getUsersForOneKey(@RequestParam("instIds") String[] instIds,
      @RequestParam("taskId") String taskId) {
    // Users for the one-key send across several institutions, returned unpaged under `users`.
    List<Map<String, Object>> list = reportStatusService.getUsersForOneKey(instIds, taskId);

    HashMap<String, Object> hashMap = new HashMap<String, Object>();
    hashMap.put("users", list);

    return hashMap;
  }
}
