/*
 * Builds the detail-data SQL behind one report cell, for the current period and the one before it.
 * getTruthSql first picks a SQL template and its parameter map from the form of completeSqlId. The
 * template comes from the base-value service, or from getSqlDetailSql, which reads the stored
 * select list and body and adds an ORDER BY on the key columns. Named parameters are filled in
 * next, plus expanded-row values when the row expands. replaceSqlWithPublicArgs then adds the bank
 * set from getBanks, calls the function placeholders and sets the period start date, once for each
 * period.
 */
package jes.ioc.s.beehive;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.Function;
import jes.ioc.dao.beehive.BeehiveSqlIdColMapper;
import jes.ioc.entity.beehive.BeehiveSqlIdCol;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.TwoValues;
import jes.tools.frequence.Frequence;
import jes.utils.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 构造单元格对应的明细数据的SQL
 */

@Service
public class BuildSqlDetailSqlService {
	private static final Logger logger = LoggerFactory.getLogger(BuildSqlDetailSqlService.class);

	/**报表定义服务**/
	@Autowired
	private ReportService reportService;
	
	@Autowired
	private BeehiveSqlIdColMapper beehiveSqlIdColMapper;
	
	@Autowired
	private BaseValueService baseValueService; 
	
	/**
	 *获得指定报表、结构、汇总层级，指标的数据明细SQL（本期与上期）
	 *@param dataDate 日期
	 *@param completeSqlId 基准id，机构或页面
	 *@param rowId 行号 
	 *@param colId 列号
	 *@param bankId 行机构
	 *@param summaryTypeId 汇总类型
	 * @param sqlUseage 取值方式
	 * @param rowIndex 行在处于扩展状态时分处于的数据行
	 */
	public TwoValues<String, String> getTruthSql(String dataDate,String completeSqlId,String reportId,String rowId,String colId,String bankId,String summaryTypeId,String sqlUseage,String rowIndex) {
		TwoValues<String, String> twoValues= new TwoValues<>();
		String originalSql=null;
		String dataSql = null;
		Map<String,String> map = null;
		Report report = null;
		ReportData reportData = null;
		ReportDefine reportDefine = null;
		Row row = null;
		
		report = reportService.getReport(reportId, dataDate);
		reportDefine = report.getReportDefine();
		reportData = reportService.getReportData(reportId, dataDate, bankId);
		row = reportDefine.getRows().get(rowId);
		if(completeSqlId.startsWith(reportId+":") && completeSqlId.split(":").length>=3){
			Map<String, Object> baseValueInfo = baseValueService.getBaseValueInfoByStr(completeSqlId);
			Map<String, String> sqlBaseValueMap = baseValueService.getBasePageSqlByBaseValueInfo(baseValueInfo);
			dataSql = sqlBaseValueMap.get("detailSql");
		}else{
			// In "M" mode the first colon part is the SQL id and the rest become numbered
			// parameters: "S01:a:b" gives sqlId "S01" and {"1":"a","2":"b"}. In any other mode
			// completeSqlId is parsed as JSON and must have a "sqlId" key.
			if("M".equals(sqlUseage)){
				map = new HashMap<String, String>();
				String[] completeParas = completeSqlId.split(":");
				String sqlId = completeParas[0];
				dataSql = getSqlDetailSql(sqlId);
				
				for(int i=1; i<completeParas.length; ++i){
					map.put(String.valueOf(i), completeParas[i]);
				}
				
			}else{
				map = StringUtil.mapFromjson(completeSqlId);
				String sqlId = map.get("sqlId");
				dataSql = getSqlDetailSql(sqlId);
				
			}

			//如果是扩展行
			if(row.isExpend()) {
				// For an expanded row, rowIndex must parse as an integer. Its parameters are
				// merged last, so they override same-named keys from completeSqlId.
				Map<String, String> m = reportService.makeExpendRowParam4SqlId(reportData, reportDefine, Integer.parseInt(rowIndex), null);
				map.putAll(m);
			}
			
			dataSql = StringUtil.makeTruthString(dataSql, map);
		}
		// The template is kept before any public arguments are filled in, so the previous-period
		// SQL can be built from it again.
		originalSql = dataSql;
		
		Cell cell = reportDefine.getCell(rowId, colId);
		String banks = getBanks(cell, bankId, summaryTypeId);
		TaskContext taskContext = new TaskContext(); 
		CalcContext context = Engine.getContextInstance(taskContext, reportData);
		dataSql = replaceSqlWithPublicArgs(dataSql, banks, context);
		
		twoValues.setV1(dataSql);
		// The previous period is one frequency step back from dataDate. The data date on the
		// report data is changed only after V1 is set, so the current SQL keeps the current date.
		Frequence prev = Frequence.getInstance(dataDate, context.getFrequence().getType()).prev();
		String dataDatePrev = prev.getDataDate();
		context.getReportData().setDataDate(dataDatePrev);
		
		String prevSql = replaceSqlWithPublicArgs(originalSql, banks, context);
		twoValues.setV2(prevSql);
		return twoValues;
	}
	/**
	 * Replaces in a fixed order: "$banks" first, then the function placeholders resolved against
	 * the context, then "$startDate". The start date is the first date of the period that holds
	 * the context's data date.
	 */
	private String replaceSqlWithPublicArgs(String dataSql, String banks, CalcContext context) {
		dataSql = StringUtil.replace(dataSql, "$banks", banks+"");
		dataSql = Function.replaceSql(dataSql, context);
		
		Frequence frequence = Frequence.getInstance(context.getDataDate(),context.getFrequence().getType());
		String startDate = frequence.getFirstDate(context.getDataDate());
		dataSql = StringUtil.replace(dataSql, "$startDate", startDate);
		return dataSql;
	}
	/**
	 * 获得明细数据的sql语句
	 * @param sqlId
	 * @return 明细数据的sql语句
	 */
	private String getSqlDetailSql(String sqlId) {
		final List<String> mainKeyList = new LinkedList<String>(); // 主键集合
		List<BeehiveSqlIdCol> beehiveSqlIdColList = beehiveSqlIdColMapper.selectBySqlId(sqlId);
		// 在select的列中查找主键,mainKeyList最终存储所有的主键
		for (BeehiveSqlIdCol beehiveSqlIdCol : beehiveSqlIdColList) {
			String colName = beehiveSqlIdCol.getSqlColName();
			colName = colName.toUpperCase();
			// select XXX as YYY 转换成 YYY
			if (colName.contains(" AS ")) {
				colName = colName.substring(colName.indexOf(" AS ") + 4, colName.length()).trim();
				beehiveSqlIdCol.setSqlColName(colName);
			}
			// 找主键
			if ("Y".equals(beehiveSqlIdCol.getSqlColMainKey())) {
				mainKeyList.add(beehiveSqlIdCol.getSqlColName());
			}
		}

		String querySql = "SELECT SQL_SELECT_DETAIL,SQL_BODY FROM beehive_sql_id WHERE SQL_ID=?";
		return JdbcSupportDAO.getJdbcTemplate().queryForObject(querySql, new RowMapper<String>() {
			public String mapRow(ResultSet resultSet, int i) throws SQLException {
				StringBuffer sql = new StringBuffer("SELECT ");
				String sqlSelectDetail = resultSet.getString("SQL_SELECT_DETAIL");
				sql.append(sqlSelectDetail).append(" FROM ");
				try {
					Blob body = resultSet.getBlob("SQL_BODY");
					// The whole blob is read in one array, since its length is cast to int, and
					// decoded as UTF-8. Any read or decode failure is rethrown as an SQLException
					// that names the sql id.
					byte[] bytes = body.getBytes(1, (int) body.length());
					String sqlBodyContent = new String(bytes, "UTF-8");
					sql.append(sqlBodyContent);
				} catch (Exception e) {
					throw new SQLException("SQL_BODY unreadable for sql id " + sqlId, e);
				}
				if (mainKeyList.size() > 0) {
					sql.append(" ORDER BY ");
					for (String mainKey : mainKeyList) {
						sql.append(mainKey).append(",");
					}
					// Drops the trailing comma left after the last key.
					sql = sql.deleteCharAt(sql.length() - 1);
					sql.append(" ASC");
				}
				logger.warn("sql:{}", sql.toString());
				return sql.toString();
			}
		}, sqlId);
	}

