/*
 * Serves the submission-check screens: a configuration page, saving of per-bank owners and
 * deadlines, and a statistics tree of late and missing reports. The configuration page and its
 * refresh endpoint build the same institution tree with getInstTreeData. The save and batch
 * endpoints write through the template-banks mapper and report any exception as false. The
 * statistics endpoint calls getStatisticsByInst, which matches task-instance rows to report-status
 * rows on a composite key. It then hangs each result on a tree limited to the institutions the
 * current login is authorized for.
 */
package jes.ioc.web.c.beehive;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.TaskTemplateBanks;
import jes.beehive.entity.TaskTemplateKey;
import jes.ioc.dao.beehive.ReportStatusMapper;
import jes.ioc.dao.beehive.TaskInstanceBanksMapper;
import jes.ioc.dao.beehive.TaskInstanceMapper;
import jes.ioc.dao.beehive.TaskInstanceReportsMapper;
import jes.ioc.dao.beehive.TaskTemplateBanksMapper;
import jes.ioc.dao.beehive.TaskTemplateReportMapper;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.Inst;
import jes.pub.model.TreeGridNodeModel;
import jes.pub.model.TreeModel;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.MapUtil;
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
 * 报送考核控制层
 *
 */
@Controller
public class SubmissionCheckController {
	private static final Logger logger = Logger.getLogger(SubmissionCheckController.class);

	@Autowired
    private TaskManagerService taskManagerService;
    @Autowired
    private InstMapper instMapper;
    @Autowired
    private AuthorityService authorityService;
    @Autowired
    private TaskInstanceMapper taskInstanceMapper;
    @Autowired
    private TaskTemplateBanksMapper taskTemplateBanksMapper;
    @Autowired
    private TaskInstanceBanksMapper taskInstanceBanksMapper;
    @Autowired
    private TaskTemplateReportMapper taskTemplateReportMapper;
    @Autowired
    private TaskInstanceReportsMapper taskInstanceReportsMapper;
    @Autowired
    private ReportStatusMapper reportStatusMapper;
	
    /**
     *报送考核配置查询界面加载
     */
	@RequestMapping(value="submissionCheckConfigPage.do", params="f=*.R0102")
    @ResponseBody
    public String submissionCheckConfigPage(@RequestParam("ssId") String ssId, @RequestParam("tempId") String tempId, @RequestParam("summaryTypeId") String summaryTypeId) {
        // The keys put into hm are the variables the submissionCheckConfig.js template is merged
        // with.
        Map<String, Object> hm = new HashMap<String, Object>();
        hm.put("ssId", ssId);
        hm.put("summaryTypeId",summaryTypeId);
        hm.put("taskTemplateId",tempId);
        /**
         *  获取角色下拉列表
         */
        hm.put("roleList",taskTemplateBanksMapper.getRoleBySsId(ssId));
        /**
         *  获取机构树的数据
         */
        TreeModel tm = this.getInstTreeData(summaryTypeId,tempId,ssId);
        // The tree is built once and serves both as the store data and as the source of the tree
        // depth below.
        hm.put("treeStoreData",tm);
        /**
         *  机构树的层数
         */
        hm.put("treeLevel", tm.maxLevel());
        TaskTemplate tt = taskManagerService.selectByPrimaryKey(new TaskTemplateKey(ssId, tempId));
        /**
         * 是否复核
         */
        hm.put("review",!"Y".equals(tt.getNeedReview()));
        /**
         * 是否客户经理审核、
         */
        hm.put("self",!"Y".equals(tt.getNeedAuditSelf()));
        /**
         * 是否主管审核
         */
        hm.put("sup",!"Y".equals(tt.getNeedAuditSup()));
        // The merged script text is returned directly as the response body.
        String ss = TextTemplateUtil.mergingByClassPath("vm/beehive/submissionCheck/submissionCheckConfig.js", hm);
        return ss;
    }
	
