package jes.ioc.daoX.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.TaskInstance;
import jes.ioc.dao.beehive.SqlProvider;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

/**
 * 任务实例的查询(拆分): the instance lists, the "my tasks" lists of the current user and the status
 * counts of an instance.
 * <p>
 * "My" reports are the reports of the unfinished instances of the templates granted to the user
 * (jes_res_authority, RES_ID 'TASK_TPL') whose instance covers the user's institution (instId),
 * with the status row of that institution or of the reports waiting at its step (BANK_STEP). A
 * report without a status row has not been started and counts as INPUT.
 * <p>
 * The counts of an instance cover its reports times the banks the user may see in it
 * (beehive_task_inst). Lists of ids or dates that the callers pass as quoted, comma-separated
 * text (instId, DataDates, dates, status) are split and bound one by one.
 */
public interface TaskInstanceMapperDao {

	/** Quoted list such as "'a','b'" under the key of the same name, bound item by item. */
	String IN_INST_ID = "<foreach collection=\"instId.replace(&quot;'&quot;, &quot;&quot;).split(&quot;,&quot;)\" item=\"id\" open=\"(\" separator=\",\" close=\")\">#{id,jdbcType=VARCHAR}</foreach>";
	String IN_DATA_DATES = "<foreach collection=\"DataDates.replace(&quot;'&quot;, &quot;&quot;).split(&quot;,&quot;)\" item=\"d\" open=\"(\" separator=\",\" close=\")\">#{d,jdbcType=VARCHAR}</foreach>";

	String MY_REPORTS_COLUMNS = "SELECT DISTINCT i.SS_ID, i.TASK_TEMPLATE_ID, tt.TASK_TEMPLATE_NAME, i.DATA_DATE, i.REPORT_ID, r.REPORT_NAME, "
			+ "COALESCE(s.BANK_ID, t5.BANK_ID) AS BANK_ID, s.BANK_STEP, s.INPUT_STATUS, s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS, "
			+ "s.WARNING_STATUS, s.LAST_WF_OPER, t2.SYS_AUD_DEADLINE, t2.SYS_REP_DEADLINE, t5.INNER_LAST_DATE";

	String MY_REPORTS_FROM = " FROM beehive_ti_reports i"
			+ " INNER JOIN jes_res_authority t1 ON t1.SS_ID = i.SS_ID AND t1.RES_ID = 'TASK_TPL' AND t1.RES_IMP_ID = i.TASK_TEMPLATE_ID"
			+ " AND t1.USER_ID = #{userId,jdbcType=VARCHAR}"
			+ " INNER JOIN beehive_task_instance t2 ON t2.SS_ID = i.SS_ID AND t2.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID AND t2.DATA_DATE = i.DATA_DATE"
			+ " INNER JOIN beehive_task_template tt ON tt.SS_ID = i.SS_ID AND tt.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID"
			+ " INNER JOIN beehive_ti_banks t5 ON t5.SS_ID = i.SS_ID AND t5.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID AND t5.DATA_DATE = i.DATA_DATE"
			+ " AND t5.BANK_ID = #{instId,jdbcType=VARCHAR}"
			+ " INNER JOIN beehive_report r ON r.REPORT_ID = i.REPORT_ID AND r.SS_ID = i.SS_ID AND r.USING_FLAG = 'Y'"
			+ " LEFT JOIN beehive_report_status s ON s.SS_ID = i.SS_ID AND s.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID AND s.DATA_DATE = i.DATA_DATE"
			+ " AND s.REPORT_ID = i.REPORT_ID AND (s.BANK_ID = #{instId,jdbcType=VARCHAR} OR s.BANK_STEP = #{instId,jdbcType=VARCHAR})"
			+ " WHERE (t2.TASK_STATUS IS NULL OR t2.TASK_STATUS != 'FINISH')"
			+ " <if test=\"ssId != null and ssId != ''\">AND i.SS_ID = #{ssId,jdbcType=VARCHAR}</if>";

