/*
 * Runs report operations for one report, bank and data date: formula calculation with row
 * expansion, data initialisation and recovery from a backup table, summary from child banks,
 * verification, warnings and total-versus-parts checks. It also holds the batch driver that fans
 * these operations out over many reports and banks. The single-report methods read and write the
 * ReportData held in the thread's MVEL CalcContext, so that context must be bound first; operate
 * does this through Engine.getContextInstance. batchOperation writes a BatchInfo row, sorts the
 * requested operations, and submits initialisation, then data operations, then status operations
 * to a BatchContainerExecutor. Each submitted task calls back into operate, progress goes to
 * BatchDetailsManager, and the batch table's stop flag is polled between steps.
 */
package jes.ioc.s.beehive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.annotation.PostConstruct;

import jes.beehive.batch.BatchCallable;
import jes.beehive.batch.BatchTask;
import jes.beehive.entity.BatchErr;
import jes.beehive.entity.BatchInfo;
import jes.beehive.entity.Operate;
import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.TaskTemplateKey;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.cell.CellView;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.CalcStatus;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.BHVariableResolverFactory;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.beehive.mvel.function.Function;
import jes.beehive.mvel.function.MultiColMaps;
import jes.ioc.dao.beehive.BatchErrMapper;
import jes.ioc.dao.beehive.BatchInfoMapper;
import jes.ioc.dao.beehive.ReportStatusMapper;
import jes.ioc.dao.beehive.TaskInstanceBanksMapper;
import jes.ioc.dao.beehive.TaskInstanceReportsMapper;
import jes.ioc.dao.beehive.TaskTemplateMapper;
import jes.pub.entity.Inst;
import jes.pub.runtime.BatchContainerExecutor;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesDebugException;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.ObjectBuilder;
import jes.tools.ParentChildSummary;
import jes.tools.TwoValues;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.mvel2.MvelContextManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 报表操作服务
 * <p>
 * 功能：
 * 1.公式计算
 * 2.数据初始化与恢复
 * 3.机构汇总
 * 4.校验、告警及总分校验
 * 5.批量任务的调度与记录
 */
@Service
public class ReportOperateService {
    /**
     * 日志
     */
    private static final Logger logger = Logger.getLogger(ReportOperateService.class);

    /**
     * i18n 用的包路径参数
     */
    private static final String messageClassKey = "beehive.src.jes.ioc.web.c.beehive.ReportOperateService.";

    /**
     * Used only by the batchOperation overload that expands a whole task instance into its list of
     * bank ids.
     */
    @Autowired
    private TaskInstanceBanksMapper taskInstanceBanksMapper;
    /**
     * Reads and writes the status rows keyed by subsystem, report, bank and date that init, verify
     * and totalVerifyResult update: input, verify, total-verify and warning status.
     */
    @Autowired
    private ReportStatusMapper reportStatusMapper;
    /**
     * Supplies the report ids that belong to a task instance; both instance-based batchOperation
     * overloads depend on it.
     */
    @Autowired
    private TaskInstanceReportsMapper taskInstanceReportsMapper;
    /**
     * Read only through Login.getCachedSummaryList in getChildSummary, and only when a summary
     * type id is given.
     */
    @Autowired
    private SummaryRelaMapper summaryRelaMapper;
    /**
     * 机构DAO
     */
    @Autowired
    private InstMapper instMapper;
    /**
     * 批量信息DAO
     */
    @Autowired
    private BatchInfoMapper batchInfoMapper;
    /**
     * 批量错误信息DAO
     */
    @Autowired
    private BatchErrMapper batchErrMapper;
    /**
     * 报表服务
     */
    @Autowired
    private ReportService reportService;
    /**
     * 任务DAO
     */
    @Autowired
    private TaskTemplateMapper taskTemplateMapper;
    /**
     * Only the list form of writeBatchErr uses this, to insert many error rows through one MyBatis
     * batch.
     */
    @Autowired
    private MybatisBatchDAO mybatisBatchDAO;
    /**
     * whoAmI().getServerName() tags batch rows with this node, both in the startup cleanup and in
     * writeBatchInfo's host column.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Keeps per-batch progress counters. detailStart sets an expected count, updateDetails
     * advances it by one, detailEnd closes it and removeDetails discards every entry of a batch.
     */
    @Autowired
    private BatchDetailsManager batchDetailsManager;

    /**
     * Spring的上下文加载完成后调用,把报表服务注入计算引擎,加载机构缓存,并清理本节点的跑批信息
     */
    @PostConstruct
    public void initReportManager() {
        // The static Engine receives the ReportService here, before any formula in this class is
        // evaluated.
        Engine.initReportService(reportService);
        // Fills the bank cache that verify and getChildSummary later read through the same
        // Login.getCachedBank call.
        Login.getCachedBank(instMapper);
        // Batch rows left behind by this server are reset on start. A failure is only logged, so
        // bean creation still succeeds.
        try {
            batchInfoMapper.updateRunFlagOnSystemStart(clusterService.whoAmI().getServerName());
        } catch (Exception e) {
            logger.error("清理本节点的跑批信息失败", e);
        }
    }

    /**
     * 从数据库中获取操作类型
     *
     * @return
     */
    public List<Operate> getAllOperateList() {
        // btnFlag true drops the V4 filter and batchFlag false keeps only rows with V7 = 'Y'. The
        // result is every batch-enabled operation, whether or not it is linked to a button.
        return getOperateList(true, false);
    }

    /**
     * 从数据库中获取操作类型
     *
     * @return
     */
    public List<Operate> getOperateList() {
        // Keeps only rows with V4 = 'Y', with neither the batch filter nor the simple-edition
        // filter applied.
        return getOperateList(false, true);
    }

    /**
     * 从数据库中获取操作类型
     *
     * @return
     */
    public List<Operate> getOperateList(boolean batchFlag) {
        // The button filter always applies. batchFlag false adds the V7 = 'Y' filter, and true
        // drops it.
        return getOperateList(false, batchFlag);
    }

    /**
     * 从数据库中获取操作类型
     *
     * @return
     */
    public List<Operate> getOperateLists() {
        // The only entry point that passes simpleFlag false, which adds the V9 = 'Y' filter on top
        // of the V4 = 'Y' button filter.
        return getOperateLists(false, true, false);
    }

    /**
     * 从数据库中获取操作类型
     *
     * @param btnFlag   true加载所有操作, false只加载按钮关联的操作
     * @param batchFlag true加载所有操作, false只加载批量标志为Y的操作
     * @return
     */
    private List<Operate> getOperateList(final boolean btnFlag, final boolean batchFlag) {
        // Fixes simpleFlag to true, so callers of this overload never get the V9 filter.
        return getOperateLists(btnFlag, batchFlag, true);
    }

