package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The configuration page of a subsystem: its items of jes_sys_config (SS_ID), which SystemConfigDAO loads into
 * JesConfig.
 */
@Service
public class SubSystemConfigService {

	/** CONFIG_KEY, CONFIG_VALUE, CONFIG_NAME and CONFIG_DESC of each item of the subsystem. */
	public List<HashMap<String, Object>> initSubSystemConfigView(String ssId) {
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (Map<String, Object> row : JdbcSupportDAO.getJdbcTemplate().queryForList("select CONFIG_KEY, CONFIG_VALUE,"
				+ " CONFIG_NAME, CONFIG_DESC from jes_sys_config where SS_ID = ? order by CONFIG_KEY", ssId)) {
			items.add(new HashMap<String, Object>(row));
		}
		return items;
	}

	/**
	 * Saves the submitted values: each parameter named like an item of the subsystem "ssId" sets that item's
	 * value; other parameters (ssId, f ...) change nothing.
	 */
	@Transactional
	public void saveConfigFrom(Map<String, String> requestParams) {
		String ssId = requestParams.get("ssId");
		for (Map.Entry<String, String> param : requestParams.entrySet()) {
			JdbcSupportDAO.getJdbcTemplate().update("update jes_sys_config set CONFIG_VALUE = ? where SS_ID = ? and CONFIG_KEY = ?",
					param.getValue(), ssId, param.getKey());
		}
	}
}
