/*
 * Rebuilds the stored formula dependency rows for every report of one subsystem. For each report
 * it takes the newest caliber by START_DATE and builds the report data for that date. It then runs
 * the caliber's init formulas and subject formulas in record mode and reads back what each formula
 * depended on. A "table" dependency becomes table names parsed from SQL, and a "km" dependency
 * becomes the value prefix before the first underscore. The rows are collected in one list and
 * only then replace the report's existing rows, so collection must finish before the delete and
 * insert.
 */
package jes.ioc.s.beehive;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import httl.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Report;
import jes.beehive.model.Constant;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.ioc.dao.beehive.BeehiveRelyMapper;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.entity.beehive.BeehiveRely;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.subsystem.s.JdbcSupportDAO;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportRelyService {

	private static final Logger logger = Logger.getLogger(ReportRelyService.class);

	@Autowired
	private BeehiveRelyMapper beehiveRelyMapper;

	@Autowired
	private ReportService reportService;

	@Autowired
	private ReportMapper reportMapper;

	@Autowired
	private MybatisBatchDAO mybatisBatchDAO;

	/**
	 * 刷新报表中的所有公式与科目建立依赖关系
	 * 
	 * @param conditionMap
	 */
	public void refreshReportRely(Map<String, String> conditionMap) {
		// Only the "ssId" key of conditionMap is read; every report returned for it is refreshed
		// in turn.
		String ssId = conditionMap.get("ssId");
		List<Report> reports = reportMapper.getReportBySsid(ssId);
		for (Report report : reports) {
			refreshOneReport(ssId, report.getReportId());
		}
	}

	/**
	 * 刷新单张报表中的所有公式与科目建立依赖关系
	 * 
	 * @param ssId
	 * @param reportId
	 */
	private void refreshOneReport(String ssId, String reportId) {
		// Sorting by START_DATE descending makes row 0 the latest caliber, which is the only one
		// used.
		String lastReportCaliberSql = "select CALIBER_ID,START_DATE from beehive_caliber where REPORT_ID=? order by START_DATE desc";
		List<Map<String, Object>> lastReportCaliberList = JdbcSupportDAO.getJdbcTemplate().queryForList(lastReportCaliberSql, new Object[] { reportId });
		// A report with no caliber returns before the delete, so its existing dependency rows stay
		// as they were.
		if (null == lastReportCaliberList || lastReportCaliberList.size() == 0) {
			return;
		}
		Map<String,Object> lastReportCaliber = lastReportCaliberList.get(0);
		// The caliber's START_DATE string doubles as the data date for loading both the report
		// definition and its data.
		String dataDate = lastReportCaliber.get("START_DATE").toString();
		String caliberId = lastReportCaliber.get("CALIBER_ID").toString();
		jes.beehive.model.report.Report report = reportService.getReport(reportId, dataDate);
		ReportData reportData = reportService.buildReportDataNoCache(report, dataDate, "000000000000", new HashMap<>());
		List<Formula> formulaInitList = reportMapper.getInitFormulas(caliberId);
		List<Formula> formulaCalcList = reportMapper.getKmFormulaByCaliberId(caliberId);
		List<BeehiveRely> beehiveRelyList = new ArrayList<BeehiveRely>();
		// Both formula lists append to the same list, init formulas first, so the insert sees one
		// combined set for the report.
		formulaListRely(reportData, formulaInitList, ssId, beehiveRelyList);
		formulaListRely(reportData, formulaCalcList, ssId, beehiveRelyList);
		refreshBeehiveRelyByReportId(ssId, reportId, beehiveRelyList);
	}

	/**
	 * 根据报表刷新依赖关系
	 * 
	 * @param ssId
	 * @param reportId
	 * @param beehiveRelyList
	 */
	private void refreshBeehiveRelyByReportId(String ssId, String reportId, final List<BeehiveRely> beehiveRelyList) {
		// Existing rows for this subsystem and report are deleted before inserting, so running the
		// refresh again replaces rows instead of adding duplicates.
		beehiveRelyMapper.deleteBeehiveRelyByReportId(ssId, reportId);
		// The batch handler supplies the collected list as its data and insertSelective as the
		// action for each BeehiveRely.
		mybatisBatchDAO.execute(BeehiveRelyMapper.class, new BatchHandler<BeehiveRelyMapper, BeehiveRely>() {
			@Override
			public void doIt(BeehiveRelyMapper mapper, BeehiveRely data) {
				mapper.insertSelective(data);
			}

			@Override
			public List<BeehiveRely> getDatas() {
				return beehiveRelyList;
			}
		});
	}

	/**
	 * 将公式转化为依赖关系
	 * 
	 * @param reportData
	 * @param formulaList
	 * @param ssId
	 * @param beehiveRelyList
	 */
	private void formulaListRely(ReportData reportData, List<Formula> formulaList, String ssId, List<BeehiveRely> beehiveRelyList) {
		for (Formula formula : formulaList) {
			// A new context is created for every formula, with batch and record flags set; after
			// calc the code reads the dependency map back from this context under the rely
			// attribute.
			CalcContext context = Engine.getContextInstance(new TaskContext(), reportData);
			context.setBatch(true);
			context.setRecord(true);
			try {
				// The value of calc is discarded; only the dependency data it leaves in the
				// context is used.
				ExpressEngine.calc(formula.getContent());
				if (null != context.get(Constant.CALC_CONTEXT_ATTR.rely.name())) {
					@SuppressWarnings("unchecked")
					Map<String, List<String>> functionRely = (Map<String, List<String>>) context.get(Constant.CALC_CONTEXT_ATTR.rely.name());
					// A row is produced only when both relyType and relyValues are present and
					// non-empty; otherwise the formula adds nothing.
					if (functionRely.containsKey("relyType") && !functionRely.get("relyType").isEmpty() && functionRely.containsKey("relyValues")
							&& !functionRely.get("relyValues").isEmpty()) {
						// Only the first relyType entry is used, even if the list holds more.
						String relyType = functionRely.get("relyType").get(0);
						List<String> relyValues = functionRely.get("relyValues");
						// contentDesc keeps the raw values in list form, for example "[A001_01,
						// A001_02]", while content holds the reduced names.
						List<String> relyValuesCopy = new ArrayList<String>();
						relyValuesCopy.addAll(relyValues);
						List<String> relyContentList = new ArrayList<String>();
						if ("table".equals(relyType)) {
							for (String sql : relyValues) {
								// A trailing semicolon is stripped so the statement is handed on
								// as a single statement.
								sql = sql.trim();
								if (sql.endsWith(";")) {
									sql = sql.substring(0, sql.length() - 1);
								}
								if (sql.toLowerCase().startsWith("insert ")) {
									// The table is the third space-separated token, cut at "(" and
									// lowercased: "insert into T_A(c1) values (1)" gives "t_a".
									String tableName = sql.split(" ")[2].split("\\(")[0].toLowerCase();
									if (!relyContentList.contains(tableName)) {
										relyContentList.add(tableName);
									}
									continue;
								}
								// Any statement that is not an insert is parsed with the "mock"
								// dialect and cast to a select; a parse error or failed cast is
								// caught below, and the whole formula is skipped.
								List<SQLStatement> sQLStatementList = SQLUtils.parseStatements(sql, "mock");
								// 取第一条语句
								SQLSelectStatement select = (SQLSelectStatement) sQLStatementList.get(0);
								// 查询表信息
								SQLSelectQueryBlock qb = (SQLSelectQueryBlock) select.getSelect().getQuery();
								// 获取查询表名
								String fromSql = getFromSql(qb);
								// Only the FROM part of the first statement contributes table
								// names, appended without duplicates.
								getTableNamesByFromSql(fromSql, relyContentList);
							}
						} else if ("km".equals(relyType)) {
							for (String kmValue : relyValues) {
								// A km value keeps the text before its first underscore, so
								// "A001_01" and "A001_02" both give "A001", and it is stored once.
								String km = kmValue.split("_")[0];
								if (!relyContentList.contains(km)) {
									relyContentList.add(km);
								}
							}
						}
						// One row per formula, keyed by the formula's caliber, row and column plus
						// the report and subsystem.
						BeehiveRely beehiveRely = new BeehiveRely(formula.getCaliberId(), formula.getRowId(), formula.getColId(), relyType, reportData.getReportId(), ssId);
						// The brackets are removed from the list text, so [t_a, t_b] is stored as
						// "t_a, t_b".
						beehiveRely.setContent(relyContentList.toString().replace("[", "").replace("]", ""));
						beehiveRely.setContentDesc(relyValuesCopy.toString());
						beehiveRelyList.add(beehiveRely);
					}
				}
			} catch (Exception e) {
				// A failing formula is logged at info level and skipped; the loop goes on with the
				// next formula.
				logger.info("公式解析为依赖发生异常" + formula.getContent(), e);
			}
		}
	}

	/**
	 * 根据SQL获取到表名
	 * 
	 * @param fromSql
	 * @param tableNames
	 */
	private void getTableNamesByFromSql(String fromSql, List<String> tableNames) {
		// Turning "from " into "join " lets one split handle both keywords. For example, "t_a a
		// left join t_b b on a.id = b.id" splits into "t_a a left " and "t_b b on a.id = b.id",
		// which give t_a and t_b.
		fromSql = fromSql.replaceAll("from ", "join ");
		// 根据join分割
		String[] sqlJoinTables = fromSql.split("join ");
		for (int i = 0; i < sqlJoinTables.length; i++) {
			// 获取表名
			String tableName = "";
			if (i == 0) {// 减少from
				// Segments that start with "(" are subqueries; they are skipped, and no table
				// names are taken from inside them.
				if (sqlJoinTables[0].startsWith("(")) { // 排除括号情况
					continue;
				}
				tableName = sqlJoinTables[0].trim();
			} else {
				// 去除where条件语句,获取到表名
				String subSql = sqlJoinTables[i].trim();
				if (subSql.startsWith("(")) { // 排除括号情况
					continue;
				}
				// The text before "where " is taken first, then the text before " on ", and
				// otherwise the first whitespace-separated token.
				if (subSql.indexOf("where ") != -1) {
					tableName = subSql.substring(0, subSql.indexOf("where ")).trim();
				} else if (subSql.split("\\son ", 2).length > 1) {
					tableName = subSql.split("\\son ", 2)[0].trim();
				} else {
					tableName = subSql.split("\\s")[0];
				}
			}
			addTableNames(tableNames, tableName);
		}
	}

	/**
	 * 添加表名至列表
	 * 
	 * @param tableNames
	 * @param tableName
	 */
	private void addTableNames(List<String> tableNames, String tableName) {
		// Comma-separated sources such as "t_a a, t_b b" are split so each table is added: t_a,
		// then t_b.
		if (tableName.indexOf(",") != -1) {
			String[] tables = tableName.split(",");
			for (String table : tables) {
				addOneTableName(tableNames, table.trim());
			}
		} else {
			addOneTableName(tableNames, tableName);
		}
	}

	private void addOneTableName(List<String> tableNames, String tableName) {
		if (StringUtils.isBlank(tableName)) {
			return;
		}
		// Only the text before the first space is kept, which drops an alias: "t_b b" becomes
		// "t_b".
		if (tableName.indexOf(" ") != -1) {
			tableName = tableName.substring(0, tableName.indexOf(" ")).trim();
		}
		// Duplicates are ignored and first-seen order is kept, so the stored content lists tables
		// in the order they first appear.
		if (!tableNames.contains(tableName)) {
			tableNames.add(tableName);
		}
	}

	/**
	 * 根据SQL获取来源
	 * 
	 * @param qb
	 * @return
	 */
	private String getFromSql(SQLSelectQueryBlock qb) {
		// 转成小写
		String fromSql = SQLUtils.toSQLString(qb.getFrom()).toLowerCase().trim();
		// 多个空格变一个空格
		while (fromSql.indexOf("  ") != -1) {
			// Repeating is needed because one pass leaves gaps: three spaces become two, which the
			// next pass reduces to one.
			fromSql = fromSql.replaceAll("  ", " ");
		}
		return fromSql;
	}

}
