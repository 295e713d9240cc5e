package jes.utils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.alibaba.druid.util.JdbcConstants;

/**
 * SQL built from query conditions, paging, and JDBC resource closes.
 * <p>
 * A query condition is a request parameter named {@code f.<column>:<op>} (compared as text) or
 * {@code n.<column>:<op>} (compared as a number), e.g. {@code f.t.SS_ID:eq=S1} or {@code f.tt.TASK_FREQUENCE:in='Q','M'}.
 * The operators are eq (=), ne, gt, ge, lt, le, like (contains) and in (a comma list, items optionally quoted);
 * the symbols =, &lt;&gt;, !=, &gt;, &gt;=, &lt;, &lt;= are accepted too. A camelCase column name is written with
 * underscores (ssId gives ss_Id). Parameters with a blank value or another name are ignored. Values are always bound,
 * never written into the SQL. A paged query may also name a request parameter as #{name}, before its condition: the
 * parameter's value is bound there.
 */
public final class JdbcUtil {

	/** The placeholder of the condition in a SQL text; without it the condition is appended. */
	private static final String CONDITION = "${condition}";

	/** Prefix of the map entries that carry the bound values of a MyBatis condition. */
	private static final String BIND_KEY = "_cond";

	/** A request parameter named in a paged query. */
	private static final Pattern NAMED = Pattern.compile("#\\{([^}]+)\\}");

	private static final Pattern PARAM = Pattern
			.compile("([fn])\\.([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)?):(.+)");

	private static final Map<String, String> OPERATORS = new HashMap<String, String>();
	static {
		String[][] ops = { { "eq", "=" }, { "=", "=" }, { "ne", "<>" }, { "<>", "<>" }, { "!=", "<>" },
				{ "gt", ">" }, { ">", ">" }, { "ge", ">=" }, { ">=", ">=" }, { "lt", "<" }, { "<", "<" },
				{ "le", "<=" }, { "<=", "<=" }, { "like", "like" }, { "in", "in" } };
		for (String[] op : ops) {
			OPERATORS.put(op[0], op[1]);
		}
	}

	/** Turns a value into its placeholder in the SQL. */
	private interface Binder {
		String bind(String value);
	}

	private JdbcUtil() {
	}

	/** makeSqlCondition(params, sql, true): the SQL already has a WHERE clause. */
	public static String makeSqlCondition(Map<String, String> params, String sql) {
		return makeSqlCondition(params, sql, true);
	}

	/**
	 * The SQL of a MyBatis provider with the condition of params in place of ${condition} (or appended): each
	 * condition starts with " and " when hasWhere, else they follow one " where ". The values are put into params
	 * under keys _cond0, _cond1, ... and bound as #{_cond0}, ..., so params must be the mapper's parameter map.
	 */
	public static String makeSqlCondition(final Map<String, String> params, String sql, boolean hasWhere) {
		final Map<String, String> bound = new HashMap<String, String>();
		String result = applyCondition(params, sql, hasWhere, new Binder() {
			public String bind(String value) {
				String key = BIND_KEY + bound.size();
				bound.put(key, value);
				return "#{" + key + "}";
			}
		});
		params.putAll(bound);
		return result;
	}

	/**
	 * Runs a page of querySql and the countSql, both with the condition of params (they have a WHERE clause):
	 * answers "total" (the count) and "rows" (the page, start counting from 0, at most limit rows).
	 */
	public static Map<String, Object> getPagingConditonResult(int start, int limit, Map<String, String> params,
			String querySql, String countSql) {
		final List<Object> args = new ArrayList<Object>();
		Binder binder = new Binder() {
			public String bind(String value) {
				args.add(value);
				return "?";
			}
		};
		JdbcTemplate jdbc = JdbcSupportDAO.getJdbcTemplate();
		String count = applyCondition(params, bindNamed(params, countSql, binder), true, binder);
		Integer total = jdbc.queryForObject(count, Integer.class, args.toArray());
		args.clear();
		String query = getPagingSQL(JdbcSupportDAO.getDbType(),
				applyCondition(params, bindNamed(params, querySql, binder), true, binder), start, limit);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("total", total);
		result.put("rows", jdbc.queryForList(query, args.toArray()));
		return result;
	}

	/** A page of the query: limit rows from row start (0 is the first). */
	public static String getPagingSQL(DBType dbType, String sql, int start, int limit) {
		if (dbType != DBType.mysql) {
			throw new UnsupportedOperationException("No paging SQL for " + dbType);
		}
		return sql + " limit " + start + "," + limit;
	}

	/** The tables the SQL reads or writes, by their lower-case name; the values are the names as written. */
	public static Map<String, String> getTables(String sql) {
		List<SQLStatement> statements = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL);
		SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(JdbcConstants.MYSQL);
		for (SQLStatement statement : statements) {
			statement.accept(visitor);
		}
		Map<String, String> tables = new LinkedHashMap<String, String>();
		for (TableStat.Name name : visitor.getTables().keySet()) {
			tables.put(name.getName().toLowerCase(), name.getName());
		}
		return tables;
	}

	public static void closeQuietly(ResultSet rs) {
		JdbcUtils.closeResultSet(rs);
	}

	public static void closeQuietly(Statement statement) {
		JdbcUtils.closeStatement(statement);
	}

	private static String applyCondition(Map<String, String> params, String sql, boolean hasWhere, Binder binder) {
		List<String> conditions = new ArrayList<String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			Matcher m = PARAM.matcher(e.getKey());
			String op = m.matches() ? OPERATORS.get(m.group(3)) : null;
			if (op == null || StringUtil.isBlank(e.getValue())) {
				continue;
			}
			String column = m.group(2).replaceAll("([a-z])([A-Z])", "$1_$2");
			boolean number = "n".equals(m.group(1));
			if ("in".equals(op)) {
				List<String> items = new ArrayList<String>();
				for (String item : e.getValue().split(",")) {
					item = item.trim();
					if (item.length() > 1 && item.startsWith("'") && item.endsWith("'")) {
						item = item.substring(1, item.length() - 1);
					}
					if (!item.isEmpty()) {
						items.add(placeholder(binder, item, number));
					}
				}
				if (!items.isEmpty()) {
					conditions.add(column + " in (" + StringUtil.collectionToDelimitedString(items, ",") + ")");
				}
			} else {
				String value = "like".equals(op) ? "%" + e.getValue() + "%" : e.getValue();
				conditions.add(column + " " + op + " " + placeholder(binder, value, number && !"like".equals(op)));
			}
		}
		String condition = "";
		if (!conditions.isEmpty()) {
			condition = hasWhere ? " and " + StringUtil.collectionToDelimitedString(conditions, " and ")
					: " where " + StringUtil.collectionToDelimitedString(conditions, " and ");
		}
		return sql.contains(CONDITION) ? StringUtil.replace(sql, CONDITION, condition) : sql + condition;
	}

	private static String bindNamed(Map<String, String> params, String sql, Binder binder) {
		Matcher m = NAMED.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, binder.bind(params.get(m.group(1))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String placeholder(Binder binder, String value, boolean number) {
		String p = binder.bind(value);
		return number ? "CAST(" + p + " AS DECIMAL(38,10))" : p;
	}
}
