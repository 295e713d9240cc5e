/*
 * Declares MyBatis statements that read and write report-status rows in beehive_report_status,
 * keyed by SS_ID, REPORT_ID, BANK_ID and DATA_DATE and grouped into task instances by
 * TASK_TEMPLATE_ID. Most listing queries start from beehive_ti_reports, join beehive_ti_banks,
 * beehive_report and beehive_caliber by date range, then filter on INPUT_STATUS. The WithRight
 * variants also require the user to hold a jes_RES_AUTHORITY row with RES_ID 'REPORT_STEP' whose
 * RES_IMP_ID is a step name, '@' and the report id. The database is the only shared state.
 * getUserByPage and getcount share one WHERE clause, so a page and its total agree.
 */
package jes.ioc.dao.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.entity.TaskInstanceKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.annotations.UpdateProvider;
import org.apache.ibatis.session.RowBounds;

public interface ReportStatusMapper {

	@UpdateProvider(type = SqlProvider.class, method = "updateReportStatusToUninit")
	void updateReportStatusToUninit(@Param("ssId") String ssId, @Param("dataDate") String dataDate,
			@Param("insts") String insts, @Param("reportIds") String reportIds);

	@DeleteProvider(type = SqlProvider.class, method = "deleteReportStatus")
	void deleteReportStatus(@Param("ssId") String ssId, @Param("dataDate") String dataDate,
			@Param("insts") String insts, @Param("reportIds") String reportIds);

	/**
	 * 通过主键删除beehive_report_status表记录
	 * 
	 * @param key
	 * @return
	 */
	@Delete({ "delete from beehive_report_status", "where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and REPORT_ID = #{reportId,jdbcType=VARCHAR}", "and BANK_ID = #{bankId,jdbcType=VARCHAR}",
			"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}" })
	int deleteByPrimaryKey(ReportStatusKey key);

	/**
	 * 通过模板和报表ID删除beehive_report_status表记录
	 */
	@Delete({ "delete from beehive_report_status", "where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}", "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
			"and REPORT_ID = #{reportId,jdbcType=VARCHAR}" })
	int deleteByReportId(@Param("ssId") String ssId, @Param("taskTemplateId") String taskTemplateId,
			@Param("dataDate") String dataDate, @Param("reportId") String reportId);

	/**
	 * 通过模板和机构ID删除beehive_report_status表记录
	 */
	@Delete({ "delete from beehive_report_status", "where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}", "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
			"and BANK_ID = #{bankId,jdbcType=VARCHAR}" })
	int deleteByBankId(@Param("ssId") String ssId, @Param("taskTemplateId") String taskTemplateId,
			@Param("dataDate") String dataDate, @Param("bankId") String bankId);

	/**
	 * 通过任务实例删除beehive_report_status表记录，物理删除报表实例对应的报表状态
	 * 
	 * @param instanceKey
	 * @return
	 */
	@Delete({ "delete from beehive_report_status", "where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}", "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}" })
	int deleteTaskInstanceReportStus(TaskInstanceKey instanceKey);

	/**
	 * 插入一条beehive_report_status表记录
	 * 
	 * @param record
	 * @return
	 */
	@Insert({ "insert into beehive_report_status (SS_ID, REPORT_ID, ", "BANK_ID, DATA_DATE, ",
			"TASK_TEMPLATE_ID, INPUT_STATUS, ", "FORCE_SUBMIT, FORCE_DESC, ",
			"VERIFY_STATUS, TOTAL_VERIFT_STATUS, ", "WARNING_STATUS, WARNING_DESC, ",
			"SUBMIT_USER, SUBMIT_TIME, ", "REVIEW_USER, REVIEW_TIME, ", "AUDIT_SELF_USER, AUDIT_SELF_TIME, ",
			"AUDIT_SUP_USER, AUDIT_SUP_TIME, ", "STATUS1, STATUS2, ", "DEPT1, DEPT2, DEPT3, ",
			"DEPT4, DEPT5, DEPT6, ", "DEPT7, DEPT8, DEPT9, ",
			"LAST_WF_OPER,BANK_STEP)", "values (#{ssId,jdbcType=VARCHAR}, #{reportId,jdbcType=VARCHAR}, ",
			"#{bankId,jdbcType=VARCHAR}, #{dataDate,jdbcType=VARCHAR}, ",
			"#{taskTemplateId,jdbcType=VARCHAR}, #{inputStatus,jdbcType=VARCHAR}, ",
			"#{forceSubmit,jdbcType=VARCHAR}, #{forceDesc,jdbcType=VARCHAR}, ",
			"#{verifyStatus,jdbcType=VARCHAR}, #{totalVeriftStatus,jdbcType=VARCHAR}, ",
			"#{warningStatus,jdbcType=VARCHAR}, #{warningDesc,jdbcType=VARCHAR}, ",
			"#{submitUser,jdbcType=VARCHAR}, #{submitTime,jdbcType=VARCHAR}, ",
			"#{reviewUser,jdbcType=VARCHAR}, #{reviewTime,jdbcType=VARCHAR}, ",
			"#{auditSelfUser,jdbcType=VARCHAR}, #{auditSelfTime,jdbcType=VARCHAR}, ",
			"#{auditSupUser,jdbcType=VARCHAR}, #{auditSupTime,jdbcType=VARCHAR}, ",
			"#{status1,jdbcType=VARCHAR}, #{status2,jdbcType=VARCHAR}, ",
			"#{dept1,jdbcType=VARCHAR}, #{dept2,jdbcType=VARCHAR}, #{dept3,jdbcType=VARCHAR}, ",
			"#{dept4,jdbcType=VARCHAR}, #{dept5,jdbcType=VARCHAR}, #{dept6,jdbcType=VARCHAR}, ",
			"#{dept7,jdbcType=VARCHAR}, #{dept8,jdbcType=VARCHAR}, #{dept9,jdbcType=VARCHAR}, ",
			"#{lastWfOper,jdbcType=VARCHAR},#{bankStep,jdbcType=VARCHAR})" })
	int insert(ReportStatus record);

