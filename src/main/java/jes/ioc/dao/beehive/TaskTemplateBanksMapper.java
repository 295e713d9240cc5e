/*
 * Maps create, read, update and delete calls on beehive_tt_banks, where one row is identified by
 * SS_ID, TASK_TEMPLATE_ID and BANK_ID. Delete and select take just that three-part key, while
 * insert and the full update take the whole record carrying the owner columns, INNER_LAST_OFFSET
 * and two status columns. Every column is bound as VARCHAR, and mutating calls return the affected
 * row count. The interface also inherits the members of TaskTemplateBanksMapperDAO.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.TaskTemplateBanks;
import jes.beehive.entity.TaskTemplateBanksKey;
import jes.ioc.daoX.beehive.TaskTemplateBanksMapperDAO;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface TaskTemplateBanksMapper  extends TaskTemplateBanksMapperDAO{
    /**
     * Deletes at most the rows matching all three key parts; with no match, or a null key part, it
     * returns 0.
     */
    @Delete({
        "delete from beehive_tt_banks",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and BANK_ID = #{bankId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(TaskTemplateBanksKey key);

    /**
     * The column list and the placeholder list pair up by position, ten of each, so a new column
     * has to be added to both at the same spot or values land in the wrong columns.
     */
    @Insert({
        "insert into beehive_tt_banks (SS_ID, TASK_TEMPLATE_ID, ",
          "BANK_ID, INPUT_OWNER, ",
          "INNER_LAST_OFFSET, REVIEW_OWNER, ",
          "AUDIT_SELF_OWNER, AUDIT_SUP_OWNER, ",
          "STATUS1, STATUS2)",
        "values (#{ssId,jdbcType=VARCHAR}, #{taskTemplateId,jdbcType=VARCHAR}, ",
          "#{bankId,jdbcType=VARCHAR}, #{inputOwner,jdbcType=VARCHAR}, ",
          "#{innerLastOffset,jdbcType=VARCHAR}, #{reviewOwner,jdbcType=VARCHAR}, ",
          "#{auditSelfOwner,jdbcType=VARCHAR}, #{auditSupOwner,jdbcType=VARCHAR}, ",
          "#{status1,jdbcType=VARCHAR}, #{status2,jdbcType=VARCHAR})"
    })
    int insert(TaskTemplateBanks record);

    int insertSelective(TaskTemplateBanks record);

    /**
     * The selected columns are turned into a TaskTemplateBanks through the BaseResultMap result
     * map; null is returned when no row has this key.
     */
    @Select({
        "select",
        "SS_ID, TASK_TEMPLATE_ID, BANK_ID, INPUT_OWNER, INNER_LAST_OFFSET, REVIEW_OWNER, ",
        "AUDIT_SELF_OWNER, AUDIT_SUP_OWNER, STATUS1, STATUS2",
        "from beehive_tt_banks",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and BANK_ID = #{bankId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    TaskTemplateBanks selectByPrimaryKey(TaskTemplateBanksKey key);

    int updateByPrimaryKeySelective(TaskTemplateBanks record);

    /**
     * Writes all seven non-key columns from the record, so a field left null is stored as NULL
     * rather than kept; the key columns appear only in WHERE and never change here.
     */
    @Update({
        "update beehive_tt_banks",
        "set INPUT_OWNER = #{inputOwner,jdbcType=VARCHAR},",
          "INNER_LAST_OFFSET = #{innerLastOffset,jdbcType=VARCHAR},",
          "REVIEW_OWNER = #{reviewOwner,jdbcType=VARCHAR},",
          "AUDIT_SELF_OWNER = #{auditSelfOwner,jdbcType=VARCHAR},",
          "AUDIT_SUP_OWNER = #{auditSupOwner,jdbcType=VARCHAR},",
          "STATUS1 = #{status1,jdbcType=VARCHAR},",
          "STATUS2 = #{status2,jdbcType=VARCHAR}",
        "where SS_ID = #{ssId,jdbcType=VARCHAR}",
          "and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}",
          "and BANK_ID = #{bankId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(TaskTemplateBanks record);
}
