/*
 * Loads, caches, converts, saves and exports report definitions and their data. A report
 * definition is built from the design tables, and it is cached per report and per caliber, which
 * is the version of the layout that applies to a data date. getReport is the entry point that many
 * methods call before they read the physical data table. Data moves between database records, web
 * maps keyed "rowId#colId" or "rowId#r#colId", Excel sheets built from the caliber's stored
 * template, and the ReportData model. Comparison exports, data history, cell relations and
 * calculation-context caches are built on the same lookups, and two Excel steps pass state through
 * login attributes.
 */
package jes.ioc.s.beehive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jes.beehive.entity.ImportReportByNameCheck;
import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Calibers;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.model.report.reportdata.ReportDataKey;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.exception.JesRuntimeException;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.dao.beehive.ReportStatusMapper;
import jes.ioc.dao.beehive.ZbDataMapper;
import jes.pub.entity.FileExpand;
import jes.pub.entity.FileExpandKey;
import jes.pub.entity.Inst;
import jes.pub.entity.MetaDefineEx;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesDebugException;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.FileExpandMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.MetaDefineExService;
import jes.subsystem.s.MuliDatasourceService;
import jes.tools.ObjectBuilder;
import jes.tools.ParentChildSummary;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.CacheUtil;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mvel2.MvelContextManager;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Service
public class ReportService {
	private static final Logger logger = Logger.getLogger(ReportService.class);

	/**
	 * The next three names are the cache regions that the static block registers and
	 * clearRaportCache empties: calibers per report, assembled reports per report and caliber, and
	 * base reports per report.
	 */
	private static final String BEEHIVE_CALIBERS = "BEEHIVE_CALIBERS";
	private static final String BEEHIVE_REPORTS = "BEEHIVE_REPORTS";
	private static final String BEEHIVE_BASE_REPORTS = "BEEHIVE_BASE_REPORTS";
	/**
	 * Marker text in the stored import template that identifies the header row.
	 * putRowValueByTemplate maps uploaded columns through that row.
	 */
	private static final String TEMPLATE_MARK_COLUMN_MAPPING = "##COLUMN_MAPPING";
	/**
	 * Header text that marks the template column holding the row id of each data row.
	 */
	private static final String TEMPLATE_MARK_ROW_ID = "##ROW_ID";
	/**
	 * Maps a comparison term to its sheet-name message key. It is a LinkedHashMap, so
	 * statisReportDataToExcel creates its sheets in this insertion order. The prefix picks the
	 * compared period (S1 previous, T1 same date last year, C1 year start). The suffix picks the
	 * content (D for that period's raw data, B for the percentage change, C for the difference).
	 */
	private static final LinkedHashMap<String, String> STATIS_TERMS_MAP = new LinkedHashMap<String, String>();

	static {
		CacheUtil.registerCache(BEEHIVE_CALIBERS, "口径缓存");
		CacheUtil.registerCache(BEEHIVE_REPORTS, "报表缓存");
		CacheUtil.registerCache(BEEHIVE_BASE_REPORTS, "基础报表缓存");
		STATIS_TERMS_MAP.put("DATEDATA", "beehive.jes.beehive.vm.integratedPanel.bqz");
		STATIS_TERMS_MAP.put("S1D", "beehive.jes.beehive.vm.integratedPanel.shangqi");
		STATIS_TERMS_MAP.put("S1B", "beehive.jes.beehive.vm.integratedPanel.bsqb");
		STATIS_TERMS_MAP.put("S1C", "beehive.jes.beehive.vm.integratedPanel.bsqc");
		STATIS_TERMS_MAP.put("T1D", "beehive.jes.beehive.vm.integratedPanel.tongqi");
		STATIS_TERMS_MAP.put("T1B", "beehive.jes.beehive.vm.integratedPanel.btqb");
		STATIS_TERMS_MAP.put("T1C", "beehive.jes.beehive.vm.integratedPanel.btqc");
		STATIS_TERMS_MAP.put("C1D", "beehive.jes.beehive.vm.integratedPanel.nc");
		STATIS_TERMS_MAP.put("C1B", "beehive.jes.beehive.vm.integratedPanel.bncb");
		STATIS_TERMS_MAP.put("C1C", "beehive.jes.beehive.vm.integratedPanel.bncc");
	}

	/**
	 * Empties all three caches, so the next getReport call reloads calibers and definitions from
	 * the database.
	 */
	public void clearRaportCache() {
		CacheUtil.clearCache(BEEHIVE_CALIBERS);
		CacheUtil.clearCache(BEEHIVE_REPORTS);
		CacheUtil.clearCache(BEEHIVE_BASE_REPORTS);
	}

	@Autowired
	private ReportMapper reportMapper;
	@Autowired
	public ReportStatusMapper reportStatusMapper;
	@Autowired
	public InstMapper instMapper;
	@Autowired
	public SummaryRelaMapper summaryRelaMapper;
	@Autowired
	public ReportStatusService reportStatusService;
	@Autowired
	public DictionaryService dictionaryService;
	@Autowired
	public ZbDataMapper zbDataMapper;
	@Autowired
	public MetaDefineExService metaDefineExService;
	@Autowired
	public MuliDatasourceService muliDatasourceService;
	@Autowired
	private CellLockService cellLockService;
	@Autowired
	private FileExpandMapper fileExpandMapper;

	/**
	 * Returns the default template when dsName is null. Otherwise it looks the name up among the
	 * configured data sources, and it logs and returns null when the name is unknown.
	 */
	public JdbcTemplate getOtherJdbcTemplate(String dsName) {
		JdbcTemplate jdbcTemplate = null;
		if (null == dsName) {
			jdbcTemplate = JdbcSupportDAO.getJdbcTemplate();
		} else {
			jdbcTemplate = muliDatasourceService.getJdbcTemplate(dsName);
			if (null == jdbcTemplate) {
				logger.error("数据源【" + dsName + "】不存在，请检查数据源配置！");
			}
		}
		return jdbcTemplate;
	}

	/**
	 * Tries the caliber in force at startDate first and falls back to endDate, so a report defined
	 * at only one end of a range is still found.
	 */
	public Report getReport(String reportId, String startDate, String endDate) {
		Report report = getReport(reportId, startDate);
		if (null == report) {
			report = getReport(reportId, endDate);
		}
		return report;
	}

	/**
	 * The cached Calibers holder for a report is created empty on first use, and the lookup and
	 * the database load run inside a lock on that holder, so concurrent callers for one report do
	 * not load the same caliber twice. A missing caliber is logged and recorded under
	 * "reportId#caliber" but is not cached, so each later call for that date queries again.
	 */
	public Caliber getCaliber(final String reportId, final String dataDate) {
		Calibers cs = (Calibers) CacheUtil.getCacheValue(BEEHIVE_CALIBERS, reportId, new ObjectBuilder<Calibers>() {
			@Override
			public Calibers getObject() {
				return new Calibers(reportId, new ArrayList<Caliber>());
			}
		});
		synchronized (cs) {
			Caliber c = cs.getCalibreByDate(dataDate);
			if (c != null) {
				return c;
			}
			Caliber caliber = reportMapper.getCaliber(reportId, dataDate);
			if (null == caliber) {
				String msg = "reportId:【" + reportId + "】， dataDate:【" + dataDate + "】 报表口径未定义！";
				logger.error(msg);
				beehiveMetaDefineExInsert(reportId + "#caliber", msg);
			} else {
				cs.addCalibre(caliber);
				CacheUtil.putCache(BEEHIVE_CALIBERS, reportId, cs);
			}
			return caliber;
		}
	}

	/**
	 * Builds the cached Report header without rows or cells. For a derived report that names a
	 * base report, the base is resolved recursively. P1 and P2 are then looked up in the
	 * dictionary named by the base report's brPara1 or brPara2, using the derived report's own
	 * brPara value as the key and taking its "value" entry. A lookup failure is logged and
	 * recorded, and the report is still returned without that parameter.
	 */
	private Report getReportBase(final String reportId) {
		return (Report) CacheUtil.getCacheValue(BEEHIVE_BASE_REPORTS, reportId, new ObjectBuilder<Report>() {
			@Override
			public Report getObject() {
				jes.beehive.entity.design.Report dbReport = reportMapper.getReportById(reportId);
				if (null == dbReport) {
					String msg = "reportId:【" + reportId + "】 报表未定义！";
					logger.error(msg);
					beehiveMetaDefineExInsert(reportId, msg);
					return null;
				}
				Report report = new Report();
				BeanUtils.copyProperties(dbReport, report);
				if (!StringUtil.isBlank(report.getBaseReport())) {
					Report baseReport = getReportBase(report.getBaseReport());
					if (null != baseReport) {
						if (!StringUtil.isBlank(baseReport.getBrPara1())
								&& !StringUtil.isBlank(report.getBrPara1())) {
							try {
								String p1 = dictionaryService.getDictMapFromCache(baseReport.getBrPara1())
										.get(report.getBrPara1()).get("value");
								report.setP1(p1);
							} catch (Exception e) {
								String msg = "【" + reportId + "】衍生表P1配置错误：";
								logger.error(msg, e);
								beehiveMetaDefineExInsert(reportId + "#caliber", msg);
							}
						}
						if (!StringUtil.isBlank(baseReport.getBrPara2())
								&& !StringUtil.isBlank(report.getBrPara2())) {
							try {
								String p2 = dictionaryService.getDictMapFromCache(baseReport.getBrPara2())
										.get(report.getBrPara2()).get("value");
								report.setP2(p2);
							} catch (Exception e) {
								String msg = "【" + reportId + "】衍生表P2配置错误：";
								logger.error(msg, e);
								metaDefineExService.insert(new MetaDefineEx("beehive", reportId + "#P2", msg));
							}
						}
					}
				}
				return report;
			}
		});
	}

	/**
	 * The caliber is chosen with the base report id when there is one, so a derived report follows
	 * its base's layout versions. The cache key joins the derived report id with that caliber id,
	 * so each derived report still gets its own assembled Report.
	 */
	public Report getReport(String reportId, String dataDate) {
		Report report = getReportBase(reportId);
		if (null == report || StringUtil.isBlank(report.getReportId())) {
			String msg = "reportId:【" + reportId + "】 报表未定义！";
			logger.error(msg);
			beehiveMetaDefineExInsert(reportId, msg);
			return null;
		}
		String baseReport = report.getBaseReport();
		if (StringUtil.isBlank(baseReport)) {
			baseReport = report.getReportId();
		}
		final Caliber caliber = getCaliber(baseReport, dataDate);
		if (null == caliber) {
			return null;
		}
		return (Report) CacheUtil.getCacheValue(BEEHIVE_REPORTS, StringUtil.safeJoin(reportId, caliber.getCaliberId()),
				new ObjectBuilder<Report>() {
					@Override
					public Report getObject() {
						return getReportFromDB(caliber, report);
					}
				});
	}

	/**
	 * Captures debug information for the current expression before it records the definition
	 * problem, so the entry can be traced to the formula being evaluated.
	 */
	public void beehiveMetaDefineExInsert(String reportId, String msg) {
		CalcContext.debugInfo4ErrorExpress();
		metaDefineExService.insert(new MetaDefineEx("beehive", reportId, msg));
	}

	/**
	 * Builds a report for one caliber straight from the database, without the base-report
	 * parameter resolution or the caches used by getReport.
	 */
	public Report getReportFromDB(String caliberId) {
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		jes.beehive.entity.design.Report dbReport = reportMapper.getReportById(caliber.getReportId());
		Report report = new Report();
		BeanUtils.copyProperties(dbReport, report);
		return getReportFromDB(caliber, report);
	}

	/**
	 * Copies the header into a new Report so the cached base object is not changed. It then loads
	 * the rows, columns, cells, department cells and formulas of the caliber into a ReportDefine.
	 * A report is flagged big when its cell count reaches the "<ssId>.bigReportCellSize" setting,
	 * which defaults to 10000.
	 */
	private Report getReportFromDB(Caliber caliber, Report reportBase) {
		Report report = new Report();
		BeanUtils.copyProperties(reportBase, report);
		String caliberId = caliber.getCaliberId();
		List<Row> rows = reportMapper.getRows(caliberId);
		List<Col> cols = reportMapper.getCols(caliberId);
		List<Cell> cells = reportMapper.getCells(caliberId);
		List<DeptCell> deptCells = getDeptCells(caliber.getCaliberId());
		List<Formula> formulas = reportMapper.getFormulas(caliberId);
		ReportDefine reportDefine = new ReportDefine(report, caliber, rows, cols, cells, formulas, deptCells, this);
		report.setReportDefine(reportDefine);
		report.setBigReport(reportDefine.getCells().size() >= JesConfig.getConfigValue(
				report.getSsId() + ".bigReportCellSize", 10000L));
		return report;
	}

	/**
	 * Merges department assignments that share a cell. For example, two records for R1#C1 with
	 * departments A and B become one DeptCell whose department id is "A,B". The first record
	 * object is changed in place, and the result follows HashMap iteration order, not query order.
	 */
	private List<DeptCell> getDeptCells(String caliberId) {
		List<DeptCell> list = new ArrayList<DeptCell>();
		List<DeptCell> deptList = new ArrayList<DeptCell>();
		list = reportMapper.getDeptCells(caliberId);
		Map<String, DeptCell> map = new HashMap<String, DeptCell>();
		if (list != null && list.size() > 0) {
			for (DeptCell cell : list) {
				String key = cell.getRowId() + "#" + cell.getColId();
				if (!map.containsKey(key)) {
					map.put(key, cell);
				} else {
					String deptId = map.get(key).getDeptId();
					map.get(key).setDeptId(deptId + "," + cell.getDeptId());
				}
			}
			Iterator<String> mapIt = map.keySet().iterator();
			while (mapIt.hasNext()) {
				String key = mapIt.next();
				DeptCell dept = map.get(key);
				deptList.add(dept);
			}
		}
		return deptList;
	}