	/** The user's reports in the status inputStatus; for INPUT also those not started. */
	String MY_REPORTS_BY_STATUS = MY_REPORTS_FROM
			+ " <choose><when test=\"inputStatus == 'INPUT'\">AND (s.INPUT_STATUS = 'INPUT' OR s.INPUT_STATUS IS NULL)</when>"
			+ "<otherwise>AND s.INPUT_STATUS = #{inputStatus,jdbcType=VARCHAR}</otherwise></choose>"
			+ " <if test=\"DataDates != null and DataDates != ''\">AND i.DATA_DATE IN " + IN_DATA_DATES + "</if>";

	/** Counts per report of an instance: every report times every bank the user may see. */
	String STATUS_COUNTS = "SUM(CASE WHEN t.INPUT_STATUS IS NULL OR t.INPUT_STATUS IN ('UNINIT', 'INIT') THEN 1 ELSE 0 END) AS INIT_COUNT, "
			+ "SUM(CASE WHEN t.INPUT_STATUS = 'INPUT' THEN 1 ELSE 0 END) AS INPUT_COUNT, "
			+ "SUM(CASE WHEN t.INPUT_STATUS IN ('SUBMITED', 'REVIEWED', 'AUDIT_SELF_ED') THEN 1 ELSE 0 END) AS AUDITING_COUNT, "
			+ "SUM(CASE WHEN t.INPUT_STATUS = 'OVER' THEN 1 ELSE 0 END) AS OVER_COUNT, "
			+ "SUM(CASE WHEN t.VERIFY_STATUS = 'PASS' THEN 1 ELSE 0 END) AS VERIFY_PASS_COUNT, "
			+ "SUM(CASE WHEN t.VERIFY_STATUS = 'NOTPASS' THEN 1 ELSE 0 END) AS VERIFY_NOTPASS_COUNT, "
			+ "SUM(CASE WHEN t.TOTAL_VERIFT_STATUS = 'PASS' THEN 1 ELSE 0 END) AS TOTAL_PASS_COUNT, "
			+ "SUM(CASE WHEN t.TOTAL_VERIFT_STATUS = 'NOTPASS' THEN 1 ELSE 0 END) AS TOTAL_NOTPASS_COUNT, "
			+ "SUM(CASE WHEN t.WARNING_STATUS = 'PASS' THEN 1 ELSE 0 END) AS WARNING_PASS_COUNT, "
			+ "SUM(CASE WHEN t.WARNING_STATUS = 'NOTPASS' THEN 1 ELSE 0 END) AS WARNING_NOTPASS_COUNT";

	String INSTANCE_STATUS_JOINS = " FROM beehive_ti_reports r"
			+ " INNER JOIN beehive_ti_banks b ON b.SS_ID = r.SS_ID AND b.TASK_TEMPLATE_ID = r.TASK_TEMPLATE_ID AND b.DATA_DATE = r.DATA_DATE"
			+ " INNER JOIN beehive_task_inst a ON a.SS_ID = b.SS_ID AND a.TASK_TEMPLATE_ID = b.TASK_TEMPLATE_ID AND a.DATA_DATE = b.DATA_DATE"
			+ " AND a.INST_ID = b.BANK_ID AND a.USER_ID = #{userId,jdbcType=VARCHAR}"
			+ " INNER JOIN beehive_report p ON p.REPORT_ID = r.REPORT_ID AND p.SS_ID = r.SS_ID"
			+ " LEFT JOIN beehive_report_status t ON t.SS_ID = r.SS_ID AND t.TASK_TEMPLATE_ID = r.TASK_TEMPLATE_ID AND t.DATA_DATE = r.DATA_DATE"
			+ " AND t.REPORT_ID = r.REPORT_ID AND t.BANK_ID = b.BANK_ID";

