/*
 * MyBatis mapper that returns the column definitions of one SQL id from beehive_sql_id_col,
 * ordered by SQL_COL_SERIES ascending and mapped through BaseResultMap; an unknown id gives an
 * empty list.
 */
package jes.ioc.daoX.beehive;

import java.util.List;

import jes.ioc.entity.beehive.BeehiveSqlIdCol;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

public interface BeehiveSqlIdColMapperDao {
	/**
	 * 根据sql_id获取Sql所有的字段
	 *   @return BeehiveSqlIdCol
	 */
	@Select({
		"select * from beehive_sql_id_col",
		"where SQL_ID = #{sqlId,jdbcType=VARCHAR} order by SQL_COL_SERIES asc"
	})
	@ResultMap("BaseResultMap")
	public List<BeehiveSqlIdCol> selectBySqlId(@Param(value="sqlId")String sqlId);
}