	public ReportData getReportData(ReportDataKey reportDataKey) {
		return getReportData(reportDataKey.getReportId(), reportDataKey.getDataDate(), reportDataKey.getBankId());
	}

	public ReportData getReportData(String reportId, String dataDate, String bankId) {
		return getReportDataCore(reportId, dataDate, bankId, true);
	}

	public ReportData getReportInitData(String reportId, String dataDate, String bankId) {
		return getReportDataCore(reportId, dataDate, bankId, false);
	}

	/**
	 * isNotInit picks the live physical table over the init table. If the cached report has lost
	 * its id, the id is logged and set back from the argument before the data is converted.
	 */
	private ReportData getReportDataCore(String reportId, String dataDate, String bankId, boolean isNotInit) {
		Report report = getReport(reportId, dataDate);
		if (null == report) {
			logger.error("",
					new JesMetaDataDefineException("报表或口径未定义:reportId:" + reportId + ",dataDate:" + dataDate));
			return null;
		} else {
			if (report.getReportId() == null) {
				logger.error("", new JesDebugException("缓存中报表定义有问题，reportId为null:reportId:" + reportId + ",dataDate:"
						+ dataDate + ",report:" + report));
				report.setReportId(reportId);
			}
		}
		StringBuilder sql = new StringBuilder("select * from "
				+ (isNotInit ? report.getPhysicalTableName() : report.getPhysicalInitTableName())
				+ " where bankid=? and ddate=? ");
		// Variable-length reports are read in real-row order so their expanded records convert in
		// sequence.
		if (report.isRowLength()) {
			sql.append("order by " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_REALRID);
		}
		List<Map<String, Object>> datas = JdbcSupportDAO.getJdbcTemplate().queryForList(sql.toString(),
				new Object[] { bankId, dataDate });
		return convertReportDataFromDB(report, dataDate, bankId, datas);
	}

	/**
	 * Loads the data of several banks with a single IN query that has one placeholder per bank,
	 * with the date as the last parameter. The records are then split by bank, and a bank with no
	 * records gets an empty ReportData.
	 */
	public Map<String, ReportData> getReportBanksData(String reportId, String dataDate, List<String> bankList) {
		Report report = getReport(reportId, dataDate);
		if (null == report) {
			logger.error("",
					new JesMetaDataDefineException("报表或口径未定义:reportId:" + reportId + ",dataDate:" + dataDate));
			return null;
		} else {
			if (report.getReportId() == null) {
				logger.error("", new JesDebugException("缓存中报表定义有问题，reportId为null:reportId:" + reportId + ",dataDate:"
						+ dataDate + ",report:" + report));
				report.setReportId(reportId);
			}
		}
		StringBuilder banks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		if (null != bankList && 0 < bankList.size()) {
			for (String bank : bankList) {
				banks.append("?,");
				params.add(bank);
			}
			banks.deleteCharAt(banks.length() - 1);
		}
		params.add(dataDate);
		StringBuilder sql = new StringBuilder("select * from " + report.getPhysicalTableName() + " where bankid in ("
				+ banks + ") and ddate=? ");
		if (report.isRowLength()) {
			sql.append("order by " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_REALRID);
		}
		List<Map<String, Object>> bankDatas = JdbcSupportDAO.getJdbcTemplate().queryForList(sql.toString(),
				params.toArray());
		Map<String, ReportData> ReportDataMap = new HashMap<String, ReportData>();
		for (String bank : bankList) {
			List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
			Iterator<Map<String, Object>> iter = bankDatas.iterator();
			while (iter.hasNext()) {
				Map<String, Object> data = iter.next();
				// A record goes to the bank whose id is in its bank id column. Matched records are
				// removed so none is assigned twice.
				if (bank.equals(data.get(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID))) {
					datas.add(data);
					iter.remove();
				}
			}
			ReportDataMap.put(bank, convertReportDataFromDB(report, dataDate, bank, datas));
		}
		return ReportDataMap;
	}

	/**
	 * Each database record is matched to a row definition through its RID column, and records with
	 * an unknown RID are skipped. Each in-report cell takes its value from the column named after
	 * its column id. A blank real-row id stores the value by cell key. A real-row id such as "7"
	 * stores it at position (7, column number), which is how expanded rows keep their order.
	 */
	public ReportData convertReportDataFromDB(Report report, String dataDate, String bankId,
			List<Map<String, Object>> datas) {
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Col> cols = reportDefine.getColValues();
		ReportData reportData = new ReportData(report, dataDate, bankId);
		for (Map<String, Object> data : datas) {
			Row row = reportDefine.getRows().get(data.get(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_RID));
			if (row != null) {
				String rowId = row.getRowId();
				for (Col col : cols) {
					String colId = col.getColId();
					jes.beehive.model.report.cell.Cell cell = reportDefine.getCells().get(new CellKey(rowId, colId));
					if (cell.isInReport()) {
						CellValue cv = new CellValue(cell);
						cv.setValueFromDb((String) data.get(col.getColId()));
						String rrId = (String) data.get(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_REALRID);
						if (StringUtil.isBlank(rrId)) {
							reportData.put(cv);
						} else
							reportData.put(Integer.parseInt(rrId), cell.getColNum(), cv);
					}
				}
			}
		}
		return reportData;
	}