	String INSTANCE_STATUS_WHERE = " WHERE r.SS_ID = #{ssId,jdbcType=VARCHAR} AND r.TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
			+ " AND r.DATA_DATE = #{dataDate,jdbcType=VARCHAR}";

	/**
	 * 任务实例列表: the instances of a subsystem with their template names, newest data date first,
	 * optionally filtered by template, data date, status and template frequency.
	 */
	@SelectProvider(type = SqlProvider.class, method = "getTaskInstances")
	List<TaskInstance> getTaskInstances(RowBounds rowBounds, Map<String, String> conditionMap);

	/**
	 * Number of instances of a subsystem, optionally of one template, data date and status.
	 */
	@SelectProvider(type = SqlProvider.class, method = "getInstancesCountByTemplateKey")
	int getInstancesCountByTemplateKey(Map<String, String> conditionMap);

	/**
	 * 我的任务: the unfinished instances of the templates granted to userId, with their status,
	 * frequency and inner deadline ("days-time": days after the data date).
	 */
	@Select({ "<script>",
			"SELECT DISTINCT i.SS_ID, i.TASK_TEMPLATE_ID, tt.TASK_TEMPLATE_NAME, i.DATA_DATE, i.TASK_STATUS, tt.TASK_FREQUENCE,",
			"tt.INNER_DEADLINE, i.SYS_REP_DEADLINE, i.SYS_AUD_DEADLINE",
			"FROM beehive_task_instance i",
			"INNER JOIN beehive_task_template tt ON tt.SS_ID = i.SS_ID AND tt.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID",
			"INNER JOIN jes_res_authority a ON a.SS_ID = i.SS_ID AND a.RES_ID = 'TASK_TPL' AND a.RES_IMP_ID = i.TASK_TEMPLATE_ID",
			"AND a.USER_ID = #{userId,jdbcType=VARCHAR}",
			"WHERE (i.TASK_STATUS IS NULL OR i.TASK_STATUS != 'FINISH')",
			"<if test=\"ssId != null and ssId != ''\">AND i.SS_ID = #{ssId,jdbcType=VARCHAR}</if>",
			"ORDER BY i.DATA_DATE DESC, i.TASK_TEMPLATE_ID",
			"</script>" })
	List<Map<String, String>> selectMyTasksList(Map<String, String> conditionMap);

	/**
	 * 我的待办: per unfinished granted instance, the banks of the user's institution (or waiting at
	 * its step) whose reports are being filled or approved, with the owners of each step.
	 */
	@Select({ "<script>",
			"SELECT DISTINCT i.SS_ID, i.TASK_TEMPLATE_ID, tt.TASK_TEMPLATE_NAME, i.DATA_DATE, s.BANK_ID, s.INPUT_STATUS,",
			"b.INPUT_OWNER, b.REVIEW_OWNER, b.AUDIT_SELF_OWNER, b.AUDIT_SUP_OWNER",
			"FROM beehive_task_instance i",
			"INNER JOIN beehive_task_template tt ON tt.SS_ID = i.SS_ID AND tt.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID",
			"INNER JOIN jes_res_authority a ON a.SS_ID = i.SS_ID AND a.RES_ID = 'TASK_TPL' AND a.RES_IMP_ID = i.TASK_TEMPLATE_ID",
			"AND a.USER_ID = #{userId,jdbcType=VARCHAR}",
			"INNER JOIN beehive_report_status s ON s.SS_ID = i.SS_ID AND s.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID AND s.DATA_DATE = i.DATA_DATE",
			"AND (s.BANK_ID = #{instId,jdbcType=VARCHAR} OR s.BANK_STEP = #{instId,jdbcType=VARCHAR})",
			"INNER JOIN beehive_ti_banks b ON b.SS_ID = s.SS_ID AND b.TASK_TEMPLATE_ID = s.TASK_TEMPLATE_ID AND b.DATA_DATE = s.DATA_DATE",
			"AND b.BANK_ID = s.BANK_ID",
			"WHERE (i.TASK_STATUS IS NULL OR i.TASK_STATUS != 'FINISH')",
			"AND s.INPUT_STATUS IN ('INPUT', 'SUBMITED', 'REVIEWED', 'AUDIT_SELF_ED')",
			"<if test=\"ssId != null and ssId != ''\">AND i.SS_ID = #{ssId,jdbcType=VARCHAR}</if>",
			"ORDER BY i.DATA_DATE DESC, i.TASK_TEMPLATE_ID, s.BANK_ID",
			"</script>" })
	List<Map<String, String>> selectMyTasksListByStatus(Map<String, String> conditionMap);

