/*
 * Supplies data to the integrated query screens. The table- and column-based methods build SQL
 * from names given by the caller, check each name with identifier first, and pass every value as a
 * bind parameter to the shared JdbcTemplate. The report-based methods read cells through
 * ReportService: multiIndexBankAnaly gives one row per date and bank, and multiIndexPeriodsAnaly
 * reads the current cell, then for each comparison code periodsAnslys picks a comparison date from
 * the Frequence and putPeriodsValue loads that period's cell and writes a formatted value into the
 * same row map. Saved query plans are listed, stored and deleted in beehive_integrated_plan.
 */
package jes.ioc.s.beehive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.FavoriteMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.FuncJdbcUtil;
import jes.utils.SafeUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

@Service
public class IntegratedQueryService {
    /**
     * Accepts names made of letters, digits, underscore, $ and #, optionally in dot-separated
     * parts such as SCHEMA.T_DATA; spaces, quotes, brackets or semicolons fail.
     */
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("[\\w$#]+(\\.[\\w$#]+)*");

    @Autowired
    private ReportService reportService;
    @Autowired
    FavoriteMapper favoriteMapper;
    @Autowired
    InstMapper instMapper;

    public List<Map<String, Object>> singleIndexAnaly(String tableName,
                                                      String bankId, // 要查询的表名、业务机构、行号、列号、和查询的日期范围
                                                      String rowId, String colId, String startDataDate, String endDataDate) {
        // Both names are put into the SQL text, so each is checked before the text is built; a
        // failing name throws IllegalArgumentException.
        identifier(colId);
        identifier(tableName);
        // Returns one map per row, holding DDATE and the column, for the bank and row id, with
        // both date bounds inclusive and only where the length expression built by
        // FuncJdbcUtil.length is above zero.
        String querySql = "select DDATE," + colId + " from " + tableName + " where bankId=? and rid=?"
                + " and ? <=ddate and ?>=ddate and " // 列长数大于0
                + FuncJdbcUtil.length(colId) + ">0";
        List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(querySql, bankId, rowId,
                startDataDate, endDataDate);
        return list;
    }

