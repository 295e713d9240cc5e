/*
 * Builds SQL text for the beehive report, task, batch, formula, cell-attention and report-status
 * tables, with one method per statement, each taking a string map or an entity and returning a
 * string. Values are mostly referred to by MyBatis-style #{name,jdbcType=VARCHAR} placeholders
 * that bind by name from the same argument. Optional filters are appended only when their map
 * entry is non-empty. Many statements carry a ${condition} marker and are finished by
 * JdbcUtil.makeSqlCondition with the same map, so anything appended before that call lands after
 * the marker. List and count builders mostly come in pairs that share joins and filters, so a
 * change to one usually needs the same change to its partner. The only instance state is
 * CELL_COUNT_MAP, which the three cell-count builders read, while bindIds writes extra entries
 * into the caller's map.
 */
package jes.ioc.dao.beehive;

import java.util.Map;

import jes.beehive.entity.SyncCell;
import jes.beehive.entity.design.Formula;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.frequence.FrequenceType;
import jes.utils.FuncJdbcUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

import org.springframework.util.StringUtils;

/**
 * Two builders read the current user through LoginManager while building, so their SQL text
 * depends on who is logged in when the method runs, not only on the map.
 */
public class SqlProvider {

    /**
     * Counts beehive_report rows for paging. Unlike most builders here, the text has no
     * ${condition} marker. The map still goes to JdbcUtil.makeSqlCondition, and that method
     * decides what the map contributes.
     */
    public String getReportCount(Map<String, String> map) {
        String sql = "select count(*) from beehive_report t where (1=1)";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    public String getReportByPage(Map<String, String> map) {
        // By default only reports with no BASE_REPORT are listed. The report_id column is exposed
        // a second time as old_report_id.
        String sql = "select t.*, report_id as old_report_id from beehive_report t where BASE_REPORT is null ${condition}" +
                " order by report_id";
        // notOnlyBaseReport must be exactly "true" to replace the BASE_REPORT IS NULL filter with
        // (1=1) and list every report. Any other value, or no entry, keeps the default.
        if (map.containsKey("notOnlyBaseReport") && "true".equals(map.get("notOnlyBaseReport"))) {
            sql = "select t.*, report_id as old_report_id from beehive_report t where (1=1) ${condition}" +
                    " order by report_id";
        }
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /**
     * 获得任务模版列表
     *
     * @param conditionMap
     * @return
     */
    public String getTaskTemplates(Map<String, String> conditionMap) {
        // The fallback label is fetched through MessagesSupport, with the given Chinese text as
        // its default, and is written into the SQL as a quoted literal.
        String xzjg = MessagesSupport.getMessage("jes.ioc.dao.beehive.SqlProvider.xzjg", null, "行政机构", null);
        // The left join keeps templates whose ss_id and summary_type_id pair has no row in
        // jes_inst_summary_types. For those rows the CASE yields the label above instead of null.
        String source = "select t.*,case when s.summary_type_name is null then '" + xzjg + "' else s" +
                ".summary_type_name end as summary_type_name " +
                " from beehive_task_template t left join jes_inst_summary_types s on s.ss_id=t.ss_id and s" +
                ".summary_type_id=t.summary_type_id " +
                " where (1=1) ${condition} order by t.task_Template_Id";
        String qsl = JdbcUtil.makeSqlCondition(conditionMap, source);
        return qsl;
    }

    /**
     * Count partner of getTaskTemplates. It reads the template table alone, without the
     * summary-type join.
     */
    public String selectTemplatesCount(Map<String, String> conditionMap) {
        String source = "select count(*) from beehive_task_template t where (1=1) ${condition}";
        return JdbcUtil.makeSqlCondition(conditionMap, source);
    }

    /**
     * 获得任务实例列表
     *
     * @param conditionMap
     * @return
     */
    public String getTaskInstances(Map<String, String> conditionMap) {
        String ssId = conditionMap.get("ssId");
        String taskTemplateId = conditionMap.get("taskTemplateId"); // 任务模版代码
        String dataDate = conditionMap.get("dataDate"); // 数据日期
        String taskStatus = conditionMap.get("taskStatus"); // 任务状态
        String frequence = conditionMap.get("frequence"); // 任务模版频度
        // The frequence test sits in the inner join's ON clause, where it filters the same way a
        // WHERE predicate would. It is added only when frequence is non-empty. ssId is bound
        // unconditionally, so the map must always carry it.
        String base = "SELECT i.*,t.TASK_TEMPLATE_NAME FROM beehive_task_instance i INNER JOIN "
                + "beehive_task_template t ON i.SS_ID=t.SS_ID AND i.TASK_TEMPLATE_ID=t.TASK_TEMPLATE_ID "
                + (!StringUtil.isEmpty(frequence) ? "AND t.TASK_FREQUENCE=#{frequence,jdbcType=VARCHAR}" : "")
                + " WHERE i.SS_ID=#{ssId,jdbcType=VARCHAR}";
        StringBuffer returnSql = new StringBuffer(base);
        // Each optional filter is appended only when its value is non-empty, so an empty string
        // means no filter. For example, with only dataDate set, the text ends "... WHERE
        // i.SS_ID=#{ssId} AND i.DATA_DATE=#{dataDate} ORDER BY ...".
        if (!StringUtil.isEmpty(taskTemplateId)) {
            returnSql.append(" AND i.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR}");
        }

        if (!StringUtil.isEmpty(dataDate)) {
            returnSql.append(" AND i.DATA_DATE=#{dataDate,jdbcType=VARCHAR}");
        }

        if (!StringUtil.isEmpty(taskStatus)) {
            returnSql.append(" AND i.TASK_STATUS=#{taskStatus,jdbcType=VARCHAR}");
        }
        // Newest data dates come first, then template id within a date.
        return returnSql.append(" ORDER BY i.DATA_DATE DESC,i.TASK_TEMPLATE_ID").toString();
    }

    /**
     * Count counterpart of getTaskInstances. It counts instances without joining the template, so
     * a frequence entry has no effect here and instances are counted even when their template row
     * is absent.
     */
    public String getInstancesCountByTemplateKey(Map<String, String> conditionMap) {
        String ssId = conditionMap.get("ssId");
        String taskTemplateId = conditionMap.get("taskTemplateId"); // 任务模版代码
        String dataDate = conditionMap.get("dataDate"); // 数据日期
        String taskStatus = conditionMap.get("taskStatus"); // 任务状态
        String base = "SELECT count(*) FROM beehive_task_instance i where i.ss_id=#{ssId,jdbcType=VARCHAR}";
        StringBuffer returnSql = new StringBuffer(base);
        if (!StringUtil.isEmpty(taskTemplateId)) {
            returnSql.append(" and i.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}");
        }

        if (!StringUtil.isEmpty(dataDate)) {
            returnSql.append(" and i.data_date=#{dataDate,jdbcType=VARCHAR}");
        }

        if (!StringUtil.isEmpty(taskStatus)) {
            returnSql.append(" and i.task_status=#{taskStatus,jdbcType=VARCHAR}");
        }
        return returnSql.toString();
    }

    /**
     * 获得批号列表
     *
     * @param conditionMap
     * @return
     */
    public String getBatchInfos(Map<String, String> conditionMap) {
        // The map drives five optional filters on top of the mandatory ssId. taskTemplateId,
        // dataDate and startMode are tested with isEmpty. runFlagIn and notEqBatchId are tested
        // with isNotBlank, so a whitespace-only value for those two is ignored.
        String ssId = conditionMap.get("ssId");
        String taskTemplateId = conditionMap.get("taskTemplateId"); // 任务模版代码
        String dataDate = conditionMap.get("dataDate"); // 数据日期
        String startMode = conditionMap.get("startMode"); // 启动方式
        String runFlagIn = conditionMap.get("runFlagIn"); // 运行状态
        String notEqBatchId = conditionMap.get("notEqBatchId"); // 需排除的批号

        // 批次信息及每个批次的错误数
        String base = "select i.BATCH_ID,        i.SS_ID,        i.OWNER,        i.START_MODE,        i.START_TIME,        i.END_TIME,        i.TASK_TEMPLATE_ID,        i.DATA_DATE,        i.BANKS,        i.REPORTS,        i.OPERATES,        i.TOTAL_OPERATES,        i.FINISH_OPERATES,        i.HOST,        i.PORT,        i.THREAD_ID,        i.RUN_FLAG,        t.TASK_TEMPLATE_NAME, " + FuncJdbcUtil.nvl("e.ERROR_OPERATES", "0") + " as ERROR_OPERATES from beehive_batch_info i          JOIN beehive_task_template t ON i.SS_ID = t.SS_ID and i.TASK_TEMPLATE_ID = t.TASK_TEMPLATE_ID          left join (select count(*) as ERROR_OPERATES, BATCH_ID                     from beehive_batch_err                     where exists(select 1 from beehive_batch_info where SS_ID = #{ssId,jdbcType=VARCHAR})                     group by BATCH_ID) e on e.BATCH_ID = i.BATCH_ID where i.SS_ID = #{ssId,jdbcType=VARCHAR}";

        // The base query inner-joins each batch to its task template, so batches with no template
        // row are dropped. It also left-joins a per-BATCH_ID count of beehive_batch_err rows.
        // FuncJdbcUtil.nvl with default 0 turns the missing count of an error-free batch into 0.
        StringBuffer returnSql = new StringBuffer(base);
        if (!StringUtil.isEmpty(taskTemplateId)) {
            returnSql.append(" AND i.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR}");
        }

        if (!StringUtil.isEmpty(dataDate)) {
            returnSql.append(" AND i.DATA_DATE=#{dataDate,jdbcType=VARCHAR}");
        }

        // runFlagIn is pasted inside IN ( ) exactly as given, so the caller must pass a ready
        // comma-separated SQL value list rather than a bound value.
        if (StringUtil.isNotBlank(runFlagIn)) {
            returnSql.append(" AND i.RUN_FLAG in (" + runFlagIn + ")");
        }

        if (!StringUtil.isEmpty(startMode)) {
            returnSql.append(" AND i.START_MODE=#{startMode,jdbcType=VARCHAR}");
        }

        // Leaves out the single batch named by notEqBatchId.
        if (StringUtil.isNotBlank(notEqBatchId)) {
            returnSql.append(" AND i.BATCH_ID <> #{notEqBatchId,jdbcType=VARCHAR}");
        }
        // Most recently started batches come first.
        return returnSql.append(" ORDER BY i.START_TIME DESC").toString();
    }

    /**
     * 获得批号数
     *
     * @param conditionMap
     * @return
     */
    public String getBatchInfoCount(Map<String, String> conditionMap) {
        // Count partner of getBatchInfos, with the same template join and the same five optional
        // filters. It drops the error-count left join, which cannot change the row count because
        // the subquery yields at most one row per BATCH_ID.
        String ssId = conditionMap.get("ssId");
        String taskTemplateId = conditionMap.get("taskTemplateId"); // 任务模版代码
        String dataDate = conditionMap.get("dataDate"); // 数据日期
        String startMode = conditionMap.get("startMode"); // 启动方式
        String runFlagIn = conditionMap.get("runFlagIn"); // 运行状态
        String notEqBatchId = conditionMap.get("notEqBatchId");

        String base = "SELECT count(*) FROM beehive_batch_info i INNER JOIN beehive_task_template t ON i.SS_ID=t" +
                ".SS_ID AND i.TASK_TEMPLATE_ID=t.TASK_TEMPLATE_ID WHERE i.SS_ID=#{ssId,jdbcType=VARCHAR}";
        StringBuffer returnSql = new StringBuffer(base);
        if (!StringUtil.isEmpty(taskTemplateId)) {
            returnSql.append(" AND i.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR}");
        }

        if (!StringUtil.isEmpty(dataDate)) {
            returnSql.append(" AND i.DATA_DATE=#{dataDate,jdbcType=VARCHAR}");
        }

        if (!StringUtil.isEmpty(startMode)) {
            returnSql.append(" AND i.START_MODE=#{startMode,jdbcType=VARCHAR}");
        }
        if (StringUtil.isNotBlank(runFlagIn)) {
            returnSql.append(" AND i.RUN_FLAG in (" + runFlagIn + ")");
        }
        if (StringUtil.isNotBlank(notEqBatchId)) {
            returnSql.append(" AND i.BATCH_ID <> #{notEqBatchId,jdbcType=VARCHAR}");
        }
        return returnSql.toString();
    }

    /**
     * 删除批量计算公式(依据key主键)
     *
     * @param data
     * @return
     */
    public String deleteFormulaByKey(Formula data) {
        // Targets formulas by CALIBER_ID, CALC_TYPE and GROUP_ID, plus the row and column parts of
        // the key.
        StringBuffer sql = new StringBuffer("delete from beehive_formula");
        sql.append(" where CALIBER_ID=#{caliberId,jdbcType=VARCHAR}");
        sql.append(" and CALC_TYPE=#{calcType,jdbcType=VARCHAR}");
        sql.append(" and GROUP_ID=#{groupId,jdbcType=VARCHAR}");
        // A null or empty rowId or colId, as judged by Spring's StringUtils.isEmpty, becomes IS
        // NULL, because "= NULL" never matches in SQL. For example, rowId "R1" with colId null
        // produces "and ROW_ID=#{rowId,...} and COL_ID is null".
        sql.append(" and ROW_ID").append(StringUtils.isEmpty(data.getRowId()) ? " is null" :
                "=#{rowId,jdbcType=VARCHAR}");
        sql.append(" and COL_ID").append(StringUtils.isEmpty(data.getColId()) ? " is null" :
                "=#{colId,jdbcType=VARCHAR}");
        return sql.toString();
    }

    /**
     * 查询报表批次下拉列表中的报表，包括主表和对应的次报表
     *
     * @param paramMap ssId:业务子系统id  frequence:频度  custom:报表批次  dataDate:数据日期
     * @return
     */
    public String getReportBySsidBeehive(Map<String, String> paramMap) {
        // The caliber join accepts either the report's own caliber or, for a secondary report, the
        // caliber of its BASE_REPORT. select * returns the columns of both tables.
        StringBuffer sql = new StringBuffer("select * from beehive_report br join beehive_caliber bc on (br" +
                ".REPORT_ID=bc.REPORT_ID or br.BASE_REPORT=bc.REPORT_ID) ");
        sql.append("WHERE br.USING_FLAG='Y' and br.SS_ID=#{ssId,jdbcType=VARCHAR} ");
        // Any report named as another report's BASE_REPORT is left out, so base reports never
        // appear themselves; their calibers come back only through their secondary reports.
        sql.append(" and br.report_id not in (select DISTINCT BASE_REPORT from beehive_report WHERE BASE_REPORT IS " +
                "NOT NULL OR BASE_REPORT <> '')");
        // When a frequence is given, a report qualifies in one of two ways: it belongs to a
        // template for which the current LoginManager user holds a TASK_TPL authority, or no
        // template lists it in beehive_tt_reports at all.
        if (!StringUtil.isEmpty(paramMap.get("frequence"))) {
            sql.append(" and ( br.report_id in (select  distinct t.report_id from beehive_tt_reports t" +
                    "  inner join jes_res_authority r on  r.ss_id =#{ssId,jdbcType=VARCHAR} " +
                    "and r.res_id= 'TASK_TPL'  and r.user_id='" + LoginManager.getUserId() + "' and r" +
                    ".res_imp_id=t.task_template_id " +
                    "where t.ss_id=#{ssId,jdbcType=VARCHAR} )");
            sql.append(" or br.report_id not in (select report_id from beehive_tt_reports)  )");
            // JRTJ 子系统下 RH* 匹配所有 RH 开头的频度
            if ("RH*".equals(paramMap.get("frequence")) && "JRTJ".equals(paramMap.get("ssId"))) {
                sql.append(" AND br.REPORT_FREQENCE LIKE 'RH%' ");
            } else {
                // Otherwise the frequency must equal the given value or that value prefixed with
                // RH. For example, frequence "M" matches both "M" and "RHM".
                sql.append(" AND (br.REPORT_FREQENCE=#{frequence,jdbcType=VARCHAR}"
                        + " OR br.REPORT_FREQENCE=CONCAT('RH', #{frequence,jdbcType=VARCHAR}) )");
            }
        }
        // custom filters on REPORT_BATCH by exact equality.
        if (!StringUtil.isEmpty(paramMap.get("custom"))) {// 查询自定义批次下的报表
            sql.append(" AND br.REPORT_BATCH=#{custom,jdbcType=VARCHAR}");
        }
        // dataDate keeps only calibers whose START_DATE to END_DATE range contains it, inclusive
        // at both ends, compared as VARCHAR.
        if (!StringUtil.isEmpty(paramMap.get("dataDate"))) {// 查询口径有效期下的报表
            sql.append(" and #{dataDate,jdbcType=VARCHAR} between bc.START_DATE and bc.END_DATE ");
        }
        // The ORDER BY is appended last so that every optional predicate above stays inside the
        // WHERE clause.
        sql.append(" order by br.REPORT_ID");
        return sql.toString();
    }

    /**
     * 删除批次控制日志
     *
     * @param paramMap
     * @return
     */
    public String delBatchInfo(Map<String, String> paramMap) {
        // The key entry selects one of two delete statements. "key1" removes this subsystem's
        // batches started at or before param. "key2" removes its batches that have no
        // beehive_batch_err row and a RUN_FLAG other than '0'. Any other key returns the empty
        // string, and a missing key throws NullPointerException at the equals call.
        String sql = "";
        if (paramMap.get("key").equals("key1")) {
            sql = "delete from beehive_batch_info  WHERE SS_ID=#{ssId,jdbcType=VARCHAR}" +
                    " AND START_TIME<=#{param,jdbcType=VARCHAR}";
        }
        if (paramMap.get("key").equals("key2")) {
            sql = "delete from beehive_batch_info WHERE  " +
                    "BATCH_ID NOT IN(SELECT DISTINCT BATCH_ID  FROM beehive_batch_err) " +
                    "AND SS_ID=#{ssId,jdbcType=VARCHAR} and RUN_FLAG<>'0'";
        }
        return sql;
    }

    /**
     * 公式列表的总数
     *
     * @param map
     * @return
     */
    public String countQueryFormula(Map<String, String> map) {
        // Count partner of listQueryFormula, but here the column and row joins are inner, so
        // formulas whose row or column row is absent are not counted while the list returns them.
        // Both queries need a jes_dev_info row matching CALC_TYPE. makeSqlCondition resolves
        // ${condition} first, and its result then passes through StringUtil.makeTruthString with
        // the same map.
        String sql = "SELECT count(*) from beehive_report r JOIN beehive_caliber c on r.REPORT_ID = c.REPORT_ID JOIN beehive_formula f on c.CALIBER_ID = f.CALIBER_ID JOIN beehive_column bc ON f.CALIBER_ID=bc.CALIBER_ID AND f.COL_ID=bc.COL_ID JOIN beehive_row br ON f.CALIBER_ID=br.CALIBER_ID AND f.ROW_ID=br.ROW_ID JOIN jes_dev_info di ON f.CALC_TYPE=di.INFO_KEY WHERE r.SS_ID=#{ssId,jdbcType=VARCHAR} ${condition}";
        sql = JdbcUtil.makeSqlCondition(map, sql);
        return StringUtil.makeTruthString(sql, map);
    }

    /**
     * 公式列表
     *
     * @return
     */
    public String listQueryFormula(Map<String, String> map) {
        // 行、列不存在时仍返回公式（左连接）
        String sql = "SELECT r.REPORT_NAME,r.REPORT_ID,f.CALIBER_ID,f.COL_ID,bc.COL_NAME,f" +
                ".ROW_ID,br.ROW_NAME,f.CALC_TYPE,di.INFO_VALUE,f.CONTENT,f.CONTENT_DESC," +
                "f.GROUP_ID,f.SYSTEM_FLAG,f.ENABLED,f.NEED_MEMO from beehive_report r JOIN beehive_caliber c on r" +
                ".REPORT_ID = c.REPORT_ID JOIN beehive_formula f on c.CALIBER_ID = f.CALIBER_ID LEFT JOIN beehive_column bc on f" +
                ".CALIBER_ID=bc.CALIBER_ID AND f.COL_ID=bc.COL_ID LEFT JOIN beehive_row br ON f.CALIBER_ID=br" +
                ".CALIBER_ID AND f.ROW_ID=br.ROW_ID " +
                "JOIN jes_dev_info di ON f.CALC_TYPE=di.INFO_KEY WHERE r.SS_ID=#{ssId,jdbcType=VARCHAR} ${condition} ORDER BY" +
                " r.REPORT_NAME";
        // Finished in the same two steps as countQueryFormula: makeSqlCondition, then
        // makeTruthString.
        sql = JdbcUtil.makeSqlCondition(map, sql);
        return StringUtil.makeTruthString(sql, map);
    }

    /**
     * 根据ssid得到信息
     *
     * @param map
     * @return
     */
    public String getReportInfoListByssID(Map<String, String> map) {
        // Reads r1104_report_info. Every filter reaches it only through ${condition}.
        String sql = "SELECT REPORT_ID, REPORT_ALIAS_ID, REPROT_VERSION, GROUP_COUNT," +
                "V1, V2, V3, V4, V5," +
                "G1, G2, G3, G4, G5 from r1104_report_info  where  (1=1) ${condition}";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /**
     * 根据ssid得到信息
     *
     * @param map
     * @return
     */
    public String getReportInfoCountByssID(Map<String, String> map) {
        // Count partner of getReportInfoListByssID, with the same condition handling.
        String sql = "SELECT COUNT(1) from r1104_report_info  where (1=1) ${condition}";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /**
     * 获取报表修改历史记忆
     *
     * @param map
     * @return
     */
    public String getDataHistory(Map<String, String> map) {
        // Here ${condition} sits right after WHERE 1=1, and the date and user filters are appended
        // after it, ahead of the ORDER BY.
        String startDate = map.get("START_DATE");
        String endDate = map.get("END_DATE");
        String userName = map.get("userName");
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT h.REPORT_ID, h.BANK_ID, h.DATA_DATE, h.COL_ID, h.ROW_ID, h.USER_ID, h.MODIFY_TIME, h" +
                ".TO_VALUE AS COL_VALUE, u.USER_CNAME");
        sb.append(",h.FROM_VALUE ,h.THE_MEMO, h.MODIFY_TYPE FROM beehive_data_history h LEFT JOIN jes_user u ON u" +
                ".USER_ID = h.USER_ID WHERE 1=1   ${condition} ");
        // Each bound is tested separately. With both dates, the BETWEEN is emitted and the >= and
        // <= predicates follow it. With only START_DATE, just "h.DATA_DATE >= #{START_DATE}"
        // applies.
        if (StringUtil.isNotBlank(startDate) && StringUtil.isNotBlank(endDate)) {
            sb.append(" AND h.DATA_DATE BETWEEN #{START_DATE,jdbcType=VARCHAR} AND #{END_DATE,jdbcType=VARCHAR}  ");
        }
        if (StringUtil.isNotBlank(startDate)) {
            sb.append(" AND h.DATA_DATE >= #{START_DATE,jdbcType=VARCHAR}  ");
        }
        if (StringUtil.isNotBlank(endDate)) {
            sb.append(" AND h.DATA_DATE <= #{END_DATE,jdbcType=VARCHAR}  ");
        }
        // userName is a substring match on either USER_ID or USER_CNAME. CONCAT is nested because
        // the two-argument form is the portable one, for example on Oracle. Since jes_user is
        // left-joined, history rows with no matching user drop out once this filter is active.
        if (StringUtil.isNotBlank(userName)) {
            sb.append(" AND  ( u.USER_ID  LIKE  CONCAT('%', CONCAT(#{userName,jdbcType=VARCHAR}, '%'))  OR  u.USER_CNAME  LIKE " +
                    "CONCAT('%', CONCAT(#{userName,jdbcType=VARCHAR}, '%')) )  ");
        }
        // Groups by bank, report, row and column, with the newest MODIFY_TIME first within each
        // cell.
        sb.append("order by h.BANK_ID, h.REPORT_ID, h.ROW_ID, h.COL_ID, h.MODIFY_TIME desc");
        return JdbcUtil.makeSqlCondition(map, sb.toString());
    }

    /**
     * 获取报表修改历史记忆 条数
     *
     * @param map
     * @return
     */
    public String getDataHistoryCount(Map<String, String> map) {
        // Count partner of getDataHistory. Its filter blocks mirror the list's, so the paging
        // total and the listed rows agree only while both stay identical.
        String startDate = map.get("START_DATE");
        String endDate = map.get("END_DATE");
        String userName = map.get("userName");
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT count(1) FROM beehive_data_history h LEFT JOIN jes_user u ON u" +
                ".USER_ID = h.USER_ID WHERE 1=1 ${condition}");
        if (StringUtil.isNotBlank(startDate) && StringUtil.isNotBlank(endDate)) {
            sb.append(" AND h.DATA_DATE BETWEEN #{START_DATE,jdbcType=VARCHAR} AND #{END_DATE,jdbcType=VARCHAR}  ");
        }
        if (StringUtil.isNotBlank(startDate)) {
            sb.append(" AND h.DATA_DATE >= #{START_DATE,jdbcType=VARCHAR}  ");
        }
        if (StringUtil.isNotBlank(endDate)) {
            sb.append(" AND h.DATA_DATE <= #{END_DATE,jdbcType=VARCHAR}  ");
        }
        if (StringUtil.isNotBlank(userName)) {
            sb.append(" AND  ( u.USER_ID  LIKE  CONCAT('%', CONCAT(#{userName,jdbcType=VARCHAR}, '%'))  OR  u.USER_CNAME  LIKE " +
                    "CONCAT('%', CONCAT(#{userName,jdbcType=VARCHAR}, '%')) )  ");
        }
        return JdbcUtil.makeSqlCondition(map, sb.toString());
    }

    /**
     * 错误单元格同步关注指标,数据总数
     *
     * @param map 参数key
     * @return
     */
    public String getDataSyncConfigCount(Map<String, String> map) {
        // The grid is every row crossed with every column of each caliber valid on dataDate, with
        // any beehive_cell row left-joined. attention "Y" turns the attention join into an inner
        // join, keeping only cells with a system-wide attention row (att.USER_ID is null);
        // otherwise every cell is counted. Cells with IN_REPORT other than 'Y' are dropped, and
        // cells with no beehive_cell row are kept.
        String dataDate = map.get("dataDate");
        String attention = map.get("attention"); // Y 代表只查询已关注的数据,否则查询所有数据
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(1) ").append("FROM beehive_report report ").append("JOIN " +
                "beehive_caliber caliber ON report.REPORT_ID " +
                "= caliber.REPORT_ID AND #{dataDate,jdbcType=VARCHAR} BETWEEN START_DATE AND " +
                "END_DATE ").append("JOIN beehive_row r ON caliber.CALIBER_ID = r.CALIBER_ID " +
                "").append("JOIN beehive_column col ON caliber.CALIBER_ID = col.CALIBER_ID ").append("LEFT JOIN beehive_cell cell " +
                " ON caliber.CALIBER_ID=cell.CALIBER_ID AND  r.ROW_ID=cell.ROW_ID  AND col.COL_ID=cell.COL_ID  ").append("Y".equals(attention) ? "" : "LEFT ").append("JOIN beehive_cell_attention att ON report.REPORT_ID " +
                "= att.REPORT_ID AND r.ROW_ID = att.ROW_ID " +
                "AND caliber.CALIBER_ID=att.CALIBER_ID " +
                "AND col.COL_ID = att.COL_ID AND att.USER_ID is null").append(" WHERE 1=1 and (cell.IN_REPORT='Y' or  cell.IN_REPORT is null )" +
                "  ${condition}").append(getIndexCondtion(map));
        // getIndexCondtion is appended after ${condition} and refers to the aliases r and col,
        // which this query defines.
        return JdbcUtil.makeSqlCondition(map, sql.toString());
    }

    /**
     * 错误单元格同步关注指标列表
     * map 包括：ssid, bankId, dataDate, attention, INDEX_NAME
     *
     * @param map
     * @return
     */

    public String getDataSyncConfigList(Map<String, String> map) {
        // List partner of getDataSyncConfigCount, with the same joins and filters. ATTENTION is
        // 'Y' exactly when a system-wide attention row matched. bankId and dataDate are echoed
        // back as the BANK_ID and DATA_DATE columns, and in this text bankId appears only there.
        String bankId = map.get("bankId");
        String dataDate = map.get("dataDate");
        String attention = map.get("attention");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT report.REPORT_ID, report.REPORT_NAME, r.ROW_ID, r.ROW_NAME, col.COL_ID, col" +
                ".COL_NAME,caliber.CALIBER_ID, ")
                .append("CASE WHEN att.REPORT_ID IS NULL THEN 'N' ELSE 'Y' END AS ATTENTION, #{bankId,jdbcType=VARCHAR}").append(" AS BANK_ID, #{dataDate,jdbcType=VARCHAR}").append
                        (" AS DATA_DATE ").append("FROM beehive_report report ").append("JOIN " +
                        "beehive_caliber caliber ON report.REPORT_ID " +
                        "= caliber.REPORT_ID AND #{dataDate,jdbcType=VARCHAR} BETWEEN START_DATE AND " +
                        "END_DATE ").append("JOIN beehive_row r ON caliber.CALIBER_ID = r.CALIBER_ID ").append("JOIN beehive_column col ON caliber.CALIBER_ID = col.CALIBER_ID ")
                .append("LEFT JOIN beehive_cell cell " +
                        " ON caliber.CALIBER_ID=cell.CALIBER_ID AND  r.ROW_ID=cell.ROW_ID  AND col.COL_ID=cell" +
                        ".COL_ID  ").append("Y".equals(attention) ? "" : "LEFT ").append("JOIN beehive_cell_attention att ON report.REPORT_ID " +
                        "= att.REPORT_ID  AND caliber.CALIBER_ID=att.CALIBER_ID  AND r.ROW_ID = att.ROW_ID " +
                        "AND col.COL_ID = att.COL_ID AND att.USER_ID is null ").append("  WHERE 1=1  and (cell" +
                        ".IN_REPORT='Y' or  cell.IN_REPORT is null )" +
                        "  ${condition}")
                .append(getIndexCondtion(map));
        // The order of steps matters: the attention join type, then ${condition}, then the index
        // filter, so the index predicates follow whatever the condition expands to.
        return JdbcUtil.makeSqlCondition(map, sql.toString());
    }