	/**
	 * Carries no SQL annotation, so MyBatis binds it to the mapped statement whose id is this
	 * interface's fully qualified name followed by .insertSelective. Calling it when no such
	 * statement is registered throws a BindingException. The ReportStatus record is the sole
	 * parameter, so that statement reads its properties directly by name, such as ssId or bankId,
	 * as insert does. Its int result is the row count reported for the INSERT. The same binding
	 * rule holds for updateByPrimaryKeySelective, listReportsByTaskIntance, pageCountFind and
	 * getReportStatusNoInput, which also lack annotations.
	 */
	int insertSelective(ReportStatus record);

	/**
	 * 通过主键查询beehive_report_status表记录
	 * 
	 * @param key
	 * @return
	 */
	@Select({ "select", "SS_ID, REPORT_ID, BANK_ID, DATA_DATE, TASK_TEMPLATE_ID, INPUT_STATUS, FORCE_SUBMIT, ",
			"FORCE_DESC, VERIFY_STATUS, TOTAL_VERIFT_STATUS, WARNING_STATUS, WARNING_DESC, ",
			"SUBMIT_USER, SUBMIT_TIME, REVIEW_USER, REVIEW_TIME, AUDIT_SELF_USER, AUDIT_SELF_TIME, ",
			"AUDIT_SUP_USER, AUDIT_SUP_TIME, STATUS1, STATUS2, DEPT1, DEPT2, DEPT3, DEPT4, ",
			"DEPT5, DEPT6, DEPT7, DEPT8, DEPT9, LAST_WF_OPER,BANK_STEP","from beehive_report_status", "where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and REPORT_ID = #{reportId,jdbcType=VARCHAR}", "and BANK_ID = #{bankId,jdbcType=VARCHAR}",
			"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}" })
	@ResultMap("BaseResultMap")
	ReportStatus selectByPrimaryKey(ReportStatusKey key);

	/**
	 * 通过报表ID和数据日期查询beehive_report_status表记录
	 * 
	 * @param ssId
	 * @param reportId
	 * @param dataDate
	 * @return
	 */
	@Select({ "select", "SS_ID, REPORT_ID, BANK_ID, DATA_DATE, TASK_TEMPLATE_ID, INPUT_STATUS, FORCE_SUBMIT, ",
			"FORCE_DESC, VERIFY_STATUS, TOTAL_VERIFT_STATUS, WARNING_STATUS, WARNING_DESC, ",
			"SUBMIT_USER, SUBMIT_TIME, REVIEW_USER, REVIEW_TIME, AUDIT_SELF_USER, AUDIT_SELF_TIME, ",
			"AUDIT_SUP_USER, AUDIT_SUP_TIME, STATUS1, STATUS2, DEPT1, DEPT2, DEPT3, DEPT4, ",
			"DEPT5, DEPT6, DEPT7, DEPT8, DEPT9, LAST_WF_OPER","from beehive_report_status", "where SS_ID = #{0}",
			"and REPORT_ID = #{1}", "and DATA_DATE = #{2}" })
	@ResultMap("BaseResultMap")
	List<ReportStatus> selectReportAndDate(String ssId, String reportId, String dataDate); 
	/**
	 * 通过模板、数据日期获取该模板、数据日期上的机构集合
	 * 
	 * @param ssId
	 * @param taskTemplateId
	 * @param dataDate
	 * @return
	 */
	@Select({ "select BANK_ID from beehive_report_status", "where SS_ID = #{0}", "and TASK_TEMPLATE_ID = #{1}",
			"and DATA_DATE = #{2} group by BANK_ID" })
	List<String> selectReportStatusBanks(String ssId, String taskTemplateId, String dataDate);

	/**
	 * 通过模板、数据日期获取该模板实例下有报表状态的所有报表
	 * 
	 * @param ssId
	 * @param taskTemplateId
	 * @param dataDate
	 * @return
	 */
	@Select({ "select REPORT_ID from beehive_report_status", "where SS_ID = #{0}", "and TASK_TEMPLATE_ID = #{1}",
			"and DATA_DATE = #{2} group by REPORT_ID" })
	List<String> selectReportStatusReports(String ssId, String taskTemplateId, String dataDate);

	/**
	 * 获取机构下报表状态
	 */
	@Select("select s.REPORT_ID,r.REPORT_NAME,r.LENGTH_FLAG,s.INPUT_STATUS,s.LAST_WF_OPER from beehive_report_status s inner join beehive_report r on r.ss_id=s.ss_id and r.report_id=s.report_id where s.ss_id=#{0} and s.bank_id=#{1} and s.data_date=#{2}")
	List<Map<String, String>> selectByBankAndDate(String ssId, String bankId, String dataDate); 

	/**
	 * 获取数据日期区间内的报表状态
	 * 
	 * @param ssId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	@Select({ "select TASK_TEMPLATE_ID,DATA_DATE,BANK_ID,REPORT_ID,SUBMIT_TIME,REVIEW_TIME,AUDIT_SELF_TIME,AUDIT_SUP_TIME from beehive_report_status",
			"where SS_ID = #{ssId,jdbcType=VARCHAR} and #{startDate,jdbcType=VARCHAR}<=data_date AND #{endDate,jdbcType=VARCHAR} >=data_date" })
	List<Map<String, String>> selectReportStatusBySsid(@Param("ssId") String ssId, @Param("startDate") String startDate,
			@Param("endDate") String endDate);

	/**
	 * 通过主键更行beehive_report_status表记录
	 * 
	 * @param record
	 * @return
	 */
	int updateByPrimaryKeySelective(ReportStatus record);

