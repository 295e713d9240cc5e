package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.tools.Entry;

import org.springframework.stereotype.Service;

/**
 * A user's authority: institutions (jes_inst_authority), resources (jes_res_authority) and subsystems.
 */
@Service
public class AuthorityService {

	/** The ids of the institutions the user may access in the subsystem. */
	public Set<String> getInstAuthority(String ssId, String userId) {
		return new HashSet<String>(JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select INST_ID from jes_inst_authority where SS_ID = ? and USER_ID = ?", String.class, ssId, userId));
	}

	/**
	 * The ids (RES_IMP_ID) of the resources of kind resId the user is granted in the subsystem, e.g. report ids
	 * for "REPORT_BEEHIVE" or menu ids for "MENU".
	 */
	public Set<String> getAllResImpIdByUserId(String ssId, String resId, String userId) {
		return new HashSet<String>(JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select RES_IMP_ID from jes_res_authority where SS_ID = ? and RES_ID = ? and USER_ID = ?",
				String.class, ssId, resId, userId));
	}

	/** (SS_ID, SS_NAME) of the subsystems the user holds any institution or resource authority in. */
	public List<Entry<String, String>> getAllSsidByUserId(String userId) {
		List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select SS_ID, SS_NAME from jes_sub_system where SS_ID in (select SS_ID from jes_inst_authority"
						+ " where USER_ID = ? union select SS_ID from jes_res_authority where USER_ID = ?) order by SS_ORDER, SS_ID",
				userId, userId);
		List<Entry<String, String>> result = new ArrayList<Entry<String, String>>();
		for (Map<String, Object> row : rows) {
			result.add(new Entry<String, String>((String) row.get("SS_ID"), (String) row.get("SS_NAME")));
		}
		return result;
	}

	/** DEPART_ID and DEPART_NAME of the departments; jes_department is not split by subsystem, so these are all of them. */
	public List<Map<String, Object>> getDepartmentBySSID(String ssId) {
		return JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select DEPART_ID, DEPART_NAME from jes_department order by DEPART_ID");
	}
}
