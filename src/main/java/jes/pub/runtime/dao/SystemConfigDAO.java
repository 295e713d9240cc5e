package jes.pub.runtime.dao;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.pub.runtime.JesConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

/**
 * Loads the saved configuration (table jes_sys_config) into JesConfig.
 */
@Repository
public class SystemConfigDAO {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** Loads every saved key and value at start, and again after the configuration is saved. */
	@PostConstruct
	public void initJesConfig() {
		final Map<String, String> values = new HashMap<String, String>();
		jdbcTemplate.query("SELECT CONFIG_KEY, CONFIG_VALUE FROM jes_sys_config", (RowCallbackHandler) rs -> {
			values.put(rs.getString(1), rs.getString(2));
		});
		JesConfig.setValues(values);
	}
}