    public Map<String, String> singleIndexAnaly(String tableName, String rowId, final String colId, String dataDate) {
        identifier(colId);
        identifier(tableName);
        String querySql = "select BANKID," + colId + " from " + tableName + " where rid=? and ddate=?";
        final Map<String, String> map = JdbcSupportDAO.getJdbcTemplate()
                .query((String) SafeUtil.executeQuietly("querySql", new Object[]{"querySql", querySql}), new ResultSetExtractor<Map<String, String>>() {
            @Override
            public Map<String, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                // The result is keyed by BANKID, so if a bank appears twice the later row wins;
                // colId is final because this extractor reads it.
                Map<String, String> map = new HashMap<String, String>();
                while (rs.next()) {
                    map.put(rs.getString("BANKID"), rs.getString(colId));
                }
                return map;
            }

        }, rowId, dataDate);
        return map;
    }
    /**
     *
     * @param reportId 报表代码
     * @param bankIds 机构号(s)
     * @param indexIds 指标(s)
     * @param dataDates 日期(s)
     */
    public List<Map<String, Object>> multiIndexBankAnaly(String reportId, // 要查询的表名、业务机构、行号、列号、和查询的日期范围
                                                         String[] bankIds, String[] indexIds, List<String> dataDates) {

        List<Map<String, Object>> multiResult = new LinkedList<Map<String, Object>>();
        // Every bank id passed must be in this map, because getInstName is called on the lookup
        // result.
        Map<String, Inst> bankMap = Login.getCachedBank(instMapper);

        // Dates form the outer loop and banks the inner one, so e.g. 2 dates and 3 banks give 6
        // rows, ordered by date and then by bank.
        for (String date : dataDates) {
            for (int i = 0; i < bankIds.length; i++) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                map.put("BANKID", StringUtil.idNameText(bankIds[i], bankMap.get(bankIds[i]).getInstName()));
                map.put("DATADATE", date);
                ReportData reportData = reportService.getReportData(reportId, date, bankIds[i]);
                // Without report data the row keeps only BANKID and DATADATE.
                if (reportData != null) {
                    for (int j = 0; j < indexIds.length; j++) {
                        // Each index id has the form row$col; an empty cell is shown as 0.
                        String[] params = StringUtils.split(indexIds[j], "$");
                        CellValue cellValue = reportData.get(params[0], params[1]);
                        map.put(indexIds[j], cellValue == null ? "0" : cellValue.getViewValue());
                    }
                }
                multiResult.add(map);
            }
        }

        return multiResult;

    }

    /**
     * 查询某机构某日期指定列的各行数值
     *
     * @param tableName
     *            要查询的表名
     * @param bankId
     *            机构号
     * @param dataDate
     *            日期
     * @param colId
     *            列号
     */
    public List<Map<String, Object>> getColValues(String tableName, String bankId,
                                                  String dataDate, String colId) {
        identifier(colId);
        identifier(tableName);
        String querySql = "select rid," + colId + " from " + tableName + " where bankId=?"
                + " and ddate=?";
        // Returns one map per row, holding rid and the column value, for one bank and date.
        List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(querySql, bankId, dataDate);
        return list;
    }

    /**
     * 多指标不同时期分析
     *
     * @param reportId
     *         报表代码
     * @param reportFreqence
     *         报表频度
     * @param compars
     *         比较类型
     * @param indexIds
     *         指标(s)
     * @return multiResult
     */
    public List<Map<String, Object>> multiIndexPeriodsAnaly(String reportId, // 要查询的表名、业务机构、行号、列号、和查询的日期范围
                                                            String reportFreqence, String[] compars, String[] indexIds, String bankId,
                                                            String dataDate) {
        List<Map<String, Object>> multiResult = new LinkedList<Map<String, Object>>();// 对象形式放入list中
        FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
        // The Frequence built from dataDate supplies the current period date and every comparison
        // date used later.
        Frequence frequence = Frequence.getInstance(dataDate, type);
        String currentDate = frequence.getDataDate();
        // Cell data is read at the frequence's own date, while the definition is read at dataDate
        // as passed.
        ReportData reportData = reportService.getReportData(reportId, currentDate, bankId);
        Report report = reportService.getReport(reportId, dataDate);
        ReportDefine reportDefine = report.getReportDefine();
        for (int i = 0; i < indexIds.length; i++) {
            Map<String, Object> PeriodsMap = new LinkedHashMap<String, Object>();// 每次都要new一个新的，不能在循环上面不然结果一样
            String[] params = StringUtils.split(indexIds[i], "$");// 去除页面中传过来的$符号
            // Row and column ids must exist in the definition, because the name is read from the
            // lookup result.
            String rowName = reportDefine.getRows().get(params[0]).getRowName();
            String colName = reportDefine.getCols().get(params[1]).getColName();
            PeriodsMap.put("BANKID", bankId); //ReportDefine rowName-colName
            PeriodsMap.put("indexName", rowName +"|"+ colName);
            if (reportData != null) {
                CellValue cv = reportData.get(params[0], params[1]);
                // An empty cell counts as 0; otherwise the view value is parsed as a BigDecimal,
                // so it must be numeric.
                PeriodsMap.put("thisVlaue", StringUtil.isEmpty(cv) ? "0" : cv.getViewValue());
                for (int j = 0; j < compars.length; j++) {
                    // Each comparison code other than thisVlaue adds one key, named by the code,
                    // to the same row map.
                    if (!"thisVlaue".equals(compars[j]) ) {
                        periodsAnslys(compars[j], (StringUtil.isEmpty(cv) ? BigDecimal.ZERO : new BigDecimal (cv.getViewValue())), PeriodsMap, frequence,reportId,bankId,params);
                    }
                }
            }
            multiResult.add(PeriodsMap);
        }
        return multiResult;
    }

    /**
     *
     * @param compar 比较类型代码
     * @param carriedParams 当期值
     * @param PeriodsMap  存放该行指标某一列（compars）的值（返回前台的值）
     * @param frequence 当期频度
     * @param reportId 报表代码
     * @param bankId 机构号
     * @param rowCol 该行指标{indexIds}
     */
    private void periodsAnslys(String compar, BigDecimal carriedParams, Map<String, Object> PeriodsMap, Frequence frequence,
                               String reportId, String bankId, String[] rowCol) {
        // The code's first two characters choose the comparison date and its last character, read
        // in putPeriodsValue, chooses the kind of value; any other prefix adds nothing.
        if (compar.startsWith("S1")) { //上期
            String prevDate = frequence.prev().getDataDate();
            putPeriodsValue(PeriodsMap, compar, carriedParams, reportId, prevDate, bankId, rowCol);
        } else if (compar.startsWith("T1")) { //同期
            String tqDate = frequence.getLastYearSameDataDate(1);
            putPeriodsValue(PeriodsMap, compar, carriedParams, reportId, tqDate, bankId, rowCol);
        } else if (compar.startsWith("C1")) { //年初
            String ncDate = frequence.getYear0101(0);
            putPeriodsValue(PeriodsMap, compar, carriedParams, reportId, ncDate, bankId, rowCol);
        } else if (compar.startsWith("N1")) { //上年末
            String snmDate = frequence.getLastYear1231(1);
            putPeriodsValue(PeriodsMap, compar, carriedParams, reportId, snmDate, bankId, rowCol);
        } else if (compar.startsWith("S2")) { //上上期
            String prev2Date = frequence.prev(2).getDataDate();
            putPeriodsValue(PeriodsMap, compar, carriedParams, reportId, prev2Date, bankId, rowCol);
        } else if (compar.startsWith("S3")) {
            String prev3Date = frequence.prev(3).getDataDate();
            putPeriodsValue(PeriodsMap, compar, carriedParams, reportId, prev3Date, bankId,rowCol);
        }
    }

    /**
     *
     * @param PeriodsMap 存放该行指标某一列（compars）的值（返回前台的值）
     * @param compar 比较类型代码
     * @param carriedParams 当期值
     * @param reportId 报表代码
     * @param dataDate 比较期日期
     * @param bankId 机构号
     * @param rowCol {行;列}
     */
    private void putPeriodsValue(Map<String, Object> PeriodsMap, String compar, BigDecimal carriedParams,
                                 String reportId, String dataDate, String bankId, String[] rowCol) {
        Report report = reportService.getReport(reportId, dataDate);
        if (null == report) { //如果比较期未找到报表口径返回错误
            PeriodsMap.put(compar, "该期口径不存在");
            return;
        }
        // Missing report data is treated like an empty cell.
        ReportData ncReportData = reportService.getReportData(reportId, dataDate, bankId);
        CellValue cv = ncReportData == null ? null : ncReportData.get(rowCol[0], rowCol[1]);
        // Worked case with current 120 and prior 100: suffix Z gives 100, B gives (120-100)/100 =
        // 0.2000, shown as 20.00%, and C gives 20.
        String periodValue = "0";
        if (!StringUtil.isEmpty(cv)) {
            BigDecimal prevValue = new BigDecimal(cv.getViewValue());
            // A prior value of zero leaves 0 for every suffix, which also keeps B from dividing by
            // zero.
            if (prevValue.compareTo(BigDecimal.ZERO) != 0) {
                if (compar.endsWith("Z")) {
                    periodValue = cv.getViewValue();
                } else if (compar.endsWith("B")) { //增长率
                    // The ratio keeps four decimals, rounded half-up, and is shifted two places,
                    // so the percentage has two decimals, e.g. 80 against 100 gives -20.00%.
                    BigDecimal ratio = carriedParams.subtract(prevValue).divide(prevValue, 4, RoundingMode.HALF_UP);
                    periodValue = ratio.movePointRight(2).toString() + "%";
                } else if(compar.endsWith("C")){ //期差值
                    BigDecimal dValue = carriedParams.subtract(prevValue);
                    periodValue = dValue.toString();
                }
            }
        }else if(compar.endsWith("C")){
            periodValue = carriedParams.toString();
        }
        PeriodsMap.put(compar, periodValue);
    }

    /**
     * 查询方案
     *
     * @param ssId
     *            用户所属系统
     * @param reportId
     *            报表代码
     * @param dataDate
     *            日期
     */
    public List<Map<String, Object>> planList(String ssId, String reportId, String dataDate) {
        String sql = "SELECT SS_ID, PLAN_ID, PLAN_NAME, REPORT_ID, USER_ID, CREATE_TIME, PLAN_CONTENT FROM beehive_integrated_plan WHERE SS_ID=? AND REPORT_ID=?";
        // Returns every plan stored for the system and report.
        return JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{ssId, reportId});
    }

    /**
     * 删除方案
     *
     * @param planId
     *            方案id
     */
    public int deletePlan(String planId) {
        String sql = "DELETE FROM beehive_integrated_plan WHERE PLAN_ID=?";
        // Returns the number of rows removed, which is 0 when no plan has that id.
        return JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{planId});
    }

    /**
     * 插入方案
     *
     * @param ssId
     *            用户所属系统
     * @param planName
     *            方案名
     * @param reportId
     *            报表代码
     * @param planContent
     *            方案内容
     */
    public int savePlan(String ssId, String planName, String reportId, String planContent) {
        String sql = "INSERT INTO beehive_integrated_plan(SS_ID, PLAN_ID, PLAN_NAME, REPORT_ID, USER_ID, CREATE_TIME, PLAN_CONTENT) VALUES (?,?,?,?,?,?,?)";
        // The plan id is a fresh UUID, the owner is the logged-in user and the creation time is
        // the current time; returns the count of rows inserted.
        return JdbcSupportDAO.getJdbcTemplate().update(sql, // 负责将数据保存到数据库
                new Object[]{ssId, StringUtil.getUUID(), planName, reportId, LoginManager.getUserId(), DateUtil.getNowTime(),
                        planContent});
    }

    private static String identifier(String name) {
        // Rejects null or any name that does not fully match SQL_IDENTIFIER with
        // IllegalArgumentException; a valid name is returned unchanged.
        if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid SQL identifier: " + name);
        }
        return name;
    }

}
