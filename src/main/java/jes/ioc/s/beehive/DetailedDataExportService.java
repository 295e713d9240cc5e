/*
 * Exports the detail rows behind a report's trace formulas as Excel workbooks packed into one zip
 * file. The String entry point checks the target directory, binds a login for the online log,
 * opens the zip stream and passes the split report ids to the list overload. That overload walks
 * each report through oneReportDataExtraction, which collects trace formulas (plus qualifying init
 * formulas) and turns each one into SQL text with one of three parsers. createFileByFormulaSqls
 * then runs every SQL through writeBySql into a temp xlsx file, copies it into a zip entry and
 * deletes it. Progress and failures go to the online log, so one bad formula or SQL is logged and
 * skipped rather than ending the run.
 */
package jes.ioc.s.beehive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.Function;
import jes.exception.JesRuntimeException;
import jes.pub.entity.User;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream;
import jes.utils.DateUtil;
import jes.utils.FileUtil;
import jes.utils.IOUtil;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DetailedDataExportService {

    /**
     * Used by logInfoAndOnlineLog and for the SQL warnings in writeBySql.
     */
    private static final Logger logger = Logger.getLogger(DetailedDataExportService.class);

    @Autowired
    private OnlineLogService onlineLogService;

    @Autowired
    private ReportService reportService;

    /**
     * Fetches the configuration row for one SQL_ID; getDetailSqlBySqlId runs it with
     * queryForObject, so exactly one row must match.
     */
    private static final String sqlIdQuerySql = "SELECT SQL_SHORT_NAME,SQL_SELECT_INIT, SQL_SELECT_DETAIL, SQL_BODY, SQL_GROUP_INIT FROM beehive_sql_id WHERE SQL_ID=?";
    /**
     * getMsg appends a short sub key to this prefix and passes the Chinese text along with the
     * resulting key to MessagesSupport.
     */
    private static final String MSG_BASE_KEY = "beehive.src.jes.ioc.s.beehive.DetailedDataExportService.";
    /**
     * JDBC column type names that writeBySql writes as numeric cells via getDouble. The match is
     * an exact, case-sensitive set lookup, so a type name such as "DECIMAL", or a lowercase "int",
     * is written as text.
     */
    private static final Set<String> numberColumnType = new HashSet<String>();

    static {
        numberColumnType.add("BIGINT");
        numberColumnType.add("NUMBER");
        numberColumnType.add("FLOAT");
        numberColumnType.add("DOUBLE");
        numberColumnType.add("INTEGER");
        numberColumnType.add("INT");
    }

    /**
     * 生成一个任务所包含报表的明细数据,打包成zip文件保存到指定目录
     *
     * @param reportIds        报表编号,以","分隔
     * @param dataDate         数据日期
     * @param bankId           机构
     * @param exportPath       zip文件存放目录
     */
    public void detailedDataExport(String reportIds, String dataDate, String bankId, String exportPath) throws Exception {
        // Created first because the same id names the zip file and tags the finish flag on every
        // failure path; the call also binds the login used later for temp file names.
        String threadId = makeOnlneLogThreadId();

        // The check may create the directory, so a missing last directory level is not an error;
        // an invalid path is logged, marked finished and thrown.
        if (!isEffectiveFilePath(exportPath)) {
            logInfoAndOnlineLog(getMsg("mlwx","生成明细数据失败，任务配置的文件存放目录无效：") + exportPath);
            // Writes the finish flag for this thread before throwing so that its online log is
            // marked as ended; "onlinelog" matches the user bound in makeOnlneLogThreadId.
            onlineLogService.insertFinishFlag(threadId, "onlinelog");
            throw new FileNotFoundException(getMsg("mlwx", "生成明细数据失败，任务配置的文件存放目录无效：") + exportPath);
        }

        // The zip is named after the thread id, so if two runs get the same id they write to the
        // same zip file.
        String zipFileName = exportPath + File.separator + threadId + ".zip";
        logInfoAndOnlineLog(getMsg("ksscmxsj", "开始生成明细数据，预生成压缩文件：") + zipFileName);
        File zipFile = new File(zipFileName);

        FileOutputStream fops = null;
        ZipOutputStream zos = null;
        try {
            fops = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fops);
            List<String> reportIdsList = new ArrayList<String>();

            // Ids are split on commas and trimmed, so "A, B," gives ["A", "B"]; String.split drops
            // trailing empty pieces, but a blank middle entry such as "A,,B" stays and is looked
            // up as an empty id.
            String[] reportIdArr = reportIds.split(",");
            for (String reportId : reportIdArr) {
                reportIdsList.add(reportId.trim());
            }

            // All reports write into this single zip stream, one entry per exported SQL.
            this.detailedDataExport(reportIdsList, dataDate, bankId, threadId, zos);

            // Flushes the zip stream and then the file stream while both are still open; closing
            // happens in the finally block.
            zos.flush();
            fops.flush();
        } catch (Exception e) {
            // Any failure is logged and given a finish flag before being rethrown to the caller.
            logInfoAndOnlineLog(getMsg("cxyc", "生成明细数据失败，文件生成过程中出现异常：") + e);
            onlineLogService.insertFinishFlag(threadId, "onlinelog");
            throw e;
        } finally {
            // 先关闭zip流,保证压缩文件目录写入底层文件流
            IOUtil.closeQuietly(zos);
            IOUtil.closeQuietly(fops);
        }
    }

    /**
     * 设置对应的用户
     *
     * @return 在线日志的线程标识
     */
    private String makeOnlneLogThreadId() {
        // The id is a fixed prefix plus DateUtil.getToday3(); it also serves as the login key
        // below.
        String threadId = "detailedDataOwl" + DateUtil.getToday3();
        Login login = new Login(threadId);
        login.setUser(new User("onlinelog", "onlinelog"));
        // Binds the login, which makes LoginManager.getUserId() in createFileByFormulaSqls return
        // "onlinelog" for temp file names.
        LoginManager.setLogin(login);

        return threadId;
    }

    /**
     * 生成明细数据
     *
     * @param reportIds
     * @param dataDate
     * @param bankId
     * @param threadId
     * @param zipOutputStream
     */
    public void detailedDataExport(List<String> reportIds, String dataDate, String bankId, String threadId,
                                   ZipOutputStream zipOutputStream) {
        insertOnlineLog(getMsg("ksscbbsj", "开始生成报表相关的明细数据,需要处理的报表有:") + "reportIds=" + reportIds + ";" + "dataDate=" + dataDate + ";bankId=" + bankId + ";");
        // Reports are processed in list order. Parse and write failures are caught inside, but
        // other exceptions, for example from a row or column lookup, end the loop and reach the
        // caller.
        for (String reportId : reportIds) {
            oneReportDataExtraction(reportId, dataDate, bankId, threadId, zipOutputStream);
        }
        insertOnlineLog(getMsg("scwc", "报表相关的明细数生成完成,处理的报表有:") + "reportIds=" + reportIds + ";"
                + "dataDate=" + dataDate + ";bankId=" + bankId + ";");
    }

    /**
     * 单个报表的明细数据提取
     *
     * @param reportId         报表编号
     * @param dataDate         数据日期
     * @param bankId           机构
     * @param threadId         日志标志
     * @param zipOutputStream
     */
    private void oneReportDataExtraction(String reportId, String dataDate, String bankId, String threadId,
                                         ZipOutputStream zipOutputStream) {
        // Suffix appended to each progress message so log lines can be tied to a report.
        String reportParamInfo = ":(reportId=" + reportId + ")";
        // 获取报表实例
        Report report = reportService.getReport(reportId, dataDate);

        // A report missing for this date is logged and skipped; the other reports still run.
        if (null == report) {
            logInfoAndOnlineLog(getMsg("hqbbcw", "获取报表错误，没有找到对应的报表信息。") + "reportId=" + reportId + ",dataDate="
                    + dataDate);
            return;
        }
        // 获取报表模型
        ReportDefine reportDefine = report.getReportDefine();
        // 实例化需要做动态明细追溯的集合
        Map<FormulaKey, Formula> traceFormulas = new HashMap<FormulaKey, Formula>();
        // 获取配置的动态明细追溯公式
        if (!CollectionUtils.isEmpty(reportDefine
                .getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_TRACE))) {
            // Trace formulas are copied in first, so when addInitFormulas runs it can see which
            // cells already have one.
            traceFormulas.putAll(reportDefine
                    .getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_TRACE));
        }

        // Adds sqlId init formulas for cells that have no trace formula.
        addInitFormulas(traceFormulas, reportDefine);

        // 配置的动态明细追溯公式不为空,才需要处理
        if (null != traceFormulas && traceFormulas.size() > 0) {
            insertOnlineLog(getMsg("kssclxdd", "开始生成报表相关的明细数据,请耐心等待......") + reportParamInfo);

            // Boxed into an array so the count fills the {0} placeholder of the message.
            Integer[] args = {traceFormulas.size()};
            insertOnlineLog(getMsg("zgcl", "开始逐个处理 报表配置的明细相关公式,需要处理的公式({0})条", args) + reportParamInfo);

            // 用于生成的文件添加前缀
            String filenamePrefix = dataDate + "_" + bankId + "_";
            // One-based counter for the "(n/total)" progress messages.
            int formulaExpCount = 1;
            // traceFormulas is a HashMap, so the order in which formulas are processed and logged
            // is unspecified.
            for (Formula formula : traceFormulas.values()) {
                insertOnlineLog(getMsg("clbbgs", "处理报表公式:(") + formulaExpCount + "/" + traceFormulas.size() + ")" + reportParamInfo);
                formulaExpCount += 1;
                // These lists are reset for each formula. Only sqlId formulas fill sqlNames and
                // sqlIds; for the other kinds they stay empty, so createFileByFormulaSqls falls
                // back to index-based sheet names.
                List<String> sqls = new ArrayList<String>();
                List<String> sqlNames = new ArrayList<String>();
                List<String> sqlIds = new ArrayList<String>();
                String formulaContent = formula.getContent().trim();
                if (StringUtils.isBlank(formulaContent)) {
                    continue;
                }

                try {
                    // Order matters: "sqlId" must be tested before "sql" because every "sqlId..."
                    // also starts with "sql". The last branch takes any content that contains
                    // "SELECT " in any letter case. Content that matches no branch yields no SQL
                    // and is skipped.
                    if (formulaContent.startsWith("sqlId")) {
                        Map<String, List<String>> sqlMsgMap = this.getDetailSqlsBySqlIdFormal(formula, reportId, dataDate, bankId);
                        sqls = sqlMsgMap.get("detailSqlList");
                        sqlNames = sqlMsgMap.get("sqlNameList");
                        sqlIds = sqlMsgMap.get("sqlIdList");
                    } else if (formulaContent.startsWith("sql")) {
                        sqls = this.getSqlsFromFormal(formula, reportId, dataDate, bankId);
                    } else if (formulaContent.toUpperCase().indexOf("SELECT ") != -1) {
                        sqls = this.getSqlsByRealSqlContent(formula, reportId, dataDate, bankId);
                    }
                } catch (Exception e) {
                    // Parsing errors are logged with the cell position and content. sqls keeps its
                    // empty list, so the formula produces no file and the loop moves on.
                    logInfoAndOnlineLog(MessagesSupport.getMessage("beehive.jes.beehive.vm.reportStatus.bb",
                            null, "报表", null)
                            + reportParamInfo
                            + "rowId:"
                            + formula.getRowId()
                            + ",colId:" + formula.getColId() + ",content:" + formulaContent
                            + getMsg("jxsqyc", ";明细追溯公式解析sql时出现异常") + e);
                }

                // 至少查询出来一个sql才进行查询导出
                if (null != sqls && sqls.size() > 0) {
                    // 用于保存 公式单元格的上下文信息
                    Map<String, String> reportAndCellInforMap = new HashMap<String, String>();

                    // Row and column are looked up by the formula's ids to get the display names
                    // written on the information sheet.
                    Row row = reportDefine.getRow(formula.getRowId());
                    Col col = reportDefine.getCol(formula.getColId());

                    reportAndCellInforMap.put("reportId", reportId);
                    reportAndCellInforMap.put("dataDate", dataDate);
                    reportAndCellInforMap.put("bankId", bankId);
                    reportAndCellInforMap.put("reportName", report.getReportName());
                    reportAndCellInforMap.put("rowId", row.getRowId());
                    reportAndCellInforMap.put("rowName", row.getRowName());
                    reportAndCellInforMap.put("colId", col.getColId());
                    reportAndCellInforMap.put("colName", col.getColName());

                    // 根据sql生成文件
                    this.createFileByFormulaSqls(filenamePrefix, formula, sqls, zipOutputStream, sqlNames, sqlIds, reportAndCellInforMap);
                }
            } // end for (Formula formula : traceFormulas.values())

            insertOnlineLog(getMsg("clwc", "报表相关的明细数据,处理完成") + reportParamInfo);
        } else {
            insertOnlineLog(getMsg("wpzgs","报表未配置明细追溯相关公式") + reportParamInfo);
        }
    }

    /**
     * 对没有配置追溯公式的单元格,把其sqlId类的初始化公式补充到追溯公式集合中
     *
     * @param traceFormulas
     * @param reportDefine
     */
    private void addInitFormulas(Map<FormulaKey, Formula> traceFormulas, ReportDefine reportDefine) {
        // Init formulas are looked up the same way as trace formulas, only with the INIT
        // calculation type.
        Map<FormulaKey, Formula> initFormulas = reportDefine.getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT);
        if (CollectionUtils.isEmpty(initFormulas)) {
            return;
        }

        FormulaKey checkFormulaKey = null;
        // Skips keys already in the trace map, then builds a key for the same row, column and
        // group with the TRACE type to test whether that cell already has a trace formula.
        for (FormulaKey key : initFormulas.keySet()) {
            if (traceFormulas.containsKey(key)) {
                continue;
            }

            checkFormulaKey = new FormulaKey();
            checkFormulaKey.setColId(key.getColId());
            checkFormulaKey.setGroupId(key.getGroupId());
            checkFormulaKey.setRowId(key.getRowId());
            checkFormulaKey.setCalcType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_TRACE);

            // Only init formulas whose content starts with "sqlId" are used in place of a missing
            // trace formula; others are ignored.
            if (traceFormulas.containsKey(checkFormulaKey) == false) { //说明缺跟踪公式

                String content = initFormulas.get(key).getContent().trim();
                if (!content.startsWith("sqlId")) {
                    continue;
                }

                // Stored under the init formula's own key, not the TRACE-typed checkFormulaKey
                // built above.
                traceFormulas.put(key, initFormulas.get(key));
            }
        }
    }

    /**
     * 从实际sql内容当中获取执行sql同时做sql语句替，得到最终结果集
     *
     * @param formula
     * @return List<String>
     */
    private List<String> getSqlsByRealSqlContent(Formula formula, String reportId, String dataDate, String bankId) {
        List<String> lastSqls = new ArrayList<String>();
        String formulaContent = formula.getContent();

        // Content "\"select a from t\";\"select b from u\"" is split on the quoted semicolon into
        // two SQL strings. Content with no such separator becomes a single SQL with its first and
        // last characters (the quotes) removed.
        List<String> formulaSqls = getListFromStringButJavaArrayStyle(formulaContent, ";");
        for (String sql : formulaSqls) {

	    // Drops one trailing semicolon, so "select 1;" becomes "select 1".
	    if(sql.endsWith(";"))
	    {
	  	sql=sql.substring(0,sql.length()-1);
	    }

            // Each SQL then has $banks and the context placeholders filled in for this report,
            // date, bank and formula.
            lastSqls.add(this.sqlReplaceByContext(sql, reportId, dataDate, bankId, formula));
        }

        return lastSqls;
    }

    /**
     * 获取sqlId正式类的公式,根据配置获取对应的sql语句
     *
     * @param formula
     * @return
     */
    private Map<String, List<String>> getDetailSqlsBySqlIdFormal(Formula formula, String reportId, String dataDate, String bankId) {
        Map<String, List<String>> sqlMsgMap = new HashMap<String, List<String>>();
        List<String> detailSqlList = new ArrayList<String>();
        List<String> sqlNameList = new ArrayList<String>();
        List<String> sqlIdList = new ArrayList<String>();

        // eg :sqlId(sqlid:1:2:3)
        String formulaContent = formula.getContent().trim();
        // Takes the text inside the outer parentheses with its quotes kept: sqlId("S1:10:20","S2")
        // gives "S1:10:20","S2", which the next line splits on the quoted comma into S1:10:20 and
        // S2.
        String realContent = getContext(formulaContent, false);
        List<String> completeSqlIdList = getListFromStringButJavaArrayStyle(realContent, ",");

        for (String completeSqlId : completeSqlIdList) {
            // The part before the first colon is the sqlId and the rest become numbered
            // parameters: "S1:10:20" gives sqlId "S1" and params {"1":"10","2":"20"}, which
            // makeTruthString applies to the detail SQL.
            String[] completeParas = completeSqlId.split(":");
            String sqlId = completeParas[0];
            Map<String, String> params = new HashMap<String, String>();
            if (completeParas.length > 1) {
                for (int i = 1; i < completeParas.length; i++) {
                    params.put(String.valueOf(i), completeParas[i]);
                }
            }
            // The configuration row arrives as a JSON string from getDetailSqlBySqlId and is
            // parsed back into its detailSql and sqlName entries.
            Map<String, String> sqlMsg = StringUtil.mapFromjson(getDetailSqlBySqlId(sqlId));

            String sqlName = sqlMsg.get("sqlName"); //TODO 还需要考虑sqlName为空的情况
            // The short name becomes part of an Excel sheet name and a zip entry name, so the
            // characters : / ? * \ [ ], which Excel does not allow in sheet names, are removed.
            sqlName = sqlName.replace(":", "").replace("/", "").replace("?", "").replace("*", "").replace("\\", "").replace(
                    "[", "").replace("]", "");

            String detailSql = sqlMsg.get("detailSql");
            detailSql = StringUtil.makeTruthString(detailSql, params);

            detailSql = this.sqlReplaceByContext(detailSql, reportId, dataDate, bankId, formula);

            detailSqlList.add(detailSql);
            sqlNameList.add(sqlName);
            sqlIdList.add(sqlId);
        }

        // The three lists are parallel: index i of each one describes the same sqlId entry, which
        // createFileByFormulaSqls relies on.
        sqlMsgMap.put("detailSqlList", detailSqlList);
        sqlMsgMap.put("sqlNameList", sqlNameList);
        sqlMsgMap.put("sqlIdList", sqlIdList);

        return sqlMsgMap;
    }

    /**
     * 对sql替换成must的上下文信息
     *
     * @param sql
     * @param reportId
     * @param dataDate
     * @param bankId
     * @param formula
     * @return
     */
    private String sqlReplaceByContext(String sql, String reportId, String dataDate,
                                       String bankId, Formula formula) {
        // 获取到获取要查询的机构号
        if (sql.contains("$banks")) {
            // The report is fetched again to find the formula's cell; getBanks decides from that
            // cell whether $banks means one bank or its sub-banks.
            Report report = reportService.getReport(reportId, dataDate);
            String rowId = formula.getRowId();
            String colId = formula.getColId();

            ReportDefine reportDefine = report.getReportDefine();
            Cell cell = reportDefine.getCell(rowId, colId);
            String banks = getBanks(cell, bankId);

            sql = StringUtil.replace(sql, "$banks", banks);
        }
        // 避免#reportId#和#dataDate#通配符之类的被替换不了,比如动态明细追溯公式单元格内容  sql(select DATA_DATE,REPORT_ID  from beehive_resp_fmla  where ROW_ID = '#ROW_ID#')
        CalcContext context = Engine.getContextInstance(new TaskContext(), reportId, dataDate, bankId);
        context.setFormula(formula);

        return Function.replaceSql(sql, context);
    }

    /**
     * 根据单元格是否配置汇总公式,获取要查询的机构条件
     *
     * @param cell
     * @param bankId
     * @return 单元格为空时返回null
     */
    private String getBanks(Cell cell, String bankId) {
        // For bankId 0101 with no SUM formula on the cell this returns '0101'; with SUM formulas
        // it returns "select C_INST_ID from jes_inst_down where P_INST_ID='0101'". Both forms fit
        // inside an IN (...) clause.
        if (null != cell) {
            List<Formula> formulaList = cell.getFormulaByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
            String quotedBankId = toSqlStringLiteral(bankId);
            if (CollectionUtils.isEmpty(formulaList)) {
                // 没有配置汇总公式,只查询本机构
                return quotedBankId;
            } else {
                // 配置了汇总公式,查询下级机构
                return "select C_INST_ID from jes_inst_down where P_INST_ID=" + quotedBankId;
            }
        }
        return null;
    }

    /**
     * 将值转为sql字符串常量(单引号包裹,内部单引号转义)
     *
     * @param value
     * @return
     */
    private static String toSqlStringLiteral(String value) {
        // A null value becomes the quoted text 'null', not SQL NULL; any single quote is doubled,
        // so a'b becomes 'a''b'.
        String text = value == null ? "null" : value;
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * 根据SqlId获取对应的详细调整对应的sql语句 同时获取SQL短名称,用于后续生成excel
     *
     * @param sqlId 配置的sqlid
     * @return
     */
    private String getDetailSqlBySqlId(final String sqlId) {
        try {
            // queryForObject throws when no row or more than one row matches; that error, like any
            // other, is rethrown as "not found" for this sqlId.
            return JdbcSupportDAO.getJdbcTemplate().queryForObject(
                    sqlIdQuerySql, new RowMapper<String>() {
                        @Override
                        public String mapRow(ResultSet rs, int i) throws SQLException {
                            String sqlBody = null;
                            try {
                                Blob body = rs.getBlob("SQL_BODY");
                                // Blob positions are 1-based in JDBC, and the whole body is read
                                // as one array and decoded as UTF-8. If reading fails, the failure
                                // is logged and the row is still mapped.
                                byte[] bytes = body.getBytes(1, (int) body.length());
                                sqlBody = new String(bytes, "UTF-8");
                            } catch (Exception e) {
                                logInfoAndOnlineLog("sqlId: " + sqlId
                                        + getMsg("hqsgsb", "，获取SQL_BODY失败"));
                            }

                            // 拼成 select <明细字段> from <SQL_BODY>
                            String detailSql = "select " + rs.getString("SQL_SELECT_DETAIL") + " from "
                                    + sqlBody;
                            String sqlName = rs.getString("SQL_SHORT_NAME");

                            Map<String, String> sqlMsgMap = new HashMap<String, String>();
                            sqlMsgMap.put("detailSql", detailSql);
                            sqlMsgMap.put("sqlName", sqlName);

                            // The RowMapper is typed to String, so the two values travel as JSON
                            // and getDetailSqlsBySqlIdFormal parses them back.
                            return StringUtil.jsonFromObject(sqlMsgMap);
                        }
                    }, sqlId);
        } catch (Exception e) {
            throw new JesRuntimeException("sqlId: " + sqlId
                    + getMsg("wzddypz", "，未找到对应的配置"));
        }
    }

    /**
     * 获取sql正式类(sql)的公式,根据配置获取对应的sql语句
     *
     * @param formula
     * @param reportId
     * @param dataDate
     * @param bankId
     * @return sql语句集合
     */
    private List<String> getSqlsFromFormal(Formula formula, String reportId, String dataDate, String bankId) {
        List<String> sqls = new ArrayList<String>();
        // The bank condition and an empty result list are put into this context before Engine.calc
        // runs the formula; afterwards the SQLs are read back from the "relyValues" list under the
        // rely entry of the same context.
        CalcContext context = Engine.getContextInstance(new TaskContext(), reportId, dataDate,
                bankId);

        // 获取到获取要查询的机构号
        Report report = reportService.getReport(reportId, dataDate);
        String rowId = formula.getRowId();
        String colId = formula.getColId();

        ReportDefine reportDefine = report.getReportDefine();
        Cell cell = reportDefine.getCell(rowId, colId);
        String banks = getBanks(cell, bankId);
        context.putValue(Constant.CALC_CONTEXT_ATTR.bankIds.name(), banks);

        List<CalcResult> msgL = new ArrayList<CalcResult>();
        context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), msgL);
        context.setRecord(false);
        Engine.calc(formula);

        @SuppressWarnings("unchecked")
        Map<String, List<String>> relyMap = (Map<String, List<String>>) context
                .get(Constant.CALC_CONTEXT_ATTR.rely.name());

        // When the engine leaves no relyValues, the empty list is returned and the formula
        // produces no file.
        if (null != relyMap && relyMap.containsKey("relyValues") && relyMap.get("relyValues").size() > 0) {
            sqls = relyMap.get("relyValues");
        }

        return sqls;
    }

    /**
     * 根据sql语句生成文件
     *
     * @param filenamePrefix   文件名前缀
     * @param formula
     * @param sqls             公式对应的sql结果集
     * @param zipOutputStream
     * @param sqlNames         公式对应的sqlId的sql名称集
     * @param sqlIds
     * @param reportAndCellInforMap
     */
    private void createFileByFormulaSqls(String filenamePrefix, Formula formula,
                                         List<String> sqls, ZipOutputStream zipOutputStream, List<String> sqlNames, List<String> sqlIds,
                                         Map<String, String> reportAndCellInforMap) {
        String reportId = reportAndCellInforMap.get("reportId");
        for (int i = 0; i < sqls.size(); i++) {
            // For row R1 and column C2, the sheet name is "R1_C2_" plus the SQL short name when
            // names exist, otherwise plus the zero-based index. So the first SQL gives "R1_C2_0"
            // while its cellSqlIndex is "1".
            String sheetName = formula.getRowId() + "_" + formula.getColId() + "_";
            reportAndCellInforMap.put("cellSqlIndex", (i + 1) + "");
            // The sizes match only for sqlId formulas, whose name and id lists run parallel to
            // sqls; other formula kinds have empty name lists.
            if (sqlNames.size() == sqls.size()) {
                sheetName += sqlNames.get(i);
                reportAndCellInforMap.put("sqlName", sqlNames.get(i));
                reportAndCellInforMap.put("sqlId", sqlIds.get(i));
            } else {
                reportAndCellInforMap.put("sqlName", "");
                reportAndCellInforMap.put("sqlId", "");
                sheetName += i;
            }

            // Report "RPT" with prefix "D1_B1_" and sheet "R1_C2_Loans" gives the entry name
            // "RPT_D1_B1_(R1_C2_Loans).xlsx".
            String zipEntryName = reportId + "_" + filenamePrefix + "(" + sheetName + ").xlsx";

            // The workbook is first written to a temp file named after the current login's user id
            // and the entry name; the finally block deletes it.
            String fileName = FileUtil.getJesTempDir() + LoginManager.getUserId() + "_" + zipEntryName;

            String sql = sqls.get(i);

            reportAndCellInforMap.put("sql", sql);

            String[] args = {zipEntryName};
            insertOnlineLog(getMsg("ksdcqdd", "开始导出明细数据到文件：{0};请耐心等待......", args));

            String[] args2 = {fileName};

            File file = new File(fileName);

            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);

                //若工作表名称字符串数超过30个,截取前29个字符
                if (sheetName.length() > 30) {
                    sheetName = sheetName.substring(0, 29);
                }

                // The temp file is copied into a new zip entry only when the query succeeded. On
                // failure writeBySql still writes a workbook to the temp file, but nothing is
                // added to the zip.
                if (writeBySql(sql, fos, sheetName, reportAndCellInforMap)) {
                    ZipEntry zipEntry = new ZipEntry(zipEntryName);
                    zipOutputStream.putNextEntry(zipEntry);

                    fis = new FileInputStream(file);
                    IOUtil.copy(fis, zipOutputStream);

                    insertOnlineLog(getMsg("dccg", "明细数据导出到文件：{0};成功", args2));
                } else {
                    insertOnlineLog(getMsg("xrsb", "明细数据导出到文件：{0};写入数据到文件失败,sql:", args2) + sql);
                }
            } catch (Exception e) {
                // Any exception, including the JesRuntimeException from writeBySql's finally
                // block, is logged here and the loop continues with the next SQL.
                insertOnlineLog(getMsg("yssb", "明细数据导出到文件：{0};文件压缩失败,sql:", args2) + sql + e);
            } finally {
                // Streams are closed before the temp file is deleted.
                IOUtil.closeQuietly(fos);
                IOUtil.closeQuietly(fis);
                FileUtil.deleteQuietly(file);
            }
        }
    }

    /**
     * 根据sql语句写出流数据
     *
     * @param sql
     * @param fos
     * @param sheetName
     * @return
     */
    private Boolean writeBySql(String sql, final FileOutputStream fos, final String sheetName,
                               final Map<String, String> reportAndCellInforMap) {
        // SXSSF keeps only a window of rows in memory and flushes older rows to temporary files,
        // which dispose() removes.
        final SXSSFWorkbook wb = new SXSSFWorkbook();
        try {
            // The extractor receives the whole ResultSet once and writes every sheet of the
            // workbook.
            JdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<Object>() {

                @Override
                public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
                    // 处理title
                    try {
                        // 定义title顺序集合
                        List<String> list = new ArrayList<String>();
                        ResultSetMetaData md = rs.getMetaData();

                        // 循环创建列头名称
                        int index = 1;
                        for (int count = md.getColumnCount(); index <= count; index++) {
                            // Column labels are used, so SQL aliases become the header texts.
                            list.add(md.getColumnLabel(index));
                        }
                        int sheetCount = 1;
                        SXSSFSheet sheet = wb.createSheet(sheetName);

                        makeTitle(list, sheet);
                        // Counts data rows on the current sheet; row 0 holds the header.
                        int rows = 0;
                        // 获取字段的type
                        List<String> columnTypeNameList = new ArrayList<String>();
                        // Type names are collected in column order, parallel to the header list,
                        // so index c selects numeric or text output.
                        ResultSetMetaData metaData = rs.getMetaData();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            columnTypeNameList.add(metaData.getColumnTypeName(i));
                        }

                        while (rs.next()) {
                            rows++;
                            SXSSFRow r = sheet.createRow(rows);
                            for (int c = 0; c < list.size(); c++) {
                                SXSSFCell cell = r.createCell(c);
                                if (numberColumnType.contains(columnTypeNameList.get(c))) {
                                         //double 类型
                                    cell.setCellValue(rs.getDouble(c + 1));
                                } else{
                                      //string 类型
                                    cell.setCellValue(new XSSFRichTextString(StringUtil
                                            .isEmpty(rs.getString(c + 1)) ? "" : rs.getString(
                                            c + 1).toString()));
                                }
                            }
                            // 每个工作表写满60001行数据后新建工作表
                            if (rows == 60001) {
                                // Each sheet holds the header plus 60001 data rows. With 130000
                                // rows, the first two sheets hold 60001 each and sheet "name_3"
                                // holds 9998. Exactly 60001 rows leaves an extra sheet that has
                                // only a header.
                                sheetCount += 1;
                                sheet = wb.createSheet(sheetName + "_" + sheetCount);
                                rows = 0;
                                makeTitle(list, sheet);
                            }
                        }
                    } catch (Exception ex) {
                        // Wrapping as SQLException lets JdbcTemplate translate it into a
                        // DataAccessException, which the outer catch turns into false.
                        throw new SQLException(ex);
                    }
                    // 补充报表及单元格信息工作表
                    makeReportMsgSheet(wb, reportAndCellInforMap);
                    return null;
                }
            });
            return true;
        } catch (DataAccessException e) {
            logger.warn(sql, e);
            return false;
        } finally {
            try {
                // Runs on success and on failure, so a workbook is always written to fos. If
                // writing fails, the thrown JesRuntimeException replaces the method's true or
                // false result.
                wb.write(fos);
                wb.dispose();
            } catch (Exception e) {
                logger.warn(sql, e);
                throw new JesRuntimeException(e.toString());
            }
        }
    }

    /**
     * 生成标头
     *
     * @param list
     * @param sheet
     */
    private void makeTitle(List<String> list, SXSSFSheet sheet) {
        // A new bold, centered style and font are created on each call, so every overflow sheet
        // adds one more of each.
        CellStyle headstyle = sheet.getWorkbook().createCellStyle();
        Font headfont = sheet.getWorkbook().createFont();
        headfont.setBold(true);
        headstyle.setFont(headfont);
        headstyle.setAlignment(HorizontalAlignment.CENTER);
        SXSSFRow rowCaption = sheet.createRow(0);

        for (int c = 0; c < list.size(); c++) {
            SXSSFCell cell = rowCaption.createCell(c);
            cell.setCellValue(new XSSFRichTextString(StringUtil.isEmpty(list.get(c)) ? "" : list
                    .get(c).toString()));
            cell.setCellStyle(headstyle);
        }
    }

    /**
     * 将日志记录到日志对象并且写到对应的表当中去
     *
     * @param logInfo
     */
    private void logInfoAndOnlineLog(String logInfo) {

        // The message goes to both the log4j log and the online log table.
        logger.info(logInfo);
        insertOnlineLog(logInfo);
    }

    /**
     * 判断配置是否有效
     *
     * @param filePath
     * @return
     */
    private boolean isEffectiveFilePath(String filePath) {
        // Valid when the path is not blank and either is a directory or can be created. mkdir
        // creates only the last level, so a path whose parent is missing, or one naming an
        // existing file, is rejected.
        if (StringUtils.isBlank(filePath)) {
            return false;
        }

        File file = new File(filePath);
        if (file.isDirectory()) {
            return true;
        }

        return file.mkdir();
    }

    /**
     * 获取 bipolar double quotation marks (包含在 左右括号内)
     * <p>
     * eg:
     * ("60098596".96999') eg2:"xxx"=="xxxxx" eg3:"join"
     *
     * @param fomalContext
     * @param clearBipolarDoubleQuotationMarks
     * @return
     */
    private static String getContext(String fomalContext, Boolean clearBipolarDoubleQuotationMarks) {
        // Only when a "(" comes before the first ")" is the text between the first "(" and the
        // last ")" kept. For example, sqlId("S1") gives "S1" with its quotes; any other text is
        // returned unchanged.
        if (fomalContext.indexOf("(") != -1 && fomalContext.indexOf(")") != -1
                && fomalContext.indexOf("(") <= fomalContext.indexOf(")")) {
            fomalContext = fomalContext.substring(fomalContext.indexOf("(") + 1,
                    fomalContext.lastIndexOf(")"));

            if (clearBipolarDoubleQuotationMarks) {
                fomalContext = clearBipolarDoubleQuotationMarks(fomalContext);
            }
        }

        return fomalContext;
    }

    /**
     * 从java的list格式的字符串获取其包含的所有元素,如果没有使用","连接,就把字符串本身返回
     *
     * @param javaArrayStyleString
     * @return
     */
    private static List<String> getListFromStringButJavaArrayStyle(String javaArrayStyleString,
                                                                   String regex) {
        List<String> sqls = new ArrayList<String>();
        // Repeats until no space touches a double quote, so "\"a\" ;  \"b\"" becomes
        // "\"a\";\"b\"". Spaces inside a quoted value next to its quote are removed as well.
        while (javaArrayStyleString.indexOf("\" ") != -1 || javaArrayStyleString.indexOf(" \"") != -1) {
            javaArrayStyleString = javaArrayStyleString.replace("\" ", "\"").replace(" \"", "\"");
        }
        // The separator is wrapped in quotes and passed to String.split as a regex; the callers
        // pass only "," and ";", which have no special meaning in a regex.
        if (javaArrayStyleString.indexOf("\"" + regex + "\"") != -1) {
            String[] sqlValueArray = javaArrayStyleString.split("\"" + regex + "\"");
            for (String oneValue : sqlValueArray) {
                oneValue = clearBipolarDoubleQuotationMarks(oneValue);
                // Blank pieces are dropped after the surrounding quotes are removed.
                if (StringUtils.isNotBlank(oneValue)) {
                    sqls.add(oneValue);
                }
            }
        } else {
            // Without a quoted separator the whole string is one value, and its first and last
            // characters are removed. This assumes at least two characters; an empty string makes
            // substring throw.
            sqls.add(javaArrayStyleString.substring(1, javaArrayStyleString.length() - 1));
        }

        return sqls;
    }

    /**
     * 清除类似eg:["60098596".'96999']当中的 double bipolar quotation marks("60098596',clear bipolar
     * quotation marks)
     * <p>
     *
     * @param str
     * @return
     */
    private static String clearBipolarDoubleQuotationMarks(String str) {
        // Trims, then removes at most one leading and one trailing double quote, so " \"abc\" "
        // becomes abc and "\"abc" becomes abc.
        str = str.trim();
        if (str.startsWith("\"")) {
            str = str.substring(1, str.length());
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * 日志操作统一接口
     *
     * @param message
     */
    private void insertOnlineLog(String message) {
        // Single route to the online log table for every progress message in this class.
        onlineLogService.insertOnlineLog(message);
    }

    private String getMsg(String subKey, String msg) {
        return getMsg(subKey, msg, null);
    }

    /**
     * Builds the message key from MSG_BASE_KEY and subKey; objects fills numbered placeholders
     * such as {0}.
     */
    private String getMsg(String subKey, String msg, Object[] objects) {
        return MessagesSupport.getMessage(MSG_BASE_KEY + subKey, objects, msg, null);
    }

    /**
     * 生成报表及单元格信息工作表
     *
     * @param workbook
     * @param reportAndCellInforMap
     */
    private void makeReportMsgSheet(SXSSFWorkbook workbook, Map<String, String> reportAndCellInforMap) {
        // Rows 0 to 9 always hold the same title/value pairs; rows 10 and 11 are added only when
        // sqlName is not blank, which is the case only for sqlId formulas.
        SXSSFSheet sheet = workbook.createSheet(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.sjbbxx", null, "数据报表信息", null));

        CellStyle headstyle = sheet.getWorkbook().createCellStyle();
        Font headfont = sheet.getWorkbook().createFont();
        headfont.setBold(true);
        headstyle.setFont(headfont);

        this.makeReportMsgRow(sheet, 0, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bbmc", null, "报表名称：", null), reportAndCellInforMap.get("reportName"), headstyle);
        this.makeReportMsgRow(sheet, 1, getMsg("jgh", "机构号："), reportAndCellInforMap.get("bankId"), headstyle);
        this.makeReportMsgRow(sheet, 2, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.sjrq", null, "数据日期：", null), reportAndCellInforMap.get("dataDate"), headstyle);

        this.makeReportMsgRow(sheet, 3, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.hmc", null, "行名称：", null), reportAndCellInforMap.get("rowName"), headstyle);
        this.makeReportMsgRow(sheet, 4, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.lmc", null, "列名称：", null), reportAndCellInforMap.get("colName"), headstyle);

        this.makeReportMsgRow(sheet, 5, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.bbid", null, "报表Id：", null), reportAndCellInforMap.get("reportId"), headstyle);
        this.makeReportMsgRow(sheet, 6, MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.ExportSqlDetailDataService.hid", null, "行Id：", null), reportAndCellInforMap.get("rowId"), headstyle);
        this.makeReportMsgRow(sheet, 7, getMsg("lid", "列Id："), reportAndCellInforMap.get("colId"), headstyle);

        this.makeReportMsgRow(sheet, 8, "SQL：", reportAndCellInforMap.get("sql"), headstyle);
        this.makeReportMsgRow(sheet, 9, "SQL Index：", reportAndCellInforMap.get("cellSqlIndex"), headstyle);

        // 公式类型是sqlId
        if (reportAndCellInforMap.containsKey("sqlName") && StringUtil.isNotBlank(reportAndCellInforMap.get("sqlName"))) {
            this.makeReportMsgRow(sheet, 10, getMsg("sqbh", "SQL编号："), reportAndCellInforMap.get("sqlId"), headstyle);
            this.makeReportMsgRow(sheet, 11, getMsg("sqjc", "SQL简称："), reportAndCellInforMap.get("sqlName"), headstyle);
        }

    }

    /**
     * Writes the title in column 0 and the value in column 1 of the given row, both in the bold
     * style passed in.
     */
    private void makeReportMsgRow(SXSSFSheet sheet, int rowNumber, String title, String value, CellStyle headstyle) {
        SXSSFRow rowReportName = sheet.createRow(rowNumber);
        SXSSFCell cellTitle = rowReportName.createCell(0);
        cellTitle.setCellValue(new XSSFRichTextString(title));
        cellTitle.setCellStyle(headstyle);

        SXSSFCell cellValue = rowReportName.createCell(1);
        cellValue.setCellValue(new XSSFRichTextString(value));
        cellValue.setCellStyle(headstyle);
    }

}
