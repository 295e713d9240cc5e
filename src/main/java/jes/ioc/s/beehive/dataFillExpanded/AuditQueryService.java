/*
 * Serves an audit-query popup for a report grid: it registers itself under the type key
 * "auditQuery", marks which cells can be drilled into, and builds grid panels and paged detail
 * rows for a clicked cell. getExpandedClickCells scans a report's formulas and returns highlight
 * entries keyed by row id, separator and column id. getDetailPanels re-evaluates the clicked
 * cell's formula through the calculation engine with recording on, then turns each recorded SQL
 * result or base-value group into an AuditQueryGridPanle with title, fields, columns, search
 * conditions and a data URL. That URL leads to getDetailDateBySqlCompleteSqlId, which rebuilds
 * detail and count SQL from the stored SQL definition or base-value config, binds request values
 * and pages the rows. Instance state is the template map filled once in initModel and copied on
 * each page render.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import jes.beehive.entity.design.AuditQueryGridPanle;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.SqlIdResult;
import jes.beehive.mvel.context.SqlIdResults;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.Function;
import jes.ioc.dao.beehive.BeehiveSqlIdColMapper;
import jes.ioc.dao.beehive.BeehiveSqlIdMapper;
import jes.ioc.entity.beehive.BeehiveSqlId;
import jes.ioc.entity.beehive.BeehiveSqlIdCol;
import jes.ioc.s.beehive.BaseValueService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.Inst;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AuditQueryService extends DataFillExpandedFactory {

	@Autowired
	private ReportService reportService;

	/**
	 * Template values filled once in initModel; getExpandedPage copies it before adding
	 * per-request entries, so the field itself is only written during startup.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();

	@Autowired
	private BeehiveSqlIdColMapper beehiveSqlIdColMapper;

	@Autowired
	private BeehiveSqlIdMapper beehiveSqlIdMapper;

	@Autowired
	private BaseValueService baseValueService;
	@Autowired
	private InstMapper instMapper;

	/**
	 * Runs once after injection: registers this service with the factory under "auditQuery" and
	 * sets the popup metadata. The map entries are put last so getText() returns the text set just
	 * above.
	 */
	@PostConstruct
	private void initModel() {
		register("auditQuery", this);
		setText("审计查询");
		setTextId("jes.ioc.s.beehive.dataFillExpanded.AuditQueryService.textId");
		setIconCls("table-button");
		setRegion(REGION.popup.name());
		setDefPage("auditQuery.js");
		map.put("expanded", true);
		map.put("text", getText());
		map.put("name", getType());

	}

	@Override
	public String getExpandedPage() {
		// A copy, so the per-request title added next does not stay in the shared field for later
		// calls.
		Map<String, Object> map = new HashMap<String, Object>(this.map);
		map.put("auditQueryTitle",
				MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataFill.auditQuery.sjcxtsxx", null, "",
						null));
		// Merges the classpath template under vm/beehive/ named by the def page with the copied
		// values.
		return TextTemplateUtil.mergingByClassPath("vm/beehive/" + getDefPage(), map);
	}

	@Override
	public Object getExpandedDatas(Map<String, String> params) {
		return null;
	}

	/**
	 * Returns the cells to highlight as drillable, each a CalcResult with the orange class and
	 * value 0, keyed as rowId + separator + colId; an empty map when no formula qualifies.
	 */
	@Override
	public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
		Map<String, Object> m = new HashMap<String, Object>();

		String reportId = (String) params.get("reportId");
		String dataDate = (String) params.get("dataDate");
		String bankId = (String) params.get("bankId");

		Report report = reportService.getReport(reportId, dataDate);
		ReportDefine reportDefine = report.getReportDefine();
		Map<FormulaKey, Formula> initFormulas = reportDefine
				.getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT);
		Map<FormulaKey, Formula> allFormulas = new HashMap<FormulaKey, Formula>();

		// Legal person code of the requested bank, used by the base-value lookup below; assumes
		// bankId is present in the cached bank map.
		String legalPersonCode = ((Inst) Login.getCachedBank(instMapper).get(bankId)).getLegalPersonCode();
		
		if (initFormulas != null) {
			for (FormulaKey key : initFormulas.keySet()) {
				Formula formula = initFormulas.get(key);
				// An init formula qualifies if its trimmed content starts with sqlId but not
				// sqlIdv (so "sqlId(...)" and "sqlIdl(...)" pass, "sqlIdv(...)" does not), or if
				// it is exactly baseValue() and base-value info rows exist for this report, cell,
				// legal person and date.
				if ((formula.getContent().trim().startsWith("sqlId") && !formula.getContent().trim().startsWith("sqlIdv"))
						|| (formula.getContent().equals("baseValue()") && baseValueService
								.getBaseValueInfoList(reportId, formula.getRowId(), formula.getColId(),legalPersonCode, dataDate)
								.size() > 0)) {
					allFormulas.put(key, formula);
				}
			}
		}

		// Only when the report's isRowLength holds are row-level calc formulas also scanned; on
		// expanding rows, those whose content starts with sqlIdl are collected, overwriting any
		// init entry with the same key.
		if (report.isRowLength()) {
			Map<FormulaKey, Formula> reportsFormulas = reportDefine
					.getFormulasByType(ReportGlobalConfig.REPORT_FORMULA_TYPE_CALC_REPORTS);
			if (reportsFormulas != null) {
				for (FormulaKey key : reportsFormulas.keySet()) {
					String rowId = key.getRowId();
					Row row = reportDefine.getRows().get(rowId);
					if (!row.isExpend()) {
						continue;
					}
					Formula formula = reportsFormulas.get(key);
					if (formula.getContent().trim().startsWith("sqlIdl")) {
						allFormulas.put(key, formula);
					}
				}
			}
		}

		// Nothing collected means nothing to highlight, and the report's row map is not touched
		// further.
		if (0 == allFormulas.size()) {
			return m;
		}

		// Expanding rows already handled; each is expanded once even when several of its formulas
		// were collected.
		Set<String> expendRows = new HashSet<String>();

		for (FormulaKey key : allFormulas.keySet()) {

			String rowId = key.getRowId();
			String colId = key.getColId();

			Row row = reportDefine.getRows().get(rowId);
			Col col = reportDefine.getCol(colId);
			CalcResult calcResult = null;

			// An expanding row highlights the columns its sqlIdl query declares as having detail,
			// not the formula's own column; a non-expanding row highlights just the formula's
			// cell.
			if (row.isExpend()) {
				// Set.add returns false on repeats, so only the first key met for a row decides
				// which formula's content is used, and that order is HashMap order, not column
				// order.
				if (expendRows.add(rowId)) {
					Formula formula = allFormulas.get(key);
					String formulaContent4SqlIdl = formula.getContent();
					// Only sqlIdl content is expanded; if the first collected formula of the row
					// is another kind, the row gets no highlights yet is still marked done.
					if (!StringUtils.isBlank(formulaContent4SqlIdl) && formulaContent4SqlIdl.startsWith("sqlIdl")) {
						// Takes the sql id from the quoted argument, e.g. sqlIdl("Q1:x") gives Q1,
						// whose detail-capable columns are then read.
						String sqlId = getSqlIdByFomalSqlIdl(formulaContent4SqlIdl);
						List<String> detailSqlIdColNames = beehiveSqlIdColMapper
								.getHasDetailSqlIdColNamesBySqlId(sqlId);
						for (String colName : detailSqlIdColNames) {
							// Columns are looked up by the sql column name, so these names must
							// match report column ids.
							col = reportDefine.getCol(colName);
							calcResult = new CalcResult(reportId, bankId, dataDate, row, col, 0);
							calcResult.setCls(CalcResult.CLS.b_orange.toString());
							m.put(rowId + ReportGlobalConfig.CELLID_SEPARATION + colName, calcResult);
						}
					}

				}
			} else {
				calcResult = new CalcResult(reportId, bankId, dataDate, row, col, 0);
				calcResult.setCls(CalcResult.CLS.b_orange.toString());
				m.put(rowId + ReportGlobalConfig.CELLID_SEPARATION + colId, calcResult);
			}
		}
		return m;
	}

	/**
	 * Builds the popup model for one clicked cell: type "auditQuery" uses the cell's init formula,
	 * any other type its trace formula. Expanding rows run the column's detail SQL config with
	 * values from the clicked row; other rows re-run the cell formula. The result feeds
	 * makeAuditQueryGridPanles, which fills winTitie, completeSqlIds, auditQueryGridPanles and
	 * sqlIdSize.
	 */
	public Map<String, Object> getDetailPanels(Map<String, Object> params) {
		Map<String, Object> map = new HashMap<String, Object>();

		String bankId = (String) params.get("bankId");
		String dataDate = (String) params.get("dataDate");
		String rowId = (String) params.get("rowId");
		String colId = (String) params.get("colId");
		String reportId = (String) params.get("reportId");
		String summaryTypeId = (String) params.get("summaryTypeId");
		String type = (String) params.get("type");

		Report report = reportService.getReport(reportId, dataDate);
		ReportDefine reportDefine = report.getReportDefine();
		Row row = reportDefine.getRows().get(rowId);
		Object sqlIdResults = null;
		String formulaContentDesc = null;

		ReportData reportData = reportService.getReportData(reportId, dataDate, bankId);
		Boolean isBaseValueInfo = false;

		Cell cell = reportDefine.getCell(rowId, colId);
		// Null when the cell has no first formula of that type starting with sqlId or equal to
		// baseValue().
		Formula formula = getClickCellFormula(cell, type);

		// Expanding rows take their detail query from the row's single sqlIdl formula rather than
		// from the cell, so a baseValue() cell formula is rejected here.
		if (row.isExpend()) {

			if (null != formula && formula.getContent().contains("baseValue()")) {
				throw new JesMetaDataDefineException("function baseValue() unSupport on expend Rows");
			}

			// Blank when the row has no sqlIdl calc formula or more than one; the popup then gets
			// an empty model.
			String sqllid = getRowSqllId(reportDefine, rowId);
			if (StringUtils.isBlank(sqllid)) {
				return map;
			}

			// Detail config for this column of the row's sql; a column without one yields an empty
			// model.
			String detailSqlIdConfig = beehiveSqlIdColMapper.getDetailSqlIdConfigBySqlIdAndColName(sqllid, colId);
			if (StringUtils.isBlank(detailSqlIdConfig)) {
				return map;
			} else {
				// expandCalc
				Integer rowIndex = Integer.parseInt((String) params.get("rowIndex"));
				// rowIndex from the request must be numeric; the clicked row's values become named
				// parameters, applied to the config text with makeTruthString and also passed to
				// the engine as extendsContext.
				Map<String, String> colParamMap = reportService.makeExpendRowParam4SqlId(reportData, reportDefine,
						rowIndex, params);
				detailSqlIdConfig = StringUtil.makeTruthString(detailSqlIdConfig, colParamMap);
				sqlIdResults = expandCalc(reportDefine, reportId, rowId, colId, dataDate, bankId, summaryTypeId,
						detailSqlIdConfig, colParamMap);
			}

		} else {
			// Non-expanding rows recompute the cell: the result is a SqlIdResults for sqlId
			// formulas or, for baseValue(), the recorded sqlValueBankValMaps value, which
			// makeAuditQueryGridPanles casts to a map array.
			sqlIdResults = calc(reportDefine, reportId, rowId, colId, dataDate, bankId, summaryTypeId, type);

			if (null != formula) {
				formulaContentDesc = formula.getContentDesc();
				// Selects the base-value panel builder; expanding rows leave the flag false, so
				// they always use the sqlId builder.
				if (formula.getContent().contains("baseValue()")) {
					isBaseValueInfo = true;
				}
			}
		}
		// Description text is only read on non-expanding rows, so expanding rows always get
		// computed titles.
		makeAuditQueryGridPanles(params, map, colId, type, reportDefine, row, sqlIdResults, formulaContentDesc,
				reportData, isBaseValueInfo);
		return map;

	}

	/**
	 * Fills the response map from the panels and the title strings produced by one of the two
	 * builders.
	 */
	private void makeAuditQueryGridPanles(Map<String, Object> params, Map<String, Object> map, String colId,
			String type, ReportDefine reportDefine, Row row, Object sqlIdResults, String formulaContentDesc,
			ReportData reportData, Boolean isBaseValueInfo) {
		List<AuditQueryGridPanle> auditQueryGridPanles = new ArrayList<AuditQueryGridPanle>();
		String winFullTitle;
		String winShortTitle;
		String completeSqlIds;
		Map<String, String> titleMsgMap = new HashMap<String, String>();
		// sqlIdResults must match the flag: an array of maps for base values, otherwise
		// SqlIdResults.
		if (isBaseValueInfo) {
			titleMsgMap = getBaseValueTitleMsgAndAuditQueryPanles((Map<String, Object>[]) sqlIdResults, reportDefine,
					colId, row, params, auditQueryGridPanles, type, formulaContentDesc, reportData);

		} else {
			titleMsgMap = getTitleMsgAndAuditQueryPanles((SqlIdResults) sqlIdResults, reportDefine, colId, row, params,
					auditQueryGridPanles, type, formulaContentDesc, reportData);
		}
		winFullTitle = titleMsgMap.get("winFullTitle");
		winShortTitle = titleMsgMap.get("winShortTitle");
		completeSqlIds = titleMsgMap.get("completeSqlIds");
		// Titles over 110 characters switch to the short form, which lists only numbers, when one
		// exists; e.g. total 500 from 300 and 200 gives the short title "500=300+200".
		if (winFullTitle.length() > 110 && StringUtils.isNotBlank(winShortTitle)) {
			map.put("winTitie", winShortTitle);
		} else {
			map.put("winTitie", winFullTitle);
		}
		if (StringUtils.isNotBlank(completeSqlIds)) {
			// Drops the trailing separator the builders append (',' after sql ids, ';' after
			// base-value keys), e.g. "S1:a,S2:b," becomes "S1:a,S2:b"; single-result builds never
			// append, so the value stays empty.
			map.put("completeSqlIds", completeSqlIds.subSequence(0, completeSqlIds.length() - 1));
		} else {
			map.put("completeSqlIds", "");
		}
		map.put("auditQueryGridPanles", auditQueryGridPanles);
		map.put("sqlIdSize", auditQueryGridPanles.size());
	}

	/**
	 * Base-value counterpart of getTitleMsgAndAuditQueryPanles: each map in the result array
	 * becomes one panel whose number is the sum of that map's values, and the titles combine them
	 * into an equation. With a content description, titles come from that template instead, fed
	 * with value/desc for the cell and key.value/key.desc for each panel.
	 */
	private Map<String, String> getBaseValueTitleMsgAndAuditQueryPanles(Map<String, Object>[] sqlIdResults,
			ReportDefine reportDefine, String colId, Row row, Map<String, Object> params,
			List<AuditQueryGridPanle> auditQueryGridPanles, String type, String formulaContentDesc,
			ReportData reportData) {
		String winFullTitle = "";
		String winShortTitle = "";
		String completeSqlIds = "";
		AuditQueryGridPanle auditQueryGridPanle;
		Col col = reportDefine.getCols().get(colId);
		Map<String, String> contentDescPatamMap = new HashMap<String, String>();
		// Template inputs for the cell itself: its raw value, or "0" when missing or blank, and
		// "row.col" as description.
		if (StringUtils.isNotBlank(formulaContentDesc)) {
			CellValue cellValue = reportData.get(row.getRowId(), colId);
			if (null != cellValue && !StringUtils.isBlank(cellValue.getRawValue())) {
				contentDescPatamMap.put("value", cellValue.getRawValue());
			} else {
				contentDescPatamMap.put("value", "0");
			}
			contentDescPatamMap.put("desc", row.getRowName() + "." + col.getColName());
		}

		String bankId = (String) params.get("bankId");
		// Same legal person code as in getExpandedClickCells, so the info list lines up with the
		// one checked there.
		String legalPersonCode = ((Inst) Login.getCachedBank(instMapper).get(bankId)).getLegalPersonCode();
		String dataDate= (String) params.get("dataDate");
		List<Map<String, Object>> bvInfoList = baseValueService.getBaseValueInfoList(reportData.getReportId(),
				row.getRowId(), colId,legalPersonCode, dataDate);

		// More than one entry lists each as a signed term; a single entry, or a null array, makes
		// one panel titled with its own value.
		if (null != sqlIdResults && sqlIdResults.length > 1) {
			if (StringUtils.isBlank(formulaContentDesc)) {
				// Grand total over all entries; the title starts as "Row.Col[total]=" for
				// auditQuery, or ends in ':' for other types.
				BigDecimal total = sumBaseValue(sqlIdResults);
				winFullTitle = row.getRowName() + "." + col.getColName() + "[" + total + "]"
						+ ("auditQuery".equals(type) ? "=" : ":");
				winShortTitle = total + ("auditQuery".equals(type) ? "=" : ":");
			}

			for (int i = 0; i < sqlIdResults.length; i++) {
				BigDecimal sums = BigDecimal.ZERO;
				for (Object value : sqlIdResults[i].values()) {
					// Values are summed through toString, so each must be non-null and parse as a
					// BigDecimal.
					sums = sums.add(new BigDecimal(value.toString()));
				}
				// Key for this entry, reportId:rowId:colId:index:legalPersonCode:dataDate, e.g.
				// R1:r2:c3:1:LP:D for the second entry; the index in the fourth field is what the
				// panel builder and getDetailDateByBaseValueInfo read back.
				String baseValueInfo = reportData.getReportId() + ":" + row.getRowId() + ":" + colId + ":" + i+":"+legalPersonCode+":"+dataDate;
				completeSqlIds = completeSqlIds + baseValueInfo + ";";
				auditQueryGridPanle = getAuditQueryGridPanleByBaseValue(baseValueInfo, params.get("ssId").toString(),
						params, sums, bvInfoList, i);
				if (StringUtils.isBlank(formulaContentDesc)) {
					// Negative sums add a '-' term, others a '+' term; types other than auditQuery
					// use ',' for both.
					if (sums.compareTo(BigDecimal.ZERO) < 0) {
						winFullTitle = winFullTitle + ("auditQuery".equals(type) ? "-" : ",")
								+ auditQueryGridPanle.getSqlShortName();
						winShortTitle = winShortTitle + ("auditQuery".equals(type) ? "-" : ",") + sums;
					} else {
						winFullTitle = winFullTitle + ("auditQuery".equals(type) ? "+" : ",")
								+ auditQueryGridPanle.getSqlShortName();
						winShortTitle = winShortTitle + ("auditQuery".equals(type) ? "+" : ",") + sums;
					}
				} else {
					contentDescPatamMap.put(baseValueInfo + ".value", sums.toPlainString());
					contentDescPatamMap.put(baseValueInfo + ".desc", auditQueryGridPanle.getSqlShortName());
				}
				auditQueryGridPanles.add(auditQueryGridPanle);
			}
			// Removes the separator before the first term: "X[5]=+A" becomes "X[5]=A" and
			// "X[5]:,A" becomes "X[5]:A"; a leading '-' term stays as "=-A".
			winFullTitle = winFullTitle.replace("=+", "=").replace(":,", ":");
			winShortTitle = winShortTitle.replace("=+", "=").replace(":,", ":");
		} else {
			// A single entry always uses index 0 in its key, matching sqlIndex 0 passed below.
			String baseValueInfo = reportData.getReportId() + ":" + row.getRowId() + ":" + colId + ":0"+":"+legalPersonCode+":"+dataDate;
			BigDecimal n = sumBaseValue(sqlIdResults);
			auditQueryGridPanle = getAuditQueryGridPanleByBaseValue(baseValueInfo, params.get("ssId").toString(),
					params, n, bvInfoList, 0);
			if (StringUtils.isBlank(formulaContentDesc)) {
				// Negatives show a leading '-' with the magnitude, e.g. -30 shows 30 inside the
				// brackets.
				if (n.compareTo(BigDecimal.ZERO) < 0) {
					winFullTitle = "-" + auditQueryGridPanle.getSqlShortName() + "[" + n.multiply(new BigDecimal(-1))
							+ "]";
				} else {
					winFullTitle = auditQueryGridPanle.getSqlShortName() + "[" + n + "]";
				}
			} else {
				contentDescPatamMap.put(baseValueInfo + ".value", n.toPlainString());
				contentDescPatamMap.put(baseValueInfo + ".desc", auditQueryGridPanle.getSqlShortName());
			}

			auditQueryGridPanles.add(auditQueryGridPanle);
		}

		// A content description replaces both titles with the template filled from the collected
		// value/desc pairs.
		if (StringUtils.isNotBlank(formulaContentDesc)) {
			winFullTitle = StringUtil.makeTruthString(formulaContentDesc, contentDescPatamMap);
			winShortTitle = StringUtil.makeTruthString(formulaContentDesc, contentDescPatamMap);
		}

		Map<String, String> titleMsgMap = new HashMap<String, String>();
		titleMsgMap.put("winFullTitle", winFullTitle);
		titleMsgMap.put("winShortTitle", winShortTitle);
		titleMsgMap.put("completeSqlIds", completeSqlIds);
		return titleMsgMap;
	}

	/**
	 * Builds one base-value panel. The fourth ':' field of the key selects the bvInfoList entry,
	 * whose SOURCE_TABLE is resolved to a table whose columns become grid fields, columns and
	 * search conditions. With no entry at that index the panel gets a fixed title, fields "[]", no
	 * columns and no conditions, but still the data URL.
	 */
	private AuditQueryGridPanle getAuditQueryGridPanleByBaseValue(String baseValueInfo, String ssId,
			Map<String, Object> params, BigDecimal n, List<Map<String, Object>> bvInfoList, int sqlIndex) {
		AuditQueryGridPanle auditQueryGridPanle = null;
		if (StringUtils.isNotBlank(baseValueInfo)) {
			String[] baseValueInfos = baseValueInfo.split(":");
			Integer index = new Integer(baseValueInfos[3]);
			List<Map<String, Object>> tableColsList = new ArrayList<Map<String, Object>>();
			List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();
			// The data URL carries the key itself as completeSqlId;
			// getDetailDateBySqlCompleteSqlId sees the reportId prefix and routes it to the
			// base-value query.
			String url = "getDetailDateBySqlCompleteSqlId.ajax?f=*.R0103&completeSqlId=" + baseValueInfo
					+ "&sqlIndex=" + sqlIndex;
			// Index past the end of the info list, e.g. index 2 with two entries, takes this
			// fallback.
			if (bvInfoList.size() <= index) {
				auditQueryGridPanle = new AuditQueryGridPanle(ssId, baseValueInfo, "beehive_bv_info无配置信息",
						n + "");
				auditQueryGridPanle.setFields(getStoreFildsByTableCols(tableColsList));
				auditQueryGridPanle.setColumns(getColumnsByTableCols(tableColsList));
				auditQueryGridPanle.setConditions(conditions);
				auditQueryGridPanle.setUrl(url);
				return auditQueryGridPanle;
			}
			Map<String, Object> bvInfo = bvInfoList.get(index);
			String sourceTable = (String) bvInfo.get("SOURCE_TABLE");
			String panTitle = (String) bvInfo.get("BASE_VALUE_NAME") + "[" + n + "]";

			auditQueryGridPanle = new AuditQueryGridPanle(ssId, baseValueInfo, panTitle, n + "");

			String tableName = baseValueService.getTableNameByChineseNameFromDataTableNotNull(sourceTable);
			tableColsList = baseValueService.getTableColsList(tableName);

			auditQueryGridPanle.setUrl(url);
			auditQueryGridPanle.setSqlId(baseValueInfo);
			auditQueryGridPanle.setSqlShortName(panTitle);
			auditQueryGridPanle.setCompleteSqlId(baseValueInfo);
			auditQueryGridPanle.setFields(getStoreFildsByTableCols(tableColsList));
			auditQueryGridPanle.setColumns(getColumnsByTableCols(tableColsList));
			auditQueryGridPanle.setParams(params);
			auditQueryGridPanle.setSqlDetailId("");

			// With SOURCE_DATA_TRACE set to Y for this ssId, the panel gets a user-context key;
			// getDetailDateByBaseValueInfo later stores the detail SQL under the same key built
			// from the same parts.
			String sourceDataTrace = JesConfig.getConfigValue(ssId + ".SOURCE_DATA_TRACE", "N");
			if ("Y".equals(sourceDataTrace)) {
				String key = reportService.getUserContextKey(ssId, "bv", baseValueInfos[0],
						(String) params.get("bankId"), (String) params.get("dataDate"),
						baseValueInfos[1], baseValueInfos[2], sqlIndex);
				auditQueryGridPanle.setUserContextKey(ssId + ".bv." + key);
			}

			for (Map<String, Object> tableCol : tableColsList) {
				String tableColId = (String) tableCol.get("TABLE_COLUMN_ID");
				// Columns whose id starts with DIS_ are left out of conditions, fields and columns
				// alike.
				if (tableColId.startsWith("DIS_")) {
					continue;
				}
				String tableColName = (String) tableCol.get("TABLE_COLUMN_NAME");
				String itemType = "textfield";
				String sqlColCname = StringUtils.isBlank(tableColName) ? sqlColNameHandleAs(tableColId)
						: tableColName;
				String valueType = (String) tableCol.get("VALUE_TYPE");
				if (StringUtil.isBlank(valueType)) {
					valueType = "S";
				}

				// Value type S, also the default when blank, gives an f.t. prefixed code, any
				// other type an n.t. one; e.g. column AMT of type N gives code n.t.AMT.
				String findeType = "S".equals(valueType.toUpperCase()) ? "f.t." : "n.t.";
				conditions.add(new EasyMap().putValue("text", sqlColCname)
						.putValue("code", findeType + sqlColNameHandleAs(tableColId)).putValue("itemType", itemType)
						.putValue("defaultCompare", "=").putValue("itemTypeArguments", ""));
			}
			auditQueryGridPanle.setConditions(conditions);
		}
		return auditQueryGridPanle;
	}

	/**
	 * Grid columns: header text is TABLE_COLUMN_NAME, or the alias-derived id when blank;
	 * dataIndex is always the alias-derived id, so it matches the store fields.
	 */
	private List<Map<String, Object>> getColumnsByTableCols(List<Map<String, Object>> tableColsMap) {
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> tableCol : tableColsMap) {
			String tableColId = (String) tableCol.get("TABLE_COLUMN_ID");
			if (tableColId.startsWith("DIS_")) {
				continue;
			}
			String tableColName = (String) tableCol.get("TABLE_COLUMN_NAME");
			Map<String, Object> column = new HashMap<String, Object>();
			column.put("text", StringUtils.isBlank(tableColName) ? sqlColNameHandleAs(tableColId) : tableColName);
			column.put("dataIndex", sqlColNameHandleAs(tableColId));
			columns.add(column);
		}

		return columns;
	}

	/**
	 * Store field list as a quoted literal, e.g. ids A, DIS_B, C give ['A','C']; deleteCharAt
	 * removes the comma left after the last kept id.
	 */
	private String getStoreFildsByTableCols(List<Map<String, Object>> tableColsMap) {
		if (null != tableColsMap && tableColsMap.size() != 0) {
			StringBuffer storeFilds = new StringBuffer();
			storeFilds.append("[");
			for (Map<String, Object> tableCol : tableColsMap) {
				String tableColId = (String) tableCol.get("TABLE_COLUMN_ID");
				if (tableColId.startsWith("DIS_")) {
					continue;
				}
				storeFilds.append("'").append(sqlColNameHandleAs(tableColId)).append("',");
			}
			storeFilds.deleteCharAt(storeFilds.length() - 1);
			storeFilds.append("]");
			return storeFilds.toString();
		} else {
			return "[]";
		}
	}

	/**
	 * Totals every value of every map in the array, counting null maps and null values as zero; a
	 * null array gives 0.
	 */
	private BigDecimal sumBaseValue(Map<String, Object>[] baseValueResults) {
		BigDecimal sums = BigDecimal.ZERO;
		if (null != baseValueResults) {
			for (int i = 0; i < baseValueResults.length; i++) {
				if (baseValueResults[i] != null)
					for (Object value : baseValueResults[i].values()) {
						sums = sums
								.add(new BigDecimal(value == null ? "0" : StringUtil.convertToStr(value.toString())));
					}
			}

		}

		return sums;
	}

	/**
	 * Builds panels and titles from recorded sqlId results: one panel per SqlIdResult, its number
	 * the sum of that result's values, its completeSqlId the sql id joined with its parameters by
	 * ':'. For auditQuery the full title reads like "Row.Col[15]=A(p)[10]+B[5]", with ','
	 * separators for other types.
	 */
	private Map<String, String> getTitleMsgAndAuditQueryPanles(SqlIdResults sqlIdResults, ReportDefine reportDefine,
			String colId, Row row, Map<String, Object> params, List<AuditQueryGridPanle> auditQueryGridPanles,
			String type, String formulaContentDesc, ReportData reportData) {
		String winFullTitle = "";
		String winShortTitle = "";
		String completeSqlIds = "";
		AuditQueryGridPanle auditQueryGridPanle;
		// Outer value map of all results, used only for the grand total in the title.
		Map<String, Object> outerResult = sqlIdResults.getValue();
		List<SqlIdResult> sqlIdResultList = sqlIdResults.getSqlIdResultList();
		Col col = reportDefine.getCols().get(colId);
		Map<String, String> contentDescPatamMap = new HashMap<String, String>();
		if (StringUtils.isNotBlank(formulaContentDesc)) {
			CellValue cellValue = reportData.get(row.getRowId(), colId);
			if (null != cellValue && !StringUtils.isBlank(cellValue.getRawValue())) {
				contentDescPatamMap.put("value", cellValue.getRawValue());
			} else {
				contentDescPatamMap.put("value", "0");
			}
			contentDescPatamMap.put("desc", row.getRowName() + "." + col.getColName());
		}
		String ssId = params.get("ssId").toString();
		String sourceDataTrace = JesConfig.getConfigValue(ssId + ".SOURCE_DATA_TRACE", "N");
		// AUDIT_QUERY_SHOW_TITLE defaults to Y; when not Y, the multi-result title is just
		// "Row.Col" and no per-result terms are appended.
		String auditQueryShowTitle = JesConfig.getConfigValue(ssId + ".AUDIT_QUERY_SHOW_TITLE", "Y");

		// The total comes from the outer value map, not from adding the per-result sums.
		if (sqlIdResultList.size() > 1) {
			if (StringUtils.isBlank(formulaContentDesc)) {
				BigDecimal total = sumSqlIdResultValue(outerResult);
				if (StringUtil.isY(auditQueryShowTitle)) {
					winFullTitle = row.getRowName() + "." + col.getColName() + "[" + total.toPlainString() + "]"
							+ ("auditQuery".equals(type) ? "=" : ":");
					winShortTitle = total.toPlainString() + ("auditQuery".equals(type) ? "=" : ":");
				} else {
					winFullTitle = row.getRowName() + "." + col.getColName();
				}
			}

			for (int i = 0; i < sqlIdResultList.size(); i++) {
				SqlIdResult sqlIdResult = sqlIdResultList.get(i);
				String sqlId = sqlIdResult.getSqlId();
				String completeSqlId = "";
				Map<String, Object> sqlIdResultValue = sqlIdResult.getValues();
				BigDecimal n = sumSqlIdResultValue(sqlIdResultValue);
				// Parameters joined by ':', e.g. sql id S1 with params 'A' and 2 gives
				// completeSqlId S1:'A':2, also appended to completeSqlIds followed by ','.
				String paramString = StringUtils.join(sqlIdResult.getParams(), ":");
				completeSqlId = sqlId + ":" + paramString;
				completeSqlIds = completeSqlIds + completeSqlId + ",";
				auditQueryGridPanle = getAuditQueryGridPanleByCompleteSqlId(completeSqlId, ssId, params, n, i);
				// The trace key uses the loop index, which equals the sqlIndex in this panel's
				// URL, so the detail query computes the same key.
				if ("Y".equals(sourceDataTrace)) {
					String key = reportService.getUserContextKey(ssId, "sqlId",
							(String) params.get("reportId"), (String) params.get("bankId"),
							(String) params.get("dataDate"), row.getRowId(), colId, i);
					auditQueryGridPanle.setUserContextKey(ssId + ".sqlId." + key);
				}
				// Per-result pairs go to the template map whenever terms are not appended, keyed
				// by sql id, so two results with the same id share one pair.
				if (StringUtils.isBlank(formulaContentDesc) && StringUtil.isY(auditQueryShowTitle)) {
					if (n.compareTo(BigDecimal.ZERO) < 0) {
						winFullTitle = winFullTitle + ("auditQuery".equals(type) ? "-" : ",")
								+ auditQueryGridPanle.getSqlShortName()
								+ (StringUtils.isBlank(paramString) ? "" : "(" + paramString + ")") + "["
								+ n.multiply(new BigDecimal(-1)) + "]";
						winShortTitle = winShortTitle + ("auditQuery".equals(type) ? "-" : ",") + n;
					} else {
						winFullTitle = winFullTitle + ("auditQuery".equals(type) ? "+" : ",")
								+ auditQueryGridPanle.getSqlShortName()
								+ (StringUtils.isBlank(paramString) ? "" : "(" + paramString + ")") + "[" + n + "]";
						winShortTitle = winShortTitle + ("auditQuery".equals(type) ? "+" : ",") + n;
					}
				} else {
					contentDescPatamMap.put(sqlId + ".value", n.toPlainString());
					contentDescPatamMap.put(sqlId + ".desc", auditQueryGridPanle.getSqlShortName());
				}

				auditQueryGridPanles.add(auditQueryGridPanle);
			}
			winFullTitle = winFullTitle.replace("=+", "=").replace(":,", ":");
			winShortTitle = winShortTitle.replace("=+", "=").replace(":,", ":");
		} else {
			// A single result is read at position 0; completeSqlIds stays empty in this branch.
			SqlIdResult sqlIdResult = sqlIdResults.get(0);
			String sqlId = sqlIdResult.getSqlId();
			Map<String, Object> sqlIdResultValue = sqlIdResult.getValues();
			BigDecimal n = sumSqlIdResultValue(sqlIdResultValue);
			String paramString = StringUtils.join(sqlIdResult.getParams(), ":");

			String completeSqlId = sqlId + ":" + paramString;
			auditQueryGridPanle = getAuditQueryGridPanleByCompleteSqlId(completeSqlId, params.get("ssId").toString(),
					params, n, 0);
			if ("Y".equals(sourceDataTrace)) {
				String key = reportService.getUserContextKey(ssId, "sqlId",
						(String) params.get("reportId"), (String) params.get("bankId"),
						(String) params.get("dataDate"), row.getRowId(), colId, 0);
				auditQueryGridPanle.setUserContextKey(ssId + ".sqlId." + key);
			}
			if (StringUtils.isBlank(formulaContentDesc)) {
				if (n.compareTo(BigDecimal.ZERO) < 0) {
					// Quotes are stripped only from the displayed parameter text here, e.g. params
					// 'A':2 show as (A:2).
					winFullTitle = "-" + auditQueryGridPanle.getSqlShortName()
							+ (StringUtils.isBlank(paramString.replaceAll("'", ""))
									? "" : "(" + paramString.replaceAll("'", "") + ")")
							+ "[" + n.multiply(new BigDecimal(-1)).toPlainString() + "]";
				} else {
					winFullTitle = auditQueryGridPanle.getSqlShortName()
							+ (StringUtils.isBlank(paramString.replaceAll("'", ""))
									? "" : "(" + paramString.replaceAll("'", "") + ")")
							+ "[" + n.toPlainString() + "]";
				}
			} else {
				contentDescPatamMap.put(sqlId + ".value", n.toPlainString());
				contentDescPatamMap.put(sqlId + ".desc", auditQueryGridPanle.getSqlShortName());
			}
			auditQueryGridPanles.add(auditQueryGridPanle);
		}

		// A content description replaces both titles with the filled template, as in the
		// base-value builder.
		if (StringUtils.isNotBlank(formulaContentDesc)) {
			winFullTitle = StringUtil.makeTruthString(formulaContentDesc, contentDescPatamMap);
			winShortTitle = StringUtil.makeTruthString(formulaContentDesc, contentDescPatamMap);
		}

		Map<String, String> titleMsgMap = new HashMap<String, String>();
		titleMsgMap.put("winFullTitle", winFullTitle);
		titleMsgMap.put("winShortTitle", winShortTitle);
		titleMsgMap.put("completeSqlIds", completeSqlIds);
		return titleMsgMap;
	}

	/**
	 * Returns the sql id of the row's only sqlIdl calc formula; null when there is none, or as
	 * soon as a second one is found, so rows with two sqlIdl formulas are treated as having none.
	 */
	private String getRowSqllId(ReportDefine reportDefine, String rowId) {
		String sqllId = null;
		Map<FormulaKey, Formula> reportsFormulas = reportDefine
				.getFormulasByType(ReportGlobalConfig.REPORT_FORMULA_TYPE_CALC_REPORTS);
		if (reportsFormulas != null) {
			for (FormulaKey key : reportsFormulas.keySet()) {
				if (!rowId.equals(key.getRowId())) {
					continue;
				}
				Formula formula = reportsFormulas.get(key);
				if (formula.getContent().trim().startsWith("sqlIdl")) {
					if (null == sqllId) {
						sqllId = AuditQueryService.getSqlIdByFomalSqlIdl(formula.getContent().trim());
					} else {
						return null;
					}
				}
			}
		}
		return sqllId;
	}

	/**
	 * Regular result panel: the title carries the parameters and the absolute value.
	 */
	private AuditQueryGridPanle getAuditQueryGridPanleByCompleteSqlId(String completeSqlId, String ssId,
			Map<String, Object> params, BigDecimal sqlResult, int sqlIndex) {
		return getAuditQueryGridPanleByCompleteSqlId(completeSqlId, ssId, params, sqlResult, false, sqlIndex);
	}

	/**
	 * Looks up the sql definition by the part before the first ':' and throws a meta-data
	 * exception when it is undefined. The sql id's columns drive fields, grid columns and search
	 * conditions; detail panels use the plain short name as title and a JSON of rebuilt parameters
	 * as completeSqlId.
	 */
	private AuditQueryGridPanle getAuditQueryGridPanleByCompleteSqlId(String completeSqlId, String ssId,
			Map<String, Object> params, BigDecimal sqlResult, Boolean isSqlDetailId, int sqlIndex) {
		AuditQueryGridPanle auditQueryGridPanle = null;
		if (StringUtils.isNotBlank(completeSqlId)) {
			String sqlId = completeSqlId.split(":")[0];
			BeehiveSqlId beehiveSqlId = beehiveSqlIdMapper.selectByPrimaryKey(sqlId);
			if (beehiveSqlId == null) {
				throw new JesMetaDataDefineException("sqlId:[" + sqlId + "]未定义");
			}
			String panTitle = "";
			if (isSqlDetailId) {
				panTitle = beehiveSqlId.getSqlShortName();
			} else {
				// Everything after "id:" is shown in parentheses when not blank, e.g. S1:'A':2
				// gives the short name, then ('A':2), then the magnitude in 【】; ids built by the
				// title builders always include that ':'.
				String parastr = StringUtil.isBlank(completeSqlId.substring(sqlId.length() + 1)) ? ""
						: "(" + completeSqlId.substring(sqlId.length() + 1) + ")";

				panTitle = beehiveSqlId.getSqlShortName() + parastr + "【"
						+ (sqlResult.compareTo(BigDecimal.ZERO) < 0
								? sqlResult.multiply(new BigDecimal(-1)).toPlainString() : sqlResult.toPlainString())
						+ "】";
			}
			auditQueryGridPanle = new AuditQueryGridPanle(ssId, completeSqlId, panTitle, sqlResult + "");
			List<BeehiveSqlIdCol> sqlCloms = beehiveSqlIdColMapper.selectBySqlId(sqlId);
			String url = "getDetailDateBySqlCompleteSqlId.ajax?f=*.R0103&completeSqlId=" + completeSqlId + "&sqlIndex="
					+ sqlIndex;
			auditQueryGridPanle.setUrl(url);
			auditQueryGridPanle.setSqlId(sqlId);
			auditQueryGridPanle.setSqlShortName(beehiveSqlId.getSqlShortName());
			if (isSqlDetailId) {
				Map<String, String> detaiParam = makeSqlDetailIdParams(sqlId, params, "");
				auditQueryGridPanle.setCompleteSqlId(StringUtil.jsonFromObject(detaiParam));
			} else {
				auditQueryGridPanle.setCompleteSqlId(completeSqlId);
			}

			auditQueryGridPanle.setFields(getStoreFildsBySqlCloms(sqlCloms));
			auditQueryGridPanle.setColumns(getColumnsBySqlCloms(sqlCloms));
			auditQueryGridPanle.setParams(params);
			// Definition's own detail id, which getSqlDetailIdWindowModel passes on to open the
			// next level.
			auditQueryGridPanle.setSqlDetailId(beehiveSqlId.getSqlDetailId());

			List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();
			for (BeehiveSqlIdCol sqlIdCol : sqlCloms) {
				String itemType = "textfield";
				// Columns with dictionary info become combo boxes with that info as item
				// arguments; an operator mark replaces the default '=' comparison.
				if (StringUtils.isNotBlank(sqlIdCol.getSqlDictInfo())) {
					itemType = "combo";
				}
				String sqlColCname = StringUtils.isBlank(sqlIdCol.getSqlColCname())
						? sqlColNameHandleAs(sqlIdCol.getSqlColName()) : sqlIdCol.getSqlColCname();
				// sqlColType must be non-null; S gives an f.t. code, anything else n.t.
				String findeType = "S".equals(sqlIdCol.getSqlColType().toUpperCase()) ? "f.t." : "n.t.";
				conditions.add(new EasyMap().putValue("text", sqlColCname)
						.putValue("code", findeType + sqlColNameHandleAs(sqlIdCol.getSqlColName()))
						.putValue("itemType", itemType)
						.putValue("defaultCompare",
								StringUtil.isBlank(sqlIdCol.getSqlOptMark()) ? "=" : sqlIdCol.getSqlOptMark())
						.putValue("itemTypeArguments",
								StringUtil.isBlank(sqlIdCol.getSqlDictInfo()) ? "" : sqlIdCol.getSqlDictInfo()));
			}
			auditQueryGridPanle.setConditions(conditions);
		}
		return auditQueryGridPanle;

	}

	/**
	 * Sums all values after StringUtil.convertToStr; a value that fails to parse is rethrown with
	 * its key and the whole map as JSON.
	 */
	private BigDecimal sumSqlIdResultValue(Map<String, Object> sqlIdResultValue) {
		BigDecimal sums = BigDecimal.ZERO;
		if (null != sqlIdResultValue) {
			for (String key : sqlIdResultValue.keySet()) {
				try {
					sums = sums.add(new BigDecimal(StringUtil.convertToStr(sqlIdResultValue.get(key))));
				} catch (RuntimeException e) {
					throw new RuntimeException("key :" + key + ",sqlIdResultValue.get(key):"
							+ sqlIdResultValue.get(key) + ",sqlIdResultValue :"
							+ StringUtil.jsonFromObject(sqlIdResultValue), e);
				}
			}
		}
		return sums;
	}

	/**
	 * Same shape as getColumnsByTableCols, built from sql column definitions; no columns are
	 * skipped here.
	 */
	private List<Map<String, Object>> getColumnsBySqlCloms(List<BeehiveSqlIdCol> sqlCloms) {
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
		for (BeehiveSqlIdCol sqlIdCol : sqlCloms) {
			Map<String, Object> column = new HashMap<String, Object>();
			column.put("text",
					StringUtils.isBlank(sqlIdCol.getSqlColCname()) ? sqlColNameHandleAs(sqlIdCol.getSqlColName())
							: sqlIdCol.getSqlColCname());
			column.put("dataIndex", sqlColNameHandleAs(sqlIdCol.getSqlColName()));
			columns.add(column);
		}
		return columns;
	}

	/**
	 * Quoted field list from the sql columns, e.g. "SUM(X) as T" and B give ['T','B'].
	 */
	private String getStoreFildsBySqlCloms(List<BeehiveSqlIdCol> sqlCloms) {
		if (null != sqlCloms && sqlCloms.size() != 0) {
			StringBuffer storeFilds = new StringBuffer();
			storeFilds.append("[");
			for (BeehiveSqlIdCol sqlIdCol : sqlCloms) {
				storeFilds.append("'").append(sqlColNameHandleAs(sqlIdCol.getSqlColName())).append("',");
			}
			storeFilds.deleteCharAt(storeFilds.length() - 1);
			storeFilds.append("]");
			return storeFilds.toString();
		} else {
			return "[]";
		}
	}

	/**
	 * Evaluates the clicked cell's formula with recording on, so the engine keeps what each sqlId
	 * or baseValue call fetched, and returns that record: SqlIdResults, or the base-value maps for
	 * baseValue(). Null when the cell has no eligible formula, has no cell, or the engine returns
	 * null.
	 */
	private Object calc(ReportDefine reportDefine, String reportId, String rowId, String colId, String dataDate,
			String bankId, String summaryTypeId, String type) {

		Cell cell = reportDefine.getCell(rowId, colId);
		Formula formula = getClickCellFormula(cell, type);
		if (null != formula) {
			CalcContext context = Engine.getContextInstance(new TaskContext(), reportId, dataDate, bankId);
			String banks = getBanks(cell, bankId, summaryTypeId);
			// bankIds holds either a quoted bank id or a sub-select of banks, as built by
			// getBanks.
			if (null != banks) {
				context.putValue(Constant.CALC_CONTEXT_ATTR.bankIds.name(), banks);
				// The context is prepared before Engine.calc and read back after it.
				context.setRecord(true);
				if (null != Engine.calc(formula)) {
					if (formula.getContent().contains("baseValue()")) {
						return context.get(Constant.CALC_CONTEXT_ATTR.sqlValueBankValMaps.name());
					}
					return (SqlIdResults) context.get(Constant.CALC_CONTEXT_ATTR.sqlId.name());
				}
			}
		}
		return null;

	}

	/**
	 * Only the first formula of the chosen kind counts, and only if its trimmed content starts
	 * with sqlId (any variant, sqlIdv included) or is exactly baseValue(); otherwise null.
	 */
	private Formula getClickCellFormula(Cell cell, String type) {
		if (null != cell) {
			List<Formula> formulaList = cell
					.getFormulaByType("auditQuery".equals(type) ? ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT
							: ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_TRACE);
			if (!CollectionUtils.isEmpty(formulaList)) {
				Formula formula = formulaList.iterator().next();
				String content = formula.getContent();
				String sqlId = "sqlId";
				if (null != content && (content.trim().startsWith(sqlId) || content.equals("baseValue()"))) {
					return formula;
				}
			}
		}
		return null;

	}

	/**
	 * Wraps the resolved detail config in a temporary init formula and evaluates it like calc,
	 * also exposing the row's parameters as extendsContext; the engine's return value is not
	 * checked, the recorded sqlId value is returned either way.
	 */
	private SqlIdResults expandCalc(ReportDefine reportDefine, String reportId, String rowId, String colId,
			String dataDate, String bankId, String summaryTypeId, String formulaContent,
			Map<String, String> colParamMap) {
		Formula formula = new Formula();
		formula.setType("init");
		formula.setContent(formulaContent);

		Cell cell = reportDefine.getCell(rowId, colId);
		CalcContext context = Engine.getContextInstance(new TaskContext(), reportId, dataDate, bankId);
		String banks = getBanks(cell, bankId, summaryTypeId);
		if (null != banks) {
			context.putValue(Constant.CALC_CONTEXT_ATTR.bankIds.name(), banks);
			context.putValue("extendsContext", colParamMap);
			context.setRecord(true);
			Engine.calc(formula);
			return (SqlIdResults) context.get(Constant.CALC_CONTEXT_ATTR.sqlId.name());
		}
		return null;

	}

	/**
	 * Bank filter text for SQL: without a sum formula on the cell, the quoted bank id, e.g. 001
	 * gives '001'; with one, a sub-select of child institutions from jes_inst_down, or from
	 * jes_inst_summary for the given summary type. A null cell gives null.
	 */
	private String getBanks(Cell cell, String bankId, String summaryTypeId) {
		if (null != cell) {
			String safeBankId = escapeSqlLiteral(bankId);
			List<Formula> formulaList = cell.getFormulaByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
			if (CollectionUtils.isEmpty(formulaList)) {
				return "'" + safeBankId + "'";
			} else {
				if (StringUtil.isBlank(summaryTypeId)) {
					return "select C_INST_ID from jes_inst_down where P_INST_ID='" + safeBankId + "'";
				} else {// 使用jes_inst_summary 获取本级机构或下级机构
					return "select INST_ID from jes_inst_summary where SUMMARY_TYPE_ID='"
							+ escapeSqlLiteral(summaryTypeId) + "' and P_INST_ID='" + safeBankId + "'";
				}
			}
		}
		return null;

	}

	// doubles single quotes so a value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Entry for the panel data URL: with no reportId the result is empty; a completeSqlId that
	 * begins with reportId and has at least three ':' parts is a base-value key, anything else a
	 * sql id with parameters.
	 */
	public Map<String, Object> getDetailDateBySqlCompleteSqlId(Map<String, String> params) {
		String completeSqlId = params.get("completeSqlId");
		String reportId = params.get("reportId");
		if (reportId == null) {
			return new HashMap<String, Object>();
		}
		// E.g. reportId R1 with R1:r2:c3:0:LP:D goes to the base-value query, while S1:'A' goes to
		// the sql path.
		if (completeSqlId.startsWith(reportId + ":") && completeSqlId.split(":").length >= 3) {
			return getDetailDateByBaseValueInfo(completeSqlId, params); // 处理baseValue穿透
		}
		return getDetailDateBySqlCompleteSqlId(params, false);

	}

	/**
	 * Gets detail and total SQL for the base-value key from BaseValueService, applies the same
	 * parameter binding as the sql path, then pages with start and limit from the request, both of
	 * which must be numeric.
	 */
	private Map<String, Object> getDetailDateByBaseValueInfo(String baseValueInfo, Map<String, String> params) {
		Map<String, Object> map = new HashMap<String, Object>();
		String bankId = params.get("bankId");
		String dataDate = params.get("dataDate");
		String rowId = params.get("rowId");
		String colId = params.get("colId");
		String reportId = params.get("reportId");
		String ssId = params.get("ssId");
		String summaryTypeId = params.get("summaryTypeId");

		Map<String, Object> bvInfo = baseValueService.getBaseValueInfoByStr(baseValueInfo);
		Map<String, String> basePageSqlMap = baseValueService.getBasePageSqlByBaseValueInfo(bvInfo);
		String detailSql = basePageSqlMap.get("detailSql");
		String totalSql = basePageSqlMap.get("totalSql");
		detailSql = getRealInitSqlByParams(detailSql, reportId, rowId, colId, dataDate, bankId, summaryTypeId, params);
		totalSql = getRealInitSqlByParams(totalSql, reportId, rowId, colId, dataDate, bankId, summaryTypeId, params);

		map = JdbcUtil.getPagingConditonResult(Integer.parseInt(params.get("start")),
				Integer.parseInt(params.get("limit")), params, detailSql, totalSql);

		String sourceDataTrace = JesConfig.getConfigValue(ssId + ".SOURCE_DATA_TRACE", "N");
		if ("Y".equals(sourceDataTrace)) {
			// The fourth key field is the index; in both panel builders it equals the sqlIndex
			// used for the panel's trace key, so both sides build the same key.
			String[] baseValueInfos = baseValueInfo.split(":");
			Integer index = new Integer(baseValueInfos[3]);

			String userContextKey = reportService.getUserContextKey(ssId, "bv", reportId,
					params.get("bankId"), params.get("dataDate"), baseValueInfos[1],
					baseValueInfos[2], index);
			LoginManager.getLogin().setUserContext(ssId, "bv", userContextKey, detailSql);
		}
		return map;
	}

	/**
	 * Builds paged detail SQL for one sql id. Detail mode takes the id from sqlDetailId and
	 * unquotes the parent sql's string parameters; otherwise the id and positional parameters come
	 * from completeSqlId, each part stored in params under its position, e.g. S1:'A':2 puts "1" ->
	 * 'A' and "2" -> 2 so ${1} and ${2} can be bound.
	 */
	public Map<String, Object> getDetailDateBySqlCompleteSqlId(Map<String, String> params, Boolean isDetailSql) {
		String sqlId = "";
		String bankId = params.get("bankId");
		String dataDate = params.get("dataDate");
		String rowId = params.get("rowId");
		String colId = params.get("colId");
		String ssId = params.get("ssId");
		String reportId = params.get("reportId");
		// sqlIndex must be present and numeric; it only feeds the trace key.
		int index = new Integer(params.get("sqlIndex"));
		String summaryTypeId = params.get("summaryTypeId");

		if (isDetailSql) {
			String superSqlId = params.get("superSqlId");
			sqlId = params.get("sqlDetailId");
			// Parent parameters are unquoted inside params itself before binding.
			makeSqlDetailIdParams(superSqlId, params);
		} else {
			String completeSqlId = params.get("completeSqlId");
			String[] completeParas = completeSqlId.split(":");
			sqlId = completeParas[0];
			if (completeParas.length > 1) {
				for (int i = 1; i < completeParas.length; i++) {
					params.put(String.valueOf(i), completeParas[i]);
				}
			}
		}

		BeehiveSqlId beehiveSqlId = beehiveSqlIdMapper.selectByPrimaryKey(sqlId);
		String detailSql = "";
		// sqlserver 在子查询里面需要加 top 100 percent
		if (JdbcSupportDAO.getDbType().equals(DBType.sqlserver)) {
			detailSql = "select * from ( SELECT top 100 percent " + beehiveSqlId.getSqlSelectDetail().replaceAll(":", ",")
					+ " FROM " + beehiveSqlId.getSqlBodyStr() + ") t where (1=1 ${condition}) ";
		} else {
			// The stored select list separates columns with ':', turned into commas here; the
			// query is wrapped as t so the ${condition} placeholder filters on output column
			// names.
			detailSql = "select * from ( SELECT " + beehiveSqlId.getSqlSelectDetail().replaceAll(":", ",") + " FROM "
					+ beehiveSqlId.getSqlBodyStr() + ") t where (1=1 ${condition}) ";
		}

		String sqlBody = beehiveSqlId.getSqlBodyStr().replace('\n', ' ').replace('\r', ' ');
		// 替换语句中的 (\n| )(O|o)(R|r)(D|d)(E|e)(R|r)(\n|\r| )(B|b)(Y|y)( |\n) 为" ORDER BY "
		sqlBody = sqlBody.replaceAll("\\s[oO][rR][dD][eE][rR]\\s+[bB][yY]\\s", " ORDER BY ");
		// The clause is found in the upper-cased copy and cut from the original at the same
		// offset, dropping everything from the first ORDER BY on, e.g. "from t order by a" becomes
		// "from t".
		String upperCaseSqlBody = sqlBody.toUpperCase();
		// 查询语句中不可以有ORDER BY 子句
		if (upperCaseSqlBody.indexOf(" ORDER BY ") != -1) {
			sqlBody = sqlBody.substring(0, upperCaseSqlBody.indexOf(" ORDER BY "));
		}
		// The count query uses the trimmed body, while the detail query keeps the original body
		// with its ordering.
		String totalSql = "select count(*) from ( SELECT "
				+ beehiveSqlId.getSqlSelectDetail().replaceAll(":", ",") + " FROM "
				+ sqlBody + ") t where (1=1 ${condition})";
		// Binding runs after both texts are complete, so placeholders inside the stored body are
		// bound too.
		detailSql = getRealInitSqlByParams(detailSql, reportId, rowId, colId, dataDate, bankId, summaryTypeId, params);
		totalSql = getRealInitSqlByParams(totalSql, reportId, rowId, colId, dataDate, bankId, summaryTypeId, params);

		Map<String, Object> map = JdbcUtil.getPagingConditonResult(Integer.parseInt(params.get("start")),
				Integer.parseInt(params.get("limit")), params, detailSql, totalSql);
		String sourceDataTrace = JesConfig.getConfigValue(ssId + ".SOURCE_DATA_TRACE", "N");
		if ("Y".equals(sourceDataTrace)) {
			String userContextKey = reportService.getUserContextKey(ssId, "sqlId", reportId,
					params.get("bankId"), params.get("dataDate"), rowId, colId, index);
			// The trace text is the inner query: it skips the 15-character "select * from ("
			// prefix and stops at the wrapper's closing filter.
			LoginManager.getLogin().setUserContext(ssId, "sqlId", userContextKey,
					detailSql.substring(15, detailSql.lastIndexOf(") t where (1=1 ")));
		}
		return map;
	}

	/**
	 * Turns stored SQL text into a bindable statement: $banks becomes the bank filter from
	 * getBanks for the cell, every request key becomes a #{name} placeholder, $date and $bank
	 * become #{dataDate} and #{bankId}, and Function.replaceSql applies the engine's own
	 * replacements last.
	 */
	public String getRealInitSqlByParams(String sql, String reportId, String rowId, String colId, String dataDate,
			String bankId, String summaryTypeId, Map<String, String> params) {
		if (sql.contains("$banks")) {
			Report report = reportService.getReport(reportId, dataDate);
			ReportDefine reportDefine = report.getReportDefine();
			Cell cell = reportDefine.getCell(rowId, colId);
			String banks = getBanks(cell, bankId, summaryTypeId);
			sql = StringUtil.replace(sql, "$banks", banks);
		}
		// the request's values are bound: '${name}' and ${name} become #{name} (see JdbcUtil)
		for (String name : params.keySet()) {
			sql = StringUtil.replace(StringUtil.replace(sql, "'${" + name + "}'", "#{" + name + "}"), "${" + name + "}",
					"#{" + name + "}");
		}
		// $banks is handled before this step, since replacing $bank first would turn "$banks" into
		// "#{bankId}s".
		sql = StringUtil.replace(StringUtil.replace(sql, "$date", "#{dataDate}"), "$bank", "#{bankId}");

		CalcContext context = Engine.getContextInstance(new TaskContext(), reportId, dataDate, bankId);
		sql = Function.replaceSql(sql, context);
		return sql;
	}

	/**
	 * Output column name of a select item: quotes become underscores, then the text after the last
	 * " AS " or " as " is taken, e.g. "SUM(X) as TOTAL" gives TOTAL; anything else is returned
	 * unchanged.
	 */
	private String sqlColNameHandleAs(String sqlColName) {
		// select 'BALCNY' as BALCNY
		sqlColName = sqlColName.replace('\'', '_');
		if (sqlColName.indexOf(" AS ") != -1) {
			String[] splitCol = sqlColName.split(" AS ");
			return splitCol[splitCol.length - 1].trim();
		}
		if (sqlColName.indexOf(" as ") != -1) {
			String[] splitCol = sqlColName.split(" as ");
			return splitCol[splitCol.length - 1].trim();
		} else {
			return sqlColName;
		}
	}

	/**
	 * Model for the detail-sql window: builds a detail-mode panel for sqlDetailId, where the
	 * appended ':' gives an empty parameter part, and copies its parts plus the request's context
	 * values; the returned sqlDetailId is the next level from that definition.
	 */
	public Map<String, Object> getSqlDetailIdWindowModel(Map<String, Object> params) {
		Map<String, Object> model = new HashMap<String, Object>();
		AuditQueryGridPanle auditQueryGridPanle = getAuditQueryGridPanleByCompleteSqlId(
				(String) params.get("sqlDetailId") + ":", (String) params.get("ssId"), params,
				BigDecimal.ZERO, true, 0);
		model.put("title", auditQueryGridPanle.getTitle());
		model.put("fields", auditQueryGridPanle.getFields());
		model.put("sqlId", auditQueryGridPanle.getSqlId());
		model.put("ssId", auditQueryGridPanle.getSsId());
		model.put("params", params);
		model.put("bankId", params.get("bankId"));
		model.put("reportId", params.get("reportId"));
		model.put("dataDate", params.get("dataDate"));
		model.put("rowId", params.get("rowId"));
		model.put("colId", params.get("colId"));
		model.put("summaryTypeId", params.get("summaryTypeId"));
		model.put("rowIndex", params.get("rowIndex"));
		model.put("sqlDetailId", auditQueryGridPanle.getSqlDetailId());

		model.put("conditions", auditQueryGridPanle.getConditions());
		model.put("completeSqlId", auditQueryGridPanle.getCompleteSqlId());
		model.put("columns", auditQueryGridPanle.getColumns());
		return model;
	}

	/**
	 * Removes surrounding single quotes in place from string-typed parameters of the parent sql,
	 * e.g. 'A01' becomes A01; other types and unquoted values are left unchanged.
	 */
	private void makeSqlDetailIdParams(String superSqlId, Map<String, String> params) {
		List<BeehiveSqlIdCol> sqlCloms = beehiveSqlIdColMapper.selectBySqlId(superSqlId);
		for (BeehiveSqlIdCol sqlClom : sqlCloms) {
			String mapKey = sqlClom.getSqlColName();
			if ("S".equals(sqlClom.getSqlColType()) && StringUtils.isNotBlank(mapKey) && params.containsKey(mapKey)
					&& params.get(mapKey).matches("'.*'")) {
				params.put(mapKey, params.get(mapKey).substring(1, params.get(mapKey).length() - 1));
			}
		}
	}

	/**
	 * Builds the parameter map a detail panel carries as JSON: string columns of the parent sql
	 * present in params without any quote are wrapped in quotes; every other column is copied as
	 * is, null when absent. sqlId holds the parent id when given.
	 */
	private Map<String, String> makeSqlDetailIdParams(String superSqlId, Map<String, Object> params,
			String detailSqlId) {
		Map<String, String> detailParam = new HashMap<String, String>();
		if (StringUtil.isNotBlank(superSqlId)) {
			detailParam.put("sqlId", superSqlId);
		}
		List<BeehiveSqlIdCol> sqlCloms = beehiveSqlIdColMapper.selectBySqlId(superSqlId);
		for (BeehiveSqlIdCol sqlClom : sqlCloms) {
			String mapKey = sqlClom.getSqlColName();
			if ("S".equals(sqlClom.getSqlColType()) && StringUtils.isNotBlank(mapKey) && params.containsKey(mapKey)
					&& !params.get(mapKey).toString().contains("'")) {
				detailParam.put(mapKey, "'" + params.get(mapKey) + "'");
			} else {
				detailParam.put(mapKey, (String) params.get(mapKey));
			}
		}
		return detailParam;
	}

	/**
	 * Reads the text between the first and last double quote and keeps what precedes the first
	 * ':', e.g. sqlIdl("Q7:x:y") and sqlIdl("Q7") both give Q7; the content needs a quoted
	 * argument.
	 */
	private static String getSqlIdByFomalSqlIdl(String sqlIdlContext) {
		String sqlId = "";
		String formulaContextValue = sqlIdlContext.substring(sqlIdlContext.indexOf("\"") + 1,
				sqlIdlContext.lastIndexOf("\""));
		if (formulaContextValue.indexOf(":") != -1) {
			sqlId = formulaContextValue.substring(0, formulaContextValue.indexOf(":"));
		} else {
			sqlId = formulaContextValue;
		}
		return sqlId;
	}

	public static void main(String[] args) {
		System.out.println(new BigDecimal("1.a"));
	}

}
