package jes.subsystem.s;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.DBType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

/**
 * Hands out the program's JdbcTemplate (bean jdbcTemplate) to static callers, with a few query helpers.
 */
@Component
public class JdbcSupportDAO {

	private static JdbcTemplate jdbcTemplate;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate template) {
		jdbcTemplate = template;
	}

	public static JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/** The database is MariaDB, which the SQL treats as mysql. */
	public static DBType getDbType() {
		return DBType.mysql;
	}

	/** The column labels of the query's result, e.g. of "select * from T where 1<>1". */
	public static List<String> getFieldName(String sql) {
		return jdbcTemplate.query(sql, new ResultSetExtractor<List<String>>() {
			@Override
			public List<String> extractData(ResultSet rs) throws SQLException {
				ResultSetMetaData md = rs.getMetaData();
				List<String> names = new ArrayList<String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					names.add(md.getColumnLabel(i));
				}
				return names;
			}
		});
	}

	/** At most maxRows rows of the query. */
	public static List<Map<String, Object>> getMaxCountDatas(String sql, int maxRows) {
		JdbcTemplate template = new JdbcTemplate(jdbcTemplate.getDataSource());
		template.setMaxRows(maxRows);
		return template.queryForList(sql);
	}

	/** The first column of the first row as text, or null without rows. */
	public static String queryForString(String sql, Object[] args) {
		return jdbcTemplate.query(sql, new ResultSetExtractor<String>() {
			@Override
			public String extractData(ResultSet rs) throws SQLException {
				return rs.next() ? rs.getString(1) : null;
			}
		}, args);
	}

	/** The rows as a map from the first column to the second, in row order. */
	public static Map<String, String> queryForValueMapBy2Column(String sql, Object[] args) {
		return jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException {
				Map<String, String> map = new LinkedHashMap<String, String>();
				while (rs.next()) {
					map.put(rs.getString(1), rs.getString(2));
				}
				return map;
			}
		}, args);
	}

	public List<Map<String, Object>> queryForList(String sql) {
		return jdbcTemplate.queryForList(sql);
	}
}
