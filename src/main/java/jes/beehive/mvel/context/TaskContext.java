/*
 * Shares data across all CalcContexts of one task: it is itself a map of attributes and holds
 * three caches for report data, subject balance data and indicator data. The report service is
 * static, set once through Engine.initReportService and used by every instance.
 */
package jes.beehive.mvel.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.model.report.reportdata.ReportDataKey;
import jes.ioc.s.beehive.ReportService;
import org.codehaus.jackson.map.util.LRUMap;

/**
 * 运算上下文，包含运算所需的缓存数据
 */
public class TaskContext extends HashMap<String, Object> {

    private static final long serialVersionUID = 998884908167826808L;

    private static ReportService reportService;

    /**
     * 报表数据缓存
     */
    private Map<ReportDataKey, ReportData> reportDataCache;

    /**
     * 科目余额数据缓存
     */
    private Map<String, Map<String, Map<String, Object>>> kmDataCache;

    /**
     * 指标数据缓存
     */
    private Map<String, Map<String, Map<String, Object>>> zbDataCache;

    public static ReportService getReportService() {
        return reportService;
    }

    public static void setReportService(ReportService reportService) {
        TaskContext.reportService = reportService;
    }

    public TaskContext() {
        super();
        // Each cache is an LRUMap with initial and maximum size 1000, so beyond 1000 entries the
        // eldest is dropped; the synchronized wrapper locks single calls, while iteration still
        // needs the caller to lock the map.
        reportDataCache = Collections.synchronizedMap(new LRUMap(1000, 1000));
        kmDataCache = Collections.synchronizedMap(new LRUMap(1000, 1000));
        zbDataCache = Collections.synchronizedMap(new LRUMap(1000, 1000));
    }

    public Map<ReportDataKey, ReportData> getReportDataCache() {
        return reportDataCache;
    }

    public Map<String, Map<String, Map<String, Object>>> getKmDataCache() {
        return kmDataCache;
    }

    public Map<String, Map<String, Map<String, Object>>> getZbDataCache() {
        return zbDataCache;
    }
}
