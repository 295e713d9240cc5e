/*
 * Maps beehive_bv_filter rows, keyed by BV_FILTER_ID, onto BeehiveBvFilter objects with key-based
 * delete, insert, select and update. Because it extends BeehiveBvInfoDAO, this mapper also offers
 * the report-wide and index-wide info and filter queries.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.BeehiveBvFilter;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface BeehiveBvFilterMapper extends BeehiveBvInfoDAO {
    @Delete({
        "delete from beehive_bv_filter",
        "where BV_FILTER_ID = #{bvFilterId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String bvFilterId);

    /**
     * FILTER_ORDER is sent as DECIMAL, and getBVFilterByInfoId sorts filters by it. BV_INFO_ID is
     * the column the DAO's subqueries use to tie a filter to its beehive_bv_info row.
     */
    @Insert({
        "insert into beehive_bv_filter (BV_FILTER_ID, REPORT_ID, ",
        "INDEX_ROW_ID, INDEX_COL_ID, ",
        "FIELD_ID, FIELD_VALUE, ",
        "FILTER_ORDER, BASE_VALUE_NAME, ",
        "BV_INFO_ID)",
        "values (#{bvFilterId,jdbcType=VARCHAR}, #{reportId,jdbcType=VARCHAR}, ",
        "#{indexRowId,jdbcType=VARCHAR}, #{indexColId,jdbcType=VARCHAR}, ",
        "#{fieldId,jdbcType=VARCHAR}, #{fieldValue,jdbcType=VARCHAR}, ",
        "#{filterOrder,jdbcType=DECIMAL}, #{baseValueName,jdbcType=VARCHAR}, ",
        "#{bvInfoId,jdbcType=VARCHAR})"
    })
    int insert(BeehiveBvFilter record);

    /**
     * Has no annotation, like updateByPrimaryKeySelective, so MyBatis binds both of them by id in
     * this mapper's namespace.
     */
    int insertSelective(BeehiveBvFilter record);

    @Select({
        "select",
        "BV_FILTER_ID, REPORT_ID, INDEX_ROW_ID, INDEX_COL_ID, FIELD_ID, FIELD_VALUE, ",
        "FILTER_ORDER, BASE_VALUE_NAME, BV_INFO_ID",
        "from beehive_bv_filter",
        "where BV_FILTER_ID = #{bvFilterId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    BeehiveBvFilter selectByPrimaryKey(String bvFilterId);

    int updateByPrimaryKeySelective(BeehiveBvFilter record);

    /**
     * Overwrites all eight non-key columns, nulls included, so a partly filled record clears every
     * field it leaves unset.
     */
    @Update({
        "update beehive_bv_filter",
        "set REPORT_ID = #{reportId,jdbcType=VARCHAR},",
          "INDEX_ROW_ID = #{indexRowId,jdbcType=VARCHAR},",
          "INDEX_COL_ID = #{indexColId,jdbcType=VARCHAR},",
          "FIELD_ID = #{fieldId,jdbcType=VARCHAR},",
          "FIELD_VALUE = #{fieldValue,jdbcType=VARCHAR},",
          "FILTER_ORDER = #{filterOrder,jdbcType=DECIMAL},",
          "BASE_VALUE_NAME = #{baseValueName,jdbcType=VARCHAR},",
          "BV_INFO_ID = #{bvInfoId,jdbcType=VARCHAR}",
        "where BV_FILTER_ID = #{bvFilterId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(BeehiveBvFilter record);
}
