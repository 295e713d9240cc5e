/*
 * Maps create, read, update and delete calls on beehive_task_template, where a template row is
 * identified by SS_ID and TASK_TEMPLATE_ID. Key-based delete and select take a TaskTemplateKey,
 * while insert and the full update move all thirty-two columns of a TaskTemplate. It adds a lookup
 * by template name within one SS_ID and a query taking an EasyMap of parameters. MyBatis joins
 * each annotation's string array with single spaces, so the SQL fragments need no trailing blanks.
 * The interface also inherits the members of TaskTemplateMapperDAO.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.TaskTemplateKey;
import jes.ioc.daoX.beehive.TaskTemplateMapperDAO;
import jes.tools.EasyMap;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface TaskTemplateMapper  extends TaskTemplateMapperDAO{
    /**
     * Removes only the template row; the key has just two parts, so rows in other tables that
     * share this SS_ID and TASK_TEMPLATE_ID are not touched by this statement.
     */
    @Delete({
        "delete from beehive_task_template",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(TaskTemplateKey key);

    /**
     * Thirty-two columns pair by position with thirty-two placeholders; the last line holds three
     * of each, which keeps the pairing intact because ETL_JOB_ID, WORK_DAY_ID and
     * SYSTEM_AUD_DEADLINE line up with etlJobId, workDayId and systemAudDeadline. OFFSET_DAYS is
     * the only column bound as DECIMAL; every other column is bound as VARCHAR, including the flag
     * columns and MODIFY_TIME.
     */
    @Insert({
        "insert into beehive_task_template (SS_ID, TASK_TEMPLATE_ID, ",
          "TASK_TEMPLATE_NAME, TASK_FREQUENCE, ",
          "TASK_BATCH, SYSTEM_DEADLINE, ",
          "INNER_DEADLINE, START_MODE, ",
          "OFFSET_DAYS, START_TIME, ",
          "SUMMARY_TYPE_ID, TASK_DESC, ",
          "FILE_DESC_REF, STATUS1, ",
          "STATUS2, CREATE_USER, ",
          "MODIFY_USER, MODIFY_TIME, ",
          "NEED_REDAY, NEED_REVIEW, ",
          "NEED_AUDIT_SELF, NEED_FOUR_EYES, ",
          "NEED_AUDIT_SUP, AUDIT_SUP_MODE, ",
          "NEED_SUBMIT_CHECK, BANK_BY_SUM_TYPE, ",
          "INIT_OPERS, INIT_AUTO, ",
          "CONSULTANT, ETL_JOB_ID,WORK_DAY_ID,SYSTEM_AUD_DEADLINE)",
        "values (#{ssId,jdbcType=VARCHAR}, #{taskTemplateId,jdbcType=VARCHAR}, ",
          "#{taskTemplateName,jdbcType=VARCHAR}, #{taskFrequence,jdbcType=VARCHAR}, ",
          "#{taskBatch,jdbcType=VARCHAR}, #{systemDeadline,jdbcType=VARCHAR}, ",
          "#{innerDeadline,jdbcType=VARCHAR}, #{startMode,jdbcType=VARCHAR}, ",
          "#{offsetDays,jdbcType=DECIMAL}, #{startTime,jdbcType=VARCHAR}, ",
          "#{summaryTypeId,jdbcType=VARCHAR}, #{taskDesc,jdbcType=VARCHAR}, ",
          "#{fileDescRef,jdbcType=VARCHAR}, #{status1,jdbcType=VARCHAR}, ",
          "#{status2,jdbcType=VARCHAR}, #{createUser,jdbcType=VARCHAR}, ",
          "#{modifyUser,jdbcType=VARCHAR}, #{modifyTime,jdbcType=VARCHAR}, ",
          "#{needReday,jdbcType=VARCHAR}, #{needReview,jdbcType=VARCHAR}, ",
          "#{needAuditSelf,jdbcType=VARCHAR}, #{needFourEyes,jdbcType=VARCHAR}, ",
          "#{needAuditSup,jdbcType=VARCHAR}, #{auditSupMode,jdbcType=VARCHAR}, ",
          "#{needSubmitCheck,jdbcType=VARCHAR}, #{bankBySumType,jdbcType=VARCHAR}, ",
          "#{initOpers,jdbcType=VARCHAR}, #{initAuto,jdbcType=VARCHAR}, ",
          "#{consultant,jdbcType=VARCHAR}, #{etlJobId,jdbcType=VARCHAR}, #{workDayId,jdbcType=VARCHAR}, #{systemAudDeadline,jdbcType=VARCHAR})"
    })
    int insert(TaskTemplate record);

    int insertSelective(TaskTemplate record);

    /**
     * Reads every column that insert writes, in the same order, and maps them through
     * BaseResultMap; MyBatis returns null when no template has this key.
     */
    @Select({
        "select",
        "SS_ID, TASK_TEMPLATE_ID, TASK_TEMPLATE_NAME, TASK_FREQUENCE, TASK_BATCH, SYSTEM_DEADLINE, ",
        "INNER_DEADLINE, START_MODE, OFFSET_DAYS, START_TIME, SUMMARY_TYPE_ID, TASK_DESC, ",
        "FILE_DESC_REF, STATUS1, STATUS2, CREATE_USER, MODIFY_USER, MODIFY_TIME, NEED_REDAY, ",
        "NEED_REVIEW, NEED_AUDIT_SELF, NEED_FOUR_EYES, NEED_AUDIT_SUP, AUDIT_SUP_MODE, ",
        "NEED_SUBMIT_CHECK, BANK_BY_SUM_TYPE, INIT_OPERS, INIT_AUTO, CONSULTANT, ETL_JOB_ID,WORK_DAY_ID,SYSTEM_AUD_DEADLINE ",
        "from beehive_task_template",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    TaskTemplate selectByPrimaryKey(TaskTemplateKey key);
    
    /**
     * No SQL is declared here, so MyBatis looks the statement up by this method's id; the EasyMap
     * entries become the named parameters that statement can use, and the int result is whatever
     * it yields.
     */
    int selectByBatchAndFrequence(EasyMap<String, Object> em);
 
    /**
     * Filters on name instead of key, and only ssId and taskTemplateName are read from the
     * argument. If two templates in one SS_ID share a name, MyBatis throws TooManyResultsException
     * because a single object is expected; with no match it returns null.
     */
    @Select({
        "select",
        "SS_ID, TASK_TEMPLATE_ID, TASK_TEMPLATE_NAME, TASK_FREQUENCE, TASK_BATCH, SYSTEM_DEADLINE, ",
        "INNER_DEADLINE, START_MODE, OFFSET_DAYS, START_TIME, SUMMARY_TYPE_ID, TASK_DESC, ",
        "FILE_DESC_REF, STATUS1, STATUS2, CREATE_USER, MODIFY_USER, MODIFY_TIME, NEED_REDAY, ",
        "NEED_REVIEW, NEED_AUDIT_SELF, NEED_FOUR_EYES, NEED_AUDIT_SUP, AUDIT_SUP_MODE, ",
        "NEED_SUBMIT_CHECK, BANK_BY_SUM_TYPE, INIT_OPERS, INIT_AUTO, CONSULTANT, ETL_JOB_ID,WORK_DAY_ID,SYSTEM_AUD_DEADLINE ",
        "from beehive_task_template",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
        "and TASK_TEMPLATE_NAME = #{taskTemplateName,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    TaskTemplate selectByName(TaskTemplate tt);

    int updateByPrimaryKeySelective(TaskTemplate record);

    /**
     * Overwrites all thirty non-key columns, CREATE_USER among them, so the caller must carry over
     * the original creator and every other field it does not mean to clear. The SET order differs
     * from the insert order, with WORK_DAY_ID and SYSTEM_AUD_DEADLINE ahead of ETL_JOB_ID; that is
     * harmless because each assignment is bound by name, but only the last assignment may lack its
     * trailing comma.
     */
    @Update({
        "update beehive_task_template",
        "set TASK_TEMPLATE_NAME = #{taskTemplateName,jdbcType=VARCHAR},",
          "TASK_FREQUENCE = #{taskFrequence,jdbcType=VARCHAR},",
          "TASK_BATCH = #{taskBatch,jdbcType=VARCHAR},",
          "SYSTEM_DEADLINE = #{systemDeadline,jdbcType=VARCHAR},",
          "INNER_DEADLINE = #{innerDeadline,jdbcType=VARCHAR},",
          "START_MODE = #{startMode,jdbcType=VARCHAR},",
          "OFFSET_DAYS = #{offsetDays,jdbcType=DECIMAL},",
          "START_TIME = #{startTime,jdbcType=VARCHAR},",
          "SUMMARY_TYPE_ID = #{summaryTypeId,jdbcType=VARCHAR},",
          "TASK_DESC = #{taskDesc,jdbcType=VARCHAR},",
          "FILE_DESC_REF = #{fileDescRef,jdbcType=VARCHAR},",
          "STATUS1 = #{status1,jdbcType=VARCHAR},",
          "STATUS2 = #{status2,jdbcType=VARCHAR},",
          "CREATE_USER = #{createUser,jdbcType=VARCHAR},",
          "MODIFY_USER = #{modifyUser,jdbcType=VARCHAR},",
          "MODIFY_TIME = #{modifyTime,jdbcType=VARCHAR},",
          "NEED_REDAY = #{needReday,jdbcType=VARCHAR},",
          "NEED_REVIEW = #{needReview,jdbcType=VARCHAR},",
          "NEED_AUDIT_SELF = #{needAuditSelf,jdbcType=VARCHAR},",
          "NEED_FOUR_EYES = #{needFourEyes,jdbcType=VARCHAR},",
          "NEED_AUDIT_SUP = #{needAuditSup,jdbcType=VARCHAR},",
          "AUDIT_SUP_MODE = #{auditSupMode,jdbcType=VARCHAR},",
          "NEED_SUBMIT_CHECK = #{needSubmitCheck,jdbcType=VARCHAR},",
          "BANK_BY_SUM_TYPE = #{bankBySumType,jdbcType=VARCHAR},",
          "INIT_OPERS = #{initOpers,jdbcType=VARCHAR},",
          "INIT_AUTO = #{initAuto,jdbcType=VARCHAR},",
          "CONSULTANT = #{consultant,jdbcType=VARCHAR},",
          "WORK_DAY_ID = #{workDayId,jdbcType=VARCHAR},",
          "SYSTEM_AUD_DEADLINE = #{systemAudDeadline,jdbcType=VARCHAR},",  	
          "ETL_JOB_ID = #{etlJobId,jdbcType=VARCHAR}",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(TaskTemplate record);
}
