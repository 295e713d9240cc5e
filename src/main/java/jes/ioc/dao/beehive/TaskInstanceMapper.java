/*
 * Maps beehive_task_instance rows, keyed by SS_ID, TASK_TEMPLATE_ID and DATA_DATE, to TaskInstance
 * objects. The filter query pairs each INPUT instance with its template, its report rows and the
 * report names. It keeps only templates listed as RES_IMP_ID in the user's jes_res_authority rows
 * with res_id 'TASK_TPL'. It then requires a beehive_report_status row with input_status 'INPUT'
 * for the same instance. That last join ignores REPORT_ID, so several such status rows would
 * repeat each report row, and distinct t.* collapses the repeats. @Param lets the two String
 * arguments be referenced as #{ssId} and #{userId}.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.TaskInstance;
import jes.beehive.entity.TaskInstanceKey;
import jes.ioc.daoX.beehive.TaskInstanceMapperDao;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface TaskInstanceMapper extends TaskInstanceMapperDao {

	/**
	 * Needs all three key parts. Returns the number of rows removed, which is 0 if none match.
	 */
	@Delete({
		"delete from beehive_task_instance",
		"where SS_ID = #{ssId,jdbcType=VARCHAR}",
		"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
		"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
	})
	int deleteByPrimaryKey(TaskInstanceKey key);

	/**
	 * Writes all 14 columns, storing null properties as NULL. The SYS_AUD_DEADLINE stored here is
	 * the value the late-audit queries in SummaryOfSubmissionsMapper compare NOTPASS_TIME against.
	 */
	@Insert({
		"insert into beehive_task_instance (SS_ID, TASK_TEMPLATE_ID, ",
		"DATA_DATE, TASK_STATUS, ",
		"START_USER, START_TIME, ",
		"START_INPUT_TIME, INNER_DEADLINE, ",
		"CONSULTANT, STATUS1, ",
		"STATUS2, CANCEL_TIME,SYS_REP_DEADLINE,SYS_AUD_DEADLINE)",
		"values (#{ssId,jdbcType=VARCHAR}, #{taskTemplateId,jdbcType=VARCHAR}, ",
		"#{dataDate,jdbcType=VARCHAR}, #{taskStatus,jdbcType=VARCHAR}, ",
		"#{startUser,jdbcType=VARCHAR}, #{startTime,jdbcType=VARCHAR}, ",
		"#{startInputTime,jdbcType=VARCHAR}, #{innerDeadline,jdbcType=VARCHAR}, ",
		"#{consultant,jdbcType=VARCHAR}, #{status1,jdbcType=VARCHAR}, ",
		"#{status2,jdbcType=VARCHAR}, #{cancelTime,jdbcType=VARCHAR}, #{sysRepDeadline,jdbcType=VARCHAR}, "
		+ "#{sysAudDeadline,jdbcType=VARCHAR})"
	})
	int insert(TaskInstance record);

	/**
	 * Has no SQL annotation, so MyBatis binds it by method name.
	 */
	int insertSelective(TaskInstance record);

	/**
	 * Returns null when no row matches the three-part key.
	 */
	@Select({
		"select",
		"SS_ID, TASK_TEMPLATE_ID, DATA_DATE, TASK_STATUS, START_USER, START_TIME, START_INPUT_TIME, ",
		"INNER_DEADLINE, CONSULTANT, STATUS1, STATUS2, CANCEL_TIME,SYS_REP_DEADLINE,SYS_AUD_DEADLINE", 
		"from beehive_task_instance",
		"where SS_ID = #{ssId,jdbcType=VARCHAR}",
		"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
		"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
	})
	@ResultMap("BaseResultMap")
	TaskInstance selectByPrimaryKey(TaskInstanceKey key);

	/**
	 * Has no SQL annotation, so it is bound by method name.
	 */
	int updateByPrimaryKeySelective(TaskInstance record);

	/**
	 * Rewrites all eleven non-key columns, and a null property clears its column. Changing
	 * TASK_STATUS here also decides whether the instance appears in the INPUT-only filter query.
	 */
	@Update({
		"update beehive_task_instance",
		"set TASK_STATUS = #{taskStatus,jdbcType=VARCHAR},",
		"START_USER = #{startUser,jdbcType=VARCHAR},",
		"START_TIME = #{startTime,jdbcType=VARCHAR},",
		"START_INPUT_TIME = #{startInputTime,jdbcType=VARCHAR},",
		"INNER_DEADLINE = #{innerDeadline,jdbcType=VARCHAR},",
		"CONSULTANT = #{consultant,jdbcType=VARCHAR},",
		"STATUS1 = #{status1,jdbcType=VARCHAR},",
		"STATUS2 = #{status2,jdbcType=VARCHAR},",
		"CANCEL_TIME = #{cancelTime,jdbcType=VARCHAR},",
		"SYS_REP_DEADLINE = #{sysRepDeadline,jdbcType=VARCHAR},",
		"SYS_AUD_DEADLINE = #{sysAudDeadline,jdbcType=VARCHAR}",
		"where SS_ID = #{ssId,jdbcType=VARCHAR}",
		"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
		"and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
	})
	int updateByPrimaryKey(TaskInstance record);
	
	/**
	 * 根据用户权限查询填报中的任务实例
	 */
	@Select(" select distinct t.* from (select t1.SS_ID,t1.TASK_TEMPLATE_ID,t1.SYS_REP_DEADLINE, t1.SYS_AUD_DEADLINE,"
			+ "t2.TASK_TEMPLATE_NAME,t1.DATA_DATE,t2.AUDIT_SUP_MODE, t2.SUMMARY_TYPE_ID,t2.NEED_FOUR_EYES,t2.NEED_REVIEW,"
			+ "t2.NEED_AUDIT_SELF, t2.NEED_AUDIT_SUP,t2.NEED_SUBMIT_CHECK,t2.TASK_DESC,t2.FILE_DESC_REF,t3.REPORT_ID,t4.REPORT_NAME "
			+ "FROM beehive_task_instance t1  inner join beehive_task_template t2 on t1.ss_id=t2.ss_id and t1.task_template_id=t2.task_template_id  "
			+ "inner join beehive_ti_reports t3 on t1.ss_id=t3.ss_id and t1.task_template_id=t3.task_template_id and t1.data_date=t3.data_date  "
			+ "inner join beehive_report t4 on t3.report_id=t4.report_id "
				+ "where t1.task_status = 'INPUT' and t1.ss_id=#{ssId,jdbcType=VARCHAR} and t1.task_template_id in ( "
					+ "select r.RES_IMP_ID from jes_res_authority r where r.ss_id = #{ssId,jdbcType=VARCHAR}  "
						+ "and r.res_id= 'TASK_TPL'  and r.user_id=#{userId,jdbcType=VARCHAR})"
			+ ")t join beehive_report_status s  on t.task_template_id=s.task_template_id and t.ss_id=s.ss_id and s.data_date=t.data_date  "
				+ " where s.input_status='INPUT' and s.ss_id=#{ssId,jdbcType=VARCHAR}"
			)
	List<Map<String, String>> selectTaskInstanceFilterList(@Param("ssId") String ssId, @Param("userId") String userId);

	/**
	 * Has no annotation, so both its SQL and the map keys it reads come from a statement bound by
	 * this method name.
	 */
	List<Map<String, String>> selectTaskInstanceListBySelectType(Map<String, String> map);
}