	/**
	 * 通过主键更行beehive_report_status表记录
	 * 
	 * @param record
	 * @return
	 */
	@Update({ "update beehive_report_status", "set TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR},",
			"INPUT_STATUS = #{inputStatus,jdbcType=VARCHAR},", "FORCE_SUBMIT = #{forceSubmit,jdbcType=VARCHAR},",
			"FORCE_DESC = #{forceDesc,jdbcType=VARCHAR},", "VERIFY_STATUS = #{verifyStatus,jdbcType=VARCHAR},",
			"TOTAL_VERIFT_STATUS = #{totalVeriftStatus,jdbcType=VARCHAR},",
			"WARNING_STATUS = #{warningStatus,jdbcType=VARCHAR},",
			"WARNING_DESC = #{warningDesc,jdbcType=VARCHAR},", "SUBMIT_USER = #{submitUser,jdbcType=VARCHAR},",
			"SUBMIT_TIME = #{submitTime,jdbcType=VARCHAR},", "REVIEW_USER = #{reviewUser,jdbcType=VARCHAR},",
			"REVIEW_TIME = #{reviewTime,jdbcType=VARCHAR},", "AUDIT_SELF_USER = #{auditSelfUser,jdbcType=VARCHAR},",
			"AUDIT_SELF_TIME = #{auditSelfTime,jdbcType=VARCHAR},", "AUDIT_SUP_USER = #{auditSupUser,jdbcType=VARCHAR},",
			"AUDIT_SUP_TIME = #{auditSupTime,jdbcType=VARCHAR},", "STATUS1 = #{status1,jdbcType=VARCHAR},",
			"STATUS2 = #{status2,jdbcType=VARCHAR},", "DEPT1 = #{dept1,jdbcType=VARCHAR},",
			"DEPT2 = #{dept2,jdbcType=VARCHAR},", "DEPT3 = #{dept3,jdbcType=VARCHAR},",
			"DEPT4 = #{dept4,jdbcType=VARCHAR},", "DEPT5 = #{dept5,jdbcType=VARCHAR},",
			"DEPT6 = #{dept6,jdbcType=VARCHAR},", "DEPT7 = #{dept7,jdbcType=VARCHAR},",
			"DEPT8 = #{dept8,jdbcType=VARCHAR},", "DEPT9 = #{dept9,jdbcType=VARCHAR},",
			"LAST_WF_OPER = #{lastWfOper,jdbcType=VARCHAR},","BANK_STEP = #{bankStep,jdbcType=VARCHAR}", "where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and REPORT_ID = #{reportId,jdbcType=VARCHAR}", "and BANK_ID = #{bankId,jdbcType=VARCHAR}",
			"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}" })
	int updateByPrimaryKey(ReportStatus record);

