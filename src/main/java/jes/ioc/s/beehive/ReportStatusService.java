/*
 * Reads and updates per-bank, per-task-date report status records as they move through fill,
 * review, own-level audit, superior audit and completion, and turns stored status codes into
 * display text. A submission is checked by getSubmitStatusDesc and, where departments are
 * configured, addDifferentDept. getSubmitReportInputStatus then picks the target status, and
 * submitReport, flowPassReport or flowNotPassReport apply it. Those three write through
 * updateByPrimaryKeySelective, which sets the bank step and may route a finished report to the
 * next department, and they add an audit log entry. The static maps statusContext and
 * verifyStatusContext are shared lookup tables used by the list methods. Many methods read the
 * current login from LoginManager, so they must run inside a logged-in user context.
 */
package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import jes.beehive.entity.BeforeSubmitCheck;
import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.model.Constant;
import jes.beehive.tools.ReportAuditLogUtil;
import jes.beehive.tools.TaskInstanceComparator;
import jes.ioc.dao.beehive.ReportStatusMapper;
import jes.ioc.dao.beehive.TaskInstanceMapper;
import jes.ioc.dao.beehive.TaskTemplateMapper;
import jes.pub.entity.AuditLog;
import jes.pub.entity.Inst;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.subsystem.PluginCaller;
import jes.subsystem.dao.AuditLogMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesMessageService;
import jes.subsystem.s.JesScriptService;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.PluginService;
import jes.tools.EasyMap;
import jes.tools.ObjectBuilder;
import jes.utils.DateUtil;
import jes.utils.ListUtil;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @desc 报表状态 Service
 */
@Service
public class ReportStatusService {
    
    @Autowired
    private ReportStatusMapper reportStatusMapper;
    
    @Autowired
    private TaskInstanceMapper taskInstanceMapper;
    
    @Autowired
    private TaskTemplateMapper taskTemplateMapper;
    
    /**
     * Used by updateBatchReportStatus, which runs many mapper updates as one batch.
     */
    @Autowired
    private MybatisBatchDAO mybatisBatchDAO;
    
    @Autowired
    private InstMapper instMapper;
    
    @Autowired
    private AuditLogMapper auditLogMapper;
    
    @Autowired
    private PluginService pluginService;
    
    @Autowired
    private JesMessageService jesMessageService;
    
    @Autowired
    private JesScriptService jesScriptService;
    
    /**
     * Runs the bulk message sends of sendMessageBatch and sendMessageAll in the background, so
     * those calls return before any message is sent.
     */
    @Autowired
    private AsynRunner asynRunner;
    
    @Autowired
    private JdbcSupportDAO jdbcSupportDAO;
    
    @Autowired
    private AuditLogService auditLogService;
    
    /**
     * Supplies the next department when the per-subsystem DEPT_WORKFLOW_FLAG routes a completed
     * report onward in updateByPrimaryKeySelective.
     */
    @Autowired
    private TaskManagerService taskManagerService;
	
	/**
	 * Supplies the set of report ids a user may see when REPORT_AUTHORITY_FLAG is on.
	 */
	@Autowired
	private AuthorityService authorityService;
    
    /**
	 * 注册提交前检查插件(插件返回非空信息时告知用户不能提交)
     */
    @PostConstruct    
    public void registerPlugin() {
        // Runs once after injection and registers BeforeSubmitCheck as a plugin type, so
        // getSubmitStatusDesc can later call every registered implementation through
        // pluginService.forEach.
        pluginService.register( BeforeSubmitCheck.class );
    }
    
