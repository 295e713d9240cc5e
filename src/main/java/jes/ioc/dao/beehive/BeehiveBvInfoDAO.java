/*
 * Queries and removes base-value info rows in beehive_bv_info together with their filter rows in
 * beehive_bv_filter, scoped by report, legal person and sometimes one row/column index.
 * SqlProvider supplies the report-wide lists, the involved-index page and its count. Most of the
 * fixed statements touch only rows whose END_DATE equals one fixed literal. The report-scoped and
 * index-scoped filter deletes find their filters through a subquery on beehive_bv_info, so each
 * must run before its matching info delete.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.BeehiveBvFilter;
import jes.beehive.entity.BeehiveBvInfo;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

public interface BeehiveBvInfoDAO {

    /**
     * The info map is named with its full namespace, so it resolves the same from any mapper that
     * inherits this method; the filter queries use the short BaseResultMap name.
     */
    @SelectProvider(type = SqlProvider.class, method = "getBaseInfoByReport")
    @ResultMap("jes.ioc.dao.beehive.BeehiveBvInfoDAO.BaseResultMap")
    List<BeehiveBvInfo> getBaseInfoByReportId(Map<String, String> param);

    @SelectProvider(type = SqlProvider.class, method = "getBaseFilterByReport")
    @ResultMap("BaseResultMap")
    List<BeehiveBvFilter> getBeehiveBvFilters(Map<String, String> param);

    /**
     * RowBounds picks the page out of the SqlProvider result. getInvolveIndexListCount takes the
     * same map, so callers can pair the page with its total.
     */
    @SelectProvider(type = SqlProvider.class, method = "getInvolveIndexList")
    List<Map<String, Object>> getInvolveIndexList(RowBounds rowBounds, Map<String, String> param);

    @SelectProvider(type = SqlProvider.class, method = "getInvolveIndexListCount")
    int getInvolveIndexListCount(Map<String, String> param);

    @Delete({
            "delete from beehive_bv_filter",
            "where BV_INFO_ID = #{bvInfoId,jdbcType=VARCHAR}"
    })
    int deleteFilterByBaseInfo(String bvInfoId);

    /**
     * Removes only info rows. Run deleteBaseFilterByReportId first, because afterwards its
     * subquery finds no info ids and the filters stay behind.
     */
    @Delete({
            "delete from beehive_bv_info",
            "where REPORT_ID = #{reportId,jdbcType=VARCHAR} and LEGAL_PERSON_CODE = #{legalPerson,jdbcType=VARCHAR} and END_DATE = '2099-12-31'"
    })
    int deleteBaseInfoByReportId(@Param("reportId") String reportId, @Param("legalPerson") String legalPerson);

    @Delete({
            "delete from beehive_bv_filter",
            "where BV_INFO_ID in(select BV_INFO_ID from beehive_bv_info i where i.REPORT_ID = #{reportId,jdbcType=VARCHAR} " +
            "and i.LEGAL_PERSON_CODE = #{legalPerson,jdbcType=VARCHAR} and i.END_DATE = '2099-12-31') and REPORT_ID = #{reportId,jdbcType=VARCHAR} "
    })
    int deleteBaseFilterByReportId(@Param("reportId") String reportId, @Param("legalPerson") String legalPerson);

    /**
     * The positional placeholders follow argument order: report, row index, column index, legal
     * person.
     */
    @Select("select * from beehive_bv_info where REPORT_ID=#{0} and INDEX_ROW_ID=#{1} " +
            "and INDEX_COL_ID=#{2} and LEGAL_PERSON_CODE=#{3} and END_DATE='2099-12-31'")
    @ResultMap("jes.ioc.dao.beehive.BeehiveBvInfoDAO.BaseResultMap")
    List<BeehiveBvInfo> getBVInfoByIndex(String reportId, String indexRowId, String indexColId, String legalPersonCode);

    @Select({
            "select * from beehive_bv_filter f where f.BV_INFO_ID in",
            "(select BV_INFO_ID from beehive_bv_info where REPORT_ID=#{0} and INDEX_ROW_ID=#{1} " +
            "and INDEX_COL_ID=#{2} and LEGAL_PERSON_CODE=#{3} and END_DATE='2099-12-31')"
    })
    @ResultMap("BaseResultMap")
    List<BeehiveBvFilter> getBVFilterByIndex(String reportId, String indexRowId, String indexColId, String legalPersonCode);

    /**
     * Sorting by FILTER_ORDER returns one info row's filters in their stored sequence; an unknown
     * id gives an empty list.
     */
    @Select("select * from beehive_bv_filter where BV_INFO_ID=#{0} order by  FILTER_ORDER")
    @ResultMap("BaseResultMap")
    List<BeehiveBvFilter> getBVFilterByInfoId(String bvInfoId);

    /**
     * deleteBVFilterByIndex must run before this with the same record, for the same reason as the
     * report-wide pair.
     */
    @Delete({
            "delete from beehive_bv_info",
            "where REPORT_ID = #{reportId,jdbcType=VARCHAR} and LEGAL_PERSON_CODE = #{legalPersonCode,jdbcType=VARCHAR} and END_DATE = '2099-12-31' " +
            " and INDEX_ROW_ID = #{indexRowId,jdbcType=VARCHAR} and INDEX_COL_ID  = #{indexColId,jdbcType=VARCHAR}"
    })
    int deleteBVInfoByIndex(BeehiveBvInfo record);

    @Delete({
            "delete from beehive_bv_filter",
            "where BV_INFO_ID in(select BV_INFO_ID from beehive_bv_info i where i.REPORT_ID = #{reportId,jdbcType=VARCHAR} " +
            "and i.LEGAL_PERSON_CODE = #{legalPersonCode,jdbcType=VARCHAR} and i.END_DATE = '2099-12-31' and INDEX_ROW_ID = #{indexRowId,jdbcType=VARCHAR} and INDEX_COL_ID  = #{indexColId,jdbcType=VARCHAR} ) and REPORT_ID = #{reportId,jdbcType=VARCHAR} "
    })
    int deleteBVFilterByIndex(BeehiveBvInfo record);

    /**
     * Every row of the index whose END_DATE equals the record's endDate takes the fixed literal.
     * Example: given endDate E, a row of that index dated E is rewritten and is then counted by
     * getBVInfoCountByIndex.
     */
    @Update({
            "update beehive_bv_info",
            "set END_DATE = '2099-12-31'",
            "where REPORT_ID = #{reportId,jdbcType=VARCHAR}",
            "and INDEX_ROW_ID = #{indexRowId,jdbcType=VARCHAR}",
            "and INDEX_COL_ID = #{indexColId,jdbcType=VARCHAR}",
            "and LEGAL_PERSON_CODE = #{legalPersonCode,jdbcType=VARCHAR}",
            "and END_DATE = #{endDate,jdbcType=VARCHAR}"
    })
    int updateEndDateByIndex(BeehiveBvInfo record);

    /**
     * Counts the rows for one index and legal person that carry the fixed END_DATE, giving 0 when
     * there are none.
     */
    @Select("select count(1) from beehive_bv_info where REPORT_ID=#{reportId,jdbcType=VARCHAR} and INDEX_ROW_ID=#{indexRowId,jdbcType=VARCHAR} "
            + "and INDEX_COL_ID=#{indexColId,jdbcType=VARCHAR}  and LEGAL_PERSON_CODE=#{legalPersonCode,jdbcType=VARCHAR} and END_DATE='2099-12-31'")
    int getBVInfoCountByIndex(BeehiveBvInfo bvInfo);
}
