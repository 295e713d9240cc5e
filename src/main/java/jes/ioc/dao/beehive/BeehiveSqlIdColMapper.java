/*
 * MyBatis mapper for beehive_sql_id_col, which holds the column definitions of a stored SQL, keyed
 * by SQL_COL_ID and grouped by SQL_ID. Besides single-row create, read, update and delete, it
 * deletes every column of one SQL at once. It also reads which columns carry a
 * DETAIL_SQL_ID_CONFIG that links them to a detail query. insertSelective and
 * updateByPrimaryKeySelective carry no SQL annotation and are resolved by method id.
 */
package jes.ioc.dao.beehive;

import java.util.List;

import jes.ioc.daoX.beehive.BeehiveSqlIdColMapperDao;
import jes.ioc.entity.beehive.BeehiveSqlIdCol;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface BeehiveSqlIdColMapper extends BeehiveSqlIdColMapperDao {
	/**
	 * Removes a single column definition; to clear all columns of a SQL use deleteBySqlId.
	 */
	@Delete({
        "delete from beehive_sql_id_col",
        "where SQL_COL_ID = #{sqlColId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String sqlColId);

    /**
     * All eleven columns are written; SQL_COL_SERIES is bound as DECIMAL, the only numeric column.
     */
    @Insert({
        "insert into beehive_sql_id_col (SQL_COL_ID, SQL_COL_NAME, ",
        "SQL_COL_TYPE, SQL_COL_CNAME, ",
        "SQL_DICT_INFO, SQL_COL_MAIN_KEY, ",
        "SQL_COL_SERIES, SQL_ID, ",
        "SQL_COMPARE_KEY, SQL_OPT_MARK, ",
        "DETAIL_SQL_ID_CONFIG)",
        "values (#{sqlColId,jdbcType=VARCHAR}, #{sqlColName,jdbcType=VARCHAR}, ",
        "#{sqlColType,jdbcType=VARCHAR}, #{sqlColCname,jdbcType=VARCHAR}, ",
        "#{sqlDictInfo,jdbcType=VARCHAR}, #{sqlColMainKey,jdbcType=VARCHAR}, ",
        "#{sqlColSeries,jdbcType=DECIMAL}, #{sqlId,jdbcType=VARCHAR}, ",
        "#{sqlCompareKey,jdbcType=VARCHAR}, #{sqlOptMark,jdbcType=VARCHAR}, ",
        "#{detailSqlIdConfig,jdbcType=VARCHAR})"
    })
    int insert(BeehiveSqlIdCol record);

    int insertSelective(BeehiveSqlIdCol record);

    @Select({
        "select",
        "SQL_COL_ID, SQL_COL_NAME, SQL_COL_TYPE, SQL_COL_CNAME, SQL_DICT_INFO, SQL_COL_MAIN_KEY, ",
        "SQL_COL_SERIES, SQL_ID, SQL_COMPARE_KEY, SQL_OPT_MARK, DETAIL_SQL_ID_CONFIG",
        "from beehive_sql_id_col",
        "where SQL_COL_ID = #{sqlColId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    BeehiveSqlIdCol selectByPrimaryKey(@Param("sqlColId") String sqlColId);

    int updateByPrimaryKeySelective(BeehiveSqlIdCol record);

    /**
     * Overwrites every non-key column, including SQL_ID, so a record with a null sqlId detaches
     * the column from its SQL.
     */
    @Update({
        "update beehive_sql_id_col",
        "set SQL_COL_NAME = #{sqlColName,jdbcType=VARCHAR},",
          "SQL_COL_TYPE = #{sqlColType,jdbcType=VARCHAR},",
          "SQL_COL_CNAME = #{sqlColCname,jdbcType=VARCHAR},",
          "SQL_DICT_INFO = #{sqlDictInfo,jdbcType=VARCHAR},",
          "SQL_COL_MAIN_KEY = #{sqlColMainKey,jdbcType=VARCHAR},",
          "SQL_COL_SERIES = #{sqlColSeries,jdbcType=DECIMAL},",
          "SQL_ID = #{sqlId,jdbcType=VARCHAR},",
          "SQL_COMPARE_KEY = #{sqlCompareKey,jdbcType=VARCHAR},",
          "SQL_OPT_MARK = #{sqlOptMark,jdbcType=VARCHAR},",
          "DETAIL_SQL_ID_CONFIG = #{detailSqlIdConfig,jdbcType=VARCHAR}",
        "where SQL_COL_ID = #{sqlColId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(BeehiveSqlIdCol record);
    
    /**
     * Deletes every column row sharing the SQL_ID and returns how many were removed, 0 for an
     * unknown id.
     */
    @Delete({
        "delete from beehive_sql_id_col",
        "where SQL_ID = #{sqlId,jdbcType=VARCHAR}"
    })
    public int deleteBySqlId(String sqlId);
    
    /**
     * LIKE 'sqlId%' keeps only columns whose detail config starts with the literal text sqlId; a
     * column with a null config never matches.
     */
    @Select({
        "select SQL_COL_NAME from beehive_sql_id_col",
        "where SQL_ID = #{sqlId,jdbcType=VARCHAR} and DETAIL_SQL_ID_CONFIG like 'sqlId%'"
    })
    public List<String> getHasDetailSqlIdColNamesBySqlId(@Param("sqlId")String sqlId);
    
    /**
     * MyBatis returns null when no column matches, and it throws if the SQL_ID and column name
     * pair matches more than one row.
     */
    @Select({
        "select DETAIL_SQL_ID_CONFIG from beehive_sql_id_col",
        "where SQL_ID = #{sqlId,jdbcType=VARCHAR} and SQL_COL_NAME = #{colName,jdbcType=VARCHAR}"
    })
    public String getDetailSqlIdConfigBySqlIdAndColName(@Param("sqlId")String sqlId,@Param("colName")String colName);
	
}
