/*
 * Maps the links between task templates and reports stored in beehive_tt_reports, where each link
 * carries a RUN_ORDER. Key-based statements take a TaskTemplateReportKey and act on all reports of
 * one template. The map-based queries either join in report names or search the other way, from
 * report ids to templates. getTaskTemplatesOfReport takes reportIds as one comma-separated string:
 * single quotes are stripped, the text is trimmed and split on commas with their surrounding
 * spaces, and each piece is bound as its own parameter, so "'R1', R2" becomes IN (?, ?) with R1
 * and R2.
 */
package jes.ioc.daoX.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.TaskTemplateReport;
import jes.beehive.entity.TaskTemplateReportKey;
import jes.ioc.dao.beehive.SqlProvider;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;

public interface TaskTemplateReportMapperDAO {
    /**
     * Deletes all report links of one template, because only ssId and taskTemplateId are matched,
     * and returns the count removed.
     */
    @Delete({
        "delete from beehive_tt_reports",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
    })
    int deleteByPrimary(TaskTemplateReportKey key);



    /**
     * Returns every link of the template with its RUN_ORDER, in no stated order;
     * getTemplateReportsByOrder returns them sorted.
     */
    @Select({
        "select",
        "SS_ID, TASK_TEMPLATE_ID, REPORT_ID, RUN_ORDER",
        "from beehive_tt_reports",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    List<TaskTemplateReport> selectByPrimary(TaskTemplateReportKey key);

    // 该任务模板关联的报表数量
    @Select({
        "select count(1) from beehive_tt_reports where SS_ID = #{ssId,jdbcType=VARCHAR}",
        "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
    })
    int getCount(TaskTemplateReportKey key);

    /**
     * SQL is built at call time by SqlProvider.getTemplateCheckReport from the params map.
     */
    @SelectProvider(type = SqlProvider.class, method = "getTemplateCheckReport")
    List<Map<String, Object>> getTemplateCheckReport(Map<String, String> params);
    
    /**
     * The inner join drops links whose report id has no beehive_report row in the same ss id. Rows
     * are sorted by RUN_ORDER.
     */
    @Select("SELECT  t.REPORT_ID,r.REPORT_NAME,t.RUN_ORDER  from beehive_tt_reports t "
    		+ "inner join beehive_report r on r.REPORT_ID=t.REPORT_ID and r.SS_ID=t.SS_ID where t.SS_ID=#{ssId,jdbcType=VARCHAR} and t.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR} order by t.RUN_ORDER")
    List<Map<String, Object>> getTemplateReportsByOrder(Map<String, String> params);
    
    /**
     * 获取报表和任务绑定的关系
     * @param params in ssId,reportIds
     */
    @Select("<script>select TASK_TEMPLATE_ID,REPORT_ID from beehive_tt_reports where SS_ID = #{ssId,jdbcType=VARCHAR} and REPORT_ID in "
            + "<foreach item=\"reportId\" collection=\"reportIds.replace(&quot;'&quot;, &quot;&quot;).trim().split(&quot;\\\\s*,\\\\s*&quot;)\" open=\"(\" separator=\",\" close=\")\">"
            + "#{reportId,jdbcType=VARCHAR}</foreach></script>")
    List<Map<String, String>> getTaskTemplatesOfReport(Map<String, String> params);

    /**
     * Only TASK_TEMPLATE_ID and REPORT_ID are selected, so this query cannot fill SS_ID or
     * RUN_ORDER on the returned objects.
     */
    @Select("select TASK_TEMPLATE_ID,REPORT_ID from beehive_tt_reports where SS_ID = #{ssId,jdbcType=VARCHAR}")
    @ResultMap("BaseResultMap")
    List<TaskTemplateReport> getTtReportsBySsid(@Param("ssId") String ssId);
	
}