	/**
	 * 我的任务实例待开展: the user's reports in the status inputStatus (INPUT includes reports not
	 * started), optionally only of the data dates DataDates.
	 */
	@Select({ "<script>", MY_REPORTS_COLUMNS, MY_REPORTS_BY_STATUS, "ORDER BY i.DATA_DATE, i.REPORT_ID", "</script>" })
	List<Map<String, String>> selectMyReportsByStatus(RowBounds rowBounds, Map<String, String> conditionMap);

	/**
	 * Number of rows of selectMyReportsByStatus. The paging bounds do not apply to a count.
	 */
	default int selectMyReportsByStatusCount(RowBounds rowBounds, Map<String, String> conditionMap) {
		return countMyReportsByStatus(conditionMap);
	}

	@Select({ "<script>", "SELECT COUNT(*) FROM (", MY_REPORTS_COLUMNS, MY_REPORTS_BY_STATUS, ") x", "</script>" })
	int countMyReportsByStatus(Map<String, String> conditionMap);

	/**
	 * The reports of one task instance with the status rows of the user's institution (instId),
	 * optionally only those in the status inputStatus (no status row counts as INPUT).
	 */
	@Select({ "<script>",
			"SELECT r.SS_ID, r.TASK_TEMPLATE_ID, r.DATA_DATE, r.REPORT_ID, p.REPORT_NAME, #{instId,jdbcType=VARCHAR} AS BANK_ID,",
			"s.BANK_STEP, s.INPUT_STATUS, s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS, s.WARNING_STATUS, s.LAST_WF_OPER",
			"FROM beehive_ti_reports r",
			"INNER JOIN beehive_report p ON p.REPORT_ID = r.REPORT_ID AND p.SS_ID = r.SS_ID",
			"LEFT JOIN beehive_report_status s ON s.SS_ID = r.SS_ID AND s.TASK_TEMPLATE_ID = r.TASK_TEMPLATE_ID AND s.DATA_DATE = r.DATA_DATE",
			"AND s.REPORT_ID = r.REPORT_ID AND s.BANK_ID = #{instId,jdbcType=VARCHAR}",
			"WHERE r.SS_ID = #{ssId,jdbcType=VARCHAR} AND r.TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
			"AND r.DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
			"<if test=\"inputStatus != null and inputStatus != ''\">AND COALESCE(s.INPUT_STATUS, 'INPUT') = #{inputStatus,jdbcType=VARCHAR}</if>",
			"ORDER BY r.RUN_ORDER, r.REPORT_ID",
			"</script>" })
	List<Map<String, String>> selectReportStatusListByTask(Map<String, String> conditionMap);

	/**
	 * All of the user's reports of the data dates DataDates, whatever their status; the my-tasks
	 * page groups them by status.
	 */
	@Select({ "<script>", MY_REPORTS_COLUMNS, MY_REPORTS_FROM, "AND i.DATA_DATE IN", IN_DATA_DATES,
			"ORDER BY i.DATA_DATE, i.REPORT_ID", "</script>" })
	List<Map<String, String>> selectMyReportsByDataDate(Map<String, String> conditionMap);