	/**
	 * Rewrites the whole report for one bank and date. It deletes the existing records, then
	 * batch-inserts DDATE, BANKID, RID, the real-row number for variable-length reports, and one
	 * parameter per column, all typed VARCHAR. For example, five columns in a variable-length
	 * report give 3 + 1 + 5 = 9 placeholders. After the flush, the saved data also replaces the
	 * copy held in the calculation context.
	 */
	public void saveReportData(ReportData reportData) {
		String reportId = reportData.getReportId();
		Assert.notNull(reportId, "reportId must not be null");
		String dataDate = reportData.getDataDate();
		Assert.notNull(dataDate, "dataDate must not be null");
		String bankId = reportData.getBankId();
		Assert.notNull(bankId, "bankId must not be null");

		Report report = reportData.getReport();
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();

		int typeNum = cols.size() + 3;
		String tabName = report.getPhysicalTableName();
		StringBuffer fieldSql = new StringBuffer("insert into ").append(tabName).append("(")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE).append(",")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID).append(",")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_RID);
		StringBuffer valueSql = new StringBuffer(" values (?,?,?");
		if (report.isRowLength()) {
			fieldSql.append(",").append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_REALRID);
			valueSql.append(",?");
			typeNum++;
		}
		for (Col col : cols) {
			fieldSql.append(",").append(col.getColId());
			valueSql.append(",?");
		}
		fieldSql.append(")");
		valueSql.append(")");
		String sql = fieldSql.toString() + valueSql.toString();

		int[] types = new int[typeNum];
		for (int i = 0; i < typeNum; i++) {
			types[i] = Types.VARCHAR;
		}
		deleteReportData(dataDate, bankId, tabName);
		BatchSqlUpdate bsu = new BatchSqlUpdate(JdbcSupportDAO.getJdbcTemplate().getDataSource(), sql, types);
		// A variable-length report writes one record per occupied position from getStart to getEnd
		// of each row. Rows whose start is 0 or less have no data and are skipped.
		if (report.isRowLength()) {
			for (Row row : rows) {
				String rowId = row.getRowId();
				int start = reportData.getStart(rowId);
				if (0 < start) {
					int end = reportData.getEnd(rowId);
					for (int r = start; r <= end; r++) {
						addRowData(bsu, reportData, dataDate, bankId, cols, row, r);
					}
				}
			}
		} else {
			for (Row row : rows) {
				addRowData(bsu, reportData, dataDate, bankId, cols, row);
			}
		}
		bsu.flush();
		updateReportDataToContext(reportData);
	}

	/**
	 * Sets the verify, total verify and warning statuses back to NOTRUN. A selective update leaves
	 * the other status columns as they are.
	 */
	public void resetReportStatus(String reportId, String dataDate, String bankId, String ssId) {
		ReportStatus rs = new ReportStatus(ssId, reportId, bankId, dataDate);
		String verifyStatus = Constant.VERIFY_STATUS.NOTRUN.name();
		rs.setVerifyStatus(verifyStatus);
		rs.setTotalVeriftStatus(verifyStatus);
		rs.setWarningStatus(verifyStatus);
		reportStatusMapper.updateByPrimaryKeySelective(rs);
	}

	/**
	 * Deletes every record of one bank and date from the given table.
	 */
	public void deleteReportData(String dataDate, String bankId, String tabName) {
		String deleteSql = "delete from " + tabName + " where ddate=? and bankid=?";
		JdbcSupportDAO.getJdbcTemplate().update(deleteSql, new Object[] { dataDate, bankId });
	}

	private void addRowData(BatchSqlUpdate bsu, ReportData reportData, String dataDate, String bankId,
			Collection<Col> cols, Row row) {
		addRowData(bsu, reportData, dataDate, bankId, cols, row, -1);
	}

	/**
	 * An r of -1 means a fixed row, which is looked up by its template row number. Any other value
	 * is the real-row position and is also written as the real-row id. A record is added only when
	 * some cell reports needSave, or when r is an expanded-row position, so an expanded row with
	 * no saved values still keeps its record.
	 */
	private void addRowData(BatchSqlUpdate bsu, ReportData reportData, String dataDate, String bankId,
			Collection<Col> cols, Row row, int r) {
		List<String> values = new ArrayList<String>();
		values.add(dataDate);
		values.add(bankId);
		values.add(row.getRowId());
		boolean b = -1 < r;
		if (b) {
			values.add(String.valueOf(r));
		}
		boolean needSave = false;
		for (Col col : cols) {
			CellValue cv = reportData.get(b ? r : row.getRealRowNum(), col.getRealColNum());
			if (null == cv) {
				values.add(null);
			} else {
				if (cv.needSave()) {
					values.add(cv.getRawValue());
					needSave = true;
				} else{
					values.add(null);
				}
			}
		}
		if (needSave || (b && row.isExpend())) {
			bsu.update(values.toArray());
		}
	}

	/**
	 * Turns a web map into ReportData without reading the stored data first. The key format
	 * depends on whether the report is variable-length.
	 */
	public ReportData buildReportDataNoCache(Report report, String dataDate, String bankId,
			Map<String, String> datas) {
		ReportData reportData = new ReportData(report, dataDate, bankId);
		if (report.isRowLength()) {
			setExpandReportData(report, reportData, datas);
		} else {
			setNormalReportData(report, reportData, datas);
		}
		return reportData;
	}

	/**
	 * When "<ssId>.MULTI_USER_EDIT_SAME_INDEX" is Y, the posted values are laid over the stored
	 * data, so cells absent from the form keep their saved values. Otherwise the result holds only
	 * the posted cells.
	 */
	public ReportData buildReportData(String ssId, String reportId, String dataDate, String bankId,
			Map<String, String> datas) {
		Report report = getReport(reportId, dataDate);
		ReportData reportData = null;
		if (StringUtil.isY(JesConfig.getConfigValue(ssId + ".MULTI_USER_EDIT_SAME_INDEX", "N"))) {
			reportData = getReportData(reportId, dataDate, bankId);
		} else {
			reportData = new ReportData(report, dataDate, bankId);
		}
		if (report.isRowLength()) {
			setExpandReportData(report, reportData, datas);
		} else {
			setNormalReportData(report, reportData, datas);
		}
		return reportData;
	}

	/**
	 * Reads keys of the form "rowId#colId". Empty values are skipped rather than stored as blanks,
	 * and cells outside the report are ignored.
	 */
	private void setNormalReportData(Report report, ReportData reportData, Map<String, String> datas) {
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();
		for (Row row : rows) {
			for (Col col : cols) {
				String frontValue = datas.get(row.getRowId() + "#" + col.getColId());
				if (StringUtils.isNotEmpty(frontValue)) {
					jes.beehive.model.report.cell.Cell cell = reportDefine.getCell(row.getRowId(), col.getColId());
					if (cell.isInReport()) {
						CellValue cv = new CellValue(cell);
						cv.setValueFromWeb(frontValue);
						reportData.put(cv);
					}
				}
			}
		}
	}

	/**
	 * Reads keys of the form "rowId#r#colId", for example "R3#12#C2", which stores a value at
	 * position 12 of column C2. Keys with fewer than three parts are ignored, and the middle part
	 * must parse as an int.
	 */
	private void setExpandReportData(Report report, ReportData reportData, Map<String, String> datas) {
		Iterator<Entry<String, String>> it = datas.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			String[] ss = entry.getKey().split("#");
			if (null != ss && 3 <= ss.length) {
				String rowId = ss[0];
				int r = Integer.parseInt(ss[1]);
				String colId = ss[2];
				String v = entry.getValue();
				if (!StringUtil.isBlank(v)) {
					jes.beehive.model.report.cell.Cell cell = report.getReportDefine().getCell(rowId, colId);
					if (cell.isInReport()) {
						CellValue cv = new CellValue(cell);
						cv.setValueFromWeb(v);
						reportData.put(r, cell.getColNum(), cv);
					}
				}
			}
		}
	}

	/**
	 * The inverse of the two set methods: variable-length data is keyed "rowId#r#colId" over each
	 * row's occupied positions, and fixed data is keyed "rowId#colId". Numeric cells marked
	 * thousandth are regrouped, so 1234567.5 becomes "1,234,567.5".
	 */
	public Map<String, String> reportDataToViewData(ReportData reportData) {
		Report report = reportData.getReport();
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();
		Map<String, String> result = new HashMap<String, String>();
		if (report.isRowLength()) {
			for (Row row : rows) {
				String rowId = row.getRowId();
				int start = reportData.getStart(rowId);
				if (0 < start) {
					int end = reportData.getEnd(rowId);
					for (int r = start; r <= end; r++) {
						for (Col col : cols) {
							jes.beehive.model.report.cell.Cell cell = reportDefine.getCell(row.getRowId(),
									col.getColId());
							CellValue cv = reportData.get(r, col.getRealColNum());
							if (null != cv) {
								String v = cv.getViewValue();
								if (cell.isNumeric() && cell.isThousandth()) {
									v = new DecimalFormat("###,###.######").format(new BigDecimal(v));
								}
								result.put(row.getRowId() + "#" + r + "#" + col.getColId(), v);
							}
						}
					}
				}
			}
		} else {
			for (Row row : rows) {
				for (Col col : cols) {
					jes.beehive.model.report.cell.Cell cell = reportDefine.getCell(row.getRowId(), col.getColId());
					CellValue cv = reportData.get(row.getRowId(), col.getColId());
					if (null != cv) {
						if (cell.isNumeric() && cell.isThousandth()) {
							result.put(row.getRowId() + "#" + col.getColId(),
									new DecimalFormat("###,###.######").format(new BigDecimal(cv.getViewValue())));
						} else{
							result.put(row.getRowId() + "#" + col.getColId(), cv.getViewValue());
						}
					}
				}
			}
		}
		return result;
	}

	public Workbook reportDataToExcel(String ssId, String reportId, String dataDate, String bankId,
			Map<String, String> hfv) {
		ReportData reportData = getReportData(reportId, dataDate, bankId);
		return reportDataToExcel(ssId, reportId, dataDate, reportData, hfv);
	}

	/**
	 * The caliber template is read as an .xls workbook first and, on any failure, as .xlsx. When
	 * both reads fail the method returns null. Otherwise the first sheet is renamed to the report
	 * id and filled.
	 */
	public Workbook reportDataToExcel(String ssId, String reportId, String dataDate, ReportData reportData,
			Map<String, String> hfv) {
		Report report = getReport(reportId, dataDate);
		boolean lengthFlag = report.isRowLength();
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();
		Workbook wb = null;
		try {
			wb = new HSSFWorkbook(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()));
			wb.setSheetName(0, reportId);
		} catch (Exception e) {
			try {
				wb = new XSSFWorkbook(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()));
				wb.setSheetName(0, reportId);
			} catch (IOException e1) {
				logger.error("报表模板读取失败：reportId:" + reportId + ", dataDate:" + dataDate, e1);
				e1.printStackTrace();
			}
		}
		if (null != wb) {
			Sheet sheet = wb.getSheetAt(0);
			createSheetData(lengthFlag, sheet, reportData, rows, cols, hfv);
		}
		return wb;
	}

	public Workbook reportDataToExcel(String ssId, String reportId, String dataDate, String bankId) {
		Map<String, String> hfv = getHeadAndFootVal(ssId, reportId, dataDate, bankId);
		return reportDataToExcel(ssId, reportId, dataDate, bankId, hfv);
	}

	/**
	 * Computes the header and footer values separately for each bank, because the bank name and
	 * the status users differ per bank.
	 */
	public Workbook reportDataToExcel(String ssId, String reportId, String dataDate, List<String> bankIds) {
		Map<String, Map<String, String>> hfvMap = new HashMap<String, Map<String, String>>();
		for (String bankId : bankIds) {
			Map<String, String> hfv = getHeadAndFootVal(ssId, reportId, dataDate, bankId);
			hfvMap.put(bankId, hfv);
		}
		return reportDataToExcel(ssId, reportId, dataDate, bankIds, hfvMap);
	}

	/**
	 * Computes the header and footer values per report, because the frequency, date format and
	 * parameters differ per report.
	 */
	public Workbook reportDataToExcel(String ssId, List<String> reportIds, String dataDate, String bankId) {
		Map<String, Map<String, String>> hfvMap = new HashMap<String, Map<String, String>>();
		for (String reportId : reportIds) {
			Map<String, String> hfv = getHeadAndFootVal(ssId, reportId, dataDate, bankId);
			hfvMap.put(reportId, hfv);
		}
		return reportDataToExcel(ssId, reportIds, dataDate, bankId, hfvMap);
	}

	/**
	 * Produces one sheet per bank. The template sheet at index 0 is cloned for each bank and
	 * renamed to the bank id, and it is removed at the end, so the workbook holds only bank
	 * sheets.
	 */
	public Workbook reportDataToExcel(String ssId, String reportId, String dataDate, List<String> bankIds,
			Map<String, Map<String, String>> hfvMap) {
		Report report = getReport(reportId, dataDate);
		boolean lengthFlag = report.isRowLength();
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();
		reportDefine.getCaliber().getExcelTemplate();
		Workbook wb = null;
		try {
			wb = new HSSFWorkbook(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()));
		} catch (Exception e) {
			try {
				wb = new XSSFWorkbook(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()));
			} catch (IOException e1) {
				logger.error("报表模板读取失败：reportId:" + reportId + ", dataDate:" + dataDate, e1);
				e1.printStackTrace();
			}
		}
		if (null != wb) {
			for (String bankId : bankIds) {
				Sheet sheet = wb.cloneSheet(0);
				int sheetIndex = wb.getSheetIndex(sheet);
				wb.setSheetName(sheetIndex, bankId);
				ReportData reportData = getReportData(reportId, dataDate, bankId);
				createSheetData(lengthFlag, sheet, reportData, rows, cols, hfvMap.get(bankId));
			}
			wb.removeSheetAt(0);// 删除模板sheet
		}
		return wb;
	}

	/**
	 * Builds a comparison workbook with one sheet per STATIS_TERMS_MAP entry. Variable-length
	 * reports are rejected before any work is done.
	 */
	public Workbook statisReportDataToExcel(String ssId, String reportId, String dataDate, String bankId) {
		Report report = getReport(reportId, dataDate);
		if (report.isRowLength()) {
			// 该功能不支持在变长表中使用
			throw new JesRuntimeException(
					MessagesSupport.getMessage(
							"beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.ggnbzczbcbzsy", null,
							"该功能不支持在变长报表中使用", null));
		}
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();
		Workbook wb = null;
		try {
			wb = new HSSFWorkbook(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()));
		} catch (Exception e) {
			try {
				wb = new XSSFWorkbook(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()));
			} catch (IOException e1) {
				logger.error("报表模板读取失败：reportId:" + reportId + ", dataDate:" + dataDate, e1);
				e1.printStackTrace();
			}
		}
		if (null != wb) {
			ReportData reportData = getReportData(reportId, dataDate, bankId);
			Iterator<Entry<String, String>> iter = STATIS_TERMS_MAP.entrySet().iterator();
			FrequenceType type = FrequenceType.getTypeByString(report.getReportFreqence());
			Frequence frequence = Frequence.getInstance(dataDate, type);
			Sheet sheetTemplate = wb.getSheetAt(0);
			// Removes every formula from the template sheet before cloning, so the cloned sheets
			// show only the values written here.
			int lastRowNum = sheetTemplate.getLastRowNum();
			for (int r = 0; r <= lastRowNum; r++) {
				org.apache.poi.ss.usermodel.Row poiRow = sheetTemplate.getRow(r);
				if(poiRow!=null){
					int lastCellNum = poiRow.getLastCellNum();
					for (int c = 0; c < lastCellNum; c++) {
						org.apache.poi.ss.usermodel.Cell poiCell = poiRow.getCell(c);
						if(null != poiCell){
							if (poiCell.getCellTypeEnum().equals(org.apache.poi.ss.usermodel.CellType.FORMULA)) {
								poiCell.setCellFormula(null);
							}
						}
					}
				}
			}
			
			Map<String, String> statisLanguageMessageMap = getStatisLanguageMessage();
			// When "STATIS_COMPARE_HASNULL_DETAIL_FLAG" is Y, zero-versus-nonzero cases get
			// term-specific messages. A threshold of "-1" turns highlighting off.
			String statisCompareHasnullDetailFlag = JesConfig.getConfigValue(
					ssId + ".STATIS_COMPARE_HASNULL_DETAIL_FLAG", "N");
			String statisCompareWarnThreshold = JesConfig.getConfigValue(
					ssId + ".STATIS_COMPARE_WARN_THRESHOLD", "-1");
			while (iter.hasNext()) {
				Entry entry = iter.next();
				String statisTerms = (String) entry.getKey();
				String messageKey = (String) entry.getValue();
				Sheet sheet = wb.cloneSheet(0);
				int sheetIndex = wb.getSheetIndex(sheet);
				String sheetName = MessagesSupport.getMessage(messageKey, null, statisTerms, null);
				wb.setSheetName(sheetIndex, sheetName);
				if ("DATEDATA".equals(statisTerms)) {
					Map<String, String> hfv = getHeadAndFootVal(ssId, reportId, dataDate, bankId);
					createSheetData(false, sheet, reportData, rows, cols, hfv);
					continue;
				}
				String targetDate = getDataDateByStatisTerms(statisTerms, frequence);
				ReportData targetReportData = getReportData(reportId, targetDate, bankId);
				// A raw-data term whose target period has no data leaves its sheet as an unfilled
				// copy of the template.
				if (statisTerms.endsWith("D")) {
					if (null == targetReportData) {
						continue;
					} else {
						Map<String, String> hfv = getHeadAndFootVal(ssId, reportId, targetDate, bankId);
						createSheetData(false, sheet, targetReportData, rows, cols, hfv);
					}
				} else if (statisTerms.endsWith("C") || statisTerms.endsWith("B")) {
					Set<String> needAddBackgroundCellKeySet = new HashSet<String>();
					ReportData excelReportData = reportData.clone();
					Map<CellKey, jes.beehive.model.report.cell.Cell> cells = excelReportData.getReport()
							.getReportDefine().getCells();
					for (CellKey cellKey : cells.keySet()) {
						jes.beehive.model.report.cell.Cell cell = cells.get(cellKey);
						if (cell.isInReport()) {
							CellValue cv = excelReportData.get(cellKey.getRowId(), cellKey.getColId());
							if (cell.isNumeric()) {
								jes.beehive.model.report.cell.Cell tempCel = new jes.beehive.model.report.cell.Cell(
										cell.getRowId(), cell.getColId(), cell.getRowNum(), cell.getColNum());
								if(statisTerms.endsWith("C")){
									tempCel.setDataType(cell.getDataType());
									tempCel.setPrecisionNum(cell.getPrecisionNum());
									tempCel.setUnit(cell.getUnit());
									tempCel.setViewFormat(cell.getViewFormat());
								}else{
									tempCel.setDataType("S");
								}
								cv = new CellValue(tempCel);
								String rawValue = getValueByStatisTerms(cell, reportData, targetReportData, statisTerms,
										statisLanguageMessageMap, statisCompareHasnullDetailFlag);
								cv.setValueForStatis(rawValue, statisLanguageMessageMap.containsValue(rawValue));
								// Highlighting is checked only for computed numbers, not for
								// messages, and it compares the difference against the current
								// period value, with a blank value read as 0.
								if (!statisLanguageMessageMap.containsValue(rawValue)
										&& !"-1".equals(statisCompareWarnThreshold)) {
									CellValue cellValue = reportData.get(cell.getRowId(), cell.getColId());
									String dv = "";
									if (cellValue != null) {
										dv = cellValue.getRawValue();
									}
									if (StringUtil.isBlank(dv)) {
										dv = "0";
									}
									if (needAddBackground(rawValue, dv, statisTerms, statisCompareWarnThreshold)) {
										needAddBackgroundCellKeySet.add(cell.getRowId() + "#" + cell.getColId());
									}

								}
							} else if (null != cv) {
								cv.setValueFromDb("");
							}
							if (null != cv) {
								excelReportData.put(cv);
							}
						}
					}
					Map<String, String> hfv = getHeadAndFootVal(ssId, reportId, dataDate, bankId);
					hfv.put("DATE", hfv.get("DATE") + "(" + sheetName + ")");
					// setExcelRowVal reads the highlight set from this login attribute, so it has
					// to be set just before createSheetData and removed right after, or the next
					// sheet would pick up the same highlights.
					LoginManager.getLogin().setAttribute("needAddBackgroundCellKeySet", needAddBackgroundCellKeySet);
					createSheetData(false, sheet, excelReportData, rows, cols, hfv);
					LoginManager.getLogin().clearAttributes("needAddBackgroundCellKeySet");
				}
			}
			wb.removeSheetAt(0);// 删除模板sheet
		}
		return wb;
	}

	/**
	 * Maps a term prefix to the date of the compared period through the report's frequency. Any
	 * other prefix, including DATEDATA, gives an empty string.
	 */
	public String getDataDateByStatisTerms(String statisTerms, Frequence frequence) {
		if (statisTerms.startsWith("S1")) {
			return frequence.prev(1).getDataDate();
		} else if (statisTerms.startsWith("T1")) {
			return frequence.getLastYearSameDataDate(1);
		} else if (statisTerms.startsWith("C1")) {
			return frequence.getYearStart(0);
		}
		return "";
	}

	/**
	 * A missing target report gives the out-of-range message before any cell is read.
	 */
	private String getValueByStatisTerms(jes.beehive.model.report.cell.Cell cell, ReportData reportData,
			ReportData targetReportData, String statisTerms, Map<String, String> statisLanguageMessageMap,
			String statisCompareHasnullDetailFlag) {
		if (null == targetReportData) {
			return statisLanguageMessageMap.get("CC");
		}
		String rowId = cell.getRowId();
		String colId = cell.getColId();
		CellValue cellValue = reportData.get(rowId, colId);
		return getValueByStatisTerms(cell, cellValue, targetReportData, statisTerms, statisLanguageMessageMap,
				statisCompareHasnullDetailFlag, false);
	}

	/**
	 * 根据cellvalue计算比较值
	 */
	public String getValueByStatisTerms(jes.beehive.model.report.cell.Cell cell, CellValue cellValue,
			ReportData targetReportData, String statisTerms, Map<String, String> statisLanguageMessageMap,
			String statisCompareHasnullDetailFlag, Boolean isViewValue) {
		if (null == targetReportData) {
			return statisLanguageMessageMap.get("CC");
		}
		String rowId = cell.getRowId();
		String colId = cell.getColId();
		CellValue targetCellValue = targetReportData.get(rowId, colId);
		String v = "";
		if (cellValue != null) {
			if (isViewValue) {
				v = cellValue.getViewValue();
			} else
				v = cellValue.getRawValue();
		}
		if (StringUtil.isBlank(v)) {
			v = "0";
		}
		String tv = "";
		if (targetCellValue != null) {
			if (isViewValue) {
				tv = targetCellValue.getViewValue();
			} else
				tv = targetCellValue.getRawValue();
		}
		if (StringUtil.isBlank(tv)) {
			tv = "0";
		}
		String calcValue = "";
		BigDecimal bdv = new BigDecimal(v);
		if (!StringUtil.isNumeric(tv)) {
			return statisLanguageMessageMap.get("DB");
		}
		if (statisTerms.endsWith("B")) {
			if ("0".equals(tv) && "0".equals(v)) {
				return "0%";
			} else {
				if ("Y".equals(statisCompareHasnullDetailFlag)) {
					if ("0".equals(tv) && !"0".equals(v)) {
						return statisLanguageMessageMap.get(statisTerms + "D");
					} else if (!"0".equals(tv) && "0".equals(v)) {
						return statisLanguageMessageMap.get(statisTerms + "S");
					}
				} else {
					if ("0".equals(tv) && !"0".equals(v)) {
						return statisLanguageMessageMap.get("DB");
					} else if (!"0".equals(tv) && "0".equals(v)) {
						return statisLanguageMessageMap.get("SB");
					}
				}
			}
		}
		if (statisTerms.endsWith("C")) {
			calcValue = bdv.subtract(new BigDecimal(tv)).toPlainString();
		} else {
			BigDecimal bbdv = bdv.subtract(new BigDecimal(tv)).multiply(new BigDecimal("100"))
					.divide(new BigDecimal(tv), 2, BigDecimal.ROUND_HALF_UP);
			calcValue = bbdv.toPlainString() + "%";
		}
		return calcValue;
	}

	/**
	 * 统计比较时判断差异是否达到阈值，达到则该单元格需要突出显示
	 */
	public Boolean needAddBackground(String calcValue, String dataDateValue, String statisTerms, String threshold) {
		if (StringUtil.isBlank(threshold) || "-1".equals(threshold)) {
			return false;
		}
		String checkValue = calcValue.replace("-", "");
		String checkDateDateValue = dataDateValue.replace("-", "");
		if (statisTerms.endsWith("C")) {
			if (calcValue.indexOf("%") != -1) {
				checkValue = calcValue.replace("%", "");
				checkDateDateValue = checkDateDateValue.replace("%", "");
			}
			if ("0".equals(checkDateDateValue)) {
				if ("0".equals(calcValue)) {
					return false;
				} else {
					return true;
				}
			}

			BigDecimal bbdv = new BigDecimal(checkValue).multiply(new BigDecimal("100"))
					.divide(new BigDecimal(checkDateDateValue), 2, BigDecimal.ROUND_HALF_UP);
			checkValue = bbdv.toPlainString();
		} else {
			// Percentage terms compare the number in front of the percent sign, with minus signs
			// stripped, e.g. -12.50% becomes 12.50.
			checkValue = checkValue.replace("%", "");
		}
		try {
			if (new BigDecimal(checkValue).compareTo(new BigDecimal(threshold)) >= 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 用于导出多个报表
	 */
	public Workbook reportDataToExcel(String ssId, List<String> reportIds, String dataDate, String bankId,
			Map<String, Map<String, String>> hfvMap) {
		Workbook source = null;
		Workbook target = new HSSFWorkbook();
		for (String reportId : reportIds) {
			Report report = getReport(reportId, dataDate);
			boolean lengthFlag = report.isRowLength();
			ReportDefine reportDefine = report.getReportDefine();
			Collection<Row> rows = reportDefine.getRowValues();
			Collection<Col> cols = reportDefine.getColValues();
			reportDefine.getCaliber().getExcelTemplate();
			source = null;
			try {
				source = new HSSFWorkbook(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()));
			} catch (Exception e) {
				try {
					source = new XSSFWorkbook(new ByteArrayInputStream(reportDefine.getCaliber().getExcelTemplate()));
				} catch (IOException e1) {
					logger.error("报表模板读取失败：reportId:" + reportId + ", dataDate:" + dataDate, e1);
				}
			}
			if (null != source) {
				Sheet sheet = source.getSheetAt(0);
				source.setSheetName(0, reportId);
				ReportData reportData = getReportData(reportId, dataDate, bankId);
				createSheetData(lengthFlag, sheet, reportData, rows, cols, hfvMap.get(reportId));
				Poi4ExcelUtil.copySheet(target, source);
			}
		}
		return target;
	}

	/**
	 * 导出机构及其下级机构的报表数据，每个机构一列
	 */
	public Workbook reportDataTraceToExcel(String ssId, String reportId, String dataDate, String bankId,
			String summaryTypeId) {
		Report report = getReport(reportId, dataDate);
		boolean lengthFlag = report.isRowLength();
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();
		Workbook wb = new HSSFWorkbook();
		List<String> bankList = new ArrayList<String>();
		bankList.add(bankId);
		bankList = getbanksTree(bankList, bankId, summaryTypeId, false);
		Sheet sheet = wb.createSheet();
		int sheetIndex = wb.getSheetIndex(sheet);
		wb.setSheetName(sheetIndex, bankId + getBankName(bankId));
		createSheetBanksData(lengthFlag, sheet, getReportBanksData(reportId, dataDate, bankList), rows, cols, bankList);
		return wb;
	}

	/**
	 * Lays the data out as a matrix: column 0 holds "row name/column name" labels, column c+1
	 * holds bank c, and row 0 holds the bank headers. Labels are written only while rowTab is
	 * true, which is during the first bank. A numeric cell with no value is written as 0, and the
	 * output row advances only for cells that are written, so r restarts at 1 for each bank.
	 */
	private void createSheetBanksData(boolean lengthFlag, Sheet sheet, Map<String, ReportData> reportDataMap,
			Collection<Row> rows, Collection<Col> cols, List<String> bankList) {
		int c = 0;
		boolean rowTab = true;
		org.apache.poi.ss.usermodel.Row bankTabRow = sheet.createRow(0);
		for (String bank : bankList) {
			ReportData reportData = reportDataMap.get(bank);
			int r = 1;
			for (Row row : rows) {
				int RealRowNum = row.getRealRowNum();
				for (Col col : cols) {
					CellValue cv = reportData.get(RealRowNum, col.getRealColNum());
					jes.beehive.model.report.cell.Cell cell = null;
					if (null == cv) {
						cell = reportData.getReport().getReportDefine().getCell(RealRowNum, col.getRealColNum());
						if (cell.isInReport()) {
							if (cell.isNumeric()) {
								if (rowTab) {
									setExcelCellValue(sheet, r, 0,
											StringUtil.idNameText(row.getRowName(), col.getColName()), null);
								}
								setExcelCellValue(sheet, r, c + 1, null, 0D);
								r++;
							}
						}
					} else {
						cell = cv.getCell();
						if (cell.isInReport()) {
							if (cell.isNumeric()) {
								String v = cv.getExportValue();
								if (rowTab) {
									setExcelCellValue(sheet, r, 0,
											StringUtil.idNameText(row.getRowName(), col.getColName()), null);
								}
								setExcelCellValue(sheet, r, c + 1, null, Double.parseDouble(v));
							} else{
								if (rowTab) {
									setExcelCellValue(sheet, r, 0,
											StringUtil.idNameText(row.getRowName(), col.getColName()), null);
								}
								setExcelCellValue(sheet, r, c + 1, cv.getViewValue(), null);
							}
							r++;
						}
					}
				}
			}
			org.apache.poi.ss.usermodel.Cell poiCell = bankTabRow.createCell(c + 1);
			sheet.autoSizeColumn((short) c);
			poiCell.setCellValue(StringUtil.idNameText(bank, getBankName(bank)));
			rowTab = false;
			c++;
		}
	}

	/**
	 * Reuses an existing sheet row or creates it. A non-null string is written in preference to
	 * the number.
	 */
	private void setExcelCellValue(Sheet sheet, int r, int c, String strValue, Double numValue) {
		org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(r);
		if (poiRow == null)
			poiRow = sheet.createRow(r);
		org.apache.poi.ss.usermodel.Cell poiCell = poiRow.createCell(c);
		if (strValue != null) {
			poiCell.setCellValue(strValue);
		} else
			poiCell.setCellValue(numValue);
	}

	/**
	 * Placeholders of the form ${KEY} in the template are replaced from hfv first, so header and
	 * footer cells are filled before the data rows are shifted.
	 */
	private void createSheetData(boolean lengthFlag, Sheet sheet, ReportData reportData, Collection<Row> rows,
			Collection<Col> cols, Map<String, String> hfv) {
		// 处理页眉页脚
		int lastRowNum = sheet.getLastRowNum();
		for (int r = 0; r <= lastRowNum; r++) {
			org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(r);
			if(poiRow!=null){
				int lastCellNum = poiRow.getLastCellNum();
				for (int c = 0; c < lastCellNum; c++) {
					org.apache.poi.ss.usermodel.Cell poiCell = poiRow.getCell(c);
					if(null != poiCell){
						String v = Poi4ExcelUtil.getCellValue(poiCell);
						if (!StringUtil.isBlank(v) && 0 <= v.indexOf("${")) {
							poiCell.setCellValue(StringUtil.makeTruthString(v, hfv));
						}
					}
				}
			}
		}
		Map<String, CellStyle> cellStyleMap = new HashMap<String, CellStyle>();
		// In variable-length mode the row id is written one column past the last data column
		// (index maxCol, since data uses realColNum-1). getExpendRowId reads that marker on
		// re-import. rowNum accumulates the rows inserted so far, so a later fixed row at template
		// row 10 after 3 inserted rows is found at index 10-1+3 = 12.
		if (lengthFlag) {
			int maxCol = -1;
			for (Col col : cols) {
				maxCol = Math.max(maxCol, col.getRealColNum());
			}
			int end = 0;
			int rowNum = 0;
			for (Row row : rows) {
				String rowId = row.getRowId();
				int start = reportData.getStart(rowId);
				if (0 < start) {
					end = reportData.getEnd(rowId);
					org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(start - 1);
					if (poiRow == null) {
						poiRow = sheet.createRow(start - 1);
					}
					// The first position of an expanded row fills the template row itself and is
					// not given the template row as a style source.
					setExcelRowVal(reportData, rowId, start, poiRow, cols, null, cellStyleMap);
					// For positions start to end, rows below the first position are shifted down
					// by end-start. Rows are created first so that shiftRows has enough rows to
					// move when the data runs past the end of the template. Each new row copies
					// cell styles from the template row.
					if (end > start) {
						if (end > sheet.getLastRowNum()) {
							for (int r = sheet.getLastRowNum() + 1; r < end; r++) {
								sheet.createRow(r);
							}
						}
						sheet.shiftRows(start, sheet.getLastRowNum(), end - start, true, false);
						for (int r = start; r < end; r++) {
							org.apache.poi.ss.usermodel.Row poiRowExp = sheet.createRow(r);
							setExcelRowVal(reportData, rowId, r + 1, poiRowExp, cols, poiRow, cellStyleMap);
							poiRowExp.createCell(maxCol).setCellValue(rowId);
						}
						rowNum += (end - start);
					}
					poiRow.createCell(maxCol).setCellValue(rowId);
				} else {
					org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(row.getRealRowNum() - 1 + rowNum);
					if (!row.isExpend()) {
						setExcelRowVal(reportData, rowId, row.getRealRowNum() + rowNum, poiRow, cols, null, cellStyleMap);
					}
					poiRow.createCell(maxCol).setCellValue(rowId);
				}
			}
		} else {
			// In fixed mode a data row that is missing from the template gets a new empty sheet
			// row and a warning, so the values are still written.
			for (Row row : rows) {
				int r = row.getRealRowNum();
				org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(r - 1);
				if (poiRow == null) {
					poiRow = sheet.createRow(r - 1);
					String caliberId = null;
					try {
						caliberId = reportData.getReport().getReportDefine().getCaliber().getCaliberId();
					} catch (Exception e) {
						caliberId = reportData.getReportId();
					}
					logger.warn("报表[" + caliberId + "]的模板与数据不匹配(数据存在，但Excel模板单元格未定义,第[" + r
							+ "]为空}),请检查模板与数据。");
				}
				setExcelRowVal(reportData, row.getRowId(), r, poiRow, cols, null, cellStyleMap);
			}
		}
	}

	/**
	 * spoiRow, when given, is the template row whose cell styles are copied onto new expanded
	 * rows. cellStyleMap holds styles across one createSheetData call, so cells that share a
	 * format and colours share one style. Styles are limited per workbook, which is why one is not
	 * created per cell.
	 */
	private void setExcelRowVal(ReportData reportData, String rowId, int r, org.apache.poi.ss.usermodel.Row poiRow,
			Collection<Col> cols, org.apache.poi.ss.usermodel.Row spoiRow, Map<String, CellStyle> cellStyleMap) {
		Set<String> needAddBackgroundCellKeySet = new HashSet<String>();
		if (null != LoginManager.getLogin().getAttribute("needAddBackgroundCellKeySet")) {
			needAddBackgroundCellKeySet = (Set<String>) LoginManager.getLogin()
					.getAttribute("needAddBackgroundCellKeySet");
		}
		for (Col col : cols) {
			int c = col.getRealColNum() - 1;
			org.apache.poi.ss.usermodel.Cell poiCell = poiRow.getCell(c);
			if (null == poiCell) {
				poiCell = poiRow.createCell(c);
			}
			CellValue cv = reportData.get(r, col.getRealColNum());
			jes.beehive.model.report.cell.Cell cell = null;
			// A numeric in-report cell with no value is written as 0 so numeric columns have no
			// gaps.
			if (null == cv) {
				cell = reportData.getReport().getReportDefine().getCell(rowId, col.getColId());
				if (cell != null && cell.isInReport()) {
					if (cell.isNumeric()) {
						poiCell.setCellValue(0D);
					}
				}
				if (null != spoiRow) {
					org.apache.poi.ss.usermodel.Cell spoiCell = spoiRow.getCell(c);
					if (null != spoiCell) {
						poiCell.setCellStyle(spoiCell.getCellStyle());
					}
				}				 
			} else {
				cell = cv.getCell();
				if (cell.isInReport()) {
					if (cell.isNumeric()) {
						String v = cv.getExportValue();
						poiCell.setCellValue(Double.parseDouble(v));
						if (null != spoiRow) {
							org.apache.poi.ss.usermodel.Cell spoiCell = spoiRow.getCell(c);
							if (null != spoiCell) {
								poiCell.setCellStyle(spoiCell.getCellStyle());
							}
						} else {
							// A template cell with the "General" format gets a decimal format
							// matching the cell precision, so a precision of 2 gives "0.00". The
							// style is cloned and keyed as "format#background#foreground", so each
							// combination is created once.
							int p = cell.getPrecisionNum();
							if (0 < p && null != poiCell.getCellStyle()) {
								StringBuilder df = new StringBuilder("0.");
								for (int i = 0; i < p; i++) {
									df.append("0");
								}
								short bc = 0;
								short fc = 0;
								if ("General".equals(poiCell.getCellStyle().getDataFormatString())) {
									bc = poiCell.getCellStyle().getFillBackgroundColor();
									fc = poiCell.getCellStyle().getFillForegroundColor();
									String dfStr = df.toString();
									String key = dfStr + "#" + bc + "#" + fc;
									CellStyle cellStyle = null;
									if (cellStyleMap.containsKey(key)) {
										cellStyle = cellStyleMap.get(key);
									} else {
										cellStyle = poiRow.getSheet().getWorkbook().createCellStyle();
										cellStyle.cloneStyleFrom(poiCell.getCellStyle());
										cellStyle.setDataFormat(poiRow.getSheet().getWorkbook().createDataFormat().getFormat(dfStr));
										cellStyleMap.put(key, cellStyle);
									}
									poiCell.setCellStyle(cellStyle);
								}
							}
						}
					} else {
						poiCell.setCellValue(cv.getViewValue());
						if (null != spoiRow) {
							org.apache.poi.ss.usermodel.Cell spoiCell = spoiRow.getCell(c);
							if (null != spoiCell) {
								poiCell.setCellStyle(spoiCell.getCellStyle());
							}
						}
					}
					// 统计比较差异达到阈值的单元格标黄
					if (!CollectionUtils.isEmpty(needAddBackgroundCellKeySet) && 
							needAddBackgroundCellKeySet.contains(rowId+"#"+col.getColId())) {
						 // Each highlighted cell gets a new style cloned from its current one,
						 // with a solid yellow fill.
						 CellStyle myCellStyle = poiRow.getSheet().getWorkbook().createCellStyle();
						 if (null != poiCell.getCellStyle()) {
							 myCellStyle.cloneStyleFrom(poiCell.getCellStyle());
						 }
						 myCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						 myCellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.YELLOW.getIndex());
						 poiCell.setCellStyle(myCellStyle);
					 }
				}

			}
		}
	}

	/**
	 * Converts each sheet with the same report id, date and bank, and returns the results in sheet
	 * order.
	 */
	public List<ReportData> excelToReportDatas(Workbook workbook, String reportId, String dataDate, String bankId) {
		List<ReportData> reportDatas = new LinkedList<ReportData>();
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet sheet = workbook.getSheetAt(i);
			reportDatas.add(excelToReportData(sheet, reportId, dataDate, bankId));
		}
		return reportDatas;
	}

	/**
	 * Uses the first sheet whose last row index is above 0, which skips empty sheets. Returns null
	 * when no sheet qualifies.
	 */
	public ReportData excelToReportData(Workbook workbook, String reportId, String dataDate, String bankId) {
		for (int r = 0; r < workbook.getNumberOfSheets(); r++) {
			Sheet sheet = workbook.getSheetAt(r);
			if (sheet.getLastRowNum() > 0) {
				return excelToReportData(sheet, reportId, dataDate, bankId);
			}
		}
		return null;
	}

	public ReportData excelToReportData(Sheet sheet, String reportId, String dataDate, String bankId) {
		return excelToReportDataReadOnly(sheet, reportId, dataDate, bankId, false);
	}

	public ReportData excelToReportData(Workbook workbook, String reportId, String dataDate, String bankId,
			boolean importReadOnly) {
		for (int r = 0; r < workbook.getNumberOfSheets(); r++) {
			Sheet sheet = workbook.getSheetAt(r);
			if (sheet.getLastRowNum() > 0) {
				return excelToReportDataReadOnly(sheet, reportId, dataDate, bankId, importReadOnly);
			}
		}
		return null;
	}

	/**
	 * 取Excel行对应的行id：最后一列有行标识时取该标识，否则只有一个变长行时按位置推断
	 */
	private String getExpendRowId(org.apache.poi.ss.usermodel.Row poiRow, Map<String, Row> rowsMap, Collection<Col> cols,
			List<Row> expendRows, int maxCol) {
		org.apache.poi.ss.usermodel.Cell poiLastCell = poiRow.getCell(maxCol);
		if (null == poiLastCell) {
			if (expendRows.size() == 1) {
				int start = expendRows.get(0).getRealRowNum() - 1;
				if (poiRow.getRowNum() >= start) {
					for (Col col : cols) {
						org.apache.poi.ss.usermodel.Cell cell = poiRow.getCell(col.getRealColNum() - 1);
						if (null != cell && cell.getCellType() == CellType.BLANK) {
							return null;
						}
					}
					return expendRows.get(0).getRowId();
				}
			}
		} else {
			String rowId = Poi4ExcelUtil.getCellValueIgnoreFormat(poiLastCell);
			if (rowsMap.containsKey(rowId)) {
				return rowId;
			}
		}
		return null;
	}

	/**
	 * Imported values are laid over the stored data according to cell locks, the read-only flag
	 * and, for fixed reports, the department. Locked cells keep their database values.
	 */
	private ReportData excelToReportDataReadOnly(Sheet sheet, String reportId, String dataDate, String bankId,
			boolean importReadOnly) {
		Report report = getReport(reportId, dataDate);
		boolean lengthFlag = report.isRowLength();
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Row> rows = reportDefine.getRowValues();
		Collection<Col> cols = reportDefine.getColValues();
		Map<String, Row> rowsMap = reportDefine.getRows();
		ReportData reportData = new ReportData(report, dataDate, bankId);
		ReportData dbReportData = getReportData(reportId, dataDate, bankId);
		Map<CellKey, String> cellEditMap = cellLockService.getCellEditMap(reportId, dataDate, bankId);
		// Variable-length import stores each cell at position r+1, which is the 1-based sheet row,
		// so positions follow the sheet layout.
		if (lengthFlag) {
			Boolean excelHasRowId = false;// 导入的Excel是否带行id标识
			List<Row> expendRows = new LinkedList<Row>();
			for (Row row : rows) {
				if ("Y".equals(row.getExpendFlag())) {
					expendRows.add(row);
				}
			}
			int maxCol = -1;
			for (Col col : cols) {
				maxCol = Math.max(maxCol, col.getRealColNum());
			}
			int firstRowNum = sheet.getFirstRowNum();
			int lastRowNum = sheet.getLastRowNum();
			for (int r = firstRowNum; r <= lastRowNum; r++) {
				org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(r);
				if (poiRow != null) {
					String rowId = getExpendRowId(poiRow, rowsMap, cols, expendRows, maxCol);
					if (rowId != null) {
						// Records whether the sheet carries row-id markers. The flag is stored in
						// the login attribute "excelHasRowId" after the loop.
						if (!excelHasRowId) {
							org.apache.poi.ss.usermodel.Cell poiLastCell = poiRow.getCell(maxCol);
							if (null != poiLastCell
									&& StringUtils.isNotBlank(Poi4ExcelUtil.getCellValueIgnoreFormat(poiLastCell))) {
								excelHasRowId = true;
							}
						}
						Row row = rowsMap.get(rowId);
						int start = dbReportData.getStart(rowId);
						for (Col col : cols) {
							int colNum = col.getRealColNum();
							org.apache.poi.ss.usermodel.Cell poiCell = poiRow.getCell(colNum - 1);
							if (null == poiCell) {
								continue;
							}
							jes.beehive.model.report.cell.Cell cell = reportDefine.getCell(rowId, col.getColId());
							if (row.isExpend()) {
								if (cell.isInReport()) {
									CellValue cv = new CellValue(cell);
									CellValue dbcv = dbReportData.get(r + 1, colNum);
									// A locked expanded cell keeps the database value only when
									// the value stored at that position belongs to the same row
									// id. Otherwise the Excel value is used.
									if (cellIsLocker(cellEditMap, rowId, col.getColId())
											&& null != dbcv && dbcv.getCell().getRowId().equals(rowId)) {
										if (null != dbcv) {
											cv = dbcv;
										}
									} else {
										String v = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell);
										cv.setValueFromExcel(v);
									}
									reportData.put(r + 1, colNum, cv);
								}
							} else if (cell.isReadOnly() && !importReadOnly) {
								if (0 < start) {
									CellValue cv = dbReportData.get(start, colNum);
									if (null != cv) {
										reportData.put(r + 1, colNum, cv);
									}
								}
							} else {
								if (cell.isInReport()) {
									CellValue cv = new CellValue(cell);
									if (cellIsLocker(cellEditMap, rowId, col.getColId())) {
										CellValue dbcv = dbReportData.get(r + 1, colNum);
										if (null != dbcv) {
											cv = dbcv;
										}
									} else {
										String v = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell);
										cv.setValueFromExcel(v);
									}
									reportData.put(r + 1, colNum, cv);
								}
							}
						}
					}
				}
			}
			LoginManager.getLogin().setAttribute("excelHasRowId", excelHasRowId);
		} else {
			String ssId = report.getSsId();
			// When template import is switched on and a template is stored for the report, the
			// values are written into the stored data and that object is returned. Unreadable or
			// blank cells therefore keep their database values.
			String useTempImport = JesConfig.getConfigValue(ssId + ".BEEHIVE_TEMPLATE_IMPORT", "N");
			if (StringUtil.isY(useTempImport)) {
				FileExpand fileExpand = getFileExpand(ssId, reportId);
				if (fileExpand != null) {
					putRowValueByTemplate(sheet, fileExpand, dbReportData, importReadOnly, cellEditMap);
					return dbReportData;
				}
			}
			reportData = new ReportData(report, dataDate, bankId);
			for (Row row : rows) {
				putRowValue(sheet, row, reportData, dbReportData, importReadOnly, cellEditMap);
			}
		}
		return reportData;
	}

	/**
	 * Returns true only when the edit map is non-empty and lacks the cell. An empty or null map
	 * means no cell is locked, and a non-empty map means only the listed cells may be edited.
	 */
	private Boolean cellIsLocker(Map<CellKey, String> cellEditMap, String rowId, String colId) {
		if (null != cellEditMap && !cellEditMap.isEmpty()) {
			if (cellEditMap.containsKey(new CellKey(rowId, colId))) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 按JES_FILE_EX中配置的Excel模板导入定长报表数据，表头行含##COLUMN_MAPPING，##ROW_ID列为行id
	 */
	private void putRowValueByTemplate(Sheet sheet, FileExpand fileExpand, ReportData dbReportData,
			boolean importReadOnly, Map<CellKey, String> cellEditMap) {
		String ssId = dbReportData.getReport().getSsId();
		String reportId = dbReportData.getReport().getReportId();
		String reportDeptId = dbReportData.getReport().getStatus1();
		String userDeptId = LoginManager.getLogin().getUser().getDepartId();
		ReportDefine reportDefine = dbReportData.getReport().getReportDefine();
		Map<String, Col> defColMap = reportDefine.getCols();
		Map<Integer, Col> useColMap = new LinkedHashMap<Integer, Col>();
		org.apache.poi.ss.usermodel.Row templateHeader = getTemplateHeaderRow(fileExpand);
		if (templateHeader == null) {
			logger.error("JES_FILE_EX模板配置不正确，请确保表头列包含##COLUMN_MAPPING和##ROW_ID,[ssId={" + ssId
					+ "},fileKey={" + reportId + "}]");
			throw new JesRuntimeException(
					"JES_FILE_EX模板配置不正确，请确保表头列包含##COLUMN_MAPPING和##ROW_ID,[ssId={" + ssId + "},fileKey={" + reportId
							+ "}]");
		}
		int rowIdNum = 0;
		for (int i = templateHeader.getFirstCellNum(); i <= templateHeader.getLastCellNum(); i++) {
			org.apache.poi.ss.usermodel.Cell poiCell = templateHeader.getCell(i);
			String value = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell);
			if (StringUtil.isNotBlank(value) && defColMap.containsKey(value.toUpperCase())) {
				Col col = defColMap.get(value.toUpperCase());
				useColMap.put(i, col);
			}
			if (StringUtil.isNotBlank(value) && TEMPLATE_MARK_ROW_ID.equals(value.trim())) {
				rowIdNum = i;
			}
		}
		int start = templateHeader.getRowNum() + 1;
		for (int r = start; r <= sheet.getLastRowNum(); r++) {
			org.apache.poi.ss.usermodel.Row dataRow = sheet.getRow(r);
			if (dataRow == null) {
				continue;
			}
			org.apache.poi.ss.usermodel.Cell poiCell1 = dataRow.getCell(rowIdNum);
			String rowId = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell1);
			if (StringUtil.isBlank(rowId)) {
				continue;
			}
			for (int c = dataRow.getFirstCellNum(); c <= dataRow.getLastCellNum(); c++) {
				org.apache.poi.ss.usermodel.Cell poiCell2 = dataRow.getCell(c);
				if (null == poiCell2) {
					continue;
				}
				Col col = useColMap.get(c);
				if (col == null || cellIsLocker(cellEditMap, rowId, col.getColId())) {
					continue;
				}
				jes.beehive.model.report.cell.Cell cell = reportDefine.getCell(rowId, col.getColId());
				// A cell is written only when it is in the report, editable or allowed by
				// importReadOnly, and allowed for the user's department against the report's
				// department. Blank values are skipped.
				if (cell.isInReport() && !(cell.isReadOnly() && !importReadOnly)) {
					if (cell.deptFlag(reportDeptId, userDeptId)) {
						CellValue cv = dbReportData.get(rowId, col.getColId());
						if (null == cv) {
							cv = new CellValue(cell);
						}
						String v;
						if (cell.isNumeric()) {
							try {
								// Numeric cells are read as doubles, so 100 becomes "100.0". A
								// text cell throws when read as a number, and its formatted text
								// is used in that case.
								v = String.valueOf(poiCell2.getNumericCellValue());
							} catch (Exception e) {
								v = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell2);
							}
						} else {
							v = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell2);
						}
						if (StringUtil.isNotBlank(v)) {
							logger.debug("读取到EXCEL第[" + rowId + "]指标行，第[" + col.getColId() + "]列数据，单元格坐标(" + r + "," + c
									+ "),单元格值[" + v + "]");
							cv.setValueFromExcel(v);
							dbReportData.put(cv);
						}
					}
				}
			}
		}
	}

	/**
	 * 报表模板的表头,用以EXCEL列字段匹配
	 */
	private org.apache.poi.ss.usermodel.Row getTemplateHeaderRow(FileExpand fileExpand) {
		Workbook workbook = null;
		String fileName = StringUtil.isBlank(fileExpand.getFileName()) ? "a.xlsx" : fileExpand.getFileName();
		InputStream inputStream = new ByteArrayInputStream(fileExpand.getFileBlob());
		try {
			if (fileName.endsWith(".xlsx")) {
				workbook = new XSSFWorkbook(inputStream);
			} else {
				workbook = new HSSFWorkbook(inputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("excel模板转换异常" + e.getMessage());
			return null;
		}
		Sheet sheet = workbook.getSheetAt(0);
		int firstRowNum = sheet.getFirstRowNum();
		int lastRowNum = sheet.getLastRowNum();
		for (int r = firstRowNum; r <= lastRowNum; r++) {
			org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(r);
			if (poiRow == null) {
				continue;
			}
			int firstColNum = poiRow.getFirstCellNum();
			int lastColNum = poiRow.getLastCellNum();
			for (int c = firstColNum; c <= lastColNum; c++) {
				org.apache.poi.ss.usermodel.Cell poiCell = poiRow.getCell(c);
				String value = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell);
				if (TEMPLATE_MARK_COLUMN_MAPPING.equals(value)) {
					return poiRow;
				}
			}
		}
		return null;
	}

	/**
	 * The template is looked up by system id and report id. When none is found, a warning is
	 * logged and the caller falls back to row-by-row import.
	 */
	private FileExpand getFileExpand(String ssId, String templateId) {
		FileExpandKey fileExpandKey = new FileExpandKey();
		fileExpandKey.setSsId(ssId);
		fileExpandKey.setFileKey(templateId);
		FileExpand fileExpand = fileExpandMapper.selectByPrimaryKey(fileExpandKey);
		if (fileExpand == null) {
			logger.warn("ssId:[" + ssId + "],fileKey:[" + templateId + "] 未找到，将使用制度报表模板导入...");
		}
		return fileExpand;
	}

	/**
	 * Reads the sheet row at the row's template position. A missing sheet row leaves the whole row
	 * out, so cells that are not written here keep no value. Cells that may not be written copy
	 * the database value instead.
	 */
	private void putRowValue(Sheet sheet, Row row, ReportData reportData, ReportData dbReportData,
			boolean importReadOnly, Map<CellKey, String> cellEditMap) {
		String reportDeptId = reportData.getReport().getStatus1();
		String userDeptId = LoginManager.getLogin().getUser().getDepartId();
		ReportDefine reportDefine = reportData.getReport().getReportDefine();
		Collection<Col> cols = reportDefine.getColValues();
		org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(row.getRealRowNum() - 1);
		if (null == poiRow) {
			return;
		}
		for (Col col : cols) {
			org.apache.poi.ss.usermodel.Cell poiCell = poiRow.getCell(col.getRealColNum() - 1);
			if (null == poiCell) {
				continue;
			}
			jes.beehive.model.report.cell.Cell cell = reportDefine.getCell(row.getRowId(), col.getColId());
			if (cell.isInReport()) {
				if (!cellIsLocker(cellEditMap, row.getRowId(), col.getColId())
						&& (!cell.isReadOnly() || importReadOnly) && cell.deptFlag(reportDeptId, userDeptId)) {
					CellValue cv = reportData.get(row.getRowId(), col.getColId());
					if (null == cv) {
						cv = new CellValue(cell);
					}
					String v;
					if (cell.isNumeric()) {
						try {
							v = String.valueOf(poiCell.getNumericCellValue());
						} catch (Exception e) {
							v = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell);
						}
					} else {
						v = Poi4ExcelUtil.getCellValueIgnoreFormat(poiCell);
					}
					cv.setValueFromExcel(v);
					reportData.put(cv);
				} else {
					CellValue cv = dbReportData.get(cell.getRowId(), cell.getColId());
					if (null != cv) {
						reportData.put(cv);
					}
				}
			}
		}
	}

	/**
	 * Builds the values used by ${KEY} placeholders in templates: FREQ, BANK, DATE and DATE1 to
	 * DATE8, P1 and P2, and U1 to U4 from the report status. DATE shows the day for daily, ten-day
	 * and weekly reports and the month otherwise. DATE1 is the raw argument, while the other dates
	 * use the date aligned to the frequency. An undefined report gives an empty map.
	 */
	public Map<String, String> getHeadAndFootVal(String ssId, String reportId, String dataDate, String bankId) {
		Map<String, String> map = new HashMap<String, String>();
		Report report = getReport(reportId, dataDate);
		if (report == null)
			return map;
		// 获取机构
		Map<String, Inst> insts = Login.getCachedBank(instMapper);
		// 频率
		FrequenceType freqType = FrequenceType.getTypeByString(report.getReportFreqence());
		Frequence frequence = Frequence.getInstance(dataDate, freqType);
		// 基础日期
		String ddate = frequence.getDataDate();
		// 频率中文
		map.put("FREQ", freqType.getCnName());
		// 报送行
		map.put("BANK", insts.get(bankId).getInstName());
		// 基础日期：日、旬、周报到日，其他到月
		if (freqType.equals(FrequenceType.day) || freqType.equals(FrequenceType.tenDays)
				|| freqType.equals(FrequenceType.week)) {
			map.put("DATE", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyyy年MM月dd日"));
		} else {
			map.put("DATE", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyyy年MM月"));
		}
		// 查询参数日期YYYY-MM-DD
		map.put("DATE1", dataDate);
		// 基础日期YYYY年
		map.put("DATE2", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyyy年"));
		// 基础日期YYMMDD
		map.put("DATE3", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyMMdd"));
		// 基础日期YYYYMMDD
		map.put("DATE4", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyyyMMdd"));
		// 基础日期YYYY-MM-DD HH24:MM:SS
		map.put("DATE5", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"));
		// 基础日期YYYY-MM-DD HH24:MM:SS SSS
		map.put("DATE6", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss SSS"));
		// 基础日期YYYYMM
		map.put("DATE7", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyyyMM"));
		// 基础日期YYYY
		map.put("DATE8", DateUtil.formatP1ToP2DateString(ddate, "yyyy-MM-dd", "yyyy"));
		// 自定义维度
		map.put("P1", report.getP1());
		map.put("P2", report.getP2());
		// 审核等人员
		ReportStatusKey reportStatusKey = new ReportStatusKey(ssId, reportId, bankId, dataDate);
		ReportStatus reportStatus = reportStatusService.selectByPrimaryKey(reportStatusKey);
		if (null != reportStatus) {
			map.put("U1", reportStatus.getSubmitUser());
			map.put("U2", reportStatus.getReviewUser());
			map.put("U3", reportStatus.getAuditSelfUser());
			map.put("U4", reportStatus.getAuditSupUser());
		}
		return map;
	}

	/**
	 * 准备页眉页脚，机构名称可指定
	 */
	public Map<String, String> getTotalHeadAndFootVal(String ssId, String reportId, String dataDate, String bankId,
			String bankName) {
		Map<String, String> map = getHeadAndFootVal(ssId, reportId, dataDate, bankId);
		if (StringUtils.isNotBlank(bankName))
			map.put("BANK", bankName);
		return map;
	}

	public ReportData getReportDataByContext(String reportId, String dataDate, String bankId) {
		return getReportDataByContext(new ReportDataKey(reportId, dataDate, bankId));
	}

	/**
	 * Reuses the ReportData cached in the current MVEL calculation context, so formulas that read
	 * the same report repeatedly share one object. Without a context, a new one is created with
	 * the loaded data. Null results are not cached.
	 */
	public ReportData getReportDataByContext(ReportDataKey key) {
		CalcContext context = null;
		try {
			context = (CalcContext) MvelContextManager.getContext();
		} catch (Exception e) {
			logger.warn(e);
		}
		if (null == context) {
			ReportData reportDate = getReportData(key);
			context = Engine.getContextInstance(new TaskContext(), reportDate);
		}
		Map<ReportDataKey, ReportData> reportDataCache = context.getTaskContext().getReportDataCache();
		ReportData reportData = reportDataCache.get(key);
		if (null == reportData) {
			reportData = getReportData(key);
			if (null != reportData) {
				reportDataCache.put(key, reportData);
			}
		}
		return reportData;
	}

	/**
	 * 更新计算上下文缓存中已有的报表数据
	 */
	public void updateReportDataToContext(ReportData reportData) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		if (null == context)
			return;
		ReportDataKey key = new ReportDataKey(reportData.getReportId(), reportData.getDataDate(),
				reportData.getBankId());
		Map<ReportDataKey, ReportData> reportDataCache = context.getTaskContext().getReportDataCache();
		if (reportDataCache.containsKey(key)) {
			reportDataCache.put(key, reportData);
		}
	}

	/**
	 * 从计算上下文缓存取科目数据，按KM分组
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getKmDataByContext(String dataDate, String bankId, String currId) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		if (null == context)
			return null;

		Map<String, Map<String, Map<String, Object>>> kmDataCache = context.getTaskContext().getKmDataCache();
		String key = StringUtil.safeJoin(dataDate, bankId, currId);
		if (!kmDataCache.containsKey(key)) {
			Map<String, Map<String, Object>> m = new HashMap<String, Map<String, Object>>();
			List<Map<String, Object>> kmList = zbDataMapper.selectKmData(dataDate, bankId, currId);
			for (Map<String, Object> kmData : kmList) {
				m.put((String) kmData.get("KM"), kmData);
			}
			kmDataCache.put(key, m);
		}
		return kmDataCache.get(key);
	}

	/**
	 * 从计算上下文缓存取指标数据，按INDEX_ID分组
	 */
	public Map<String, Map<String, Object>> getZbDataByContext(String tableName, String dataDate, String bankId,
			String zb) {
		CalcContext context = (CalcContext) MvelContextManager.getContext();
		if (null == context) {
			return null;
		}

		Map<String, Map<String, Map<String, Object>>> zbDataCache = context.getTaskContext().getKmDataCache();
		String key = StringUtil.safeJoin(tableName, dataDate, bankId, zb);
		if (!zbDataCache.containsKey(key)) {
			Map<String, String> conditionMap = new HashMap<String, String>();
			conditionMap.put("tableName", tableName);
			conditionMap.put("dataDate", dataDate);
			conditionMap.put("bankId", bankId);
			conditionMap.put("zb", zb);

			Map<String, Map<String, Object>> m = new HashMap<String, Map<String, Object>>();
			List<Map<String, Object>> zbList = zbDataMapper.selectZbDataByTableName(conditionMap);
			for (Map<String, Object> zbData : zbList) {
				m.put((String) zbData.get("INDEX_ID"), zbData);
			}

			zbDataCache.put(key, m);
		}

		return zbDataCache.get(key);
	}

	/**
	 * The map from index code to table name for indexes with KM_FLAG 'N' is built once and kept in
	 * the login-level cache.
	 */
	public Map<String, Object> getIndexInfoMap() {
		return (Map<String, Object>) Login.getBCacheValue("JES_INDEX_INFO_MAP", new ObjectBuilder<Map<String, Object>>() {

			@Override
			public Map<String, Object> getObject() {
				String sql = "SELECT INDEX_CODE,TABLE_NAME " + "  FROM jes_index_info WHERE  KM_FLAG='N'  ";
				Map<String, Object> m = new HashMap<String, Object>();
				List<Map<String, Object>> indexInfoList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
				for (Map<String, Object> zbData : indexInfoList) {
					m.put((String) zbData.get("INDEX_CODE"), zbData.get("TABLE_NAME"));
				}
				return m;
			}
		});
	}

	/**
	 * Falls back to DATA_ZB_DATA when the code is empty or has no table configured.
	 */
	public String getTableNameByIndexCode(String indexCode) {
		String tableName = "DATA_ZB_DATA";
		if (StringUtil.isEmpty(indexCode)) {
			return tableName;
		}

		Map<String, Object> indexInfoMap = getIndexInfoMap();
		if (indexInfoMap.containsKey(indexCode) && !StringUtil.isEmpty(indexInfoMap.get(indexCode))) {
			tableName = (String) indexInfoMap.get(indexCode);
		}
		return tableName;
	}

	/**
	 * Variable-length reports always count as changed. Fixed reports are compared with the stored
	 * data, the changes are written to history, and the method returns whether any cell changed.
	 */
	public boolean isNeedSave(String ssId, ReportData reportData, String modifyType) {
		if (reportData.getReport().isRowLength()) {
			return true;
		}
		String reportId = reportData.getReportId();
		String dataDate = reportData.getDataDate();
		String bankId = reportData.getBankId();
		ReportData rd = getReportData(reportId, dataDate, bankId);
		List<CellValue> modifedDatas = rd.getModifiedDatas(reportData);
		saveDataHistory(ssId, reportId, dataDate, bankId, modifedDatas, modifyType, rd);
		return 0 < modifedDatas.size();
	}

	/**
	 * 保存数据历史
	 */
	public void saveDataHistory(String ssId, String reportId, String dataDate, String bankId,
			List<CellValue> modifedDatas, String modifyType, ReportData rd) {
		if ("Y".equals(JesConfig.getConfigValue(ssId + "." + ssId + "_SAVE_DATA_HISTORY", "N"))
				&& modifedDatas != null && 0 < modifedDatas.size()) {
			int[] types = new int[11];
			for (int i = 0; i < 11; i++) {
				types[i] = Types.VARCHAR;
			}
			String sql = "INSERT INTO beehive_data_history (REPORT_ID, BANK_ID, DATA_DATE, COL_ID, ROW_ID, USER_ID, MODIFY_TIME, TO_VALUE, SS_ID,MODIFY_TYPE,FROM_VALUE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			BatchSqlUpdate bsu = new BatchSqlUpdate(JdbcSupportDAO.getJdbcTemplate().getDataSource(), sql, types);
			String userId = LoginManager.getUserId();
			String modifyTime = DateUtil.getNowTime();
			for (CellValue cv : modifedDatas) {
				jes.beehive.model.report.cell.Cell cell = cv.getCell();
				String v = cv.getViewValue();
				CellValue preVCell = rd.get(cell.getRowId(), cell.getColId());
				String preV;
				if(null == preVCell){
					if(cell.isNumeric()){
						preV = "0";
					} else {
						preV = "";
					}
				} else {
					preV = preVCell.getViewValue();
				}
				if (!StringUtil.isBlank(v)) {
					String mt = fixDataHistoryModifyType(modifyType, cell);
					bsu.update(new Object[] { reportId, bankId, dataDate, cell.getColId(), cell.getRowId(), userId,
							modifyTime, v, ssId, mt, preV });
				}
			}
			bsu.flush();
		}
	}

	/**
	 * 修正历史记录的修改类型：excel导入时单元格有计算公式则记为计算，其他类型单元格没有该类型公式时记为modify
	 */
	private String fixDataHistoryModifyType(String modifyType, jes.beehive.model.report.cell.Cell cell) {
		if ("modify".equals(modifyType)) {
			return modifyType;
		} else if ("excelImport".equals(modifyType)) {
			List<Formula> fs = cell.getFormulaByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC);
			if (!CollectionUtils.isEmpty(fs))
				return ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC;
			else
				return modifyType;
		} else {
			List<Formula> fs = cell.getFormulaByType(modifyType);
			if (CollectionUtils.isEmpty(fs))
				return "modify";
			else
				return modifyType;
		}
	}

	/**
	 * 删除数据历史
	 */
	public void deleteDataHistory(String ssId, String reportId, String dataDate, String bankId) {
		if ("Y".equals(JesConfig.getConfigValue(ssId + "." + ssId + "_SAVE_DATA_HISTORY", "N"))) {
			String sql = "DELETE FROM beehive_data_history WHERE REPORT_ID=? AND DATA_DATE=? AND BANK_ID=? ";
			JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[] { reportId, dataDate, bankId });
		}
	}

	/**
	 * With a blank modifyTime, the user's latest save time is fetched first. The query then
	 * returns the records of the latest save strictly before that time, so the first call gives
	 * the save before the newest one. Passing the returned "modifyTime" back steps one save
	 * further into the past. Values are keyed "rowId#colId" and regrouped for thousandth cells.
	 */
	public Map<String, Object> getRecentlyDataHistory(String ssId, String reportId, String dataDate, String bankId,
			String userId, String modifyTime) {
		Map<String, Object> datas = new HashMap<String, Object>();
		if ("Y".equals(JesConfig.getConfigValue(ssId + "." + ssId + "_SAVE_DATA_HISTORY", "N"))) {
			String sql = "SELECT * FROM beehive_data_history WHERE REPORT_ID=? AND DATA_DATE=? AND BANK_ID=? AND USER_ID=? AND MODIFY_TIME=(SELECT MAX(MODIFY_TIME) FROM beehive_data_history WHERE REPORT_ID=? AND DATA_DATE=? AND BANK_ID=? AND USER_ID=? AND MODIFY_TIME<?)";
			if (StringUtil.isBlank(modifyTime)) {
				String timeSql = "SELECT MAX(MODIFY_TIME) FROM beehive_data_history WHERE REPORT_ID=? AND DATA_DATE=? AND BANK_ID=? AND USER_ID=?";
				try {
					modifyTime = JdbcSupportDAO.getJdbcTemplate()
							.queryForObject(timeSql, String.class, new Object[] { reportId, dataDate, bankId, userId });
				} catch (Exception e) {
				}
			}
			List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[] {
					reportId, dataDate, bankId, userId, reportId, dataDate, bankId, userId, modifyTime });
			if (0 < list.size()) {
				Report report = getReport(reportId, dataDate);
				ReportDefine reportDefine = report.getReportDefine();
				for (Map<String, Object> map : list) {
					String rowId = (String) map.get("ROW_ID");
					String colId = (String) map.get("COL_ID");
					jes.beehive.model.report.cell.Cell cell = reportDefine.getCell(rowId, colId);
					String v = (String) map.get("TO_VALUE");
					if (cell.isNumeric() && cell.isThousandth()) {
						v = new DecimalFormat("###,###.######").format(new BigDecimal(v));
					}
					datas.put(rowId + "#" + colId, v);
				}
				datas.put("modifyTime", list.get(0).get("MODIFY_TIME"));
			}
		}
		return datas;
	}

	/**
	 * Returns the design reports for the given filter, with each name prefixed by its report id.
	 */
	public List<jes.beehive.entity.design.Report> getAllReports(Map<String, String> paramMap) {
		List<jes.beehive.entity.design.Report> list = reportMapper.getReportBySsidBeehive(paramMap);
		for (jes.beehive.entity.design.Report report : list) {
			report.setReportName(StringUtil.idNameText(report.getReportId(), report.getReportName()));
		}
		return list;
	}

	/**
	 * Returns the summary type of the first task template that includes both the bank and the
	 * report, or null when there is none.
	 */
	public String getSummayIdByBankAndReport(String bankId, String reportId) {
		String sql = "select SUMMARY_TYPE_ID from beehive_task_template t join beehive_tt_banks b on t.TASK_TEMPLATE_ID = b.TASK_TEMPLATE_ID and b.BANK_ID=? join beehive_tt_reports r on t.TASK_TEMPLATE_ID = r.TASK_TEMPLATE_ID and r.REPORT_ID=? ";
		List<String> summaryTypes = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, String.class,
				new Object[] { bankId, reportId });
		String summaryTypeId = null;
		if (!CollectionUtils.isEmpty(summaryTypes)) {
			summaryTypeId = summaryTypes.iterator().next();
		}
		return summaryTypeId;
	}

	/**
	 * A blank summary type falls back to the institution hierarchy. Otherwise the summary
	 * relations of that type give the children.
	 */
	public List<ParentChildSummary<String, String>> getSummayListByType(String bankId, String summaryTypeId) {
		List<ParentChildSummary<String, String>> summarys = null;
		if (StringUtil.isBlank(summaryTypeId)) {
			summarys = Login.getCachedChildSummaryList(instMapper, bankId);
		} else {
			summarys = Login.getCachedChildSummaryList(summaryRelaMapper, summaryTypeId, bankId);
		}
		return summarys;
	}

	public String getBankName(String bankId) {
		Inst inst = Login.getCachedBank(instMapper).get(bankId);
		if(null != inst){
			return inst.getInstName();
		}
		return null;
	}
	
	public String getBankSmpName(String bankId){
		Inst inst = Login.getCachedBank(instMapper).get(bankId);
		if(null != inst){
			return inst.getInstSmpName();
		}
		return null;
	}

	/**
	 * Appends the bank's children to banks and returns the same list. With endTree, descendants
	 * are added before their parent, so if A has children B and C and B has child D, a list
	 * holding A becomes A, D, B, C.
	 */
	public List<String> getbanksTree(List<String> banks, String bankId, String summaryTypeId, boolean endTree) {
		List<ParentChildSummary<String, String>> summarys = null;
		summarys = getSummayListByType(bankId, summaryTypeId);
		if (null != summarys && 0 < summarys.size()) {
			for (ParentChildSummary<String, String> child : summarys) {
				if (endTree) {
					getbanksTree(banks, child.getChild(), summaryTypeId, endTree);
				}
				banks.add(child.getChild());
			}
		}
		return banks;
	}

	public List<Map<String, String>> getCellRels(String reportId, String rowId, String colId, String dataDate,
			String type) {
		return getCellRels(reportId, rowId, colId, dataDate, type, true);
	}

	/**
	 * flag true looks up the cells related to the given cell, and false looks up the cells that
	 * point at it. Both use the base report id and require dataDate to be inside the relation's
	 * date range. Calc relations are limited to group '1'. Related cell ids are split on
	 * CELLID_SEPARATION into row and column.
	 */
	public List<Map<String, String>> getCellRels(String reportId, String rowId, String colId, String dataDate,
			String type, boolean flag) {
		Report report = getReport(reportId, dataDate);
		String sql = null;
		if (flag)
			sql = "SELECT distinct REPORT_REL, CELL_REL FROM beehive_cell_rel WHERE REPORT_ID=? AND CELL_ID=? AND CALC_TYPE=? AND ? BETWEEN START_DATE AND END_DATE";
		else
			sql = "SELECT distinct REPORT_ID, CELL_ID FROM beehive_cell_rel WHERE REPORT_REL=? AND CELL_REL=? AND CALC_TYPE=? AND ? BETWEEN START_DATE AND END_DATE";
		if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(type)) {
			sql += " AND GROUP_ID = '1'";
		}
		String _reportId = report.getBaseReportOrReportId();
		return JdbcSupportDAO.getJdbcTemplate()
				.query(sql, new RowMapper<Map<String, String>>() {

					public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
						Map<String, String> map = new HashMap<String, String>();
						map.put("reportId", rs.getString(1));
						String cellRel = rs.getString(2);
						String[] ss = cellRel.split(ReportGlobalConfig.CELLID_SEPARATION);
						map.put("rowId", ss[0]);
						map.put("colId", ss[1]);
						return map;
					}
				}, new Object[] { _reportId, (rowId + "#" + colId), type, dataDate });
	}

	public void saveCellData(String reportId, String rowId, String colId, String dataDate, String bankId, String v) {
		ReportData reportData = getReportDataByContext(reportId, dataDate, bankId);
		saveCellData(reportData, rowId, colId, v);
	}

	/**
	 * The old data is cloned before the change so history can record the earlier value. When the
	 * new value does not differ, nothing is saved. Otherwise the whole row is rebuilt from raw
	 * values and rewritten, and the single change is recorded as "modify".
	 */
	public void saveCellData(ReportData reportData, String rowId, String colId, String v) {
		Map<String, String> datas = new HashMap<String, String>();
		Report report = reportData.getReport();
		ReportDefine reportDefine = report.getReportDefine();
		CellValue cv = new CellValue(reportDefine.getCell(rowId, colId));
		cv.setValueFromDb(v);
		// 保留修改前的数据副本，用于记录数据历史
		ReportData oldReportData = reportData.clone();
		CellValue modifiedCv = reportData.getModifiedCv(cv, reportData.get(rowId, colId));
		if (null != modifiedCv) {
			reportData.put(rowId, colId, cv);
			List<CellValue> cvList = reportData.getRow(rowId);
			for (CellValue cellValue : cvList) {
				if (null == cellValue) {
					continue;
				}
				datas.put(cellValue.getCell().getColId(), cellValue.getRawValue());
			}
			saveRowData(reportData, rowId, datas);
			List<CellValue> ml = new ArrayList<CellValue>();
			ml.add(modifiedCv);
			saveDataHistory(report.getSsId(), report.getReportId(), reportData.getDataDate(), reportData.getBankId(),
					ml, "modify", oldReportData);
		}

	}

	public void saveRowData(String reportId, String rowId, String dataDate, String bankId, Map<String, String> datas) {
		ReportData reportData = getReportDataByContext(reportId, dataDate, bankId);
		saveRowData(reportData, rowId, datas);
	}

	/**
	 * Rewrites one fixed-layout row: it deletes the record by date, bank and row id using the
	 * first three values, then inserts every column from datas, where a missing column id becomes
	 * null. Each cell of the row is also put into reportData, with empty values created where none
	 * exist.
	 */
	public void saveRowData(ReportData reportData, String rowId, Map<String, String> datas) {
		Report report = reportData.getReport();
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Col> cols = reportDefine.getColValues();

		StringBuilder fieldSqlBuffer;
		StringBuilder valueSqlBuffer;
		StringBuilder delSql;
		List<String> rowValues = new ArrayList<String>();
		rowValues.add(reportData.getDataDate());
		rowValues.add(reportData.getBankId());
		rowValues.add(rowId);
		fieldSqlBuffer = new StringBuilder("insert into ").append(report.getPhysicalTableName()).append("(")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE).append(",")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID).append(",")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_RID);
		valueSqlBuffer = new StringBuilder(" values (?,?,?");
		delSql = new StringBuilder("delete from ").append(report.getPhysicalTableName()).append(" where ")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE).append("=? and ")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID).append("=? and ")
				.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_RID).append("=?");
		for (Col col : cols) {
			fieldSqlBuffer.append(",").append(col.getColId());
			valueSqlBuffer.append(",?");
			rowValues.add(datas.get(col.getColId()));
			String colId = col.getColId();
			CellValue cv = reportData.get(rowId, colId);
			if (null == cv) {
				cv = new CellValue(reportDefine.getCell(rowId, colId));
			}
			reportData.put(cv);
		}
		fieldSqlBuffer.append(")");
		valueSqlBuffer.append(")");
		JdbcSupportDAO.getJdbcTemplate().update(delSql.toString(), rowValues.subList(0, 3).toArray());
		JdbcSupportDAO.getJdbcTemplate().update(fieldSqlBuffer.toString() + valueSqlBuffer.toString(),
				rowValues.toArray());

	}

	/**
	 * Adds the system-id filter to params, which changes the caller's map, before the query.
	 */
	public List<Map<String, String>> getReportListBySsId(String ssId, Map<String, String> params) {
		params.put("f.SS_ID:eq", ssId);
		return reportMapper.getReportListBySsId(params);

	}

	public jes.beehive.entity.design.Report getReportById(String reportId) {
		return reportMapper.selectByPrimaryKey(reportId);
	}

	/**
	 * 使用mybatis sqlid方式进行数据查询，需要的数据获取方法
	 */
	public Map<String, String> makeExpendRowParam4SqlId(ReportData reportData, ReportDefine reportDefine,
			Integer rowIndex, Map<String, Object> params) {
		if (null == params) {
			params = new HashMap<String, Object>();
		}
		Map<String, String> colParamMap = new HashMap<String, String>();
		LinkedHashMap<String, Col> cols = reportDefine.getCols();
		for (String colId : cols.keySet()) {
			Col col = cols.get(colId);
			CellValue cellValue = reportData.get(rowIndex.intValue(), col.getRealColNum());
			if (null != cellValue) {
				params.put(colId, cellValue.getRawValue());
				colParamMap.put(colId, cellValue.getRawValue());
			}
		}
		return colParamMap;

	}

	/**
	 * 获取到表的依赖关系而不是sql的依赖关系
	 */
	public Set<String> getReportInitRelayTables(String reportId, String dataDate) {
		Set<String> tablesSet = new HashSet<String>();
		Report report = this.getReport(reportId, dataDate);
		if (null == report) {
			logger.error("获取报表初始依赖的表参数错误，没有找到对应的报表信息。reportId=" + reportId + ",dataDate=" + dataDate);
			return tablesSet;
		}
		ReportDefine reportDefine = report.getReportDefine();
		Set<String> sqlSet = new HashSet<String>();
		// 取所有公式
		Map<String, Map<FormulaKey, Formula>> allFormulasMap = reportDefine.getAllFormulas();
		Map<FormulaKey, Formula> allFormulas = new HashMap<FormulaKey, Formula>();
		for (Map<FormulaKey, Formula> formulas : allFormulasMap.values()) {
			if (null == formulas || formulas.size() <= 0) {
				continue;
			}
			allFormulas.putAll(formulas);
		}
		this.getAllsqlsByReportReportsFormulas(allFormulas, sqlSet, reportId, dataDate);
		// 根据sql取到sql全部依赖的表
		this.getTablesBySqls(sqlSet, tablesSet);
		return tablesSet;
	}

	/**
	 * Merges the formulas of one type into allFormulas. A null allFormulas is replaced with a
	 * local map.
	 */
	public void addFormulasByType(ReportDefine reportDefine, Map<FormulaKey, Formula> allFormulas, String type) {
		if (null == allFormulas) {
			allFormulas = new HashMap<FormulaKey, Formula>();
		}
		Map<FormulaKey, Formula> formulas4Type = reportDefine.getFormulasByType(type);
		if (formulas4Type != null) {
			allFormulas.putAll(formulas4Type);
		}

	}

	/**
	 * Each formula gets its own new context, so one formula's dependencies do not leak into the
	 * next. Formulas that report no dependencies are skipped.
	 */
	public void getAllsqlsByReportReportsFormulas(Map<FormulaKey, Formula> allFormulas, Set<String> sqlList,
			String reportId, String dataDate) {
		if (null == allFormulas || allFormulas.size() <= 0) {
			return;
		}

		for (Formula formula : allFormulas.values()) {
			CalcContext context = Engine.getContextInstance(new TaskContext(), reportId, dataDate, "000000");
			// 只按"000000"机构计算，取到所有公式依赖的sql
			context.putValue(Constant.CALC_CONTEXT_ATTR.bankIds.name(), "'000000'");
			List<CalcResult> msgL = new ArrayList<CalcResult>();
			context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), msgL);
			context.setRecord(false);
			Engine.calc(formula);
			Map<String, List<String>> relyMap = (Map<String, List<String>>) context
					.get(Constant.CALC_CONTEXT_ATTR.rely.name());
			if (null == relyMap || !relyMap.containsKey("relyValues") || relyMap.get("relyValues").size() <= 0) {
				continue;
			}
			sqlList.addAll(relyMap.get("relyValues"));
		}

	}

	private void getTablesBySqls(Set<String> sqlSet, Set<String> tablesSet) {
		for (String sql : sqlSet) {
			tablesSet.addAll(JdbcUtil.getTables(sql).values());
		}

	}

	/**
	 * 通过excel获取报表标题名称
	 */
	public String getReportNameByExcel(Sheet sheet, String ssId) {
		org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(0);
		if (null == poiRow || StringUtils.isBlank(this.getFirstCellValueByRow(poiRow))) {
			poiRow = sheet.getRow(1);
		}
		return this.getFirstCellValueByRow(poiRow);
	}

	/**
	 * 获取数据库模板里对应报表的报表名称
	 */
	public String getReportNameFromDbTemplate(String reportId, String dataDate, String ssId) {
		Report report = getReport(reportId, dataDate);
		if (null == report) {
			return null;
		}
		try {
			Workbook dbWorkbook = WorkbookFactory
					.create(new ByteArrayInputStream(report.getReportDefine().getCaliber().getExcelTemplate()));
			String excelReportName = getReportNameByExcel(dbWorkbook.getSheetAt(0), ssId);
			dbWorkbook.close();
			return excelReportName;
		} catch (Exception e) {
			logger.error("获取数据库模板里对应报表的报表名称出现异常" + e);
			return null;
		}
	}
	
	/**
	 * Also reads the template's "repId" custom property, and packs it with the title, the defined
	 * name and the report id for the import name check.
	 */
	public ImportReportByNameCheck getReportNameCheckFromDbTemplate(String reportId, String dataDate, String ssId) {
		Report report = getReport(reportId, dataDate);
		if (null == report) {
			return null;
		}
		try {
			Workbook dbWorkbook = WorkbookFactory
					.create(new ByteArrayInputStream(report.getReportDefine().getCaliber().getExcelTemplate()));
			String excelReportName = getReportNameByExcel(dbWorkbook.getSheetAt(0), ssId);
			ImportReportByNameCheck importReportByNameCheck = new ImportReportByNameCheck(excelReportName,Poi4ExcelUtil.getExcleCustomProperties(dbWorkbook, "repId") , report.getReportName(), reportId);
			dbWorkbook.close();
			return importReportByNameCheck;
		} catch (Exception e) {
			logger.error("获取数据库模板里对应报表的报表名称出现异常" + e);
			return null;
		}
	}

	/**
	 * 获取行第一列的数据
	 */
	private String getFirstCellValueByRow(org.apache.poi.ss.usermodel.Row poiRow) {
		if (null == poiRow) {
			return null;
		}
		org.apache.poi.ss.usermodel.Cell poiCell = poiRow.getCell(0);
		if (null == poiCell) {
			return null;
		}
		return Poi4ExcelUtil.getCellValue(poiCell).trim();
	}

	/**
	 * Builds the localized messages for comparison results. DB, SB and CC are the general
	 * over-reported, under-reported and out-of-range texts, and the term-plus-D or term-plus-S
	 * keys are the detailed zero-versus-nonzero texts. Callers use containsValue on this map to
	 * tell a message from a computed number.
	 */
	public Map<String, String> getStatisLanguageMessage() {
		Map<String, String> statisLanguageMessageMap = new HashMap<String, String>();
		statisLanguageMessageMap.put("DB", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.duobao", null, "多报", null));
		statisLanguageMessageMap.put("SB", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.shaobao", null, "少报", null));
		statisLanguageMessageMap.put("CC", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.chaochu", null, "超出可比期数", null));
		statisLanguageMessageMap.put("S1BD", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.bsqd", null, "上期为0，本期有数", null));
		statisLanguageMessageMap.put("S1BS", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.bsqs", null, "上期有数，本期为0", null));
		statisLanguageMessageMap.put("T1BD", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.btqd", null, "同期为0，本期有数", null));
		statisLanguageMessageMap.put("T1BS", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.btqs", null, "同期有数，本期为0", null));
		statisLanguageMessageMap.put("C1BD", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.bncd", null, "年初为0，本期有数", null));
		statisLanguageMessageMap.put("C1BS", MessagesSupport
				.getMessage("beehive.src.jes.ioc.s.beehive.ReportService.bncs", null, "年初有数，本期为0", null));
		return statisLanguageMessageMap;
	}

	/**
	 * Uses the term itself as the fallback text when no message is found.
	 */
	public String getStatisTermsName(String statisTerms) {
		return MessagesSupport.getMessage(STATIS_TERMS_MAP.get(statisTerms), null, statisTerms, null);
	}

	/**
	 * 是否显示合计：开启按机构脚本控制时，脚本查出的机构不显示
	 */
	public boolean isVisibleTotal(final String ssId, String bankId) {
		if (StringUtil.isY(JesConfig.getConfigValue(ssId + ".VISIBLE_TOTAL_BY_INST_SCRIPT", "N"))) {

			Set<String> bankSet = (Set<String>) Login.getBCacheValue(ssId + "_VISIBLE_TOTAL_BY_INST",
					new ObjectBuilder<Set<String>>() {
						@Override
						public Set<String> getObject() {
							Set<String> set = new HashSet<String>();
							String sql = "select SCRIPT_CONTENT from jes_script where SS_ID=? and FOR_WHAT='VISIBLE_TOTAL' and res_id='BY_INST' ";
							try {
								sql = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, String.class,
										new Object[] { ssId });
							} catch (DataAccessException e) {
								sql = null;
							}
							if (StringUtil.isNotBlank(sql)) {
								JdbcSupportDAO.getJdbcTemplate().query(sql, new RowCallbackHandler() {
									public void processRow(ResultSet rs) throws SQLException {
										set.add(rs.getString(1));
									}
								});
							}
							return set;
						}
					});
			return !bankSet.contains(bankId);
		}
		return true;
	}

	/**
	 * 获取批量审核后对应的ui展示Context
	 */
	public String getUserContextKey(String ssId, String auditType, String reportId, String bankId, String dataDate,
			String rowId, String colId, int index) {
		StringBuffer uckSB = new StringBuffer();
		uckSB.append(ssId).append(":").append(auditType).append(":").append(reportId).append(":").append(bankId)
				.append(":").append(dataDate).append(":").append(rowId).append(":").append(colId).append(":")
				.append(index);
		return uckSB.toString();
	}

}
