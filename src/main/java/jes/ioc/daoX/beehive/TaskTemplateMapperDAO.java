/*
 * Declares MyBatis mapper statements for task templates and for the institution trees built from
 * task instances. getTaskTemplates pages through RowBounds, and selectTemplatesCount takes the
 * same kind of request map so a caller can show one page and the total; both take their SQL from
 * SqlProvider. The tree queries share one shape. A source of institutions is inner-joined to
 * beehive_task_inst rows for ssId, taskTemplateId and dataDate, and a parent is reported only when
 * that parent also has such a row. A template's role assignment is read through getCheckedRole and
 * written with deleteBy3PrimaryKeyForTaskTpl and addRoleTaskTpl against jes_role_resource.
 */
package jes.ioc.daoX.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.TaskTemplate;
import jes.ioc.dao.beehive.SqlProvider;
import jes.tools.ParentChild;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.type.JdbcType;

public interface TaskTemplateMapperDAO {

    /**
     * 获取模板信息
     */
    @SelectProvider(type = SqlProvider.class, method = "getTaskTemplates")
    @ResultMap("MapWithSummaryTypeName")
    List<TaskTemplate> getTaskTemplates(RowBounds rb, Map<String, String> reqMap);
    /**
     * 获取模板信息的分页信息
     */
    @SelectProvider(type = SqlProvider.class, method = "selectTemplatesCount")
    int selectTemplatesCount(Map<String, String> reqMap);

    /**
     * Returns every template of every ss id, ordered by task_batch only, so templates that share a
     * batch value come back in no fixed order among themselves.
     */
    @Select("select * from beehive_task_template order by task_batch ")
    @ResultMap("BaseResultMap")
    public List<TaskTemplate> getAllTaskTemplate();

    /**
     * Expects the params keys ssId and taskTemplateId. The left join keeps a template whose
     * summary type has no row in jes_inst_summary_types and labels it with the fixed name '行政机构'.
     * A template with no SUMMARY_TYPE_ID gets the same label, since the join cannot match. The
     * list is empty when the id is unknown.
     */
    @Select("select t.*,case when s.summary_type_name is null then '行政机构' else s.summary_type_name end as summary_type_name from beehive_task_template t "
            + "left join jes_inst_summary_types s on s.ss_id=t.ss_id and s.summary_type_id=t.summary_type_id "
            + "where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR}")
    @ResultMap("MapWithSummaryTypeName")
    List<TaskTemplate> getTaskTemplateByTaskTemplateId(Map<String,String> params);

    /**
     * Returns light rows for a drop-down: five columns for each template of the given ssId,
     * ordered by template id, as raw maps instead of TaskTemplate objects.
     */
    @Select("select SS_ID,TASK_TEMPLATE_ID,TASK_TEMPLATE_NAME,TASK_FREQUENCE,SUMMARY_TYPE_ID from beehive_task_template where ss_id=#{ssId,jdbcType=VARCHAR} order by task_Template_Id")
    List<Map<String,String>> getTaskTemplatesForCombo(String ssId);

    /**
     * Builds a parent/child list for one summary type. Institutions come from jes_summary_all
     * filtered by summaryTypeId, and each must have a task instance for ssId, taskTemplateId and
     * dataDate. The parent is filled only when the parent also has such an instance; otherwise it
     * is null. For example, B under A becomes a top-level node when A has no instance on that
     * date. DISTINCT collapses the repeats caused by several matching instance rows.
     */
    @Results({
            // INST_ID fills ParentChild.child and PARENT_INST_ID fills ParentChild.parent; each
            // annotated ParentChild query below repeats this mapping.
            @Result(property = "child", column = "INST_ID", javaType = String.class,
                    jdbcType = JdbcType.VARCHAR),
            @Result(property = "parent", column = "PARENT_INST_ID", javaType = String.class,
                    jdbcType = JdbcType.VARCHAR)
    })
    @Select("select distinct i.inst_id,t2.INST_ID as parent_inst_id "
            + "from (select * from jes_summary_all where type_id=#{summaryTypeId,jdbcType=VARCHAR}) i inner join"
            + "(select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} ) t1 on i.inst_id =t1.INST_ID "
            + "left join (select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} ) t2 on i.parent_inst_id=t2.INST_ID "
            + "order by t2.INST_ID,i.inst_id")
    public List<ParentChild<String, String>> getInstSummaryRela(Map<String, String> map);