	/**
	 * Number of the user's reports per status (INPUT_STATUS, REPORT_COUNT) for the data dates
	 * dates, in the statuses status. inputRes is the caller's extra OR clause that adds the
	 * institution's reports not started yet; it refers to i (instance), tr (report) and tb (bank).
	 */
	@Select({ "<script>",
			"SELECT COALESCE(s.INPUT_STATUS, 'INPUT') AS INPUT_STATUS, COUNT(*) AS REPORT_COUNT",
			"FROM beehive_task_instance i",
			"INNER JOIN jes_res_authority a ON a.SS_ID = i.SS_ID AND a.RES_ID = 'TASK_TPL' AND a.RES_IMP_ID = i.TASK_TEMPLATE_ID",
			"AND a.USER_ID = #{userId,jdbcType=VARCHAR}",
			"INNER JOIN beehive_ti_reports tr ON tr.SS_ID = i.SS_ID AND tr.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID AND tr.DATA_DATE = i.DATA_DATE",
			"INNER JOIN beehive_ti_banks tb ON tb.SS_ID = i.SS_ID AND tb.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID AND tb.DATA_DATE = i.DATA_DATE",
			"LEFT JOIN beehive_report_status s ON s.SS_ID = tr.SS_ID AND s.TASK_TEMPLATE_ID = tr.TASK_TEMPLATE_ID AND s.DATA_DATE = tr.DATA_DATE",
			"AND s.REPORT_ID = tr.REPORT_ID AND s.BANK_ID = tb.BANK_ID",
			"WHERE (i.TASK_STATUS IS NULL OR i.TASK_STATUS != 'FINISH')",
			"<if test=\"ssId != null and ssId != ''\">AND i.SS_ID = #{ssId,jdbcType=VARCHAR}</if>",
			"AND i.DATA_DATE IN",
			"<foreach collection=\"dates.replace(&quot;'&quot;, &quot;&quot;).split(&quot;,&quot;)\" item=\"d\" open=\"(\" separator=\",\" close=\")\">#{d,jdbcType=VARCHAR}</foreach>",
			"AND ((s.INPUT_STATUS IN",
			"<foreach collection=\"status.replace(&quot;'&quot;, &quot;&quot;).split(&quot;,&quot;)\" item=\"st\" open=\"(\" separator=\",\" close=\")\">#{st,jdbcType=VARCHAR}</foreach>",
			"AND (s.BANK_ID = #{instId,jdbcType=VARCHAR} OR s.BANK_STEP = #{instId,jdbcType=VARCHAR})) ${inputRes})",
			"GROUP BY COALESCE(s.INPUT_STATUS, 'INPUT')",
			"</script>" })
	List<Map<String, Object>> selectMyReportCountByDataDate(Map<String, String> conditionMap);

	/**
	 * 我的任务实例已结束: the user's reports filtered by the conditions (f.s.INPUT_STATUS:in ...).
	 */
	@SelectProvider(type = SqlProvider.class, method = "selectMyReportsByInputStatus")
	List<Map<String, String>> selectEndReportsByInputStatus(RowBounds rowBounds, Map<String, String> conditionMap);

	/**
	 * Number of rows of selectEndReportsByInputStatus. The paging bounds do not apply to a count.
	 */
	default int selectEndReportsByInputStatusCount(RowBounds rowBounds, Map<String, String> conditionMap) {
		return countEndReportsByInputStatus(conditionMap);
	}

	@SelectProvider(type = SqlProvider.class, method = "selectMyEndReportsByInputStatusCount")
	int countEndReportsByInputStatus(Map<String, String> conditionMap);