    /**
     * 查询用户所有同步关注指标总数
     *
     * @param map 参数key
     * @return
     */
    public String getDataSyncCount(Map<String, String> map) {
        // Starts from attention rows and left-joins the report, the caliber valid on dataDate, the
        // row and the column. The NOT EXISTS drops a system-wide row (USER_ID null) when userId
        // has its own row for the same report, row and column. Rows with a non-null USER_ID always
        // pass, because the subquery's a.USER_ID is null test fails. The WHERE test on
        // caliber.CALIBER_ID drops rows with no caliber valid on dataDate, so that left join acts
        // as an inner one.
        String dataDate = map.get("dataDate");
        String userId = map.get("userId");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(1) ").append("FROM beehive_cell_attention    a    ")
                .append("left join beehive_report  report  ON a.REPORT_ID=report.REPORT_ID  ")
                .append("left join beehive_caliber caliber ON report.REPORT_ID = caliber.REPORT_ID AND #{dataDate,jdbcType=VARCHAR} BETWEEN START_DATE AND END_DATE   AND " +
                        "caliber.CALIBER_ID=a.CALIBER_ID  ")
                .append("left join beehive_row r ON caliber.CALIBER_ID = r.CALIBER_ID  AND  a.ROW_ID=r" +
                        ".ROW_ID ").append("left join beehive_column col ON caliber.CALIBER_ID = col.CALIBER_ID  AND a" +
                        ".COL_ID=col.COL_ID ").append("where ")
                .append("not exists(SELECT * FROM beehive_cell_attention  b where  a" +
                        ".REPORT_ID=b.REPORT_ID  and a.ROW_ID=b.ROW_ID" +
                        " and a.COL_ID=b.COL_ID and b.USER_ID =#{userId,jdbcType=VARCHAR}").append(" and  a" +
                        ".USER_ID is null  )  AND caliber.CALIBER_ID=a.CALIBER_ID  ").append("   ${condition}").append(getIndexCondtion(map));
        return JdbcUtil.makeSqlCondition(map, sql.toString());
    }