    /**
     * Same tree as getInstSummaryRela but built over jes_inst. Parents therefore follow the
     * institution hierarchy rather than a summary type, and no summaryTypeId key is read.
     */
    @Results({@Result(property = "child", column = "INST_ID", javaType = String.class,
            jdbcType = JdbcType.VARCHAR),
            @Result(property = "parent", column = "PARENT_INST_ID", javaType = String.class,
                    jdbcType = JdbcType.VARCHAR)})
    @Select("select distinct i.inst_id,t2.INST_ID as parent_inst_id "
            + "from jes_inst i inner join"
            + "(select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} ) t1 on i.inst_id =t1.INST_ID "
            + "left join (select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} ) t2 on i.parent_inst_id=t2.INST_ID "
            + "order by t2.INST_ID,i.inst_id")
    List<ParentChild<String, String>> getInstAuthRela(Map<String, String> map);

    /**
     * Narrows getInstAuthRela to task instances whose USER_ID equals userId, in both the child and
     * the parent join. A parent assigned to another user is treated as absent, so its children
     * surface as roots.
     */
    @Results({@Result(property = "child", column = "INST_ID", javaType = String.class,
            jdbcType = JdbcType.VARCHAR),
            @Result(property = "parent", column = "PARENT_INST_ID", javaType = String.class,
                    jdbcType = JdbcType.VARCHAR)})
    @Select("select distinct i.inst_id,t2.INST_ID as parent_inst_id "
            + "from jes_inst i inner join"
            + "(select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} and  t.USER_ID=#{userId,jdbcType=VARCHAR} ) t1 on i.inst_id =t1.INST_ID "
            + "left join (select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} and  t.USER_ID=#{userId,jdbcType=VARCHAR} ) t2 on i.parent_inst_id=t2.INST_ID "
            + "order by t2.INST_ID,i.inst_id")
    List<ParentChild<String, String>> getInstAuthTreeByTask(Map<String, String> map);

    /**
     * Has no inline SQL, so MyBatis binds it to a mapped statement found by the interface and
     * method name, as it does for any unannotated mapper method.
     */
    List<ParentChild<String, String>> getInstAuthTreeByTask2(Map<String, String> map);

    /**
     * Summary-type counterpart of getInstAuthTreeByTask; params must carry summaryTypeId, ssId,
     * taskTemplateId, dataDate and userId.
     */
    @Results({@Result(property = "child", column = "INST_ID", javaType = String.class,
            jdbcType = JdbcType.VARCHAR),
            @Result(property = "parent", column = "PARENT_INST_ID", javaType = String.class,
                    jdbcType = JdbcType.VARCHAR)})
    @Select("select distinct i.INST_ID,t2.INST_ID as PARENT_INST_ID "
            + "from (select * from jes_summary_all where type_id=#{summaryTypeId,jdbcType=VARCHAR}) i inner join"
            + "(select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} and  t.USER_ID=#{userId,jdbcType=VARCHAR} ) t1 on i.inst_id =t1.INST_ID "
            + "left join (select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} and  t.USER_ID=#{userId,jdbcType=VARCHAR} ) t2 on i.parent_inst_id=t2.INST_ID "
            + "order by t2.INST_ID,i.inst_id")
    List <ParentChild<String, String>> getSummaryInstAuthTreeByTask(Map<String,String> params);

