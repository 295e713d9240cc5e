/*
 * Before a report is submitted, finds the other reports its calc formulas read from, using
 * beehive_cell_rel rows valid on the data date. It then looks up each of those reports' status for
 * the same date. beforeSubmit turns the findings into one message, and getDependReportStatus
 * returns them as ReportStatus objects. Both share getCellRels and the same de-duplication.
 */
package jes.ioc.s.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.beehive.entity.BeforeSubmitCheck;
import jes.beehive.entity.ReportStatus;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.ioc.dao.beehive.ReportStatusMapper;
import jes.subsystem.s.JdbcSupportDAO;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * 提交前检测actionImp
 * 检测依赖报表是否填报完成
 */
@Service
public class BeforeSubmitCheckImpService implements BeforeSubmitCheck {

    private static final Logger logger = Logger.getLogger(BeforeSubmitCheckImpService.class);

    @Autowired
    private ReportService reportService;

    @Autowired
    private ReportStatusMapper reportStatusMapper;

    @Override
    public String beforeSubmit(String reportId, String dataDate) {
        // An empty result means every dependency passed.
        String result = "";
        List<Map<String, String>> dependReports = new ArrayList<Map<String, String>>();
        Set<String> dependReportIds = new HashSet<String>();
        //获取公式关联的报表
        List<Map<String, String>> relsReport = getCellRels(reportId, dataDate);
        dependReports.addAll(relsReport);
        //去除重复报表
        for (Map<String, String> t : dependReports) {
            //排除本报表
            if (!t.get("reportId").equals(reportId)) {
                dependReportIds.add(t.get("reportId"));
            }
        }
        //验证报表状态
        for (Iterator<String> iterator = dependReportIds.iterator(); iterator.hasNext();) {
            String id = iterator.next();
            Report dependReport = reportService.getReport(id, dataDate);
            List<ReportStatus> reportStatusList = reportStatusMapper.selectReportAndDate(dependReport.getSsId(), id, dataDate);
            // Only the first status row is used.
            if (reportStatusList.size() > 0) {
                ReportStatus rs = reportStatusList.get(0);
                // Only "INPUT" is reported as unfinished; any other status passes. Messages are
                // appended with no separator, e.g. one unfinished and one unstarted dependency
                // give two sentences run together.
                if ("INPUT".equals(rs.getInputStatus())) {//不是已完成的加入
                    result += "报表:" + rs.getReportId() + "[" + dependReport.getReportName() + "],没有填报完成";
                }
            } else {
                result += "报表:" + id + "[" + dependReport.getReportName() + "],还没开始填报";
            }
        }
        return result;
    }

    /**
     * 获取依赖报表的状态 没有填报---还没开始填报
     * @param reportId
     * @param dataDate
     * @return
     */
    public List<ReportStatus> getDependReportStatus(String reportId, String dataDate) {
        List<ReportStatus> dependReportStatusList = new ArrayList<ReportStatus>();

        List<Map<String, String>> dependReports = new ArrayList<Map<String, String>>();
        Set<String> dependReportIds = new HashSet<String>();

        //获取公式关联的报表
        List<Map<String, String>> relsReport = getCellRels(reportId, dataDate);
        dependReports.addAll(relsReport);
        //去除重复报表
        for (Map<String, String> t : dependReports) {
            //排除本报表
            if (!t.get("reportId").equals(reportId)) {
                dependReportIds.add(t.get("reportId"));
            }
        }
        //验证报表状态
        ReportStatus rs;
        for (Iterator<String> iterator = dependReportIds.iterator(); iterator.hasNext();) {
            String id = iterator.next();
            Report dependReport = reportService.getReport(id, dataDate);
            List<ReportStatus> reportStatusList = reportStatusMapper.selectReportAndDate(dependReport.getSsId(), id, dataDate);
            if (reportStatusList.size() > 0) {
                rs = reportStatusList.get(0);
                // The name comes from the report definition, because the status row is filled with
                // it here.
                rs.setReportName(dependReport.getReportName());
                dependReportStatusList.add(rs);
            } else {
                // A missing status row becomes a ReportStatus with only the id and name set.
                // Callers can tell "not started" from its unset status fields.
                rs = new ReportStatus();
                rs.setReportId(id);
                rs.setReportName(dependReport.getReportName());
                dependReportStatusList.add(rs);
            }

        }
        return dependReportStatusList;
    }

    private List<Map<String, String>> getCellRels(String reportId, String dataDate) {
        Report report = reportService.getReport(reportId, dataDate);
        // Relations are read for the base report id, so a report built on a base report uses the
        // base's formulas. BETWEEN includes both START_DATE and END_DATE.
        String sql = "SELECT distinct REPORT_REL, CELL_REL FROM beehive_cell_rel " + "WHERE REPORT_ID=? " + " AND CALC_TYPE ='calc' and REPORT_ID <> REPORT_REL AND ? BETWEEN START_DATE AND END_DATE";
        return JdbcSupportDAO.getJdbcTemplate().query(sql, new RowMapper<Map<String, String>>() {

            @Override
            public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
                Map<String, String> map = new HashMap<String, String>();
                map.put("reportId", rs.getString(1));
                String cellRel = rs.getString(2);
                // CELL_REL is split into a row id and a column id. A value without the separator
                // leaves no second part and ss[1] throws.
                String[] ss = cellRel.split(ReportGlobalConfig.CELLID_SEPARATION);
                map.put("rowId", ss[0]);
                map.put("colId", ss[1]);
                return map;
            }
        }, new Object[]{report.getBaseReportOrReportId(), dataDate});
    }
}
