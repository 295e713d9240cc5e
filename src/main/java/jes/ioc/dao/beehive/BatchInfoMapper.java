/*
 * Maps rows of beehive_batch_info, one per BATCH_ID, onto BatchInfo objects. It adds annotated
 * insert, select and full update to what BatchInfoMapperDAO declares. Only the select reads
 * RUN_FLAG; the insert and the full update never name that column, so neither of them sets it.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.BatchInfo;
import jes.ioc.daoX.beehive.BatchInfoMapperDAO;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface BatchInfoMapper extends BatchInfoMapperDAO {
    /**
     * Has no annotation here; like insertSelective and updateByPrimaryKeySelective, it is bound by
     * its id in this mapper's namespace.
     */
    int deleteByPrimaryKey(String batchId);

    /**
     * Binds fifteen columns. TOTAL_OPERATES and FINISH_OPERATES go as DECIMAL, and every other
     * value, START_TIME and DATA_DATE included, goes as VARCHAR.
     */
    @Insert({
        "insert into beehive_batch_info (BATCH_ID, SS_ID, ",
        "OWNER, START_MODE, ",
        "START_TIME, TASK_TEMPLATE_ID, ",
        "DATA_DATE, BANKS, ",
        "REPORTS, OPERATES, ",
        "TOTAL_OPERATES, FINISH_OPERATES, ",
        "HOST, PORT, THREAD_ID)",
        "values (#{batchId,jdbcType=VARCHAR}, #{ssId,jdbcType=VARCHAR}, ",
        "#{owner,jdbcType=VARCHAR}, #{startMode,jdbcType=VARCHAR}, ",
        "#{startTime,jdbcType=VARCHAR}, #{taskTemplateId,jdbcType=VARCHAR}, ",
        "#{dataDate,jdbcType=VARCHAR}, #{banks,jdbcType=VARCHAR}, ",
        "#{reports,jdbcType=VARCHAR}, #{operates,jdbcType=VARCHAR}, ",
        "#{totalOperates,jdbcType=DECIMAL}, #{finishOperates,jdbcType=DECIMAL}, ",
        "#{host,jdbcType=VARCHAR}, #{port,jdbcType=VARCHAR}, #{threadId,jdbcType=VARCHAR})"
    })
    int insert(BatchInfo record);

    int insertSelective(BatchInfo record);


    /**
     * Returns null when no batch has the id. The sixteenth column, RUN_FLAG, appears only in this
     * select.
     */
    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "BATCH_ID, SS_ID, OWNER, START_MODE, START_TIME, TASK_TEMPLATE_ID, DATA_DATE, ",
        "BANKS, REPORTS, OPERATES, TOTAL_OPERATES, FINISH_OPERATES, HOST, PORT, THREAD_ID, RUN_FLAG",
        "from beehive_batch_info",
        "where BATCH_ID = #{batchId,jdbcType=VARCHAR}"
    })
    BatchInfo selectByPrimaryKey(String batchId);

    int updateByPrimaryKeySelective(BatchInfo record);

    /**
     * Sets all fourteen columns other than BATCH_ID and RUN_FLAG, nulls included, and returns 0
     * when no row has the key.
     */
    @Update({
        "update beehive_batch_info",
        "set SS_ID = #{ssId,jdbcType=VARCHAR},",
          "OWNER = #{owner,jdbcType=VARCHAR},",
          "START_MODE = #{startMode,jdbcType=VARCHAR},",
          "START_TIME = #{startTime,jdbcType=VARCHAR},",
          "TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR},",
          "DATA_DATE = #{dataDate,jdbcType=VARCHAR},",
          "BANKS = #{banks,jdbcType=VARCHAR},",
          "REPORTS = #{reports,jdbcType=VARCHAR},",
          "OPERATES = #{operates,jdbcType=VARCHAR},",
          "TOTAL_OPERATES = #{totalOperates,jdbcType=DECIMAL},",
          "FINISH_OPERATES = #{finishOperates,jdbcType=DECIMAL},",
          "HOST = #{host,jdbcType=VARCHAR},",
          "PORT = #{port,jdbcType=VARCHAR},",
          "THREAD_ID = #{threadId,jdbcType=VARCHAR}",
        "where BATCH_ID = #{batchId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(BatchInfo record);
}