	/**
	 * @see 根据summaryId和银行Id获取指标表状态列表
     */
	public List<ReportStatus> listReportsByTaskIntanceBank(Map<String, String> conditionMap){
		List<ReportStatus> reportStatusList = null;
		// The mere presence of the "all" key picks the unfiltered query, whatever its value;
		// otherwise the list is limited by task instance and bank.
		if(conditionMap.containsKey("all")){
			reportStatusList = reportStatusMapper.listReports(conditionMap);
		} else {
			reportStatusList = reportStatusMapper.listReportsByTaskIntanceBank(conditionMap);
		}
		for(ReportStatus rs : reportStatusList){
			// Replaces the raw status code with display text: the message key is
			// "jes.ioc.s.beehive.reportStatus." plus the code, and the default is the
			// statusContext text. A null code gives the key suffix "null" and the default 未初始化.
			// After this loop the returned objects hold text, not codes.
			rs.setInputStatus(MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus."+rs.getInputStatus(), null, statusContext.get(rs.getInputStatus()),null ) );
			// Builds the label shown in lists, e.g. report id R01 named Balance becomes
			// "[R01]Balance".
			rs.setViewName("["+ rs.getReportId() +"]"+ rs.getReportName());
		}
		return reportStatusList;
	}
	
    /**
	 * @see 根据summaryId和银行Id获取指标表状态列表（根据当前用户的权限）
     */
	public List<ReportStatus> listReportsByTaskIntanceBankWithRight(Map<String, String> conditionMap){
		List<ReportStatus> reportStatusList = null;
		if(conditionMap.containsKey("all")){
			reportStatusList = reportStatusMapper.listReportsWithRight(conditionMap);
		} else {
			reportStatusList = reportStatusMapper.listReportsByTaskIntanceBankWithRight(conditionMap);
		}
		
		for(ReportStatus rs : reportStatusList){
			// Uses the message key prefix "jes.ioc.s.beehive." plus the code, with the
			// statusContext text as the default, so it reads different message entries from
			// listReportsByTaskIntanceBank.
			rs.setInputStatus(MessagesSupport.getMessage("jes.ioc.s.beehive."+rs.getInputStatus(), null, statusContext.get(rs.getInputStatus()),null ) );
			rs.setViewName("["+ rs.getReportId() +"]"+ rs.getReportName());
		}
		return reportStatusList;
	}
	
	/**
	 * 按序号记录已提交的部门
	 * **/
	private void setDept(ReportStatus rs, int deptCount, String deptId) {
	    // deptCount is a 1-based slot number matching dept1..dept9. Any value outside 1 to 9 falls
	    // through every branch, so the department is not recorded.
	    if(1 == deptCount) {
            rs.setDept1(deptId);
        } else if (2 == deptCount) {
            rs.setDept2(deptId);
        } else if (3 == deptCount) {
            rs.setDept3(deptId);
        } else if (4 == deptCount) {
            rs.setDept4(deptId);
        } else if (5 == deptCount) {
            rs.setDept5(deptId);
        } else if (6 == deptCount) {
            rs.setDept6(deptId);
        } else if (7 == deptCount) {
            rs.setDept7(deptId);
        } else if (8 == deptCount) {
            rs.setDept8(deptId);
        } else if (9 == deptCount) {
            rs.setDept9(deptId);
        }
	}
	
	
	/**
	 * Records the current user's department as having submitted, and decides whether the report
	 * must wait for others. It returns true when departments are still pending, with submitStatus
	 * naming them. It returns false when the user is refused, with submitStatus explaining why,
	 * and also when no department remains or none is configured. Callers therefore need
	 * submitStatus to tell refusal from completion. When the user's turn is recorded, the record
	 * is saved at once through updateByPrimaryKeySelective.
	 */
	public boolean addDifferentDept(ReportStatus rs, String summaryId) {
	    // GROUP BY yields each department that has at least one user in the given bank once.
	    String currInstDepartsql = "SELECT DEPART_ID FROM jes_user WHERE INST_ID = ? AND DEPART_ID IS NOT NULL "
                    + " GROUP BY DEPART_ID";
	    // Departments configured on cells of the report's caliber; each appears once because of
	    // GROUP BY.
	    String cellDeprtSql = "SELECT DEPT_ID FROM beehive_dept_cell where CALIBER_ID=? "
                + " GROUP BY DEPT_ID";
	    // Requires a logged-in user; the department id may still be empty, which the check further
	    // down treats as not authorised.
	    String departId = LoginManager.getLogin().getUser().getDepartId();
	    List<String> cellDepart = JdbcSupportDAO.getJdbcTemplate().queryForList(cellDeprtSql, String.class, new Object[]{rs.getCaliberId()});
	    //部门前置检查需要提交的部门，未配置不需要如下work flow
        if(!(StringUtil.isEmpty(rs.getDeptId()) && cellDepart.size() == 0)) {
            List<String> allDeptInTheBank = JdbcSupportDAO.getJdbcTemplate().queryForList(currInstDepartsql, String.class, new Object[]{rs.getBankId()});
            // deptId holds comma-separated ids, e.g. "D1,D2" becomes [D1, D2]; an empty value
            // gives an empty list.
            List<String> reportDepat = StringUtil.isEmpty(rs.getDeptId()) ? new ArrayList<String>()
                    : Arrays.asList(rs.getDeptId().split(","));
            List<String> allNeedSubmitDeparts = new ArrayList<String>();
            allNeedSubmitDeparts.addAll(reportDepat);
            // When countDept differs from the number of listed departments, the cell departments
            // are merged in. For example, deptId "D1" with countDept 2 and cell departments [D2]
            // needs [D1, D2].
            if(rs.getCountDept().shortValue() != reportDepat.size()) {
                allNeedSubmitDeparts = union(allNeedSubmitDeparts, cellDepart);
            }
            
            // Collects the nine submitted-department slots; removeAll with a one-null list strips
            // every null slot, so the size is the number of filled slots.
            List<String> submitedDeparts = ListUtil.makeList(rs.getDept1(), rs.getDept2(), rs.getDept3(), rs.getDept4(),
                    rs.getDept5(), rs.getDept6(), rs.getDept7(), rs.getDept8(), rs.getDept9());
            List<String> temp = new ArrayList<String>();
            temp.add(null);
            submitedDeparts.removeAll(temp);
            // The user must belong to a department in the required set; otherwise the method
            // refuses with a message.
            if(!StringUtil.isEmpty(departId) && allNeedSubmitDeparts.contains(departId)){
                //该机构下 并且还未提交的
            	List<String> departInTheBank = intersect(allNeedSubmitDeparts, allDeptInTheBank);
            	List<String> undepart = diff(departInTheBank, submitedDeparts);
            	if(undepart.contains(departId)) {
            	    // A report-authorised department must submit last. If any pending department
            	    // is not report-listed, a report-listed user is refused. Example: deptId [D1],
            	    // cell [D2], nothing submitted and user in D1 gives pending [D1, D2] and
            	    // non-listed [D2], so the user is refused.
            	    List<String> unReportDepart = diff(undepart, reportDepat);
                    if(unReportDepart.size()>0 && reportDepat.contains(departId)) {
                        rs.setSubmitStatus("报表授权部门，应等其他部门提交完成后才能提交");
                        return false;
                    }
                	// Fills the next free slot, e.g. two submitted departments puts this one in
                	// slot 3, then saves with the report's current input status.
                	setDept(rs, submitedDeparts.size()+ 1, departId);
                    updateByPrimaryKeySelective(rs, summaryId);
                    // The current department no longer counts as pending for the message below.
                    undepart.remove(departId);
            	}
            	
               // The message lists each remaining department with its name, built by
               // getDepartInfo.
               if(undepart.size() > 0){
                   rs.setSubmitStatus("报表需要" + getDepartInfo(undepart)+ "部门进行提交");
                   return true;
               }
            } else {
                rs.setSubmitStatus("用户不属于授权部门，不能提交");
                return false;
            }
        } else {
            //未配置部门时，记录当前用户的部门
            setDept(rs, 1, departId);
        }
        // Reached when no department is left pending or no departments are configured, so the
        // caller can go ahead with the normal submission.
        return false;
	}
	
	/**
	 * @see 下级机构提交校验(如果下级机构未完成,则不让提交,其余机构无所谓)
     */
	public boolean childSubmitCheck(String parentId,String sumamryId,String ttId,String dataDate,String reportId,String ssId){
		// Counts the child banks' status records for this report that are not finished; the
		// summary-scoped query is used when a summary id is given.
		int notOver = 0;
		if(StringUtil.isEmpty(sumamryId)){
			notOver = reportStatusMapper.getNotOverReportStatusCountOfSon(ssId, ttId, dataDate, parentId, reportId);
		} else {
			notOver = reportStatusMapper.getNotOverReportStatusCountOfSonBySumamry(ssId, ttId, dataDate, parentId, reportId, sumamryId);
		}
		// True only when no child record is unfinished, so the parent may submit.
		return notOver == 0 ? true : false;
	}
	
	/**
	 * @see 上级机构有没有未提交的
     */
	public Boolean supBackoutCheck(Map<String,String> instMap,String bankId,String reportId,String ttId,String dataDate,String ssId) {
		// Walks up the parent chain in instMap (child id to parent id), querying each ancestor's
		// record with the INPUT status argument. It returns true when the top is reached with no
		// record found, and false at the first ancestor where the query returns one. The map must
		// end in a bank with no parent, since the recursion stops only there.
		String inputStatus = "INPUT";
		/**所属机构ID    */
		String parentId = instMap.get(bankId);
		/*如果已经用户已经是顶层机构，无需进行校验*/
		if(StringUtil.isEmpty(parentId)) {
			return true;
		}
		ReportStatus rs = reportStatusMapper.selectReportStatusOntherStatus(ssId,ttId,dataDate,parentId,reportId,inputStatus);
		// No record at this level, so the check moves on to the next ancestor.
		if(StringUtil.isEmpty(rs)) {
			  return supBackoutCheck(instMap,parentId,reportId,ttId,dataDate,ssId);
		}
		return false;
	}
	/** 上级打回 **/
	public void cascadeSupBackout(Map<String,String> instMap,String bankId,String reportId,String ttId,String dataDate,String ssId,String summaryId){
		/**所属机构ID    */
		String parentId = instMap.get(bankId);
		/*如果已经达到顶层机构，则无系再进行级联打回*/
		if(StringUtil.isNotEmpty(parentId)) {
			// Backs out each ancestor whose query returns a record, through flowNotPassReport, so
			// each one is reset to INPUT, its submitter is notified and an audit log entry is
			// written. The recursion below goes on to the next ancestor whether or not a record
			// was found here.
			ReportStatus rs = reportStatusMapper.selectReportStatusOntherStatus(ssId,ttId,dataDate,parentId,reportId,"INPUT");
			if(StringUtil.isEmpty(rs)) {
			}else {
				flowNotPassReport(rs,"审核打回",summaryId,MessagesSupport.getLoggerMessage("beehive.src.jes.beehive.vm.dataFill.list.shdh",null));
			}
			  cascadeSupBackout(instMap,parentId,reportId,ttId,dataDate,ssId,summaryId);
		}
	}
	
	/**
	 * @see 获取提交报表的状态(可能直接到顶层机构)
     */
	public String getSubmitReportInputStatus(String needReview,String needAuditSelf,String needAuditSup){
		// Picks the first workflow stage that is still required. All three "N" gives OVER.
		// needReview "N" with needAuditSelf "N" and needAuditSup "Y" gives AUDIT_SELF_ED.
		// needReview "N" with needAuditSelf "Y" gives REVIEWED. Any other needReview, including
		// null, gives SUBMITED.
		String inputStatus = null;
		if("N".equals(needReview)){
			if("N".equals(needAuditSelf)){
				if("N".equals(needAuditSup)){
					inputStatus = "OVER";
				} else {
					inputStatus = "AUDIT_SELF_ED";
				}
			} else {
				 inputStatus = "REVIEWED";
			}
		} else {
			 inputStatus = "SUBMITED";
		}
		return inputStatus;
	}
	
	/**
	 * @see 提交报表处理(是否强制提交)
     */
	public void submitReport(ReportStatus rs, String inputStatus, Boolean forceSubmit, String summaryId){
		 // Stamps submitter, time, forced flag and operation label onto rs before saving.
		 // forceSubmit is unboxed, so it must not be null.
		 String usrId = LoginManager.getLogin().getUserId();
         rs.setInputStatus(inputStatus);
         rs.setSubmitUser(usrId);
         rs.setSubmitTime(DateUtil.getNowTime());
         rs.setForceSubmit(forceSubmit? "Y" : "N");
         rs.setLastWfOper(forceSubmit? MessagesSupport.getLoggerMessage("beehive.src.jes.beehive.vm.dataFill.list.qztj",null) : MessagesSupport.getLoggerMessage("beehive.src.jes.beehive.vm.dataFill.list.zctj",null) );
                 
         // The audit entry is built from rs after the new fields are set, so it records the
         // submission values.
         AuditLog log = ReportAuditLogUtil.addAuditLogs(rs,MessagesSupport.getLoggerMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController.tjbb",null), usrId, DateUtil.getNowTime());
                 
         // Saving through updateByPrimaryKeySelective applies the bank step and, for OVER, any
         // department routing before the row is written; the log is inserted afterwards.
         updateByPrimaryKeySelective(rs, summaryId);
         auditLogMapper.insertSelective(log);
 		
	}
	
	/**
	 * 复核/审核通过
	 * @param rs
	 * @param inputStatus
	 * @param lastWfOper
	 * @param summaryId
	 * @param operType
     */
	public void flowPassReport(ReportStatus rs, String inputStatus, String lastWfOper, String summaryId, String operType){
		// Sets the new status and label. The user and time fields are filled only when lastWfOper
		// is exactly one of the three literal labels (review, own-level audit or superior audit
		// passed); any other label updates status and operator only.
		String usrId = LoginManager.getLogin().getUserId();
        rs.setInputStatus(inputStatus);
        rs.setLastWfOper(lastWfOper);
        if("复核通过".equals(lastWfOper)){
        	rs.setReviewUser(usrId);
            rs.setReviewTime(DateUtil.getNowTime());
        }
        if("本级审核通过".equals(lastWfOper)){
        	rs.setAuditSelfUser(usrId);
            rs.setAuditSelfTime(DateUtil.getNowTime());
        }
        if("上级审核通过".equals(lastWfOper)){
        	rs.setAuditSupUser(usrId);
            rs.setAuditSupTime(DateUtil.getNowTime());
        }
        AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, operType, usrId, DateUtil.getNowTime());
        updateByPrimaryKeySelective(rs, summaryId);
        auditLogMapper.insertSelective(log);
	}
	
	/**
	 * @see 报表打回.
	 * @param rs
	 * @param lastWfOper
	 * @param summaryId
	 * @param operType
     */
	public void flowNotPassReport(ReportStatus rs, String lastWfOper, String summaryId, String operType){
		 	// Returns the report to INPUT, resets every check status to NOTRUN and blanks all nine
		 	// department slots, so the report must be checked and submitted again.
		 	String usrId = LoginManager.getLogin().getUserId();
         	rs.setInputStatus("INPUT");
         	rs.setVerifyStatus("NOTRUN");
            rs.setTotalVeriftStatus("NOTRUN");
            rs.setWarningStatus("NOTRUN");
         	rs.setDept1("");
            rs.setDept2("");
            rs.setDept3("");
            rs.setDept4("");
            rs.setDept5("");
            rs.setDept6("");
            rs.setDept7("");
            rs.setDept8("");
            rs.setDept9("");
         	rs.setLastWfOper(lastWfOper);
         	rs.setBackoutUser(usrId);
         	rs.setBackoutTime(DateUtil.getNowTime());
         	
         	// 通知本级提交人，报表被退回
         	String bankText = null;
         	// Shows the bank as id plus short name when the cached bank is found, otherwise just
         	// the id.
         	Inst bank = Login.getCachedBank(instMapper).get(rs.getBankId());
         	if(bank!=null) {
         	bankText = StringUtil.idNameText(rs.getBankId(), bank.getInstSmpName());
         	}else{
         		bankText =rs.getBankId();
         	}
         	// The NOPASS_TEMPLATE script is filled with the named values below and sent to the
         	// report's original submitter; nopassLog is filled with an empty value.
         	String template = jesScriptService.getScriptContent("NOPASS_TEMPLATE",
                     "BEEHIVE", "BEEHIVE_CUI_BAN");
         // The message is sent before the status is saved. If sendMessage throws, the status
         // update and audit log below do not happen.
         jesMessageService.sendMessage(rs.getSubmitUser(),
                 StringUtil.makeTruthString(template, new EasyMap()
                         .putValue("ssId", rs.getSsId())
                         .putValue("bankText", bankText)
                         .putValue("dataDate", rs.getDataDate())
                         .putValue("reportId", rs.getReportId())
                         .putValue("lastWfOper", lastWfOper)
                         .putValue("userId", usrId)
                         .putValue("bankId", rs.getBankId())
                         .putValue("time", DateUtil.getNowTime())
                         .putValue("nopassLog", "")),  rs.getSsId());
                 AuditLog log = ReportAuditLogUtil.addAuditLogs(rs, operType, usrId, DateUtil.getNowTime());
                 updateByPrimaryKeySelective(rs, summaryId);
                 auditLogMapper.insertSelective(log);
	}
	
	/**根据任务批次取出报表状态列表*/
	public List<ReportStatus> listReportsByTaskIntanceOfBatch(String ssId,String ttId,String dataDate){
		return reportStatusMapper.listReportsByTaskIntanceOfBatch(ssId, ttId, dataDate);
	}
	
	/**设置提交状态的描述*/
	public void getSubmitStatusDesc(ReportStatus rs){
		// Sets submitStatus from the check results. When single checks pass, totals are required
		// and pass, it is normal submission. When single checks fail, the force-submit flag
		// decides between forced submission and refusal. Some cases set nothing, such as single
		// checks PASS with totals required and not yet run, and then the earlier submitStatus
		// stays. Zero-value and dependency checks below can override the result.
		final String reportId=rs.getReportId();
		final String dataDate=rs.getDataDate();
		String verifyStatus = rs.getVerifyStatus();
		String needTotalVerify = rs.getNeedTotalVerify();
		String totalVerifyStatus = rs.getTotalVeriftStatus();
		String canForceSubmit = rs.getCanForceSubmit();
		if("PASS".equals(verifyStatus)) {
			if("Y".equals(needTotalVerify)) {
				if("PASS".equals(totalVerifyStatus)) {
					rs.setSubmitStatus("可以正常提交");
				}
				if("NOTPASS".equals(totalVerifyStatus)) {
					if("Y".equals(canForceSubmit)) {
						rs.setSubmitStatus("可以强制提交");
					}else {
						rs.setSubmitStatus("校验未通过,不可提交");
					}
				}
			}else {
				rs.setSubmitStatus("可以正常提交");
			}
		}else if("NOTPASS".equals(verifyStatus)) {
			if("Y".equals(needTotalVerify)) {
				if("PASS".equals(totalVerifyStatus) || "NOTPASS".equals(totalVerifyStatus)) {
					if("Y".equals(canForceSubmit)) {
						rs.setSubmitStatus("可以强制提交");
					}else {
						rs.setSubmitStatus("校验未通过,不可以提交");
					}
				}
				
			}else {
				//验证未通过时，报表可配置为可强制提交
				if ("Y".equals(canForceSubmit)){
					rs.setSubmitStatus("可以强制提交");
				}else {
					rs.setSubmitStatus("校验未通过,不可以提交");
				}
			}
		
		}else {
			// NOTRUN, null or any other code means checks have not run, so submission is refused.
			rs.setSubmitStatus("未进行校验,不可以提交");
		}

		// When the subsystem's STATUS_FOR_ZERO_VALUE is "Y", a report whose status1 is not "Y"
		// (zero values not confirmed) is refused whatever the checks said.
		String configZeroStatus = JesConfig.getConfigValue(rs.getSsId() + ".STATUS_FOR_ZERO_VALUE", "N");
		if ("Y".equals(configZeroStatus) && !"Y".equals(rs.getStatus1())){
			rs.setSubmitStatus("未进行0值确认,不可以提交");
		}
		// The dependency plugins run only when the subsystem's SUBMIT_CHECK_DEPEND_REPORT is on
		// and the status so far is exactly one of the two permitted texts.
		String checkFlag = JesConfig.getConfigValue(rs.getSsId()+".SUBMIT_CHECK_DEPEND_REPORT","N");
		if(StringUtil.isY(checkFlag)){
			if("可以正常提交".equals(rs.getSubmitStatus())
					|| "可以强制提交".equals(rs.getSubmitStatus())) {
				StringBuffer sb=new StringBuffer();
				// Each plugin's message is appended in turn; a plugin returning null appends the
				// text "null", which makes the combined message non-blank.
				pluginService.forEach(BeforeSubmitCheck.class, new PluginCaller<BeforeSubmitCheck>() {
					@Override public void call(BeforeSubmitCheck plugin) {
						String msg = plugin.beforeSubmit(reportId, dataDate);
						sb.append(msg);
					}
				});
				String msg=sb.toString();
				if(StringUtil.isNotBlank(msg)) {
					if("Y".equals(canForceSubmit)) {
						// A non-blank plugin message downgrades to forced submission, or refuses
						// when forcing is not allowed; the message is also passed to the page
						// through info4web.
						rs.setSubmitStatus("可以强制提交:"+msg);
					}else {
						rs.setSubmitStatus("依赖检查失败，不能提交:"+msg);
					}
					rs.setInfo4web(msg);
				}
			}
		}
	}
    /** 
     * @desc 分页列出报表状态 
     */
	public List<ReportStatus> listReportsByTaskIntance(int start, int limit,Map<String, String> map){
     // RowBounds gives an offset of start and at most limit rows.
     List<ReportStatus> reportStatusList=reportStatusMapper.listReportsByTaskIntance(new RowBounds(start, limit),map);
     for(ReportStatus rs : reportStatusList){
    	 // The operator label falls back to the status text when null. It is set before the status
    	 // code is overwritten on the next line, which needs the raw code.
    	 rs.setLastWfOper(rs.getLastWfOper()==null?statusContext.get(rs.getInputStatus()):rs.getLastWfOper());
         rs.setInputStatus(statusContext.get(rs.getInputStatus()));
      }
     return reportStatusList;
	}
	/**
	 * 分页统计 
	 */
	public int pageCountFind(Map<String, String> map){
		return reportStatusMapper.pageCountFind(map);
	}

    /** 
     * @desc 根据summaryId和银行Id(和报表映射机构Id)获取报表状态列表 
     */
    public List<ReportStatus> listReportsByStatus(Map<String, String> conditionMap){
        List<ReportStatus> reportStatusList = new ArrayList<ReportStatus>();
        // An empty inputStatus condition uses the plain query; a given inputStatus uses the
        // permission-aware query.
        if (StringUtil.isEmpty(conditionMap.get( "inputStatus" ))){  		
        	reportStatusList = reportStatusMapper.listReportsByStatus(conditionMap);  
        } else {
        	reportStatusList = reportStatusMapper.listReportsByStatusWithRight(conditionMap);
        }
        for(ReportStatus rs : reportStatusList){
            rs.setInputStatus(statusContext.get(rs.getInputStatus()));
            rs.setViewName("["+ rs.getReportId() +"]"+ rs.getReportName());
        }
        return reportStatusList;
    }
    
    /**根据任务批次和填报状态取出报表状态列表*/
    public List<ReportStatus> getBatchFlowReports(String ssId, String ttId, String dataDate, String inputStatus){
        List<ReportStatus> reportStatusList = reportStatusMapper.getBatchFlowReports(ssId, ttId, dataDate, inputStatus);
        return reportStatusList;
    }
    
    /**根据机构和任务日期取出报表状态列表*/
    public List<Map<String, String>> selectByBankAndDate(String ssId, String bankId, String dataDate){
        List<Map<String, String>> reportStatusList = reportStatusMapper.selectByBankAndDate(ssId, bankId, dataDate);
        for(Map<String, String> report : reportStatusList){
            // LAST_WF_OPER is filled from the raw INPUT_STATUS before that key is replaced with
            // its display text on the next line.
            report.put("LAST_WF_OPER", report.get("LAST_WF_OPER") == null ? statusContext.get(report.get("INPUT_STATUS")):report.get("LAST_WF_OPER"));
            report.put("INPUT_STATUS", statusContext.get(report.get("INPUT_STATUS")));
        }
        return reportStatusList;
    }
    
    /** 
     * @desc 获取下级机构报表映射列表(带视图,用于审核详细详细<设置指标表状态> 
     */
    public List<ReportStatus> listChildBanksReports(Map<String, String> conditionMap){
        List<ReportStatus> reportStatusList =  new ArrayList<ReportStatus>();
        // The inputStatusByRight key picks the permission-aware query when non-empty.
        if (StringUtil.isEmpty(conditionMap.get( "inputStatusByRight" ))){  
        	reportStatusList = reportStatusMapper.listChildBanksReports(conditionMap);  
        } else {
        	reportStatusList = reportStatusMapper.listChildBanksReportsWithRight(conditionMap);
        }
        for(ReportStatus rs : reportStatusList){
            rs.setInputStatus(statusContext.get(rs.getInputStatus()));
            // The three check statuses become text through verifyStatusContext; a null code shows
            // 待校验, and a code missing from the map becomes null.
            rs.setVerifyStatus(verifyStatusContext.get(rs.getVerifyStatus()));
            rs.setTotalVeriftStatus(verifyStatusContext.get(rs.getTotalVeriftStatus()));
            rs.setWarningStatus(verifyStatusContext.get(rs.getWarningStatus()));
            rs.setViewName("["+ rs.getReportId() +"]"+ rs.getReportName());
        }
        return reportStatusList;
    }
    
    /** 
     * @desc 获取下级未完成数目 
     */
    public int listNotOverReportsCountOfBanks(Map<String, String> conditionMap){
        int count = reportStatusMapper.listNotOverReportsCountOfBanks(conditionMap);
        return count;
    }
    
    /** 
     * @desc 按主键查询 
     * @param record
     * @return 
     */
    public ReportStatus selectByPrimaryKey(ReportStatusKey record){
        return reportStatusMapper.selectByPrimaryKey(record);
    }
    
    /** 
     * @desc 按主键查询报表状态
     * @param record
     * @return 
     */
	public String selectReportOfStatus(ReportStatusKey record) {
		return reportStatusMapper.selectReportOfStatus(record);
	}
    
    /**
	 * @see 缓存机构
     */
	public String getInstParent(final TaskTemplateMapper taskTemplateMapper,final String summaryId,final String bankId){
		// Caches the parent bank id in the login's attributes under a key built from
		// "INSTPARENT_", summaryId and bankId, so repeated lookups in one session reuse it. The
		// builder queries by summary when summaryId is non-empty, otherwise by bank alone. The
		// parameter taskTemplateMapper shadows the field of the same name.
		return (String)LoginManager.getLogin().getAttribute(
				StringUtil.safeJoin(new String[]{ "INSTPARENT_",summaryId, bankId} ),
				new ObjectBuilder<Object>() {
					@Override
					public Object getObject() {
						String parentId = null;
						if(!StringUtil.isEmpty(summaryId)){
							parentId = taskTemplateMapper.getInstParentBySummary(summaryId, bankId);
						}else{
						    parentId = taskTemplateMapper.getInstParent(bankId);
						}
						return parentId;
					}
				}) ;
	}
    
    /** 
     * @desc 按主键有选择地更新 
     * @param record
     * @param summaryId
     * @return 
     */
    public int updateByPrimaryKeySelective(ReportStatus record, String summaryId){
    	
		/*如果机构已到顶，则直接变为顶层状态*/
		if (!"AUDIT_SELF_ED".equals(record.getInputStatus()) &&
				!"OVER".equals(record.getInputStatus())){//非上报终状态、非上报结束状态：记录自身
			// While a report is below the terminal stages, its bank step is its own bank.
			record.setBankStep(record.getBankId());
		} else {//记录流程状态
			//从缓存机构中取出父机构Id
			String parentId = getInstParent(taskTemplateMapper,summaryId,record.getBankId()); 
			// 当前状态的所在的机构子状态 （如果机构到顶就变成ROOT）
			if("ROOT".equals(parentId)) {
				record.setBankStep(record.getBankId());
			}else {
				record.setBankStep(parentId);
			}
		}
		// 部门工作流：审核完成后流转到下一个部门重新填报
		String deptWorkFlowFlag = JesConfig.getConfigValue(
                record.getSsId() + ".DEPT_WORKFLOW_FLAG", "N");
		if(StringUtil.isY(deptWorkFlowFlag) && "OVER".equals(record.getInputStatus())) {
			String nextDeptId = taskManagerService.getNextDeptId(record.getSsId(), record.getTaskTemplateId(), record.getStatus2());
			if(StringUtil.isNotEmpty(nextDeptId) && !nextDeptId.equals(record.getStatus2())) {
				record.setStatus2(nextDeptId);
				record.setInputStatus("INPUT");
				record.setBankStep(record.getBankId());
				record.setVerifyStatus("NOTRUN");
	            record.setTotalVeriftStatus("NOTRUN");
	            record.setWarningStatus("NOTRUN");
			}
		}
        
		// Returns the mapper's count of updated rows.
		return reportStatusMapper.updateByPrimaryKeySelective(record);
    }
    
    /** 
     * @desc 批量更新 
     */
    public void updateBatchReportStatus(final List<ReportStatus> ReportStatus){
    	// Writes each record straight through the mapper, so the bank step and department routing
    	// of updateByPrimaryKeySelective are not applied here. The list parameter is named like
    	// the entity type.
    	mybatisBatchDAO.execute(
    			ReportStatusMapper.class,
    			new BatchHandler<ReportStatusMapper, ReportStatus>(){
    				public void doIt(ReportStatusMapper mapper, ReportStatus data) {
    					mapper.updateByPrimaryKeySelective(data);
    				}

    				public List<ReportStatus> getDatas() {
    					return ReportStatus;
    				}

    			});
    }
    
    /**
	 * @see 获取已编制的采报关系
     */
    public List<Map<String, String>> getReportListByTask(Map<String, String> conditionMap){
        return taskInstanceMapper.selectReportListByTask(conditionMap);
    }
    /*  按机构列表查询报表状态    */
    public List<Map<String,Object>> getReportListByTask(Map<String, String> map,List<String> instList){
    	String inSql=StringUtil.makeMoreThan1000InSql("b.BANK_ID", instList, 900); //Oracle in (*) 的长度最大限制为1000
    	// LEFT JOIN keeps each report and bank pair even without a status row, giving null status
    	// columns. The placeholders take ssId, taskTemplateId and dataDate from map in that order,
    	// and the bank filter comes from inSql built just above.
    	String sql="SELECT r.REPORT_ID,b.BANK_ID,t.INPUT_STATUS,t.LAST_WF_OPER,t.VERIFY_STATUS,t.TOTAL_VERIFT_STATUS,t.WARNING_STATUS FROM beehive_ti_reports r "+
    			"JOIN beehive_ti_banks b ON b.TASK_TEMPLATE_ID = r.TASK_TEMPLATE_ID and b.DATA_DATE = r.DATA_DATE AND "+inSql+"LEFT JOIN beehive_report_status t ON "+
    			"t.TASK_TEMPLATE_ID = r.TASK_TEMPLATE_ID AND t.REPORT_ID = r.REPORT_ID AND t.DATA_DATE = r.DATA_DATE AND t.BANK_ID = b.BANK_ID "+
    			"WHERE r.ss_id=? and r.TASK_TEMPLATE_ID=? AND r.DATA_DATE=? order by b.BANK_ID";
    	List<Map<String,Object>> list=JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{map.get("ssId"),map.get("taskTemplateId"),map.get("dataDate")});
    	return list;
    }
    /**
	 * @see 获取任务的备注标记列表
     */
    public List<Map<String, String>> getMemoFlagListByTask(Map<String, String> conditionMap){
        return taskInstanceMapper.selectMemoFlagListByTask(conditionMap);
    }
    