	/**
	 * 已编制的采报关系: every report of the instance for every bank of instId, with its status (none
	 * when not started).
	 */
	@Select({ "<script>",
			"SELECT r.REPORT_ID, b.BANK_ID, s.INPUT_STATUS, s.LAST_WF_OPER, s.VERIFY_STATUS, s.TOTAL_VERIFT_STATUS, s.WARNING_STATUS",
			"FROM beehive_ti_reports r",
			"INNER JOIN beehive_ti_banks b ON b.SS_ID = r.SS_ID AND b.TASK_TEMPLATE_ID = r.TASK_TEMPLATE_ID AND b.DATA_DATE = r.DATA_DATE",
			"AND b.BANK_ID IN", IN_INST_ID,
			"LEFT JOIN beehive_report_status s ON s.SS_ID = r.SS_ID AND s.TASK_TEMPLATE_ID = r.TASK_TEMPLATE_ID AND s.DATA_DATE = r.DATA_DATE",
			"AND s.REPORT_ID = r.REPORT_ID AND s.BANK_ID = b.BANK_ID",
			"WHERE r.SS_ID = #{ssId,jdbcType=VARCHAR} AND r.TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
			"AND r.DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
			"ORDER BY b.BANK_ID, r.RUN_ORDER",
			"</script>" })
	List<Map<String, String>> selectReportListByTask(Map<String, String> conditionMap);

	/**
	 * The fill memos of the instance's reports at the banks of instId, oldest first per bank and
	 * report.
	 */
	@Select({ "<script>",
			"SELECT f.REPORT_ID, p.REPORT_NAME, f.BANK_ID, f.DATA_DATE, f.ROW_ID, f.COL_ID, f.FOR_WHAT, l.SUB_KEY, l.THE_TIME_STAMP,",
			"l.USER_ID, u.USER_CNAME, l.THE_MEMO, l.FILE_NAME",
			"FROM beehive_fill_memo_flag f",
			"INNER JOIN beehive_fill_memo_list l ON l.SUB_KEY = f.SUB_KEY",
			"INNER JOIN beehive_ti_reports r ON r.REPORT_ID = f.REPORT_ID AND r.DATA_DATE = f.DATA_DATE",
			"INNER JOIN beehive_report p ON p.REPORT_ID = f.REPORT_ID AND p.SS_ID = r.SS_ID",
			"LEFT JOIN jes_user u ON u.USER_ID = l.USER_ID",
			"WHERE r.SS_ID = #{ssId,jdbcType=VARCHAR} AND r.TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
			"AND r.DATA_DATE = #{dataDate,jdbcType=VARCHAR} AND f.BANK_ID IN", IN_INST_ID,
			"ORDER BY f.BANK_ID, f.REPORT_ID, l.THE_TIME_STAMP",
			"</script>" })
	List<Map<String, String>> selectMemoFlagListByTask(Map<String, String> conditionMap);

	/**
	 * Status counts of the instance per report (REPORT_ID, REPORT_NAME and the *_COUNT columns).
	 */
	@Select({ "SELECT r.REPORT_ID, p.REPORT_NAME,", STATUS_COUNTS, INSTANCE_STATUS_JOINS, INSTANCE_STATUS_WHERE,
			"GROUP BY r.REPORT_ID, p.REPORT_NAME ORDER BY r.REPORT_ID" })
	List<Map<String, Object>> selectReportStatusCountByTask(Map<String, String> conditionMap);

	/**
	 * Status counts of the instance per bank (BANK_ID and the *_COUNT columns).
	 */
	@Select({ "SELECT b.BANK_ID,", STATUS_COUNTS, INSTANCE_STATUS_JOINS, INSTANCE_STATUS_WHERE, "GROUP BY b.BANK_ID ORDER BY b.BANK_ID" })
	List<Map<String, Object>> selectReportStatusCountByInst(Map<String, String> conditionMap);

	/**
	 * As selectReportStatusCountByInst, over the reports granted to the user only (RES_ID
	 * 'REPORT_BEEHIVE').
	 */
	@Select({ "SELECT b.BANK_ID,", STATUS_COUNTS, INSTANCE_STATUS_JOINS, INSTANCE_STATUS_WHERE,
			"AND r.REPORT_ID IN (SELECT g.RES_IMP_ID FROM jes_res_authority g WHERE g.SS_ID = #{ssId,jdbcType=VARCHAR}",
			"AND g.USER_ID = #{userId,jdbcType=VARCHAR} AND g.RES_ID = 'REPORT_BEEHIVE')",
			"GROUP BY b.BANK_ID ORDER BY b.BANK_ID" })
	List<Map<String, Object>> selectReportStatusCountByInstAuthority(Map<String, String> conditionMap);

