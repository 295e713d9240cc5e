/*
 * MyBatis mapper for the beehive_bv_info table, where every statement keys a row by BV_INFO_ID.
 * The annotated methods carry their SQL inline and bind record properties by name. insertSelective
 * and updateByPrimaryKeySelective have no SQL annotation, so MyBatis resolves them by method id
 * alone. Each write returns the affected row count.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.BeehiveBvInfo;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface BeehiveBvInfoMapper extends BeehiveBvInfoDAO {
    /**
     * Returns 0 rather than failing when no row has the given id.
     */
    @Delete({
        "delete from beehive_bv_info",
        "where BV_INFO_ID = #{bvInfoId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String bvInfoId);

    /**
     * Writes all eleven columns, so a null property is stored as NULL; CALC_OPERATER is bound as
     * CHAR, and START_DATE and END_DATE are bound as VARCHAR strings, not date types.
     */
    @Insert({
        "insert into beehive_bv_info (BV_INFO_ID, REPORT_ID, ",
        "INDEX_ROW_ID, INDEX_COL_ID, ",
        "SOURCE_TABLE, SOURCE_FIELD, ",
        "CALC_OPERATER, BASE_VALUE_NAME, ",
        "LEGAL_PERSON_CODE, START_DATE, ",
        "END_DATE)",
        "values (#{bvInfoId,jdbcType=VARCHAR}, #{reportId,jdbcType=VARCHAR}, ",
        "#{indexRowId,jdbcType=VARCHAR}, #{indexColId,jdbcType=VARCHAR}, ",
        "#{sourceTable,jdbcType=VARCHAR}, #{sourceField,jdbcType=VARCHAR}, ",
        "#{calcOperater,jdbcType=CHAR}, #{baseValueName,jdbcType=VARCHAR}, ",
        "#{legalPersonCode,jdbcType=VARCHAR}, #{startDate,jdbcType=VARCHAR}, ",
        "#{endDate,jdbcType=VARCHAR})"
    })
    int insert(BeehiveBvInfo record);

    int insertSelective(BeehiveBvInfo record);

    /**
     * Columns are mapped through the BaseResultMap result map; MyBatis returns null when no row
     * matches.
     */
    @Select({
        "select",
        "BV_INFO_ID, REPORT_ID, INDEX_ROW_ID, INDEX_COL_ID, SOURCE_TABLE, SOURCE_FIELD, ",
        "CALC_OPERATER, BASE_VALUE_NAME, LEGAL_PERSON_CODE, START_DATE, END_DATE",
        "from beehive_bv_info",
        "where BV_INFO_ID = #{bvInfoId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    BeehiveBvInfo selectByPrimaryKey(String bvInfoId);

    int updateByPrimaryKeySelective(BeehiveBvInfo record);

    /**
     * Overwrites every non-key column from the record, so any property left null clears its
     * column; the key itself is only used to find the row.
     */
    @Update({
        "update beehive_bv_info",
        "set REPORT_ID = #{reportId,jdbcType=VARCHAR},",
          "INDEX_ROW_ID = #{indexRowId,jdbcType=VARCHAR},",
          "INDEX_COL_ID = #{indexColId,jdbcType=VARCHAR},",
          "SOURCE_TABLE = #{sourceTable,jdbcType=VARCHAR},",
          "SOURCE_FIELD = #{sourceField,jdbcType=VARCHAR},",
          "CALC_OPERATER = #{calcOperater,jdbcType=CHAR},",
          "BASE_VALUE_NAME = #{baseValueName,jdbcType=VARCHAR},",
          "LEGAL_PERSON_CODE = #{legalPersonCode,jdbcType=VARCHAR},",
          "START_DATE = #{startDate,jdbcType=VARCHAR},",
          "END_DATE = #{endDate,jdbcType=VARCHAR}",
        "where BV_INFO_ID = #{bvInfoId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(BeehiveBvInfo record);
}