    /**
     * 从数据库中获取操作类型
     *
     * @param btnFlag    true加载所有操作, false只加载按钮关联的操作
     * @param batchFlag  true加载所有操作, false只加载批量标志为Y的操作
     * @param simpleFlag true加载所有操作, false只加载简版标志为Y的操作
     * @return
     */
    private List<Operate> getOperateLists(final boolean btnFlag, final boolean batchFlag, final boolean simpleFlag) {
        // The cache key embeds all three booleans, so each flag combination has its own entry, for
        // example BEEHIVE_REPORT_OPERATE_LIST_false_true_true. The loader below runs only when
        // that key has no value yet.
        return Login.getBCacheValue("BEEHIVE_REPORT_OPERATE_LIST_" + btnFlag + "_" + batchFlag + "_" + simpleFlag,
                new ObjectBuilder<List<Operate>>() {
                    @Override
                    public List<Operate> getObject() {
                        // A false flag appends its column test and a true flag appends nothing.
                        // Rows are ordered by V5, which is not itself copied onto Operate.
                        String sql = "SELECT INFO_KEY, INFO_VALUE, V1, V2, V3, V4, V6, V7,V8,V9 FROM jes_dev_info"
                                + " WHERE INFO_TYPE='MVEL_OPERATE_TYPE' " + (btnFlag ? "" : "AND V4 = 'Y'")
                                + (batchFlag ? "" : " AND V7 = 'Y'") + (simpleFlag ? "" : "AND V9 = 'Y'") + " ORDER BY V5";
                        return JdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<List<Operate>>() {
                            @Override
                            public List<Operate> extractData(ResultSet rs1) throws SQLException, DataAccessException {
                                List<Operate> l1 = new ArrayList<Operate>();
                                while (rs1.next()) {
                                    Operate oper1 = new Operate();
                                    oper1.setOperId(rs1.getString("INFO_KEY"));
                                    oper1.setOperName(rs1.getString("INFO_VALUE"));
                                    oper1.setOperType(rs1.getString("V1"));
                                    oper1.setMaxGroup(rs1.getString("V2"));
                                    oper1.setStartGroup(rs1.getString("V3"));
                                    oper1.setBtnFlag(rs1.getString("V4"));
                                    oper1.setSystemFlag(rs1.getString("V6")); // 是否系统功能项
                                    oper1.setBatchFlag(rs1.getString("V7"));
                                    oper1.setSaveVerifyFlag(rs1.getString("V8")); // 是否進行保存校驗的功能
                                    oper1.setSimpleFlag(rs1.getString("V9")); // 简版才有的功能Y
                                    l1.add(oper1);
                                }
                                // The list is cached and shared by every caller, so it is wrapped
                                // read-only; calling add on it throws
                                // UnsupportedOperationException.
                                return Collections.unmodifiableList(l1);
                            }
                        });
                    }
                });
    }

    /**
     * 从数据库中加载操作类型
     *
     * @return 返回Map: key:operateId
     */
    public Map<String, Operate> getAllOperateMap() {
        // Unlike the list variants, this map is unfiltered and keyed by INFO_KEY. batchOperation
        // looks up requested operation ids here and drops any id that is not found.
        return Login.getBCacheValue("BEEHIVE_REPORT_OPERATE_MAP", new ObjectBuilder<Map<String, Operate>>() {
            @Override
            public Map<String, Operate> getObject() {
                String sql = "SELECT INFO_KEY, INFO_VALUE, V1, V2, V3, V4, V6,V7,V8 FROM jes_dev_info "
                        + "WHERE INFO_TYPE='MVEL_OPERATE_TYPE' ";
                Map<String, Operate> map = JdbcSupportDAO.getJdbcTemplate().query(sql,
                        new ResultSetExtractor<Map<String, Operate>>() {
                            @Override
                            public Map<String, Operate> extractData(ResultSet rs) throws SQLException,
                                    DataAccessException {
                                // A LinkedHashMap keeps the database row order. V9 is not
                                // selected, so simpleFlag stays unset on these Operate objects.
                                Map<String, Operate> l = new LinkedHashMap<String, Operate>();
                                while (rs.next()) {
                                    Operate oper = new Operate();
                                    oper.setOperId(rs.getString("INFO_KEY"));
                                    oper.setOperName(rs.getString("INFO_VALUE"));
                                    oper.setOperType(rs.getString("V1"));
                                    oper.setMaxGroup(rs.getString("V2"));
                                    oper.setStartGroup(rs.getString("V3"));
                                    oper.setBtnFlag(rs.getString("V4"));
                                    oper.setSystemFlag(rs.getString("V6")); // 是否系统功能项
                                    oper.setBatchFlag(rs.getString("V7"));
                                    oper.setSaveVerifyFlag(rs.getString("V8")); // 是否進行保存校驗的功能
                                    l.put(oper.getOperId(), oper);
                                }
                                return l;
                            }
                        });
                // A null query result raises JesMetaDataDefineException naming the missing
                // definition instead of returning null.
                if (map == null) {
                    throw new JesMetaDataDefineException("beehive子系统需要的jes_dev_info.MVEL_OPERATE_TYPE信息未定义");
                }
                return map;
            }
        });

    }


    /**
     * 从数据库中加载数据变更操作类型,包括了batchImport, modify, excelImport三种数据变更操作
     *
     * @return 返回Map: key:operateId
     */
    public Map<String, Operate> getDataHistoryModifyTypeMap() {
        // Not cached: each call queries the table again and then appends three fixed entries, so
        // edits to the table show up at once.
        String sql = "SELECT INFO_KEY, INFO_VALUE FROM jes_dev_info WHERE INFO_TYPE='MVEL_OPERATE_TYPE' ";
        return JdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<Map<String, Operate>>() {
            @Override
            public Map<String, Operate> extractData(ResultSet rs) throws SQLException, DataAccessException {
                Map<String, Operate> l = new LinkedHashMap<String, Operate>();
                while (rs.next()) {
                    Operate oper = new Operate();
                    oper.setOperId(rs.getString("INFO_KEY"));
                    oper.setOperName(rs.getString("INFO_VALUE"));
                    l.put(oper.getOperId(), oper);
                }
                // The three extra ids go in after the database rows. If the table already holds
                // one of these ids, its name is replaced, and the LinkedHashMap keeps the entry in
                // its first position.
                Operate oper1 = new Operate();
                oper1.setOperId("batchImport");
                oper1.setOperName(MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataFill.list.pldr", null,
                        "批量导入", null));
                l.put(oper1.getOperId(), oper1);
                Operate oper2 = new Operate();
                oper2.setOperId("modify");
                oper2.setOperName(MessagesSupport.getMessage("dis.resources.vm.dis2.templateDesigner.xg", null, "修改",
                        null));
                l.put(oper2.getOperId(), oper2);
                Operate oper3 = new Operate();
                oper3.setOperId("excelImport");
                oper3.setOperName("excel" + MessagesSupport.getMessage("jes.WebContent.res.js.sys.listUser.dr", null,
                        "导入", null));
                l.put(oper3.getOperId(), oper3);
                return l;
            }
        });
    }

    /**
     * 从数据库中加载要隐藏的 页面按钮 plugin
     *
     * @return 返回Map: key:pluginId
     */
    public Map<String, String> getHidePlugins() {
        // Maps plugin id (INFO_KEY) to V1 for this subsystem's REPORT_PLUGIN_HIDE rows, cached
        // under one fixed key.
        return Login.getBCacheValue("BEEHIVE_REPORT_PLUGIN_HIDE_LIST", new ObjectBuilder<Map<String, String>>() {
            @Override
            public Map<String, String> getObject() {
                String sql = "SELECT INFO_KEY, INFO_VALUE, V1, V2, V3, V4, V6, V7,V8 FROM jes_dev_info "
                        + "WHERE INFO_TYPE='REPORT_PLUGIN_HIDE' AND SS_ID='BEEHIVE'";
                Map<String, String> map = JdbcSupportDAO.getJdbcTemplate().query(sql,
                        new ResultSetExtractor<Map<String, String>>() {
                            @Override
                            public Map<String, String> extractData(ResultSet rs) throws SQLException,
                                    DataAccessException {
                                Map<String, String> l = new HashMap<String, String>();
                                while (rs.next()) {
                                    l.put(rs.getString("INFO_KEY"), rs.getString("V1"));
                                }
                                return l;
                            }
                        });
                return map;
            }
        });

    }

    /**
     * 公式计算
     *
     * @param operId
     * @param reportId
     * @param ddate
     * @param bankId
     * @return
     * @throws Exception 
     */
    public ReportData calc(String operId, String reportId, String ddate, String bankId) throws Exception {
        // Loads the definition effective at ddate. This path always saves the data and resets the
        // report status afterwards.
        Report report = reportService.getReport(reportId, ddate);
        return calc(operId, report, ddate, bankId, true);
    }

    /**
     * @param operId
     * @param report
     * @param ddate
     * @param bankId
     * @param updateStatus 是否保存数据并更新报表状态
     * @return
     * @throws Exception 
     */
    public ReportData calc(String operId, Report report, String ddate, String bankId, boolean updateStatus) throws Exception {
        // Only formulas whose type matches operId are evaluated. If there are none, the private
        // calc skips evaluation but still does the save and the context update.
        ReportDefine reportDefine = report.getReportDefine();
        Map<FormulaKey, Formula> formulas = reportDefine.getFormulasByType(operId);
        return calc(report, ddate, bankId, updateStatus, formulas);
    }

    /**
     * @param report
     * @param ddate
     * @param bankId
     * @param formulas 要计算的公式
     * @return
     * @throws Exception 
     */
    private ReportData calc(Report report, String ddate, String bankId, boolean updateStatus, Map<FormulaKey, Formula> formulas) throws Exception {
        String reportId = report.getReportId();
        ReportDefine reportDefine = report.getReportDefine();
        // The calc context is bound to the thread, and the ReportData taken from it is the same
        // object the engine reads and writes while formulas run.
        CalcContext context = (CalcContext) MvelContextManager.getContext();
        ReportData reportData = context.getReportData();
        if (null != formulas) {
            // 需要计算的公式
            List<Formula> calcFormulaList = new ArrayList<Formula>();
            // An empty formula map behaves like null: nothing is evaluated, but the save, the
            // status reset and the context update below still happen.
            if (!CollectionUtils.isEmpty(formulas)) {
                for (Formula formula : formulas.values()) {
                    String rowId = formula.getRowId();
                    String colId = formula.getColId();
                    // Formulas whose cell is not defined are logged and dropped here, so they
                    // never enter the retry loop below.
                    Cell cell = reportDefine.getCell(rowId, colId);
                    if (null == cell) {
                        logger.error("caliberId:" + reportDefine.getCaliber().getCaliberId() + "reportId:" + reportId
                                + " rowId:" + rowId + " colId:" + colId + "单元格未定义！");
                        continue;
                    }
                    // 汇总公式的单元格必须为数值类型
                    if (formula.isTotal() && !cell.isNumeric()) {
                        logger.warn("caliberId:" + reportDefine.getCaliber().getCaliberId() + "reportId:" + reportId
                                + " rowId:" + rowId + " colId:" + colId + " 不是数值类型，无法进行汇总！");
                        continue;
                    }

                    // 处理行展开
                    // 获取行的展开范围
                    ReportData.Expend exp = getRowExpend(reportData, cell);
                    // Every row of the expansion range is marked HASFORMULA before any formula
                    // runs, and a missing CellValue is created first. All targets therefore start
                    // out pending instead of carrying CALCSUCCESS from an earlier run.
                    for (int r = exp.getStart(); r <= exp.getEnd(); r++) {
                        CellValue cellValue = reportData.get(r, cell.getColNum());
                        if (cellValue == null) {
                            cellValue = new CellValue(cell);
                            reportData.put(r, cell.getColNum(), cellValue);
                        }
                        cellValue.setCalcStatus(CalcStatus.HASFORMULA);
                    }

                    calcFormulaList.add(formula);
                }

                // Present only on operate's batch path, and drives the progress update below. Its
                // monitor type may have been switched to calc by operate.
                BatchTask batchTask = (BatchTask) context.get("_batchTask");

                // 公式之间有引用关系时，等待计算的公式需要重新计算
                int checkNum = calcFormulaList.size();
                // Retry loop. Each round evaluates the pending list and collects the formulas
                // whose cell ended up WAITCALC, and the loop ends when a round collects none.
                // Example: 5 formulas, 2 waiting after round one and none after round two, so
                // checkNum goes 5, 2, 0. An empty list starts with checkNum 0 and runs no round.
                while (checkNum != 0) {
                    // 这一轮需要重新计算的
                    List<Formula> reCalcFormulaList = new ArrayList<Formula>();
                    Formula tmpformula = null;
                    for (Formula formula : calcFormulaList) {
                        tmpformula = formula;
                        String rowId = formula.getRowId();
                        String colId = formula.getColId();

                        Cell cell = reportDefine.getCell(rowId, colId);
                        // The engine reads the current cell from the context, so it is reset
                        // before each formula.
                        context.setCell(cell); // cell

                        // 判断是否为行展开
                        int start = reportData.getStart(rowId);
                        int end = reportData.getEnd(rowId);
                        // 是否为行展开,行展开就需要循环计算每一行上的数据
                        if (0 < start && start != end) {
                            // getEnd is read again on each pass because a list result changes the
                            // range through reorgExpend. A true return means the whole expanded
                            // block has just been written, so the remaining rows are skipped.
                            for (int r = reportData.getStart(rowId); r <= reportData.getEnd(rowId); r++) {
                                // 返回展开的结果集时,整行已经处理完,结束循环
                                if (singleCalc(report, formula, r, reCalcFormulaList)) break;
                            }
                        } else {
                            // An end of -1 means no range is recorded for the row, so the cell's
                            // design row number is used instead.
                            if (-1 == end) {
                                end = cell.getRowNum();
                            }
                            singleCalc(report, formula, end, reCalcFormulaList);
                        }

                        // 更新任务的明细笔数
                        if (null != batchTask) {
                            // Progress advances only when the formula's cell, found by row and
                            // column id, reached CALCSUCCESS. A formula that waits is counted in
                            // the round where it finally succeeds.
                            CellValue cellValue = reportData.get(rowId, colId);
                            if (CalcStatus.CALCSUCCESS.equals(cellValue.getCalcStatus())) {
                                batchDetailsManager.updateDetails(report.getReportId(), context.getBankId(),
                                        context.getDataDate(), batchTask.getMonitorType());
                            }
                        }
                    }

                    // 重新计算的公式数没有减少,说明存在循环引用
                    if (checkNum == reCalcFormulaList.size()) {
                        // tmpformula holds the last formula of the round, so the message names
                        // that formula, which need not be one inside the cycle. Example: if all 3
                        // waiting formulas wait again, the count stays 3 and this throws.
                        throw new Exception("计算公式出现死循环，请检查rowId:[" + tmpformula.getRowId() + "],colId:["
                                + tmpformula.getColId() + "]公式:" + tmpformula.getContent());
                    }
                    // The next round runs only the formulas that waited, in the order they were
                    // collected.
                    checkNum = reCalcFormulaList.size();
                    calcFormulaList.clear();
                    calcFormulaList.addAll(reCalcFormulaList);
                }

            }
        }
        // With updateStatus the data is saved and the status reset. totalVerifyResult calls total
        // with false, so the summed values are only computed, not saved.
        if (updateStatus) {
            reportService.saveReportData(reportData);
            reportService.resetReportStatus(reportId, ddate, bankId, report.getSsId());
        }
        // 计算结果保存在上下文中
        reportService.updateReportDataToContext(reportData);
        return reportData;
    }

    // 获取行展开范围
    private ReportData.Expend getRowExpend(ReportData reportData, Cell cell) {
        // Works out the physical row range for the cell's design row. A range already recorded
        // (start != -1) is returned unchanged; otherwise one is derived and written into the
        // Expend object returned by reportData.getExpend.
        Report report = reportData.getReport();
        ReportDefine reportDefine = report.getReportDefine();
        String rowId = cell.getRowId();
        // 当前行已经确定展开的行
        ReportData.Expend exp = reportData.getExpend(rowId);
        int start = exp.getStart();
        int end = exp.getEnd();
        if (-1 == start) {
            // For variable-length reports the range is taken from the nearest earlier row that
            // already has an end, shifted by the distance in row numbers between them.
            if (report.isRowLength()) {
                /*
                 * 向上查找已确定展开范围的行,如果上一行还没有展开范围,就继续找上一行的上一行
                 */
                Row row = null;
                String tmpRowId = rowId;
                // Walks upward with getPrevRow until a row with a known end is found. An exception
                // from getPrevRow is treated as reaching the top, with row null.
                do {
                    try {
                        row = reportDefine.getPrevRow(tmpRowId);
                    } catch (Exception e) {
                        row = null;
                    }
                    if (null != row) {
                        end = reportData.getEnd(row.getRowId());
                        tmpRowId = row.getRowId();
                    }
                } while (-1 == end && null != row);
                // 当前行与找到的行是否在同一位置
                boolean rowParallel = true;
                // Example: the nearest resolved row has real row number 3 and end 10, and the cell
                // sits on design row 5. Then cz is 2, and start and end both become 12. If the
                // cell's row number equals the found row's, cz is 0 and start stays -1, which
                // falls through to the cell's own row.
                if (null != row && row.getRealRowNum() != cell.getRowNum()) {
                    rowParallel = false;
                }

                // 按与找到的行的行号差值偏移展开范围
                int cz = 0;
                if (null != row) {
                    cz = cell.getRowNum() - row.getRealRowNum();
                }
                if (!rowParallel) {
                    start = end + cz;
                    end += cz;
                }

                // Reached when no earlier resolved row exists, or when the found row has the
                // cell's own row number.
                if (-1 == start) {
                    // 没有展开
                    start = cell.getRowNum();
                    end = cell.getRowNum();
                }

            } else {
                // 当前行要计算的范围
                start = cell.getRowNum();
                end = cell.getRowNum();
            }
            // The derived range is stored back into exp, the object obtained from
            // reportData.getExpend for this row id.
            exp.setStart(start);
            exp.setEnd(end);
        }
        return exp;
    }

    // 单个公式的运算处理
    private boolean singleCalc(Report report, Formula formula, int currentRowNum, List<Formula> reCalcFormulaList) {
        // 结果是否为行展开的结果集
        boolean isBacth = false;
        // Evaluates one formula at one physical row and writes the result into the context's
        // ReportData. It returns true only for a List result, which means the rows from
        // currentRowNum downward were rewritten and the caller must leave its old range. A
        // WAITCALC cell queues the formula for another round and stores nothing.
        ReportDefine reportDefine = report.getReportDefine();
        CalcContext context = (CalcContext) MvelContextManager.getContext();
        ReportData reportData = context.getReportData();
        Cell cell = reportDefine.getCell(formula.getRowId(), formula.getColId());

        // Set before Engine.calc so the evaluation sees the physical row being filled, which
        // changes on each pass over an expanded row.
        context.setRowNum(currentRowNum); // 设置当前行号

        // Per-formula logging is on when the config key '<ssId>.<ssId>_BATCH_OPER_LOG' is Y, in a
        // dev environment, or with debug logging enabled. It writes at warn level.
        boolean bol = "Y".equals(JesConfig.getConfigValue(report.getSsId() + "." + report.getSsId()
                + "_BATCH_OPER_LOG", "N"));
        if (bol || JesConfig.isDevEnv() || logger.isDebugEnabled()) {
            logger.warn("start calc--- reportId[" + report.getReportId() + "] bankId[" + context.getBankId()
                    + "] dataDate[" + context.getDataDate() + "] rowId[" + formula.getRowId() + "] colId["
                    + formula.getColId() + "] formula[" + formula.getContent() + "]");
        }
        Object resultObject = Engine.calc(formula);// mvel 公式计算
        if (bol || JesConfig.isDevEnv() || logger.isDebugEnabled()) {
            logger.warn("end calc--- reportId[" + report.getReportId() + "] bankId[" + context.getBankId()
                    + "] dataDate[" + context.getDataDate() + "] rowId[" + formula.getRowId() + "] colId["
                    + formula.getColId() + "] result[" + resultObject + "]");
        }

        // The status is checked after evaluation. If the target cell is now WAITCALC, the result
        // is discarded, the formula is queued, and the cell goes back to HASFORMULA so the next
        // round starts from the same pending state.
        CellValue cellValue = reportData.get(currentRowNum, cell.getColNum());
        // 引用的单元格还在等待计算
        if (null != cellValue && cellValue.getCalcStatus().equals(CalcStatus.WAITCALC)) {
            reCalcFormulaList.add(formula);// 放到需要再计算的公式list对象中
            cellValue.setCalcStatus(CalcStatus.HASFORMULA);
        }
        // 行展开的算法
        else if (resultObject instanceof List) {
            String rowId = cell.getRowId();
            Row row = reportDefine.getRow(rowId);
            // Rows are inserted and removed only when the report is variable-length and the design
            // row allows expansion. Otherwise the block overwrites existing rows in place.
            boolean rowExpend = report.isRowLength() && row.isExpend();
            if (rowExpend) {
                // The old expansion is removed before rows are added, so the row count follows the
                // size of the new result.
                reportData.removeExpendRow(rowId); // 删除展开部分的行
            }
            int rowNum = currentRowNum;
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) resultObject;
            for (Map<String, Object> map : resultList) {
                // 行展开
                if (rowExpend) {
                    reportData.addRow(rowNum); // 添加展开的行
                }
                // Values are placed in the map's iteration order, not by key name.
                Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
                // 从公式所在列开始依次填值
                int colNum = cell.getColNum();
                while (it.hasNext()) {
                    Map.Entry<String, Object> entry = it.next();
                    CellValue cv = reportData.get(rowNum, colNum);
                    // 不存在,创建单元格
                    if (null == cv) {
                        Cell tcell;
                        // 展开的行按公式所在行的单元格定义
                        if (report.isRowLength() && rowExpend) {
                            tcell = reportDefine.getCell(formula.getRowId(), reportDefine.getCol(colNum).getColId());
                        } else {
                            tcell = reportDefine.getCell(rowNum, colNum);
                        }
                        cv = new CellValue(tcell);
                        reportData.put(rowNum, colNum, cv);
                    }
                    cv.setValueFromDb(StringUtil.convertToStr(entry.getValue()));
                    cv.setCalcStatus(CalcStatus.CALCSUCCESS);
                    colNum++;
                }
                rowNum++;
            }
            // 如果为空,增加一行数据
            if (CollectionUtils.isEmpty(resultList) && rowExpend) {
                reportData.addRow(rowNum);
                CellValue cv = new CellValue(cell);
                cv.setCalcStatus(CalcStatus.CALCSUCCESS);
                reportData.put(rowNum, cell.getColNum(), cv);
                rowNum++;
            }
            // rowNum points one past the last written row, and after the decrement it is the last
            // row. Example: 3 maps from row 5 leave rowNum at 8, then 7, and reorgExpend records 7
            // as the end.
            rowNum--; // 减1
            reportData.reorgExpend(rowId, rowNum); // 重组展开范围
            isBacth = true;
        }
        // 普通单值结果
        else {
            if (null == cellValue) {// 单元格为空时，需要创建单元格
                cellValue = new CellValue(cell);
                reportData.put(currentRowNum, cell.getColNum(), cellValue);
            }
            // Void.VOID means the formula returned no value. The cell keeps its current value but
            // is still marked CALCSUCCESS.
            if (jes.beehive.mvel.function.Void.VOID != resultObject) {
                cellValue.setValueFromDb(StringUtil.convertToStr(resultObject));
            }
            cellValue.setCalcStatus(CalcStatus.CALCSUCCESS);
        }
        return isBacth;
    }

    /**
     * @param operId
     * @param taskTemplateId
     * @param reportId
     * @param ddate
     * @param insts
     * @param batchId
     */
    public void init(String operId, String taskTemplateId, String reportId, String ddate, String[] insts, String batchId) {
        // Passes a null ssId, so the report's own subsystem id is used.
        init(operId, taskTemplateId, reportId, ddate, insts, batchId, null);
    }

    /**
     * Brings each listed bank's data for one report and date to its starting state. Banks whose
     * status is UNINIT are filled from formulas of type operId, or cleared when there are none.
     * Every other bank gets its data restored from the backup table through recoverData. Both
     * groups end with input status INPUT and NOTRUN for verify, total verify and warning. A
     * non-blank batchId turns on progress reporting.
     */
    public void init(String operId, String taskTemplateId, String reportId, String ddate, String[] insts, String batchId, String ssId) {
        Report report = reportService.getReport(reportId, ddate);
        ReportDefine reportDefine = report.getReportDefine();
        //update status
        ReportStatus reportStatusPersistent = new ReportStatus();
        if (StringUtil.isBlank(ssId)) {
            ssId = report.getSsId();
        }
        reportStatusPersistent.setSsId(ssId);
        reportStatusPersistent.setTaskTemplateId(taskTemplateId);
        reportStatusPersistent.setReportId(reportId);
        reportStatusPersistent.setDataDate(ddate);
        reportStatusPersistent.setInputStatus("INPUT");
        reportStatusPersistent.setVerifyStatus("NOTRUN");// 检验状态
        reportStatusPersistent.setTotalVeriftStatus("NOTRUN");// 总分校验状态
        reportStatusPersistent.setWarningStatus("NOTRUN");// 告警状态

        Set<String> uninitSet = new HashSet(); //待初始化的机构的集合
        // Status rows for all banks of this report and date. Only UNINIT rows send a bank to
        // initialisation; a requested bank with no status row goes to recovery.
        List<ReportStatus> reportStatusList = reportStatusMapper.selectReportAndDate(ssId, reportId, ddate);
        for (ReportStatus reportStatus : reportStatusList) {
            if ("UNINIT".equals(reportStatus.getInputStatus())) {
            	 //待初始化
                uninitSet.add(reportStatus.getBankId());
            }
        }

        List<String> initList = new ArrayList<String>();// 要被初始化的机构集合
        List<String> recoverList = new ArrayList<String>();// 要恢复数据的机构集合
        for (String instId : insts) {
            if (uninitSet.contains(instId)) {
                initList.add(instId);
            } else {
                recoverList.add(instId);
            }
        }


        if (!initList.isEmpty()) {
            // Status2 'ETL' skips formula initialisation completely, but the statuses below are
            // still updated and the AN_ columns still derived.
            if ("ETL".equals(report.getStatus2())) {// 表示報表数据使用ETL来初始化
                logger.info(report.getReportId() + "使用ETL进行数据初始化工作。");
            } else {
                Map<String, List<Formula>> formulaMap = reportDefine.getFormulaAsRow(operId); //按行取出初始化的公式

                //|---- 初始化公式数与恢复机构数的和，作为初始化任务的明细数
                if (StringUtil.isNotBlank(batchId)) {
                    int total = 0;
                    for (List<Formula> list : formulaMap.values()) {
                        total += list.size();
                    }
                    // The expected count is formulas times the number of 1000-bank chunks, plus
                    // recovered banks, because initDataHandle reports once per formula per chunk
                    // and recovery once per bank. divide with rounding mode 0 (ROUND_UP) at scale
                    // 0 rounds the chunk count up. Example: 1500 banks give 2 chunks, so 10
                    // formulas and 4 recovered banks expect 24.
                    int c = new BigDecimal(initList.size()).divide(new BigDecimal(1000), 0).intValue();
                    batchDetailsManager.detailStart(report.getReportId(), batchId, ddate,
                            ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT, (total * c) + recoverList.size(), batchId, taskTemplateId);
                }

                // With init formulas, rows are cleared and then refilled chunk by chunk. With
                // none, the banks' rows are only deleted.
                String physicalTableName = report.getPhysicalTableName();
                //只有公式的情况下才会进行数据的初始化
                if (!formulaMap.isEmpty()) {
                    //每批最多1000个机构,避免in条件过长
                    if (initList.size() > 1000) {
                        // Chunking example: 2500 banks run as [0,1000) and [1000,2000) inside the
                        // loop, then [2000,2500) after it. Exactly 2000 banks leave the loop after
                        // one chunk, and the remainder step sends [1000,2000).
                        int start = 0;
                        for (; initList.size() > (start + 1000); start = start + 1000) {
                            List<String> list = initList.subList(start, start + 1000);
                            initDataHandle(ddate, report, physicalTableName, formulaMap, list, batchId);
                        }
                        if (initList.size() > start) {
                            List<String> list = initList.subList(start, initList.size());
                            initDataHandle(ddate, report, physicalTableName, formulaMap, list, batchId);
                        }
                    } else {
                        initDataHandle(ddate, report, physicalTableName, formulaMap, initList, batchId);
                    }
                } else {
                    initClean(physicalTableName, initList, ddate);
                }
            }

            // 更新已初始化机构的状态
            for (String inst : initList) {
                // Statuses are written only after every chunk has finished. An exception during
                // initialisation therefore leaves all of this report's banks marked UNINIT.
                reportStatusPersistent.setBankId(inst);
                reportStatusMapper.updateByPrimaryKeySelective(reportStatusPersistent); //更新报表的状态，去掉了待初始化的状态
                // Reloads the newly written data to derive AN_ columns. The scan below runs only
                // when some column id starts with AN_.
                ReportData rd = reportService.getReportData(reportId, ddate, inst);
                //处理AN_开头的扩充列
                boolean hasAN = false;
                for (Col col : rd.getReport().getReportDefine().getColValues()) {
                    if (col.getColId().startsWith("AN_")) {
                        hasAN = true;
                        break;
                    }
                }
                if (hasAN) {
                    for (Row row : rd.getReport().getReportDefine().getRowValues()) {
                        String rowId = row.getRowId();
                        for (Col col : rd.getReport().getReportDefine().getColValues()) {
                            String colId = col.getColId();
                            CellValue cvFrom = null;
                            CellValue cvTo = null;
                            Cell cell = reportDefine.getCell(rowId, colId);
                            cvTo = rd.get(rowId, colId);

                            // Built from ddate and the report's frequency, and used to find the
                            // dates of the other periods that AN_ columns read from.
                            Frequence frequence = Frequence.getInstance(ddate, FrequenceType.getTypeByString(rd.getReport().getReportFreqence()));
                            // The prefix selects the source. AN_I_ copies this period's base
                            // column (colId minus 5 characters, so AN_I_C1 reads C1). The
                            // six-character prefixes read the base column from another period's
                            // data. Any other AN_ column, and every non-AN column, is skipped.
                            if (colId.startsWith("AN_I_")) { // 初期
                                cvFrom = rd.get(rowId, colId.substring(5));
                            } else if (colId.startsWith("AN_SQ_")) { // 上期
                                String prevDate = frequence.prev().getDataDate();
                                ReportData preReportData = reportService.getReportDataByContext(reportId, prevDate, inst);
                                cvFrom = preReportData.get(rowId, colId.substring(6));
                            } else if (colId.startsWith("AN_YD_")) { // 本期与上期的差值
                                String prevDate = frequence.prev().getDataDate();
                                ReportData preReportData = reportService.getReportDataByContext(reportId, prevDate, inst);
                                CellValue cp = preReportData.get(rowId, colId.substring(6));
                                CellValue cc = rd.get(rowId, colId.substring(6));

                                double sq = 0.0, bq = 0.0;
                                if (cp == null) {
                                    sq = 0.0;
                                } else {
                                    try {
                                        sq = ((BigDecimal) cp.getCalcValue()).doubleValue();
                                    } catch (Exception e) {
                                        sq = 0.0;
                                    }
                                }

                                if (cc == null) {
                                    bq = 0.0;
                                } else {
                                    try {
                                        bq = ((BigDecimal) cc.getCalcValue()).doubleValue();
                                    } catch (Exception e) {
                                        bq = 0.0;
                                    }
                                }

                                cvFrom = new CellValue(cell);
                                cvFrom.setValueFromDb(StringUtil.doubleToString(bq - sq, 4));//保留四位小数
                            } else if (colId.startsWith("AN_TQ_")) { // 同期
                                String prevDate = frequence.getLastYearSameDataDate(1); //上一年的同期
                                ReportData preReportData = reportService.getReportDataByContext(reportId, prevDate, inst);
                                cvFrom = preReportData.get(rowId, colId.substring(6));
                            } else if (colId.startsWith("AN_NC_")) { // 年初
                                // isPbocType decides the date: getYear0101(0) when true,
                                // getLastYear1231(1) when false.
                                String ncDate = frequence.isPbocType() ? frequence.getYear0101(0) : frequence
                                        .getLastYear1231(1);
                                ReportData ncReportData = null;
                                ncReportData = reportService.getReportDataByContext(reportId, ncDate, inst);
                                cvFrom = ncReportData.get(rowId, colId.substring(6));
                            } else {
                                continue;
                            }
                            // A missing source cell becomes 0, set through setValueFromWeb. A
                            // missing target cell is created, and the target always takes the
                            // source's raw value.
                            if (cvFrom == null) {
                                cvFrom = new CellValue(cell);
                                cvFrom.setValueFromWeb("0");
                            }
                            if (cvTo == null) {
                                cvTo = new CellValue(cell);
                            }
                            cvTo.setValueFromDb(cvFrom.getRawValue());
                            rd.put(rowId, colId, cvTo);
                        }
                    }
                    // Saved once per bank, after every row and AN_ column has been filled.
                    reportService.saveReportData(rd);
                }
            }

            // 初始化取值为init的时候，初始化完成后，copy初期的数据到期初的表中
            if ("init".equals(JesConfig.getConfigValue(report.getSsId() + ".INIT_VALUE_MODE", "batch-last"))) {
                copyInitData(report, initList, ddate);
            }

        } else {
            // With no bank to initialise, the expected count is just the number of recovered
            // banks.
            if (StringUtil.isNotBlank(batchId)) { //没有待初始化的机构,明细数就是恢复的机构数
                batchDetailsManager.detailStart(report.getReportId(), batchId, ddate,
                        ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT, recoverList.size(), batchId, taskTemplateId);
            }
        }

        // 处理恢复数据
        if (!recoverList.isEmpty()) {
            // Each bank's live rows are replaced by its backup-table rows, and input status
            // becomes INPUT. bankStep is set to the bank id here, which does not happen for
            // initialised banks.
            for (String bankId : recoverList) {
                // 复制期初数据
                recoverData(reportId, ddate, bankId);

                // 更新状态为录入
                reportStatusPersistent.setBankId(bankId);
                reportStatusPersistent.setBankStep(bankId);
                reportStatusMapper.updateByPrimaryKeySelective(reportStatusPersistent);

                // 更新初始化的明细笔数
                if (StringUtil.isNotBlank(batchId)) {
                    // One progress step per recovered bank, matching the recoverList.size() part
                    // of the expected count.
                    batchDetailsManager.updateDetails(reportId, batchId, ddate,
                            ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT);
                }
            }
        }
    }

    /**
     * Initialises one chunk of at most 1000 banks. It clears their rows, evaluates the init
     * formulas design row by design row, and saves each row for every bank in one batch insert.
     * Formulas see the chunk through the bankIds context value, a quoted list such as 'A','B','C',
     * and return values per bank. It returns early when the batch is stopped or a formula returns
     * Void.VOID, and the current and later design rows are then not saved.
     */
    private void initDataHandle(String ddate, Report report, String physicalTableName,
                                Map<String, List<Formula>> formulaMap, List<String> instList, String batchId) {
        CalcContext context = (CalcContext) MvelContextManager.getContext();
        String insts = "'" + StringUtil.collectionToDelimitedString(instList, "','") + "'"; //形如 'a','b','c'
        context.putValue(Constant.CALC_CONTEXT_ATTR.bankIds.name(), insts);

        // Cleared first, because saveRowData only inserts rows and never updates them.
        initClean(physicalTableName, instList, ddate); //先把要初始化的数据进行清理

        // 循环每一行的数据
        Map<String, Map<String, Object>> rowData = new HashMap<String, Map<String, Object>>();
        for (Map.Entry<String, List<Formula>> formulaRow : formulaMap.entrySet()) {
            for (Formula formula : formulaRow.getValue()) {
                // The stop flag is polled before every formula, so a stop takes effect after at
                // most one more formula.
                if (isStopBatch(batchId)) {
                    return;
                }
                boolean bol = "Y".equals(JesConfig.getConfigValue(
                        report.getSsId() + "." + report.getSsId() + "_BATCH_OPER_LOG", "N"));
                if (bol) {
                    logger.info("start --- reportId[" + report.getReportId() + "] dataDate[" + ddate + "] rowId["
                            + formula.getRowId() + "] colId[" + formula.getColId() + "] formulaType["
                            + formula.getCalcType() + "] formula[" + formula.getContent() + "]");
                }
                Object result = Engine.calc(formula); //公式计算，获取结果
                if (bol) {
                    logger.info("end --- reportId[" + report.getReportId() + "] dataDate[" + ddate + "] rowId["
                            + formula.getRowId() + "] colId[" + formula.getColId() + "] formulaType["
                            + formula.getCalcType() + "] formula[" + formula.getContent() + "] result[" + result + "]");
                }
                if (result == jes.beehive.mvel.function.Void.VOID) {//公式无返回值时结束初始化
                    return;
                }
                // MultiColMaps spreads one formula over neighbouring columns. The first map fills
                // the formula's column and each later map fills the next column from getNextCol,
                // stopping when the columns run out.
                if (result instanceof MultiColMaps) { // 一个公式输出多列的值
                    String colId = formula.getColId();
                    for (Map<String, Object> map2 : (MultiColMaps) result) {
                        rowData.put(colId, map2);
                        Col col = report.getReportDefine().getNextCol(colId);
                        if (col == null)
                            break;
                        colId = col.getColId();
                    }
                } //机构号到值的映射
                else if (result instanceof Map) {
                    // A Map result is keyed by bank id, and saveRowData looks up each bank in it.
                    rowData.put(formula.getColId(), (Map<String, Object>) result);
                } else { // 单值结果，封装成对任意机构都返回该值的map
                    // A scalar result is wrapped in a TreeMap whose get ignores the key and
                    // returns the 'VALUE' entry, so every bank in the chunk receives the same
                    // value.
                    Map<String, Object> map2 = new TreeMap<String, Object>() {
                        private static final long serialVersionUID = 1342116713357656741L;

                        @Override
                        public Object get(Object key) {
                            return super.get("VALUE");
                        }
                    };
                    map2.put("VALUE", result);
                    rowData.put(formula.getColId(), map2);
                }

                //更新初始化任务的明细笔数
                if (StringUtil.isNotBlank(batchId)) {
                    // One step per formula per chunk, matching the count set up in init.
                    batchDetailsManager.updateDetails(report.getReportId(), batchId, ddate,
                            ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT);
                }
            }
            // rowData is keyed by column id and holds the columns of one design row. It is saved
            // and then cleared before the next row, so values never carry over from one row to
            // another.
            saveRowData(rowData, report, instList, formulaRow.getKey(), ddate); //对结果集进行保存
            rowData.clear();
        }
    }

    /**
     * copy初期的数据到期初的表中
     *
     * @param report
     * @param instList
     * @param ddate
     */
    private void copyInitData(Report report, List<String> instList, String ddate) {
        // Copies the given banks' current data into the backup table (table name plus
        // REPORT_PHYSICAL_TABLE_SUF) for the date. Old backup rows are deleted, live rows are
        // copied with insert ... select *, and then each AN_I_ column of the live table is set
        // from its base column. Runs in chunks of at most 1000 banks. Without a column list,
        // insert ... select * needs both tables to have matching columns.
        String physicalTableName = report.getPhysicalTableName();

        String deletePrefix = "delete from " + physicalTableName + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF + " where "
                + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE + "=? and "
                + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID;

        String insertPrefix = "insert into " + physicalTableName + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF
                + " select * from " + physicalTableName + " where " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE
                + "=? and " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID;

        // AN_I_开头的列取对应原列的值
        StringBuffer updateAnI = new StringBuffer();
        Collection<Col> cols = report.getReportDefine().getColValues();
        for (Col c : cols) {
            String colId = c.getColId();
            if (colId.startsWith("AN_I_")) {
                updateAnI.append(",").append(colId).append("=")
                        .append(colId.substring(5));
            }
        }
        if (updateAnI.length() > 0) {
            updateAnI.deleteCharAt(0);
            updateAnI.insert(0, "update " + physicalTableName + " set ");
            updateAnI.append(" where " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE + "=? and "
                    + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID);
        }

        // 每批最多1000个机构,避免in条件过长
        if (instList.size() > 1000) {
            int start = 0;
            for (; instList.size() > (start + 1000); start = start + 1000) {
                List<String> list = instList.subList(start, start + 1000);
                copyInitDataHandle(ddate, list, deletePrefix, insertPrefix, updateAnI.toString());
            }
            if (instList.size() > start) {
                List<String> list = instList.subList(start, instList.size());
                copyInitDataHandle(ddate, list, deletePrefix, insertPrefix, updateAnI.toString());
            }
        } else {
            copyInitDataHandle(ddate, instList, deletePrefix, insertPrefix, updateAnI.toString());
        }
    }

    private void copyInitDataHandle(String ddate, List<String> instList, String deletePrefix, String insertPrefix,
                                    String updateAN) {
        // params holds the date followed by the bank ids, so params.length - 1 placeholders fill
        // the IN list. All three statements share this array because each binds the date first.
        Object[] params = dateAndInstParams(ddate, instList);
        String inInsts = inPlaceholders(params.length - 1);
        // 删除已有的期初数据
        String delSql = deletePrefix + " in " + inInsts;
        // Old backup rows are deleted before the insert, so running the copy again does not
        // duplicate them.
        JdbcSupportDAO.getJdbcTemplate().update(delSql, params);
        // copy 正常表的数据到期初表中
        String insertSql = insertPrefix + " in " + inInsts;
        JdbcSupportDAO.getJdbcTemplate().update(insertSql, params);

        if (StringUtil.isNotEmpty(updateAN)) {
            // 更新AN_I_列
            String updateSql = updateAN + " in " + inInsts;
            JdbcSupportDAO.getJdbcTemplate().update(updateSql, params);
        }
    }

    // 日期在前,机构列表在后的参数数组;机构列表为空时以空串占位
    private Object[] dateAndInstParams(String ddate, List<String> instList) {
        // An empty bank list still yields one '' parameter, so the IN clause becomes '(?)' and not
        // '()', which is invalid SQL.
        List<Object> params = new ArrayList<Object>(instList.size() + 1);
        params.add(ddate);
        if (instList.isEmpty()) {
            params.add("");
        } else {
            params.addAll(instList);
        }
        return params.toArray();
    }

    // 形如 (?,?,?)
    private String inPlaceholders(int count) {
        // Example: a count of 3 gives (?,?,?), and a count of 0 gives (). dateAndInstParams never
        // passes fewer than one bank parameter.
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    /**
     * 清理报表已经录入的数据
     *
     * @param physicalTableName
     * @param instList
     * @param ddate
     */
    private void initClean(String physicalTableName, List<String> instList, String ddate) {
        // Deletes live-table rows for the date and banks, in chunks like copyInitData. It runs
        // before formula initialisation, and on its own when the report has no init formulas.
        String deletePrefix = "delete from " + physicalTableName + " where " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE
                + "=? and " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID;
        // 每批最多1000个机构,避免in条件过长
        if (instList.size() > 1000) {
            int start = 0;
            for (; instList.size() > (start + 1000); start = start + 1000) {
                List<String> list = instList.subList(start, start + 1000);
                initCleanHandle(deletePrefix, ddate, list);
            }
            if (instList.size() > start) {
                List<String> list = instList.subList(start, instList.size());
                initCleanHandle(deletePrefix, ddate, list);
            }
        } else {
            initCleanHandle(deletePrefix, ddate, instList);
        }
    }

    private void initCleanHandle(String deletePrefix, String ddate, List<String> list) {
        Object[] params = dateAndInstParams(ddate, list);
        String sql = deletePrefix + " in " + inPlaceholders(params.length - 1);
        JdbcSupportDAO.getJdbcTemplate().update(sql, params);
    }

    /**
     * 清理报表已经录入的数据,恢复备份的期初数据
     */
    public void recoverData(String reportId, String ddate, String bankId) {
        // Restores one bank by deleting its live rows for the date and then inserting select *
        // from the backup table. A bank with no backup rows is left with no data. The table name
        // comes from the definition effective at ddate.
        Report report = reportService.getReport(reportId, ddate);
        String physicalTableName = report.getPhysicalTableName();
        // Both statements bind the bank first and then the date, matching the order in their WHERE
        // clauses.
        Object[] params = {bankId, ddate};

        JdbcSupportDAO.getJdbcTemplate().update(
                "delete from " + physicalTableName + " where " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID + "=? and "
                        + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE + "=?", params);

        JdbcSupportDAO.getJdbcTemplate().update(
                "insert into " + physicalTableName + " select * from " + physicalTableName
                        + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF + " where " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID
                        + "=? and " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE + "=?", params);
    }

    /**
     * 汇总
     *
     * @param reportId
     * @param ddate
     * @param bankId
     * @param summaryTypeId
     * @return
     * @throws Exception 
     */
    public ReportData total(String reportId, String ddate, String bankId, String summaryTypeId) throws Exception {
        // Public entry that saves the data and resets the status.
        return total(reportId, ddate, bankId, summaryTypeId, true);
    }

    /**
     * 汇总
     *
     * @param reportId
     * @param ddate
     * @param bankId
     * @param summaryTypeId
     * @param updateStatus
     * @return
     * @throws Exception 
     */
    public ReportData total(String reportId, String ddate, String bankId, String summaryTypeId, boolean updateStatus) throws Exception {
        //获取下级机构的汇总关系
        List<ParentChildSummary<String, String>> summarys = reportService.getSummayListByType(bankId, summaryTypeId);
        return total(reportId, ddate, bankId, summarys, updateStatus);
    }

    /**
     * Decides what to run. With no child relations it falls back to the report's calc formulas.
     * With children it runs the summary formulas, but only if some relation has calc flag Y. When
     * there is nothing to run, the stored data is returned as it is, with the status reset when
     * updateStatus is set.
     */
    public ReportData total(String reportId, String ddate, String bankId,
                            List<ParentChildSummary<String, String>> summarys, boolean updateStatus) throws Exception {
        Report report = reportService.getReport(reportId, ddate);
        ReportDefine reportDefine = report.getReportDefine();
        Map<FormulaKey, Formula> formulas = reportDefine.getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
        //没有下级机构时改为执行计算公式
        if (CollectionUtils.isEmpty(summarys)) {
            formulas = reportDefine.getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC);
            if (CollectionUtils.isEmpty(formulas)) {
                if (updateStatus) {
                    reportService.resetReportStatus(reportId, ddate, bankId, report.getSsId());
                }
                return reportService.getReportData(reportId, ddate, bankId);
            }
        } else {
            //没有汇总公式或汇总标志全部不为Y时不进行汇总
            if (CollectionUtils.isEmpty(formulas) || testAllIsN(summarys)) {
                if (updateStatus) {
                    reportService.resetReportStatus(reportId, ddate, bankId, report.getSsId());
                }
                return reportService.getReportData(reportId, ddate, bankId);
            }
            // Summary formulas find the child banks through this context entry, so it is set
            // before calc evaluates them.
            CalcContext context = (CalcContext) MvelContextManager.getContext();
            context.putValue(Constant.CALC_CONTEXT_ATTR.summarys.name(), summarys);
        }
        return calc(report, ddate, bankId, updateStatus, formulas);
    }

    //是否没有一个汇总标志为Y
    public boolean testAllIsN(List<ParentChildSummary<String, String>> summarys) {
        boolean allIsN = true;
        for (ParentChildSummary<String, String> summary : summarys) {
            if ("Y".equals(summary.getCalcFlag())) {
                allIsN = false;
                break;
            }
        }
        return allIsN;
    }

    /**
     * Despite its variable name, returns true when no relation has calc flag 'U', and false as
     * soon as one does. An empty list gives true.
     */
    public boolean testAllIsU(List<ParentChildSummary<String, String>> summarys) {
        boolean allIsN = true;
        for (ParentChildSummary<String, String> summary : summarys) {
            if ("U".equals(summary.getCalcFlag())) {
                allIsN = false;
                break;
            }
        }
        return allIsN;
    }

    /**
     * 校验
     *
     * @param operId
     * @param reportId
     * @param ddate
     * @param bankId
     * @return
     */
    public Map<String, CalcResult> verify(String operId, String reportId, String ddate, String bankId) {
        // Delegates with status updating turned on.
        Report report = reportService.getReport(reportId, ddate);
        return verify(operId, report, ddate, bankId, true);
    }

    /**
     * 总分校验
     *
     * @param reportId
     * @param ddate
     * @param bankId
     * @param summaryTypeId
     * @return
     * @throws Exception 
     */
    public Map<String, CalcResult> totalVerifyResult(String reportId, String ddate, String bankId, String summaryTypeId)
            throws Exception {
        return totalVerifyResult(reportId, ddate, bankId, summaryTypeId, true);
    }

    /**
     * 总分校验
     *
     * @param reportId
     * @param ddate
     * @param bankId
     * @param summaryTypeId
     * @param updateStatus
     * @return
     * @throws Exception 
     */
    public Map<String, CalcResult> totalVerifyResult(String reportId, String ddate, String bankId, String summaryTypeId,
                                                     boolean updateStatus) throws Exception {
        // Compares each summary-formula cell's stored value (the total) with the value the summary
        // formulas produce from the children (the parts). A gap larger than report.getTolerance()
        // is returned under key 'rowId#colId' and sets the total-verify status to NOTPASS. The
        // context data is swapped out while the summary runs and put back afterwards.
        Map<String, CalcResult> vrMap = new HashMap<String, CalcResult>();
        boolean totalVeriftStatus = true;
        CalcContext context = (CalcContext) MvelContextManager.getContext();
        Report report = context.getReportData().getReport();
        ReportStatusKey reportStatusKey = new ReportStatusKey(report.getSsId(), reportId, bankId, ddate);
        ReportStatus reportStatus = reportStatusMapper.selectByPrimaryKey(reportStatusKey);
        List<ParentChildSummary<String, String>> summarys = reportService.getSummayListByType(bankId, summaryTypeId);
        if (!CollectionUtils.isEmpty(summarys)) {
            // Any CalcResult entries added to this list while total() runs are read back below as
            // childCalcResultList.
            context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), new ArrayList<CalcResult>());
            // 备份当前数据
            ReportData reportData = ((CalcContext) MvelContextManager.getContext()).getReportData().clone();
            // 计算汇总后的值
            ReportData sumRd = total(reportId, ddate, bankId, summaryTypeId, false);
            // 恢复汇总前的数据
            reportService.updateReportDataToContext(reportData);
            context.setReportData(reportData);

            ReportDefine reportDefine = report.getReportDefine();

            // 汇总过程中记录的下级机构结果
            List<CalcResult> childCalcResultList = (List<CalcResult>) context
                    .get(Constant.CALC_CONTEXT_ATTR.calcResult.name());
            Map<String, CalcResult> childCalcResultMap = new HashMap<String, CalcResult>();
            if (null != childCalcResultList) {
                for (CalcResult calcResult : childCalcResultList) {
                    String key = StringUtil.safeJoin(calcResult.getBankId(), calcResult.getRow().getRowId(), calcResult
                            .getCol().getColId());//机构Id,行Id,列Id
                    childCalcResultMap.put(key, calcResult);
                }
            }
            boolean isDeptFlow = StringUtil.isY(JesConfig.getConfigValue(report.getSsId() + ".DEPT_WORKFLOW_FLAG",
                    "N"));
            // The comparison runs only when at least one relation has flag Y and none has flag U.
            // operate counts the summary formulas a second time for progress under this same U
            // condition.
            if (null != summarys && 0 < summarys.size() && !testAllIsN(summarys) && testAllIsU(summarys)) {
                Map<FormulaKey, Formula> formulas = reportDefine
                        .getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
                if (null != formulas) {
                    Collection<Formula> fvs = formulas.values();
                    for (Formula formula : fvs) {
                        List<CalcResult> msgL = new ArrayList<CalcResult>();
                        String rowId = formula.getRowId();
                        String colId = formula.getColId();
                        Cell cell = reportDefine.getCell(rowId, colId);

                        // Undefined cells still advance progress, so the count set up by operate
                        // can reach its total.
                        if (null == cell) {
                            if (null != context.get("_batchTask")) {
                                batchDetailsManager.updateDetails(reportId, bankId, ddate,
                                        ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);
                            }
                            continue;
                        }

                        // tv is the stored total and sumv the recomputed sum, with a missing cell
                        // counting as 0. Example: tv 100, sumv 98 and tolerance 1 give |2| > 1, a
                        // failure. With tolerance 2 it passes, because the test is strictly
                        // greater.
                        if (formula.isTotal() && cell.isNumeric()) {
                            BigDecimal tv = null;
                            CellValue cv = reportData.get(rowId, colId);
                            if (null == cv) {
                                tv = BigDecimal.ZERO;
                            } else {
                                tv = (BigDecimal) cv.getCalcValue();
                            }
                            BigDecimal sumv = null;
                            CellValue sumCv = sumRd.get(rowId, colId);
                            if (null == sumCv) {
                                sumv = BigDecimal.ZERO;
                            } else {
                                sumv = (BigDecimal) sumCv.getCalcValue();
                            }

                            CalcResult calcResult = new CalcResult(reportId, bankId, ddate,
                                    reportDefine.getRows().get(rowId), reportDefine.getCols().get(colId));
                            if (tv.subtract(sumv).abs()
                                    .compareTo(BigDecimal.valueOf(report.getTolerance())) > 0) {
                                totalVeriftStatus = false;
                                // Records the parent's own value first, then each Y child's
                                // recorded result, or an entry of 0 when nothing was recorded for
                                // that child.
                                setChildVerifyResult(reportId, ddate, bankId, rowId, colId, tv, msgL);
                                if (context.isRecord()) {
                                    for (ParentChildSummary<String, String> summary : summarys) {
                                        if ("Y".equals(summary.getCalcFlag())) {
                                            String key = StringUtil.safeJoin(summary.getChild(), rowId, colId);//机构,行,列
                                            CalcResult childCalcResult = childCalcResultMap.get(key);
                                            if (null == childCalcResult) {
                                                setChildVerifyResult(reportId, ddate, summary.getChild(), rowId, colId, "0",
                                                        msgL);
                                                continue;
                                            }
                                            msgL.add(childCalcResult);
                                        }
                                    }
                                    CalcResult childVerifyResult = new CalcResult();
                                    childVerifyResult.setFormula(formula);
                                    childVerifyResult.addChilds(msgL);
                                    calcResult.addChild(childVerifyResult);
                                    childVerifyResult.putView("总", autoUnit(cell, tv, report.getSsId()));
                                    childVerifyResult.putView("分", autoUnit(cell, sumv, report.getSsId()));
                                    childVerifyResult.putView("容差", report.getTolerance().toString());
                                    childVerifyResult.putView("差值", autoUnit(cell, tv.subtract(sumv), report.getSsId()));
                                    // Only tv smaller than sumv shows 'total < parts'; any other
                                    // case shows 'total > parts'.
                                    childVerifyResult.putView("关系", -1 == tv.compareTo(sumv) ? "总 &lt; 分" : "总 &gt; 分");
                                    setSqCz(reportId, ddate, bankId, cell, calcResult);//比上期差值
                                }

                                // isPerm is true when the department workflow is off, when there
                                // is no status row, or when cell.deptFlag allows the current
                                // department (status2). It chooses between the red and red2
                                // classes.
                                boolean isPerm = !isDeptFlow || null == reportStatus
                                        || cell.deptFlag(report.getStatus1(), reportStatus.getStatus2());
                                if (isPerm) {
                                    calcResult.setCls(CalcResult.CLS.red.toString());
                                } else {
                                    calcResult.setCls(CalcResult.CLS.red2.toString());
                                }
                                vrMap.put(cell.getRowId() + "#" + cell.getColId(), calcResult);//用于前台界面显示
                            }

                            if (null != context.get("_batchTask")) {
                                batchDetailsManager.updateDetails(reportId, bankId, ddate,
                                        ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);
                            }
                        } else {
                            logger.warn("caliberId:" + reportDefine.getCaliber().getCaliberId() + "reportId:" + reportId
                                    + " rowId:" + rowId + " colId:" + colId + " 不是数值类型，无法进行总分校验！");
                            if (null != context.get("_batchTask")) {
                                batchDetailsManager.updateDetails(reportId, bankId, ddate,
                                        ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);
                            }
                        }
                    }
                }
            }
        }
        // The status is written only when requested and when a status row exists. vrMap is
        // returned in either case.
        if (updateStatus && reportStatus != null) {
            reportStatus.setTotalVeriftStatus(getStatus(totalVeriftStatus));//总分校验状态
            reportStatusMapper.updateByPrimaryKey(reportStatus);
        }
        return vrMap;
    }

    /**
     * 校验
     *
     * @param operId       计算类型
     * @param report       报表对象
     * @param ddate        日期
     * @param bankId       机构号
     * @param updateStatus 是否更新状态
     * @return
     */
    public Map<String, CalcResult> verify(String operId, Report report, String ddate, String bankId,
                                          boolean updateStatus) {
        // Runs formulas of type operId (verify or warning) on every cell and every expanded row of
        // the context's report data. A failed cell produces one CalcResult keyed 'rowId#colId', or
        // 'rowId#row#colId' for variable-length reports. With updateStatus, the overall pass flag
        // becomes the verify or warning status. A bank missing from the cache gets an empty map
        // and no status write.
        Map<String, CalcResult> vrMap = new HashMap<String, CalcResult>();
        Map<String, Inst> banksMap = Login.getCachedBank(instMapper);
        if (!banksMap.containsKey(bankId)) {
            logger.error("校验出错：机构【" + bankId + "】不存在！");
            return vrMap;
        }
        String ssId = report.getSsId();
        String reportId = report.getReportId();
        ReportStatusKey reportStatusKey = new ReportStatusKey(ssId, reportId, bankId, ddate);
        ReportStatus reportStatus = reportStatusMapper.selectByPrimaryKey(reportStatusKey); //读取报表的状态信息

        boolean isDeptFlow = StringUtil.isY(JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG", "N"));
        // Warnings are skipped completely when the department workflow is on and beehive_tt_dept
        // does not open warnings for this task template and department (status2).
        if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_WARNING.equals(operId)) {// 告警
            if (isDeptFlow && null != reportStatus) {// 开启部门流程
                // 部门未开启告警时不执行
                if (!whetherOpenDeptFlowWarn(ssId, reportStatus.getTaskTemplateId(), reportStatus.getStatus2())) {
                    return vrMap;
                }
            }
        }
        ReportDefine reportDefine = report.getReportDefine();
        Map<String, Row> rowMap = reportDefine.getRows();
        Map<String, Col> colMap = reportDefine.getCols();

        Map<CellKey, Cell> cells = reportDefine.getCells();

        // 校验
        boolean reportPass = true;
        CalcContext context = (CalcContext) MvelContextManager.getContext();
        // Marks the context as verifying before any formula runs.
        context.setOperType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);

        ReportData reportData = context.getReportData();
        Inst inst = banksMap.get(bankId);
        int lpTypeMin = inst.getLpTypeMin();
        int lpTypeMax = inst.getLpTypeMax();

        boolean bol = "Y".equals(JesConfig.getConfigValue(ssId + "." + ssId + "_BATCH_OPER_LOG", "N"));
        Object batchTask = context.get(ReportGlobalConfig.BATCH_TASK);

        for (Cell cell : cells.values()) {
            // 取得校验公式，如果都没有，直接跳过
            ReportData.Expend exp = getRowExpend(reportData, cell);
            List<Formula> verifyFormulaList = cell.getFormulaByType(operId);
            if (CollectionUtils.isEmpty(verifyFormulaList)) {
                continue;
            } else {
                // calcSet counts each formula once for progress, even though it runs on every
                // expanded row; operate expects one step per formula.
                Set<Formula> calcSet = new HashSet<Formula>();
                boolean isPerm = !isDeptFlow || null == reportStatus
                        || cell.deptFlag(report.getStatus1(), reportStatus.getStatus2());
                // Warnings on cells the department has no permission for are skipped, but still
                // counted toward progress.
                if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_WARNING.equals(operId) && !isPerm) {
                    // 无权限的告警跳过,但要把跳过的告警数量加上
                    if (null != batchTask) {
                        for (int r = exp.getStart(); r <= exp.getEnd(); r++) {
                            for (Formula verifyFormula : verifyFormulaList) {
                                if (calcSet.add(verifyFormula)) {
                                    batchDetailsManager.updateDetails(reportId, bankId, ddate, operId);
                                }
                            }
                        }
                    }
                    continue;
                }
                context.setCell(cell);

                Row row = rowMap.get(cell.getRowId());
                Col col = colMap.get(cell.getColId());

                for (int r = exp.getStart(); r <= exp.getEnd(); r++) {
                    CalcResult calcResult = new CalcResult(reportId, bankId, ddate, row, col, r);
                    calcResult.setOperId(operId);
                    boolean cellPass = true;
                    for (Formula verifyFormula : verifyFormulaList) { //一个单元格可能会有多个公式
                        // 按机构的lpType范围筛选公式
                        int group = Integer.parseInt(verifyFormula.getGroupId());
                        if (group >= 2000) {
                            group -= 2000;
                        } else if (group >= 1000) {
                            group -= 1000;
                        }
                        if ((group >= 41) && (lpTypeMin > group || group > lpTypeMax)) {
                            if (null != batchTask) {
                                if (calcSet.add(verifyFormula)) {
                                    batchDetailsManager.updateDetails(reportId, bankId, ddate, operId);
                                }
                            }
                            continue;
                        }
                        List<CalcResult> msgL = new ArrayList<CalcResult>();
                        // A fresh msgL for each formula and row, exposed through the calcResult
                        // context key. It is attached to the result only when the check fails.
                        context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), msgL);
                        context.setRowNum(r);

                        Object result = null;
                        try {
                            if (bol) {
                                logger.info("start --- reportId[" + report.getReportId() + "] bankId[" + bankId
                                        + "] dataDate[" + ddate + "] rowId[" + verifyFormula.getRowId() + "] colId["
                                        + verifyFormula.getColId() + "] formulaType[" + verifyFormula.getCalcType()
                                        + "] formula[" + verifyFormula.getContent() + "]");
                            }

                            result = Engine.calc(verifyFormula);
                            if (bol) {
                                logger.info("end --- reportId[" + report.getReportId() + "] bankId[" + bankId
                                        + "] dataDate[" + ddate + "] rowId[" + verifyFormula.getRowId() + "] colId["
                                        + verifyFormula.getColId() + "] formulaType[" + verifyFormula.getCalcType()
                                        + "] formula[" + verifyFormula.getContent() + "] result[" + result + "]");
                            }
                        } catch (Exception e) {
                            logger.error("\n公式解析失败：reportId[" + reportId + "] rowId[" + cell.getRowId() + "] colId["
                                    + cell.getColId() + "]\n" + "formula[" + verifyFormula.getContent() + "]", e);
                        }

                        // 按照结果类型判断是否通过
                        Boolean verifyFlag;
                        // Outcome rules: null fails, a Boolean is used as it is, a Number or
                        // String is compared with the cell's own value, Void.VOID passes, and
                        // anything else fails.
                        if (null == result) {
                            verifyFlag = Boolean.FALSE;
                        } else if (result instanceof Boolean) {
                            verifyFlag = (Boolean) result;
                        } else if (result instanceof Number) {// 数值
                            CellValue cv = context.getReportData().get(r, cell.getColNum());

                            // A numeric cell passes when |cell − result| ≤ nrc, or on exact
                            // equality when nrc is 0. Example: cell 100.004, result 100 and nrc
                            // 0.01 give 0.004, which passes; with nrc 0 it fails. A missing cell
                            // counts as 0.
                            if (cell.isNumeric()) {// 需要去取容差
                                BigDecimal v = BigDecimal.ZERO;
                                CellValue cv2 = new CellValue(cell);
                                cv2.setValueFromDb(StringUtil.convertToStr(result));
                                BigDecimal v2 = (BigDecimal) cv2.getCalcValue();

                                if (null == cv) {
                                    cv = new CellValue(cell);
                                    cv.setValueFromDb(v.toPlainString());
                                } else {
                                    v = (BigDecimal) cv.getCalcValue();
                                }

                                BigDecimal nrc = Function.nrc();
                                if (BigDecimal.ZERO.compareTo(nrc) == 0) {
                                    verifyFlag = ((BigDecimal) cv.getCalcValue())
                                            .compareTo((BigDecimal) cv2.getCalcValue()) == 0;
                                } else {
                                    verifyFlag = ((BigDecimal) cv.getCalcValue())
                                            .subtract((BigDecimal) cv2.getCalcValue()).abs().compareTo(nrc) <= 0;
                                }

                                if (context.isRecord()) {
                                    // The difference shown rounds both values to the cell's
                                    // precision first. At precision 2, the example above records
                                    // an xcz of 0.00 even though the unrounded comparison failed.
                                    BigDecimal b = v.setScale(cell.getPrecisionNum(), RoundingMode.HALF_UP).subtract(
                                            v2.setScale(cell.getPrecisionNum(), RoundingMode.HALF_UP));
                                    context.putValue("xcz", b.abs());
                                    context.putValue("rc", nrc.toPlainString());
                                    setChildVerifyResult(reportId, ddate, bankId, verifyFormula.getRowId(), verifyFormula
                                            .getColId(), v, msgL, r);
                                }
                            } else {// 文本对比
                                // A non-numeric cell compares the number's text form with the raw
                                // cell text, and a missing cell counts as the empty string.
                                String v = "";
                                if (null != cv) {
                                    v = cv.getRawValue();
                                }
                                verifyFlag = StringUtil.convertToStr(result).equals(v);
                            }
                        } else if (result instanceof String) {// 文本
                            CellValue cv = context.getReportData().get(r, cell.getColNum());

                            String v = "";
                            if (null != cv) {
                                v = cv.getRawValue();
                            }
                            verifyFlag = result.equals(v);
                        } else if (result == jes.beehive.mvel.function.Void.VOID) {// 不返回对象，认为是成功的
                            verifyFlag = Boolean.TRUE;
                        } else {
                            verifyFlag = Boolean.FALSE;
                        }

                        if (!verifyFlag) {
                            // In record mode a failure adds a child result holding the formula and
                            // its msgL details. Numeric cells also show the tolerance, the
                            // difference and the change from the last period, read from the xcz
                            // and rc context values.
                            if (context.isRecord()) {
                                // 增加差值
                                CalcResult childCalcResult = new CalcResult();
                                childCalcResult.setFormula(verifyFormula); // 只有错误的才有公式的记录项
                                childCalcResult.addChilds(msgL);
                                childCalcResult.setOperId(operId);
                                calcResult.addChild(childCalcResult);

                                if (cell.isNumeric()) {
                                    childCalcResult.putView("容差", context.get("rc") + "");
                                    BigDecimal xcz = (BigDecimal) context.get("xcz");
                                    childCalcResult.putView("差值", autoUnit(cell, xcz, ssId));
                                    setSqCz(reportId, ddate, bankId, cell, calcResult);// 比上期差值
                                }
                            }

                            cellPass = false;
                            reportPass = false;
                        }

                        // A formula is counted after its first evaluation, whether it passed or
                        // failed.
                        if (null != batchTask) {
                            if (calcSet.add(verifyFormula)) {
                                batchDetailsManager.updateDetails(reportId, bankId, ddate, operId);
                            }
                        }
                    }
                    if (!cellPass) {
                        // Colour: yellow for warnings, and red or red2 for verification depending
                        // on the department permission.
                        if (operId.equals(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_WARNING)) {
                            calcResult.setCls(CalcResult.CLS.yellow.toString());
                        } else {
                            if (isPerm) {
                                calcResult.setCls(CalcResult.CLS.red.toString());
                            } else {
                                calcResult.setCls(CalcResult.CLS.red2.toString());
                            }
                        }
                        String key;
                        // Variable-length reports key each physical row on its own, so failures on
                        // different expanded rows do not overwrite each other.
                        if (report.isRowLength()) {
                            key = cell.getRowId() + "#" + r + "#" + cell.getColId();
                        } else {
                            key = cell.getRowId() + "#" + cell.getColId();
                        }
                        vrMap.put(key, calcResult);// 用于前台界面显示
                    }
                }
            }
        }

        if (updateStatus) {// 要更新状态时
            // A missing status row is logged with a stack trace, and the map is returned without
            // writing any status.
            if (reportStatus == null) {
                logger.error("报表状态信息缺失:" + StringUtil.jsonFromObject(reportStatusKey), new JesDebugException(""));
                return vrMap;
            }
            String status = getStatus(reportPass);
            // Uses endsWith rather than equals, so any operation id ending in the warning constant
            // sets the warning status.
            if (operId.endsWith(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_WARNING)) {
                reportStatus.setWarningStatus(status);
            } else {// 校验
                reportStatus.setVerifyStatus(status);
            }
            reportStatusMapper.updateByPrimaryKey(reportStatus);
        }
        return vrMap;
    }

    /**
     * Adds the previous-period value and the absolute change to the view of a numeric result,
     * using the context-cached data for this period and the previous one. Missing cells count as
     * 0; for example, current 150 with no previous cell shows 0 and 150. Raw values are parsed
     * with new BigDecimal, so they must be numeric text.
     */
    private void setSqCz(String reportId, String ddate, String bankId, Cell cell, CalcResult childResult) {
        if (!cell.isNumeric()) {
            return;
        }
        ReportData rd = reportService.getReportDataByContext(reportId, ddate, bankId);
        Frequence freq = Frequence.getInstance(ddate, FrequenceType.getTypeByString(rd.getReport().getReportFreqence()));
        ReportData sqrd = reportService.getReportDataByContext(reportId, freq.prev().getDataDate(), bankId);
        CellValue cv = rd.get(cell.getRowId(), cell.getColId());
        CellValue sqcv = null;
        if (null != sqrd) {
            sqcv = sqrd.get(cell.getRowId(), cell.getColId());
        }

        String ssId = rd.getReport().getSsId();

        BigDecimal b;
        if (null == cv) {
            b = BigDecimal.ZERO;
        } else {
            b = new BigDecimal(cv.getRawValue());
        }
        if (null == sqcv) {
            childResult.putView("上期值", autoUnit(cell, BigDecimal.ZERO, ssId));
            childResult.putView("比上期差值", autoUnit(cell, b.abs(), ssId));
        } else {
            BigDecimal sqb = new BigDecimal(sqcv.getRawValue());
            childResult.putView("上期值", autoUnit(cell, sqb, ssId));
            childResult.putView("比上期差值", autoUnit(cell, b.subtract(sqb).abs(), ssId));
        }
    }

    /**
     * Formats a number for messages according to '<ssId>.<ssId>_VERIFY_INFO_AUTO_UNIT' (default
     * Y). Y scales by size: at least 100^4 = 100000000 is divided by that with 亿 appended, and at
     * least 10000 is divided by 10000 with 万 appended, both HALF_UP at the cell's precision.
     * Example: 123456789 at precision 2 gives 1.23亿, and 12345 gives 1.23万. Smaller or negative
     * values get 2 decimals, or precision + 2 for percentages. E uses the cell's view formatting.
     */
    private String autoUnit(Cell cell, BigDecimal b, String ssId) {
        String autoUnit = JesConfig.getConfigValue(ssId + "." + ssId + "_VERIFY_INFO_AUTO_UNIT", "Y");
        if (StringUtil.isY(autoUnit)) { // 自动判断
            if (b.doubleValue() >= BigDecimal.valueOf(Math.pow(100, 4)).doubleValue()) {
                return b.divide(new BigDecimal(100000000), cell.getPrecisionNum(), RoundingMode.HALF_UP).toPlainString()
                        + "亿";
            } else if (b.doubleValue() >= 10000) {
                return b.divide(new BigDecimal(10000), cell.getPrecisionNum(), RoundingMode.HALF_UP).toPlainString()
                        + "万";
            }
            if (cell.isPercentage()) {
                return b.setScale(cell.getPrecisionNum()+2, RoundingMode.HALF_UP).toPlainString();
            }
            return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
        } else if ("E".equals(autoUnit)) { //单元格设置的单位
            CellValue cv = new CellValue(cell);
            cv.setValueFromDb(b.toPlainString());
            return cv.getViewValue();
        } else { // 直接显示数据
            if (cell.isPercentage()) {
                return b.setScale(cell.getPrecisionNum()+2, RoundingMode.HALF_UP).toPlainString();
            }
            return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
    }

    /**
     * 记录校验的单元格值
     *
     * @param verifyResult 需要调用者当前层的实例
     */
    private void setChildVerifyResult(String reportId, String dataDate, String bankId, String rowId, String colId,
                                      Object v, List<CalcResult> verifyResult) {
        // Row number 0 is used for results that are not tied to an expanded row.
        setChildVerifyResult(reportId, dataDate, bankId, rowId, colId, v, verifyResult, 0);
    }

    /**
     * 记录校验的单元格值
     *
     * @param verifyResult 需要调用者当前层的实例
     */
    private void setChildVerifyResult(String reportId, String dataDate, String bankId, String rowId, String colId,
                                      Object v, List<CalcResult> verifyResult, int rowNum) {

        // Builds a CalcResult showing one cell's value under a failed check, with the synthetic
        // formula text v("rowId","colId"). The value passes through setValueFromDb(v.toString())
        // and is then shown according to AUTO_UNIT: Y uses getHaveUnitValue, E uses getViewValue,
        // and any other value shows the raw value.
        Report report = reportService.getReport(reportId, dataDate);
        if (report == null) {
            logger.error("报表:" + reportId + "在日期(" + dataDate + ")内的口径未定义!", new JesDebugException(""));
        }
        ReportDefine reportDefine = report.getReportDefine();
        Row row = reportDefine.getRows().get(rowId);
        Col col = reportDefine.getCols().get(colId);
        Cell cell = reportDefine.getCell(rowId, colId);
        CellValue cv = new CellValue(cell);
        cv.setValueFromDb(v.toString());
        CalcResult childVerifyResult = new CalcResult(reportId, bankId, dataDate, row, col, rowNum);

        String ssId = report.getSsId();
        String autoUnit = JesConfig.getConfigValue(ssId + "." + ssId + "_VERIFY_INFO_AUTO_UNIT", "Y");


        if (StringUtil.isY(autoUnit)) {
            childVerifyResult.setValue(cv.getHaveUnitValue());
        } else if ("E".equals(autoUnit)) { //单位为配置的单元格单位
            childVerifyResult.setValue(cv.getViewValue());
        } else {
            childVerifyResult.setValue(cv.getRawValue());
        }
        // 提示信息
        Formula theFormula = new Formula();
        theFormula.setContent("v(\"" + rowId + "\",\"" + colId + "\")");

        childVerifyResult.setFormula(theFormula);

        verifyResult.add(childVerifyResult);
    }

    /**
     * Maps a pass flag to the stored status strings PASS and NOTPASS.
     */
    private String getStatus(boolean status) {
        return (status ? "PASS" : "NOTPASS");
    }

    /**
     * 批量任务针对单个报表、单个机构的具体操作
     */
    public List<String> operate(BatchTask batchTask) throws Exception {

        // 初始化
        String reportId = batchTask.getReportId();
        // Runs one batch task and is called through BatchCallable. It binds a context for the
        // report, date and bank, marks it as batch, stores the task in it, and then runs the
        // operation type. Progress for each type is opened with detailStart and closed with
        // detailEnd. It returns the errorMsg list collected in the context, which may be null.
        String dataDate = batchTask.getDataDate();
        String bankId = batchTask.getBankId();
        CalcContext context = Engine.getContextInstance(batchTask.getTaskContext(), reportId, dataDate,
                bankId);
        context.setBatch(true);
        context.putValue(ReportGlobalConfig.BATCH_TASK, batchTask);

        // 读取操作对象
        Operate operMap = batchTask.getOperate();
        String operId = operMap.getOperId();
        String operType = operMap.getOperType();

        if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operType)) { // 初始化
            // Init handles all of the task's banks in one call, and its progress is keyed by the
            // batch id in the bank position, matching the calls made inside init.
            init(operId, batchTask.getTaskTemplate().getTaskTemplateId(), reportId, dataDate, batchTask.getBanks(), batchTask.getBatchId());
            batchDetailsManager.detailEnd(reportId, batchTask.getBatchId(), dataDate, operId);
        } else {// 公式计算
            TaskTemplate taskTemplate = batchTask.getTaskTemplate();
            Report report = reportService.getReport(reportId, dataDate);
            Map<FormulaKey, Formula> formulas = report.getReportDefine().getFormulasByType(operId);
            //任务明细笔数
            int formulaSize = null == formulas ? 0 : formulas.size();

            if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY.equals(operType)) {
                // Total checks run for initial batches, or when reportService.isVisibleTotal
                // allows them for this bank.
                boolean isVisibleTotal = batchTask.isInit() || reportService.isVisibleTotal(batchTask.getSsId(), bankId);
                // 报表需要总分校验时,加上总分校验的公式数
                if ("Y".equals(report.getNeedTotalVerify()) && isVisibleTotal) {
                    List<ParentChildSummary<String, String>> summarys = reportService.getSummayListByType(bankId,
                            taskTemplate.getSummaryTypeId());
                    if (!CollectionUtils.isEmpty(summarys) && !testAllIsN(summarys)) {


                        // Summary formulas are counted once. They are counted once more when no
                        // relation has flag U, which is the condition under which
                        // totalVerifyResult's comparison loop also reports progress for each
                        // formula.
                        Map<FormulaKey, Formula> fs = report.getReportDefine().getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
                        if (!CollectionUtils.isEmpty(fs)) {
                            formulaSize += fs.size();

                            if (testAllIsU(summarys)) {
                                formulaSize += fs.size();
                            }
                        }
                    }
                }

                batchDetailsManager.detailStart(reportId, bankId, dataDate, operId, formulaSize,
                        batchTask.getBatchId(), taskTemplate.getTaskTemplateId());

                // Plain verification runs first and then the total check, and each writes its own
                // status.
                verify(operId, report, dataDate, bankId, true);
                if ("Y".equals(report.getNeedTotalVerify()) && isVisibleTotal) {
                    totalVerifyResult(reportId, dataDate, bankId, taskTemplate.getSummaryTypeId());
                }
            } else if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_WARNING.equals(operType)) {
                batchDetailsManager.detailStart(reportId, bankId, dataDate, operId, formulaSize,
                        batchTask.getBatchId(), taskTemplate.getTaskTemplateId());
                // Warnings go through the public verify, which loads the report by id and updates
                // the warning status.
                verify(operId, reportId, dataDate, bankId);
            } else if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(operType)) {

                batchDetailsManager.detailStart(reportId, bankId, dataDate, operId,
                        formulaSize, batchTask.getBatchId(), taskTemplate.getTaskTemplateId());

                // 保留计算前的数据
                ReportData reportData = null;
                // Outside initial batches, a copy of the data from before the calculation is kept
                // and then passed to isNeedSave with the tag 'calc'.
                if (!batchTask.isInit()) {
                    reportData = context.getReportData().clone();
                }
                calc(operId, reportId, dataDate, bankId);
                if ((null != reportData) && !batchTask.isInit()) {
                    reportService.isNeedSave(batchTask.getSsId(), reportData, "calc");
                }
            } else if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM.equals(operType)) {
                ReportData reportData = null;
                if (!batchTask.isInit()) {
                    reportData = context.getReportData().clone();
                }
                List<ParentChildSummary<String, String>> summarys = reportService.getSummayListByType(bankId,
                        taskTemplate.getSummaryTypeId());
                // Summary falls back to calc formulas when the bank has no child relations, or
                // when the batch is not initial and isVisibleTotal refuses. operId and the task's
                // monitor type both switch to calc, so the detail that is opened and later closed
                // refers to calc. With no calc formulas nothing runs.
                if (CollectionUtils.isEmpty(summarys)
                        || !(batchTask.isInit() ||
                        reportService.isVisibleTotal(batchTask.getSsId(), bankId))) {// 不能汇总时改为执行计算公式
                    operId = ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC;
                    batchTask.setMonitorType(operId);
                    Map<FormulaKey, Formula> fs = report.getReportDefine().getFormulasByType(operId);
                    if (!CollectionUtils.isEmpty(fs)) {
                        batchDetailsManager.detailStart(reportId, bankId, dataDate, operId, fs.size(), batchTask.getBatchId(), taskTemplate.getTaskTemplateId());

                        calc(operId, reportId, dataDate, bankId);
                        if ((null != reportData) && !batchTask.isInit()) {
                            reportService.isNeedSave(batchTask.getSsId(), reportData, "calc");
                        }
                    }
                } else {// 汇总
                    batchDetailsManager.detailStart(reportId, bankId, dataDate, operId, formulaSize,
                            batchTask.getBatchId(), taskTemplate.getTaskTemplateId());
                    total(reportId, dataDate, bankId, taskTemplate.getSummaryTypeId());
                    if ((null != reportData) && !batchTask.isInit()) {
                        reportService.isNeedSave(batchTask.getSsId(), reportData, "total");
                    }

                }
            }
            //结束任务明细
            batchDetailsManager.detailEnd(reportId, bankId, dataDate, operId);

        }

        // Unchecked cast of the context's errorMsg entry; null when nothing was ever stored under
        // it.
        return (List<String>) context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
    }

    /**
     * <p>
     * 获取机构父子关系
     * <p>
     * 如果填写汇总类型ID获得该汇总类型的父子关系
     * <p>
     * 如果不填写汇总类型ID获得全部机构的父子关系
     *
     * @return
     */
    public List<ParentChildSummary<String, String>> getChildSummary(String summaryTypeId) {
        // Without a summary type id, every cached bank becomes a relation to its parentInstId.
        // getBankGroupByLevel treats relations whose parent is blank as roots.
        List<ParentChildSummary<String, String>> pcList = new ArrayList<ParentChildSummary<String, String>>();
        if (StringUtil.isBlank(summaryTypeId)) {
            Map<String, Inst> instMap = Login.getCachedBank(instMapper);
            Iterator<String> instIter = instMap.keySet().iterator();
            while (instIter.hasNext()) {
                String inst = instIter.next();
                ParentChildSummary<String, String> pcInst = new ParentChildSummary<String, String>();
                pcInst.setChild(inst);
                pcInst.setParent(instMap.get(inst).getParentInstId());
                pcList.add(pcInst);
            }
        } else {
            pcList = Login.getCachedSummaryList(summaryRelaMapper, summaryTypeId);
        }
        return pcList;
    }

    /**
     * 批量操作
     *
     * @param ssId           系统代码
     * @param taskTemplateId 任务模板ID
     * @param reportIds      报表ID数组
     * @param bankIds        机构ID数组
     * @param dataDate       日期
     * @param operIds        操作ID数组
     * @return
     */
    public BatchInfo batchOperation(String ssId, String taskTemplateId, String[] reportIds, String[] bankIds,
                                    String dataDate, String[] operIds, String startMode, boolean isInit) {
        // Loads the template by its subsystem and id key, then delegates.
        TaskTemplateKey taskTemplateKey = new TaskTemplateKey();
        taskTemplateKey.setSsId(ssId);
        taskTemplateKey.setTaskTemplateId(taskTemplateId);
        TaskTemplate taskTemplate = taskTemplateMapper.selectByPrimaryKey(taskTemplateKey);
        return batchOperation(ssId, taskTemplate, reportIds, bankIds, dataDate, operIds, startMode, isInit);
    }

    /**
     * 批量操作
     *
     * @param ssId         系统代码
     * @param taskTemplate 任务模板
     * @param reportIds    报表ID数组
     * @param bankIds      机构ID数组
     * @param dataDate     日期
     * @param operIds      操作ID数组
     * @param isInit       是否为初始化的批量操作
     * @return
     */
    public BatchInfo batchOperation(String ssId, TaskTemplate taskTemplate, String[] reportIds, String[] bankIds,
                                    String dataDate, String[] operIds, String startMode, boolean isInit) {
        // Main batch driver. It records a BatchInfo and refuses to run if another active batch
        // covers any requested bank and report pair. It then runs initialisation, data operations
        // (calc and summary) and status operations (verify and warning), in that order. The stop
        // flag is checked between steps; on a stop, the progress details are removed and the
        // BatchInfo is returned. Initial batches end by copying data to the backup table and
        // deleting data history.
        Map<String, Operate> operatesMap = getAllOperateMap();// key为操作Id

        // 将所有的操作类型归类为初始化|数据操作|状态操作
        List<String> opList = Arrays.asList(operIds);
        List<Operate> initOperates = new ArrayList<Operate>();   // 初始化任务
        List<Operate> dataOperates = new ArrayList<Operate>();   // 数据类型任务 列表
        List<Operate> statusOperates = new ArrayList<Operate>(); // 状态类型任务 列表
        // Ids missing from the operation table are dropped. A calc-type operation is dropped when
        // the summary id is also requested, except the CALC_REPORTS id, which always stays. Types
        // other than those listed are ignored.
        for (String operId : operIds) {          // 操作Id
            Operate operate = operatesMap.get(operId);
            if (null != operate) {
                String type = operate.getOperType();

                if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(type)) {
                    initOperates.add(operate);
                } else if (ReportGlobalConfig.REPORT_FORMULA_TYPE_CALC_REPORTS.equals(operId)) { // 特殊处理
                    dataOperates.add(operate);
                } else if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(type)
                        && !opList.contains(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM)) {
                    dataOperates.add(operate);
                } else if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM.equals(type)) {
                    dataOperates.add(operate);
                } else if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY.equals(type) || ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_WARNING.equals(type)) {
                    statusOperates.add(operate);
                }
            }
        }

        // 执行顺序为初始化 -> 数据 -> 状态
        Map<String, List<String>> banksMap;
        // When only verify or warning is requested, no pair is excluded by status. Otherwise
        // getReportStatusNoInput supplies the pairs to exclude.
        boolean onlyVerify = ((0 == initOperates.size()) && (0 == dataOperates.size()));     // 只有【校验/告警】操作
        banksMap = getBanksBasedOnReportId(ssId, taskTemplate.getTaskTemplateId(), dataDate, reportIds, bankIds, onlyVerify);

        // 记录批量主信息
        BatchInfo batchInfo = writeBatchInfo(ssId, taskTemplate, reportIds, bankIds, dataDate, operIds,
                operatesMap, banksMap, startMode);
        // The batch row is written before the conflict and emptiness checks, so even a refused or
        // empty batch leaves a record, with run flag 2 or 1.
        String batchId = batchInfo.getBatchId();

        // 判断是否有任务在其他批处理运行
        TwoValues<String, String> whoIsRunning = whoIsRunning(ssId, taskTemplate.getTaskTemplateId(), dataDate,
                batchId, bankIds, reportIds);
        if (whoIsRunning != null) {
            // Run flag 2 plus an error row naming the first conflicting bank and report; nothing
            // runs.
            updateFlag(batchId, "2");
            writeBatchErr(
                    batchId,
                    null,
                    null,
                    dataDate,
                    null,
                    MessagesSupport.getMessage(messageClassKey + "taskrunning", null, "本期任务已经在其他批处理运行。", null)
                            + " BankId: [" + whoIsRunning.getV1() + "],ReportId: [" + whoIsRunning.getV2() + "]");
            return batchInfo;
        }

        // 没有要执行的报表和机构
        if (CollectionUtils.isEmpty(banksMap)) {
            // 不执行操作
            updateFlag(batchId, "1");
            return batchInfo;
        }
        // 检查报表是否有定义
        String checkMsg = getInvalidReportsMsg(ssId, reportIds, dataDate); // 没有定义就提示
        // Undefined reports are only written to the error table, and the batch still runs.
        if (!StringUtil.isBlank(checkMsg)) {
            writeBatchErr(batchId, null, null, dataDate, null, checkMsg);
        }
        // 更新批量明细表信息
        recordOperates(batchInfo.getBatchId(), operIds, banksMap, dataDate, taskTemplate.getSummaryTypeId());

        // 处理批量机构
        TaskContext taskContext = new TaskContext();

        BatchContainerExecutor executor = new BatchContainerExecutor(); // 批量执行器

        // 有初始化才需要
        if (0 < initOperates.size()) {
            // 所有初始化的单个报表作为同一批执行
            List<Callable<Object>> tasks = new ArrayList<Callable<Object>>(reportIds.length);
            // 每个报表的机构列表作为一个任务
            for (Map.Entry<String, List<String>> entry : banksMap.entrySet()) {
                // The stop flag is checked while the init tasks are built. Init tasks, one per
                // report covering all its banks, are then submitted together in one execute call.
                if (isStopBatch(batchId)) {
                    // 任务停止 销毁明细的相关信息
                    batchDetailsManager.removeDetails(batchId);
                    return batchInfo;
                }
                List<String> banks = entry.getValue();
                if (!CollectionUtils.isEmpty(banks)) {
                    // Only the first init operation is used, even if several init ids were
                    // requested.
                    BatchTask batchTask = new BatchTask(taskContext, ssId, batchId, taskTemplate,
                            entry.getKey(), banks.toArray(new String[banks.size()]), dataDate, initOperates
                            .get(0), startMode, isInit);
                    tasks.add(new BatchCallable(this, batchTask));
                }
            }
            if (!CollectionUtils.isEmpty(tasks)) {
                // 执行任务
                executor.execute(tasks); 
            }
        }

        // 数据操作
        if (runTasks(batchInfo, dataOperates, taskTemplate, banksMap, isInit, taskContext, executor)) {
            // 任务停止 销毁明细的相关信息
            batchDetailsManager.removeDetails(batchId);
            return batchInfo;
        }

        // 状态类型任务执行(校验和告警)
        if (runTasks(batchInfo, statusOperates, taskTemplate, banksMap, isInit, taskContext, executor)) {
            // 任务停止 销毁明细的相关信息
            batchDetailsManager.removeDetails(batchId);
            return batchInfo;
        }

        // 初始化的额外处理
        if (isInit) {
            List<String> bankL = new ArrayList<String>(bankIds.length);
            for (String bankId : bankIds) {
                bankL.add(bankId);
            }

            // 报表循环
            for (String reportId : reportIds) {
                Report report = reportService.getReport(reportId, dataDate);

                // 初始化取值为batch-last的时候，批量完成后，copy初期的数据到期初的表中
                if (null != report && "batch-last".equals(JesConfig.getConfigValue(
                        report.getSsId() + ".INIT_VALUE_MODE", "batch-last"))) {
                    try {
                        copyInitData(report, bankL, dataDate);
                    } catch (Exception e) {
                        logger.error("记录报表" + reportId + "初始化数据失败：", e);
                        StringBuilder msg = new StringBuilder("错误信息：");
                        msg.append(e.getClass().getName()).append('\n');
                        if (null != e.getMessage()) {
                            msg.append(e.getMessage()).append('\n');
                        }
                        for (StackTraceElement ste : e.getStackTrace()) {
                            msg.append(ste.toString()).append('\n');
                        }

                        // 错误记录
                        writeBatchErr(batchId, reportId, "", dataDate, "初始化", msg.toString());
                    }
                }
                // 清理历史数据
                for (String bankId : bankL) { // 循环每个机构
                    reportService.deleteDataHistory(ssId, reportId, dataDate, bankId);
                }
            }
        } // 初始化完毕

        // 记录结束状态
        updateFlag(batchId, "1");
        // 销毁明细的相关信息
        batchDetailsManager.removeDetails(batchId);
        return batchInfo;
    }

    // 执行task 返回批量是否被停止
    private boolean runTasks(BatchInfo batchInfo, List<Operate> operates, TaskTemplate taskTemplate,
                             Map<String, List<String>> banksMap, boolean isInit, TaskContext taskContext,
                             BatchContainerExecutor executor) {
        // For each report and operation, submits one task per bank. A summary operation instead
        // submits level by level from getBankGroupByLevel, deepest level first. Reports form the
        // outer loop, so every operation of one report is submitted before the next report. It
        // returns true as soon as the stop flag is seen before an operation.
        String ssId = batchInfo.getSsId();
        String dataDate = batchInfo.getDataDate();
        String batchId = batchInfo.getBatchId();
        String startMode = batchInfo.getStartMode();

        for (Map.Entry<String, List<String>> entry : banksMap.entrySet()) {
            List<String> banks = entry.getValue();
            if (CollectionUtils.isEmpty(banks)) {
                continue;
            }
            String reportId = entry.getKey();

            for (Operate oper : operates) {
                if (isStopBatch(batchInfo.getBatchId())) {
                    return true;
                }

                if (!CollectionUtils.isEmpty(banks)) {
                    // 汇总按机构层级由下至上执行
                    if (oper.getOperType().equals(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM)) {
                        List<List<ParentChildSummary<String, String>>> lvBanks = getBankGroupByLevel(taskTemplate
                                .getSummaryTypeId(), banks.toArray(new String[0]));


                        for (List<ParentChildSummary<String, String>> lvBank : lvBanks) {
                            // Banks in one level have no parent-child link among the selected
                            // banks, so each level is submitted as one group.
                            List<Callable<Object>> tasks = new ArrayList<Callable<Object>>(banks.size());

                            for (ParentChildSummary<String, String> summary : lvBank) {
                                BatchTask batchTask = new BatchTask(taskContext, ssId, batchId, taskTemplate, reportId,
                                        summary.getChild(), dataDate, oper, startMode, isInit);
                                tasks.add(new BatchCallable(this, batchTask));
                            }

                            if (!CollectionUtils.isEmpty(tasks)) {
                                executor.execute(tasks);// 机构同层级同时归集
                            }
                        }
                    } else {
                        List<Callable<Object>> tasks = new ArrayList<Callable<Object>>(banks.size());

                        for (String bankId : banks) {
                            BatchTask batchTask = new BatchTask(taskContext, ssId, batchId, taskTemplate, reportId, bankId,
                                    dataDate, oper, startMode, isInit);
                            tasks.add(new BatchCallable(this, batchTask));
                        }

                        if (!CollectionUtils.isEmpty(tasks)) {
                            executor.execute(tasks);// 批量执行每个机构
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * 构建报表ID到要执行操作的机构列表的映射
     * 非只有校验的操作时,排除报表状态查询返回的报表+机构组合
     */
    private Map<String, List<String>> getBanksBasedOnReportId(String ssId, String taskTemplateId, String dataDate,
                                                              String[] reportIds, String[] bankIds, boolean onlyVerify) {
        // Pairs returned by getReportStatusNoInput are excluded. With onlyVerify, or an empty id
        // array, nothing is queried and nothing excluded. Example: reports R1 and R2, banks B1 and
        // B2, with R1 and B2 excluded, give {R1:[B1], R2:[B1,B2]}. A report left with no banks is
        // omitted, and the LinkedHashMap keeps the requested report order.
        List<ReportStatus> reportList = !onlyVerify && reportIds.length != 0 && bankIds.length != 0
                ? reportStatusMapper.getReportStatusNoInput(ssId, bankIds, reportIds, dataDate, taskTemplateId)
                : new LinkedList<ReportStatus>();
        Set<String> statusSet = new HashSet<String>();

        for (ReportStatus reportStatus : reportList) {
            statusSet.add(StringUtil.safeJoin(reportStatus.getReportId(), reportStatus.getBankId()));
        }

        Map<String, List<String>> banksMap = new LinkedHashMap<String, List<String>>();
        for (String reportId : reportIds) {
            List<String> banks = new ArrayList<String>(bankIds.length);

            // 过滤掉需要排除的组合
            for (int i = 0; i < bankIds.length; i++) {
                String bankId = bankIds[i];
                if (!statusSet.contains(StringUtil.safeJoin(reportId, bankId))) {
                    banks.add(bankId);
                }
            }
            //构建报表ID到机构ID列表的映射
            if (0 < banks.size()) {
                banksMap.put(reportId, banks);
            }
        }
        return banksMap;
    }

    /**
     *
     * @param ssId
     * @param taskTemplateId
     * @param reportIds
     * @param bankIds
     * @param dataDate
     * @param operIds
     * @param isInit
     */
    public void batchOperation(String ssId, String taskTemplateId, String[] reportIds,
                                    String[] bankIds, String dataDate, String[] operIds, boolean isInit) {
        // The array is trimmed to the matches found. Entries follow the order of the instance
        // query.
        String[] rids = new String[reportIds.length];

        // Keeps only the requested reports that belong to the task instance, then runs them as a
        // manual batch with the given banks.
        Set<String> set = new HashSet<String>();

        for (String reportId : reportIds) {
            set.add(reportId);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("ssId", ssId);
        map.put("taskTemplateId", taskTemplateId);
        map.put("dataDate", dataDate);

        List<String> reportList = taskInstanceReportsMapper.getInstanceReports(map);

        int i = 0;
        for (String reportId : reportList) {
            if (set.contains(reportId)) {
                rids[i] = reportId;
                i++;
            }
        }
        // Cuts off the unused slots; for example, 5 requested reports of which 3 are in the
        // instance give an array of length 3.
        rids = Arrays.copyOf(rids, i);
        batchOperation(ssId, taskTemplateId, rids, bankIds, dataDate, operIds, Constant.BATCH_START_MODE.manual
                .name(), isInit);
    }

    /**
     * 对一个任务实例中所有报表和机构进行批量处理
     *
     * @param ssId
     * @param taskTemplateId
     * @param dataDate
     * @param operIds
     * @param startMode
     * @return
     */
    public BatchInfo batchOperation(String ssId, String taskTemplateId, String dataDate, String[] operIds,
                                    String startMode) {
        // Runs every report and bank of a task instance as an initial batch (isInit true) with the
        // given start mode.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ssId", ssId);
        map.put("taskTemplateId", taskTemplateId);
        map.put("dataDate", dataDate);

        List<String> bankList = taskInstanceBanksMapper.queryBankIdsByTaskInstance(map);
        List<String> reportList = taskInstanceReportsMapper.getInstanceReports(map);

        String[] banks = bankList.toArray(new String[0]);
        String[] reports = reportList.toArray(new String[0]);

        return batchOperation(ssId, taskTemplateId, reports, banks, dataDate, operIds, startMode, true);
    }

    /**
     * 检测报表是否有定义
     *
     * @param ssId
     * @param reportIds
     * @param dataDate
     * @return
     */
    public String getInvalidReportsMsg(String ssId, String[] reportIds, String dataDate) {
        // Example: undefined R2 and R5 give 'R2,R5 ' followed by the localized message. When every
        // report is defined it returns null, and batchOperation then writes no error.
        StringBuilder sb = new StringBuilder();
        for (String reportId : reportIds) {
            Report report = reportService.getReport(reportId, dataDate);
            if (null == report || null == report.getReportId()) {
                sb.append(",").append(reportId);
            }
        }
        if (0 < sb.length()) {
            sb.deleteCharAt(0);
            return sb.append(" " + MessagesSupport.getLoggerMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bbkj", null)).toString();// 报表不存在
        } else {
            return null;
        }
    }

    /**
     * 获取按照父子关系分好的层级列表
     * 选定的机构之间是父子关系的不能位于同一层,在同一层的机构都是平行的归集
     *
     * @param summaryTypeId
     * @param bankIds
     * @return
     */
    private List<List<ParentChildSummary<String, String>>> getBankGroupByLevel(String summaryTypeId, String[] bankIds) {
        // Groups the selected banks for a bottom-up summary. Relations are indexed by parent and
        // walked breadth-first from the roots (blank parent). Each depth's selected non-leaf banks
        // form one level, inserted at the front so deeper levels come first; selected leaves form
        // one first group and selected roots come last. Example: A has children B and C, B has the
        // leaf D, and A, B and D are selected: result [[D], [B], [A]].
        Set<String> selectSet = new HashSet<String>();
        for (String bankId : bankIds) {
            selectSet.add(bankId);
        }
        List<ParentChildSummary<String, String>> bankList = getChildSummary(summaryTypeId);

        List<List<ParentChildSummary<String, String>>> levelList = new ArrayList<List<ParentChildSummary<String, String>>>();
        Map<String, List<ParentChildSummary<String, String>>> bankMap = new HashMap<String, List<ParentChildSummary<String, String>>>();
        List<ParentChildSummary<String, String>> tempList = new ArrayList<ParentChildSummary<String, String>>();
        List<ParentChildSummary<String, String>> leafList = new ArrayList<ParentChildSummary<String, String>>();

        // bankMap maps a parent id to its child relations, and tempList starts as the root
        // relations.
        for (ParentChildSummary<String, String> bank : bankList) {
            String key = bank.getParent();
            List<ParentChildSummary<String, String>> list = null;
            if (StringUtil.isBlank(key)) {// 父机构为空,机构是机构树的根结点
                list = tempList;
            } else if (bankMap.containsKey(bank.getParent())) {// 该父机构号已经加过map中了
                list = bankMap.get(key);
            } else {
                // 第一次加进去的父机构
                list = new ArrayList<ParentChildSummary<String, String>>();
                bankMap.put(key, list);
            }
            list.add(bank);
        }

        // 选中的根机构
        List<ParentChildSummary<String, String>> rootList = new ArrayList<ParentChildSummary<String, String>>();
        for (ParentChildSummary<String, String> bank : tempList) {
            if (selectSet.contains(bank.getChild())) {
                rootList.add(bank);
            }
        }
        while (!tempList.isEmpty()) {
            List<ParentChildSummary<String, String>> list = new ArrayList<ParentChildSummary<String, String>>();
            List<ParentChildSummary<String, String>> allList = new ArrayList<ParentChildSummary<String, String>>();
            for (ParentChildSummary<String, String> bank : tempList) {
                List<ParentChildSummary<String, String>> childList = bankMap.get(bank.getChild());
                if (null != childList) {// 如果不是末级
                    for (ParentChildSummary<String, String> child : childList) {
                        // A selected child with children of its own joins this depth's level. A
                        // selected child without children is a leaf and goes into leafList
                        // whatever its depth. A selected bank that cannot be reached from a
                        // blank-parent root lands in no group.
                        if (selectSet.contains(child.getChild())) {
                            if (bankMap.containsKey(child.getChild())) {
                                list.add(child);
                            } else {
                                // 选中的末级机构放入第一级列表中
                                leafList.add(child);
                            }
                        }
                    }
                    allList.addAll(childList);
                }
            }
            tempList.clear();
            tempList.addAll(allList);
            if (!list.isEmpty()) {
                // Inserting at index 0 reverses the depth order, so the deepest selected level
                // comes first in the result.
                levelList.add(0, list);// 第一级
            }
        }
        if (!leafList.isEmpty()) {
            levelList.add(0, leafList);// 第一级
        }
        if (!rootList.isEmpty()) {
            levelList.add(rootList);
        }
        return levelList;
    }

    /**
     * 更新完成数
     *
     * @param batchId
     */
    public void updateFinishOperate(String batchId) {
        updateFinishOperate(batchId, null);
    }

    /**
     * 更新完成数
     *
     * @param batchId
     * @param finishOperates 为null时不设置完成数
     */
    public void updateFinishOperate(String batchId, Long finishOperates) {
        // With null the BatchInfo carries only the batch id.
        BatchInfo batchInfo = new BatchInfo();
        batchInfo.setBatchId(batchId);
        if (null != finishOperates) {
            batchInfo.setFinishOperates(finishOperates);
        }
        batchInfoMapper.updateFinishOperate(batchInfo);
    }

    /**
     * 更新运行状态
     *
     * @param batchId
     * @param runFlag 运行状态,1和2时记录结束时间
     */
    public void updateFlag(String batchId, String runFlag) {

        // Run flags used in this class: writeBatchInfo sets 0 (running), 1 marks a normal or empty
        // end, and 2 a stop or conflict; 1 and 2 also record the end time. whoIsRunning treats 0
        // and 3 as active.
        BatchInfo bi = new BatchInfo();
        bi.setBatchId(batchId);
        bi.setRunFlag(runFlag);
        if ("1".equals(runFlag) || "2".equals(runFlag)) {
            bi.setEndTime(DateUtil.getNowTimeMillisecond());
        }
        batchInfoMapper.updateRunFlag(bi);
    }

    /**
     * Inserts the batch row with a 32-character id (a random UUID without dashes), the current
     * login as owner, this server as host, run flag 0, and the expected total of operations.
     */
    public BatchInfo writeBatchInfo(String ssId, TaskTemplate taskTemplate, String[] reportIds, String[] bankIds,
                                    String dataDate, String[] operIds, Map<String, Operate> operatesMap,
                                    Map<String, List<String>> banksMap, String stratMode) {
        BatchInfo batchInfo = new BatchInfo();

        // 批量ID
        batchInfo.setBatchId(UUID.randomUUID().toString().replace("-", ""));
        batchInfo.setSsId(ssId);
        String owner = LoginManager.getLogin().getUserId();
        batchInfo.setOwner(owner);
        batchInfo.setStartMode(stratMode);
        batchInfo.setStartTime(DateUtil.getNowTimeMillisecond());
        batchInfo.setTaskTemplateId(taskTemplate.getTaskTemplateId());
        batchInfo.setDataDate(dataDate);
        batchInfo.setBanks(ArrayToStr(bankIds));
        batchInfo.setReports(ArrayToStr(reportIds));
        batchInfo.setOperates(ArrayToStr(operIds));
        batchInfo.setRunFlag("0");// 运行中
        batchInfo.setHost(clusterService.whoAmI().getServerName());
        // Total: each init operation counts one per report in banksMap. Every other operation
        // counts each report-bank pair, except calc types when the summary id is also requested
        // (CALC_REPORTS still counts). Example: 2 reports × 3 banks with init, sum and verify give
        // 2 + 6 + 6 = 14.
        long total = 0;
        // 计算总笔数

        for (String operId : operIds) {
            Operate oper = operatesMap.get(operId);
            String operType = oper.getOperType();
            if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operType)) {
                total += banksMap.size();// 初始化按报表计数
            } else {
                // 同时有汇总操作时,计算操作不单独计数
                if (!ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(operType)
                        || ReportGlobalConfig.REPORT_FORMULA_TYPE_CALC_REPORTS.equals(operId)
                        || !Arrays.asList(operIds).contains(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM)) {
                    Collection<List<String>> v = banksMap.values();
                    for (List<String> l : v) {// 按报表+机构计数
                        total += l.size();
                    }
                }
            }
        }
        batchInfo.setTotalOperates(total);
        batchInfo.setFinishOperates(Long.valueOf(0));
        if (JesConfig.isLogbyEn()) {
            batchInfo.setThreadId("BranchMainThread-" + Thread.currentThread().getId());
        } else {
            batchInfo.setThreadId("批处理主线程-" + Thread.currentThread().getId());
        }
        batchInfoMapper.insertSelective(batchInfo);
        logger.info(batchInfo.toString());
        return batchInfo;
    }

    /**
     * Writes one error row. The message is cut to 2000 characters by StringUtil.safeCut, and the
     * thread id is prefixed with the operation name when one is given.
     */
    public BatchErr writeBatchErr(String batchId, String reportId, String bankId, String dataDate, String oper,
                                  String errorMsg) {
        BatchErr batchErr = new BatchErr();
        batchErr.setBatchId(batchId);
        batchErr.setErrorTime(DateUtil.getNowTimeMillisecond());
        if (JesConfig.isLogbyEn()) {
            batchErr.setThreadId((StringUtil.isEmpty(oper) ? "" : oper) + "ChildThread-"
                    + Thread.currentThread().getId());
        } else {
            batchErr.setThreadId((StringUtil.isEmpty(oper) ? "" : oper) + "子线程-" + Thread.currentThread().getId());
        }
        batchErr.setBankId(bankId);
        batchErr.setReportId(reportId);
        batchErr.setDataDate(dataDate);
        batchErr.setOperate(oper);
        batchErr.setErrorMsg(StringUtil.safeCut(errorMsg, 2000));
        batchErrMapper.insertSelective(batchErr);
        return batchErr;
    }

    /**
     * 批量记录错误信息
     */
    public void writeBatchErr(final String batchId, final String reportId, final String bankId, final String dataDate,
                              final String oper, final List<String> errorL) {
        // Each message in errorL is passed to doIt, which inserts it through the single-row
        // writeBatchErr and not through the mapper argument.
        mybatisBatchDAO.execute(BatchErrMapper.class, new BatchHandler<BatchErrMapper, String>() {
            @Override
            public void doIt(BatchErrMapper mapper, String errorMsg) {
                ReportOperateService.this.writeBatchErr(batchId, reportId, bankId, dataDate, oper, errorMsg);
            }

            public List<String> getDatas() {
                return errorL;
            }
        });
    }

    /**
     * 迭代数组元素并合并成String
     */
    private String ArrayToStr(Object[] os) {
        // A null or empty array gives an empty string; otherwise the ids are joined by commas, the
        // same separator whoIsRunning splits on.
        if (null == os || 0 == os.length) {
            return "";
        }
        return StringUtil.arrayToDelimitedString(os, ",");
    }

    /**
     * 根据任务id获取tasktemplate
     *
     * @param ssId
     * @param taskTemplateId
     * @return
     */
    public TaskTemplate getTaskTemplate(String ssId, String taskTemplateId) {
        TaskTemplateKey taskTemplateKey = new TaskTemplateKey();
        taskTemplateKey.setSsId(ssId);
        taskTemplateKey.setTaskTemplateId(taskTemplateId);
        return taskTemplateMapper.selectByPrimaryKey(taskTemplateKey);
    }

    /**
     * 根据报表id获取tasktemplate: 只取第一个
     *
     * @param ssId
     * @param reportId
     * @return
     */
    public TaskTemplate getTaskTemplateByReportId(String ssId, String reportId, String bankId, String dataDate) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ssId", ssId);
        map.put("reportId", reportId);
        map.put("dataDate", dataDate);
        map.put("bankId", bankId);
        List<TaskTemplate> list = taskTemplateMapper.selectTaskTemplateByReportId(map);
        // When several templates match, the first one returned by the mapper is used; when none
        // match, the result is null.
        if (!CollectionUtils.isEmpty(list)) {
            return list.iterator().next();
        }
        return null;
    }

    /**
     * 将机构的父子关系列表转为父子Set结构
     * Map<父ID,父子关系集合>
     *
     * @param instList
     * @return
     */
    public Map<String, Set<ParentChildSummary<String, String>>> getSumMapSet(
            List<ParentChildSummary<String, String>> instList) {
        // 父ID,父子关系集合
        Map<String, Set<ParentChildSummary<String, String>>> sumMapSet = new HashMap<String, Set<ParentChildSummary<String, String>>>();

        // Relations with a blank parent are left out. Equal relations collapse into one entry,
        // according to how ParentChildSummary defines equality for the HashSet.
        for (ParentChildSummary<String, String> instRel : instList) {// 循环每个父子关系
            if (StringUtil.isBlank((String) instRel.getParent())) {// 如果无父机构
                continue;
            }
            if (sumMapSet.containsKey(instRel.getParent())) {// 如果父机构已经存在
                sumMapSet.get(instRel.getParent()).add(instRel);
            } else {
                // 如果父机构不存在
                Set<ParentChildSummary<String, String>> childSumSet = new HashSet<ParentChildSummary<String, String>>();
                childSumSet.add(instRel);
                sumMapSet.put(instRel.getParent(), childSumSet);
            }
        }
        return sumMapSet;
    }

    /**
     * 保存报表数据
     *
     * @param colData key = colId, value = map
     * @param report
     * @param instList
     * @param rowId
     * @param dataDate
     */
    private void saveRowData(Map<String, Map<String, Object>> colData, Report report, List<String> instList,
                             String rowId, String dataDate) {
        // Builds one insert covering date, bank, row id, the real row number for variable-length
        // reports, and every column of the definition, then batch-inserts one row per bank. A
        // bank's row is inserted only if at least one cell reports needSave, so rows with no value
        // to save are skipped.
        if (null == colData || colData.isEmpty()) {
            return;
        }

        ReportDefine reportDefine = report.getReportDefine();
        Collection<Col> cols = reportDefine.getColValues();
        Boolean rowFlag = report.isRowLength();
        StringBuffer fieldSqlBuffer = new StringBuffer("insert into ").append(report.getPhysicalTableName())
                .append("(").append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE).append(",")
                .append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID).append(",").append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_RID);

        StringBuffer valueSqlBuffer = new StringBuffer(" values (?,?,?");
        // The column list and the placeholder list grow side by side, so their counts always
        // match.
        if (rowFlag) {
            fieldSqlBuffer.append(",").append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_REALRID);
            valueSqlBuffer.append(",?");
        }

        for (Col col : cols) {
            fieldSqlBuffer.append(",").append(col.getColId());
            valueSqlBuffer.append(",?");
        }
        fieldSqlBuffer.append(")");
        valueSqlBuffer.append(")");
        String sql = fieldSqlBuffer.toString() + valueSqlBuffer.toString();
        List<Object[]> values = new ArrayList<Object[]>();
        for (String instId : instList) {
            boolean isInsert = false;
            List<Object> value = new LinkedList<Object>();
            value.add(dataDate);
            value.add(instId);
            value.add(rowId);
            if (rowFlag) {
                value.add(reportDefine.getRow(rowId).getRealRowNum());
            }

            for (Col col : cols) {
                String colId = col.getColId();
                Map<String, Object> bankData = colData.get(colId);
                // A missing column map or a missing bank entry gives null here, which CellValue
                // then receives. For scalar results the wrapper map returns the same value for any
                // bank id.
                String v = StringUtil.convertToStr(bankData == null ? null : bankData.get(instId));

                Cell cell = reportDefine.getCell(rowId, colId);
                // Undefined cells still get a '' value, so the parameters stay aligned with the
                // column list.
                if (null == cell) {
                    logger.error("caliberId:" + reportDefine.getCaliber().getCaliberId() + "reportId:"
                            + report.getReportId() + " rowId:" + rowId + " colId:" + colId + "单元格未定义！");
                    value.add("");
                    continue;
                }

                CellValue cellValue = new CellValue(reportDefine.getCell(rowId, colId));
                cellValue.setValueFromDb(v);
                if (cellValue.needSave()) {
                    isInsert = true;
                }

                value.add(cellValue.getRawValue());

            }
            if (isInsert) {
                values.add(value.toArray()); // 值
            }
        }
        if (!values.isEmpty()) {
            JdbcSupportDAO.getJdbcTemplate().batchUpdate(sql, values);
        }
    }

    /**
     * 查询jes_inst_authority表判断用户是否有机构权限
     *
     * @param ssId
     * @param userId
     * @param bankId
     * @return
     */
    public boolean instAuthority(String ssId, String userId, String bankId) {
        // Any matching row in jes_inst_authority grants access, and zero rows deny it.
        String sql = "SELECT count(*) FROM jes_inst_authority WHERE SS_ID=? AND USER_ID=? AND INST_ID=?";
        int count = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, Integer.class,
                new Object[]{ssId, userId, bankId});
        return 0 < count;
    }

    /**
     * 计算单元格的显示公式
     *
     * @param reportId
     * @param dataDate
     * @param bankId
     * @return
     */
    public Map<CellKey, CellView> getReportCellViewMap(String reportId, String dataDate, String bankId) {

        // Evaluates the view formulas against the bank's stored data in a new context and collects
        // the CellView each returns, keyed by cell. A report without view formulas gives an empty
        // map. Each result is cast to CellView, so any other return type throws
        // ClassCastException.
        Map<CellKey, CellView> cellViewMap = new HashMap<CellKey, CellView>();
        Report report = reportService.getReport(reportId, dataDate);
        ReportDefine reportDefine = report.getReportDefine();
        Map<FormulaKey, Formula> viewFormulaMap = reportDefine.getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VIEW);
        if (null != viewFormulaMap) {
            ReportData reportData = reportService.getReportData(reportId, dataDate, bankId);
            CalcContext context = Engine.getContextInstance(new TaskContext(), reportData);
            for (Formula formula : viewFormulaMap.values()) {
                String rowId = formula.getRowId();
                String colId = formula.getColId();
                Cell cell = reportDefine.getCell(rowId, colId);

                context.setFormula(formula); // 记录formula
                context.setRowNum(cell.getRowNum());
                context.setCell(cell);
                CellView cellView = (CellView) ExpressEngine.calc(formula.getContent());
                cellViewMap.put(new CellKey(rowId, colId), cellView);
            }
        }
        return cellViewMap;
    }

    /**
     * 计算分析列的值
     *
     * @param reportId
     * @param dataDate
     * @param bankId
     * @param params
     * @return
     */
    public ReportData calcAlyolCols(String reportId, String dataDate, String bankId, Map<String, String> params) {
        // Fills analysis columns, only for fixed-length reports that have them. Each column's aly
        // formula runs once per row where the cell exists and is shown in the report, with params
        // resolved as variables through BHVariableResolverFactory. Results go into the
        // context-cached ReportData and are not saved here.
        Report report = reportService.getReport(reportId, dataDate);
        ReportDefine reportDefine = report.getReportDefine();
        ReportData reportData = reportService.getReportDataByContext(reportId, dataDate, bankId);
        if (report.isFixedLength() && reportDefine.hasAlyolCol()) {
            CalcContext context = (CalcContext) MvelContextManager.getContext();
            // One Formula object is reused, with its colId, rowId and content changed before each
            // evaluation.
            Formula formula = new Formula();
            BHVariableResolverFactory vf = new BHVariableResolverFactory(params);

            for (Col col : reportDefine.getAlyolColsValues()) {
                formula.setColId(col.getColId());
                for (Row row : reportDefine.getRowValues()) {
                    Cell cell = reportDefine.getCell(row.getRowId(), col.getColId());
                    if ((null != cell) && cell.isInReport()) {
                        formula.setContent(col.getAlyFormula());
                        formula.setRowId(row.getRowId());

                        context.setFormula(formula); // 记录formula
                        context.setRowNum(cell.getRowNum());
                        context.setCell(cell);
                        Object o = ExpressEngine.calc(formula.getContent(), vf);
                        CellValue cv = new CellValue(cell);
                        cv.setValueFromDb(StringUtil.convertToStr(o));
                        reportData.put(cv);
                    }
                }
            }
        }
        return reportData;
    }

    /**
     * A blank batch id never counts as stopped. A missing batch row counts as stopped. A row
     * flagged stop gets run flag 2 here, so callers do not set the flag themselves.
     */
    private boolean isStopBatch(String batchId) {
        if (StringUtil.isNotBlank(batchId)) {
            BatchInfo bi = batchInfoMapper.selectByPrimaryKey(batchId);
            if (null ==bi){
                // 批量信息不存在时视为停止
                return true;
            }
            // 需要停止
            if (bi.isStop()) {
                updateFlag(batchId, "2");
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有其他批量，在运行该批量范围内的机构批量
     *
     * @param ssId
     * @param taskTemplateId
     * @param dataDate
     * @param batchId
     * @param bankIds
     * @return 返回第一个冲突的机构和报表, 如果返回空代表没冲突
     */
    private TwoValues<String, String> whoIsRunning(String ssId, String taskTemplateId, String dataDate,
                                                   String batchId, String[] bankIds, String[] reportIds) {

        // Loads in full (RowBounds up to Integer.MAX_VALUE) the other batches of the same
        // subsystem, template and date with run flag 0 or 3. Each one's comma-separated banks and
        // reports are crossed into pairs, and the first requested pair found is returned. Example:
        // an active batch over banks B1,B2 and report R1 conflicts with a request for B2 and R1.
        Map<String, String> map = MapUtil.mapAnyString("ssId", ssId, "taskTemplateId", taskTemplateId, "dataDate",
                dataDate, "runFlagIn", "'0','3'", "notEqBatchId", batchId);
        List<BatchInfo> bis = batchInfoMapper.getBatchInfos(new RowBounds(0, Integer.MAX_VALUE), map);

        // 拼装所有报表+机构 组合
        Set<String> bankReportInTask = new HashSet<String>();
        for (BatchInfo bi : bis) {
            for (String bank : bi.getBanks().split(",")) {
                for (String report : bi.getReports().split(",")) {
                    bankReportInTask.add(StringUtil.safeJoin(bank, report));
                }
            }
        }

        for (String bank : bankIds) {
            for (String report : reportIds) {
                if (bankReportInTask.contains(StringUtil.safeJoin(bank, report))) {
                    return new TwoValues<String, String>(bank, report);
                }
            }
        }

        return null;

    }

    /**
     * 部门是否开启告警
     *
     * @param ssId
     * @param taskTemplateId
     * @param deptId
     * @return
     */
    private boolean whetherOpenDeptFlowWarn(final String ssId, final String taskTemplateId, final String deptId) {
        // The whole beehive_tt_dept table is cached once as subsystem, template and department
        // mapped to whether OPEN_WARN is Y. A missing key means warnings are not open.
        @SuppressWarnings("unchecked")
        Map<String, Boolean> flagMap = (Map<String, Boolean>) Login.getBCacheValue(
                "OPEN_DEPTF_FLOW_WARN", new ObjectBuilder<Map<String, Boolean>>() {

                    @Override
                    public Map<String, Boolean> getObject() {
                        final Map<String, Boolean> map = new HashMap<String, Boolean>();
                        String sql = "select SS_ID, TASK_TEMPLATE_ID, DEPT_ID, OPEN_WARN from beehive_tt_dept";
                        JdbcSupportDAO.getJdbcTemplate().query(sql, new RowCallbackHandler() {
                            public void processRow(ResultSet rs) throws SQLException {
                                String sId = rs.getString("SS_ID");
                                String tId = rs.getString("TASK_TEMPLATE_ID");
                                String dId = rs.getString("DEPT_ID");
                                String ow = rs.getString("OPEN_WARN");

                                map.put(StringUtil.safeJoin(sId, tId, dId), StringUtil.isY(ow));
                            }
                        });
                        return map;
                    }
                });

        Boolean flag = flagMap.get(StringUtil.safeJoin(ssId, taskTemplateId, deptId));
        return (null != flag) && flag;
    }

    // 记录批量涉及的报表、机构和操作
    private void recordOperates(String batchId, String[] operIds, Map<String, List<String>> banksMap, String dataDate,
                                String summaryTypeId) {
        // Gives BatchDetailsManager the reports in banksMap order, the distinct banks across all
        // reports (a HashSet, so their order is not kept) and the operation ids as requested.
        List<String> reportList = new ArrayList<String>(banksMap.keySet());
        Set<String> bankSet = new HashSet<String>();
        List<String> operList = Arrays.asList(operIds);

        for (List<String> list : banksMap.values()) {
            bankSet.addAll(list);
        }
        batchDetailsManager.recordOperates(batchId, reportList, new ArrayList<String>(bankSet),
                operList, dataDate, summaryTypeId);
    }
}