    /** 
     * @desc 根据任务实例Id获取状态计数 
     */
    public List<Map<String, Object>> getReportStatusCountByTask(Map<String, String> conditionMap){
        return taskInstanceMapper.selectReportStatusCountByTask(conditionMap);
    }
    
    /** 
     * @desc 根据机构获取状态计数 
     */
    
    public List<Map<String, Object>> getReportStatusCountByInst(Map<String, String> conditionMap){
        String ssId = conditionMap.get("ssId");
        // When the subsystem's REPORT_AUTHORITY_FLAG is on, counts come from the query limited by
        // report permissions.
        if(StringUtil.isY(JesConfig.getConfigValue(ssId
                + ".REPORT_AUTHORITY_FLAG", "N"))) {
            return taskInstanceMapper.selectReportStatusCountByInstAuthority(conditionMap);
        }
        return taskInstanceMapper.selectReportStatusCountByInst(conditionMap);
    }

    /** 
     * @desc 获取任务实例列表 
     */
    public List<Map<String, String>> getTaskInstanceList(String ssId){
        // The query returns one row per task and report. Rows are filtered by report permission,
        // grouped under the key ssId|templateId|dataDate, and each group gets a "field" string
        // listing its reports. The groups are sorted, and the instance last chosen in this session
        // is moved to the front.
        List<Map<String, String>> taskList = taskInstanceMapper.selectTaskInstanceList(ssId, LoginManager.getLogin().getUserId());
        List<Map<String, String>> result = new LinkedList<Map<String, String>>();
        Map<String, Map<String, String>> taskMap = new HashMap<String, Map<String,String>>();
        /*for report authority */
        reportAuthority4ListMap(taskList, ssId, LoginManager.getUserId(), "REPORT_ID");
        
        for(Map<String, String> task : taskList){
            HashMap<String, String> map = new HashMap<String,String>();
            // Example key "S1|T1|D1"; the first pass creates one empty map per distinct key.
            String taskId = task.get("SS_ID")+ "|" + task.get("TASK_TEMPLATE_ID") + "|" + task.get("DATA_DATE");
            map.put("taskId", taskId);
            taskMap.put(taskId, map);
        }
        
        for(Map<String, String> task : taskList){
            String taskId = task.get("SS_ID") + "|" + task.get("TASK_TEMPLATE_ID") + "|" + task.get("DATA_DATE");
            String field = "id|text";
            taskMap.get(taskId).put("ssId",task.get("SS_ID"));
            taskMap.get(taskId).put("taskTemplateId",task.get("TASK_TEMPLATE_ID"));
            taskMap.get(taskId).put("dataDate",task.get("DATA_DATE"));
            taskMap.get(taskId).put("taskId",task.get("SS_ID") + "|" + task.get("TASK_TEMPLATE_ID") + "|" + task.get("DATA_DATE"));
            taskMap.get(taskId).put("taskName",task.get("TASK_TEMPLATE_NAME") + "|" + task.get("DATA_DATE"));
            taskMap.get(taskId).put("audiSupMode",task.get("AUDIT_SUP_MODE"));
            taskMap.get(taskId).put("summaryTypeId",task.get("SUMMARY_TYPE_ID"));
            taskMap.get(taskId).put("needFourEyes",task.get("NEED_FOUR_EYES"));
            taskMap.get(taskId).put("needReview",task.get("NEED_REVIEW"));
            taskMap.get(taskId).put("needAuditSelf",task.get("NEED_AUDIT_SELF"));
            taskMap.get(taskId).put("needAuditSup",task.get("NEED_AUDIT_SUP"));
            taskMap.get(taskId).put("needSubmitCheck",task.get("NEED_SUBMIT_CHECK"));
            taskMap.get(taskId).put("taskDesc",task.get("TASK_DESC"));
            taskMap.get(taskId).put("fileDescRef",task.get("FILE_DESC_REF"));
            
            // For each row, every row of the same task is scanned again, so the work is quadratic
            // in row count and each row of a group rebuilds the same string. Example: rows
            // R1/Name1 and R2/Name2 give "id|text|R1;Name1|R2;Name2".
            for (Map<String, String> fieldMap : taskList){
                if(
                        task.get("SS_ID").equals(fieldMap.get("SS_ID"))
                        && task.get("TASK_TEMPLATE_ID").equals(fieldMap.get("TASK_TEMPLATE_ID"))
                        && task.get("DATA_DATE").equals(fieldMap.get("DATA_DATE"))
                        ){
                    field = field + "|" + fieldMap.get("REPORT_ID") + ";" + fieldMap.get("REPORT_NAME");
                }
            }
            taskMap.get(taskId).put("field", field);
        }
        
        // HashMap order is arbitrary, so the result is sorted with TaskInstanceComparator
        // afterwards.
        for(Map<String, String> v : taskMap.values()){
            result.add(v);
        }
        
        Collections.sort(result, new TaskInstanceComparator());
        
        // LAST_SELECTED_INSTANCE in the login attributes holds a task key. The loop breaks right
        // after moving the match, because going on iterating a modified list would throw
        // ConcurrentModificationException.
        Object cache = LoginManager.getLogin().getAttribute("LAST_SELECTED_INSTANCE");
        if(!StringUtil.isEmpty(cache)){
            for(Map<String, String> ti : result){
                if (ti.get("taskId").equals(cache)){
                    result.remove(ti);
                    result.add(0,ti);
                    break;
                }
            }
        }
        
        return result;
    }
    /*根据条件查询当前机构任务实例列表*/
    public List<Map<String, String>> getTaskInstanceListBySelectType(Map<String, String> eMap ){
    	
    	// Adds the current userId to the caller's map, which the mapper query reads.
    	eMap.put("userId", LoginManager.getLogin().getUserId());
    	List<Map<String, String>> taskList = taskInstanceMapper.selectTaskInstanceListBySelectType(eMap);
    	List<Map<String, String>> result = new LinkedList<Map<String, String>>();
    	
    	// Unlike getTaskInstanceList, there is one entry per row here, with no grouping, no
    	// report-permission filter and no field string, but with frequency, deadlines and status
    	// added.
    	for(Map<String, String> task : taskList){
    		HashMap<String, String> map = new HashMap<String,String>();
    		map.put("ssId",task.get("SS_ID"));
            map.put("taskTemplateId",task.get("TASK_TEMPLATE_ID"));
            map.put("dataDate",task.get("DATA_DATE"));
            map.put("taskId",task.get("SS_ID") + "|" + task.get("TASK_TEMPLATE_ID") + "|" + task.get("DATA_DATE"));
            map.put("taskName",task.get("TASK_TEMPLATE_NAME") + "|" + task.get("DATA_DATE"));
            map.put("audiSupMode",task.get("AUDIT_SUP_MODE"));
            map.put("summaryTypeId",task.get("SUMMARY_TYPE_ID"));
            map.put("needFourEyes",task.get("NEED_FOUR_EYES"));
            map.put("needReview",task.get("NEED_REVIEW"));
            map.put("needAuditSelf",task.get("NEED_AUDIT_SELF"));
            map.put("needAuditSup",task.get("NEED_AUDIT_SUP"));
            map.put("needSubmitCheck",task.get("NEED_SUBMIT_CHECK"));
            map.put("taskDesc",task.get("TASK_DESC"));
            map.put("fileDescRef",task.get("FILE_DESC_REF"));
            map.put("frequence",task.get("TASK_FREQUENCE"));
            map.put("sysRepDeadline",task.get("SYS_REP_DEADLINE"));
            map.put("sysAudDeadline",task.get("SYS_AUD_DEADLINE"));
            map.put("innerLastDate",task.get("INNER_LAST_DATE"));
            map.put("taskStatus",task.get("TASK_STATUS"));
            result.add(map);
    	}
    	
    	Collections.sort(result, new TaskInstanceComparator());
        Object cache = LoginManager.getLogin().getAttribute("LAST_SELECTED_INSTANCE");
        if(!StringUtil.isEmpty(cache)){
            for(Map<String, String> ti : result){
                if (ti.get("taskId").equals(cache)){
                    result.remove(ti);
                    result.add(0,ti);
                    break;
                }
            }
        }
    	
    	return result;
    }
    