	/**
	 * 获取任务实例列表: the filling instances (INPUT or LOCK) of the templates granted to the user,
	 * one row per report. #{0} ssId, #{1} userId.
	 */
	@Select({ "SELECT DISTINCT t1.SS_ID, t1.TASK_TEMPLATE_ID, t1.SYS_REP_DEADLINE, t1.SYS_AUD_DEADLINE, t2.TASK_TEMPLATE_NAME, t1.DATA_DATE,",
			"t2.AUDIT_SUP_MODE, t2.SUMMARY_TYPE_ID, t2.NEED_FOUR_EYES, t2.NEED_REVIEW, t2.NEED_AUDIT_SELF, t2.NEED_AUDIT_SUP,",
			"t2.NEED_SUBMIT_CHECK, t2.TASK_DESC, t2.FILE_DESC_REF, t3.REPORT_ID, t4.REPORT_NAME, t3.RUN_ORDER",
			"FROM beehive_task_instance t1",
			"INNER JOIN beehive_task_template t2 ON t1.SS_ID = t2.SS_ID AND t1.TASK_TEMPLATE_ID = t2.TASK_TEMPLATE_ID",
			"INNER JOIN beehive_ti_reports t3 ON t1.SS_ID = t3.SS_ID AND t1.TASK_TEMPLATE_ID = t3.TASK_TEMPLATE_ID AND t1.DATA_DATE = t3.DATA_DATE",
			"INNER JOIN beehive_report t4 ON t3.REPORT_ID = t4.REPORT_ID",
			"WHERE t1.TASK_STATUS IN ('INPUT', 'LOCK') AND t1.SS_ID = #{0,jdbcType=VARCHAR} AND t1.TASK_TEMPLATE_ID IN (",
			"SELECT r.RES_IMP_ID FROM jes_res_authority r WHERE r.SS_ID = #{0,jdbcType=VARCHAR} AND r.RES_ID = 'TASK_TPL'",
			"AND r.USER_ID = #{1,jdbcType=VARCHAR})",
			"ORDER BY t1.DATA_DATE DESC, t1.TASK_TEMPLATE_ID, t3.RUN_ORDER" })
	List<Map<String, String>> selectTaskInstanceList(String ssId, String userId);

	/**
	 * The status rows (INST_ID, INPUT_STATUS, ...) of one report of the instance at the banks of
	 * instId; banks without a row have not started it.
	 */
	@Select({ "<script>",
			"SELECT t.BANK_ID AS INST_ID, t.INPUT_STATUS, t.VERIFY_STATUS, t.TOTAL_VERIFT_STATUS, t.WARNING_STATUS, t.LAST_WF_OPER",
			"FROM beehive_report_status t",
			"WHERE t.SS_ID = #{ssId,jdbcType=VARCHAR} AND t.TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
			"AND t.DATA_DATE = #{dataDate,jdbcType=VARCHAR} AND t.REPORT_ID = #{reportId,jdbcType=VARCHAR}",
			"AND t.BANK_ID IN", IN_INST_ID,
			"</script>" })
	List<Map<String, String>> selectReportStatusByReportId(Map<String, String> conditionMap);