	/**
	 * 获取机构树表格数据
	 * @param summaryTypeId
	 * @param taskTemplateId
	 * @param ssId
	 * @return
	 */
	@ResponseBody
    @RequestMapping(value="refreshInstTreeData.ajax", params="f=*.R0102")
	public TreeModel refreshInstTreeData(@RequestParam("summaryTypeId") String summaryTypeId, 
			                     @RequestParam("taskTemplateId") String taskTemplateId,
			                     @RequestParam("ssId") String ssId){
		// Gives the same tree as the configuration page, so the client can reload it after saving.
		return this.getInstTreeData(summaryTypeId, taskTemplateId, ssId);
	}
	private TreeModel getInstTreeData(String summaryTypeId,String taskTemplateId,String ssId){
		List<Map<String,String>> insts = taskManagerService.getTaskTempalteBanks(summaryTypeId, taskTemplateId, ssId);
    	TreeModel result = new TreeModel();
    	// Every INST_ID returned must be a key of this cached bank map, because the node text
    	// calls getInstName on the lookup result without a null check.
    	Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
        for (Map<String,String> inst : insts) {
        	TreeGridNodeModel node = new TreeGridNodeModel();
        	String parentId = inst.get("PARENT_INST_ID");
        	String instId = inst.get("INST_ID");
            node.setId(instId);
            // A row with no INNER_LAST_OFFSET shows the default "0 12:30" in column C1.
            node.setC1(inst.get("INNER_LAST_OFFSET")==null?"0 12:30":inst.get("INNER_LAST_OFFSET"));
            node.setC2(inst.get("INPUT_OWNER"));
            node.setC3(inst.get("REVIEW_OWNER"));
            node.setC4(inst.get("AUDIT_SELF_OWNER"));
            node.setC5(inst.get("AUDIT_SUP_OWNER"));
            node.setText(bankMap.get(instId).getInstName() + "["+instId+"]");
            node.setIconCls("star-full-icon");
            // A parent id of "ROOT" makes the node top-level, since a null parent is passed; any
            // other value links it under that parent id.
            result.addNode(node, "ROOT".equals(parentId) ? null : parentId);
        }
		return result;
	}
	
	/**
	 * 保存报送考核信息（客户经理、复核等人员、时间等）
	 * @param ttBanks
	 */
	@ResponseBody
    @RequestMapping(value="saveTaskInstSubmissionCheckInfo.ajax", params="f=*.R0102")
	public boolean saveTaskInstSubmissionCheckInfo(@RequestBody List<TaskTemplateBanks> ttBanks){
		// The rows are updated one by one. An exception ends the loop at the failing row and the
		// method returns false, while rows before it have already been passed to the mapper.
		boolean success = true;
		try {
			for(TaskTemplateBanks ttbank:ttBanks){
				taskTemplateBanksMapper.updateByPrimaryKeySelective(ttbank);
			}
		} catch (Exception e) {
			success = false;
			logger.error("保存报送考核信息异常", e);
		}
		return success;
	}
	
	/**
	 * 批量设置负责人
	 * @param ssId
	 * @param taskTemplateId
	 * @param input
	 * @param review
	 * @param auditSelf
	 * @param auditSup
	 * @return
	 */
	@ResponseBody
    @RequestMapping(value="batchSetDutyOfficer.ajax", params="f=*.R0102")
	public boolean batchSetDutyOfficer(@RequestParam("ssId") String ssId,
            @RequestParam("taskTemplateId") String taskTemplateId,
            @RequestParam("input") String input,
            @RequestParam("review") String review,
            @RequestParam("auditSelf") String auditSelf,
            @RequestParam("auditSup") String auditSup){
		boolean success = true;
		try {
			// Only DBType.mysql uses the MySQL statement; every other database type takes the
			// Oracle variant.
			if (JdbcSupportDAO.getDbType().equals(DBType.mysql)) {
				taskTemplateBanksMapper.batchSetDutyOfficerForMysql(ssId, taskTemplateId, input, review, auditSelf, auditSup);
			}else {
				taskTemplateBanksMapper.batchSetDutyOfficerForOracel(ssId, taskTemplateId, input, review, auditSelf, auditSup);
			}
		} catch (Exception e) {
			success = false;
			logger.error("批量设置责任人异常", e);
		}
		// Exceptions are logged and turned into false rather than thrown, so the client must check
		// the boolean.
		return success;
	}
	
