/*
 * Maps rows of beehive_batch_err onto BatchErr objects, keyed by the three columns BATCH_ID,
 * ERROR_TIME and THREAD_ID. It adds annotated key-based delete, insert, select and update to what
 * BatchErrMapperDAO declares, and each int result is the number of rows affected.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.BatchErr;
import jes.beehive.entity.BatchErrKey;
import jes.ioc.daoX.beehive.BatchErrMapperDAO;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface BatchErrMapper extends BatchErrMapperDAO {
    @Delete({
        "delete from beehive_batch_err",
        "where BATCH_ID = #{batchId,jdbcType=VARCHAR}",
          "and ERROR_TIME = #{errorTime,jdbcType=VARCHAR}",
          "and THREAD_ID = #{threadId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(BatchErrKey key);

    /**
     * Writes every column, so null fields are stored as NULL values rather than skipped.
     */
    @Insert({
        "insert into beehive_batch_err (BATCH_ID, ERROR_TIME, ",
        "THREAD_ID, DATA_DATE, ",
        "BANK_ID, REPORT_ID, ",
        "OPERATE, ERROR_MSG)",
        "values (#{batchId,jdbcType=VARCHAR}, #{errorTime,jdbcType=VARCHAR}, ",
        "#{threadId,jdbcType=VARCHAR}, #{dataDate,jdbcType=VARCHAR}, ",
        "#{bankId,jdbcType=VARCHAR}, #{reportId,jdbcType=VARCHAR}, ",
        "#{operate,jdbcType=VARCHAR}, #{errorMsg,jdbcType=VARCHAR})"
    })
    int insert(BatchErr record);

    /**
     * Has no annotation, so MyBatis binds it, like updateByPrimaryKeySelective, to a statement by
     * its id in this mapper's namespace.
     */
    int insertSelective(BatchErr record);


    /**
     * BaseResultMap is resolved in this mapper's namespace, and the key object supplies all three
     * WHERE values.
     */
    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "BATCH_ID, ERROR_TIME, THREAD_ID, DATA_DATE, BANK_ID, REPORT_ID, OPERATE, ERROR_MSG",
        "from beehive_batch_err",
        "where BATCH_ID = #{batchId,jdbcType=VARCHAR}",
          "and ERROR_TIME = #{errorTime,jdbcType=VARCHAR}",
          "and THREAD_ID = #{threadId,jdbcType=VARCHAR}"
    })
    BatchErr selectByPrimaryKey(BatchErrKey key);

    int updateByPrimaryKeySelective(BatchErr record);

    /**
     * Overwrites all five non-key columns, nulls included; the key columns themselves cannot be
     * changed here.
     */
    @Update({
        "update beehive_batch_err",
        "set DATA_DATE = #{dataDate,jdbcType=VARCHAR},",
          "BANK_ID = #{bankId,jdbcType=VARCHAR},",
          "REPORT_ID = #{reportId,jdbcType=VARCHAR},",
          "OPERATE = #{operate,jdbcType=VARCHAR},",
          "ERROR_MSG = #{errorMsg,jdbcType=VARCHAR}",
        "where BATCH_ID = #{batchId,jdbcType=VARCHAR}",
          "and ERROR_TIME = #{errorTime,jdbcType=VARCHAR}",
          "and THREAD_ID = #{threadId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(BatchErr record);
}