    /**
     * Like getInstAuthTreeByTask2, resolved by name because it carries no SQL annotation.
     */
    List <ParentChild<String, String>> getSummaryInstAuthTreeByTask2(Map<String,String> params);

    /**
     * Loads one level of the user's institution tree for lazy expansion. The CASE turns a missing
     * parent into '_root_'. Passing node='_root_' returns the top-level institutions; any other
     * node returns that institution's direct children. Rows come back as maps keyed by INST_ID and
     * PARENT_INST_ID.
     */
    @Select("SELECT i.INST_ID,t2.INST_ID AS PARENT_INST_ID"
            + " FROM jes_inst i INNER JOIN"
            + "(select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} and  t.USER_ID=#{userId,jdbcType=VARCHAR} ) t1 on i.inst_id =t1.INST_ID "
            + "left join (select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR} and  t.USER_ID=#{userId,jdbcType=VARCHAR} ) t2 on i.parent_inst_id=t2.INST_ID "
            + "where case when t2.inst_id is null then '_root_' else  t2.inst_id end = #{node,jdbcType=VARCHAR} order by t2.INST_ID,i.inst_id")
    List<Map<String ,String>> getAsynInstAuthTreeByTask(Map<String,String> params);

    /**
     * One-level loader like getAsynInstAuthTreeByTask, but the institutions and their parent links
     * come from jes_summary_all for summaryTypeId.
     */
    @Select("select i.INST_ID,t2.INST_ID AS PARENT_INST_ID "
            + "FROM (select * from jes_summary_all where type_id=#{summaryTypeId,jdbcType=VARCHAR}) i inner join"
            + "(select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR}  and t.data_date=#{dataDate,jdbcType=VARCHAR} and  t.USER_ID=#{userId,jdbcType=VARCHAR} ) t1 on i.inst_id =t1.INST_ID "
            + "left join (select * from beehive_task_inst t where t.ss_id=#{ssId,jdbcType=VARCHAR}  and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} and t.data_date=#{dataDate,jdbcType=VARCHAR}  and  t.USER_ID=#{userId,jdbcType=VARCHAR} ) t2 on i.parent_inst_id=t2.INST_ID "
            + "where case when t2.inst_id is null then '_root_' else  t2.inst_id end = #{node,jdbcType=VARCHAR} order by t2.INST_ID,i.inst_id")
    List<Map<String ,String>> getAsynSummaryInstAuthTreeByTask(Map<String,String> params);

    /**
     * Lists the enabled roles of ssId. CHECKED is '1' when a jes_role_resource row links the role
     * to resource 'TASK_TPL' with RES_IMP_ID equal to taskTemplateId, and '0' otherwise, so the
     * whole role list can be shown with the current selection marked.
     */
    @Select("SELECT r.ROLE_ID,r.ROLE_NAME, case when s.ROLE_ID is null then '0' else '1' end as CHECKED from jes_auth_role r "
            + "left join jes_role_resource s on r.SS_ID=s.SS_ID and s.RES_ID='TASK_TPL' and s.RES_IMP_ID=#{taskTemplateId,jdbcType=VARCHAR} and r.ROLE_ID=s.ROLE_ID where r.SS_ID=#{ssId,jdbcType=VARCHAR} and ENABLED='Y' order by r.ROLE_ID")
    List<Map<String ,String>> getCheckedRole(Map<String,String> params);

    /**
     * Removes every role link for one resource implementation, keyed by resId, resImpId and ssId,
     * and returns the number of rows deleted, which is zero when none existed. Running it before
     * addRoleTaskTpl lets a caller rebuild a template's role set without leaving stale or
     * duplicate links.
     */
    @Delete({
            "delete from jes_role_resource",
            "where res_id = #{resId,jdbcType=VARCHAR} and res_imp_id = #{resImpId,jdbcType=VARCHAR} and ss_id = #{ssId,jdbcType=VARCHAR}"
    })
    int deleteBy3PrimaryKeyForTaskTpl(Map<String,String> params);

