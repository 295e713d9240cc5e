/*
 * MyBatis mapper for beehive_sql_id, which holds stored SQL definitions keyed by SQL_ID with the
 * statement text in the SQL_BODY BLOB column. The insert and the select both include SQL_BODY. The
 * updates come in two forms, one that rewrites the body and one that leaves it untouched.
 * insertSelective and updateByPrimaryKeySelective carry no SQL annotation and are resolved by
 * method id.
 */
package jes.ioc.dao.beehive;

import jes.ioc.daoX.beehive.BeehiveSqlIdMapperDao;
import jes.ioc.entity.beehive.BeehiveSqlId;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface BeehiveSqlIdMapper extends BeehiveSqlIdMapperDao {
	/**
	 * This statement names only beehive_sql_id; column rows with the same SQL_ID are removed
	 * through BeehiveSqlIdColMapper.deleteBySqlId.
	 */
	@Delete({
        "delete from beehive_sql_id",
        "where SQL_ID = #{sqlId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String sqlId);

    /**
     * SQL_BODY is bound as BLOB, and all other columns as VARCHAR; null properties are stored as
     * NULL.
     */
    @Insert({
        "insert into beehive_sql_id (SQL_ID, SQL_SHORT_NAME, ",
        "SQL_DESC, SQL_SELECT_INIT, ",
        "SQL_SELECT_DETAIL, SQL_GROUP_INIT, ",
        "SQL_DETAIL_ID, SQL_SUBJECT, ",
        "SQL_USEAGE, SQL_BODY)",
        "values (#{sqlId,jdbcType=VARCHAR}, #{sqlShortName,jdbcType=VARCHAR}, ",
        "#{sqlDesc,jdbcType=VARCHAR}, #{sqlSelectInit,jdbcType=VARCHAR}, ",
        "#{sqlSelectDetail,jdbcType=VARCHAR}, #{sqlGroupInit,jdbcType=VARCHAR}, ",
        "#{sqlDetailId,jdbcType=VARCHAR}, #{sqlSubject,jdbcType=VARCHAR}, ",
        "#{sqlUseage,jdbcType=VARCHAR}, #{sqlBody,jdbcType=BLOB})"
    })
    int insert(BeehiveSqlId record);

    int insertSelective(BeehiveSqlId record);

    /**
     * ResultMapWithBLOBs is used so that SQL_BODY is loaded along with the other columns; MyBatis
     * returns null when no row matches.
     */
    @Select({
        "select",
        "SQL_ID, SQL_SHORT_NAME, SQL_DESC, SQL_SELECT_INIT, SQL_SELECT_DETAIL, SQL_GROUP_INIT, ",
        "SQL_DETAIL_ID, SQL_SUBJECT, SQL_USEAGE, SQL_BODY",
        "from beehive_sql_id",
        "where SQL_ID = #{sqlId,jdbcType=VARCHAR}"
    })
    @ResultMap("ResultMapWithBLOBs")
    BeehiveSqlId selectByPrimaryKey(String sqlId);

    int updateByPrimaryKeySelective(BeehiveSqlId record);

    /**
     * Rewrites SQL_BODY too, so a record whose sqlBody is null wipes the stored statement text.
     */
    @Update({
        "update beehive_sql_id",
        "set SQL_SHORT_NAME = #{sqlShortName,jdbcType=VARCHAR},",
          "SQL_DESC = #{sqlDesc,jdbcType=VARCHAR},",
          "SQL_SELECT_INIT = #{sqlSelectInit,jdbcType=VARCHAR},",
          "SQL_SELECT_DETAIL = #{sqlSelectDetail,jdbcType=VARCHAR},",
          "SQL_GROUP_INIT = #{sqlGroupInit,jdbcType=VARCHAR},",
          "SQL_DETAIL_ID = #{sqlDetailId,jdbcType=VARCHAR},",
          "SQL_SUBJECT = #{sqlSubject,jdbcType=VARCHAR},",
          "SQL_USEAGE = #{sqlUseage,jdbcType=VARCHAR},",
          "SQL_BODY = #{sqlBody,jdbcType=BLOB}",
        "where SQL_ID = #{sqlId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKeyWithBLOBs(BeehiveSqlId record);

    /**
     * Omits SQL_BODY, so the stored body survives; use this when the record was filled without its
     * body.
     */
    @Update({
        "update beehive_sql_id",
        "set SQL_SHORT_NAME = #{sqlShortName,jdbcType=VARCHAR},",
          "SQL_DESC = #{sqlDesc,jdbcType=VARCHAR},",
          "SQL_SELECT_INIT = #{sqlSelectInit,jdbcType=VARCHAR},",
          "SQL_SELECT_DETAIL = #{sqlSelectDetail,jdbcType=VARCHAR},",
          "SQL_GROUP_INIT = #{sqlGroupInit,jdbcType=VARCHAR},",
          "SQL_DETAIL_ID = #{sqlDetailId,jdbcType=VARCHAR},",
          "SQL_SUBJECT = #{sqlSubject,jdbcType=VARCHAR},",
          "SQL_USEAGE = #{sqlUseage,jdbcType=VARCHAR}",
        "where SQL_ID = #{sqlId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(BeehiveSqlId record);
	
}