	/**
	 * 通过Bankid获取当前状态为未初始化或录入状态的Report
	 * 
	 * @param bankId
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT i.SS_ID,i.TASK_TEMPLATE_ID,i.DATA_DATE,i.REPORT_ID,r.REPORT_NAME,r.LENGTH_FLAG,r.CAN_FORCE_SUBMIT,r.NEED_TOTAL_VERIFY, r.COUNT_DEPT,r.STATUS1 as DEPT_ID, c.CALIBER_ID,s.BANK_ID,s.INPUT_STATUS,s.FORCE_SUBMIT,s.FORCE_DESC,s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS,s.WARNING_STATUS,s.WARNING_DESC,s.SUBMIT_USER,s.SUBMIT_TIME,s.REVIEW_USER,s.REVIEW_TIME, s.AUDIT_SELF_USER,s.AUDIT_SELF_TIME,s.AUDIT_SUP_USER,s.AUDIT_SUP_TIME,s.STATUS1,s.STATUS2,s.DEPT1,s.DEPT2,s.DEPT3, s.DEPT4,s.DEPT5,s.DEPT6,s.DEPT7,s.DEPT8,s.DEPT9,s.LAST_WF_OPER,s.BACK_OUT_TIMES,s.SAVE_LOCK FROM beehive_ti_reports i JOIN beehive_report_status s ON s.report_id=i.report_id AND s.bank_id=#{bankId,jdbcType=VARCHAR}  AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b.task_template_id and i.data_date=b.data_date  and b.bank_id=#{bankId,jdbcType=VARCHAR} INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND USING_FLAG='Y' INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE (s.input_status = 'UNINIT' or s.input_status='INPUT') and i.ss_id=#{ssId,jdbcType=VARCHAR}  and i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and i.data_date=#{dataDate,jdbcType=VARCHAR}  order by i.run_order, i.REPORT_ID")
	@ResultMap("MapWithName")
	List<ReportStatus> listReportsByTaskIntanceBank(Map<String, String> paramMap);

	/**
	 * 通过Bankid获取当前状态为录入状态的Report 增加报表用户权限过滤，只显示当前用户有录入权限的报表
	 * 
	 * @param bankId
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT i.SS_ID,i.TASK_TEMPLATE_ID,i.DATA_DATE,i.REPORT_ID,r.REPORT_NAME,r.LENGTH_FLAG,r.CAN_FORCE_SUBMIT,r.NEED_TOTAL_VERIFY, r.COUNT_DEPT,r.STATUS1 as DEPT_ID, c.CALIBER_ID,s.BANK_ID,s.INPUT_STATUS,s.FORCE_SUBMIT,s.FORCE_DESC,s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS,s.WARNING_STATUS,s.WARNING_DESC,s.SUBMIT_USER,s.SUBMIT_TIME,s.REVIEW_USER,s.REVIEW_TIME, s.AUDIT_SELF_USER,s.AUDIT_SELF_TIME,s.AUDIT_SUP_USER,s.AUDIT_SUP_TIME,s.STATUS1,s.STATUS2,s.DEPT1,s.DEPT2,s.DEPT3, s.DEPT4,s.DEPT5,s.DEPT6,s.DEPT7,s.DEPT8,s.DEPT9,s.LAST_WF_OPER,s.BACK_OUT_TIMES,s.SAVE_LOCK FROM beehive_ti_reports i left JOIN beehive_report_status s ON s.report_id=i.report_id AND s.bank_id=#{bankId,jdbcType=VARCHAR}  AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b.task_template_id and i.data_date=b.data_date  and b.bank_id=#{bankId,jdbcType=VARCHAR} INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND USING_FLAG='Y' INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE (s.input_status is null or s.input_status='INPUT') and i.ss_id=#{ssId,jdbcType=VARCHAR}  AND i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and i.data_date=#{dataDate,jdbcType=VARCHAR}  AND #{userId,jdbcType=VARCHAR} in (select user_id from jes_RES_AUTHORITY where ss_id= #{ssId,jdbcType=VARCHAR}  and RES_IMP_ID =CONCAT('INPUT',CONCAT('@', i.REPORT_ID)) AND RES_ID='REPORT_STEP') order by i.run_order, i.REPORT_ID")
	@ResultMap("MapWithName")
	List<ReportStatus> listReportsByTaskIntanceBankWithRight(Map<String, String> paramMap);

	/**
	 * 通过Taskid获取当前的所有报表，状态不管
	 * 
	 * @param bankId
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT i.SS_ID,i.TASK_TEMPLATE_ID,i.DATA_DATE,i.REPORT_ID,r.REPORT_NAME,r.LENGTH_FLAG,r.CAN_FORCE_SUBMIT,r.NEED_TOTAL_VERIFY, r.COUNT_DEPT,r.STATUS1 as DEPT_ID, c.CALIBER_ID,s.BANK_ID,s.INPUT_STATUS,s.FORCE_SUBMIT,s.FORCE_DESC,s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS,s.WARNING_STATUS,s.WARNING_DESC,s.SUBMIT_USER,s.SUBMIT_TIME,s.REVIEW_USER,s.REVIEW_TIME, s.AUDIT_SELF_USER,s.AUDIT_SELF_TIME,s.AUDIT_SUP_USER,s.AUDIT_SUP_TIME,s.STATUS1,s.STATUS2,s.DEPT1,s.DEPT2,s.DEPT3, s.DEPT4,s.DEPT5,s.DEPT6,s.DEPT7,s.DEPT8,s.DEPT9,s.LAST_WF_OPER,s.BACK_OUT_TIMES,s.SAVE_LOCK FROM beehive_ti_reports i left JOIN beehive_report_status s ON s.report_id=i.report_id AND s.bank_id=#{bankId,jdbcType=VARCHAR}  AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b.task_template_id and i.data_date=b.data_date  and b.bank_id=#{bankId,jdbcType=VARCHAR} INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND USING_FLAG='Y' INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE i.ss_id=#{ssId,jdbcType=VARCHAR} and i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  and i.data_date=#{dataDate,jdbcType=VARCHAR} order by i.run_order, i.REPORT_ID")
	@ResultMap("MapWithName")
	List<ReportStatus> listReports(Map<String, String> paramMap);
	

	/**
	 * 获取当前用户所在部门且有录入权限的报表
	 * 
	 * @param bankId
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT i.SS_ID,i.TASK_TEMPLATE_ID,i.DATA_DATE,i.REPORT_ID,r.REPORT_NAME,r.LENGTH_FLAG,r.CAN_FORCE_SUBMIT,r.NEED_TOTAL_VERIFY, r.COUNT_DEPT,r.STATUS1 as DEPT_ID, c.CALIBER_ID,s.BANK_ID,s.INPUT_STATUS,s.FORCE_SUBMIT,s.FORCE_DESC,s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS,s.WARNING_STATUS,s.WARNING_DESC,s.SUBMIT_USER,s.SUBMIT_TIME,s.REVIEW_USER,s.REVIEW_TIME,s.AUDIT_SELF_USER, s.AUDIT_SELF_TIME,s.AUDIT_SUP_USER,s.AUDIT_SUP_TIME,s.STATUS1,s.STATUS2,s.DEPT1,s.DEPT2,s.DEPT3,s.DEPT4,s.DEPT5,s.DEPT6,s.DEPT7, s.DEPT8,s.DEPT9,s.LAST_WF_OPER,s.BACK_OUT_TIMES,s.SAVE_LOCK FROM beehive_ti_reports i left JOIN beehive_report_status s ON s.report_id=i.report_id AND s.bank_id=#{bankId,jdbcType=VARCHAR}  AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b.task_template_id  and i.data_date=b.data_date and b.bank_id=#{bankId,jdbcType=VARCHAR} INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND USING_FLAG='Y' INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE i.ss_id=#{ssId,jdbcType=VARCHAR} and i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  and i.data_date=#{dataDate,jdbcType=VARCHAR}  AND r.status1 like '%'||(select DEPART_ID from jes_user where USER_ID =#{userId,jdbcType=VARCHAR} )||'%'  AND #{userId,jdbcType=VARCHAR} in (select user_id from jes_RES_AUTHORITY where ss_id= #{ssId,jdbcType=VARCHAR}  and RES_IMP_ID =CONCAT('INPUT',CONCAT('@', i.REPORT_ID)) AND RES_ID='REPORT_STEP') order by i.run_order, i.REPORT_ID")
	@ResultMap("MapWithName")
	List<ReportStatus> listReportsWithRight(Map<String, String> paramMap);
	

	/**
	 * 获取所有机构下状态为空或录入状态的报表
	 * 
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param ttId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT i.SS_ID,i.TASK_TEMPLATE_ID,i.DATA_DATE,i.REPORT_ID,r.REPORT_NAME,r.LENGTH_FLAG,r.CAN_FORCE_SUBMIT,r.NEED_TOTAL_VERIFY, r.COUNT_DEPT,r.STATUS1 as DEPT_ID, c.CALIBER_ID,b.BANK_ID,s.INPUT_STATUS,s.FORCE_SUBMIT,s.FORCE_DESC,s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS,s.WARNING_STATUS,s.WARNING_DESC,s.SUBMIT_USER,s.SUBMIT_TIME,s.REVIEW_USER,s.REVIEW_TIME, s.AUDIT_SELF_USER,s.AUDIT_SELF_TIME,s.AUDIT_SUP_USER,s.AUDIT_SUP_TIME,s.STATUS1,s.STATUS2,s.DEPT1,s.DEPT2,s.DEPT3,s.DEPT4, s.DEPT5,s.DEPT6,s.DEPT7,s.DEPT8,s.DEPT9,s.LAST_WF_OPER,s.BACK_OUT_TIMES,s.SAVE_LOCK  FROM beehive_ti_reports i  INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b.task_template_id and i.data_date=b.data_date  INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND USING_FLAG='Y' INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date left JOIN beehive_report_status s ON s.report_id=i.report_id AND s.bank_id=b.bank_id AND s.ss_id=i.ss_id  AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date WHERE (s.input_status is null or s.input_status='INPUT') and i.ss_id=#{ssId,jdbcType=VARCHAR}  and i.task_template_id=#{ttId,jdbcType=VARCHAR} and i.data_date=#{dataDate,jdbcType=VARCHAR}   order by i.run_order, i.REPORT_ID")
	@ResultMap("MapWithName")
	List<ReportStatus> listReportsByTaskIntanceOfBatch(@Param("ssId")String ssId, @Param("ttId")String ttId,@Param("dataDate")String dataDate);
	

	/**
	 * 通过状态获取当前状态的所有报表
	 * 
	 * @param bankId
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT s.*,r.REPORT_NAME,c.CALIBER_ID,r.STATUS1 as DEPT_ID  FROM beehive_ti_reports i INNER JOIN beehive_report_status s  ON s.input_status=#{selectedInputStatus,jdbcType=VARCHAR} and s.report_id=i.report_id AND s.bank_id=#{bankId,jdbcType=VARCHAR}  AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT) AND c.start_date<=i.data_date  AND c.end_date >=i.data_date WHERE i.ss_id=#{ssId,jdbcType=VARCHAR} and i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  AND i.data_date=#{dataDate,jdbcType=VARCHAR} ")
	@ResultMap("MapWithName")
	List<ReportStatus> listReportsByStatus(Map<String, String> paramMap);

	/**
	 * 通过状态获取当前状态的所有报表
	 * 
	 * @param bankId
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT s.*,r.REPORT_NAME,c.CALIBER_ID,r.STATUS1 as DEPT_ID  FROM beehive_ti_reports i INNER JOIN beehive_report_status s  ON s.input_status=#{selectedInputStatus,jdbcType=VARCHAR} and s.report_id=i.report_id AND s.bank_id=#{bankId,jdbcType=VARCHAR}  AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT) AND c.start_date<=i.data_date  AND c.end_date >=i.data_date WHERE i.ss_id=#{ssId,jdbcType=VARCHAR} and i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  AND i.data_date=#{dataDate,jdbcType=VARCHAR}  AND #{userId,jdbcType=VARCHAR} in (select user_id from jes_RES_AUTHORITY where ss_id= #{ssId,jdbcType=VARCHAR}  and RES_IMP_ID =CONCAT( #{selectedInputStatus,jdbcType=VARCHAR},CONCAT('@', r.REPORT_ID)) AND RES_ID='REPORT_STEP')")
	@ResultMap("MapWithName")
	List<ReportStatus> listReportsByStatusWithRight(Map<String, String> paramMap);

	/**
	 * 获取任务实例下指定状态的所有报表
	 * 
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @param inputStatus
	 *            this.INPUT_STATUS userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT s.*,r.REPORT_NAME,c.CALIBER_ID,r.STATUS1 as DEPT_ID FROM beehive_ti_reports i INNER JOIN beehive_report_status s  ON s.input_status=#{inputStatus,jdbcType=VARCHAR} and s.report_id=i.report_id AND s.ss_id=i.ss_id  AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT) AND c.start_date<=i.data_date  AND c.end_date >=i.data_date WHERE i.ss_id=#{ssId,jdbcType=VARCHAR} and i.task_template_id=#{ttId,jdbcType=VARCHAR}  and i.data_date=#{dataDate,jdbcType=VARCHAR} ")
	@ResultMap("MapWithName")
	List<ReportStatus> getBatchFlowReports(@Param("ssId")String ssId,@Param("ttId") String ttId,@Param("dataDate") String dataDate,
			@Param("inputStatus")String inputStatus);

	/**
	 * 通过Bankid获取当前状态的Reports
	 * 
	 * @param bankIds
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT s.*,c.CALIBER_ID,r.REPORT_NAME,case when t.INST_SMP_NAME is null then t.INST_NAME else t.INST_SMP_NAME end as INST_NAME, r.STATUS1 as DEPT_ID FROM beehive_ti_reports i INNER JOIN beehive_report_status s ON s.input_status=#{inputStatus,jdbcType=VARCHAR}  and s.report_id=i.report_id AND s.bank_id IN (${bankIds}) AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id  AND s.data_date=i.data_date INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id inner join jes_inst t on t.inst_id=s.bank_id INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE i.ss_id=#{ssId,jdbcType=VARCHAR} and i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  and i.data_date=#{dataDate,jdbcType=VARCHAR}")
	@ResultMap("MapWithName")
	List<ReportStatus> listChildBanksReports(Map<String, String> paramMap);
	

	/**
	 * 查询下属机构下当前用户有权限的报表
	 * 
	 * @param bankIds
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return ReportStatus
	 */
	