	/**
	 * 机构详情: the banks (BANK_ID, INST_NAME) of the instance, optionally of one report, whose
	 * status falls in the chosen category: field is the status column (t.INPUT_STATUS,
	 * t.VERIFY_STATUS, t.TOTAL_VERIFT_STATUS, t.WARNING_STATUS) and fieldValue its value, where
	 * INIT stands for not started and AUDITING for any approval step.
	 */
	@Select({ "<script>",
			"SELECT DISTINCT b.BANK_ID, j.INST_NAME", INSTANCE_STATUS_JOINS, "LEFT JOIN jes_inst j ON j.INST_ID = b.BANK_ID", INSTANCE_STATUS_WHERE,
			"<if test=\"reportId != null and reportId != ''\">AND r.REPORT_ID = #{reportId,jdbcType=VARCHAR}</if>",
			"<choose>",
			"<when test=\"field == 't.INPUT_STATUS' and fieldValue == 'INIT'\">AND (t.INPUT_STATUS IS NULL OR t.INPUT_STATUS IN ('UNINIT', 'INIT'))</when>",
			"<when test=\"field == 't.INPUT_STATUS' and fieldValue == 'AUDITING'\">AND t.INPUT_STATUS IN ('SUBMITED', 'REVIEWED', 'AUDIT_SELF_ED')</when>",
			"<when test=\"field == 't.INPUT_STATUS'\">AND t.INPUT_STATUS = #{fieldValue,jdbcType=VARCHAR}</when>",
			"<when test=\"field == 't.VERIFY_STATUS'\">AND t.VERIFY_STATUS = #{fieldValue,jdbcType=VARCHAR}</when>",
			"<when test=\"field == 't.TOTAL_VERIFT_STATUS'\">AND t.TOTAL_VERIFT_STATUS = #{fieldValue,jdbcType=VARCHAR}</when>",
			"<when test=\"field == 't.WARNING_STATUS'\">AND t.WARNING_STATUS = #{fieldValue,jdbcType=VARCHAR}</when>",
			"</choose>",
			"ORDER BY b.BANK_ID",
			"</script>" })
	List<Map<String, Object>> selectBanksByCount(Map<String, String> conditionMap);

	/**
	 * Every report expected from every bank (the banks the user may see) of the instances with a
	 * data date from startDate to endDate, with the bank's inner deadline. #{0} ssId, #{1} userId,
	 * #{2} startDate, #{3} endDate.
	 */
	@Select({ "SELECT DISTINCT i.TASK_TEMPLATE_ID, t.TASK_TEMPLATE_NAME, i.DATA_DATE, b.BANK_ID, tr.REPORT_ID, p.REPORT_NAME,",
			"b.INNER_LAST_DATE",
			"FROM beehive_task_instance i",
			"INNER JOIN beehive_task_template t ON t.SS_ID = i.SS_ID AND t.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID",
			"INNER JOIN beehive_ti_banks b ON b.SS_ID = i.SS_ID AND b.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID AND b.DATA_DATE = i.DATA_DATE",
			"INNER JOIN beehive_task_inst a ON a.SS_ID = b.SS_ID AND a.TASK_TEMPLATE_ID = b.TASK_TEMPLATE_ID AND a.DATA_DATE = b.DATA_DATE",
			"AND a.INST_ID = b.BANK_ID AND a.USER_ID = #{1,jdbcType=VARCHAR}",
			"INNER JOIN beehive_ti_reports tr ON tr.SS_ID = i.SS_ID AND tr.TASK_TEMPLATE_ID = i.TASK_TEMPLATE_ID AND tr.DATA_DATE = i.DATA_DATE",
			"INNER JOIN beehive_report p ON p.REPORT_ID = tr.REPORT_ID AND p.SS_ID = tr.SS_ID",
			"WHERE i.SS_ID = #{0,jdbcType=VARCHAR} AND i.DATA_DATE >= #{2,jdbcType=VARCHAR} AND i.DATA_DATE <= #{3,jdbcType=VARCHAR}",
			"ORDER BY i.DATA_DATE, i.TASK_TEMPLATE_ID, b.BANK_ID, tr.REPORT_ID" })
	List<Map<String, String>> selectTaskInstanceBanksReportsByDateRage(String ssId, String userId, String startDate, String endDate);
}
