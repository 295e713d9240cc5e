/*
 * Reads subsystem ids with their names for the access-rate figures, and passes three cell-count
 * queries to SqlProvider. SqlProvider builds their SQL from the caller's string map, and each
 * returned row comes back as a map from column name to value.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.SubSystem;

import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;

public interface AccessRateMapper {

	/**
	 * The inner UNION merges the subsystem ids found in reports and in template info. The inner
	 * join then drops any id that has no jes_sub_system row, and GROUP BY keeps one row for each
	 * id and name pair.
	 */
	@Results({ @Result(property = "ssId", column = "SS_ID"), @Result(property = "ssName", column = "SS_NAME") })
	@Select({ "SELECT r.SS_ID, s.SS_NAME FROM (select DISTINCT ss_id from beehive_report UNION select DISTINCT ss_id from dis_template_info where ss_id<>'DIS') r JOIN jes_sub_system s ON s.SS_ID = r.SS_ID WHERE r.SS_ID <> 'HGYJ' GROUP BY r.SS_ID, s.SS_NAME" })
	List<SubSystem> getSubSystemList();

	@Results({ @Result(property = "ssId", column = "SS_ID"), @Result(property = "ssName", column = "SS_NAME") })
	@Select({ "SELECT SS_ID, SS_NAME FROM jes_sub_system WHERE SS_ID = #{0, jdbcType=VARCHAR}" })
	SubSystem getSubSystemBySsId(String ssId);

	@SelectProvider(type = SqlProvider.class, method = "getCellCount")
	List<Map<String, Object>> getCellCount(Map<String, String> param);
	
	@SelectProvider(type = SqlProvider.class, method = "getFormulaCellCount")
	List<Map<String, Object>> getFormulaCellCount(Map<String, String> param);
	
	@SelectProvider(type = SqlProvider.class, method = "getModifyCellCount")
	List<Map<String, Object>> getModifyCellCount(Map<String, String> param);
}
