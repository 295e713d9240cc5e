package jes.subsystem.s;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The outside dependencies of an object, e.g. of a task template (FOR_WHAT 'TASK_TEMPLATE'), in vine_depend_info.
 * A dependency is met for a data date when the outside job has written its flag (DEPEND_TYPE, FLAG_ID,
 * DATA_DATE) into vine_depend_flag. The kinds of dependency are the dictionary entries of type VINE_DEPEND_TYPE.
 */
@Service
public class DependService {

	/** DEPEND_TYPE and DEPEND_NAME of the kinds of dependency. */
	public List<Map<String, Object>> getDependList() {
		return JdbcSupportDAO.getJdbcTemplate().queryForList("select DICT_KEY as DEPEND_TYPE, DICT_VALUE as DEPEND_NAME"
				+ " from jes_dictionary where DICT_TYPE = 'VINE_DEPEND_TYPE' order by DICT_KEY");
	}

	/** The dependency rows of the object. */
	public List<Map<String, Object>> getDependInfoList(String objId, String ssId, String objType) {
		return JdbcSupportDAO.getJdbcTemplate().queryForList("select SS_ID, BUS_ID, FOR_WHAT, DEPEND_TYPE, FLAG_ID, PARAM"
				+ " from vine_depend_info where BUS_ID = ? and SS_ID = ? and FOR_WHAT = ? order by DEPEND_TYPE, FLAG_ID",
				objId, ssId, objType);
	}

	public void deleteDependInfo(String objId, String ssId) {
		JdbcSupportDAO.getJdbcTemplate().update("delete from vine_depend_info where BUS_ID = ? and SS_ID = ?", objId, ssId);
	}

	/** True when every dependency of the object has its flag for the data date (or it has none). */
	public boolean checkDepend(String objId, String dataDate, String ssId, String objType) {
		Integer unmet = JdbcSupportDAO.getJdbcTemplate().queryForObject("select count(*) from vine_depend_info d"
				+ " where d.BUS_ID = ? and d.SS_ID = ? and d.FOR_WHAT = ? and not exists (select 1 from vine_depend_flag f"
				+ " where f.DEPEND_TYPE = d.DEPEND_TYPE and f.FLAG_ID = d.FLAG_ID and f.DATA_DATE = ?)",
				Integer.class, objId, ssId, objType, dataDate);
		return unmet == 0;
	}
}
