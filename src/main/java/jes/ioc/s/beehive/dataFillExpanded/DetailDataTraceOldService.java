/*
 * Backs the older detail-data trace panel, shown in the south region of a report.
 * getExpandedClickCells marks with an orange CalcResult each cell that has an init or trace
 * formula not starting with "sql". getExpandedDatas then serves a clicked cell: it first runs the
 * cell's trace formulas through SqlParseFunction. Only if that yields nothing does it rewrite each
 * init formula's aggregate query into a plain detail select. Every resulting statement goes
 * through queryOnePageData, which fetches up to 100 rows plus column captions from dna_field_info,
 * while getExpandedPage renders the template from the map filled once in initModel.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.mvel.context.CalcResult;
import jes.ioc.s.beehive.ReportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.FuncJdbcUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 明细数据追溯面板（旧版），当注册到目标单元格中，效果参见{@link #getExpandedClickCells}
 *
 */
@Service
public class DetailDataTraceOldService extends DataFillExpandedFactory {

    private final static Logger logger = Logger.getLogger(DetailDataTraceOldService.class);

    @Autowired
    private ReportService reportService;

    @Autowired
    private JdbcSupportDAO jdbcSupportDAO;

    /**
     * Template variables, filled once in initModel and read by every getExpandedPage call; no
     * other method writes to it.
     */
    private Map<String, Object> map = new HashMap<String, Object>();

    @PostConstruct
    private void initModel(){
        // The text id set below is the same key DetailDataTraceService uses, so both panels share
        // one label key.
        register("detailDataTraceOld",this);
        setText("明细数据追溯");
        setTextId("jes.ioc.s.beehive.dataFillExpanded.DetailDataTraceService.textId");
        setIconCls("table-button");
        setRegion(REGION.south.name());
        setDefPage("gridReconfigureExpanded.js");

        // Runs after setText, so "text" holds the label just set.
        map.put("expanded",false);
        map.put("text", getText());
        map.put("name", getType());
    }

    @Override
    public String getExpandedPage() {
        // Renders vm/beehive/gridReconfigureExpanded.js with the shared map only; no per-request
        // values are added.
        return TextTemplateUtil.mergingByClassPath("vm/beehive/" + getDefPage(), map);
    }