	@Select("SELECT s.*,c.CALIBER_ID,r.REPORT_NAME,case when t.INST_SMP_NAME is null then t.INST_NAME else t.INST_SMP_NAME end as INST_NAME, r.STATUS1 as DEPT_ID FROM beehive_ti_reports i INNER JOIN beehive_report_status s ON s.input_status=#{inputStatus,jdbcType=VARCHAR}  and s.report_id=i.report_id AND s.bank_id IN (${bankIds}) AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id  AND s.data_date=i.data_date INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id inner join jes_inst t on t.inst_id=s.bank_id INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE i.ss_id=#{ssId,jdbcType=VARCHAR} and i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  AND i.data_date=#{dataDate,jdbcType=VARCHAR} AND #{userId,jdbcType=VARCHAR} in (select user_id from jes_RES_AUTHORITY where ss_id= #{ssId,jdbcType=VARCHAR}  and RES_IMP_ID =CONCAT( #{selectedInputStatus,jdbcType=VARCHAR},CONCAT('@', r.REPORT_ID)) AND RES_ID='REPORT_STEP')")
	@ResultMap("MapWithName")
	List<ReportStatus> listChildBanksReportsWithRight(Map<String, String> paramMap);

	/**
	 * 统计指定机构下状态不为归档的报表数量
	 * 
	 * @param bankIds
	 *            this.BANK_ID userd for sql mapping
	 * @param ssId
	 *            this.SS_ID userd for sql mapping
	 * @param dataDate
	 *            this.DATA_DATE userd for sql mapping
	 * @param taskTemplateId
	 *            this.TASK_TEMPLATE_ID userd for sql mapping
	 * @return 数量
	 */
	
