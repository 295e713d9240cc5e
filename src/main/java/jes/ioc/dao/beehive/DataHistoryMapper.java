/*
 * Maps the modification history of report cells (beehive_data_history) for a report, bank and data
 * date, and shapes each cell's initial value from the source data table into the same column
 * layout. Paged list queries come in pairs with count queries that share the same filter, so a
 * caller can show one page along with the total. Grouping queries report which cells were changed
 * and how. Each task instance, single remark entry and memo field can be deleted or updated
 * through its own statement.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

/**
 * 填报错误异议Dao
 *
 *
 */
public interface DataHistoryMapper {

    /**
     * The history entries of one cell, newest MODIFY_TIME first, with TO_VALUE renamed COL_VALUE
     * and the user's display name taken from jes_user. The LEFT JOIN keeps an entry even when its
     * USER_ID has no user row, and USER_CNAME is then null. RowBounds selects the page, and
     * selectDataHistoryCount gives the matching total.
     */
    @Select({ "SELECT h.REPORT_ID, h.BANK_ID, h.DATA_DATE, h.COL_ID, h.ROW_ID, h.USER_ID, h.MODIFY_TIME, h.TO_VALUE AS COL_VALUE, u.USER_CNAME ,h.MODIFY_TYPE, h.THE_MEMO  FROM beehive_data_history h", "LEFT JOIN jes_user u ON u.USER_ID = h.USER_ID",
	    "WHERE h.REPORT_ID=#{reportId,jdbcType=VARCHAR} AND h.DATA_DATE=#{dataDate,jdbcType=VARCHAR} AND h.BANK_ID=#{bankId,jdbcType=VARCHAR}", "AND ROW_ID=#{rowId,jdbcType=VARCHAR} AND COL_ID=#{colId,jdbcType=VARCHAR}" ,"  order by h.MODIFY_TIME desc" })
    public List<Map<String, Object>> selectDataHistory(RowBounds rb, Map<String, String> paramMap);

    /**
     * 查询初始化记录
     * 
     * @param paramMap
     * @return
     */
    @Select("SELECT '${reportId}' as REPORT_ID,BANKID as BANK_ID ,DDATE as DATA_DATE, '${colId}' as COL_ID ,RID as ROW_ID , 'admin' as USER_ID ,'' as MODIFY_TIME ,${colId} as COL_VALUE,'system' as USER_CNAME ,'init' as MODIFY_TYPE  FROM ${tabname} WHERE DDATE=#{dataDate,jdbcType=VARCHAR} and BANKID=#{bankId,jdbcType=VARCHAR} and RID=#{rowId,jdbcType=VARCHAR}")
    public List<Map<String, Object>> selectDataInit(Map<String, String> paramMap);

    /**
     * Uses the same join and WHERE clause as selectDataHistory without paging. If one filter
     * changes, the other must change too, or the page count will no longer match the rows.
     */
    @Select({ "SELECT count(1) FROM beehive_data_history h", "LEFT JOIN jes_user u ON u.USER_ID = h.USER_ID",
	    "WHERE h.REPORT_ID=#{reportId,jdbcType=VARCHAR} AND h.DATA_DATE=#{dataDate,jdbcType=VARCHAR} AND h.BANK_ID=#{bankId,jdbcType=VARCHAR}", "AND ROW_ID=#{rowId,jdbcType=VARCHAR} AND COL_ID=#{colId,jdbcType=VARCHAR}" })
    int selectDataHistoryCount(Map<String, String> paramMap);

    /**
     * ${tabname} is spliced into the SQL as text rather than bound, so the caller must put an
     * actual table name in the map. The result holds one map per distinct RID for the given date
     * and bank.
     */
    @Select("SELECT RID FROM  ${tabname} WHERE  DDATE=#{dataDate,jdbcType=VARCHAR} AND BANKID=#{bankId,jdbcType=VARCHAR} GROUP BY RID")
    List<Map<String,String>> selectDataInitGroupBy(Map<String, Object> map);

    /**
     * One row per distinct (ROW_ID, COL_ID, MODIFY_TYPE). A cell that was changed in two different
     * ways appears twice, once per type.
     */
    @Select("SELECT ROW_ID, COL_ID, MODIFY_TYPE FROM beehive_data_history WHERE REPORT_ID=#{reportId,jdbcType=VARCHAR} AND DATA_DATE=#{dataDate,jdbcType=VARCHAR} AND BANK_ID=#{bankId,jdbcType=VARCHAR} GROUP BY ROW_ID, COL_ID, MODIFY_TYPE")
    List<Map<String,String>> selectGroupBy(Map<String, Object> map);
    
    /**
     * The distinct kinds of change recorded for one report, date and bank. The list is empty when
     * the report has no history entries.
     */
    @Select("SELECT distinct MODIFY_TYPE FROM beehive_data_history WHERE REPORT_ID=#{reportId,jdbcType=VARCHAR} AND DATA_DATE=#{dataDate,jdbcType=VARCHAR} AND BANK_ID=#{bankId,jdbcType=VARCHAR}")
    List<String> selectModifyTypes(Map<String, Object> map);

