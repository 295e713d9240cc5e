package jes.ioc.daoX.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.TaskInstanceKey;
import jes.ioc.dao.beehive.SqlProvider;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

/**
 * 子系统关于任务实例的dao层接口(拆分)
 */
public interface TaskInstanceReportsMapperDao {

	/**
	 * Clears the report list of one task instance using the same three-part key as the
	 * beehive_ti_banks delete. Returns the affected row count, which is 0 when the instance has no
	 * reports.
	 */
	@Delete("delete from beehive_ti_reports where SS_ID = #{ssId,jdbcType=VARCHAR} and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR} and DATA_DATE = #{dataDate,jdbcType=VARCHAR}")
	int deleteByPrimary(TaskInstanceKey key);

	/**
	 *  查询补报的授权机构列表
	 * @param argParams 查询参数 ssId  REPORT_ID  DATA_DATE 子系统,报表,实例日期
	 * @return List<Map<String,Object>>
	 * @Description: 查询补报的授权机构列表
	 */
	@SelectProvider(type = SqlProvider.class , method = "getInstanceCheckReport")
	List<Map<String,Object>> getInstanceCheckReport(Map<String, String> argParams);

	/**
	 *  查询实例对应的报表列表
	 * @param argParams 查询参数 ssId  taskTemplateId  dataDate 子系统,任务模板,实例日期
	 * @return List<String> 报表id列表
	 * @Description: 查询实例对应的报表列表
	 */
	@Select("SELECT REPORT_ID FROM beehive_ti_reports WHERE SS_ID=#{ssId,jdbcType=VARCHAR}  AND TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR} AND DATA_DATE=#{dataDate,jdbcType=VARCHAR} ORDER BY RUN_ORDER")
	List<String> getInstanceReports(Map<String, String> argParams);

	/**
	 * 通过子系统id，任务模板id，实例日期，查询所有报表实例
	 * @param argParams 查询参数 ssId  taskTemplateId  dataDate 子系统,任务模板,实例日期
	 * @return List<Map<String,String>> 报表id及报表名称
	 * @Description: 查询实例对应的报表列表
	 */
	@Select("SELECT r.REPORT_ID,r.REPORT_NAME FROM  beehive_ti_reports i INNER JOIN beehive_report r ON r.SS_ID=i.SS_ID AND r.REPORT_ID = i.REPORT_ID INNER JOIN beehive_caliber c ON (c.report_id=i.report_id OR c.report_id=r.BASE_REPORT) AND c.start_date<=i.data_date AND c.end_date >=i.data_date WHERE i.SS_ID=#{ssId,jdbcType=VARCHAR} AND i.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR} AND i.DATA_DATE=#{dataDate,jdbcType=VARCHAR} ORDER BY i.RUN_ORDER")
	List<Map<String,String>> getInstanceReportsByOrder(Map<String, String> argParams);

	/**
	 * 通过子系统id，任务模板id，实例日期，查询所有报表实例
	 * @param key 主键类
	 * @return List<String> 报表实例
	 * @Description: 查询实例对应的报表列表
	 */
	@Select("SELECT i.REPORT_ID FROM  beehive_ti_reports i WHERE i.SS_ID=#{ssId,jdbcType=VARCHAR} AND i.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR} AND i.DATA_DATE=#{dataDate,jdbcType=VARCHAR} ORDER BY i.RUN_ORDER")
	List<String> getInstanceReportIds(TaskInstanceKey key);

	/**
	 *  通过子系统id，任务模板id，实例日期，查询所有报表实例，加上报表状态表为INPUT进行过滤
	 * @param argParams 查询参数 ssId  taskTemplateId  dataDate 子系统,任务模板,实例日期
	 * @return List<Map<String,String>> 报表id及报表名称
	 * @Description: 查询实例对应的报表列表
	 */
	@Select("SELECT DISTINCT r.REPORT_ID,r.REPORT_NAME FROM beehive_report_status s JOIN beehive_report r on r.REPORT_ID=s.REPORT_ID AND r.SS_ID=s.SS_ID  WHERE s.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR} AND s.DATA_DATE=#{dataDate,jdbcType=VARCHAR} AND   s.INPUT_STATUS='INPUT' AND s.SS_ID=#{ssId,jdbcType=VARCHAR}")
	List<Map<String, String>> getInstanceFilterReportsByOrder(
			Map<String, String> argParams);

	/**
	 * 根据子系统ID ，报表ID ，日期Date查询出该报表对应的所有任务模版
	 * @param ssId
	 * @param reportId
	 * @param date
	 * @return 任务模板id列表
	 */
	@Select("SELECT TASK_TEMPLATE_ID FROM  beehive_ti_reports WHERE SS_ID=#{0,jdbcType=VARCHAR} AND REPORT_ID=#{1,jdbcType=VARCHAR} AND DATA_DATE=#{2,jdbcType=VARCHAR}")
	List<String> getTaskTemplateIdByReportId(String ssId, String reportId,
			String date);
	/**
	 * 任务实例信息及报表采集审核流程信息查询
	 * 		审核流程信息查询
	 * @param rowBounds 分页参数
	 * @param argParams 查询参数
	 * @return 审核流程信息
	 */
	@SelectProvider(type = SqlProvider.class, method = "queryAuditFlowInfos")
	List<Map<String,String>> queryAuditFlowInfos(RowBounds rowBounds,
			Map<String,String> argParams);
	/**
	 * 获取任务实例信息
	 * 		查询出任务实例信息的总数
	 * @param argParams
	 * @return 总数
	 */
	@SelectProvider(type = SqlProvider.class, method = "queryAuditFlowInfoCount")
	int queryAuditFlowInfoCount(Map<String,String> argParams);

	/**
	 * Finds templates whose instance on dataDate includes the given report and also covers the
	 * given bank. The join on SS_ID, TASK_TEMPLATE_ID and DATA_DATE ties both rows to the same
	 * instance. A template can repeat only if either table holds repeated rows. Parameters bind by
	 * position: #{0} ssId, #{1} reportId, #{2} dataDate, #{3} bankId. Reordering the Java
	 * arguments changes what the query matches.
	 */
	@Select({
		"SELECT r.TASK_TEMPLATE_ID FROM  beehive_ti_reports r, beehive_ti_banks b ",
		"WHERE r.TASK_TEMPLATE_ID = b.TASK_TEMPLATE_ID and r.SS_ID = b.SS_ID and r.DATA_DATE = b.DATA_DATE",
		"AND r.SS_ID=#{0,jdbcType=VARCHAR} AND r.REPORT_ID=#{1,jdbcType=VARCHAR} ",
		"AND r.DATA_DATE=#{2,jdbcType=VARCHAR} AND b.BANK_ID=#{3,jdbcType=VARCHAR}"
	})
	List<String> getTaskTemplateIdByReportIdAndBankId(String ssId, String reportId, String dataDate, String bankId);
}
