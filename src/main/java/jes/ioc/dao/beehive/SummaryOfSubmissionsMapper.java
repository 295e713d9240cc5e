/*
 * Reports, per bank, two kinds of beehive_notpass_log entries for one ssId within an inclusive
 * DATA_DATE range. The first kind has FLOW_NAME containing '提交' and a latest NOTPASS_TIME after
 * the task instance's SYS_AUD_DEADLINE. The second kind has FLOW_NAME containing '回' or '不通过'.
 * Each kind has a paged detail query for one bank and a per-bank count query, and a further pair
 * lists and counts the banks that have report-status rows in the range. Parameters come from a
 * String map read by the keys ssId, startDate, endDate and, for the detail queries, bankId. The
 * date bounds are bound as VARCHAR and compared as text, where '9' sorts after '10', so they must
 * share the stored format.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.BankAuditDetail;
import jes.beehive.entity.design.BankStatistic;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.RowBounds;

public interface SummaryOfSubmissionsMapper {

	/**
	 * The inner query folds log rows that agree on every grouped column into one row, keeping the
	 * largest NOTPASS_TIME, so repeated identical entries appear once at their latest time. The
	 * test on b.SYS_AUD_DEADLINE in the outer where clause drops rows with no matching task
	 * instance, because a comparison with NULL is never true. That makes the first join act as an
	 * inner join. The other left joins only add names, which stay null when no match exists.
	 * MyBatis applies RowBounds by skipping and limiting rows while it reads the result set, not
	 * in the SQL.
	 */
	@Select("select "
			+ "a.SS_ID, a.TEMPLATE_ID, a.REPORT_ID, a.BANK_ID, a.DATA_DATE, a.NOTPASS_TIME, a.NOTPASS_INFO, a.FLOW_NAME, a.NOTPASS_USER, "
			+ "ji.INST_SMP_NAME, btt.TASK_TEMPLATE_NAME TEMPLATE_NAME, br.REPORT_NAME, b.SYS_AUD_DEADLINE "
			+ "from "
				+ "(select SS_ID,TEMPLATE_ID,REPORT_ID,BANK_ID,DATA_DATE,max(NOTPASS_TIME) NOTPASS_TIME,NOTPASS_INFO,FLOW_NAME,NOTPASS_USER "
				+ "from beehive_notpass_log "
				+ "where FLOW_NAME like '%提交%' and DATA_DATE >= #{startDate,jdbcType=VARCHAR} and DATA_DATE <= #{endDate,jdbcType=VARCHAR} "
				+ "group by SS_ID, TEMPLATE_ID, REPORT_ID, BANK_ID, DATA_DATE, NOTPASS_INFO, FLOW_NAME, NOTPASS_USER) a "
			+ "left join beehive_task_instance b on a.SS_ID=b.SS_ID and a.TEMPLATE_ID=b.TASK_TEMPLATE_ID and a.DATA_DATE=b.DATA_DATE "
			+ "left join jes_inst ji on a.BANK_ID = ji.INST_ID "
			+ "left join beehive_task_template btt on a.TEMPLATE_ID = btt.TASK_TEMPLATE_ID and a.SS_ID=btt.SS_ID "
			+ "left join beehive_report br on a.REPORT_ID = br.REPORT_ID and a.SS_ID=br.SS_ID "
			+ "where a.NOTPASS_TIME > b.SYS_AUD_DEADLINE and a.BANK_ID= #{bankId,jdbcType=VARCHAR} and a.SS_ID = #{ssId,jdbcType=VARCHAR} "
			+ "order by a.DATA_DATE desc,a.NOTPASS_TIME desc,a.TEMPLATE_ID,a.REPORT_ID")
	@ResultMap("BankAuditDetailResultMap")
	List<BankAuditDetail> queryBankLateAuditDetails(RowBounds rowBounds, Map<String, String> parameter);

	/**
	 * Unlike the detail query, this covers every bank for the ssId and groups without
	 * NOTPASS_USER. Rows are counted per bank and DATA_DATE, then summed per bank. For example, a
	 * bank with 2 late entries on one date and 3 on another gets 2 and 3, then 5. concat(...,'')
	 * turns the sum into text so it fits the Map<String,String> value under the key DATE_COUNT.
	 */
	@Select("select t.BANK_ID,concat(sum(t.AUDIT_COUNT),'') DATE_COUNT from "
			+ "(select "
			+ "a.BANK_ID,a.DATA_DATE,count(1) AUDIT_COUNT "
			+ "from "
				+ "(select SS_ID,TEMPLATE_ID,REPORT_ID,BANK_ID,DATA_DATE,max(NOTPASS_TIME) NOTPASS_TIME,NOTPASS_INFO,FLOW_NAME "
				+ "from beehive_notpass_log "
				+ "where FLOW_NAME like '%提交%' and DATA_DATE >= #{startDate,jdbcType=VARCHAR} and DATA_DATE <= #{endDate,jdbcType=VARCHAR} "
				+ "group by SS_ID,TEMPLATE_ID,REPORT_ID,BANK_ID,DATA_DATE,NOTPASS_INFO,FLOW_NAME) a "
			+ "left join beehive_task_instance b on a.SS_ID=b.SS_ID and a.TEMPLATE_ID=b.TASK_TEMPLATE_ID and a.DATA_DATE=b.DATA_DATE "
			+ "where a.NOTPASS_TIME > b.SYS_AUD_DEADLINE and a.SS_ID = #{ssId,jdbcType=VARCHAR} "
			+ "group by a.BANK_ID,a.DATA_DATE) t group by t.BANK_ID")
	List<Map<String, String>> queryBankLateAuditDetailCount(Map<String, String> parameter);

	/**
	 * Takes every matching log row as it is, with no grouping and no deadline test. The left joins
	 * keep rows whose task instance, institution, template or report is absent, and those columns
	 * stay null. Paging works through RowBounds, as in the late-audit query.
	 */
	@Select("select "
				+ "a.SS_ID, a.TEMPLATE_ID, a.REPORT_ID, a.BANK_ID, a.DATA_DATE, a.NOTPASS_TIME, a.NOTPASS_INFO, a.FLOW_NAME, a.NOTPASS_USER, "
				+ "ji.INST_SMP_NAME, btt.TASK_TEMPLATE_NAME TEMPLATE_NAME, br.REPORT_NAME, b.SYS_AUD_DEADLINE "
				+ "from beehive_notpass_log a "
				+ "left join beehive_task_instance b on a.SS_ID=b.SS_ID and a.TEMPLATE_ID=b.TASK_TEMPLATE_ID and a.DATA_DATE=b.DATA_DATE "
				+ "left join jes_inst ji on a.BANK_ID = ji.INST_ID "
				+ "left join beehive_task_template btt on a.TEMPLATE_ID = btt.TASK_TEMPLATE_ID and a.SS_ID=btt.SS_ID "
				+ "left join beehive_report br on a.REPORT_ID = br.REPORT_ID and a.SS_ID=br.SS_ID "
				+ "where a.SS_ID=#{ssId,jdbcType=VARCHAR} and a.BANK_ID = #{bankId,jdbcType=VARCHAR} and a.DATA_DATE >= #{startDate,jdbcType=VARCHAR} "
					+ "and a.DATA_DATE <= #{endDate,jdbcType=VARCHAR} "
					+ "and (a.FLOW_NAME like '%回%' or a.FLOW_NAME like '%不通过%') "
				+ "order by a.DATA_DATE desc,a.TEMPLATE_ID,a.REPORT_ID,a.NOTPASS_TIME desc")
	@ResultMap("BankAuditDetailResultMap")
	List<BankAuditDetail> queryBankRepulseAuditDetails(RowBounds rowBounds, Map<String, String> parameter);

	/**
	 * Counts log rows per bank under the same ssId, date and FLOW_NAME filters as the repulse
	 * detail query, with no joins. Returns each count as text under DATE_COUNT.
	 */
	@Select("select BANK_ID,concat(count(1),'') DATE_COUNT from beehive_notpass_log where SS_ID=#{ssId,jdbcType=VARCHAR} and DATA_DATE >= #{startDate,jdbcType=VARCHAR} and DATA_DATE <= #{endDate,jdbcType=VARCHAR} "
			+ "and (FLOW_NAME like '%回%' or FLOW_NAME like '%不通过%') group by BANK_ID")
	List<Map<String, String>> queryBankRepulseAuditDetailCount(Map<String, String> parameter);

	/**
	 * Yields one row per BANK_ID and institution name among beehive_report_status rows in the
	 * range. Both count columns are the literal 0, so callers get zeroed statistics. The name is
	 * null for a bank with no jes_inst row.
	 */
	@Select("select b.BANK_ID BANK_ID, i.INST_SMP_NAME BANK_NAME, 0 REPORT_LATE_COUNT, 0 REPORT_REPULSE_COUNT from "
				+ "beehive_report_status b "
				+ "left join jes_inst i on b.BANK_ID=i.INST_ID "
				+ "where b.DATA_DATE >= #{startDate,jdbcType=VARCHAR} and b.DATA_DATE <= #{endDate,jdbcType=VARCHAR} and b.SS_ID = #{ssId,jdbcType=VARCHAR} "
				+ "group by b.BANK_ID,i.INST_SMP_NAME "
				+ "order by b.BANK_ID")
	@ResultMap("BankStatisticResultMap")
	List<BankStatistic> queryInitBankStatistics(Map<String, String> parameter);

	/**
	 * Counts distinct BANK_ID values under the same filters as the list query. This matches that
	 * query's row count as long as each bank joins to a single institution name.
	 */
	@Select("select count(distinct BANK_ID) from beehive_report_status where DATA_DATE >= #{startDate,jdbcType=VARCHAR} and DATA_DATE <= #{endDate,jdbcType=VARCHAR} and SS_ID = #{ssId,jdbcType=VARCHAR}")
	int queryInitBankStatisticCount(Map<String, String> parameter);

}
