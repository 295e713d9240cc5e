/*
 * Reads and writes rows of beehive_ti_banks through MyBatis annotations. Each row is identified by
 * the four-part key SS_ID, TASK_TEMPLATE_ID, BANK_ID and DATA_DATE. Delete and select take a
 * TaskInstanceBanksKey. Insert and update take a TaskInstanceBanks whose key properties must be
 * filled, because the values list and where clauses read them from the record. The selective
 * variants have no SQL annotation and are bound by method name.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.TaskInstanceBanks;
import jes.beehive.entity.TaskInstanceBanksKey;
import jes.ioc.daoX.beehive.TaskInstanceBanksMapperDao;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface TaskInstanceBanksMapper extends TaskInstanceBanksMapperDao {

	/**
	 * All four key parts must match. A key with a null part deletes nothing and returns 0, because
	 * column = NULL is never true.
	 */
	@Delete({
			"delete from beehive_ti_banks",
			"where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
			"and BANK_ID = #{bankId,jdbcType=VARCHAR}",
			"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}" })
	int deleteByPrimaryKey(TaskInstanceBanksKey key);

	/**
	 * Stores all 11 columns and writes NULL for any null property. Every value is bound as
	 * VARCHAR, including the date columns.
	 */
	@Insert({
			"insert into beehive_ti_banks (SS_ID, TASK_TEMPLATE_ID, ",
			"BANK_ID, DATA_DATE, ",
			"INNER_LAST_DATE, INPUT_OWNER, ",
			"REVIEW_OWNER, AUDIT_SELF_OWNER, ",
			"AUDIT_SUP_OWNER, STATUS1, ",
			"STATUS2)",
			"values (#{ssId,jdbcType=VARCHAR}, #{taskTemplateId,jdbcType=VARCHAR}, ",
			"#{bankId,jdbcType=VARCHAR}, #{dataDate,jdbcType=VARCHAR}, ",
			"#{innerLastDate,jdbcType=VARCHAR}, #{inputOwner,jdbcType=VARCHAR}, ",
			"#{reviewOwner,jdbcType=VARCHAR}, #{auditSelfOwner,jdbcType=VARCHAR}, ",
			"#{auditSupOwner,jdbcType=VARCHAR}, #{status1,jdbcType=VARCHAR}, ",
			"#{status2,jdbcType=VARCHAR})" })
	int insert(TaskInstanceBanks record);

	/**
	 * Has no SQL annotation, so MyBatis binds it by method name.
	 */
	int insertSelective(TaskInstanceBanks record);

	/**
	 * Returns null when no row matches the full key.
	 */
	@Select({
			"select",
			"SS_ID, TASK_TEMPLATE_ID, BANK_ID, DATA_DATE, INNER_LAST_DATE, INPUT_OWNER, REVIEW_OWNER, ",
			"AUDIT_SELF_OWNER, AUDIT_SUP_OWNER, STATUS1, STATUS2",
			"from beehive_ti_banks",
			"where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
			"and BANK_ID = #{bankId,jdbcType=VARCHAR}",
			"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}" })
	@ResultMap("BaseResultMap")
	TaskInstanceBanks selectByPrimaryKey(TaskInstanceBanksKey key);

	/**
	 * Has no SQL annotation, so it is bound by method name.
	 */
	int updateByPrimaryKeySelective(TaskInstanceBanks record);

	/**
	 * Overwrites the seven non-key columns, nulls included, and leaves the key untouched. Returns
	 * 0 if the key matches no row.
	 */
	@Update({
			"update beehive_ti_banks",
			"set INNER_LAST_DATE = #{innerLastDate,jdbcType=VARCHAR},",
			"INPUT_OWNER = #{inputOwner,jdbcType=VARCHAR},",
			"REVIEW_OWNER = #{reviewOwner,jdbcType=VARCHAR},",
			"AUDIT_SELF_OWNER = #{auditSelfOwner,jdbcType=VARCHAR},",
			"AUDIT_SUP_OWNER = #{auditSupOwner,jdbcType=VARCHAR},",
			"STATUS1 = #{status1,jdbcType=VARCHAR},",
			"STATUS2 = #{status2,jdbcType=VARCHAR}",
			"where SS_ID = #{ssId,jdbcType=VARCHAR}",
			"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
			"and BANK_ID = #{bankId,jdbcType=VARCHAR}",
			"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}" })
	int updateByPrimaryKey(TaskInstanceBanks record);
}