    /**
     * Like selectGroupBy, but it keeps only entries whose MODIFY_TYPE is 'modify' and returns each
     * changed cell once.
     */
    @Select("SELECT ROW_ID, COL_ID FROM beehive_data_history WHERE REPORT_ID=#{reportId,jdbcType=VARCHAR} AND DATA_DATE=#{dataDate,jdbcType=VARCHAR} AND BANK_ID=#{bankId,jdbcType=VARCHAR} AND MODIFY_TYPE='modify'"
	    + "GROUP BY ROW_ID, COL_ID")
    List<Map<String,String>> selectPersonGroupBy(Map<String, Object> map);

    /**
     * The SQL is built at call time by SqlProvider.getDataHistory. RowBounds picks the page.
     */
    @SelectProvider(type = SqlProvider.class, method = "getDataHistory")
    List<Map<String, Object>> getDataHistory(RowBounds rb, Map<String, String> paramMap);

    /**
     * Takes the same map as getDataHistory but no RowBounds, so it returns the full row count for
     * paging.
     */
    @SelectProvider(type = SqlProvider.class, method = "getDataHistoryCount")
    public int getDataHistoryCount(Map<String, String> paramMap);

    /**
     * The single String argument is bound whatever its placeholder is called. MAX on a VARCHAR
     * column compares text, so it yields the latest date only when dates share a fixed-width,
     * sortable format such as yyyyMMdd. The result is null when the SS_ID has no history.
     */
    @Select("SELECT MAX(DATA_DATE) FROM beehive_data_history WHERE SS_ID=#{0,jdbcType=VARCHAR} ")
    String getMaxDateBDataHistory(String ssid);
    
    /**
     * 按照任务模板和日期删除填报异议记录
     * @param ssId
     * @param ttId
     * @param dataDate
     * @return
     */
    @Delete({ "delete from beehive_data_history where ss_id=#{ssId,jdbcType=VARCHAR} and data_date=#{dataDate,jdbcType=VARCHAR}  "
	    , " and bank_id in(select bank_id from beehive_ti_banks where ss_id=#{ssId,jdbcType=VARCHAR} and TASK_TEMPLATE_ID=#{ttId,jdbcType=VARCHAR} and DATA_DATE=#{dataDate,jdbcType=VARCHAR}) "
	    , " and report_id in(select report_id from beehive_ti_reports where ss_id=#{ssId,jdbcType=VARCHAR} and TASK_TEMPLATE_ID=#{ttId,jdbcType=VARCHAR} and DATA_DATE=#{dataDate,jdbcType=VARCHAR})" })
    int deleteByTaskInstance(@Param("ssId") String ssId, @Param("ttId") String ttId, @Param("dataDate") String dataDate);
    
    /**
     * 更新异议备注
     * @param paramMap
     */
    @Update("update beehive_data_history set THE_MEMO=#{THE_MEMO} where REPORT_ID=#{REPORT_ID,jdbcType=VARCHAR} and DATA_DATE=#{DATA_DATE,jdbcType=VARCHAR} and BANK_ID=#{BANK_ID,jdbcType=VARCHAR} and ROW_ID=#{ROW_ID,jdbcType=VARCHAR} and COL_ID=#{COL_ID,jdbcType=VARCHAR} and MODIFY_TIME=#{MODIFY_TIME,jdbcType=VARCHAR}")
    void updateDataHistoryTheMemo(Map<String, String> dataHistory);
    
    /**
     * 删除修改异议记录
     * @param ssId
     * @param dataDate
     * @param reportId
     * @param bankId
     * @param colId
     * @param rowId
     * @param userId
     * @param modifyTime
     * @return
     */
    @Delete({ "delete from beehive_data_history where ss_id=#{ssId,jdbcType=VARCHAR} and data_date=#{dataDate,jdbcType=VARCHAR}  "
	    , " and REPORT_ID=#{reportId,jdbcType=VARCHAR} and BANK_ID=#{bankId,jdbcType=VARCHAR} and COL_ID=#{colId,jdbcType=VARCHAR} "
	    , " and ROW_ID=#{rowId,jdbcType=VARCHAR} and USER_ID=#{userId,jdbcType=VARCHAR} and MODIFY_TIME=#{modifyTime,jdbcType=VARCHAR} "
	    , " and MODIFY_TYPE='verifyRemarks' " })
    int deleteVerifyRemarksRecode(@Param("ssId") String ssId, @Param("dataDate") String dataDate, @Param("reportId") String reportId, @Param("bankId") String bankId,
		    @Param("colId") String colId, @Param("rowId") String rowId, @Param("userId") String userId, @Param("modifyTime") String modifyTime);
}
