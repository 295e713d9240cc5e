/*
 * Supplies the static functions that MVEL report formulas call, each tagged with @JesFunction
 * naming the formula kinds (init, calc, verify, warning, total, abnormity, view and others) where
 * it may appear. Many functions read the per-thread CalcContext from MvelContextManager for the
 * current report, bank, data date, frequency and formula, so they only make sense inside a formula
 * evaluation that has set that context. Values come from SQL text or stored sqlIds run through
 * Spring JdbcTemplate, from cells of the current or other reports through ReportService, from
 * subject and index data, and from parent-child summary relations for totals. In record mode many
 * functions also write CalcResult entries, SqlIdResults, per-bank maps, error messages and
 * dependency entries into the context so a computation can be traced afterwards.
 */
package jes.beehive.mvel.function;

import httl.util.CollectionUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.cell.CellView;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.CalcStatus;
import jes.beehive.mvel.context.SqlIdResult;
import jes.beehive.mvel.context.SqlIdResults;
import jes.beehive.mvel.context.TaskContext;
import jes.exception.JesRuntimeException;
import jes.ioc.s.beehive.ReportService;
import jes.pub.annotation.JesFunction;
import jes.pub.entity.Inst;
import jes.pub.ext.spring.JesContextLoaderListener;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.EasyMap;
import jes.tools.ObjectBuilder;
import jes.tools.ParentChildSummary;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.CacheUtil;
import jes.utils.DateUtil;
import jes.utils.SafeUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.mvel2.MvelContextManager;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class Function {
	private static final Logger logger = Logger.getLogger(Function.class);
	static {
		// Registers the named caches when the class is loaded; parseSqlId reads SQL_ID_CACHE or
		// SQL_IDL_CACHE and getSqlByBvInfo reads BEEHIVE_FUNCTION_SqlByBvInfo, and class
		// initialisation finishes before any static method here can run, so those lookups find
		// their caches registered.
		CacheUtil.registerCache("SQL_ID_CACHE", "Beehive Moudle sqlId reference");
		CacheUtil.registerCache("SQL_IDL_CACHE", "Beehive Moudle sqlIdl reference");
		CacheUtil.registerCache("BEEHIVE_FUNCTION_SqlByBvInfo", "BEEHIVE_FUNCTION_SqlByBvInfo");
	}
	
	/**
	 * Returns the JdbcTemplate that the task's ReportService holds for the named data source;
	 * formulas pass it as the first argument of the sqlValue, sqlValues and sqlv overloads to
	 * query a database other than the default one from JdbcSupportDAO.
	 */
	@JesFunction(type = "init", name = "dataSource", usingTypes = { "init" }, description = "jes.beehive.mvel.function.Function.dataSource", usage="dataSource(\"dsName\")")
	public static JdbcTemplate dataSource(String dsName) {
		return TaskContext.getReportService().getOtherJdbcTemplate(dsName);
	}
	
	/**
	 * Runs the SQLs on the default JdbcTemplate with no subtraction flags, so every SQL's per-bank
	 * values are added into the merged result.
	 */
	@JesFunction(type = "init", name = "sqlValue", usingTypes = { "init" }, description = "jes.beehive.mvel.function.Function.sqlValue", usage="sqlValue(\"SELECT BANK_ID,VALUE FROM xxx WHERE BANK_ID IN ($banks) AND DATA_DATE=$date\",\"SELECT BANK_ID,VALUE FROM xxx WHERE BANK_ID IN ($banks) AND DATA_DATE=$date\",...)")
	public static Map<String, Object> sqlValue(String... sqls) {
		return sqlValue(JdbcSupportDAO.getJdbcTemplate(), null, sqls);
	}
	
	@JesFunction(type = "init", name = "sqlValue", usingTypes = { "init" }, description = "jes.beehive.mvel.function.Function.sqlValue2", usage="sqlValue(dataSource, \"SELECT BANK_ID,VALUE FROM xxx WHERE BANK_ID IN ($banks) AND DATA_DATE=$date\",\"SELECT BANK_ID,VALUE FROM xxx WHERE BANK_ID IN ($banks) AND DATA_DATE=$date\",...)")
	public static Map<String, Object> sqlValue(JdbcTemplate jdbcTemplate, String... sqls) {
		return sqlValue(jdbcTemplate, null, sqls);
	}
	
	/**
	 * Runs each SQL and merges all rows into one map keyed by bank id, summing values that share a
	 * key across rows and across SQLs. subtractions lines up with sqls by index and may be null.
	 * Before running, $banks, the replaceSql tokens and $startDate are filled in, and each
	 * executed SQL is added to the dependency list. The returned map is the same object stored in
	 * the context in record mode.
	 */
	private static Map<String, Object> sqlValue(JdbcTemplate jdbcTemplate, final Boolean[] subtractions, String... sqls) {
		final Map<String, Object> result = new HashMap<String, Object>(); // 循环之前初始化，保证closure里面使用到的变量都是final的
		final CalcContext context = (CalcContext)MvelContextManager.getContext();
		// The first date of the period that contains the data date, for the context's frequency
		// type; it replaces $startDate in every SQL of this call.
		String startDate = Frequence.getInstance(context.getDataDate(), context.getFrequence().getType()).getFirstDate(context.getDataDate());
		// In record mode an array with one slot per SQL and the merged result map are put into the
		// context before the loop; sqlId reads both back after this method returns to fill
		// SqlIdResults, and since the result map is the live object, later merges show up there
		// too.
		if (context.isRecord()) {
			context.putValue(Constant.CALC_CONTEXT_ATTR.sqlValueBankValMaps.name(), new Map[sqls.length]);
			context.putValue(Constant.CALC_CONTEXT_ATTR.sqlValueResult.name(), result);
		}
		for (int i = 0; i < sqls.length; i++) {
			// With no flags given, every SQL counts as positive; otherwise the flag at the same
			// index decides whether this SQL's numeric values are negated.
			final Boolean subtraction = CollectionUtils.isEmpty(subtractions) ? false : subtractions[i];
			@SuppressWarnings("unchecked")
			final Map<String, Object> bankValueMap;
			final int index = i;
			String sql = sqls[i];
			// A blank SQL is skipped before its record slot is filled, so that slot in the per-SQL
			// array stays null.
			if(StringUtil.isBlank(sql)){
				continue;
			}
			if (context.isRecord()) { // 当前公式计算出来的各银行的值
				Map[] bankValueMaps = context.get(Constant.CALC_CONTEXT_ATTR.sqlValueBankValMaps.name());
				// Holds this SQL's own values per bank, after negation but before merging with
				// other SQLs; LinkedHashMap keeps bank ids in the order the rows arrive.
				bankValueMap = new LinkedHashMap<String, Object>(); // key:bankId, value:当前bankId对应的值
				bankValueMaps[index] = bankValueMap;
			} else {
				bankValueMap = null;
			}
			// $banks must be filled before replaceSql runs, because replaceSql's $bank token is a
			// prefix of $banks and would otherwise be substituted into it. The bank list is
			// inserted as the context value concatenated to a string, so an absent value becomes
			// the text null.
			sql = StringUtil.replace(sql, "$banks", context.get(Constant.CALC_CONTEXT_ATTR.bankIds.name())+"");
			sql = replaceSql(sql, context);
			sql = StringUtil.replace(sql, "$startDate", startDate);
			// Every SQL that is executed is also recorded as a dependency of the current formula
			// through addSqlRely.
			addSqlRely(sql);
			// The SQL text is passed through SafeUtil.executeQuietly under the key "sql" and the
			// cast expects a String back; the callback below then runs once per result row.
			jdbcTemplate.query((String)SafeUtil.executeQuietly("sql", new Object[] {"sql", sql}), new RowCallbackHandler() {
			
				public void processRow(ResultSet rs) throws SQLException {
					// Probes for a second column: if getObject(2) throws SQLException the result
					// is treated as a single column. Two-column rows are keyed by column 1 with
					// the value from column 2; single-column rows are keyed by the bank id
					// configured under ssId.SINGLE_BANK_SYSTEM_BANK_ID, with an empty key when
					// that setting is absent.
					boolean hasTwoCols = true;
					try {
						rs.getObject(2);
					} catch (SQLException e) {
						hasTwoCols = false;
					}
					String key = "";
					Object obj = "";
					if (hasTwoCols) {
						key = rs.getString(1);
						obj = rs.getObject(2);
					} else {
						String ssId = context.getReport().getSsId();
						// 获取单一法人SQL公式机构ID，默认空，单一法人机构ID配置key定义规则，ssId.SINGLE_BANK_SYSTEM_BANK_ID
						String singleBankId = JesConfig.getConfigValue(ssId + ".SINGLE_BANK_SYSTEM_BANK_ID", "");
						key = singleBankId;
						obj = rs.getObject(1);
					}
					
					// Negation for a "-" flagged sqlId: a BigDecimal is multiplied by -1 directly,
					// any other Number is first converted through doubleValue, so 25 becomes -25.
					// Null and non-numeric values pass through unchanged.
					if(subtraction){
						if(obj instanceof BigDecimal){
							obj = ((BigDecimal) obj).multiply(new BigDecimal("-1"));
						}else if(obj instanceof Number){
							obj = BigDecimal.valueOf(((Number)obj).doubleValue()).multiply(new BigDecimal("-1"));
						}
					}
					
					// The stored value is re-read by parsing its toString, so whatever was stored
					// first for a key must read as a number for a later merge on that key to
					// succeed.
					if (result.containsKey(key)) { // 如果有重复的银行id，把对应的obj加进去
						BigDecimal n = null;
						Object resultData = result.get(key);
						if(null !=resultData){
							n = new BigDecimal(resultData.toString());
						}
						// Merge cases for a repeated key: existing null and new 7 gives 7;
						// existing 10 and new null leaves 10; both null gives 0; existing 10 and
						// new 5 gives 15; a new non-numeric value adds zero, so existing 10 stays
						// 10 but is now a BigDecimal.
						if (n == null && obj != null) {
							result.put(key, obj);
						} else if (n == null || obj != null) {
							if (n == null && obj == null) { // 都为null的时候，sum返回0。
								result.put(key, 0);
							} else {
								BigDecimal b;
								if (obj instanceof BigDecimal) {
									b = (BigDecimal) obj;
								} else if (obj instanceof Number) {
									b = BigDecimal.valueOf(((Number)obj).doubleValue());
								} else {
									b = BigDecimal.ZERO;
								}
								result.put(key, n.add(b));
							}
						}
					} else {
						// The first value seen for a key is stored as it is, null included; a
						// later row for the same key then takes the n == null branches above.
						result.put(key, obj);
					}
					if (null != bankValueMap) { // 分公式各银行值
						bankValueMap.put(key, obj);
					}
				}
			});
		}
		return result;
	}

	/**
	 * Shorthand for the non-detail form, which reads SQL_SELECT_INIT, strips any ORDER BY and
	 * appends SQL_GROUP_INIT as a group by.
	 */
	private static String parseSqlId(String complateSqlId, int index) {
		return parseSqlId(complateSqlId, index, false);
	}
	
	/**
	 * 解析sqlId
	 * @param index 公式中第几个sqlId从0开始，用来记录值
	 */
	private static String parseSqlId(String complateSqlId, int index, final Boolean isSqlIdl) {
		// The reference is split on ':' into the id and positional parameters, so "A:x:y" gives id
		// A with "1" mapped to x and "2" mapped to y; a parameter value therefore cannot itself
		// contain ':'.
		String[] complateParas = complateSqlId.split(":");
		String sqlIdCacheKey = "SQL_ID_CACHE";
		// Detail and non-detail text for the same id differ in select part, ORDER BY handling and
		// group by, so each form has its own cache. The key is the id alone, so the cached text is
		// the template before $banks and parameters are filled, shared by every bank, date and
		// parameter set.
		if (isSqlIdl) {
			sqlIdCacheKey = "SQL_IDL_CACHE";
		}
		final String sqlId = complateParas[0];
		String sql = (String)CacheUtil.getCacheValue(sqlIdCacheKey, sqlId, new ObjectBuilder<String>(){
		@Override
		public String getObject() {
			// queryForObject expects exactly one row for the id; no row, or any other
			// DataAccessException, is caught below and turns into empty SQL text.
			String sql = "SELECT SQL_SELECT_INIT, SQL_SELECT_DETAIL, SQL_BODY, SQL_GROUP_INIT FROM beehive_sql_id WHERE SQL_ID=?";
			try {
				return JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, new RowMapper<String>(){
					@Override
					public String mapRow(ResultSet rs, int i) throws SQLException {
						String selectPart = null;
						if (isSqlIdl) { // 二次统计
							selectPart = rs.getString("SQL_SELECT_DETAIL");
						} else {
							selectPart = rs.getString("SQL_SELECT_INIT");
						}
						String sqlBody = null;
						try {
							// JDBC Blob positions start at 1, so getBytes(1, length) reads the
							// whole body, decoded as UTF-8. A null or unreadable blob raises an
							// exception that is logged and rethrown as JesRuntimeException naming
							// the sqlId, which stops building this SQL.
							Blob body = rs.getBlob("SQL_BODY");  
							byte[] bytes = body.getBytes(1, (int) body.length());
							sqlBody = new String(bytes, "UTF-8");
						} catch (Exception e) {
							String message = "sqlId:" + sqlId + "，获取SQL_BODY失败";
							logger.error(message, e);
							throw new JesRuntimeException(message);
						}
						String sqlGroupInit = "";
						// Line breaks become spaces and an "order by" in any letter case with
						// whitespace around it is rewritten to " ORDER BY ", so "x\norder  by y"
						// becomes "x ORDER BY y" and the search below only needs one spelling.
						sqlBody = sqlBody.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s[oO][rR][dD][eE][rR]\\s+[bB][yY]\\s", " ORDER BY ");
						if (!isSqlIdl) {
							// Only the non-detail form gets a group by and loses its ORDER BY: the
							// group by is appended after the body, so everything from the first "
							// ORDER BY " onward is cut off first. The detail form keeps the body
							// whole and sqlGroupInit stays empty, so no group by is added.
							sqlGroupInit = StringUtil.isBlank(rs.getString("SQL_GROUP_INIT")) ? "" : rs.getString("SQL_GROUP_INIT").trim();
							// 一次统计，判断SQL_BODY是否含有order by子句并将order by子句去除
							String upperCaseSqlBody = sqlBody.toUpperCase();
							if (upperCaseSqlBody.indexOf(" ORDER BY ") != -1) {
								sqlBody = sqlBody.substring(0, upperCaseSqlBody.indexOf(" ORDER BY "));
							} 
						}
						// With select part "BANK_ID, SUM(AMT)", body "T WHERE X=1 ORDER BY Y" and
						// group init "BANK_ID" the non-detail result is "select BANK_ID, SUM(AMT)
						// from T WHERE X=1 group by BANK_ID".
						return "select " + selectPart + " from " + sqlBody + (StringUtil.isBlank(sqlGroupInit) ? "" : " group by " + sqlGroupInit);
					}	
				}, sqlId);
			} catch (DataAccessException e) {
				// An unknown id is logged with a JesMetaDataDefineException but not thrown; the
				// builder returns empty text instead.
				logger.error("sqlId[" + sqlId + "] can't be found!", new JesMetaDataDefineException("sqlId[\"" + sqlId + "\"] can't be found!"));
				return "";
			}
			}
		});
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		// $banks is filled after the cache lookup, so the cached template stays independent of the
		// bank list.
		sql = StringUtil.replace(sql, "$banks", context.get(Constant.CALC_CONTEXT_ATTR.bankIds.name())+"");
		SqlIdResult sqlIdResult = null;
		if (!isSqlIdl && context.isRecord()) { // 二次公式里面的sqlId需要在二次公式明细中显示，所以二次公式里面的sqlId不放入计算中
			// Only non-detail sqlIds in record mode get an entry; it sits at the position the
			// caller passed, the same position sqlValue uses for its per-SQL bank map, and
			// collects each positional parameter in the loop below.
			sqlIdResult = getSqlIdResults().getIfNullAndCreate(index, sqlId);
		}
		Map<String, String> map = new HashMap<String, String>();
		// Custom context parameters go in first, so a positional parameter under the same key
		// ("1", "2", and so on) replaces them.
		if (context.get("extendsContext") != null) {
			map.putAll((Map<String, String>) context.get("extendsContext"));
		}
		for (int i = 1; i < complateParas.length; i++) {
			map.put(String.valueOf(i), complateParas[i]);
			if (null != sqlIdResult) {
				sqlIdResult.addParam(complateParas[i]);
			}
		}
		// The combined map is applied to the template through StringUtil.makeTruthString; the
		// resulting SQL is logged at warn level whenever the environment is dev or debug logging
		// is enabled.
		sql = StringUtil.makeTruthString(sql, map);
		if (JesConfig.isDevEnv() || logger.isDebugEnabled()) {
			logger.warn("parse sqlId[" + complateSqlId +"] ---->" + sql);
		}
		return sql;
	}
	
	/**
	 * A leading "-" on an id marks that SQL for negation and is removed before parsing, so "-A:1"
	 * runs id A with parameter 1 and subtracts its values. Position i is passed to parseSqlId so
	 * SqlIdResults entries and sqlValue's per-SQL bank maps share the same indexes.
	 */
	@JesFunction(type = "init", name = "sqlId", usingTypes = { "init", "trace" }, description = "jes.beehive.mvel.function.Function.sqlId", usage="sqlId(\"id1:param1:param2:param3\",\"id2\",\"id3\",...)")
	public static Map<String, Object> sqlId(String... ids) {
		String[] sqls = new String[ids.length];
		Boolean[] subtractions = new Boolean[ids.length];
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			if(id.startsWith("-")){
				id = id.substring(1);
				subtractions[i] = true;
			}else{
				subtractions[i] = false;
			}
			
			sqls[i] = parseSqlId(id, i);
		}
		Map<String, Object> result = sqlValue(JdbcSupportDAO.getJdbcTemplate(), subtractions, sqls);
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		SqlIdResults sqlIdResults = getSqlIdResults();
		// Relies on sqlValue having stored the merged result and the per-SQL bank maps in the
		// context during the call just made; each map is attached to the SqlIdResults entry at the
		// same position.
		if (context.isRecord() && null != sqlIdResults) { // 设置id和公式值的对应关系以及每个id对应的各银行的值
			sqlIdResults.setValue(context.get(Constant.CALC_CONTEXT_ATTR.sqlValueResult.name()));
			Map[] bankValMaps = context.get(Constant.CALC_CONTEXT_ATTR.sqlValueBankValMaps.name());
			for (int i = 0; i < bankValMaps.length; i++) {
				sqlIdResults.get(i).setValues(bankValMaps[i]);
			}
		}
		return result;
	}
	
	/**
	 * Builds a single sqlId at position 0 and returns its scalar through sqlv, so the query must
	 * yield one row with one numeric column.
	 */
	@JesFunction(type = "calc", name = "sqlIdv", usingTypes = { "calc", "verify", "warning", "total"}, description = "jes.beehive.mvel.function.Function.sqlIdv",  usage="sqlIdv(\"id1:param1:param2:param3\")")
	public static BigDecimal sqlIdv(String id) {
		String sql = parseSqlId(id, 0);
		return sqlv(JdbcSupportDAO.getJdbcTemplate(), sql);
	}

	/**
	 * Same as the overload below on the default JdbcTemplate.
	 */
	@JesFunction(type = "init", name = "sqlValues", usingTypes = { "init" }, description = "jes.beehive.mvel.function.Function.sqlValues", usage="sqlValues(\"SELECT BANK_ID,V1,V2,V3... FROM xxx WHERE BANK_ID IN ($banks) AND DATA_DATE=$date\")")
	public static MultiColMaps sqlValues(String sql) {
		return sqlValues(JdbcSupportDAO.getJdbcTemplate(), sql);
	}
	
	@SuppressWarnings("unchecked")
	@JesFunction(type = "init", name = "sqlValues", usingTypes = { "init" }, description = "jes.beehive.mvel.function.Function.sqlValues2", usage="sqlValues(dataSource, \"SELECT BANK_ID,V1,V2,V3... FROM xxx WHERE BANK_ID IN ($banks) AND DATA_DATE=$date\")")
	public static MultiColMaps sqlValues(JdbcTemplate jdbcTemplate, String sql) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		sql = StringUtil.replace(sql, "$banks", context.get(Constant.CALC_CONTEXT_ATTR.bankIds.name())+"");
		sql = replaceSql(sql, context);
		addSqlRely(sql);
		MultiColMaps result = (MultiColMaps)jdbcTemplate.query((String)SafeUtil.executeQuietly("sql", new Object[] {"sql", sql}), new ResultSetExtractor<MultiColMaps>(){
			// Set from the result metadata when extraction starts; the number of value maps is one
			// less because column 1 is the key.
			private int cols;
            @Override
            public MultiColMaps extractData(ResultSet rs) throws SQLException, DataAccessException {
            	ResultSetMetaData metaData = rs.getMetaData();
            	cols = metaData.getColumnCount();
            	MultiColMaps r = new MultiColMaps(cols-1);
            	for (int i = 0; i < metaData.getColumnCount() - 1; i++) {
            		r.add(new HashMap<String, Object>());
            	}
				// A repeated key in column 1 overwrites the earlier value in every map rather than
				// adding to it.
				while (rs.next()) {
					for (int i = 2; i <= cols; i++) {
						r.get(i - 2).put(rs.getString(1), rs.getObject(i));
					}
				}
            	return r;
            }});
		return result;
	}
	
	@JesFunction(type = "init", name = "sqlInsert", usingTypes = { "init" }, description = "jes.beehive.mvel.function.Function.sqlInsert", usage="sqlInsert(\"INSERT INTO xxx SELECT f1,f2,f3... FROM xxx WHERE BANK_ID=$bank AND DATA_DATE=$date\")")
	public static Void sqlInsert(String sql) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		// $banks mode: the whole bank list is inserted once, and the text is split on ';' so each
		// statement runs as its own update on the default JdbcTemplate; a ';' inside a quoted
		// literal would also split.
		if (sql.indexOf("$banks") > -1) {
			sql = StringUtil.replace(sql, "$banks", context.get(Constant.CALC_CONTEXT_ATTR.bankIds.name())+"");
			sql = replaceSql(sql, context);
			for (String ss: sql.split(";")) {
				addSqlRely(sql);
				JdbcSupportDAO.getJdbcTemplate().update(ss);
			}
		} else if (context.get(Constant.CALC_CONTEXT_ATTR.bankIds.name())!=null) {
			// Per-bank mode: the comma-separated bank id list is walked and each id replaces $bank
			// through a regex before replaceSql fills the other tokens. Because $bank is already
			// gone, the id appears as it stands, without the quotes replaceSql would add.
			for (String s: ((String)context.get(Constant.CALC_CONTEXT_ATTR.bankIds.name())).split(",")) {
				String innerSql = sql.replaceAll("\\$bank", s);
				innerSql = replaceSql(innerSql, context);
				for (String ss: innerSql.split(";")) {
					addSqlRely(sql);
					JdbcSupportDAO.getJdbcTemplate().update(ss);
				}
			}
		}
		return Void.VOID;
	}
	
	@JesFunction(type = "calc_reports", name = "sqlIdl", usingTypes = { "calc_reports"}, description = "jes.beehive.mvel.function.Function.sqlIdl",  usage="sqlIdl(\"id:param1:param2:param3\")")
	public static List<Map<String, Object>> sqlIdl(String complateSqlId) {
		String sql = parseSqlId(complateSqlId, 0, true);
		return sql(sql);
	}
	
	@JesFunction(type = "calc", name = "sql", usingTypes = { "calc" }, description = "jes.beehive.mvel.function.Function.sql", usage="sql(\"SELECT V1,V2,V3... FROM xxx WHERE BANK_ID = $bank AND DATA_DATE=$date\")")
	public static List<Map<String, Object>> sql(String sql) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		sql = replaceSql(sql, context);
		addSqlRely(sql);
		return JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
	}
	
	@JesFunction(type = "calc", name = "sqlv", usingTypes = { "calc", "verify", "warning", "total"}, description = "jes.beehive.mvel.function.Function.sqlv",  usage="sqlv(dataSource, \"SELECT SUM(VALUE) FROM xxx WHERE BANK_ID=$bank AND DATA_DATE=$date\")")
	public static BigDecimal sqlv(JdbcTemplate jdbcTemplate, String sql) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		sql = replaceSql(sql, context);
		BigDecimal b = null;
		try {
			addSqlRely(sql);
			b = jdbcTemplate.queryForObject(sql, BigDecimal.class);
		} catch (EmptyResultDataAccessException e) {
			b = BigDecimal.ZERO;
		}
		if (b == null) {
			b = BigDecimal.ZERO;
		}
		// In record mode the value is traced as a child result with placeholder row and column "-"
		// and its plain-string form; the context's calcResult list must already exist here.
		if (context.isRecord()) {
			List<CalcResult> calcResult = context.get(Constant.CALC_CONTEXT_ATTR.calcResult.name());
			Row row = new Row();
			row.setRowId("-");
			row.setRowName("sql取数");
			Col col = new Col();
			col.setColId("-");
			col.setColName("");
			CalcResult childCalcResult = new CalcResult("--", "-", "-", row, col);
			childCalcResult.setValue(b.toPlainString());
			calcResult.add(childCalcResult);
		}
		return b;
	}
	
	@JesFunction(type = "calc", name = "sqlv", usingTypes = { "calc", "verify", "warning", "total"}, description = "jes.beehive.mvel.function.Function.sqlv2",  usage="sqlv(\"SELECT SUM(VALUE) FROM xxx WHERE BANK_ID=$bank AND DATA_DATE=$date\")")
	public static BigDecimal sqlv(String sql) {
		return sqlv(JdbcSupportDAO.getJdbcTemplate(), sql);
	}
	
	
	
	@JesFunction(type = "calc", name = "sqlTopN", usingTypes = { "calc" }, description = "jes.beehive.mvel.function.Function.sqlTopN", usage="sqlTopN(\"SELECT V1,V2,V3... FROM xxx WHERE BANK_ID=$bank AND DATA_DATE=$date ORDER BY C1\",n)")
	public static List<Map<String, Object>> sqlTopN(String sql, final int n) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		sql = replaceSql(sql, context);
		addSqlRely(sql);
		return (List<Map<String, Object>>)JdbcSupportDAO.getJdbcTemplate().query((String)SafeUtil.executeQuietly("sql", new Object[] {"sql", sql}), new ResultSetExtractor<List<Map<String, Object>>>(){
			@Override
            public List<Map<String, Object>> extractData(ResultSet rs) throws SQLException, DataAccessException {
            	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            	int columnCount = rs.getMetaData().getColumnCount();
            	while (rs.next()) {
            		Map<String, Object> map = new LinkedHashMap<String, Object>();
            		for (int i = 0; i < columnCount; i++) {
            			// Keys are metadata column names, so two columns with the same name leave
            			// only the later value in the row map.
            			String key = rs.getMetaData().getColumnName(i+1);
            			map.put(key, rs.getObject(i+1));
            		}
            		list.add(map);
            		if (list.size() == n) {
            			break;
            		}
            	}
            	return list;
            }});
	}
	
	@JesFunction(type = "calc", name = "bankList", usingTypes = { "calc"}, description = "jes.beehive.mvel.function.Function.dataSource",  usage="bankList()")
	public static List<Map<String, Object>> bankList(){
		return bankList(null);
	}
	
	@JesFunction(type = "calc", name = "bankList", usingTypes = { "calc"}, description = "jes.beehive.mvel.function.Function.bankList",  usage="bankList(\"${instRelaId}\")")
	public static List<Map<String, Object>> bankList(String summayType){
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
		String bankId = context.getBankId();
		if(!StringUtil.isBlank(bankId)){
			String colId = context.getFormula().getColId();
			result.add(new EasyMap().putValue(colId, bankId));  // 参数中的bankId作为第一行
			ReportService reportService = TaskContext.getReportService();
			List<ParentChildSummary<String, String>> summarys = reportService.getSummayListByType(bankId, summayType);
			if(summarys!=null){
				for(ParentChildSummary<String, String> summary : summarys ){
					result.add(new EasyMap().putValue(colId, summary.getChild()));  //summayType类型下的下级作为后续行
				}
			}
		}
		return result;
	}
	
	@JesFunction(type = "calc", name = "dateList", usingTypes = { "calc"}, description = "jes.beehive.mvel.function.Function.dateList",  usage="dateList(\"freq\",i)")
	public static List<Map<String, Object>> dateList(String freq, int i){
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
		Frequence frequence = Frequence.getInstance(DateUtil.getYear()+"-01-01", FrequenceType.getTypeByString(freq));
		String colId = context.getFormula().getColId();
		for(int j = 0 ; j < i ; j ++){
			result.add(new EasyMap().putValue(colId, frequence.next(j).getDataDate()));  
		}
		return result;
	}
	
	
	@JesFunction(type = "calc", name = "year", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.year",  usage="year()")
	public static int year() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String dd = context.getDataDate();
		return Integer.parseInt(dd.substring(0, 4));
	}
	
	@JesFunction(type = "calc", name = "month", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.month",  usage="month()")
	public static int month() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String dd = context.getDataDate();
		return Integer.parseInt(dd.substring(5, 7));
	}
	
	@JesFunction(type = "calc", name = "day", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.day",  usage="day()")
	public static int day() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String dd = context.getDataDate();
		return Integer.parseInt(dd.substring(8, 10));
	}
	
	@JesFunction(type = "calc", name = "v", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.v",  usage="v()")
	public static Object v() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return v(context.getFormula().getRowId(), context.getFormula().getColId());
	}
	
	@JesFunction(type = "calc", name = "v", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.v2",  usage="v(\"date\")")
	public static Object v(String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return v(context.getReportId(), dataDate, context.getFormula().getRowId(), context.getFormula().getColId());
	}
	
	@JesFunction(type = "calc", name = "v", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.v3",  usage="v(\"rowId\",\"colId\")")
	public static Object v(String rowId, String colId) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return v(context.getReportId(), rowId, colId);
	}
	
	@JesFunction(type = "calc", name = "v", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.v4",  usage="v(\"reportId\",\"rowId\",\"colId\")")
	public static Object v(String reportId, String rowId, String colId) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return v(reportId, context.getDataDate(), rowId, colId);
	}
	
	@JesFunction(type = "calc", name = "v", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.v5",  usage="v(\"reportId\",\"date\",\"rowId\",\"colId\")")
	public static Object v(String reportId, String dataDate, String rowId, String colId) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return v(reportId, dataDate, context.getBankId(), rowId, colId);
	}
	
	@JesFunction(type = "calc", name = "v", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.v6",  usage="v(\"reportId\",\"date\",\"bankId\",\"rowId\",\"colId\")")
	public static Object v(String reportId, String dataDate, String bankId, String rowId, String colId) {
		Object returnObject = null;
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		
		// Only in verify batches that read a different report: if that report is flagged
		// exemptionReporting the whole formula is aborted with ExemptionReportingException.
		if(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY.equals(context.getOperType()) && !reportId.equals(context.getReportId())){ // 开始验证操作，跨表验证，需要判断被取数的报表是免填表；
			Report report = TaskContext.getReportService().getReport(reportId, dataDate);
			if(null != report && report.exemptionReporting()){
				throw new ExemptionReportingException();
			}
		}
		
		Formula formula = context.getFormula();
		// The in-memory data is used only when report, data date and bank all match the context,
		// with the bank matching when both ids are null or equal; any mismatch loads the report
		// data through getReportDataByContext.
		if(reportId.equals(context.getReportId()) && (bankId==null&&context.getBankId()==null || bankId.equals(context.getBankId())) && dataDate.equals(context.getDataDate())) {
			CellValue cellValue = context.getReportData().get(rowId, colId);
			CalcStatus isCalced = CalcStatus.NOFORMULA;
			if(cellValue != null){
				isCalced = cellValue.getCalcStatus();
			}
			// A missing cell value counts as NOFORMULA. A cell that is neither NOFORMULA nor
			// CALCSUCCESS is not read; instead the current formula's own cell is set to WAITCALC
			// and the value stays null, falling through to the default below.
			if(isCalced.equals(CalcStatus.NOFORMULA) || isCalced.equals(CalcStatus.CALCSUCCESS)){
				if(cellValue != null){
					returnObject = cellValue.getCalcValue();
				}
			} else {
				context.getReportData().get(formula.getRowId(), formula.getColId()).setCalcStatus(CalcStatus.WAITCALC);
			}
		} else {
			ReportData rd = TaskContext.getReportService().getReportDataByContext(reportId, dataDate, bankId);
			if(null!=rd){
				CellValue cellValue = rd.get(rowId, colId);
				if(cellValue != null){
					returnObject = cellValue.getCalcValue();
				}
			}
		}
		// Fallback when nothing was read: a defined numeric cell gives zero and any other defined
		// cell gives an empty string; an undefined cell or report adds an error message and the
		// result stays null.
		if(null == returnObject){
			Report report = TaskContext.getReportService().getReport(reportId, dataDate);
			if(null != report){ //判断引用的单元格是否定义，如未定义，返回null
				ReportDefine reportDefine = report.getReportDefine();
				Cell cell = reportDefine.getCell(rowId, colId);
				if(null != cell){
					if(cell.isNumeric()){
						returnObject = BigDecimal.ZERO;
					} else {
						returnObject = "";
					}
				} else {
					// The error list is created on first use and stored in the context; each
					// message names the current report, the formula's row and column, its calc
					// type and the missing cell.
					List<String> errorL = context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
					if(null == errorL) {
						errorL = new LinkedList<String>();
						context.putValue(Constant.CALC_CONTEXT_ATTR.errorMsg.name(), errorL);
					}
					errorL.add("\n报表：" + context.getReportId() + "\n行号：" + formula.getRowId() + "\n列号：" + formula.getColId() + "\n错误信息：" + formula.getCalcType() + "公式中有单元格(" + rowId + "[" + colId + "])未定义!");
				}
			} else {
				List<String> errorL = context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
				if(null == errorL) {
					errorL = new LinkedList<String>();
					context.putValue(Constant.CALC_CONTEXT_ATTR.errorMsg.name(), errorL);
				}
				errorL.add("\n报表：" + context.getReportId() + "\n行号：" + formula.getRowId() + "\n列号：" + formula.getColId() + "\n错误信息：" + formula.getCalcType() + "公式中有报表 " + reportId + "未定义!");
			}
		}
		
		// Tracing is attempted on every path; recordMsg acts only in record mode and when the
		// referenced report can be found.
		recordMsg(reportId, dataDate, bankId, rowId, colId, returnObject, context);
		return returnObject;
	}
	
	@JesFunction(type = "calc", name = "self", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.self",  usage="self()")
	public static Object self() {
		return Void.VOID; // 在验证、计算、预警等公式可以不用返回任何值
	}
	
	/**
	 * Traces a value against the current context's report, date, bank and formula cell.
	 */
	private static void recordMsg(Object returnObject) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		recordMsg(context.getReportId(), context.getDataDate(), context.getBankId(), context.getFormula().getRowId(), context.getFormula().getColId(), returnObject, context);
	}
	
	/**
	 * Appends a CalcResult for the referenced cell to the context's calcResult list in record
	 * mode, formatting its display value per the system setting and attaching a rebuilt v(...)
	 * formula text.
	 */
	private static void recordMsg(String reportId, String dataDate, String bankId, String rowId, String colId, Object returnObject, CalcContext context) {
		if (context.isRecord()) {
			List<CalcResult> calcResult = context.get(Constant.CALC_CONTEXT_ATTR.calcResult.name());
			Report report = TaskContext.getReportService().getReport(reportId,dataDate);
			if(null!=report){
				String ssId = report.getSsId();
				ReportDefine reportDefine = report.getReportDefine();
				Cell cell = reportDefine.getCell(rowId, colId);
				Row row = reportDefine.getRows().get(rowId);
				Col col = reportDefine.getCols().get(colId);
				CalcResult childCalcResult = new CalcResult(reportId, bankId, dataDate, row, col);
				if(cell != null){
					CellValue cv = new CellValue(cell);
					// The referenced value is loaded into a fresh CellValue for that cell's
					// definition so it can be rendered in unit, view or raw form.
					cv.setValueFromDb(returnObject.toString());
					// Any setting value accepted by StringUtil.isY shows the value with its unit,
					// "E" shows the view value, anything else shows the raw value; the real value
					// is always the raw value.
					String autoUnit = JesConfig.getConfigValue(ssId+"."+ssId+ "_VERIFY_INFO_AUTO_UNIT", "Y"); // 填表界面、验证信息界面 按照系统配置来，默认自动
					if(StringUtil.isY(autoUnit)){
						childCalcResult.setValue(cv.getHaveUnitValue());
					} else if("E".equals(autoUnit)){
						childCalcResult.setValue(cv.getViewValue());
					} else {
						childCalcResult.setValue(cv.getRawValue());
					}
					childCalcResult.setRealValue(cv.getRawValue());
				} else {
					childCalcResult.setValue("");
				}
				Formula theFormula = new Formula();
				// The rebuilt text names the row and column in quotes, with the report id in
				// quotes before them only when it differs from the current report.
				StringBuffer fml = new StringBuffer("v(");
				if (!reportId.equals(context.getReportId())) {
					fml.append("\"").append(reportId).append("\"");
				}
				fml.append("\"").append(rowId).append("\",").append("\"").append(colId).append("\"");
				fml.append(")");
				theFormula.setContent(fml.toString());
				childCalcResult.setFormula(theFormula);
				calcResult.add(childCalcResult);
			}
		}
	}
	
	@JesFunction(type = "verify", name = "rc", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.rc", usage="rc()")
	public static BigDecimal rc() {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		Double rc = context.getReport().getTolerance();
		return null == rc ? BigDecimal.ZERO : BigDecimal.valueOf(rc);
	}
	
	@JesFunction(type = "verify", name = "nrc", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.nrc", usage="nrc()")
	public static BigDecimal nrc() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String ssId = context.getReport().getSsId();
		return new BigDecimal(JesConfig.getConfigValue(ssId+"." + ssId + "_INNER_RC", "0"));
	}
	
	@JesFunction(type = "verify", name = "wrc", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.wrc", usage="wrc()")
	public static BigDecimal wrc() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String ssId = context.getReport().getSsId();
		return new BigDecimal(JesConfig.getConfigValue(ssId+"." + ssId + "_INTER_RC", "0"));
	}
	
	@JesFunction(type = "verify", name = "inner1104rc", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.inner1104rc", usage="inner1104rc()")
	public static BigDecimal inner1104rc() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String ssId = context.getReport().getSsId();
		return new BigDecimal(JesConfig.getConfigValue(ssId+"." + ssId + "_INNER_RC", "0"));
	}
	
	@JesFunction(type = "verify", name = "inter1104rc", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.inter1104rc", usage="inter1104rc()")
	public static BigDecimal inter1104rc() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String ssId = context.getReport().getSsId();
		return new BigDecimal(JesConfig.getConfigValue(ssId+"." + ssId + "_INTER_RC", "0"));
	}
	
	@JesFunction(type = "verify", name = "bfbRc", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.bfbRc", usage="bfbRc()")
	public static BigDecimal bfbRc() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String ssId = context.getReport().getSsId();
		return new BigDecimal(JesConfig.getConfigValue(ssId+"." + ssId + "_BFB_RC", "0"));
	}
	
	@JesFunction(type = "verify", name = "jrtjRc", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.jrtjRc", usage="jrtjRc()")
	public static BigDecimal jrtjRc() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String ssId = context.getReport().getSsId();
		return new BigDecimal(JesConfig.getConfigValue(ssId+".JRTJ_BFB_RC", "0"));
	}
	
	@JesFunction(type = "verify", name = "urc", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.rc", usage="urc(key)")
	public static BigDecimal urc(String udfKey) {
		// 手工容差，字典查询 BEEHIVE_UDF_RC
		Map<String, Map<String, String>> dictRc = DictionaryService.getInstance().getDictMapFromCache("BEEHIVE_UDF_RC");
		if (dictRc != null && dictRc.containsKey(udfKey)) {
			return new BigDecimal(StringUtil.nvl(dictRc.get(udfKey).get("value"), "0"));
		} else {
			return new BigDecimal(0);
		}
	}
	
	@JesFunction(type = "init", name = "replace$", usingTypes = { "init" }, description = "jes.beehive.mvel.function.Function.replace$", usage = "replace$(v)")
	public static String replace$(String v) {
		return replace(v);
	}
	
	@JesFunction(type = "verify", name = "eqStr", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.eqStr", usage="eqStr(v1,v2)")
	public static Boolean eqStr(String v1, String v2) {
		return v1.equals(v2);
	}
	
	@JesFunction(type = "verify", name = "eq", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.eq", usage="eq(v1,v2)")
	public static Boolean eq(String v1, String v2) {
		return v1.equals(v2);
	}
	
	@JesFunction(type = "verify", name = "eq", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.eq2", usage="eq(v(),v())")
	public static Boolean eq(BigDecimal currentValue, BigDecimal verifyValue) {
		return eq(currentValue, verifyValue, BigDecimal.ZERO);
	}
	
	@JesFunction(type = "verify", name = "eq", usingTypes = { "verify", "warning" }, description = "jes.beehive.mvel.function.Function.eq3", usage="eq(v(),v(),rc())")
	public static Boolean eq(BigDecimal currentValue, BigDecimal verifyValue, BigDecimal rc) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		BigDecimal abs = currentValue.subtract(verifyValue).abs();
		if (context.isRecord()) {
			context.putValue(Constant.CALC_CONTEXT_ATTR.rc.name(), rc.toPlainString());
			context.putValue("xcz", abs);
		}
		if (abs.compareTo(rc) == 1) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
	}

	@JesFunction(type = "IF", name = "IF", usingTypes = { "calc", "verify", "warning", "total", "abnormity", "view" }, description = "jes.beehive.mvel.function.Function.IF", usage="IF(c,v1,v2)")
	public static Object IF(boolean c, Object v1, Object v2) {
		if (c) {
			return v1;
		} else {
			return v2;
		}
	}

	@JesFunction(type = "IF", name = "IF", usingTypes = { "calc", "verify", "warning", "total", "abnormity", "view" }, description = "jes.beehive.mvel.function.Function.IF2", usage="IF(v1,v2,r1,r2,r3)")
	public static Object IF(BigDecimal v1, BigDecimal v2, Object r1, Object r2, Object r3) {
		if (v1 == null) {
			v1 = BigDecimal.ZERO;
		}
		if (v2 == null) {
			v2 = BigDecimal.ZERO;
		}
		if (v1.compareTo(v2) > 0) {
			return r3;
		} else if (v1.compareTo(v2) == 0) {
			return r2;
		} else {
			return r1;
		}
	}
	
	@JesFunction(type = "calc", name = "max", usingTypes = { "calc", "verify", "warning" , "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.max", usage="max(v1,v2,...)")
	public static BigDecimal max(BigDecimal... bs) {
		BigDecimal a = bs[0];
		for (int i = 1; i < bs.length; i++) {
			a = bs[i].max(a);
		}
		return a;
	}
	
	@JesFunction(type = "calc", name = "min", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.min", usage="min(v1,v2,...)")
	public static BigDecimal min(BigDecimal... bs) {
		BigDecimal a = bs[0];
		for (int i = 1; i < bs.length; i++) {
			a = bs[i].min(a);
		}
		return a;
	}
	
	@JesFunction(type = "calc", name = "average", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.average", usage="average(v1,v2,...)")
	public static BigDecimal average(BigDecimal... bs) {
		BigDecimal sum = bs[0];
		for (int i = 1; i < bs.length; i++) {
			sum = sum.add(bs[i]);
		}
		return sum.divide(BigDecimal.valueOf(bs.length), MathContext.DECIMAL128);
	}
	
	@JesFunction(type = "calc", name = "variance", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.variance", usage="variance(v1,v2,...)")
	public static BigDecimal variance(BigDecimal... bs) {
		BigDecimal ave = average(bs);
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal b : bs) {
			sum = sum.add(b.subtract(ave).pow(2));
		}
		return sum.divide(BigDecimal.valueOf(bs.length), MathContext.DECIMAL128);
	}
	
	@JesFunction(type = "calc", name = "date", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.date", usage="date(\"freq\",i)")
	public static String date(String freq, int i) {
		return Frequence.getInstance(DateUtil.getYear()+"-01-01", FrequenceType.getTypeByString(freq)).next(i-1).getDataDate();
	}
	
	@JesFunction(type = "calc", name = "abs", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.abs", usage="abs(v)")
	public static BigDecimal abs(BigDecimal a) {
		return a.abs();
	}
	
	@JesFunction(type = "calc", name = "round", usingTypes = { "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.round", usage="round(v,n)")
	public static BigDecimal round(BigDecimal a, int b) {
		return a.setScale(b, RoundingMode.HALF_UP);
	}
	
	@JesFunction(type = "date", name = "sq", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.sq", usage = "sq()")
	public static String sq() {
		return sq(1);
	}
	
	@JesFunction(type = "date", name = "sq", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.sq2", usage = "sq(n)")
	public static String sq(int n) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return context.getFrequence().prev(n).getDataDate();
	}
	
	@JesFunction(type = "calc", name = "sq", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.sq3", usage = "sq(\"freq\")")
	public static String sq(String freq) {
		return sq(freq, 1);
	}
	
	@JesFunction(type = "calc", name = "sq", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.sq4", usage = "sq(\"freq\", n)")
	public static String sq(String freq, int n) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		FrequenceType frequenceType = FrequenceType.getTypeByString(freq);
		return Frequence.getInstance(context.getDataDate(), frequenceType).prev(n).getDataDate();
	}
	
	@JesFunction(type = "date", name = "tq", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.tq", usage = "tq()")
	public static String tq() {
		return tq(1);
	}
	
	@JesFunction(type = "date", name = "tq", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.tq2", usage = "tq(n)")
	public static String tq(int n) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return context.getFrequence().getLastYearSameDataDate(n);
	}

	@JesFunction(type = "date", name = "tq", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.tq3", usage = "tq(\"date\")")
	public static String tq(String date) {
		return tq(date, 1);
	}
	
	@JesFunction(type = "date", name = "tq", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.tq4", usage = "tq(\"date\",n)")
	public static String tq(String date, int n) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return Frequence.getInstance(date, context.getFrequence().getType()).getLastYearSameDataDate(n);
	}
	
	@JesFunction(type = "date", name = "sym", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.sym", usage = "sym()")
	public static String sym() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return Frequence.getInstance(context.getDataDate(), FrequenceType.month).prev().getDataDate();
	}
	
	@JesFunction(type = "date", name = "snm", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.snm", usage = "snm()")
	public static String snm() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return DateUtil.getOffsetYear10(context.getDataDate(), 1).substring(0, 5)+"12-31";
	}
	
	@JesFunction(type = "date", name = "snm", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.snm2", usage = "snm(n)")
	public static String snm(int n) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return DateUtil.getOffsetYear10(context.getDataDate(), n).substring(0, 5)+"12-31";
	}
	
	@JesFunction(type = "date", name = "rhnc", usingTypes = { "init", "calc", "verify","warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.rhnc", usage = "rhnc()")
	public static String rhnc() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return context.getDataDate().substring(0,5)+"01-01";
	}
	
	@JesFunction(type = "total", name = "sum", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.sum", usage = "sum(\"ReportId\",\"RowId\",\"ColId\")")
	public static BigDecimal sum(String reportId, String rowId, String colId) {
		return abstractTotal(reportId, rowId, colId, null, null, new AbstactCalc() {
			BigDecimal v = BigDecimal.ZERO;;
			
			@Override
			public BigDecimal calc(String operator, BigDecimal childValue) {
				if ("-".equals(operator)) {
					v = v.subtract(childValue);
				} else {
					v = v.add(childValue);
				}
				return v;
			}

			@Override
			public String name() {
				return "sum";
			}

			@Override
			public BigDecimal calc(String operator, BigDecimal childValue, BigDecimal childValue2) {
				return null;
			}});
	}
	
	/**
	 * Walks the child banks of the current bank's summary relations, feeds each counted child's
	 * cell value, plus a second cell when rowId2 and colId2 are given, into abstactCalc, and
	 * returns the last value abstactCalc produced, or zero when no child was fed. In record mode
	 * each counted child is also traced as a CalcResult.
	 */
	private static BigDecimal abstractTotal(String reportId, String rowId, String colId, String rowId2, String colId2, AbstactCalc abstactCalc) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String dataDate = context.getDataDate();
		ReportService reportService = TaskContext.getReportService();
		//尝试从公式上下文中获取上下级关系
		@SuppressWarnings("unchecked")
		List<ParentChildSummary<String, String>> summarys = (List<ParentChildSummary<String, String>>) context.get(Constant.CALC_CONTEXT_ATTR.summarys.name());
		// Relations prepared in the context take precedence. Otherwise the summary id is taken
		// from the task context or, when absent, computed from the current bank and this reportId
		// and stored there; it is stored under the attribute name alone, so later calls in the
		// same task reuse it.
		if(null == summarys) { // 系统加载时判断总行、非总行，加载相应汇总关系信息
			String summaryId = (String)context.getTaskContext().get(Constant.CALC_CONTEXT_ATTR.summaryId.name());
			if(null == summaryId){
				summaryId = reportService.getSummayIdByBankAndReport(context.getBankId(), reportId);
				context.getTaskContext().put(Constant.CALC_CONTEXT_ATTR.summaryId.name(), summaryId);
			}
			summarys = reportService.getSummayListByType(context.getBankId(), summaryId);
		}
		BigDecimal v = BigDecimal.ZERO;
		if(null != summarys && 0 < summarys.size()){
			for(ParentChildSummary<String, String> summary : summarys){
				//summary.getCalcFlag():N:下级已经统计过,在上级的取数中已经被考虑了，Y:下级需要被汇总；U:上级不考虑，自己生成；
				if(!"Y".equals(summary.getCalcFlag()) && !"U".equals(summary.getCalcFlag())){ // 下级无需汇总
					continue;
				}
				String bankId = summary.getChild();
				ReportData reportData = reportService.getReportDataByContext(reportId, dataDate, bankId);
				// A child with no report data or no cell counts as zero; a cell whose calc value
				// is null leaves childVal null, so that child is skipped in the calculation but
				// still traced.
				CellValue cv = null == reportData ? null : reportData.get(rowId, colId);
				Object childVal = null;
				CellValue cv2 = (null != reportData && rowId2 != null && colId2 != null) ? reportData.get(rowId2, colId2) : null;
				Object childVal2 = null;
				if(null != cv){
					childVal = cv.getCalcValue();
				} else {
					childVal = BigDecimal.ZERO;
				}
				if(null != cv2){
					childVal2 = cv2.getCalcValue();
				} else {
					childVal2 = (rowId2 != null && colId2 != null) ? BigDecimal.ZERO : null;
				}
				// Only BigDecimal child values reach abstactCalc; the two-argument calc is chosen
				// when a second cell was requested, and v keeps whatever that call returns, so
				// implementations return their running result.
				if(null != childVal){
					if(childVal instanceof BigDecimal){
						v = (rowId2 != null && colId2 != null) ? abstactCalc.calc(summary.getOperatorFlag(), (BigDecimal)childVal, (BigDecimal)childVal2) : abstactCalc.calc(summary.getOperatorFlag(), (BigDecimal)childVal);
					}
				}
				// The calcResult list is created on first use here, unlike the other tracing paths
				// which read it as given.
				if (context.isRecord()) {
					List<CalcResult> calcResult = context.get(Constant.CALC_CONTEXT_ATTR.calcResult.name());
					if(null == calcResult){
						calcResult = new ArrayList<CalcResult>();
						context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), calcResult);
					}
					Report report = TaskContext.getReportService().getReport(reportId,dataDate);
					if(null!=report){
						String ssId = report.getSsId();
						ReportDefine reportDefine = report.getReportDefine();
						Row row = reportDefine.getRows().get(rowId);
						Col col = reportDefine.getCols().get(colId);
						Cell cell = reportDefine.getCell(rowId, colId);
						CalcResult childCalcResult = new CalcResult(reportId, bankId, dataDate, row, col);
						// Display formatting follows the same setting as recordMsg; a child whose
						// cell is undefined is shown as "0".
						if(cell != null){
							CellValue ccv = new CellValue(cell);
							ccv.setValueFromDb(childVal.toString());
							String autoUnit = JesConfig.getConfigValue(ssId+"."+ssId+ "_VERIFY_INFO_AUTO_UNIT", "Y"); // 填表界面、验证信息界面 按照系统配置来，默认自动
							if(StringUtil.isY(autoUnit)){
								childCalcResult.setValue(ccv.getHaveUnitValue());
							} else if("E".equals(autoUnit)){
								childCalcResult.setValue(ccv.getViewValue());
							} else {
								childCalcResult.setValue(ccv.getRawValue());
							}
							childCalcResult.setRealValue(ccv.getRawValue());
						} else {
							childCalcResult.setValue("0");
							childCalcResult.setRealValue("0");
						}
						Formula theFormula = new Formula();
						// Traced formula text is the aggregate's name followed by "()", for
						// example "sum()".
						theFormula.setContent(abstactCalc.name() + "()");
						childCalcResult.setFormula(theFormula);
						calcResult.add(childCalcResult);
					}
				}
			}
		}
		return v;
	}
	
	@JesFunction(type = "total", name = "sum", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.sum2", usage = "sum(\"outher roportID\")")
	public static BigDecimal sum(String reportId) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		Formula formula = context.getFormula();
		String rowId = formula.getRowId();
		String colId = formula.getColId();
		return sum(reportId, rowId, colId);
	}
	
	@JesFunction(type = "total", name = "sum", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.sum3", usage = "sum()")
	public static BigDecimal sum() {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		String reportId = context.getReportId();
		return sum(reportId);
	}
	
	
	@JesFunction(type = "total", name = "max", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.max", usage = "max(\"ReportId\",\"RowId\",\"ColId\")")
	public static BigDecimal max(String reportId, String rowId, String colId) {
		return abstractTotal(reportId, rowId, colId, null, null, new AbstactCalc() {
			// Starts at the most negative finite double so the first counted child replaces it;
			// the operator flag is ignored. Children 3, -2, 7 give 7, and with no counted child
			// abstractTotal returns zero rather than this start value.
			BigDecimal v = BigDecimal.valueOf(-Double.MAX_VALUE);
			@Override
			public BigDecimal calc(String operator, BigDecimal childValue) {
				if (childValue.compareTo(v) > 0) {
					v = childValue;
				}
				return v;
			}

			@Override
			public String name() {
				return "max";
			}

			@Override
			public BigDecimal calc(String operator, BigDecimal childValue, BigDecimal childValue2) {
				return null;
			} });
	}
	
	@JesFunction(type = "total", name = "max", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.max2", usage = "max(\"outher roportID\")")
	public static BigDecimal max(String reportId) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		Formula formula = context.getFormula();
		String rowId = formula.getRowId();
		String colId = formula.getColId();
		return max(reportId, rowId, colId);
	}
	
	@JesFunction(type = "total", name = "max", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.max3", usage = "max()")
	public static BigDecimal max() {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		String reportId = context.getReportId();
		return max(reportId);
	}
	
	@JesFunction(type = "total", name = "min", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.min", usage = "min(\"ReorptId\",\"RowId\",\"ColId\")")
	public static BigDecimal min(String reportId, String rowId, String colId) {
		return abstractTotal(reportId, rowId, colId, null, null, new AbstactCalc() {
			// Starts at the largest double so the first counted child replaces it; children 3, -2,
			// 7 give -2 and the operator flag is ignored.
			BigDecimal v = BigDecimal.valueOf(Double.MAX_VALUE);
			
			@Override
			public BigDecimal calc(String operator, BigDecimal childValue) {
				if (childValue.compareTo(v) < 0) {
					v = childValue;
				}
				return v;
			}

			@Override
			public String name() {
				return "min";
			}

			@Override
			public BigDecimal calc(String operator, BigDecimal childValue, BigDecimal childValue2) {
				return null;
			}});
	}
	
	@JesFunction(type = "total", name = "min", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.min2", usage = "min(\"outher roportID\")")
	public static BigDecimal min(String reportId) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		Formula formula = context.getFormula();
		String rowId = formula.getRowId();
		String colId = formula.getColId();
		return min(reportId, rowId, colId);
	}
	
	@JesFunction(type = "total", name = "min", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.min3", usage = "min()")
	public static BigDecimal min() {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		String reportId = context.getReportId();
		return min(reportId);
	}
	
	@JesFunction(type = "total", name = "wavg", usingTypes = { "verify", "warning", "total" }, description = "jes.beehive.mvel.function.Function.total.wavg", usage = "wavg(\"ReportId\",\"RowId\",\"ColId\",\"RowId2\",\"ColId2\")")
	public static BigDecimal wavg(String reportId, String rowId, String colId, String rowId2, String colId2) {
		return abstractTotal(reportId, rowId, colId, rowId2, colId2, new AbstactCalc() {
			BigDecimal vS = BigDecimal.ZERO;
			BigDecimal vC = BigDecimal.ZERO;
			
			@Override
			public BigDecimal calc(String operator, BigDecimal childValue) {
				return null;
			}

			@Override
			public String name() {
				return "wavg";
			}

			@Override
			public BigDecimal calc(String operator, BigDecimal childValue, BigDecimal childValue2) {
				vC = vC.add(childValue);
				// While the running weight is zero the result is zero and this child's product is
				// not added to vS.
				if(0.0 == vC.doubleValue()){
					return BigDecimal.ZERO;
				}
				vS = vS.add(childValue.multiply(childValue2));
				return vS.divide(vC, MathContext.DECIMAL128);
			}});
	}
	
	@JesFunction(type = "total", name = "avg", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.avg", usage = "avg(\"ReportId\",\"RowId\",\"ColId\")")
	public static BigDecimal avg(String reportId, String rowId, String colId) {
		// Plain mean of the counted children: 4, 6, 8 give 4, then 5, then 6. Skipped children do
		// not add to the count and the operator flag is ignored.
		return abstractTotal(reportId, rowId, colId, null, null, new AbstactCalc() {
			BigDecimal vS = BigDecimal.ZERO;
			BigDecimal vC = BigDecimal.ZERO;
			
			@Override
			public BigDecimal calc(String operator, BigDecimal childValue) {
				vS = vS.add(childValue);
				vC = vC.add(BigDecimal.ONE);
				return vS.divide(vC, MathContext.DECIMAL128);
			}

			@Override
			public String name() {
				return "avg";
			}

			@Override
			public BigDecimal calc(String operator, BigDecimal childValue, BigDecimal childValue2) {
				return null;
			}});
	}
	
	@JesFunction(type = "total", name = "avg", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.avg2", usage = "avg(\"outher roportID\")")
	public static BigDecimal avg(String reportId) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		Formula formula = context.getFormula();
		String rowId = formula.getRowId();
		String colId = formula.getColId();
		return avg(reportId, rowId, colId);
	}
	
	@JesFunction(type = "total", name = "avg", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.total.avg3", usage = "avg()")
	public static BigDecimal avg() {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		String reportId = context.getReportId();
		return avg(reportId);
	}

	/* KM */
	@JesFunction(type = "calc", name = "km", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.km", usage="km(\"id\")")
	public static Object km(String km) {
		// Each km overload fills one missing argument, data date, then bank, then currency from
		// the JES_DEFAULT_CURRENCY_NO setting, before the four-argument form calls kmv with its
		// own fixed column.
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return km(km, context.getDataDate());
	}
	
	@JesFunction(type = "calc", name = "km", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.km2", usage="km(\"id\",\"date\")")
	public static Object km(String km, String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return km(km, dataDate, context.getBankId());
	}
	
	@JesFunction(type = "calc", name = "km", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.km3", usage="km(\"id\",\"date\",\"bankId\")")
	public static Object km(String km, String dataDate, String bankId) {
		return km(km, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"));
	}

	@JesFunction(type = "calc", name = "km", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.km4", usage="km(\"id\",\"date\",\"bankId\",\"currency\")")
	public static Object km(String km, String dataDate, String bankId, String currId) {
		// kmj, kmd, kmjf, kmdf, kmjc and kmdc follow the same chain as km and differ only in the
		// column name they pass to kmv.
		return kmv(km, dataDate, bankId, currId, "KMYE");
	}
	
	@JesFunction(type = "calc", name = "kmj", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmj", usage="kmj(\"id\")")
	public static Object kmj(String km) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmj(km, context.getDataDate());
	}
	
	@JesFunction(type = "calc", name = "kmj", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmj2", usage="km(\"id\",\"date\")")
	public static Object kmj(String km, String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmj(km, dataDate, context.getBankId());
	}
	
	@JesFunction(type = "calc", name = "kmj", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmj3", usage="kmj(\"id\",\"date\",\"bankId\")")
	public static Object kmj(String km, String dataDate, String bankId) {
		return kmj(km, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"));
	}

	@JesFunction(type = "calc", name = "kmj", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmj4", usage="kmj(\"id\",\"date\",\"bankId\",\"currency\")")
	public static Object kmj(String km, String dataDate, String bankId, String currId) {
		return kmv(km, dataDate, bankId, currId, "JFYE");
	}
	
	@JesFunction(type = "calc", name = "kmd", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmd", usage="kmd(\"id\")")
	public static Object kmd(String km) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmd(km, context.getDataDate());
	}
	
	@JesFunction(type = "calc", name = "kmd", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmd2", usage="kmd(\"id\",\"date\")")
	public static Object kmd(String km, String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmd(km, dataDate, context.getBankId());
	}
	
	@JesFunction(type = "calc", name = "kmd", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmd3", usage="kmd(\"id\",\"date\",\"bankId\")")
	public static Object kmd(String km, String dataDate, String bankId) {
		return kmd(km, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"));
	}

	@JesFunction(type = "calc", name = "kmd", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmd4", usage="kmd(\"id\",\"date\",\"bankId\",\"currency\")")
	public static Object kmd(String km, String dataDate, String bankId, String currId) {
		return kmv(km, dataDate, bankId, currId, "DFYE");
	}
	
	@JesFunction(type = "calc", name = "kmjf", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmjf", usage="kmjf(\"id\")")
	public static Object kmjf(String km) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmjf(km, context.getDataDate());
	}
	
	@JesFunction(type = "calc", name = "kmjf", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmjf2", usage="kmjf(\"id\",\"date\")")
	public static Object kmjf(String km, String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmjf(km, dataDate, context.getBankId());
	}
	
	@JesFunction(type = "calc", name = "kmjf", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmjf3", usage="kmjf(\"id\",\"date\",\"bankId\")")
	public static Object kmjf(String km, String dataDate, String bankId) {
		return kmjf(km, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"));
	}

	@JesFunction(type = "calc", name = "kmjf", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmjf4", usage="kmd(\"id\",\"date\",\"bankId\",\"currency\")")
	public static Object kmjf(String km, String dataDate, String bankId, String currId) {
		return kmv(km, dataDate, bankId, currId, "JFFSE");
	}
	
	@JesFunction(type = "calc", name = "kmdf", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmdf", usage="kmdf(\"id\")")
	public static Object kmdf(String km) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmdf(km, context.getDataDate());
	}
	
	@JesFunction(type = "calc", name = "kmdf", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmdf2", usage="kmdf(\"id\",\"date\")")
	public static Object kmdf(String km, String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmdf(km, dataDate, context.getBankId());
	}
	
	@JesFunction(type = "calc", name = "kmdf", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmdf3", usage="kmdf(\"id\",\"date\",\"bankId\")")
	public static Object kmdf(String km, String dataDate, String bankId) {
		return kmdf(km, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"));
	}

	@JesFunction(type = "calc", name = "kmdf", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmdf4", usage="kmdf(\"id\",\"date\",\"bankId\",\"currency\")")
	public static Object kmdf(String km, String dataDate, String bankId, String currId) {
		return kmv(km, dataDate, bankId, currId, "DFFSE");
	}
	
	@JesFunction(type = "calc", name = "kmjc", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmjc", usage="kmjc(\"id\")")
	public static Object kmjc(String km) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmjc(km, context.getDataDate());
	}
	
	@JesFunction(type = "calc", name = "kmjc", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmjc2", usage="kmjc(\"id\",\"date\")")
	public static Object kmjc(String km, String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmjc(km, dataDate, context.getBankId());
	}
	
	@JesFunction(type = "calc", name = "kmjc", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmjc3", usage="kmjc(\"id\",\"date\",\"bankId\")")
	public static Object kmjc(String km, String dataDate, String bankId) {
		return kmjc(km, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"));
	}

	@JesFunction(type = "calc", name = "kmjc", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmjc4", usage="kmjc(\"id\",\"date\",\"bankId\",\"currency\")")
	public static Object kmjc(String km, String dataDate, String bankId, String currId) {
		return kmv(km, dataDate, bankId, currId, "JC");
	}
	
	@JesFunction(type = "calc", name = "kmdc", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmdc", usage="kmdc(\"id\")")
	public static Object kmdc(String km) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmdc(km, context.getDataDate());
	}
	
	@JesFunction(type = "calc", name = "kmdc", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmdc2", usage="kmdc(\"id\",\"date\")")
	public static Object kmdc(String km, String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmdc(km, dataDate, context.getBankId());
	}
	
	@JesFunction(type = "calc", name = "kmdc", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmdc3", usage="kmdc(\"id\",\"date\",\"bankId\")")
	public static Object kmdc(String km, String dataDate, String bankId) {
		return kmdc(km, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"));
	}

	@JesFunction(type = "calc", name = "kmdc", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmdc4", usage="kmdc(\"id\",\"date\",\"bankId\",\"currency\")")
	public static Object kmdc(String km, String dataDate, String bankId, String currId) {
		return kmv(km, dataDate, bankId, currId, "DC");
	}
	
	@JesFunction(type = "calc", name = "kmv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmv", usage="kmv(\"id\",\"column\")")
	public static Object kmv(String km, String vId) {
		// Same as the fuller kmv forms with the data date, bank and default currency taken from
		// the context and settings.
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmv(km, context.getDataDate(), vId);
	}
	
	@JesFunction(type = "calc", name = "kmv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmv2", usage="kmv(\"id\",\"date\",\"column\")")
	public static Object kmv(String km, String dataDate, String vId) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return kmv(km, dataDate, context.getBankId(), vId);
	}
	
	@JesFunction(type = "calc", name = "kmv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.kmv3", usage="kmv(\"id\",\"date\",\"bankId\",\"column\")")
	public static Object kmv(String km, String dataDate, String bankId, String vId) {
		return kmv(km, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"), vId);
	}

	@JesFunction(type = "calc", name = "kmv", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.kmv4", usage="kmv(\"id\",\"date\",\"bankId\",\"currency\",\"column\")")
	public static Object kmv(String km, String dataDate, String bankId, String currId, String vId) {
		// Records the km, currency and column as a dependency before any data is read.
		addKmRely(km, currId, vId);
		BigDecimal v = BigDecimal.ZERO;
		Map<String, Map<String, Object>> kmMap = TaskContext.getReportService().getKmDataByContext(dataDate, bankId, currId);
		List<String> kmL = getCalcItems(km);
		for (String s : kmL) {
			String key = s.substring(1, s.length());
			Map<String, Object> kmData = kmMap.get(key);
			if (null != kmData) {
				Object tmpVal = kmData.get(vId);
				if (null != tmpVal) {
					char op = s.charAt(0);
					if ('+' == op) {
						// Stored values are cast to BigDecimal, so the column must hold BigDecimal
						// values.
						v = v.add((BigDecimal)tmpVal);
					} else if ('-' == op) {
						v = v.subtract((BigDecimal)tmpVal);
					} 
				}
			}
		}
		return v;
	}
	
	/* ZB */
	@JesFunction(type = "calc", name = "zb", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.zb", usage="zb(\"id\")")
	public static Object zb(String zb) {
		// The zb overloads fill the data date, bank and default currency the same way the km chain
		// does and end in zbv with column "V0".
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return zb(zb, context.getDataDate());
	}
	
	@JesFunction(type = "calc", name = "zb", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.zb2", usage="zb(\"id\",\"date\")")
	public static Object zb(String zb, String dataDate) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return zb(zb, dataDate, context.getBankId());
	}
	
	@JesFunction(type = "calc", name = "zb", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.zb3", usage="zb(\"id\",\"date\",\"bankId\")")
	public static Object zb(String zb, String dataDate, String bankId) {
		return zb(zb, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"));
	}

	@JesFunction(type = "calc", name = "zb", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.zb4", usage="zb(\"id\",\"date\",\"bankId\",\"currency\")")
	public static Object zb(String zb, String dataDate, String bankId, String currId) {
		return zbv(zb, dataDate, bankId, currId, "V0");
	}
	
	@JesFunction(type = "calc", name = "zbv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.zbv", usage="zbv(\"id\",\"column\")")
	public static Object zbv(String zb, String vId) {
		// Same as the fuller zbv forms with defaults taken from the context and settings.
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return zbv(zb, context.getDataDate(), vId);
	}
	
	@JesFunction(type = "calc", name = "zbv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.zbv2", usage="zbv(\"id\",\"date\",\"column\")")
	public static Object zbv(String zb, String dataDate, String vId) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return zbv(zb, dataDate, context.getBankId(), vId);
	}
	
	@JesFunction(type = "calc", name = "zbv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.zbv3", usage="zbv(\"id\",\"date\",\"bankId\",\"column\")")
	public static Object zbv(String zb, String dataDate, String bankId, String vId) {
		return zbv(zb, dataDate, bankId, JesConfig.getConfigValue("JES_DEFAULT_CURRENCY_NO", "RMB"), vId);
	}

	@JesFunction(type = "calc", name = "zbv", usingTypes = { "calc", "verify", "warning", "total", "abnormity" }, description = "jes.beehive.mvel.function.Function.zbv4", usage="zbv(\"id\",\"date\",\"bankId\",\"currency\",\"column\")")
	public static Object zbv(String zb, String dataDate, String bankId, String currId, String vId) {
		// Looks up the data table for the index code, loads that table's data for the date, bank
		// and index, and adds or subtracts each item's value in the requested column, in the same
		// way as kmv.
		BigDecimal v = BigDecimal.ZERO;
		// The column name is upper-cased before lookup, so "v0" and "V0" read the same column.
		vId = vId.toUpperCase();
		String tableName = TaskContext.getReportService().getTableNameByIndexCode(zb);
		// 得到某一个指标的 dataTable 之后 直接查询到里面   获取每个 指标明细数据的数据表对应关系，
		Map<String, Map<String, Object>> zbMap = TaskContext.getReportService().getZbDataByContext(tableName, dataDate, bankId, zb);
		List<String> zbL = getCalcItems(zb);
		
		for (String s : zbL) {
			String key = s.substring(1, s.length());
			Map<String, Object> zbData = zbMap.get(key);
			if (null != zbData) {
				Object tmpVal = zbData.get(vId);
				if (null != tmpVal) {
					char op = s.charAt(0);
					if ('+' == op) {
						v = v.add((BigDecimal)tmpVal);
					} else if ('-' == op) {
						v = v.subtract((BigDecimal)tmpVal);
					}
				}
			}
		}
		return v;
	}
	
	/**
	 * Splits an expression into sign-prefixed items, adding "+" to the first: "101+102-103"
	 * becomes "+101", "+102", "-103". An expression that starts with a sign also yields a leading
	 * "+" item with an empty key, which callers skip unless their map has an empty key.
	 */
	private static List<String> getCalcItems(String items) {
		List<String> r = new LinkedList<String>();
		StringBuffer sb = new StringBuffer();
		sb.append('+');
		for (int i = 0; i < items.length(); i++) {
			char c = items.charAt(i);
			if (c == '+' || c == '-') {
				r.add(sb.toString());
				sb.delete(0, sb.length());
			}
			sb.append(c);
		}
		r.add(sb.toString());
		return r;
	}
	
	@JesFunction(type = "calc", name = "btq", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.btq", usage = "btq()")
	public static BigDecimal btq() {
		return bxx(tq());
	}
	
	@JesFunction(type = "calc", name = "bsq", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.bsq", usage = "bsq()")
	public static BigDecimal bsq() {
		return bxx(sq());
	}
	
	@JesFunction(type = "calc", name = "bnc", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.bnc", usage = "bnc()")
	public static BigDecimal bnc() {
		return bxx(snm());
	}
	
	/**
	 * Returns the absolute change of the current cell relative to its value at the given date: 120
	 * against 100 gives |120 - 100| / 100 = 0.2 at DECIMAL128 precision. A zero base returns that
	 * zero. Both values are cast to BigDecimal, so the cell must be numeric.
	 */
	public static BigDecimal bxx(String date) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		BigDecimal b = ((BigDecimal)v());
		BigDecimal s = (BigDecimal)v(context.getReportId(), date, context.getFormula().getRowId(), context.getFormula().getColId());
		if(0.0 == s.doubleValue()){
			return s;
		}
		return b.subtract(s).divide(s, MathContext.DECIMAL128).abs();
	}
	
	@JesFunction(type = "calc", name = "ctq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.ctq", usage = "ctq()")
	public static BigDecimal ctq() {
		return cxx(tq());
	}
	
	@JesFunction(type = "calc", name = "csq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.csq", usage = "csq()")
	public static BigDecimal csq() {
		return cxx(sq());
	}
	
	@JesFunction(type = "calc", name = "cnc", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.cnc", usage = "cnc()")
	public static BigDecimal cnc() {
		return cxx(snm());
	}
	
	/**
	 * Returns |current - value at date| for the formula's own cell; both values must be
	 * BigDecimal.
	 */
	public static BigDecimal cxx(String date) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		BigDecimal b = ((BigDecimal)v());
		BigDecimal s = (BigDecimal)v(context.getReportId(), date, context.getFormula().getRowId(), context.getFormula().getColId());
		return b.subtract(s).abs();
	}
	
	@JesFunction(type = "abnormity", name = "ydtq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.ydtq", usage = "ydtq(yz)")
	public static Object ydtq(BigDecimal yz) {
		return level(btq(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "ydsq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.ydsq", usage = "ydsq(yz)")
	public static Object ydsq(BigDecimal yz) {
		return level(bsq(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "ydnc", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.ydnc", usage = "ydnc(yz)")
	public static Object ydnc(BigDecimal yz) {
		return level(bnc(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "cydtq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.cydtq", usage = "cydtq(yz)")
	public static Object cydtq(BigDecimal yz) {
		return level(ctq(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "cydsq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.cydsq", usage = "cydsq(yz)")
	public static Object cydsq(BigDecimal yz) {
		return level(csq(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "cydnc", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.cydnc", usage = "cydnc(yz)")
	public static Object cydnc(BigDecimal yz) {
		return level(cnc(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "ydtq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.ydtq2", usage = "ydtq(\"\")")
	public static Object ydtq(String yz) {
		return level(btq(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "ydsq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.ydsq2", usage = "ydsq(\"\")")
	public static Object ydsq(String yz) {
		return level(bsq(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "ydnc", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.ydnc2", usage = "ydnc(\"\")")
	public static Object ydnc(String yz) {
		return level(bnc(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "cydtq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.cydtq2", usage = "cydtq(\"\")")
	public static Object cydtq(String yz) {
		return level(ctq(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "cydsq", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.cydsq2", usage = "cydsq(\"\")")
	public static Object cydsq(String yz) {
		return level(csq(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "cydnc", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.cydnc2", usage = "cydnc(\"\")")
	public static Object cydnc(String yz) {
		return level(cnc(), yz);
	}
	
	@JesFunction(type = "abnormity", name = "level", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.level", usage = "level(o,yz1,yz2...,zyn)")
	public static Object level(BigDecimal me, BigDecimal ... yzs) {
		if (0 == me.compareTo(BigDecimal.ZERO)) {
			return 0;
		}
		int max = yzs.length-1;
		BigDecimal[] tmpYzs = new BigDecimal[yzs.length+1];
		tmpYzs[0] = BigDecimal.ZERO;
		System.arraycopy(yzs, 0, tmpYzs, 1, yzs.length);
		for (int i = 0; i < tmpYzs.length - 1; i++) {
			BigDecimal yz1 = tmpYzs[i];
			BigDecimal yz2 = tmpYzs[i+1];
			if (0 >= yz1.compareTo(me) && 0 <= yz2.compareTo(me)) { // [yz1, yz2]
				return i;
			} else if (i == max) { // >yz2
				return i+1;
			}
		}
		return 0;
	}
	
	@JesFunction(type = "abnormity", name = "level", usingTypes = { "abnormity" }, description = "jes.beehive.mvel.function.Function.level2", usage = "level(o,\"[0,100]\",\"(100,200]\"...,\"(900,1000]\")")
	public static Object level(BigDecimal me, String ... yzs) {
		int max = yzs.length-1;
		for (int i = 0; i < yzs.length; i++) {
			String s = yzs[i];
			String first = s.substring(0, 1);
			String last = s.substring(s.length()-1, s.length());
			// Bounds are split on ',' and each is parsed by new BigDecimal, so spaces inside the
			// brackets throw NumberFormatException.
			String[] zs = s.substring(1, s.length()-1).split(",");
			BigDecimal fw1 = new BigDecimal(zs[0]);
			BigDecimal fw2 = new BigDecimal(zs[1]);
			if ("[".equals(first) && "]".equals(last)) { // [yz1, yz2]
				if (0 >= fw1.compareTo(me) && 0 <= fw2.compareTo(me)) { 
					return i;
				} else if (i == max) { // >yz2
					return i+1;
				}
			} else if ("[".equals(first) && ")".equals(last)) { // [yz1, yz2)
				if (0 >= fw1.compareTo(me) && 0 < fw2.compareTo(me)) { 
					return i;
				} else if (i == max) { // >yz2
					return i+1;
				}
			} else if ("(".equals(first) && ")".equals(last)) { // (yz1, yz2)
				if (0 > fw1.compareTo(me) && 0 < fw2.compareTo(me)) { 
					return i;
				} else if (i == max) { // >yz2
					return i+1;
				}
			} else if ("(".equals(first) && "]".equals(last)) { // (yz1, yz2]
				if (0 > fw1.compareTo(me) && 0 <= fw2.compareTo(me)) { 
					return i;
				} else if (i == max) { // >yz2
					return i+1;
				}
			}
			
		}
		return 0;
	}
	
	@JesFunction(type = "calc", name = "minRowNum", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.minRowNum", usage = "minRowNum(\"rowId\")")
	public static int minRowNum(String rowId) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return context.getReportData().getStart(rowId);
	}
	
	@JesFunction(type = "calc", name = "maxRowNum", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.maxRowNum", usage = "maxRowNum(\"rowId\")")
	public static int maxRowNum(String rowId) {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return context.getReportData().getEnd(rowId);
	}
	
	@JesFunction(type = "calc", name = "rowNum", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.rowNum", usage = "rowNum(\"rowId\")")
	public static int rowNum(String rowId) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		return context.getRowNum();
	}
	
	@JesFunction(type = "calc", name = "rowNum", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.rowNum", usage = "rowNum()")
	public static int rowNum() {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		return context.getRowNum();
	}
	
	@JesFunction(type = "calc", name = "rowSum", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.rowSum", usage = "rowSum(\"rowId\",\"colId\")")
	public static BigDecimal rowSum(String rowId, String colId) {
		BigDecimal b = BigDecimal.ZERO;
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		int colNum = context.getReport().getReportDefine().getCol(colId).getRealColNum(); 
		ReportData reportData = context.getReportData();
		int min = reportData.getStart(rowId);
		int max = reportData.getEnd(rowId);
		// The r > 0 guard makes a start below 1 return zero without reading; Number values are
		// cast to BigDecimal, so they must be BigDecimal.
		for(int r = min ; r > 0 && r <= max ; r++){
			Object o = rv(r, colNum);
			if(o instanceof Number){
				b = b.add((BigDecimal)o);
			}
		}
		return b;
	}
	
	@JesFunction(type = "calc", name = "rv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.rv2", usage = "rv(\"colId\")")
	public static Object rv(String colId) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		int rowNum= context.getRowNum();
		int colNum = context.getReport().getReportDefine().getCol(colId).getRealColNum(); 
		return rv(rowNum, colNum);
	}
	
	@JesFunction(type = "calc", name = "rv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.rv1", usage = "rv(\"rowNum\",\"colId\")")
	public static Object rv(int rowNum , String colId) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		int colNum = context.getReport().getReportDefine().getCol(colId).getRealColNum(); 
		return rv(rowNum, colNum);
	}
	
	@JesFunction(type = "calc", name = "rv", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.rv", usage = "rv(\"rowNum\",\"colNum\")")
	public static Object rv(int rowNum , int colNum) {
		Object returnObject = null;
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		ReportDefine reportDefine = context.getReport().getReportDefine();
		Cell cell = context.getCell();
		ReportData reportData = context.getReportData();
		CellValue cellValue = reportData.get(rowNum,colNum);
		CalcStatus isCalced = CalcStatus.NOFORMULA;
		if(null == cellValue){
			if(cell.isNumeric()){
				returnObject = BigDecimal.ZERO;
			}
		} else {
			isCalced = cellValue.getCalcStatus();
		}
		// As in v, a cell that is neither NOFORMULA nor CALCSUCCESS is not read, and the current
		// row and cell column are set to WAITCALC instead.
		if(isCalced.equals(CalcStatus.NOFORMULA) || isCalced.equals(CalcStatus.CALCSUCCESS)){
			if(cellValue != null){
				returnObject = cellValue.getCalcValue();
			}
		} else {
			context.getReportData().get(context.getRowNum(), context.getCell().getColNum()).setCalcStatus(CalcStatus.WAITCALC);
		}
		if(null == returnObject){
			if(cell.isNumeric()){
				returnObject = BigDecimal.ZERO;
			} else {
				returnObject = "";
			}
		}
		// The traced entry uses the current cell's row and column definitions plus the row number
		// read, with a blank CellValue when the cell had none.
		if (context.isRecord()) {
			List<CalcResult> calcResult = context.get(Constant.CALC_CONTEXT_ATTR.calcResult.name());
			Row row = reportDefine.getRows().get(cell.getRowId());
			Col col = reportDefine.getCols().get(cell.getColId());
			CalcResult childCalcResult = new CalcResult(context.getReportId(), context.getBankId(), context.getDataDate(), row, col, rowNum);
			if(null==cellValue){
				cellValue = new CellValue(cell);
			}
			childCalcResult.setValue(cellValue.getHaveUnitValue());
			calcResult.add(childCalcResult);
		}
		return returnObject;
	}
	
	@JesFunction(type = "znxs", name = "znxs", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.znxs", usage = "znxs()")
	public static BigDecimal znxs() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		return znxs(context.getDataDate());
	}
	
	@JesFunction(type = "znxs", name = "znxs", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.znxs2", usage = "znxs(\"date\")")
	public static BigDecimal znxs(String date) {
		BigDecimal m = new BigDecimal(date.split("-")[1]);
		return BigDecimal.valueOf(12L).divide(m, 2, RoundingMode.HALF_UP);
	}
	
	@JesFunction(type = "calc", name = "convert", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.convert", usage = "convert(v,unit,precision)" )
	public static BigDecimal convert(BigDecimal v, int unit, int precision) {
		return v.divide(BigDecimal.valueOf(Math.pow(10, unit)), MathContext.DECIMAL128).setScale(precision, RoundingMode.HALF_UP);
	}
	
	/** 变化率算法1：比较变化率 */
	@JesFunction(type = "calc", name = "bl0", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.bl0", usage="bl0(\"v1\",\"v2\")")
	public static BigDecimal bl0(BigDecimal v1, BigDecimal v2) {
		// Rounds UP at two decimals, so any nonzero remainder moves the magnitude up: 105 against
		// 100 gives 0.05, and 100.1 against 100 gives 0.001, which becomes 0.01.
		if (BigDecimal.ZERO.compareTo(v2) == 0) {
			return BigDecimal.ZERO;
		}
		return v1.subtract(v2).divide(v2, 2, RoundingMode.UP).abs();
	}

	/** 变化率算法2：对比总行*/
	@JesFunction(type = "calc", name = "bl1", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.bl1", usage="bl1(\"v1\",\"v2\")")
	public static BigDecimal bl1(BigDecimal v1, BigDecimal v2) {
		// Same rate as bl0, with explicit results when the base v2 is zero.
		if (BigDecimal.ZERO.compareTo(v2) == 0 && BigDecimal.ZERO.compareTo(v1) != 0) {
			return new BigDecimal("1"); // 总行值为0，非总行值不为0，则变化率置为1。
		} else if (BigDecimal.ZERO.compareTo(v2) == 0 && BigDecimal.ZERO.compareTo(v1) == 0) {
			return BigDecimal.ZERO; // 总行值为0，非总行值也为0，则变化率置为0。
		}
		BigDecimal divide = v1.subtract(v2).divide(v2, 2, RoundingMode.UP).abs();
		return divide;
	}
	
	@JesFunction(type = "abnormity", name = "hld", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.hld", usage = "hld(v1,v2,r1,r2)")
	public static String hld(BigDecimal v1, BigDecimal v2, BigDecimal r1, BigDecimal r2) {
		BigDecimal bl = bl0(v1, v2);
		if(bl.compareTo(r1)>= 0 && bl.compareTo(r2) <= 0 ){
			//对比基准差异率, 在范围内--绿色
			return "background-image: url(\".." + JesContextLoaderListener.getWebAppName()
					+ "/res/img/icon16/green.png\");background-repeat:no-repeat;background-position:center;";
		} else {
			//红色
			return "background-image: url(\".." + JesContextLoaderListener.getWebAppName()
					+ "/res/img//icon16/red.png\");background-repeat:no-repeat;background-position:center;";
		}
	}
	
	@JesFunction(type = "abnormity", name = "hld", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.hld2", usage = "hld(v1,r1,r2)")
	public static String hld(BigDecimal v1, BigDecimal r1, BigDecimal r2) {
		if(v1.compareTo(r1)>= 0 && v1.compareTo(r2) <= 0 ){
			//对比基准差异率, 在范围内--绿色
			return "background-image: url(\".." + JesContextLoaderListener.getWebAppName()
					+ "/res/img/icon16/green.png\");background-repeat:no-repeat;background-position:center;";
		} else {
			//红色
			return "background-image: url(\".." + JesContextLoaderListener.getWebAppName()
					+ "/res/img//icon16/red.png\");background-repeat:no-repeat;background-position:center;";
		}
	}
	
	@JesFunction(type = "abnormity", name = "hld", usingTypes = { "calc", "verify", "warning", "total", "abnormity"  }, description = "jes.beehive.mvel.function.Function.hld3", usage = "hld(\"level\")")
	public static String hld(BigDecimal level) {
		if(level.compareTo((BigDecimal.ZERO)) == 0){
			//对比基准差异率, 在范围内--绿色
			return "background-image: url(\".." + JesContextLoaderListener.getWebAppName()
					+ "/res/img/icon16/green.png\");background-repeat:no-repeat;background-position:center;";
		} else {
			//红色
			return "background-image: url(\".." + JesContextLoaderListener.getWebAppName()
					+ "/res/img/icon16/red.png\");background-repeat:no-repeat;background-position:center;";
		}
	}
	
	@JesFunction(type = "calc", name = "tsnc", usingTypes = { "init", "calc", "verify", "warning", "total", "abnormity"}, description = "jes.beehive.mvel.function.Function.tsnc", usage = "tsnc()")
	public static int tsnc() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String date = context.getDataDate();
		String y = date.substring(0, 4);
		return DateUtil.getOffsetDays(y + "-01-01", date)+1;
	}
	
	/**
	 * Fills context tokens, each wrapped in single quotes: $date, $bank, $freq, then $report, $p1
	 * and $p2 only when a report is set and $rowId and $colId only when a formula is set; tokens
	 * whose source is missing stay in the text. Custom parameters from extendsContext are applied
	 * last.
	 */
	public static String replaceSql(String sql, CalcContext context) {
		sql = StringUtil.replace(sql, "$date", "'" + context.getDataDate() + "'");
		sql = StringUtil.replace(sql, "$bank", "'" + context.getBankId() + "'");
		sql = StringUtil.replace(sql, "$freq", "'" + context.getFrequence().getTypeString() + "'");
		if (context.getReport() != null) {
			sql = StringUtil.replace(sql, "$report", "'" + context.getReportId() + "'");
			sql = StringUtil.replace(sql, "$p1", "'" + context.getReport().getBrPara1() + "'");
			sql = StringUtil.replace(sql, "$p2", "'" + context.getReport().getBrPara2() + "'");
		}
		if (context.getFormula() != null) {
			sql = StringUtil.replace(sql, "$rowId", "'" + context.getFormula().getRowId()+ "'");
			sql = StringUtil.replace(sql, "$colId", "'" + context.getFormula().getColId() + "'");
		}
		if (context.get("extendsContext") != null) { // 支持自定义参数
			sql = StringUtil.makeTruthString(sql, (Map<String, String>) context.get("extendsContext"));
		}
		return sql;
	}
	
	@JesFunction(type = "yz", name = "yz", usingTypes = { "calc", "verify", "warning", "abnormity" }, description = "jes.beehive.mvel.function.Function.yz", usage="yz()")
	public static BigDecimal yz() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String ssId = context.getReport().getSsId();
		return new BigDecimal(JesConfig.getConfigValue(ssId+"." + ssId + "_YZ", "0"));
	}
	
	@JesFunction(type = "bfbyz", name = "bfbyz", usingTypes = { "calc", "verify", "warning", "abnormity" }, description = "jes.beehive.mvel.function.Function.bfbyz", usage="bfbyz()")
	public static BigDecimal bfbyz() {
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		String ssId = context.getReport().getSsId();
		return new BigDecimal(JesConfig.getConfigValue(ssId+"." + ssId + "_BFBYZ", "0"));
	}
	
	@JesFunction(type = "calc", name = "bankName", usingTypes = { "calc" }, description = "jes.beehive.mvel.function.Function.bankName", usage = "bankName(\"bankId\")")
	public static String bankName(String bankId) {
		return TaskContext.getReportService().getBankName(bankId);
	}
	
	@JesFunction(type = "calc", name = "bankSmpName", usingTypes = { "calc" }, description = "jes.beehive.mvel.function.Function.bankSmpName", usage = "bankSmpName(\"bankId\")")
	public static String bankSmpName(String bankId) {
		return TaskContext.getReportService().getBankSmpName(bankId);
	}
	
	@JesFunction(type = "view", name = "newCellView", usingTypes = { "view" }, description = "jes.beehive.mvel.function.Function.newCellView", usage = "newCellView()")
	public static CellView newCellView() {
		return new CellView();
	}
	
	@JesFunction(type = "calc", name = "log", usingTypes = { "calc" }, description = "jes.beehive.mvel.function.Function.log", usage = "log(base)")
	public static BigDecimal log(BigDecimal base) {
		if (0.0 >= base.doubleValue()) return BigDecimal.ZERO;
		return new BigDecimal(Math.log(base.doubleValue()));
	}
	
	@JesFunction(type = "calc", name = "log", usingTypes = { "calc" }, description = "jes.beehive.mvel.function.Function.log2", usage = "log(value,base)")
	public static BigDecimal log(BigDecimal value, BigDecimal base) {
		return log(value).divide(log(base), MathContext.DECIMAL128);
	}
	
	@JesFunction(type = "calc", name = "n", usingTypes = { "calc" }, description = "jes.beehive.mvel.function.Function.n", usage = "n(text)")
	public static BigDecimal n(Object text) {
		BigDecimal b = BigDecimal.ZERO;
		try {
			String v = StringUtil.convertToStr(text);
			//解析以%结尾的数字
			if(0 <= v.indexOf("%")){
				v = v.replaceAll("%", "");
				b = new BigDecimal(v.trim()).divide(new BigDecimal(100));
			} else {
				b = new BigDecimal(v.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
	
	private static String replace(String v) {
		// Like replaceSql but inserts values without quotes, and it needs a report and a formula
		// in the context. $bankSql is replaced before $bank because $bank is a prefix of $bankSql.
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		v = StringUtil.replace(v, "$date", context.getDataDate());
		v = StringUtil.replace(v, "$bankSql", "select C_INST_ID from jes_inst_down where P_INST_ID='"+context.getBankId()+"'");
		v = StringUtil.replace(v, "$bank", context.getBankId());
		v = StringUtil.replace(v, "$report", context.getReportId());
		v = StringUtil.replace(v, "$freq", context.getFrequence().getTypeString());
		v = StringUtil.replace(v, "$p1", context.getReport().getBrPara1());
		v = StringUtil.replace(v, "$p2", context.getReport().getBrPara2());
		v = StringUtil.replace(v, "$rowId", context.getFormula().getRowId());
		v = StringUtil.replace(v, "$colId", context.getFormula().getColId());
		return v;
	}
	
	private static SqlIdResults getSqlIdResults() {
		// In record mode returns the context's SqlIdResults, creating and storing it on first use;
		// outside record mode returns null, so callers check for null before using it.
		SqlIdResults sqlIdResults = null;
		CalcContext context = (CalcContext)MvelContextManager.getContext();
		if (context.isRecord()) { 
			sqlIdResults = context.get(Constant.CALC_CONTEXT_ATTR.sqlId.name());
			if (null == sqlIdResults) { // 在跨表取数或者sql定义表达式中的时候sqlIdResults没有初始化
				sqlIdResults = new SqlIdResults();
				context.putValue(Constant.CALC_CONTEXT_ATTR.sqlId.name(), sqlIdResults);
			}
			return sqlIdResults;
		}
		return null;
	}
	
	/**
	 * 加入依赖关系
	 * @param sql 取值sql
	 */
	private static void addSqlRely(String sql) {
		// Adds the SQL to the context's dependency map. A map with a non-empty relyType list only
		// gains the SQL in relyValues, skipping duplicates, and keeps its existing type; otherwise
		// a new map of type "table" holding this SQL replaces it. Errors are logged and not
		// rethrown, so bookkeeping failures do not stop the formula.
		try {
			CalcContext context = (CalcContext)MvelContextManager.getContext();
			Map<String, List<String>> relyMap = (Map<String, List<String>>)context.get(Constant.CALC_CONTEXT_ATTR.rely.name());
			if(null != relyMap && relyMap.containsKey("relyType") && 
					null != relyMap.get("relyType") && relyMap.get("relyType").size() != 0){
				List<String> relySqlList = relyMap.get("relyValues");
				if(!relySqlList.contains(sql)){
					relySqlList.add(sql);
				}
			} else {
				relyMap = new HashMap<String, List<String>>();
				List<String> relyTypeList = new ArrayList<String>();
				relyTypeList.add("table");			
				List<String> relySqlList = new ArrayList<String>();
				relySqlList.add(sql);
				relyMap.put("relyType", relyTypeList);
				relyMap.put("relyValues", relySqlList);
				context.putValue(Constant.CALC_CONTEXT_ATTR.rely.name(), relyMap);
			}
		} catch (Exception e) {
			logger.error("context存入sql依赖关系出现异常：", e);
		}
	}
	
	private static void addKmRely(String km, String currId, String vId) {
		// Records a subject dependency as km, currency and column joined by '_', so "A+B", "CUR"
		// and "COL" give "A+B_CUR_COL"; it updates the same map as addSqlRely and starts it with
		// type "km" when none exists.
		String kmValue = km + "_" + currId + "_" + vId;
		try {
			CalcContext context = (CalcContext)MvelContextManager.getContext();
			Map<String, List<String>> relyMap = (Map<String, List<String>>)context.get(Constant.CALC_CONTEXT_ATTR.rely.name());
			if(null != relyMap && relyMap.containsKey("relyType") && 
					null != relyMap.get("relyType") && relyMap.get("relyType").size() != 0){
				List<String> relySqlList = relyMap.get("relyValues");
				if(!relySqlList.contains(kmValue)){
					relySqlList.add(kmValue);
				}
			} else {
				relyMap = new HashMap<String, List<String>>();
				List<String> relyTypeList = new ArrayList<String>();
				relyTypeList.add("km");	
				List<String> relySqlList = new ArrayList<String>();
				relySqlList.add(kmValue);
				relyMap.put("relyType", relyTypeList);
				relyMap.put("relyValues", relySqlList);
				context.putValue(Constant.CALC_CONTEXT_ATTR.rely.name(), relyMap);
			}	
		} catch (Exception e) {
			logger.error("context存入sql依赖关系出现异常：", e);
		}
	}

    /**
     * 公式中为统计指标计算时需取基值，返回当前机构对应基值
     */
	@JesFunction(type = "init", name = "baseValue" ,usingTypes = {"init","calc","trace"},description = "baseValue定义信息", usage ="baseValue()")
		public static Object baseValue(){
			//思路: 这里取的基值Map 应该以法人机构作为层次，查询同一法人机构下的所有 当前报表、行列下的基值信息
			Map<String, Object> result = null;
			// Base-value lookup: finds the legal-person code of the current bank, reads the
			// base-value definitions for the current report, formula row and column and data date,
			// turns each definition into a per-bank grouped SQL, and sums them through sqlValue.
			CalcContext context = (CalcContext)MvelContextManager.getContext();
			//步骤一： 根据当前机构Id 得到对应的法人机构的Code
			String bankId = context.getBankId();
			// The current bank must be in the cached bank map from Login.getCachedBank, otherwise
			// the cast result is null and the call throws.
			String legalPersonCode = ((Inst) Login.getCachedBank(getInstMapper()).get(bankId)).getLegalPersonCode();
			//步骤二：根据法人Code、报表、行列、日期 来查询beehive_bv_info 表
			String reportId = context.getReportId();
			String dataDate = context.getDataDate();
			//通过公式获得当前正在计算的row、col
			Formula formula = context.getFormula();
			final String rowId = formula.getRowId();
			final String colId = formula.getColId();
			final JdbcTemplate jdbcTemplate = JdbcSupportDAO.getJdbcTemplate();
			//根据报表、行列、法人、日期查询beehive_bv_info
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> bvInfoList = (List<Map<String,Object>>) CacheUtil.getCacheValue("BEEHIVE_QUERY_BV_INFO_SQL", StringUtil.safeJoin(new String[] { reportId, rowId, colId, legalPersonCode, dataDate }), new ObjectBuilder<List<Map<String,Object>>>( ) {
				@Override
				public List<Map<String,Object>> getObject() {
					// Definitions must be valid on the data date, START_DATE <= date <= END_DATE,
					// and are ordered by name; when none exist for the legal person, definitions
					// registered for "ALL" are used. The list is cached under the joined report,
					// row, column, legal person and date.
					List<Map<String, Object>> bvInfoList = jdbcTemplate.queryForList("select BV_INFO_ID, REPORT_ID, INDEX_ROW_ID, INDEX_COL_ID, BASE_VALUE_NAME, SOURCE_TABLE, SOURCE_FIELD, CALC_OPERATER from beehive_bv_info where REPORT_ID = ? and INDEX_ROW_ID = ? and INDEX_COL_ID = ? and LEGAL_PERSON_CODE = ? and START_DATE <= ? and END_DATE >= ?  order by BASE_VALUE_NAME",			
							new Object[] { reportId, rowId, colId, legalPersonCode, dataDate, dataDate });
					if(CollectionUtils.isEmpty(bvInfoList)){
						bvInfoList = JdbcSupportDAO.getJdbcTemplate().queryForList("select BV_INFO_ID, REPORT_ID, INDEX_ROW_ID, INDEX_COL_ID, BASE_VALUE_NAME, SOURCE_TABLE, SOURCE_FIELD, CALC_OPERATER from beehive_bv_info where REPORT_ID = ? and INDEX_ROW_ID = ? and INDEX_COL_ID = ? and LEGAL_PERSON_CODE = ? and START_DATE <= ? and END_DATE >= ?  order by BASE_VALUE_NAME",
								new Object[] { reportId, rowId, colId, "ALL", dataDate, dataDate });
					}
				return bvInfoList;
				}
			});
			//最后得到数据，拆分到每个bankId即为
			if(CollectionUtils.isNotEmpty(bvInfoList)){
				// One SQL per definition, in list order, all summed per bank by sqlValue with no
				// negation flags; any negation comes from the SQL itself.
				String[] sqls = new String[bvInfoList.size()];
				for (int i = 0; i < bvInfoList.size(); i++) {
					Map<String, Object> bvInfo = bvInfoList.get(i);
					sqls[i] = getSqlByBvInfo(bvInfo);
				}
				result = sqlValue(sqls);
			}else{
				result = new HashMap<String, Object>();
			}
			
			//这里的result 应该是该法人机构(bankId)下所有  
			if(context.getFormula().getCalcType().equals(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT)){
				return result;
			}else{
				if(result.containsKey(context.getBankId())){
					return result.get(context.getBankId());
				}else{
					return self();
				}
			}
	}

	@SuppressWarnings("unchecked")
	private static String getSqlByBvInfo(final Map<String, Object> bvInfo) {
		// Caches the built SQL under the definition row serialised as JSON, so an identical
		// definition row reuses the same text.
		return (String) CacheUtil.getCacheValue("BEEHIVE_FUNCTION_SqlByBvInfo", StringUtil.jsonFromObject(bvInfo), new ObjectBuilder<String>( ) {
			@Override
			public String getObject() {
				return getSqlByBvInfoFromDb(bvInfo);
			}
		});
	}
	
	private static String getSqlByBvInfoFromDb(Map<String, Object> bvInfo) {
		// Resolves the physical table: first by matching SOURCE_TABLE to a table's display name
		// where the table has a NUMBER column, falling back to SOURCE_TABLE itself when that
		// lookup fails or finds nothing.
		String sourceTable = (String)bvInfo.get("SOURCE_TABLE"); // 中文名称
		String tableName = null;
		try {
			tableName = JdbcSupportDAO.queryForString("select t.TABLE_NAME from owl_data_table t where exists(select 1 from owl_table_column c where t.TABLE_NAME = c.TABLE_NAME and c.VALUE_TYPE = 'NUMBER' " + 
				" ) and t.TABLE_CHINESIZE_NAME = ?", new Object[]{sourceTable});
		} catch (Exception e) {}
		if (StringUtil.isBlank(tableName)) {
			tableName = sourceTable; // 英文名称
		}
		// Column ids map to column names for this table; filters and the source field may be given
		// as ids and are translated when found, otherwise used as they stand.
		Map<String, String> tableColNameMap = JdbcSupportDAO.queryForValueMapBy2Column ("select TABLE_COLUMN_NAME,TABLE_COLUMN_ID,VALUE_TYPE from owl_table_column where TABLE_NAME = ? order by SCAN_DATE", new Object[]{tableName});
		Map<String, String> bvFilterValueMap = JdbcSupportDAO.queryForValueMapBy2Column ("select FIELD_ID,FIELD_VALUE from beehive_bv_filter where BV_INFO_ID = ? order by FILTER_ORDER ", new Object[]{bvInfo.get("BV_INFO_ID")});
		StringBuffer sqlFilterBf = new StringBuffer();
		for(String bvFilterKey : bvFilterValueMap.keySet()){
			String colName = bvFilterKey;  // 字段ID匹配字段名
			if(tableColNameMap.containsKey(bvFilterKey)){
				colName = tableColNameMap.get(bvFilterKey); 
			}
			String filterValue = bvFilterValueMap.get(bvFilterKey);
			// 过滤值中的单引号转义，避免拼接出的SQL被篡改
			sqlFilterBf.append(" and t.").append(colName).append(" = '").append(filterValue == null ? null : filterValue.replace("'", "''")).append("'");
		}
		String sourceField = (String)bvInfo.get("SOURCE_FIELD");
		if(tableColNameMap.containsKey(sourceField)){
			sourceField = tableColNameMap.get(sourceField);
		}
		String calcOperater = ((String)bvInfo.get("CALC_OPERATER")).trim();
		// A "-" operator puts a minus before the column inside sum(), negating the summed values.
		if("-".equals(calcOperater)){
			sourceField = "-"+sourceField;
		}
		// The template keeps $banks and $date for sqlValue to fill. For table t_a, field AMT and
		// one filter F1 = x the text is "select t.BANK_ID,sum(t.AMT) from t_a t where t.BANK_ID in
		// ($banks) and t.DATA_DATE = $date and t.F1 = 'x' group by t.BANK_ID".
		String sql = "select t.BANK_ID,sum(t."+sourceField+") from "+tableName.toLowerCase()+" t where t.BANK_ID in ($banks) and t.DATA_DATE = $date"+sqlFilterBf.toString()+" group by t.BANK_ID";
		return sql;
	}
	
	
	private static InstMapper getInstMapper() {
		// Fetches InstMapper from the Spring web application context current for this thread's web
		// application.
		WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
		return context.getBean(InstMapper.class);
	}
	
	/**
	 * Strategy for abstractTotal: each implementation holds its own running state for one
	 * aggregate call and returns the running result after each child. The one-value calc serves
	 * single-cell aggregates and the two-value calc serves aggregates over a pair of cells, such
	 * as wavg.
	 */
	interface AbstactCalc {

		String name();
		
		BigDecimal calc(String operator, BigDecimal childValue);
		
		BigDecimal calc(String operator, BigDecimal childValue, BigDecimal childValue2);
	}
}