    /**
     * 查询用户所有同步关注指标
     *
     * @param map 参数key
     * @return
     */
    public String getDataSyncList(Map<String, String> map) {
        // ATTENTION is 'N' for a system-wide row and 'Y' for a user-specific one. For example, if
        // a cell has both a system row and a row for userId, the system row is suppressed and the
        // cell is listed once as 'Y'.
        String userId = map.get("userId");
        String bankId = map.get("bankId");
        String dataDate = map.get("dataDate");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.REPORT_ID, report.REPORT_NAME, r.ROW_ID, a.CALIBER_ID ,r.ROW_NAME, col.COL_ID, col" +
                ".COL_NAME, ")
                .append("CASE WHEN a.USER_ID IS NULL THEN 'N' ELSE 'Y' END  AS ATTENTION, #{bankId,jdbcType=VARCHAR}").
                        append(" AS BANK_ID, #{dataDate,jdbcType=VARCHAR}").append(" AS DATA_DATE ")
                .append("FROM beehive_cell_attention    a    ")
                .append("left join beehive_report  report  ON a.REPORT_ID=report.REPORT_ID  ")
                .append("left join beehive_caliber caliber ON report.REPORT_ID = caliber.REPORT_ID " +
                        "AND #{dataDate,jdbcType=VARCHAR} BETWEEN START_DATE AND END_DATE  AND " +
                        "caliber.CALIBER_ID=a.CALIBER_ID  ")
                .append("left join beehive_row r ON caliber.CALIBER_ID = r.CALIBER_ID  AND  a.ROW_ID=r" +
                        ".ROW_ID ").append("left join beehive_column col ON caliber.CALIBER_ID = col.CALIBER_ID  AND a" +
                        ".COL_ID=col.COL_ID ").append("where  ")
                .append("not exists(SELECT * FROM beehive_cell_attention  b where  a" +
                        ".REPORT_ID=b.REPORT_ID and a.ROW_ID=b" +
                        ".ROW_ID and a.COL_ID=b.COL_ID and b.USER_ID =#{userId,jdbcType=VARCHAR}")
                .append(" and  a.USER_ID is null  )   AND caliber.CALIBER_ID=a.CALIBER_ID " +
                        "   ")
                .append("   ${condition} ").append(getIndexCondtion(map));
        return JdbcUtil.makeSqlCondition(map, sql.toString());
    }

    /**
     * 删除关注指标
     *
     * @param data
     * @return
     */
    public String deleteCellAttention(SyncCell data) {
        // Deletes one attention row for a cell within a caliber. An empty userId targets the
        // shared row whose USER_ID is null; otherwise only that user's row goes, and the shared
        // one stays.
        StringBuffer sql = new StringBuffer("delete from beehive_cell_attention");
        sql.append(" where REPORT_ID=#{reportId,jdbcType=VARCHAR}");
        sql.append(" and ROW_ID=#{rowId,jdbcType=VARCHAR}");
        sql.append(" and COL_ID=#{colId,jdbcType=VARCHAR}");
        sql.append(" and CALIBER_ID=#{caliberId,jdbcType=VARCHAR}");
        if (StringUtil.isEmpty(data.getUserId())) {
            sql.append("  and USER_ID is null  ");
        } else {
            sql.append("  and USER_ID= #{userId,jdbcType=VARCHAR}");
        }
        return sql.toString();
    }

    /**
     * 查询“审批流程”列表
     *
     * @param map
     * @return
     */
    public String queryAuditFlowInfos(Map<String, String> map) {
        // Pairs each instance report with each bank of the same instance in beehive_ti_banks. It
        // keeps only active reports (USING_FLAG 'Y') that have a caliber, own or of their
        // BASE_REPORT, covering the data date. Report status and the template's review settings
        // are left-joined, so missing ones show as null.
        String sql = "SELECT i.TASK_TEMPLATE_ID,i.DATA_DATE,i.REPORT_ID,r.REPORT_NAME,b" +
                ".BANK_ID,s.INPUT_STATUS,b.INPUT_OWNER,b.REVIEW_OWNER,b.AUDIT_SELF_OWNER,b" +
                ".AUDIT_SUP_OWNER," +
                "p.NEED_REVIEW,p.NEED_AUDIT_SELF,p.NEED_AUDIT_SUP " +
                "FROM beehive_ti_reports i " +
                "INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b" +
                ".task_template_id and i.data_date=b.data_date " +
                "INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND " +
                "USING_FLAG='Y' " +
                "INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r" +
                ".BASE_REPORT) AND c.start_date<=i" +
                ".data_date AND c.end_date >=i.data_date " +
                "left JOIN beehive_report_status s ON s.report_id=i.report_id AND s.bank_id=b" +
                ".bank_id AND s.ss_id=i.ss_id " +
                "AND s.task_template_id=i.task_template_id AND s.data_date=i.data_date " +
                "left join beehive_task_template p on p.ss_id=i.ss_id and p.task_template_id=i" +
                ".task_template_id " +
                "WHERE 1=1 ${condition} ";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /**
     * 查询审批流程记录数
     *
     * @param map
     * @return
     */
    public String queryAuditFlowInfoCount(Map<String, String> map) {
        // Count partner with the same inner joins. It omits the status and template left joins, so
        // the aliases s and p exist only in the list query.
        String sql = "SELECT count(1) " +
                "FROM beehive_ti_reports i " +
                "INNER JOIN beehive_ti_banks b ON i.ss_id=b.ss_id and i.task_template_id=b" +
                ".task_template_id and i.data_date=b.data_date " +
                "INNER JOIN beehive_report r ON r.report_id=i.report_id AND r.ss_id=i.ss_id AND " +
                "USING_FLAG='Y' " +
                "INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r" +
                ".BASE_REPORT) AND c.start_date<=i" +
                ".data_date AND c.end_date >=i.data_date " +
                "WHERE 1=1 ${condition} ";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    // 统计级别对应的分组字段和名称字段
    private Map<String, Map<String, String>> CELL_COUNT_MAP = new EasyMap()
            .putValue("sys", new EasyMap()
                    .putValue("key", "SS_ID")
                    .putValue("name", "SS_NAME")
            )
            .putValue("report", new EasyMap()
                    .putValue("key", "REPORT_ID")
                    .putValue("name", "REPORT_ID")
            );

    /**
     * 统计申报单元格数
     *
     * @param map
     * @return
     */
    public String getCellCount(Map<String, String> map) {
        // Produces "SELECT [ID, NAME,] COUNT(*) AS CT FROM (distinct cells) t [GROUP BY ...]",
        // where the grouping columns come from CELL_COUNT_MAP according to level.
        StringBuilder sb = new StringBuilder("SELECT ");
        String groupBy = "";
        // level=sys 按业务子系统统计, level=report 按报表统计
        String level = map.get("level");
        // 业务子系统id
        String ssId = map.get("ssId");
        String freq = map.get("freq");
        String dataDate = map.get("dataDate");
        // A blank level adds no ID or NAME columns and no GROUP BY, giving one total row. A level
        // other than "sys" or "report" finds no map entry and fails with NullPointerException on
        // keyMap. For example, level "sys" yields "SELECT SS_ID AS ID, SS_NAME AS NAME, COUNT(*)
        // AS CT ... GROUP BY SS_ID,SS_NAME".
        if (StringUtil.isNotBlank(level)) {
            Map<String, String> keyMap = CELL_COUNT_MAP.get(level);
            // report/sys
            String key = keyMap.get("key");
            String name = keyMap.get("name");
            sb.append(key).append(" AS ID, ");
            sb.append(name).append(" AS NAME, ");
            groupBy = "GROUP BY " + key + "," + name;
            // For "report" the map gives REPORT_ID as both key and name, so REPORT_NAME is added
            // as CNAME. The GROUP BY then reads REPORT_ID,REPORT_ID,REPORT_NAME, so the outer
            // select can name REPORT_NAME.
            if ("report".equals(level)) {
                sb.append("REPORT_NAME AS CNAME, ");
                groupBy += ",REPORT_NAME";
            }
        }
        // The inner DISTINCT gives one row per subsystem, report, row and column of calibers valid
        // on dataDate, that is one row per declared cell. COUNT(*) over it therefore counts cells.
        sb.append("COUNT(*) AS CT FROM( ")
                .append("SELECT DISTINCT br.SS_ID, s.SS_NAME, br.REPORT_ID, br.REPORT_NAME, r.ROW_ID, c.COL_ID FROM beehive_report br ")
                .append("JOIN jes_sub_system s ON s.SS_ID = br.SS_ID ");
        // The ssId filter goes into the subsystem join's ON clause. On an inner join that filters
        // as a WHERE would.
        if (StringUtil.isNotBlank(ssId)) {
            sb.append("AND s.SS_ID=#{ssId,jdbcType=VARCHAR} ");
        }
        // Only cells explicitly marked IN_REPORT 'N' are excluded; cells with no beehive_cell row
        // still count. Only system reports (SYSTEM_FLAG 'Y') are included.
        sb.append("JOIN beehive_caliber cb ON cb.REPORT_ID = br.REPORT_ID AND #{dataDate,jdbcType=VARCHAR}")
                .append(" BETWEEN START_DATE AND END_DATE ")
                .append("JOIN beehive_row r ON r.CALIBER_ID = cb.CALIBER_ID ")
                .append("JOIN beehive_column c ON c.CALIBER_ID = cb.CALIBER_ID ")
                .append("WHERE NOT EXISTS( ")
                .append("SELECT 1 FROM beehive_cell bc WHERE bc.CALIBER_ID = cb.CALIBER_ID AND bc.ROW_ID = r.ROW_ID AND bc.COL_ID = c.COL_ID AND bc.IN_REPORT = 'N') ")
                .append("AND br.SYSTEM_FLAG='Y'");
        if (StringUtil.isNotBlank(freq)) {
            // cfFrence 频度匹配所有 RH 开头的频度
            if (FrequenceType.cfFrence.getValueString().equals(freq)) {
                sb.append("AND br.REPORT_FREQENCE LIKE 'RH%' ");
            } else {
                // The pattern matches frequencies ending in freq. For example, "M" matches both
                // "M" and "RHM".
                sb.append("AND br.REPORT_FREQENCE LIKE CONCAT('%', #{freq,jdbcType=VARCHAR}) ");
            }
        }
        // 排除业务子系统 HGYJ
        sb.append("AND br.SS_ID<>'HGYJ') t ").append(groupBy);
        return sb.toString();
    }

    /**
     * Same shape as getCellCount, but the inner set is the distinct formula cells of the selected
     * CALC_TYPE values in calibers valid on dataDate. No CNAME column is produced for "report".
     */
    public String getFormulaCellCount(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("SELECT ");
        String groupBy = "";
        // level=sys 按业务子系统统计, level=report 按报表统计
        String level = map.get("level");
        // 业务子系统id
        String ssId = map.get("ssId");
        String freq = map.get("freq");
        String dataDate = map.get("dataDate");
        String filterModify = map.get("filterModify");
        String formulaType = map.get("formulaType");
        if (StringUtil.isNotBlank(level)) {
            Map<String, String> keyMap = CELL_COUNT_MAP.get(level);
            // report/sys
            String key = keyMap.get("key");
            String name = keyMap.get("name");
            sb.append(key).append(" AS ID, ").append(name).append(" AS NAME, ");
            // For "report", key and name are both REPORT_ID, so the GROUP BY names it once. For
            // "sys" it reads SS_ID,SS_NAME.
            if (key.equals(name)) {
                groupBy = "GROUP BY " + key;
            } else {
                groupBy = "GROUP BY " + key + "," + name;
            }
        }
        sb.append("COUNT(*) AS CT FROM( ")
                .append("SELECT DISTINCT br.SS_ID, s.SS_NAME, br.REPORT_ID, br.REPORT_NAME, f.ROW_ID, f.COL_ID FROM beehive_report br ")
                .append("JOIN jes_sub_system s ON s.SS_ID = br.SS_ID ");
        if (StringUtil.isNotBlank(ssId)) {
            sb.append("AND s.SS_ID=#{ssId,jdbcType=VARCHAR} ");
        }
        sb.append("JOIN beehive_caliber cb ON cb.REPORT_ID = br.REPORT_ID AND #{dataDate,jdbcType=VARCHAR}")
                .append(" BETWEEN START_DATE AND END_DATE ")
                .append("JOIN beehive_formula f ON cb.CALIBER_ID = f.CALIBER_ID AND  ");
        // init: 初始化公式及复核时重算公式; calc: 计算公式; 默认: 全部公式
        if ("init".equals(formulaType)) {
            sb.append("(CALC_TYPE = 'init' OR CALC_TYPE = 'calc_reports') ");
        } else if ("calc".equals(formulaType)) {
            sb.append("CALC_TYPE = 'calc' ");
        } else {
            sb.append("(CALC_TYPE = 'calc' OR CALC_TYPE = 'calc_reports' OR CALC_TYPE = 'init') ");
        }
        // 排除不申报的单元格
        sb.append("WHERE NOT EXISTS( ")
                .append("SELECT 1 FROM beehive_cell bc WHERE bc.CALIBER_ID = cb.CALIBER_ID AND bc.ROW_ID = f.ROW_ID AND bc.COL_ID = f.COL_ID AND bc.IN_REPORT = 'N') ")
                .append("AND br.SYSTEM_FLAG='Y' ");
        // Any non-blank filterModify removes cells that have a beehive_data_history entry for the
        // same report, row and column on dataDate. What remains are formula cells with no recorded
        // edit that day.
        if (StringUtil.isNotBlank(filterModify)) {
            sb.append("AND NOT EXISTS( ")
                    .append("SELECT 1 FROM beehive_data_history h WHERE h.REPORT_ID = br.REPORT_ID AND h.ROW_ID = f.ROW_ID AND h.COL_ID = f.COL_ID AND h.DATA_DATE = #{dataDate,jdbcType=VARCHAR}").append(") ");
        }
        if (StringUtil.isNotBlank(freq)) {
            // cfFrence 频度匹配所有 RH 开头的频度
            if (FrequenceType.cfFrence.getValueString().equals(freq)) {
                sb.append("AND br.REPORT_FREQENCE LIKE 'RH%' ");
            } else {
                // As in getCellCount, a suffix match: freq "M" also matches "RHM".
                sb.append("AND br.REPORT_FREQENCE LIKE CONCAT('%', #{freq,jdbcType=VARCHAR}) ");
            }
        }
        // 排除业务子系统 HGYJ
        sb.append("AND br.SS_ID<>'HGYJ') t ").append(groupBy);
        return sb.toString();
    }

    /**
     * Counts distinct cells that have a modify or excelImport history entry on dataDate. Each cell
     * must belong to a system report outside HGYJ whose caliber valid on dataDate has at least one
     * init or calc_reports formula. The formula join is on the caliber only, so several such
     * formulas multiply rows, but DISTINCT still leaves each edited cell once.
     */
    public String getModifyCellCount(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("SELECT ");
        String groupBy = "";
        // level=sys 按业务子系统统计, level=report 按报表统计
        String level = map.get("level");
        // 业务子系统id
        String ssId = map.get("ssId");
        String freq = map.get("freq");
        String dataDate = map.get("dataDate");
        if (StringUtil.isNotBlank(level)) {
            Map<String, String> keyMap = CELL_COUNT_MAP.get(level);
            // report/sys
            String key = keyMap.get("key");
            String name = keyMap.get("name");
            sb.append(key).append(" AS ID, ").append(name).append(" AS NAME, ");
            // As in getFormulaCellCount, identical key and name columns are grouped once.
            if (key.equals(name)) {
                groupBy = "GROUP BY " + key;
            } else {
                groupBy = "GROUP BY " + key + "," + name;
            }
        }
        sb.append("COUNT(*) AS CT FROM( ")
                .append("SELECT DISTINCT h.REPORT_ID, h.ROW_ID, h. COL_ID, r.SS_ID, r.REPORT_NAME, s.SS_NAME FROM beehive_data_history h ")
                .append("JOIN beehive_report r ON r.REPORT_ID = h.REPORT_ID AND r.SS_ID<>'HGYJ' AND r.SYSTEM_FLAG='Y' ")
                .append("JOIN beehive_caliber cb ON cb.REPORT_ID = r.REPORT_ID AND #{dataDate,jdbcType=VARCHAR}")
                .append(" BETWEEN START_DATE AND END_DATE ");
        // The freq predicate is appended to the caliber join's ON clause, before the formula join.
        // Being an inner join, it filters like a WHERE would.
        if (StringUtil.isNotBlank(freq)) {
            // cfFrence 频度匹配所有 RH 开头的频度
            if (FrequenceType.cfFrence.getValueString().equals(freq)) {
                sb.append("AND r.REPORT_FREQENCE LIKE 'RH%' ");
            } else {
                sb.append("AND r.REPORT_FREQENCE LIKE CONCAT('%', #{freq,jdbcType=VARCHAR}) ");
            }
        }
        // 查询计算公式单元格
        sb.append("JOIN beehive_formula f ON cb.CALIBER_ID = f.CALIBER_ID AND (CALC_TYPE = 'init' OR CALC_TYPE = 'calc_reports') ")
                .append("JOIN jes_sub_system s ON s.SS_ID = r.SS_ID ");
        if (StringUtil.isNotBlank(ssId)) {
            sb.append("AND s.SS_ID=#{ssId,jdbcType=VARCHAR} ");
        }
        // The WHERE clause comes after all joins and carries only the history type and date tests.
        sb.append("WHERE h.MODIFY_TYPE in ('modify', 'excelImport') and h.DATA_DATE = #{dataDate,jdbcType=VARCHAR}").append(" ")
                .append(") t ").append(groupBy);
        return sb.toString();
    }

    /**
     * 查询ZB表中数据所有数据
     *
     * @param conditionMap
     * @return
     */
    public String selectZbDataByTableName(Map<String, String> conditionMap) {
        // tableName is placed into the FROM clause as given, so it must be a plain table name.
        // bankId binds to OBJECT_ID. The index id binds from a "zb" map entry that this method
        // does not read itself.
        String tableName = conditionMap.get("tableName");
        String dataDate = conditionMap.get("dataDate");
        String bankId = conditionMap.get("bankId");
        StringBuilder sb = new StringBuilder(" SELECT OBJECT_ID, DATA_DATE, INDEX_ID,  V0, V1, V2, V3, V4," +
                " V5, V6, V7, V8, V9 FROM  ");
        sb.append("  " + tableName);
        sb.append(" WHERE  DATA_DATE =#{dataDate,jdbcType=VARCHAR}").append(" AND OBJECT_ID=#{bankId,jdbcType=VARCHAR}").append
                ("  AND INDEX_ID=#{zb,jdbcType=VARCHAR}");
        return sb.toString();
    }

    /**
     * 按模版权限查询当前用户未完成任务下的报表及其状态
     *
     * @param conditionMap
     * @return
     */
    public String selectMyReportsByInputStatus(Map<String, String> conditionMap) {
        // Lists reports of the user's unfinished task instances. The user needs a TASK_TPL
        // authority row for the template, the bank must be among the instance's banks, and the
        // report must be active with a caliber for the data date. Report status is left-joined
        // where BANK_ID or BANK_STEP equals bankId.
        String userId = conditionMap.get("userId");
        String bankId = conditionMap.get("bankId");
        String isNull = conditionMap.get("isNull"); //设置为作空状态的报表
        String ssId = conditionMap.get("ssId");
        StringBuilder sb = new StringBuilder();
        sb.append("select  DISTINCT  i.SS_ID,   i.TASK_TEMPLATE_ID,   i.DATA_DATE,   i" +
                        ".REPORT_ID,  r" +
                        ".REPORT_NAME,  r.LENGTH_FLAG,   r.CAN_FORCE_SUBMIT,   r" +
                        ".NEED_TOTAL_VERIFY,  r.COUNT_DEPT,   r.STATUS1 AS DEPT_ID,  c.CALIBER_ID,  "
                        + " s.BANK_ID,  s.BANK_STEP,     s.INPUT_STATUS,   s.FORCE_SUBMIT,  s.FORCE_DESC,   "
                        + "s.VERIFY_STATUS,  s.TOTAL_VERIFT_STATUS,   s.WARNING_STATUS,  s.WARNING_DESC,   "
                        + "s.SUBMIT_USER,    s.SUBMIT_TIME,   s.REVIEW_USER,   s.REVIEW_TIME,  "
                        + "s.AUDIT_SELF_USER,  s.AUDIT_SELF_TIME,  s.AUDIT_SUP_USER,  "
                        + "  s.AUDIT_SUP_TIME,   s.STATUS1,   s.STATUS2,    s.DEPT1,   s.DEPT2,   s.DEPT3,   "
                        + "s.DEPT4,    s.DEPT5,    s.DEPT6,   s.DEPT7,   s.DEPT8,   s.DEPT9,   "
                        + "s.LAST_WF_OPER, s.BACK_OUT_TIMES, s.SAVE_LOCK , t2.SYS_AUD_DEADLINE , "
                        + "t2.SYS_REP_DEADLINE,t5.INNER_LAST_DATE ")
                .append(" from beehive_ti_reports i  ")
                .append("INNER JOIN   jes_res_authority t1  on   i.SS_ID = t1.SS_ID " +
                        " AND i.TASK_TEMPLATE_ID = t1.RES_IMP_ID  AND t1.RES_ID = 'TASK_TPL'  ")
                .append("INNER JOIN  beehive_task_instance  t2  ON i.SS_ID = t2.SS_ID  AND i" +
                        ".TASK_TEMPLATE_ID = t2.TASK_TEMPLATE_ID   and  i.DATA_DATE=t2.DATA_DATE ")
                .append("LEFT JOIN  beehive_report_status s  ON  s.report_id=i.report_id  AND s" +
                        ".ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s" +
                        ".data_date=i.data_date AND ( s.BANK_ID =#{bankId,jdbcType=VARCHAR}")
                .append("  or  s.BANK_STEP= #{bankId,jdbcType=VARCHAR} )")
                .append("INNER JOIN  beehive_ti_banks t5  ON  i.SS_ID = t5" +
                        ".SS_ID  AND i.TASK_TEMPLATE_ID = t5.TASK_TEMPLATE_ID  AND i" +
                        ".DATA_DATE = t5.DATA_DATE   AND  t5.BANK_ID=#{bankId,jdbcType=VARCHAR}")
                .append(" ")
                .append("INNER JOIN  beehive_report r ON  r.report_id=i.report_id AND r" +
                        ".ss_id=i.ss_id AND USING_FLAG='Y' ")
                .append("INNER JOIN   beehive_caliber c ON  ( " +
                        " c.report_id=i.report_id OR  c.report_id=r.BASE_REPORT)" +
                        " AND c.start_date<=i.data_date AND c.end_date >=i.data_date ")
                .append("where   i.ss_id=#{ssId,jdbcType=VARCHAR}").append("  ")
                // 权限表中有数据
                .append("  AND  t1.USER_ID=#{userId,jdbcType=VARCHAR}").append("  ")
                .append(" AND ( t2.TASK_STATUS IS NULL  OR  t2.TASK_STATUS != 'FINISH')  ")
                .append(" AND ( 1=1 ${condition}  ");
        // The condition is wrapped as "( 1=1 <condition> OR s.INPUT_STATUS is null )". Since AND
        // binds tighter than OR, with isNull set a report passes if it meets the condition or has
        // no status. For example, condition "AND s.INPUT_STATUS='INPUT'" keeps INPUT reports plus
        // those with no status row.
        if (StringUtil.isNotEmpty(isNull)) {  //设置为作空状态的报表
            sb.append(" OR s.INPUT_STATUS is null  ");
        }
        sb.append(") ORDER BY i.DATA_DATE, i.REPORT_ID");
        return JdbcUtil.makeSqlCondition(conditionMap, sb.toString());
    }

    /**
     * 按模版权限查询当前用户未完成任务下的报表数
     *
     * @param conditionMap
     * @return
     */
    public String selectMyEndReportsByInputStatusCount(Map<String, String> conditionMap) {
        // Count partner with the same joins, filters and isNull block. Any change to
        // selectMyReportsByInputStatus has to be repeated here to keep the totals aligned.
        String userId = conditionMap.get("userId");
        String bankId = conditionMap.get("bankId");
        String isNull = conditionMap.get("isNull"); //设置为作空状态的报表
        String ssId = conditionMap.get("ssId");
        StringBuilder sb = new StringBuilder();
        sb.append("select  count(*)  ")
                .append("   from beehive_ti_reports i  ")
                .append("INNER JOIN   jes_res_authority t1  on   i.SS_ID = t1.SS_ID " +
                        " AND i.TASK_TEMPLATE_ID = t1.RES_IMP_ID  AND t1.RES_ID = 'TASK_TPL'  ")
                .append("INNER JOIN  beehive_task_instance  t2  ON i.SS_ID = t2.SS_ID  AND i" +
                        ".TASK_TEMPLATE_ID = t2.TASK_TEMPLATE_ID   and  i.DATA_DATE=t2.DATA_DATE ")
                .append("LEFT JOIN  beehive_report_status s  ON  s.report_id=i.report_id  AND s" +
                        ".ss_id=i.ss_id AND s.task_template_id=i.task_template_id AND s" +
                        ".data_date=i.data_date AND (s.BANK_ID =#{bankId,jdbcType=VARCHAR}")
                .append("  or  s.BANK_STEP= #{bankId,jdbcType=VARCHAR} )")
                .append("INNER JOIN  beehive_ti_banks t5  ON  i.SS_ID = t5.SS_ID " +
                        " AND i.TASK_TEMPLATE_ID = t5.TASK_TEMPLATE_ID  AND i.DATA_DATE = t5.DATA_DATE " +
                        "  AND  t5.BANK_ID=#{bankId,jdbcType=VARCHAR}")
                .append(" ")
                .append("INNER JOIN  beehive_report r ON  r.report_id=i.report_id AND r" +
                        ".ss_id=i.ss_id AND USING_FLAG='Y' ")
                .append("INNER JOIN   beehive_caliber c ON  ( " +
                        " c.report_id=i.report_id OR  c.report_id=r.BASE_REPORT)" +
                        " AND c.start_date<=i.data_date AND c.end_date >=i.data_date ")
                .append("where   i.ss_id=#{ssId,jdbcType=VARCHAR}").append("  ")
                // 权限表中有数据
                .append("  AND  t1.USER_ID=#{userId,jdbcType=VARCHAR}").append("  ")
                .append(" AND ( t2.TASK_STATUS IS NULL  OR  t2.TASK_STATUS != 'FINISH')  ")
                .append(" AND ( 1=1 ${condition}  ");
        if (StringUtil.isNotEmpty(isNull)) {  //设置为作空状态的报表
            sb.append(" OR s.INPUT_STATUS is null  ");
        }
        sb.append(") ORDER BY i.DATA_DATE, i.REPORT_ID");
        return JdbcUtil.makeSqlCondition(conditionMap, sb.toString());
    }


    //历史批量实例列表
    public String getBatchList(Map<String, String> map) {

        // The CASE turns TASK_STATUS into a display label. INPUT and FINISH share one label, INIT
        // has its own, null or empty get a third, and anything else gets ''. The left join on the
        // instance for dataDate keeps templates with no instance that day, and those fall into the
        // null-status label.
        String sql = "SELECT tt.TASK_TEMPLATE_ID,tt.TASK_TEMPLATE_NAME,tt.TASK_FREQUENCE,t.TASK_STATUS " +
                ",t.DATA_DATE,CASE WHEN t.TASK_STATUS = 'INPUT' OR t.TASK_STATUS = 'FINISH' THEN '已跑完' WHEN t" +
                ".TASK_STATUS='INIT' THEN '正在跑...' WHEN t.TASK_STATUS is null OR t.TASK_STATUS='' THEN '未跑' ELSE '' " +
                "END BATCH_STATUS FROM beehive_task_template  tt " +
                "left join beehive_task_instance  t on tt.TASK_TEMPLATE_ID = t.TASK_TEMPLATE_ID" +
                " AND tt.SS_ID = t.SS_ID AND t.Data_date =#{dataDate,jdbcType=VARCHAR}   WHERE (1=1) ${condition}";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    //根据ss_id查询报表
    public String getReportListBySsId(Map<String, String> map) {

        // Plain report listing whose filters all come through ${condition}.
        String sql = "SELECT REPORT_ID, REPORT_NAME, SS_ID, REPORT_FREQENCE FROM  beehive_report where (1=1)" +
                " ${condition}";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /**
     * Used by the four cell-attention builders. The fragment refers to the aliases r (row) and col
     * (column), so any query appending it must define both. A missing or empty INDEX_NAME yields
     * "". Otherwise it adds a substring match on row id, row name, column name or column id.
     */
    private String getIndexCondtion(Map<String, String> map) {
        String indexCondition = "";
        // 行或列指标过滤
        if (StringUtil.isNotEmpty(map.get("INDEX_NAME"))) {
            indexCondition = " AND ( r.ROW_ID like CONCAT('%', CONCAT(#{INDEX_NAME,jdbcType=VARCHAR}, '%')) OR r.ROW_NAME like " +
                    "CONCAT('%', CONCAT(#{INDEX_NAME,jdbcType=VARCHAR}, '%')) " +
                    "OR col.COL_NAME like CONCAT('%', CONCAT(#{INDEX_NAME,jdbcType=VARCHAR}, '%')) OR col.COL_ID like " +
                    "CONCAT('%', CONCAT(#{INDEX_NAME,jdbcType=VARCHAR}, '%')))";
        }
        return indexCondition;
    }

    /**
     * @Description: 仅查询辅助信息填报补录标记表数据
     * @Param: [map]
     * @Return: java.lang.String
     */
    public String selectByMemoFlagKey(Map<String, String> map) {
        // Reads beehive_fill_memo_flag. All filters come through ${condition}.
        String sql = "select REPORT_ID,BANK_ID,DATA_DATE,SUB_KEY,FOR_WHAT from beehive_fill_memo_flag where (1=1) ${condition}";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /**
     * 查询模版关联的报表信息
     *
     * @param map
     * @return
     */
    public String getTemplateCheckReport(Map<String, String> map) {
        // CHECKED is '1' when the template already lists the report in beehive_tt_reports and '0'
        // otherwise. Reports with REPORT_BATCH '9' are left out, as are reports named as some
        // report's non-empty BASE_REPORT, measured by FuncJdbcUtil.length.
        String sql = "SELECT r.REPORT_ID,r.REPORT_NAME,r.REPORT_BATCH,r.REPORT_FREQENCE," +
                "CASE WHEN t.REPORT_ID IS NULL THEN '0' ELSE '1' END as CHECKED from beehive_report r LEFT" +
                " JOIN beehive_tt_reports t on t.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR} and t.SS_ID=r.SS_ID " +
                "and t.REPORT_ID = r.REPORT_ID WHERE r.REPORT_BATCH !='9' and r.SS_ID=#{ssId,jdbcType=VARCHAR} and r" +
                ".USING_FLAG=#{usingFlag,jdbcType=VARCHAR}  and r.REPORT_ID not in(select BASE_REPORT from beehive_report " +
                "where " + FuncJdbcUtil.length("BASE_REPORT") + ">0) ORDER BY r.REPORT_ID";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /**
     * 查询实例绑定的报表
     *
     * @param map
     * @return
     */

    public String getInstanceCheckReport(Map<String, String> map) {
        // Same candidate reports as getTemplateCheckReport, but CHECKED reflects
        // beehive_ti_reports for the given template and data date.
        String sql = "SELECT r.REPORT_ID,r.REPORT_NAME,r.REPORT_BATCH,r.REPORT_FREQENCE,CASE WHEN t.REPORT_ID IS NULL" +
                " THEN '0' ELSE '1' END AS CHECKED " +
                "FROM beehive_report r LEFT JOIN beehive_ti_reports t ON t.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR}" +
                " AND t.DATA_DATE=#{dataDate,jdbcType=VARCHAR} AND t" +
                ".SS_ID=r.SS_ID AND t.REPORT_ID = r.REPORT_ID WHERE r.REPORT_BATCH !='9' and r.SS_ID=#{ssId,jdbcType=VARCHAR} AND r" +
                ".USING_FLAG=#{usingFlag,jdbcType=VARCHAR} and r.REPORT_ID not in(select BASE_REPORT from beehive_report where " + FuncJdbcUtil.length("BASE_REPORT") + ">0) ORDER BY r.report_id";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /**
     * 将已录入或未初始化的报表状态重置为未初始化
     *
     * @param map
     * @return
     */

    public String updateReportStatusToUninit(Map<String, String> map) {
        // Only status rows currently INPUT or UNINIT are reset. Both bindIds calls run while the
        // string is being built, so their entries (reportIds0.., insts0..) are in the map before
        // makeSqlCondition receives it.
        String sql = "update beehive_report_status set INPUT_STATUS = 'UNINIT', VERIFY_STATUS = " +
                "'NOTRUN', TOTAL_VERIFT_STATUS = 'NOTRUN', WARNING_STATUS = 'NOTRUN' where SS_ID = #{ssId,jdbcType=VARCHAR}" +
                " and REPORT_ID in (" + bindIds(map, "reportIds") + ") and BANK_ID in (" + bindIds(map, "insts") + ") " +
                " and DATA_DATE =#{dataDate,jdbcType=VARCHAR} and (INPUT_STATUS='INPUT'" +
                " OR INPUT_STATUS='UNINIT')";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    public String deleteReportStatus(Map<String, String> map) {
        // Uses the same id binding as updateReportStatusToUninit. It deletes only rows whose
        // INPUT_STATUS is INPUT or has length 0 according to FuncJdbcUtil.length.
        String sql = "delete from beehive_report_status where  SS_ID = #{ssId,jdbcType=VARCHAR} and" +
                " REPORT_ID in (" + bindIds(map, "reportIds") + ") and BANK_ID in (" + bindIds(map, "insts") + ") " +
                " and DATA_DATE =#{dataDate,jdbcType=VARCHAR} and (INPUT_STATUS='INPUT' OR " + FuncJdbcUtil.length
                ("INPUT_STATUS") + "=0 )";
        return JdbcUtil.makeSqlCondition(map, sql);
    }

    /** Binds each id of a list that its caller joined with "','", and gives their placeholders. */
    private static String bindIds(Map<String, String> map, String key) {
        // Splitting with limit -1 keeps trailing empty pieces. For example, "A','B" under key
        // reportIds adds reportIds0=A and reportIds1=B and returns "#{reportIds0},#{reportIds1}",
        // while "A','" adds a second, empty id. The map must be mutable and hold the key, since a
        // missing key fails at split. The added entries stay in the caller's map.
        String[] ids = map.get(key).split("','", -1);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            map.put(key + i, ids[i]);
            placeholders.append(i == 0 ? "#{" : ",#{").append(key).append(i).append('}');
        }
        return placeholders.toString();
    }

    /**
     * 报表依赖规则列表的总数
     *
     * @return
     */
    public String countQueryBeehiveRely(Map<String, String> map) {
        // The text has no WHERE keyword before ${condition}, and the third argument false is
        // passed on to makeSqlCondition. Column and row are inner-joined here, so rules whose row
        // or column is absent are not counted.
        String sql = "SELECT count(*) from beehive_report r JOIN beehive_caliber c on r.REPORT_ID = c" +
                ".REPORT_ID JOIN beehive_rely f on c.CALIBER_ID = f.CALIBER_ID JOIN beehive_column bc ON f" +
                ".CALIBER_ID=bc.CALIBER_ID AND f.COL_ID=bc.COL_ID " +
                "JOIN beehive_row br ON f.CALIBER_ID=br.CALIBER_ID AND f.ROW_ID=br.ROW_ID ${condition}";
        return JdbcUtil.makeSqlCondition(map, sql, false);
    }

    /**
     * List partner of countQueryBeehiveRely. Row and column are left-joined here, so dependency
     * rules with a missing row or column still appear, with null names.
     */
    public String listQueryBeehiveRely(Map<String, String> map) {
        String sql = "SELECT r.REPORT_NAME,c.REPORT_ID,f.CALIBER_ID,f.RELY_TYPE,f.COL_ID,bc" +
                ".COL_NAME,f.ROW_ID,br.ROW_NAME,f.CONTENT,f.CONTENT_DESC " +
                "from beehive_report r JOIN beehive_caliber c on r.REPORT_ID = c.REPORT_ID JOIN " +
                "beehive_rely f on c.CALIBER_ID = f.CALIBER_ID " +
                "LEFT JOIN beehive_column bc on f.CALIBER_ID=bc.CALIBER_ID AND f.COL_ID=bc.COL_ID " +
                "LEFT JOIN beehive_row br ON f.CALIBER_ID=br.CALIBER_ID AND f.ROW_ID=br.ROW_ID " +
                "${condition} ORDER BY r.REPORT_NAME";
        return JdbcUtil.makeSqlCondition(map, sql, false);
    }

    /**
     * 根据reportId查询照发信息
     *
     * @param map
     * @return
     */
    public String getBaseInfoByReport(Map<String, String> map) {
        // Selects entries for the report that are valid on endDate (START_DATE <= endDate <=
        // END_DATE) and belong to legalPerson, ordered by INDEX_ROW_ID. Extra filters come through
        // ${condition}, with true passed to makeSqlCondition.
        String sql = "select * from beehive_bv_info where REPORT_ID = #{reportId,jdbcType=VARCHAR} and START_DATE <= #{endDate,jdbcType=VARCHAR} and END_DATE >= #{endDate,jdbcType=VARCHAR} and LEGAL_PERSON_CODE = #{legalPerson,jdbcType=VARCHAR} ${condition} order by INDEX_ROW_ID";
        return JdbcUtil.makeSqlCondition(map, sql, true);
    }

    /**
     * 根据reportId查询照发过滤条件
     *
     * @param map
     * @return
     */
    public String getBaseFilterByReport(Map<String, String> map) {
        // Returns the filter rows of every beehive_bv_info entry that meets getBaseInfoByReport's
        // criteria, linked through BV_INFO_ID and ordered by FILTER_ORDER. Here ${condition} sits
        // inside the EXISTS subquery, so it filters the info entries.
        String sql = "select * from beehive_bv_filter f where exists(" +
                " select * from beehive_bv_info i" +
                " where i.REPORT_ID = #{reportId,jdbcType=VARCHAR} and START_DATE <= #{endDate,jdbcType=VARCHAR} and END_DATE >= #{endDate,jdbcType=VARCHAR} and i.LEGAL_PERSON_CODE = #{legalPerson,jdbcType=VARCHAR}  ${condition} and f.BV_INFO_ID=i.BV_INFO_ID" +
                ") order by FILTER_ORDER";
        return JdbcUtil.makeSqlCondition(map, sql, true);
    }

    public String getInvolveIndexList(Map<String, String> map) {
        String ssId = map.get("ssId");
        // ROW_NAME is the row name and the column name joined by a dash, built with nested
        // two-argument CONCAT. The inner column join follows the left caliber join, so entries
        // with no matching caliber drop out. The GROUP BY collapses duplicate entries.
        String sql = "select i.REPORT_ID,r.REPORT_NAME,rw.ROW_ID,CONCAT(rw.ROW_NAME,CONCAT('——',cn.COL_NAME)) as ROW_NAME " +
                "from beehive_bv_info i  " +
                "join beehive_report r on r.REPORT_ID=i.REPORT_ID " +
                "left join beehive_caliber c on c.REPORT_ID=r.REPORT_ID and c.END_DATE='2099-12-31' " +
                "left join beehive_row rw on c.CALIBER_ID=rw.CALIBER_ID and rw.ROW_ID=i.INDEX_ROW_ID  " +
                "join beehive_column cn on cn.CALIBER_ID=c.CALIBER_ID and cn.COL_ID = i.INDEX_COL_ID " +
                "where SS_ID=#{ssId,jdbcType=VARCHAR}  ${condition} group by i.REPORT_ID,i.INDEX_COL_ID,r.REPORT_NAME," +
                "rw.ROW_ID,rw.ROW_NAME,cn.COL_NAME  order by rw.ROW_ID";
        return JdbcUtil.makeSqlCondition(map, sql, true);
    }

    public String getInvolveIndexListCount(Map<String, String> map) {
        String ssId = map.get("ssId");
        // Counts the distinct (REPORT_ID, INDEX_ROW_ID, INDEX_COL_ID) groups among the subsystem's
        // info entries by counting the rows of the grouped subquery. It does not use the caliber,
        // row or column joins of the list.
        String sql = "select count(1) from (select count(1) from beehive_bv_info i " +
                "join beehive_report r on r.REPORT_ID=i.REPORT_ID " +
                "where SS_ID=#{ssId,jdbcType=VARCHAR}  ${condition} group by i.REPORT_ID,i.INDEX_ROW_ID," +
                "i.INDEX_COL_ID" +
                ") br ";
        return JdbcUtil.makeSqlCondition(map, sql, true);
    }

    public String selectUnconstrainedTaskReportList(Map<String, String> conditionMap) {
        String ssId = conditionMap.get("ssId");
        // Status rows get the institution name, report attributes and task status through left
        // joins, so rows with a missing lookup remain.
        String source = "select rs.SS_ID,rs.TASK_TEMPLATE_ID,bti.TASK_STATUS,rs.REPORT_ID,r.REPORT_NAME," +
                "rs.BANK_ID,i.INST_NAME,rs.DATA_DATE," +
                "rs.INPUT_STATUS,rs.VERIFY_STATUS,rs.TOTAL_VERIFT_STATUS,rs.WARNING_STATUS,rs.BANK_STEP,rs.LAST_WF_OPER ,r" +
                ".REPORT_FREQENCE,r.REPORT_BATCH " +
                "from beehive_report_status rs " +
                "left join jes_inst i on rs.BANK_ID=i.INST_ID " +
                "left join beehive_report r on rs.REPORT_ID=r.REPORT_ID " +
                "left join beehive_task_instance bti on rs.TASK_TEMPLATE_ID=bti.TASK_TEMPLATE_ID and rs.DATA_DATE=bti" +
                ".DATA_DATE  " +
                "where rs.SS_ID=#{ssId,jdbcType=VARCHAR} ${condition}";
        // 按用户权限限制查询条件
        source = makeUnconstrainedTaskSql(source, conditionMap);
        // ORDER BY is added only after makeUnconstrainedTaskSql, so the appended authority
        // predicates stay inside the WHERE clause.
        source += " order by rs.DATA_DATE desc,rs.TASK_TEMPLATE_ID,rs.REPORT_ID,rs.BANK_ID";
        return JdbcUtil.makeSqlCondition(conditionMap, source);
    }

    /**
     * Count partner with the same ssId and authority predicates but none of the lookup joins.
     */
    public String selectUnconstrainedTaskReportListCount(Map<String, String> conditionMap) {
        String source = "select count(*) from beehive_report_status rs " +
                "where rs.SS_ID=#{ssId,jdbcType=VARCHAR} ${condition}";
        // 按用户权限限制查询条件
        source = makeUnconstrainedTaskSql(source, conditionMap);
        return JdbcUtil.makeSqlCondition(conditionMap, source);
    }

    /**
     * Appends predicates to the end of the given text, so callers must call it before adding ORDER
     * BY. The template restriction always applies: rows must belong to templates for which the
     * current LoginManager user holds a TASK_TPL authority in this subsystem.
     */
    private String makeUnconstrainedTaskSql(String sql, Map<String, String> conditionMap) {
        String ssId = conditionMap.get("ssId");
        String userId = LoginManager.getUserId();
        sql += " and rs.TASK_TEMPLATE_ID in (select distinct res_imp_id from jes_res_authority where" +
                "  user_id='" + userId + "' and res_id='TASK_TPL' and ss_id=#{ssId,jdbcType=VARCHAR})";
        // The configuration key is built from ssId, so ssId "X" reads "X.REPORT_AUTHORITY_FLAG",
        // with "N" as the default when unset. When StringUtil.isY accepts the value, each report
        // also needs a REPORT_BEEHIVE authority for the user.
        if (StringUtil.isY(JesConfig.getConfigValue(ssId + ".REPORT_AUTHORITY_FLAG", "N"))) {
            sql += " and rs.REPORT_ID in (select distinct res_imp_id from jes_res_authority where " +
                    " user_id='" + userId + "' and res_id='REPORT_BEEHIVE' and ss_id=#{ssId,jdbcType=VARCHAR})";
        }
        // 禁用工作流且要求时，只查询未提交的数据
        String disableWorkFlow = JesConfig.getConfigValue(conditionMap.get("ssId") + ".DISABLE_WORKFLOW", "N");
        // The unsubmitted-only filter needs two things: the subsystem's DISABLE_WORKFLOW setting
        // must pass isY, and LAST_WF_OPER_UNSUBMIT must equal "unsubmit". It keeps rows whose
        // LAST_WF_OPER is null or any value other than 'submit'.
        if (StringUtil.isY(disableWorkFlow) && conditionMap.containsKey("LAST_WF_OPER_UNSUBMIT")
                && "unsubmit".equals(conditionMap.get("LAST_WF_OPER_UNSUBMIT"))) {
            sql += " and (rs.LAST_WF_OPER is null or rs.LAST_WF_OPER <> 'submit')";
        }
        return sql;
    }
}
