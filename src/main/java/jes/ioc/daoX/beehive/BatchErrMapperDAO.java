/*
 * MyBatis mapper over beehive_batch_err. It pages and counts the error rows of one batch by
 * BATCH_ID. It also deletes the error rows of every batch that beehive_batch_info lists for a
 * subsystem with START_TIME at or before a given time.
 */
package jes.ioc.daoX.beehive;

import java.util.List;

import jes.beehive.entity.BatchErr;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.RowBounds;

public interface BatchErrMapperDAO {
	/**
	 * The RowBounds argument selects the page. getBatchErrsByBatchIdCount applies the same
	 * BATCH_ID filter, so the two agree on the total.
	 */
	@Select({
		"select","BATCH_ID, ERROR_TIME, THREAD_ID, DATA_DATE, BANK_ID, REPORT_ID, OPERATE, ERROR_MSG","from beehive_batch_err",
		"where BATCH_ID = #{batchId,jdbcType=VARCHAR}"
	})
	@ResultMap("BaseResultMap")
	List<BatchErr> getBatchErrsByBatchId(RowBounds rowBounds, String batchId);

	/**
	 * 批量异常删除
	 * @param ssId 子系统id
	 * @param time 保留时长，起始时间
	 * @return 删除的记录数
	 */
	@Delete({
			"delete from beehive_batch_err WHERE BATCH_ID IN (SELECT BATCH_ID FROM beehive_batch_info WHERE  SS_ID=#{0} AND START_TIME<=#{1}) "
	})
	int deleteErrorInfos(String ssId, String time);

	@Select({
			"select COUNT(1) from beehive_batch_err",
			"where BATCH_ID = #{batchId,jdbcType=VARCHAR}"
	})
	int getBatchErrsByBatchIdCount(String batchId);
}
