/*
 * Serves the data-synchronisation screens for report cells. It handles paged queries of sync
 * configuration and sync records, batch insertion and removal of cell attentions, and lookups of a
 * cell's value and of the cells that depend on it. The core path is syncData:
 * setSyncCellsGroupByReport walks the dependent cells that share the same ssId, checkReportStatus
 * refuses to proceed unless each collected report is in INPUT status, syncCell saves the new value
 * and recomputes each dependent with calcCell, and verify then runs over the touched reports. One
 * TaskContext is shared by every calculation context opened during a single sync.
 */
package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.beehive.entity.DataSyncResult;
import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.entity.SyncCell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.ioc.dao.beehive.DataSyncMapper;
import jes.pub.entity.Inst;
import jes.pub.model.MapNodeTreeModel;
import jes.pub.runtime.Login;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.subsystem.dao.InstMapper;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class DataSyncService {

    private static final Logger logger = Logger.getLogger(DataSyncService.class);

    @Autowired
    private DataSyncMapper dataSyncMapper;

    @Autowired
    private MybatisBatchDAO mybatisBatchDAO;

    @Autowired
    private ReportService reportService;

    @Autowired
    private ReportStatusService reportStatusService;

    @Autowired
    private ReportOperateService reportOperateService;

    @Autowired
    private InstMapper instMapper;

    /**
     * Counts the rows that match the same filter params as getDataSyncConfigList, so a pager can
     * pair the total with one page.
     */
    public int getDataSyncConfigCount(Map<String, String> params) {
        return dataSyncMapper.getDataSyncConfigCount(params);
    }

    /**
     * RowBounds takes start as the row offset and limit as the maximum row count, e.g. start 20
     * and limit 10 return rows 21 to 30 of the filtered result.
     */
    public List<SyncCell> getDataSyncConfigList(int start, int limit, Map<String, String> params) {
        return dataSyncMapper.getDataSyncConfigList(params, new RowBounds(start, limit));
    }

    /**
     * Runs inside one transaction; the batch handler gives the whole list to the batch DAO through
     * getDatas and maps each element to insertCellAttention in doIt.
     */
    @Transactional
    public void insertCellAttentions(final List<SyncCell> datas) {
        mybatisBatchDAO.execute(DataSyncMapper.class, new BatchHandler<DataSyncMapper, SyncCell>() {
            @Override
            public void doIt(DataSyncMapper mapper, SyncCell data) {
                mapper.insertCellAttention(data);
            }

            public List<SyncCell> getDatas() {
                return datas;
            }
        });
    }

    /**
     * Mirror of insertCellAttentions that removes each given attention row in one transactional
     * batch.
     */
    @Transactional
    public void deleteCellAttentions(final List<SyncCell> datas) {
        mybatisBatchDAO.execute(DataSyncMapper.class, new BatchHandler<DataSyncMapper, SyncCell>() {
            @Override
            public void doIt(DataSyncMapper mapper, SyncCell data) {
                mapper.deleteCellAttention(data);
            }

            public List<SyncCell> getDatas() {
                return datas;
            }
        });
    }

    /**
     * Total for the paged getDataSyncList query with the same params.
     */
    public int getDataSyncCount(Map<String, String> params) {
        return dataSyncMapper.getDataSyncCount(params);
    }

    public List<SyncCell> getDataSyncList(int start, int limit, Map<String, String> params) {
        return dataSyncMapper.getDataSyncList(params, new RowBounds(start, limit));
    }

    /**
     * Builds one flat tree level listing the cells that getCellRels returns for the given cell
     * under calc operations, with flag passed straight through to that lookup. Each related cell's
     * report data is loaded for the given date and bank to read its row and column names and its
     * current display value.
     */
    public MapNodeTreeModel getRelyData(String node, String reportId, String rowId, String colId, String dataDate, String bankId, boolean flag) {
        MapNodeTreeModel result = new MapNodeTreeModel("id");

        List<Map<String, String>> cellRelList = reportService.getCellRels(reportId, rowId, colId, dataDate, ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC, flag);
        for (Map<String, String> cellMap : cellRelList) {
            String _reportId = cellMap.get("reportId");
            String _rowId = cellMap.get("rowId");
            String _colId = cellMap.get("colId");

            Map<String, Object> nodeMap = new HashMap<String, Object>();

            ReportData reportData = reportService.getReportDataByContext(_reportId, dataDate, bankId);
            Report report = reportData.getReport();
            ReportDefine reportDefine = report.getReportDefine();

            Row row = reportDefine.getRow(_rowId);
            Col col = reportDefine.getCol(_colId);

            // The parent node id is appended so that the same cell listed under different parents
            // gets distinct ids, e.g. report R1, row r2, column c3 under node n gives R1#r2#c3#n.
            nodeMap.put("id", _reportId + "#" + _rowId + "#" + _colId + "#" + node);
            nodeMap.put("text", StringUtil.idNameText(_reportId, row.getRowName() + "." + col.getColName()));

            // A cell with no stored value shows as 0; value and calcValue start out equal.
            String value = "0";
            CellValue cv = reportData.get(_rowId, _colId);
            if (null != cv) {
                value = cv.getViewValue();
            }
            nodeMap.put("value", value);
            nodeMap.put("calcValue", value);
            nodeMap.put("iconCls", "index-icon");
            nodeMap.put("bankId", bankId);
            nodeMap.put("dataDate", dataDate);
            nodeMap.put("reportId", _reportId);
            nodeMap.put("rowId", _rowId);
            nodeMap.put("colId", _colId);

            result.addNode(nodeMap, null);
        }
        return result;
    }

    /**
     * Collects the display fields for one sync cell: its ids, the bank's name from the cached bank
     * map, its current display value (0 when none is stored) and an index name.
     */
    public Map<String, String> getSyncCell(String ssId, String reportId, String rowId, String colId, String dataDate, String bankId) {
        Map<String, String> model = new HashMap<String, String>();
        model.put("ssId", ssId);
        model.put("reportId", reportId);
        model.put("rowId", rowId);
        model.put("colId", colId);
        model.put("dataDate", dataDate);
        model.put("bankId", bankId);
        model.put("bankName", ((Inst) Login.getCachedBank(instMapper).get(bankId)).getInstName());

        String value = "0";
        ReportData reportDate = reportService.getReportData(reportId, dataDate, bankId);
        CellValue cv = reportDate.get(rowId, colId);
        if (null != cv) {
            value = cv.getViewValue();
        }
        model.put("indexValue", value);

        Report report = reportDate.getReport();
        ReportDefine reportDefine = report.getReportDefine();
        Row row = reportDefine.getRow(rowId);
        Col col = reportDefine.getCol(colId);

        // Row and column names are joined with no separator, and either is skipped when the
        // definition lacks it, so a missing row yields just the column name.
        String indexName = "";
        if (null != row) {
            indexName += row.getRowName();
        }
        if (null != col) {
            indexName += col.getColName();
        }

        model.put("indexName", StringUtil.idNameText(reportId, indexName));

        return model;
    }

    /**
     * Nothing is written when any collected report fails the status check; the result then carries
     * only a message naming those reports. Otherwise the changed cell and its dependents are saved
     * and their new display values go into the result. Reports that fail verification are listed
     * in a message, and the save stands.
     */
    public DataSyncResult syncData(String ssId, String reportId, String rowId, String colId, String dataDate, String bankId, String value, boolean manualFlag) {
        DataSyncResult dataSyncResult = new DataSyncResult();

        // LinkedHashMap keeps reports, and the cells within each report, in the order they were
        // found, which is the order syncCell recalculates them in.
        Map<String, Set<String>> cells = new LinkedHashMap<String, Set<String>>();
        setSyncCellsGroupByReport(cells, ssId, reportId, rowId, colId, dataDate);
        List<String> failList = checkReportStatus(cells, ssId, dataDate, bankId);
        if (0 == failList.size()) {
            Map<String, String> syncCellMap = syncCell(reportId, rowId, colId, cells, dataDate, bankId, value, manualFlag);
            dataSyncResult.setSyncCellMap(syncCellMap);
            List verifyFailList = verify(cells.keySet(), dataDate, bankId);
            if (0 < verifyFailList.size()) {
                dataSyncResult.addMsg("以下报表校验不通过：</BR>" + StringUtils.join(verifyFailList, ","));
            }
        } else {
            dataSyncResult.addMsg("无法进行同步，以下报表不在填报状态：</BR>" + StringUtils.join(failList, ","));
        }

        return dataSyncResult;
    }

    /**
     * Adds the cells that depend on the given cell, grouped by report, then recurses from each newly
     * added one, so each cell is walked once. The starting cell is added only when a cycle leads
     * back to it. Cells whose report belongs to another ssId,
     * or cannot be loaded, are left out, and recursion from them adds nothing.
     */
    private void setSyncCellsGroupByReport(Map<String, Set<String>> cells, String ssId, String reportId, String rowId, String colId, String dataDate) {
        Report report = reportService.getReport(reportId, dataDate);
        if (null != report && report.getSsId().equals(ssId)) {
            List<Map<String, String>> cellRelMap = reportService.getCellRels(reportId, rowId, colId, dataDate, ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC, false);
            List<Map<String, String>> addedCells = new ArrayList<Map<String, String>>();
            for (Map<String, String> map : cellRelMap) {
                String _reportId = map.get("reportId");
                Report _report = reportService.getReport(_reportId, dataDate);
                if (null != _report && _report.getSsId().equals(ssId)) {
                    String _rowId = map.get("rowId");
                    String _colId = map.get("colId");
                    Set<String> existing = cells.get(_reportId);
                    // Tested before addSyncCell, because after the add the cell is always present;
                    // only cells not already collected are recursed into, which stops cycles.
                    if (null == existing || !existing.contains(StringUtil.safeJoin(_rowId, _colId))) {
                        addedCells.add(map);
                    }
                    addSyncCell(cells, _reportId, _rowId, _colId);
                }
            }

            // Recursion runs only after the whole level is added, so siblings are marked as
            // collected before any of them is expanded.
            for (Map<String, String> map : addedCells) {
                String _reportId = map.get("reportId");
                String _rowId = map.get("rowId");
                String _colId = map.get("colId");
                setSyncCellsGroupByReport(cells, ssId, _reportId, _rowId, _colId, dataDate);
            }
        }
    }

    /**
     * Checks only the reports that are keys of cells; a report with no status row, or whose input
     * status is not INPUT, is listed as failing.
     */
    private List<String> checkReportStatus(Map<String, Set<String>> cells, String ssId, String dataDate, String bankId) {
        List<String> failList = new ArrayList<String>();
        for (String _reportId : cells.keySet()) {
            ReportStatusKey reportStatusKey = new ReportStatusKey(ssId, _reportId, bankId, dataDate);
            ReportStatus reportStatus = reportStatusService.selectByPrimaryKey(reportStatusKey);
            if (null == reportStatus || !"INPUT".equals(reportStatus.getInputStatus())) {
                failList.add(_reportId);
            }
        }
        return failList;
    }

    /**
     * Stores row and column as one string from StringUtil.safeJoin, which syncCell later splits
     * back with safeSplit; the set drops duplicates.
     */
    private void addSyncCell(Map<String, Set<String>> cells, String reportId, String rowId, String colId) {
        Set<String> set = null;
        if (cells.containsKey(reportId)) {
            set = cells.get(reportId);
        } else {
            set = new LinkedHashSet<String>();
            cells.put(reportId, set);
        }

        set.add(StringUtil.safeJoin(rowId, colId));
    }

    /**
     * Returns a map from report#row#col to display value, covering the changed cell and each
     * dependent that produced a value.
     */
    private Map<String, String> syncCell(String reportId, String rowId, String colId, Map<String, Set<String>> cells, String dataDate, String bankId, String value, boolean manualFlag) {
        TaskContext taskContext = new TaskContext();
        CalcContext context = Engine.getContextInstance(taskContext, reportId, dataDate, bankId);
        ReportData reportData = context.getReportData();
        // A manual value arrives in display form and is parsed through a CellValue built on the
        // cell definition to get the raw stored form; otherwise the cell's own formula supplies
        // it. A null value leaves the cell unsaved.
        if (manualFlag) {
            CellValue cv = new CellValue(reportData.getReport().getReportDefine().getCell(rowId, colId));
            cv.setValueFromWeb(value);
            value = cv.getRawValue();
        } else {
            value = calcCell(context, rowId, colId);
        }
        if (null != value) {
            reportService.saveCellData(reportData, rowId, colId, value);
        }

        Map<String, String> syncCellMap = new HashMap<String, String>();
        //同步值
        CellValue cellValue = reportData.get(rowId, colId);
        // Read back from the report data after saving; 0 when the cell holds no value.
        String val = "0";
        if (null != cellValue) {
            val = cellValue.getViewValue();
        }
        syncCellMap.put(reportId + "#" + rowId + "#" + colId, val);

        for (Map.Entry<String, Set<String>> entry : cells.entrySet()) {
            String _reportId = entry.getKey();
            // A report that cannot be loaded for the date is skipped along with all of its cells.
            Report report = reportService.getReport(_reportId, dataDate);
            if (null == report) {
                continue;
            }
            CalcContext _context = null;
            // The starting report reuses its context; each other report gets a new one sharing the
            // same TaskContext.
            if (_reportId.equals(reportId)) {
                _context = context;
            } else {
                _context = Engine.getContextInstance(taskContext, _reportId, dataDate, bankId);
            }
            ReportData _reportData = _context.getReportData();
            Set<String> set = entry.getValue();
            for (String s : set) {
                String[] ss = StringUtil.safeSplit(s);
                // Entries that do not split into exactly a row and a column are skipped.
                if (ss.length == 2) {
                    String _rowId = ss[0];
                    String _colId = ss[1];
                    String v = calcCell(_context, _rowId, _colId);
                    // Dependents whose formula yields null are neither saved nor listed in the
                    // result.
                    if (null != v) {
                        reportService.saveCellData(_reportId, _rowId, _colId, dataDate, bankId, v);
                        CellValue cv = _reportData.get(_rowId, _colId);
                        if (null == cv) {
                            syncCellMap.put(_reportId + "#" + _rowId + "#" + _colId, "0");
                        } else {
                            syncCellMap.put(_reportId + "#" + _rowId + "#" + _colId, cv.getViewValue());
                        }
                    }
                }
            }
        }
        return syncCellMap;
    }

    /**
     * Prefers the cell's calc batch formulas and falls back to the calc-reports type; only the
     * first formula of the chosen list is evaluated. The formula, row number and cell are set on
     * the context before ExpressEngine.calc runs the formula text. Returns null when the cell is
     * not defined or has no formula of either type.
     */
    private String calcCell(CalcContext context, String rowId, String colId) {
        Cell cell = context.getReport().getReportDefine().getCell(rowId, colId);
        if (null != cell) {
            List<Formula> formulaList = cell.getFormulaByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC);
            if (CollectionUtils.isEmpty(formulaList)) {
                formulaList = cell.getFormulaByType(ReportGlobalConfig.REPORT_FORMULA_TYPE_CALC_REPORTS);
            }

            if (!CollectionUtils.isEmpty(formulaList)) {
                Formula formula = formulaList.iterator().next();
                context.setFormula(formula);
                context.setRowNum(cell.getRowNum());
                context.setCell(cell);
                Object o = ExpressEngine.calc(formula.getContent());
                return StringUtil.convertToStr(o);
            }
        }
        return null;
    }

    /**
     * Runs the verify batch on each report and lists those whose result map is non-empty; an empty
     * set gives an empty list.
     */
    public List<String> verify(Set<String> reportIdSet, String dataDate, String bankId) {
        List<String> list = new ArrayList<String>();
        for (String reportId : reportIdSet) {
            Map<String, CalcResult> calcResultMap = reportOperateService.verify(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY, reportId, dataDate, bankId);
            if (0 < calcResultMap.size()) {
                list.add(reportId);
            }
        }

        return list;
    }
}