    /** 
     * @desc 根据报表Id获取报表状态列表 
     */
    public List<Map<String, String>> selectReportStatusByReportId(Map<String, String> conditionMap){
        return taskInstanceMapper.selectReportStatusByReportId(conditionMap);
    }
    
    /** 
     * @desc 获得某个任务实例授权用户列表 
     */
    public List<Map<String, Object>> getSingleUsers(String ssId, String taskId){
        // Lists each user holding the TASK_TPL authority for this task once, ordered by bank, then
        // user.
        String sql = "select distinct(b.USER_ID) as USER_ID,b.USER_CNAME AS USER_CNAME,b.INST_ID  from jes_res_authority a,jes_user b where a.RES_ID='TASK_TPL' and a.USER_ID=b.USER_ID and a.SS_ID=? and RES_IMP_ID=? order by b.INST_ID,b.USER_ID,b.USER_CNAME";
        List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{ssId, taskId});
        return list;
    }
    
    /** 
     * @desc 获得子系统名称 
     */
    public Map<String, Object> getSSName(String ssId){
        String sql = "select SS_NAME from jes_sub_system where SS_ID=?";
        // Spring's queryForMap throws unless exactly one row matches, so an unknown ssId fails.
        return JdbcSupportDAO.getJdbcTemplate().queryForMap(sql, new Object[]{ssId});
    }
    

    /**
     * 分页获取有权限的人员信息
     * @param start
     * @param limit
     * @param instId
     * @param taskId
     * @return
     */
    public List<HashMap<String, String>> getUserByPage(int start, int limit, String instId, String taskId){
    	return reportStatusMapper.getUserByPage(new RowBounds(start, limit),instId,taskId);
    }
    
    /**
     * 获得有权限用户数目
     * @param instId
     * @param taskId
     * @return
     */
    public int getCount(String instId, String taskId){
    	// Counts the same users that getUserByPage pages through.
    	return reportStatusMapper.getcount(instId, taskId);
    }
    
    /**
     * 单人消息发送
     * @param userIds
     * @param msgBody
     * @param ssId
     * @param ssName
     * @param date
     * @param bankName
     * @param taskName
     * @param reportId
     * @param taskStatus
     */
    public void sendMessageSingle(String[] userIds, String msgBody, String ssId, String ssName, String  date, String bankName, String taskName, String reportId, String taskStatus){
    	// The text is rendered once and sent to every user synchronously; an exception from
    	// sendMessage stops the remaining sends.
    	String msg = StringUtil.makeTruthString(msgBody, 
    			new EasyMap().putValue("ssName", ssName).putValue("date", date).putValue("bankName", bankName)
    			.putValue("taskName", taskName).putValue("reportId", reportId).putValue("taskStatus", taskStatus));
    	for(String userId : userIds){
    		jesMessageService.sendMessage(userId, msg, ssId);
    	}
    }
    
    /**
     * 批量消息发送
     * @param userIds
     * @param msgBody
     * @param ssId
     * @param ssName
     * @param date
     * @param taskName
     */
    public void sendMessageBatch(final String[] userIds, final String msgBody, final String ssId, final String ssName, final String date, final String taskName){
    	// Runs in the background. Each user's bank name is looked up to fill the template. A send
    	// failure is swallowed so the other users still get theirs, but a failing bank lookup sits
    	// outside the try and ends the loop.
    	asynRunner.run(new Runnable(){  
    		  public void run() {
			    	for(String userId : userIds){
			    		String sql = "select b.INST_NAME  from jes_user a,jes_inst b where a.INST_ID=b.INST_ID and USER_ID=?";
			    		String bankName = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql,String.class, new Object[]{userId});
			    		String msg = StringUtil.makeTruthString(msgBody, 
				    			new EasyMap().putValue("ssName", ssName).putValue("date", date).putValue("bankName", bankName)
				    			.putValue("taskName", taskName));
			    		try{					    			
			    			jesMessageService.sendMessage(userId, msg, ssId);
			    		}catch(Exception e){
			    			
			    		}
			    	}
    		  }
    	});
    }
    
    /**
     * 全部发送
     * @param instIds
     * @param msgBody
     * @param ssId
     * @param ssName
     * @param date
     * @param taskName
     * @param taskId
     */
    public void sendMessageAll(final String[] instIds, final String msgBody, final String ssId, final String ssName, final String  date, final String taskName, final String taskId){
    	// Runs in the background and, for each bank, messages every user authorised for the task,
    	// skipping empty user ids. Sends are not wrapped in a try, so one failure ends the
    	// remaining loop.
    	asynRunner.run(new Runnable(){  
  		  	public void run() {
  		  		String userId = null;
  		  		for(String instId : instIds){
  		  			List<HashMap<String, String>> list = getUserByInstId(instId, taskId);
  		  			for(HashMap<String, String> map : list){
  		  				userId = map.get("USER_ID");
  		  				if(!StringUtil.isEmpty(userId)){
							String sql = "select b.INST_NAME  from jes_user a,jes_inst b where a.INST_ID=b.INST_ID and USER_ID=?";
							String bankName = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql,String.class, new Object[]{userId});
							String msg = StringUtil.makeTruthString(msgBody, 
					    			new EasyMap().putValue("ssName", ssName).putValue("date", date).putValue("bankName", bankName)
					    			.putValue("taskName", taskName));
				    		jesMessageService.sendMessage(userId, msg, ssId);
  		  				}
  		  			}
  		  		}
  		  	}
    	});
    }
    
    /**
     * 获得机构详情
     * @param conditionMap
     * @return
     */
    public List<Map<String, Object>> selectBanksByCount(Map<String,String> conditionMap){
    	return taskInstanceMapper.selectBanksByCount(conditionMap);
    }
    
    /**
     * 根据机构实例Id获取用户详情
     * @param instId
     * @param taskId
     * @return
     */
    public List<HashMap<String,String>> getUserByInstId(String instId, String taskId){
    	return reportStatusMapper.getUserByInstId(instId, taskId);
    }
    
    /**
     * 根据多个机构获取用户
     * @param instIds
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getUsersForOneKey(String[] instIds, String taskId){
    	// Builds one placeholder per bank, e.g. three ids give ",?,?,?", and substring(1) drops
    	// the leading comma. instIds must be non-empty, since substring(1) of an empty buffer
    	// throws. The taskId is added last to match the final placeholder.
    	StringBuffer buffer = new StringBuffer();
    	List<Object> args = new ArrayList<Object>();
    	for(String instId : instIds){
    		buffer.append(",?");
    		args.add(instId);
    	}
    	
    	String inst = buffer.substring(1);
    	args.add(taskId);
    	String sql = "select  DISTINCT a.USER_ID as USER_ID,a.USER_CNAME as USER_CNAME from jes_user a,jes_res_authority b where a.INST_ID in ("+inst+") and a.USER_ID=b.USER_ID and b.RES_ID='TASK_TPL' and b.RES_IMP_ID=? order by USER_ID,USER_CNAME";
    	List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, args.toArray());
    	return list;
    }
    
    /** 
     * @desc 获取指标表状态列表(带视图,用于数据填报<新增/更新指标表状态>) 
     */
    public List<ReportStatus> listReports(Map<String, String> conditionMap){
        List<ReportStatus> reportStatusList = null;
        // Same display conversion as the "all" branch of listReportsByTaskIntanceBank.
        reportStatusList = reportStatusMapper.listReports(conditionMap);
        for(ReportStatus rs : reportStatusList){
            rs.setInputStatus(MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus."+rs.getInputStatus(), null, statusContext.get(rs.getInputStatus()),null ) );
            rs.setViewName("["+ rs.getReportId() +"]"+ rs.getReportName());
        }
        return reportStatusList;
    }
	
    /**集合交集*/
    private List<String> intersect(List<String> ls1, List<String> ls2) {
    	// Collections.copy needs a destination at least as long as the source, hence a list
    	// pre-filled with ls1.size() nulls. The copy keeps ls1's order and duplicates, and leaves
    	// both inputs untouched, which matters because one caller passes a fixed-size
    	// Arrays.asList list.
    	List<String> list = new ArrayList<String>(Arrays.asList(new String[ls1.size()]));
        Collections.copy(list, ls1);
        list.retainAll(ls2);
    	return list;
    }
    
    /**集合差集*/
    private List<String> diff(List<String> ls, List<String> ls2) {
    	// Copy of ls minus every element found in ls2, in ls's order, with the inputs left
    	// unchanged.
    	List<String> list = new ArrayList<String>(Arrays.asList(new String[ls.size()]));
        Collections.copy(list, ls);
        list.removeAll(ls2);
    	return list;
    }
    
    private String getDepartNameByKey(String key) {
    	String departSql = "SELECT DEPART_NAME FROM jes_department where DEPART_ID=?";
    	// JdbcTemplate.queryForObject throws when no department row exists, so the id fallback
    	// covers only a null DEPART_NAME.
    	String name = JdbcSupportDAO.getJdbcTemplate().queryForObject(departSql,String.class, new Object[]{key});
    	return name == null? key : name;
    }

	private String getDepartInfo(List<String> list) {
		StringBuffer departNames = new StringBuffer();
		for (String departId : list){
			// Each entry is "；id：name"; substring(1) then drops the single leading full-width
			// semicolon. Example [D1, D2] gives " 【 D1：nameOfD1；D2：nameOfD2 】 ", and an empty list
			// gives "".
			departNames.append("；"+ departId +"："+ getDepartNameByKey(departId));
		}
		return departNames.length()>0 ? " 【 " + departNames.substring(1) + " 】 " : "";
	}
    
  	
  	//取两个集合的并集  
  	private List<String>  union(List<String> ls, List<String> ls2) {
		// Keeps ls's elements that are not in ls2, then appends all of ls2. Example: [A,B] with
		// [B,C] gives [A,C,B]. Duplicates inside ls2 are kept.
		List<String> list = new ArrayList<String>(Arrays.asList(new String[ls.size()]));
		Collections.copy(list, ls);
		list.removeAll(ls2);
		list.addAll(ls2);
		return list;
	}
	
	/**
	 * Maps each input status code to its default display text, in workflow order; the null key
	 * covers records never initialised. It is unmodifiable after the static block and serves as
	 * the fallback text for message lookups.
	 */
	static final public Map<String,String> statusContext;
	/**
	 * Maps check status codes to display text, with null treated like NOTRUN.
	 */
	static final public Map<String,String> verifyStatusContext;

	static {
		LinkedHashMap<String,String> m = new LinkedHashMap<String,String>();
		m.put(null, "未初始化");
		m.put("UNINIT", "未初始化");
		m.put("INIT", "数据初始化");
		m.put("INPUT", "填报");
		m.put("SUBMITED", "待复核");
		m.put("REVIEWED", "待本级审核");
		m.put("AUDIT_SELF_ED", "待上级审核");
		m.put("OVER", "审核完成");
		m.put("NOTHING", "不上报");
		statusContext = Collections.unmodifiableMap(m);
		LinkedHashMap<String,String> m1 = new LinkedHashMap<String,String>();
		m1.put("PASS", "校验通过");
		m1.put("NOTPASS", "未通过");
		m1.put("NOTRUN", "待校验");
		m1.put(null, "待校验");
		verifyStatusContext = Collections.unmodifiableMap(m1);
	}

	/**
	 * Resets each listed report to INPUT and then writes one cancellation row per report to
	 * beehive_notpass_log in a single batch. It returns false as soon as an update changes other
	 * than one row; earlier updates stay applied and no log rows are inserted. Each record must
	 * exist, since the loaded status is used without a null check.
	 */
	public Object cancelSubmit(Map<String, String> conditionMap, List<String> reportIds){
	    List<Object[]> values = new ArrayList<Object[]>();  
	  
	    // Despite its name, this holds the current time, written as the cancellation time.
	    String dataDate = DateUtil.getNowTime();
	    for(String reportId : reportIds ){
	        ReportStatusKey reportStatusKey = new ReportStatusKey(
	        		 conditionMap.get("ssId"),  //子系统ID
	        		 reportId,  //报表ID
	        		 conditionMap.get("bankId"), // 机构ID
	        		 conditionMap.get("dataDate")); // 任务日期
	    	 ReportStatus reportStatus=reportStatusMapper.selectByPrimaryKey(reportStatusKey);
	    	 reportStatus.setInputStatus("INPUT");
	    	 String ssId = conditionMap.get("ssId");
            // With the workflow disabled, the label "unsubmit" is stored, the counterpart of the
            // "submit" set by disableWorkFlow.
            if ("Y".equals(JesConfig.getConfigValue(ssId + ".DISABLE_WORKFLOW", "N"))) {
                reportStatus.setLastWfOper("unsubmit");
            }
	    	 // Saves through the mapper directly, so no bank step or department routing is
	    	 // applied.
	    	 int i= reportStatusMapper.updateByPrimaryKeySelective(reportStatus);
	    	 // Values follow the column order of the insert below; ttId and userId come from
	    	 // conditionMap.
	    	 values.add(ListUtil.makeList(
                     conditionMap.get("ssId"),      //ss_id
                     conditionMap.get("ttId"),   //template_id
                     conditionMap.get("bankId"),    //bank_id
                     conditionMap.get("dataDate"),   //data_date
                     reportId,            //report_id
                     "取消提交",            //flow_name
                     conditionMap.get("userId"),     //notpass_user
                     dataDate,            //notpass_time
                     "取消提交"             //notpass_info
                 ).toArray());    
	    	 if(i != 1){return false;}
	    }
	    	 
	    String insert = "insert into beehive_notpass_log (SS_ID, TEMPLATE_ID,BANK_ID, DATA_DATE,REPORT_ID, FLOW_NAME,NOTPASS_USER,NOTPASS_TIME, NOTPASS_INFO )values (?,?,?,?,?,?,?,?,?)"; 	  
	    JdbcSupportDAO.getJdbcTemplate().batchUpdate(insert,values);  
	   	return true;
	}
    
    //-- 取消提交时，获取需要取消的报表
    public List<ReportStatus> getCancelSubmitList(Map<String, String> map){
        String ssId = map.get("ssId");
        // Only the exact value "N" selects the normal list; any other configured value uses the
        // disabled-workflow list.
        if("N".equals(JesConfig.getConfigValue(ssId + ".DISABLE_WORKFLOW", "N"))){
            return reportStatusMapper.needCancelList(map);
        }else {
        	return reportStatusMapper.needCancelListForDisabledWorkFlow(map);
        }
    }

	/**
	 * @Method 更新Report零值状态
	 * @param ssId
	 * @param reportId
	 * @param bankId
	 * @param dataDate
	 * @param reportZeroStatus
	 * @return
	 */
	public String updateReportZeroStatus(String ssId, String reportId, String bankId, 
			String dataDate, String reportZeroStatus){
	
		// The record carries only its key and status1, which the selective update writes. The
		// fixed success text is returned whatever the row count.
		ReportStatus reportStatus = new ReportStatus(ssId,reportId,bankId,dataDate);
		reportStatus.setStatus1(reportZeroStatus);
		reportStatusMapper.updateByPrimaryKeySelective(reportStatus);

		AuditLog auditLog = getAuditLogForReportZeroStatusUpdate(reportStatus); 
		auditLogService.addAuditLog(auditLog);
		return "设置成功";


	}

	/**
	 * @Method 零值状态修改操作日志生成
	 * @param reportStatus
	 * @return
	 */
	private AuditLog getAuditLogForReportZeroStatusUpdate(ReportStatus reportStatus){

		AuditLog auditLog = new AuditLog();
		String operType = "";
		String operObject = "";

		// Only "Y" counts as a confirmation; any other value, including null, is logged as a
		// cancellation.
		if("Y".equals(reportStatus.getStatus1())){
			operType= MessagesSupport.getLoggerMessage("beehive.src.jes.beehive.vm.report.qr", null);
			operObject="REPORT_ZERO_STATUS_Y";
		}else {
			operType= MessagesSupport.getLoggerMessage("beehive.src.jes.beehive.vm.report.qxqr", null);
			operObject="REPORT_ZERO_STATUS_N";
		}

		// Example key: "ssId:S1;reportId:R1;bankId:B1;dataDate:D1".
		String operObjectKey = "ssId:"+reportStatus.getSsId()
				+";reportId:"+reportStatus.getReportId()
				+";bankId:"+reportStatus.getBankId()
				+";dataDate:"+reportStatus.getDataDate();

		auditLog.setOperType(operType);
		auditLog.setOperDateTime(DateUtil.getNowTime());
		auditLog.setOperUser(LoginManager.getUserId());
		auditLog.setOperObject(operObject);
		auditLog.setSsId(reportStatus.getSsId());
		auditLog.setOperContent(operObjectKey + ";"+ operType);
		auditLog.setOperObjectKey(operObjectKey);
		return auditLog;

	}

	/**
	 * @Method 得到Report零值状态
	 * @param ssId
	 * @param reportId
	 * @param bankId
	 * @param dataDate
	 * @return
	 */
	public String getReportZeroStatus(String ssId, String reportId, String bankId, String dataDate){
		String configZeroStatus = JesConfig.getConfigValue(ssId + ".STATUS_FOR_ZERO_VALUE", "N");
		if("N".equals(configZeroStatus)){
			// With zero-value confirmation switched off, the status is NA without reading the
			// record.
			return Constant.REPORT_ZERO_STATUS.NA.name();
		}
		return getReportZeroStatus(configZeroStatus, ssId, reportId, bankId, dataDate);
	}
	
	
	public String getReportZeroStatus(String configZeroStatus,String ssId, String reportId, String bankId, String dataDate){
		// Defaults to N. Y is returned only when the config value is "Y" and the stored record
		// exists with status1 "Y"; other config values give N.
		String reportZeroStatus = Constant.REPORT_ZERO_STATUS.N.name();
		if("Y".equals(configZeroStatus)){
			ReportStatusKey reportStatusKey = new ReportStatusKey(ssId,reportId,bankId,dataDate);
			ReportStatus reportStatusEntity = reportStatusMapper.selectByPrimaryKey(reportStatusKey);
			if(null != reportStatusEntity && "Y".equals(reportStatusEntity.getStatus1())){
				reportZeroStatus = Constant.REPORT_ZERO_STATUS.Y.name();
			}
		}
		return reportZeroStatus;
		
	}

	/*report authority */
	public void reportAuthority(List<ReportStatus> reports, String ssId){
		reportAuthority(reports, ssId, LoginManager.getUserId());
	}
	
	/**
	 * report authority
	 * @param reports
	 * @param ssId
	 * @param userId 
	 */
	public void  reportAuthority(List<ReportStatus> reports, String ssId, String userId) {
		// Filters reports in place, so the list must be mutable. When a report is removed, i and
		// size both drop by one so the next element, shifted into slot i, is still checked.
		// Example: [R1,R2,R3] with permission set {R1,R3} removes R2 and then checks R3.
		if(!CollectionUtils.isEmpty(reports) && StringUtil.isY(JesConfig.getConfigValue(
                ssId + ".REPORT_AUTHORITY_FLAG", "N"))) {
			Set<String> userRes = authorityService.getAllResImpIdByUserId(ssId,
					"REPORT_BEEHIVE", userId);
			int size = reports.size();
			for(int i=0;i<size;i++) {
				if(!userRes.contains(reports.get(i).getReportId())) {
					reports.remove(i);
					size--;
					i--;
				}
			}
		}
	}
	
	/*report authority for List of Map*/
	public void reportAuthority4ListMap(List<Map<String, String>> reports,
			String ssId, String userId, String mapKey){
		// Same in-place filter as reportAuthority but on maps keyed by mapKey, and without an
		// empty-list guard.
		if(StringUtil.isY(JesConfig.getConfigValue(ssId
				+ ".REPORT_AUTHORITY_FLAG", "N"))) {
			Set<String> userRes = authorityService.getAllResImpIdByUserId(ssId, "REPORT_BEEHIVE", 
					LoginManager.getUserId());
			int size = reports.size();
			for(int i=0;i<size;i++) {
				if(!userRes.contains(reports.get(i).get(mapKey))) {
					reports.remove(i);
					size--;
					i--;
				}
			}
		}
	}
	/**
	 * 禁用工作流时候不做校验单子状态的接口 
	 * @param rs
	 */

	public void disableWorkFlow(ReportStatus rs){
		// Saves through the mapper directly with the label "submit", leaving the input status as
		// the caller set it and skipping bank step logic; the audit entry is built after the save.
		String usrId = LoginManager.getLogin().getUserId();
		rs.setLastWfOper("submit");
		// 更新报表状态
		reportStatusMapper.updateByPrimaryKeySelective(rs);

		AuditLog log = ReportAuditLogUtil.addAuditLogs(rs,MessagesSupport.getLoggerMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController.tjbb",null), usrId, DateUtil.getNowTime());
		// 记录审计日志
		auditLogMapper.insertSelective(log);

	}
	
	/**
	 * 获取报表状态校验的状态
	 * @param ssId
	 * @param addAll
	 * @return
	 */
	public List<Map<String, String>> getInputStatusBySsId(String ssId, Boolean addAll) {
		// With addAll, the first entry has an empty code and the default name 全部, and blank codes
		// from the database are then skipped so that entry stays unique. addAll is unboxed, so it
		// must not be null.
		List<Map<String, String>> inputStatusMap = new ArrayList<Map<String, String>>();
		if(addAll) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("inputStatus", "");
	    	map.put("inputStatusName", MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus.", 
	        		null, "全部", null));
			inputStatusMap.add(map);
		}
		List<String> inputStatusTypes = reportStatusMapper.getInputStatusBySsId(ssId);
		for(String inputStatus:inputStatusTypes){
			if(addAll && StringUtils.isBlank(inputStatus)) {
				continue;
			}
			Map<String, String> map = new HashMap<String, String>();
            map.put("inputStatus", inputStatus);
	    	// Names come from the same message keys as the list methods, with statusContext as the
	    	// default.
	    	map.put("inputStatusName", MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus."+inputStatus, 
	    			null, statusContext.get(inputStatus), null));
			inputStatusMap.add(map);
		}
		return inputStatusMap;
	}
	
	/**
	 * 分页获取不受约束任务的报表列表及总数
	 * @param start
	 * @param limit
	 * @param map
	 * @return
	 */
	public HashMap<String, Object> dataFillUnconstrainedTaskList(int start, int limit, Map<String, String> map){
		
		// Two separate queries return one page under taskInstances and the unpaged total under
		// total.
		HashMap<String, Object> returnMap = new HashMap<>();
		returnMap.put("taskInstances", reportStatusMapper.selectUnconstrainedTaskReportList(new RowBounds(start, limit), map));
		returnMap.put("total", reportStatusMapper.selectUnconstrainedTaskReportListCount(map));
		
		return returnMap;
	}
	
}