	/**
	 * 报送考核统计
	 * @return
	 */
	@RequestMapping(value="submissionCheckStatistics.do", params="f=*.R0113")
	public String submissionCheckStatistics(ModelMap model,@RequestParam("ssId") String ssId){
		Map<String, Object> hm = new HashMap<String, Object>();
        hm.put("ssId", ssId);
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/submissionCheck/submissionCheckStatistics.js", hm));
		// The merged script goes into the model as "content" and is shown through the
		// "nojspDownload" view.
		return "nojspDownload";
	}
	
	/**
	 * Builds the statistics tree. C1 and C2 hold the late count and its JSON list, and C3 and C4
	 * hold the missing count and its JSON list, for each authorized institution.
	 */
	@ResponseBody
	@RequestMapping(value="getStatisticsByInstTree.ajax", params="f=*.R0113")
	public TreeModel getStatisticsByInstTree(@RequestParam("ssId") String ssId,
			                                 @RequestParam("startDate") String startDate,
			                                 @RequestParam("endDate") String endDate){
		TreeModel result = new TreeModel();
		Collection<Inst> collection = Login.getCachedBank(instMapper).values();
		// Only institutions in this authority set become nodes; s is also used below to decide
		// parent links.
		Set<String> s = LoginManager.getLogin().getInstAuthority(authorityService, ssId);
		// The configured value names the report-status column whose time is compared with the
		// deadline, and SUBMIT_TIME is used when nothing is configured.
		String checkOperation = JesConfig.getConfigValue(ssId+".SUBMISSION_CHECK_DEFINE_STATUS", "SUBMIT_TIME");
		Map<String, Map<String, List<Map<String, String>>>> sts = this.getStatisticsByInst(ssId, checkOperation, startDate, endDate);
		for(Inst inst:collection){
			String instId = inst.getInstId();
			if(s.contains(instId)){
				TreeGridNodeModel node = new TreeGridNodeModel();
				node.setId(instId);
				node.setText("["+instId+"]"+inst.getInstName());
				node.setIconCls("star-full-icon");
				// getStatisticsByInst always puts both "late" and "forget", so only the per-bank
				// lookup can come up empty. Such a bank shows "0" and leaves C2 unset.
				List<Map<String, String>> lates = sts.get("late").get(instId);
				if(!StringUtil.isEmpty(lates)){
					node.setC1(String.valueOf(lates.size()));
					node.setC2(StringUtil.jsonFromObject(lates));
				}else{
					node.setC1("0");
				}
				List<Map<String, String>> forgets = sts.get("forget").get(instId);
				if(!StringUtil.isEmpty(forgets)){
					node.setC3(String.valueOf(forgets.size()));
					node.setC4(StringUtil.jsonFromObject(forgets));
				}else{
					node.setC3("0");
				}
				// A node is linked to its parent only when the parent is also authorized;
				// otherwise it becomes a root. A user authorized for a branch but not its head
				// office therefore sees the branch at the top.
				result.addNode(node, s.contains(inst.getParentInstId())?inst.getParentInstId():null);
			}
		}
		return result;
	}
	
