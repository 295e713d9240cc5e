package jes.subsystem.s;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * JdbcTemplates of the data sources the Spring context declares, by bean name (the program's own is "dataSource").
 */
@Service
public class MuliDatasourceService {

	@Autowired
	private ApplicationContext applicationContext;

	private final Map<String, JdbcTemplate> templates = new ConcurrentHashMap<String, JdbcTemplate>();

	/** Null when no DataSource bean has the name. */
	public JdbcTemplate getJdbcTemplate(String dsName) {
		JdbcTemplate template = templates.get(dsName);
		if (template == null && applicationContext.containsBean(dsName)
				&& applicationContext.isTypeMatch(dsName, DataSource.class)) {
			template = new JdbcTemplate(applicationContext.getBean(dsName, DataSource.class));
			templates.put(dsName, template);
		}
		return template;
	}
}
