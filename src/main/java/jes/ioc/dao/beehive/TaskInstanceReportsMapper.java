/*
 * Maps create, read, update and delete calls on the beehive_ti_reports table through MyBatis
 * annotations, one row for each combination of SS_ID, TASK_TEMPLATE_ID, REPORT_ID and DATA_DATE.
 * Delete and select take only that four-part key, while insert and the full update take the whole
 * record, which adds RUN_ORDER and two status columns. Each mutating call returns the number of
 * rows MyBatis reports as affected, and the interface also inherits whatever
 * TaskInstanceReportsMapperDao declares.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.TaskInstanceReports;
import jes.beehive.entity.TaskInstanceReportsKey;
import jes.ioc.daoX.beehive.TaskInstanceReportsMapperDao;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface TaskInstanceReportsMapper  extends TaskInstanceReportsMapperDao{
    /**
     * All four key columns must match; a null key field compares with = as unknown, so nothing is
     * deleted and the call returns 0.
     */
    @Delete({
        "delete from beehive_ti_reports",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and REPORT_ID = #{reportId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(TaskInstanceReportsKey key);

    @Insert({
        "insert into beehive_ti_reports (SS_ID, TASK_TEMPLATE_ID, ",
          "REPORT_ID, DATA_DATE, ",
          "RUN_ORDER, STATUS1, ",
          "STATUS2)",
        "values (#{ssId,jdbcType=VARCHAR}, #{taskTemplateId,jdbcType=VARCHAR}, ",
          "#{reportId,jdbcType=VARCHAR}, #{dataDate,jdbcType=VARCHAR}, ",
          "#{runOrder,jdbcType=DECIMAL}, #{status1,jdbcType=VARCHAR}, ",
          "#{status2,jdbcType=VARCHAR})"
    })
    int insert(TaskInstanceReports record);

    int insertSelective(TaskInstanceReports record);

    /**
     * Columns are mapped through the result map registered as BaseResultMap in this mapper's
     * namespace; MyBatis returns null when no row matches the key.
     */
    @Select({
        "select",
        "SS_ID, TASK_TEMPLATE_ID, REPORT_ID, DATA_DATE, RUN_ORDER, STATUS1, STATUS2",
        "from beehive_ti_reports",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and REPORT_ID = #{reportId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    TaskInstanceReports selectByPrimaryKey(TaskInstanceReportsKey key);

    int updateByPrimaryKeySelective(TaskInstanceReports record);

    /**
     * Overwrites all three non-key columns, so a null field in the record is stored as NULL; the
     * jdbcType on each placeholder lets MyBatis bind that null with a type.
     */
    @Update({
        "update beehive_ti_reports",
        "set RUN_ORDER = #{runOrder,jdbcType=DECIMAL},",
          "STATUS1 = #{status1,jdbcType=VARCHAR},",
          "STATUS2 = #{status2,jdbcType=VARCHAR}",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and REPORT_ID = #{reportId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(TaskInstanceReports record);
}