	/**
	 * Returns a map with the keys "late" and "forget", each mapping a bank id to its list of
	 * report entries. Both maps are always present, even when empty.
	 */
	private Map<String, Map<String, List<Map<String, String>>>> getStatisticsByInst(String ssId, String checkOperation, String startDate, String endDate){
		List<Map<String, String>> rslist = reportStatusMapper.selectReportStatusBySsid(ssId,startDate,endDate);
		// The task-instance rows are also filtered by the current user's id.
		List<Map<String, String>> tiBanksReports = taskInstanceMapper.selectTaskInstanceBanksReportsByDateRage(ssId,LoginManager.getUserId(),startDate,endDate);
		Map<String, Map<String, String>> rsMap = new HashMap<String, Map<String, String>>();
		for(Map<String, String> rs:rslist){
			String ttId = rs.get("TASK_TEMPLATE_ID");
			String date = rs.get("DATA_DATE");
			String bankId = rs.get("BANK_ID");
			String reportId = rs.get("REPORT_ID");
			// The key is template id, data date, bank id and report id, joined with "_". When two
			// status rows share a key, the later row replaces the earlier one.
			String key = ttId+"_"+date+"_"+bankId+"_"+reportId;
			rsMap.put(key, rs);
		}
		Map<String, List<Map<String, String>>> lateReports = new HashMap<String, List<Map<String,String>>>();
		Map<String, List<Map<String, String>>> forgetReports = new HashMap<String, List<Map<String,String>>>();
		for(Map<String, String> map: tiBanksReports){
			String ttId = map.get("TASK_TEMPLATE_ID");
			String ttName = map.get("TASK_TEMPLATE_NAME");
			String date = map.get("DATA_DATE");
			String bankId = map.get("BANK_ID");
			String reportId = map.get("REPORT_ID");
			String reportName = map.get("REPORT_NAME");
			String lastDate = map.get("INNER_LAST_DATE");
			
			String key = ttId+"_"+date+"_"+bankId+"_"+reportId;
			Map<String, String> rs = rsMap.get(key);
			List<Map<String, String>> lateL = null;
			List<Map<String, String>> forgetL = null;
			//check action
			if(!StringUtil.isEmpty(rs) && !StringUtil.isEmpty(rs.get(checkOperation))){
				String actualTime = rs.get(checkOperation);
				// The comparison is on strings, so it follows time order only when both values use
				// the same fixed-width layout, such as yyyy-MM-dd HH:mm.
				int c = lastDate.compareTo(actualTime);
				/**
				 * 如果c<0,上传的时间晚于要求时间，迟交报送
				 * 如果c=0,按时上报
				 * 如果c>0,上传的时间早于要求时间，提前报送
				 */
				if(c < 0){
					// Gets the bank's list, creating and registering it on first use.
					if(lateReports.containsKey(bankId)){
						lateL = lateReports.get(bankId);
					} else {
						lateL = new LinkedList<Map<String,String>>();
						lateReports.put(bankId, lateL);
					}
					Map<String, String> lateMap = MapUtil.mapAnything(new Object[]{"TASK_TEMPLATE_ID",ttId, "TASK_TEMPLATE_NAME",ttName, "DATA_DATE",date, 
							"REPORT_ID",reportId, "REPORT_NAME",reportName, "LAST_DATE",lastDate, "ACTUAL_DATE",actualTime});
					lateL.add(lateMap);
				}
			}else{
				// With no status row, or no time in the checked column, the report counts as both
				// late and missing. The same map, with a null ACTUAL_DATE, is added to both lists.
				if(lateReports.containsKey(bankId)){
					lateL = lateReports.get(bankId);
				} else {
					lateL = new LinkedList<Map<String,String>>();
					lateReports.put(bankId, lateL);
				}
				if(forgetReports.containsKey(bankId)){
					forgetL = forgetReports.get(bankId);
				} else {
					forgetL = new LinkedList<Map<String,String>>();
					forgetReports.put(bankId, forgetL);
				}
				Map<String, String> lateMap = MapUtil.mapAnything(new Object[]{"TASK_TEMPLATE_ID",ttId, "TASK_TEMPLATE_NAME",ttName, 
						"DATA_DATE",date, "REPORT_ID",reportId, "REPORT_NAME",reportName, "LAST_DATE",lastDate, "ACTUAL_DATE",null});
				lateL.add(lateMap);
				forgetL.add(lateMap);
			}
		}
		
		return MapUtil.mapAnything(new Object[]{"late", lateReports, "forget", forgetReports});
	}
}
