/*
 * Records each run of a distributed job. ClusterService.issuedDjob inserts a row with status
 * RUNNING, this node's server name and the start time. When the background run ends, updateStatus
 * sets FINISH or ERROR and the end time. That row is matched by all four key columns, so the same
 * values must be passed to both calls.
 */
package jes.subsystem.dao;

import java.util.List;

import jes.pub.entity.DjobInstance;
import jes.pub.entity.DjobInstanceKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * The distributed job instances (table jes_djob_instance), keyed by job id, data date, subsystem and running parameters.
 */
public interface DjobInstanceMapper {

	/**
	 * Returns the instances of every subsystem and parameter set for the job and date; SERVER_NAME
	 * and the times are not selected.
	 */
	@Select("select DJOB_ID, DATA_DATE, SS_ID, RUNNING_PARAMS, STATUS from jes_djob_instance"
			+ " where DJOB_ID = #{djobId} and DATA_DATE = #{dataDate}")
	List<DjobInstance> getdjobInstanceByDjobIdAndDate(@Param("djobId") String djobId, @Param("dataDate") String dataDate);

	/**
	 * Every key column must match exactly, so runningParams must be the same JSON text that was
	 * inserted, character for character.
	 */
	@Delete("delete from jes_djob_instance where DJOB_ID = #{djobId} and DATA_DATE = #{dataDate}"
			+ " and SS_ID = #{ssId} and RUNNING_PARAMS = #{runningParams}")
	int deleteByPrimaryKey(DjobInstanceKey key);

	@Insert("insert into jes_djob_instance (DJOB_ID, DATA_DATE, SS_ID, RUNNING_PARAMS, STATUS, SERVER_NAME, START_TIME)"
			+ " values (#{djobId}, #{dataDate}, #{ssId}, #{runningParams}, #{status}, #{serverName}, #{startTime})")
	int insert(@Param("djobId") String djobId, @Param("dataDate") String dataDate, @Param("ssId") String ssId,
			@Param("runningParams") String runningParams, @Param("status") String status,
			@Param("serverName") String serverName, @Param("startTime") String startTime);

	/**
	 * Returns the number of rows changed, which is 0 when no row has this key.
	 */
	@Update("update jes_djob_instance set STATUS = #{status}, END_TIME = #{endTime} where DJOB_ID = #{djobId}"
			+ " and DATA_DATE = #{dataDate} and SS_ID = #{ssId} and RUNNING_PARAMS = #{runningParams}")
	int updateStatus(@Param("djobId") String djobId, @Param("dataDate") String dataDate, @Param("ssId") String ssId,
			@Param("runningParams") String runningParams, @Param("status") String status, @Param("endTime") String endTime);
}
