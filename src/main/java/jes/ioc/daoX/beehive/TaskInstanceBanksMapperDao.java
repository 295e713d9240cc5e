/*
 * MyBatis mapper over beehive_ti_banks, the banks attached to a task instance keyed by SS_ID,
 * TASK_TEMPLATE_ID and DATA_DATE. It lists and deletes an instance's banks. It also finds which of
 * those banks sit directly below a parent institution, either through jes_inst.parent_inst_id or
 * through a summary relation of a chosen type.
 */
package jes.ioc.daoX.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.TaskInstanceKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 机构关于任务实例
 */
public interface TaskInstanceBanksMapperDao {

	/**
	 * 获取任务实例覆盖的机构id列表
	 * @param argParam
	 * @return 机构id列表
	 */
	@Select("select BANK_ID from beehive_ti_banks t where SS_ID = #{ssId,jdbcType=VARCHAR} and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR} and DATA_DATE = #{dataDate,jdbcType=VARCHAR}")
	List<String> queryBankIdsByTaskInstance(Map<String, String> argParam);

	/**
	 * Removes all bank rows of one instance, reading the three key columns from the key's
	 * properties. It returns how many rows went, 0 when none matched.
	 */
	@Delete({
		"delete from beehive_ti_banks",
		"where SS_ID = #{ssId,jdbcType=VARCHAR}",
		"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR} and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
	})
	int deleteByPrimary(TaskInstanceKey key);

	/**
	 * 报表自动填报时查询首级机构，此时的机构树汇总路线不是map表的路线
	 * @param ssId
	 * @param ttId
	 * @param dataDate
	 * @param parentInstId
	 * @param reportId
	 * @return 首级下级机构id列表
	 */
	@Select("select b.BANK_ID from beehive_ti_banks b where b.ss_id=#{ssId,jdbcType=VARCHAR} and b.task_template_id=#{ttId,jdbcType=VARCHAR} and b.data_date=#{dataDate,jdbcType=VARCHAR}  and EXISTS (select 1 from jes_inst i where parent_inst_id=#{parentInstId,jdbcType=VARCHAR} and inst_id = b.bank_id) ")
	List<String> getFirstSubBanks(@Param("ssId") String ssId,
			@Param("ttId") String ttId,
			@Param("dataDate") String dataDate,
			@Param("parentInstId") String parentInstId,
			@Param("reportId") String reportId);

	/**
	 * Works like getFirstSubBanks, except a bank qualifies only through a jes_inst_summary_rela
	 * row of the given summary type linking SUPERIOR_INST_ID to it. Example: with type S1
	 * relations A→B and A→C, instance banks B and D, and parent A, the result is [B].
	 */
	@Select("select b.BANK_ID from beehive_ti_banks b where b.ss_id=#{ssId,jdbcType=VARCHAR} and b.task_template_id=#{ttId,jdbcType=VARCHAR} and b.data_date=#{dataDate,jdbcType=VARCHAR}  and EXISTS (select 1 from jes_inst_summary_rela where summary_type_id=#{summaryId,jdbcType=VARCHAR} and SUPERIOR_INST_ID=#{parentInstId,jdbcType=VARCHAR} and SUBORDINATE_INST_ID = b.bank_id)  ")
	List<String> getFirstSubBanksBySummary(@Param("ssId") String ssId,
			@Param("ttId") String ttId,
			@Param("dataDate") String dataDate,
			@Param("parentInstId") String parentInstId,
			@Param("reportId") String reportId,
			@Param("summaryId") String summaryId);

}
