/*
 * Builds SQL text for listing and counting beehive_sql_id rows by handing a base statement and the
 * caller's parameter map to JdbcUtil.makeSqlCondition.
 */
package jes.ioc.dao.beehive;

import java.util.Map;

import jes.utils.JdbcUtil;

public class BeehiveProvider {
	/**
	 * 获取列表的sql语句
	 * @param paramMap
	 * @return
	 */
	public String getSqlValueList(Map<String,String> paramMap){
		// The ${condition} placeholder sits before ORDER BY, so the added condition text lands
		// inside the WHERE clause.
		String sql = "select * from beehive_sql_id where (1=1) ${condition} order by SQL_ID";
		return JdbcUtil.makeSqlCondition(paramMap, sql);
	}
	
	/**
	 * 获取查询总数的sql语句
	 * @param paramMap
	 * @return
	 */
	public String getSqlValueCount(Map<String,String> paramMap){
		// The count statement ends at the WHERE clause and has no placeholder.
		String sql = "select count(*) from beehive_sql_id where (1=1)";
		return JdbcUtil.makeSqlCondition(paramMap, sql);
	}
}