	@Select("SELECT count(1) FROM  beehive_report_status s  WHERE s.ss_id=#{ssId,jdbcType=VARCHAR} and s.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  and s.data_date=#{dataDate,jdbcType=VARCHAR}  and  s.report_id=#{reportId,jdbcType=VARCHAR}  AND s.bank_id IN (${bankIds}) and s.input_status!='OVER'")
	int listNotOverReportsCountOfBanks(Map<String, String> paramMap);

	/**
	 * 从任务中取出下属机构的报表状态信息
	 * 
	 * @param paramMap
	 * @return
	 */
	
	@Select("select distinct b.BANK_ID,s.INPUT_STATUS, s.VERIFY_STATUS from beehive_ti_banks b left join beehive_report_status s on s.ss_id=b.ss_id and s.task_template_id=b.task_template_id  and s.data_date=b.data_date and s.bank_id=b.bank_id and s.report_id=#{reportId,jdbcType=VARCHAR}  where b.ss_id=#{ssId,jdbcType=VARCHAR} and b.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  and b.data_date=#{dataDate,jdbcType=VARCHAR}  and EXISTS (select 1 from jes_inst i  where parent_inst_id=#{node,jdbcType=VARCHAR} and inst_id = b.bank_id) order by b.bank_id")
	List<Map<String, String>> getSubBanksOfReportStatus(Map<String, String> paramMap);
	

	/**
	 * 汇总中从任务中取出下属机构的报表状态信息
	 * 
	 * @param paramMap
	 * @return
	 */
	
	@Select("select distinct b.BANK_ID,s.INPUT_STATUS, s.VERIFY_STATUS from beehive_ti_banks b left join beehive_report_status s on s.ss_id=b.ss_id and s.task_template_id=b.task_template_id  and s.data_date=b.data_date and s.bank_id=b.bank_id and s.report_id=#{reportId,jdbcType=VARCHAR} where b.ss_id=#{ssId,jdbcType=VARCHAR} and b.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  and b.data_date=#{dataDate,jdbcType=VARCHAR}  and EXISTS (select 1 from jes_inst_summary_rela where summary_type_id=#{summaryTypeId,jdbcType=VARCHAR}  and SUPERIOR_INST_ID=#{node,jdbcType=VARCHAR} and SUBORDINATE_INST_ID = b.bank_id)  order by b.bank_id")
	List<Map<String, String>> getSummarySubBanksOfReportStatus(Map<String, String> paramMap);

	/**
	 * 检验下属机构是否全部归档
	 */
	@Select("select count(1) from beehive_ti_banks b inner join beehive_report_status s on s.ss_id=b.ss_id and s.task_template_id=b.task_template_id  and s.data_date=b.data_date and s.bank_id=b.bank_id and s.report_id=#{reportId,jdbcType=VARCHAR} and s.input_status!='OVER' where b.ss_id=#{ssId,jdbcType=VARCHAR} and b.task_template_id=#{ttId,jdbcType=VARCHAR}  and b.data_date=#{dataDate,jdbcType=VARCHAR}  and EXISTS (select 1 from jes_inst i where parent_inst_id=#{parentInstId,jdbcType=VARCHAR} and inst_id = b.bank_id) ")
	int getNotOverReportStatusCountOfSon(@Param("ssId")String ssId,@Param("ttId")String ttId,@Param("dataDate")String dataDate,@Param("parentInstId")String parentInstId,@Param("reportId")String reportId);


	/**
	 * 检验下属机构是否全部归档 汇总使用
	 */
	@Select("select count(1) from beehive_ti_banks b inner join beehive_report_status s on s.ss_id=b.ss_id and s.task_template_id=b.task_template_id  and s.data_date=b.data_date and s.bank_id=b.bank_id  and s.report_id=#{reportId,jdbcType=VARCHAR} AND s.input_status!='OVER' where b.ss_id=#{ssId,jdbcType=VARCHAR} and b.task_template_id=#{ttId,jdbcType=VARCHAR}  and b.data_date=#{dataDate,jdbcType=VARCHAR} and EXISTS (select 1 from jes_inst_summary_rela  where summary_type_id=#{summaryId,jdbcType=VARCHAR} and SUPERIOR_INST_ID=#{parentInstId,jdbcType=VARCHAR}  and SUBORDINATE_INST_ID = b.bank_id)  ")
	int getNotOverReportStatusCountOfSonBySumamry(@Param("ssId")String ssId,@Param("ttId")String ttId,@Param("dataDate")String dataDate,@Param("parentInstId")String parentInstId,@Param("reportId")String reportId,@Param("summaryId") String summaryId);


	
	
	/**
	 * 检验下属机构是否有非期望的报表状态
	 */
	@ResultMap("MapWithName")
	@Select("select * from beehive_report_status where ss_id=#{ssId,jdbcType=VARCHAR} and task_template_id=#{ttId,jdbcType=VARCHAR}  and data_date=#{dataDate,jdbcType=VARCHAR} and bank_id=#{bankId,jdbcType=VARCHAR} and report_id=#{reportId,jdbcType=VARCHAR}  and input_status!=#{inputStatus,jdbcType=VARCHAR}")
	ReportStatus selectReportStatusOntherStatus(@Param("ssId")String ssId,@Param("ttId")String ttId,@Param("dataDate")String dataDate,@Param("bankId")String bankId,@Param("reportId")String reportId,@Param("inputStatus")String inputStatus);

