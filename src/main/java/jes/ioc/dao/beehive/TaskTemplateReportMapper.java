/*
 * Maps create, read, update and delete calls on beehive_tt_reports, which links a report to a task
 * template under an SS_ID and stores its RUN_ORDER. Delete and select use the three-part key,
 * while insert and update take the full record. The interface also inherits the members of
 * TaskTemplateReportMapperDAO.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.TaskTemplateReport;
import jes.beehive.entity.TaskTemplateReportKey;
import jes.ioc.daoX.beehive.TaskTemplateReportMapperDAO;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface TaskTemplateReportMapper  extends TaskTemplateReportMapperDAO{
    /**
     * All three key parts must match, so this removes a single template-to-report link and returns
     * 0 if the link is absent.
     */
    @Delete({
        "delete from beehive_tt_reports",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and REPORT_ID = #{reportId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(TaskTemplateReportKey key);

    /**
     * RUN_ORDER is bound as DECIMAL, so a null runOrder is inserted as NULL instead of failing
     * type inference.
     */
    @Insert({
        "insert into beehive_tt_reports (SS_ID, TASK_TEMPLATE_ID, ",
          "REPORT_ID, RUN_ORDER)",
        "values (#{ssId,jdbcType=VARCHAR}, #{taskTemplateId,jdbcType=VARCHAR}, ",
          "#{reportId,jdbcType=VARCHAR}, #{runOrder,jdbcType=DECIMAL})"
    })
    int insert(TaskTemplateReport record);

    int insertSelective(TaskTemplateReport record);

    @Select({
        "select",
        "SS_ID, TASK_TEMPLATE_ID, REPORT_ID, RUN_ORDER",
        "from beehive_tt_reports",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and REPORT_ID = #{reportId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    TaskTemplateReport selectByPrimaryKey(TaskTemplateReportKey key);

    int updateByPrimaryKeySelective(TaskTemplateReport record);

    /**
     * RUN_ORDER is the only column written, and the key columns appear only in WHERE, so this can
     * change a report's position but never move the link to another template or report.
     */
    @Update({
        "update beehive_tt_reports",
        "set RUN_ORDER = #{runOrder,jdbcType=DECIMAL}",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and REPORT_ID = #{reportId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(TaskTemplateReport record);
}