    /**
     * Inserts one role link from the params keys resId, roleId, resImpId, resImpName and ssId.
     * getCheckedRole sees the link as checked only when resId is 'TASK_TPL' and resImpId is the
     * template id.
     */
    @Insert({
            "insert into jes_role_resource (RES_ID, ROLE_ID, ",
            "RES_IMP_ID, RES_IMP_NAME, ",
            "SS_ID)",
            "values (#{resId,jdbcType=VARCHAR}, #{roleId,jdbcType=VARCHAR}, ",
            "#{resImpId,jdbcType=VARCHAR}, #{resImpName,jdbcType=VARCHAR}, ",
            "#{ssId,jdbcType=VARCHAR})"
    })
    int addRoleTaskTpl(Map<String,String> params);

    /**
     * Finds templates of ssId that are bound both to reportId for dataDate in beehive_ti_reports
     * and to bankId in beehive_ti_banks. The report and bank filters sit in the second join's ON
     * clause; with inner joins they filter the same way a WHERE would. A template with several
     * matching report or bank rows is returned once per combination.
     */
    @Select({
        "select",
        "t.SS_ID, t.TASK_TEMPLATE_ID, t.TASK_TEMPLATE_NAME, t.TASK_FREQUENCE, t.TASK_BATCH, t.SYSTEM_DEADLINE, ",
        "t.INNER_DEADLINE, t.START_MODE, t.OFFSET_DAYS, t.START_TIME, t.SUMMARY_TYPE_ID, t.TASK_DESC, ",
        "t.FILE_DESC_REF, t.STATUS1, t.STATUS2, t.CREATE_USER, t.MODIFY_USER, t.MODIFY_TIME, t.NEED_REDAY, ",
        "t.NEED_REVIEW, t.NEED_AUDIT_SELF, t.NEED_FOUR_EYES, t.NEED_AUDIT_SUP, t.AUDIT_SUP_MODE, ",
        "t.NEED_SUBMIT_CHECK, t.BANK_BY_SUM_TYPE, t.INIT_OPERS, t.INIT_AUTO, t.CONSULTANT, t.ETL_JOB_ID",
        "from beehive_task_template t",
        "inner join beehive_ti_reports r on r.SS_ID=t.SS_ID and r.TASK_TEMPLATE_ID=t.TASK_TEMPLATE_ID",
        "inner join beehive_ti_banks b on b.SS_ID=t.SS_ID and b.TASK_TEMPLATE_ID=t.TASK_TEMPLATE_ID",
        "and r.SS_ID = #{ssId,jdbcType=VARCHAR} and r.REPORT_ID = #{reportId,jdbcType=VARCHAR}",
        "and b.BANK_ID = #{bankId,jdbcType=VARCHAR} and r.DATA_DATE=#{dataDate,jdbcType=VARCHAR}",
        "where t.SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    List<TaskTemplate> selectTaskTemplateByReportId(Map<String,String> params);

    /**
     * Returns the parent inst id from jes_inst. It is null when no row matches or the parent
     * column is null. Because the result is a single String, MyBatis raises an error if more than
     * one row matches.
     */
    @Select("SELECT PARENT_INST_ID from jes_inst where INST_ID=#{intId,jdbcType=VARCHAR}")
    public String getInstParent(@Param("intId") String intId);

    /**
     * Looks up the superior institution of instId within summary type summaryId in
     * jes_inst_summary_rela, with the same null and single-row behaviour as getInstParent.
     */
    @Select("SELECT SUPERIOR_INST_ID from jes_inst_summary_rela where SUMMARY_TYPE_ID=#{summaryId,jdbcType=VARCHAR} and SUBORDINATE_INST_ID=#{instId,jdbcType=VARCHAR}")
    public String getInstParentBySummary(@Param("summaryId") String summaryId, @Param("instId") String instId);

}