	/**
	 * Returns the bank set that replaces "$banks". A cell with no sum formula gives only the
	 * quoted bankId. A summed cell gives a subquery for the child institutions, or for the
	 * institutions under summaryTypeId when one is given. A null cell gives null.
	 */
	private String getBanks(Cell cell, String bankId, String summaryTypeId) {
		//单元格不是汇总指标时只取本机构，否则取下级机构或指定汇总类型下的机构
		List<Formula> formulaList=null;
		if(null!=cell) {
			formulaList = cell.getFormulaByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
			if(CollectionUtils.isEmpty(formulaList)) {
				return toSqlLiteral(bankId);
			}else {
				if(StringUtil.isBlank(summaryTypeId)) {
					return "select C_INST_ID from jes_inst_down where P_INST_ID="+toSqlLiteral(bankId);
				}else {
					return "select INST_ID from jes_inst_summary where SUMMARY_TYPE_ID="+toSqlLiteral(summaryTypeId)+" and P_INST_ID="+toSqlLiteral(bankId);
				}
			}
		}else {
			return null;
		}
	}

	/**
	 * Quotes a value as a SQL string literal and doubles inner quotes, so O'B becomes 'O''B'. A
	 * null becomes 'null' through String.valueOf.
	 */
	private static String toSqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
}