    /**
     * <p>
     * 先按单元格的trace公式查询明细数据；若没有结果，再把init公式的sql改写成明细查询语句。
     * 每条语句的结果见{@link #queryOnePageData}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getExpandedDatas(Map<String, String> params) {
        String bankId = params.get("bankId");
        String dataDate = params.get("dataDate");
        String rowId = params.get("rowId");
        String colId = params.get("colId");
        // The report is loaded for the requested date, while the row and column ids are taken from
        // the request as they are.
        Report report = reportService.getReport(params.get("reportId"), dataDate);

        Cell cell = report.getReportDefine().getCell(rowId, colId);
        List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
        // An unknown cell yields an empty list rather than null.
        if (null == cell) {
            return result;
        }
        List<Formula> traceFormulas = cell.getFormulaByType("trace");
        if (null != traceFormulas && 0 < traceFormulas.size()) {
            for (Formula formula : traceFormulas) { // 公式中以";"分隔多条语句
                // Each ';' becomes "," so the content splits into separate arguments of
                // selects(...); for example a content of "q1;q2" (quotes included) becomes
                // selects("q1","q2"). This call has no try, so a parse error here reaches the
                // caller, unlike the init path below.
                List<String> traceSqls = (List<String>) SqlParseFunction.execute("selects("
                        + formula.getContent().replaceAll(";", "\",\"") + ")", bankId, dataDate);
                /**
                 * 明细追溯： 1.数据区域(前100条) 2.数据字典信息：字段中文名
                 */
                for (String tranceSql : traceSqls) {
                    // One map per statement, in formula order; see queryOnePageData for its keys.
                    Map<String, Object> traceData = queryOnePageData(rowId, colId, report, tranceSql);
                    result.add(traceData);
                }
            }
        }

        // The init fallback runs only when the trace formulas produced no statement at all, which
        // includes a cell without trace formulas.
        if (result.size() == 0) {
            List<Formula> initFormulas = cell.getFormulaByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT);
            if (null != initFormulas && 0 < initFormulas.size()) {
                for (Formula formula : initFormulas) {
                    List<String> initSqls = null;
                    try {
                        // Init content is evaluated as written, without the ';' splitting used for
                        // trace formulas; a failure skips only this formula.
                        initSqls = (List<String>) SqlParseFunction.execute(formula.getContent(), bankId, dataDate);
                    } catch (Exception e) {
                        logger.warn("init公式解析失败不能正确进行数据追溯.", e);
                        continue;
                    }
                    /**
                     * 明细追溯： 1.数据区域(前100条) 2.数据字典信息：字段中文名
                     */
                    for (String initSql : initSqls) {
                        try {
                            // Only the first parsed statement is used, and it must be a SELECT
                            // with a plain query block, otherwise the cast throws and the catch
                            // below skips it.
                            SQLSelectStatement select = (SQLSelectStatement) SQLUtils.parseStatements(initSql, "mock").get(0);
                            SQLSelectQueryBlock qb = (SQLSelectQueryBlock) select.getSelect().getQuery();
                            SQLAggregateExpr expr = null;
                            /**
                             * 第二个查询列可能是包在函数调用里的聚合表达式，此时取函数的第一个参数
                             */
                            Object exprObj = qb.getSelectList().get(1).getExpr();
                            // A second select item wrapped in a function, such as
                            // nvl(sum(t.amt),0), is unwrapped to its first argument sum(t.amt).
                            // Any other shape, or fewer than two select items, throws and is
                            // logged by the catch below.
                            if (exprObj instanceof SQLMethodInvokeExpr) {
                                SQLMethodInvokeExpr method = (SQLMethodInvokeExpr) qb.getSelectList().get(1).getExpr();
                                expr = (SQLAggregateExpr) method.getParameters().get(0);
                            } else {
                                expr = (SQLAggregateExpr) qb.getSelectList().get(1).getExpr();
                            }
                            List<SQLExpr> arguments = expr.getArguments();
                            String f = SQLUtils.toSQLString(arguments.get(0));
                            // Keeps only the table alias of the aggregated column: sum(t.amt)
                            // gives "t.*" and sum(amt) gives "*". Because the test is > 0, a dot
                            // at position 0 also falls back to "*".
                            if (f.indexOf('.') > 0) {
                                f = f.substring(0, f.indexOf('.')) + ".*";
                            } else {
                                f = "*";
                            }

                            // Only FROM and WHERE survive, so GROUP BY and the other select items
                            // are dropped. For example, select t.k, sum(t.amt) from T t where
                            // t.d=1 group by t.k becomes select t.* from T t where t.d=1.
                            String endSql = "select " + f + " from " + SQLUtils.toSQLString(qb.getFrom())
                                    + (qb.getWhere() != null ? " where " + SQLUtils.toSQLString(qb.getWhere()) : "");
                            Map<String, Object> initData = queryOnePageData(rowId, colId, report, endSql);
                            result.add(initData);
                        } catch (Exception e) {// 解析sql失败的不能正确追溯
                            logger.warn("SQL语句解析失败不能正确进行数据追溯.",e);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * 查询一页明细数据，并从数据字典中取出字段中文名
     */
    private Map<String, Object> queryOnePageData(String rowId, String colId, Report report, String endSql) {
        // At most 100 rows are fetched, and the field names come from a separate call on the same
        // SQL text.
        List<Map<String, Object>> values = JdbcSupportDAO.getMaxCountDatas(endSql, 100);
        List<String> fieldIds = JdbcSupportDAO.getFieldName(endSql);

        // Joins the names as A','B so that wrapping them in (' ') gives field_name in ('A','B').
        String fieldsStr = StringUtil.collectionToDelimitedString(fieldIds, "','");
        // Only fields with a non-empty FIELD_DESCRIPTION get a caption; the length expression
        // comes from FuncJdbcUtil.
        String sql = "select DISTINCT FIELD_NAME COLID,FIELD_DESCRIPTION ALIAS from dna_field_info where "
                + "field_name in ('" + fieldsStr + "') and " + FuncJdbcUtil.length("FIELD_DESCRIPTION") + ">0";

        List<Map<String, Object>> columIdNames = jdbcSupportDAO.queryForList(sql);
        Map<String, String> columMap = new HashMap<String, String>();
        // When one field has several distinct descriptions, the last row returned wins; fields
        // without a description are absent from the map.
        for (Map<String, Object> idName : columIdNames) {
            columMap.put((String) idName.get("COLID"), (String) idName.get("ALIAS"));
        }

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("datas", values);
        dataMap.put("fields", fieldIds);
        dataMap.put("colums", columMap);
        // indexName is the row name and the column name joined by a dot; both lookups expect the
        // ids to exist in the report definition.
        dataMap.put(
                "indexName",
                report.getReportDefine().getRow(rowId).getRowName() + "."
                        + report.getReportDefine().getCol(colId).getColName());
        dataMap.put("sql", endSql);

        return dataMap;
    }

    /**
     * Parses a sample aggregate query, renames its aggregated column to "*" and prints it and the
     * FROM clause, using the same druid calls as the init rewrite.
     */
    public static void main(String[] args) {
        SQLSelectStatement select = (SQLSelectStatement) SQLUtils.parseStatements(
                "select i.b, sum(t.abc) c from (select * from abf) t inner join i on t.a=i.a group by i.b", "mock")
                .get(0);
        SQLSelectQueryBlock qb = (SQLSelectQueryBlock) select.getSelect().getQuery();
        SQLAggregateExpr expr = (SQLAggregateExpr) qb.getSelectList().get(1).getExpr();
        List<SQLExpr> arguments = expr.getArguments();
        SQLPropertyExpr sqlExpr = (SQLPropertyExpr) arguments.get(0);
        sqlExpr.setName("*");
        System.out.println(SQLUtils.toSQLString(sqlExpr));
        System.out.println(SQLUtils.toSQLString(qb.getFrom()));
    }

    /**
     * <p>
     * 标记可追溯的单元格
     */
    @Override
    public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
        /**
         * <li>注册值reportId,dataDate,bankId
         */
        Map<String, Object> m = new HashMap<String, Object>();
        // Parameters arrive as Object and are cast to String; reportId and dataDate select the
        // report, and bankId is only copied into each CalcResult.
        String reportId = (String) params.get("reportId");
        String dataDate = (String) params.get("dataDate");
        String bankId = (String) params.get("bankId");
        Report report = reportService.getReport(reportId, dataDate);
        ReportDefine reportDefine = report.getReportDefine();
        /**
         * <li>查找出目标公式表{@linkplain ReportDefine#getFormulasByType(String)}
         * <li>获取init公式
         */
        Map<FormulaKey, Formula> initFormulas = report.getReportDefine().getFormulasByType(
                ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT);
        /**
         * <li>获取trace公式
         */
        Map<FormulaKey, Formula> traceFormulas = report.getReportDefine().getFormulasByType("trace");

        // Keys from both formula maps are merged, so a cell with both formula types is marked
        // once.
        Map<FormulaKey, Formula> allFormulas = new HashMap<FormulaKey, Formula>();
        /**
         * <li>去除以sql开头的公式,其余公式放入allFormulas中
         */
        putFormulasNotSqlFunction(allFormulas, initFormulas);
        putFormulasNotSqlFunction(allFormulas, traceFormulas);

        // No eligible formula gives an empty map, not null.
        if (0 == allFormulas.size()) {
            return m;
        }

        for (FormulaKey key : allFormulas.keySet()) {
            String rowId = key.getRowId();
            String colId = key.getColId();
            /**
             * <li>修改cell格式成{@linkplain CalcResult}
             * <li>编码规则:rowId,colId以{@linkplain ReportGlobalConfig#CELLID_SEPARATION}连接
             */

            Row row = reportDefine.getRows().get(rowId);
            Col col = reportDefine.getCol(colId);
            // Each marked cell gets a CalcResult built with 0 as its last argument and the
            // b_orange style, keyed by rowId, CELLID_SEPARATION and colId.
            CalcResult calcResult = new CalcResult(reportId, bankId, dataDate, row, col, 0);
            calcResult.setCls(CalcResult.CLS.b_orange.toString());
            m.put(rowId + ReportGlobalConfig.CELLID_SEPARATION + colId, calcResult);
        }

        return m;
    }

    private void putFormulasNotSqlFunction(Map<FormulaKey, Formula> allFormulas, Map<FormulaKey, Formula> targetFormulas) {
        // A null target or an empty or null source leaves allFormulas unchanged.
        if (null == allFormulas || null == targetFormulas || targetFormulas.isEmpty()) {
            return;
        }

        for (FormulaKey key : targetFormulas.keySet()) {
            Formula formula = targetFormulas.get(key);
            // Skips content whose trimmed text starts with "sql", which includes the sqlId trace
            // formulas that DetailDataTraceService marks; the content must not be null.
            if (!formula.getContent().trim().startsWith("sql")) {
                allFormulas.put(key, formula);
            }
        }
    }
}