	/**
	 * 获取机构报表状态
	 * 
	 * @param key
	 * @return
	 */
	@Select("select INPUT_STATUS from beehive_report_status where ss_id=#{ssId,jdbcType=VARCHAR} and data_date=#{dataDate,jdbcType=VARCHAR} and report_id=#{reportId,jdbcType=VARCHAR}  and bank_id=#{bankId,jdbcType=VARCHAR} ")
	String selectReportOfStatus(ReportStatusKey key);

	/**
	 * 通过Taskid获取当前状态的报表信息
	 * 
	 * @param pageBounds
	 * @param paramMap
	 * @return
	 */
	List<ReportStatus> listReportsByTaskIntance(RowBounds pageBounds, Map<String, String> paramMap);

	/**
	 * 通过Taskid获取总报表数量（不分页）
	 * 
	 * @param paramMap
	 * @return
	 */
	int pageCountFind(Map<String, String> paramMap);

	/**
	 * 根据机构ID、报表ID、数据日期获取ReportStatus
	 * 
	 * @param bankIds
	 * @param ssId
	 * @param dataDate
	 * @param taskTemplateId
	 * @return
	 */
	@ResultMap("MapWithName")
	@Select("select rs.* ,r.CAN_FORCE_SUBMIT,r.NEED_TOTAL_VERIFY,r.REPORT_NAME,r.STATUS1 as DEPT_ID from beehive_report_status rs  join beehive_report r on r.report_id=rs.report_id and r.ss_id=rs.ss_id where rs.ss_id=#{0,jdbcType=VARCHAR} and rs.bank_id in ('${bankIds}') and rs.report_id in ('${reportIds}') and rs.data_date=#{3,jdbcType=VARCHAR} and rs.task_template_id=#{4,jdbcType=VARCHAR}")
	List<ReportStatus> getReportStatus(String ssId, @Param("bankIds") String bankIds, @Param("reportIds") String reportIds, String dataDate, String taskTemplateId);
	

	/**
	 * 取出所有需要设置成未录入状态的报表
	 * 
	 * @param bankIds
	 * @param ssId
	 * @param dataDate
	 * @param taskTemplateId
	 * @return
	 */
	List<ReportStatus> getReportStatusNoInput(@Param("ssId") String ssId, @Param("bankIds") String[] bankIds, @Param("reportIds") String[] reportIds, @Param("dataDate") String dataDate,
			@Param("taskTemplateId") String taskTemplateId);
	

	/**
	 * 根据机构ID和任务模板分页获取有权限的用户
	 * 
	 * @param pageBounds
	 * @param instId
	 * @param taskId
	 * @return
	 */
	
	@Select("select  DISTINCT a.USER_ID as USER_ID,a.USER_CNAME as USER_CNAME from jes_user a,jes_res_authority b where a.INST_ID=#{instId,jdbcType=VARCHAR} and a.USER_ID=b.USER_ID and b.RES_ID='TASK_TPL' and b.RES_IMP_ID=#{taskId,jdbcType=VARCHAR} order by USER_ID,USER_CNAME")
	List<HashMap<String,String>> getUserByPage(RowBounds pageBounds, @Param("instId")String instId, @Param("taskId")String taskId);

	/**
	 * 根据机构ID获取有任务模板权限的用户总数，用于分页数量显示
	 * 
	 * @param instId
	 * @return
	 */
	
	@Select("select  count(DISTINCT a.USER_ID)  from jes_user a,jes_res_authority b where a.INST_ID=#{instId,jdbcType=VARCHAR} and a.USER_ID=b.USER_ID and b.RES_ID='TASK_TPL' and b.RES_IMP_ID=#{taskId,jdbcType=VARCHAR} ")
	int getcount(@Param("instId")String instId, @Param("taskId")String taskId);

	/**
	 * 根据机构ID获取有任务模板权限的用户集合,系统名称对应用户名称
	 * 
	 * @param instId
	 * @return
	 */
	
	@Select("select  DISTINCT a.USER_ID as USER_ID,a.USER_CNAME as USER_CNAME from jes_user a,jes_res_authority b where a.INST_ID=#{instId,jdbcType=VARCHAR} and a.USER_ID=b.USER_ID and b.RES_ID='TASK_TPL' and b.RES_IMP_ID=#{taskId,jdbcType=VARCHAR} order by USER_ID,USER_CNAME")
	List<HashMap<String, String>> getUserByInstId(@Param("instId")String instId, @Param("taskId")String taskId);
	
	
	
	/**
	 * 根据userId查询该用户所能够操作的机构
	 * @param userId
	 * @return
	 */
	@Select("select b.INST_NAME from jes_res_authority a,jes_inst b where a.RES_IMP_ID=b.INST_ID and a.USER_ID=#{userId,jdbcType=VARCHAR}")
	List<Map<String,String>> searchBankName(String userId);
	/**
	 * 分发取消 需要取消操作的数据
	 * FLOW
	 * @param paramMap
	 * @return
	 */
	
