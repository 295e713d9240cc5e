/*
 * MyBatis mapper for beehive_batch_info, which holds one row per batch run. The list, count,
 * delete and date-list queries take a string map and get their SQL from SqlProvider; the rest is
 * fixed SQL keyed on SS_ID, START_TIME, BATCH_ID or HOST. Both updates guard RUN_FLAG:
 * updateRunFlag never resets a row already at '1', and the startup reset only touches flags 0 and
 * 3.
 */
package jes.ioc.daoX.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.BatchInfo;
import jes.ioc.dao.beehive.SqlProvider;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

public interface BatchInfoMapperDAO {
	int updateFinishOperate(BatchInfo bi);

	/**
	 * Paged list whose SQL SqlProvider.getBatchInfos builds from params. getBatchInfoCount takes
	 * the same map to give the total.
	 */
	@SelectProvider(type = SqlProvider.class, method = "getBatchInfos")
	@ResultMap(value = "MapWithName")
	List<BatchInfo> getBatchInfos(RowBounds rowBounds, Map<String,String> params);

	@SelectProvider(type = SqlProvider.class, method = "getBatchInfoCount")
	int getBatchInfoCount(Map<String,String> params);

	@DeleteProvider(type=SqlProvider.class,method = "delBatchInfo")
	int delBatchInfo(Map<String,String> params);

	/**
	 * 查询指定时间当前之前的调度计数
	 * @param subSysId  子系统id
	 * @param startTime 开始时间
	 * @return 调度数量
	 */
	@Select("SELECT COUNT(1) FROM beehive_batch_info  WHERE SS_ID=#{0}  AND START_TIME<=#{1}")
	int getBatchInfoCountByTime(String subSysId,String startTime);

	/**
	 * 查询没有异常信息的调度数量
	 * @param subSysId  子系统id
	 * @return 调度数量
	 */
	@Select("SELECT COUNT(1) FROM beehive_batch_info  WHERE  BATCH_ID NOT IN(SELECT DISTINCT BATCH_ID  FROM beehive_batch_err) AND SS_ID=#{0}")
	int getBatchInfoCountByErrNum(String subSysId);

    //获取日期列表
	@SelectProvider(type = SqlProvider.class, method = "getBatchList")
    List<Map<String,Object>> getBatchList(Map<String,String> params);

    /**
     * 如果批量已被标注成功，则不再标注失败  RUN_FLAG=1
     * @param bi
     * @return 更新的记录数
     */
    @Update({
    	"update beehive_batch_info set RUN_FLAG = #{runFlag}, END_TIME = #{endTime,jdbcType=VARCHAR} ",
    	"where BATCH_ID=#{batchId} and RUN_FLAG <> '1'"
    })
    int updateRunFlag(BatchInfo bi);

	/**
	 * Sets RUN_FLAG to 2 on the given HOST's rows flagged 0 or 3. The void return drops the
	 * affected-row count.
	 */
	@Update(
			"update beehive_batch_info set RUN_FLAG = 2 where HOST = #{0}  and RUN_FLAG IN (0,3) "
	)
    void updateRunFlagOnSystemStart(String hostName);
}
