/*
 * MyBatis mapper that lists and counts SQL definitions, with both statements built by
 * BeehiveProvider from the same argParam map. The list maps rows through ResultMapWithBLOBs and
 * takes a RowBounds page.
 */
package jes.ioc.daoX.beehive;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.beehive.BeehiveProvider;
import jes.ioc.entity.beehive.BeehiveSqlId;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface BeehiveSqlIdMapperDao {
	/**
	 * 根据sql_id获取Sql语句的相关信息
	 *   @return BeehiveSqlId
	 */
	@SelectProvider(type=BeehiveProvider.class, method="getSqlValueList")
	@ResultMap(value = "ResultMapWithBLOBs")
	List<BeehiveSqlId> getSqlValueList(Map<String,String> argParam, RowBounds rowBounds);
	//SQL语句的总数
	@SelectProvider(type=BeehiveProvider.class, method="getSqlValueCount")
	int getSqlValueCount(Map<String,String> argParam);
}