	@Select("SELECT i.SS_ID,i.TASK_TEMPLATE_ID,i.DATA_DATE,i.REPORT_ID,r.REPORT_NAME,r.LENGTH_FLAG,r.CAN_FORCE_SUBMIT,r.NEED_TOTAL_VERIFY, r.COUNT_DEPT,r.STATUS1 as DEPT_ID, c.CALIBER_ID,s.BANK_ID,s.INPUT_STATUS,s.FORCE_SUBMIT,s.FORCE_DESC,s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS,s.WARNING_STATUS,s.WARNING_DESC,s.SUBMIT_USER,s.SUBMIT_TIME,s.REVIEW_USER,s.REVIEW_TIME, s.AUDIT_SELF_USER,s.AUDIT_SELF_TIME,s.AUDIT_SUP_USER,s.AUDIT_SUP_TIME,s.STATUS1,s.STATUS2,s.DEPT1,s.DEPT2,s.DEPT3, s.DEPT4,s.DEPT5,s.DEPT6,s.DEPT7,s.DEPT8,s.DEPT9,s.LAST_WF_OPER,s.BACK_OUT_TIMES,s.SAVE_LOCK FROM beehive_ti_reports i left JOIN beehive_report_status s ON s.report_id=i.report_id AND s.bank_id=#{bankId,jdbcType=VARCHAR}  AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b.task_template_id and i.data_date=b.data_date  and b.bank_id=#{bankId,jdbcType=VARCHAR} INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND USING_FLAG='Y' INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE (s.input_status in ('SUBMITED','REVIEWED','AUDIT_SELF_ED') and s.SUBMIT_USER = #{userId,jdbcType=VARCHAR}) and i.ss_id=#{ssId,jdbcType=VARCHAR}  and i.task_template_id=#{ttId,jdbcType=VARCHAR} and i.data_date=#{dataDate,jdbcType=VARCHAR}  order by i.run_order, i.REPORT_ID")
	@ResultMap("MapWithName")
	List<ReportStatus> needCancelList(Map<String, String> paramMap);
	

	/**
	 * Returns the reports of one task instance (ssId, ttId and dataDate from the map) for one bank
	 * (bankId) whose status row is INPUT, with LAST_WF_OPER 'submit' and SUBMIT_USER equal to
	 * userId. beehive_report_status is left-joined, but the WHERE tests on s columns discard
	 * reports that have no status row, because NULL never equals a value. The bank must be listed
	 * in beehive_ti_banks for the instance, and the report must have USING_FLAG='Y'.
	 * beehive_caliber matches either the report or its BASE_REPORT within the date range, so one
	 * report can yield several rows. Rows are ordered by run_order, then REPORT_ID.
	 */
	@ResultMap("MapWithName")
	@Select("SELECT i.SS_ID,i.TASK_TEMPLATE_ID,i.DATA_DATE,i.REPORT_ID,r.REPORT_NAME,r.LENGTH_FLAG,r.CAN_FORCE_SUBMIT,r.NEED_TOTAL_VERIFY, r.COUNT_DEPT,r.STATUS1 as DEPT_ID, c.CALIBER_ID,s.BANK_ID,s.INPUT_STATUS,s.FORCE_SUBMIT,s.FORCE_DESC,s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS,s.WARNING_STATUS,s.WARNING_DESC,s.SUBMIT_USER,s.SUBMIT_TIME,s.REVIEW_USER,s.REVIEW_TIME, s.AUDIT_SELF_USER,s.AUDIT_SELF_TIME,s.AUDIT_SUP_USER,s.AUDIT_SUP_TIME,s.STATUS1,s.STATUS2,s.DEPT1,s.DEPT2,s.DEPT3, s.DEPT4,s.DEPT5,s.DEPT6,s.DEPT7,s.DEPT8,s.DEPT9,s.LAST_WF_OPER,s.BACK_OUT_TIMES,s.SAVE_LOCK FROM beehive_ti_reports i left JOIN beehive_report_status s ON s.report_id=i.report_id AND s.bank_id=#{bankId,jdbcType=VARCHAR}  AND s.ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b.task_template_id and i.data_date=b.data_date  and b.bank_id=#{bankId,jdbcType=VARCHAR} INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND USING_FLAG='Y' INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT)  AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE (s.input_status ='INPUT' and s.LAST_WF_OPER='submit' and s.SUBMIT_USER = #{userId,jdbcType=VARCHAR}) and i.ss_id=#{ssId,jdbcType=VARCHAR}  and i.task_template_id=#{ttId,jdbcType=VARCHAR} and i.data_date=#{dataDate,jdbcType=VARCHAR}  order by i.run_order, i.REPORT_ID")
	List<ReportStatus> needCancelListForDisabledWorkFlow(Map<String, String> paramMap);
	
	/**
	 * Lists each distinct INPUT_STATUS value stored for the given ssId, across all templates,
	 * dates, banks and reports. There is no ORDER BY, so the order of the list is whatever the
	 * database returns. DISTINCT folds every NULL status into a single entry, so one null element
	 * appears if any row lacks a status. An ssId with no rows yields an empty list. Example: rows
	 * with INPUT, OVER and INPUT give two elements, INPUT and OVER, in unspecified order. Callers
	 * comparing statuses should allow for that null entry.
	 */
	@Select("select distinct INPUT_STATUS from beehive_report_status where ss_id=#{ssId,jdbcType=VARCHAR}")
	List<String> getInputStatusBySsId(@Param("ssId")String ssId);
	
	
	/**
	 * Builds its SELECT through SqlProvider.selectUnconstrainedTaskReportList on each call and
	 * returns each row as a map from column label to value. Value types therefore follow the JDBC
	 * driver's mapping and are not forced to String. RowBounds is not a SQL parameter: MyBatis
	 * handles it separately and, without a paging plugin, applies the offset and limit by skipping
	 * and stopping over the fetched rows. The Map is the only parameter object that the provider
	 * and its #{...} placeholders see. Example: offset 20 with limit 10 returns rows 21 to 30 of
	 * the full result.
	 */
	@SelectProvider(type = SqlProvider.class, method = "selectUnconstrainedTaskReportList")
	List<Map<String,Object>> selectUnconstrainedTaskReportList(RowBounds pageBounds, Map<String, String> paramMap);
	
	/**
	 * Returns the total for the list that selectUnconstrainedTaskReportList builds; its SQL is
	 * also produced by the provider on each call. It takes no RowBounds, so the count covers every
	 * matching row, not one page. MyBatis maps the single value of the single result row to int,
	 * so the provider's statement has to return exactly one numeric column. Pass the same paramMap
	 * used for the page, or the total and the page describe different filters. Example: with 45
	 * matching rows and a limit of 10, a pager shows five pages, 45 divided by 10 rounded up.
	 */
	@SelectProvider(type = SqlProvider.class, method = "selectUnconstrainedTaskReportListCount")
	int selectUnconstrainedTaskReportListCount(Map<String, String> paramMap);
}
