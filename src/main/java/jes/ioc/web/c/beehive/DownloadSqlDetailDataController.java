/*
 * Serves a report cell's detail data as Excel downloads, in a two-period form and a one-period
 * form. Both handlers get a base file name from the report, bank, date, row and column, then
 * rewrite the SQL id list so that ids are separated by semicolons. When the usage flag is "M" and
 * more than one id remains, each id gets its own workbook, staged through writeWorkbook into an
 * ordered name map and then sent as one zip. Otherwise a single .xlsx is written straight to the
 * response. BuildSqlDetailSqlService supplies the SQL pair for an id, and
 * ExportSqlDetailDataService builds, names and writes the workbooks.
 */
package jes.ioc.web.c.beehive;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.s.beehive.BuildSqlDetailSqlService;
import jes.ioc.s.beehive.ExportSqlDetailDataService;
import jes.tools.TwoValues;
import jes.utils.DownloadUtil;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DownloadSqlDetailDataController {
    
    private static final Logger logger = LoggerFactory.getLogger(DownloadSqlDetailDataController.class);

    @Autowired
    private BuildSqlDetailSqlService buildSqlDetailSqlService;
    @Autowired
    private ExportSqlDetailDataService exportSqlDetailDataService;


    /**
     * 两期下载明细
     */
    @RequestMapping(value = "downloadSqlDetailData.ajax", params = "f=*.R0103")
    @ResponseBody
    public void downloadSqlDetailData(HttpServletResponse response,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("bankId") String bankId,
            @RequestParam("reportId") String reportId,
            @RequestParam("completeSqlIds") String completeSqlIds,
            @RequestParam("rowId") String rowId,
            @RequestParam("colId") String colId,
            @RequestParam("summaryTypeId") String summaryTypeId,
            @RequestParam("rowIndex") String rowIndex,
            @RequestParam(value = "sqlUseage", defaultValue = "M") String sqlUseage) {
        // Holds the staged workbook entries in insertion order, which is the order of the ids in
        // the request; only the zip path uses it.
        Map<String, String> tempFileNameMap = new LinkedHashMap<String, String>();
        // Base name for every file in this request; the type suffix and the extension are appended
        // to it later.
        String fileName = exportSqlDetailDataService.getReportColName(reportId,
                bankId, dataDate, rowId, colId);
        // The literal text "null" becomes an empty summary type before it reaches getTruthSql;
        // other values pass through unchanged.
        if (StringUtils.isNotBlank(summaryTypeId) && "null".equals(summaryTypeId)) {
            summaryTypeId = "";
        }
        // Turns comma-separated ids into semicolon-separated ones, but only where the next id
        // starts with "SQL", e.g. "SQL1, SQL2" becomes "SQL1;SQL2". Commas that are not followed
        // by "SQL" are kept inside an id.
        completeSqlIds = completeSqlIds.replaceAll(",\\s*SQL", ";SQL");
        // A usage other than "M" always takes the single-file path, and so does "M" with one id.
        if (("M".equals(sqlUseage) && completeSqlIds.contains(";"))) {
            String completeSqlIdArray[] = completeSqlIds.split(";");
            String zipFileName = fileName + ".zip";
            for (int i = 0; i < completeSqlIdArray.length; i++) {
                // The "_" plus (i + 1) suffix keeps entry names distinct even when
                // getExportFileName gives two ids the same text; three ids yield names ending _1,
                // _2 and _3.
                String excelName = fileName
                        + exportSqlDetailDataService.getExportFileName(
                                completeSqlIdArray[i], "DOUBLE",
                                completeSqlIdArray[i].startsWith(reportId));
                // Each id gets its own SQL pair, and the two-period workbook receives the whole
                // pair.
                TwoValues<String, String> twoValues = buildSqlDetailSqlService
                        .getTruthSql(dataDate, completeSqlIdArray[i],
                                reportId, rowId, colId, bankId, summaryTypeId,
                                sqlUseage, rowIndex);
                SXSSFWorkbook wb = exportSqlDetailDataService
                        .getSXSSFWorkbookForTwoPeriodDetailData(reportId,
                                dataDate, colId, rowId, completeSqlIdArray[i],
                                twoValues);
                exportSqlDetailDataService.writeWorkbook(wb, tempFileNameMap,
                        excelName + "_" + (i + 1));
            }
            // The header has to be set before writeZipFile writes to the body, because a servlet
            // response cannot change its headers once output is committed.
            DownloadUtil.makeResponseHeader(response, zipFileName);
            exportSqlDetailDataService.writeZipFile(response, tempFileNameMap);
        } else {
            String completeSqlId = "";
            // In "M" mode the single id is used as it stands. In any other mode the parameter is
            // turned into a map by StringUtil.mapFromjson, and its "sqlId" entry, with ":"
            // appended, names the workbook.
            if (("M").equals(sqlUseage)) {
                completeSqlId = completeSqlIds;
            } else {
                Map<String, String> map = StringUtil.mapFromjson(completeSqlIds);
                completeSqlId = map.get("sqlId") + ":";
            }
            fileName = fileName
                    + exportSqlDetailDataService.getExportFileName(
                            completeSqlId, "DOUBLE",
                            completeSqlIds.startsWith(reportId));
            // getTruthSql receives the raw parameter here, not the derived completeSqlId.
            TwoValues<String, String> twoValues = buildSqlDetailSqlService
                    .getTruthSql(dataDate, completeSqlIds, reportId, rowId,
                            colId, bankId, summaryTypeId, sqlUseage, rowIndex);
            SXSSFWorkbook wb = exportSqlDetailDataService
                    .getSXSSFWorkbookForTwoPeriodDetailData(reportId, dataDate,
                            colId, rowId, completeSqlId, twoValues);
            fileName = fileName + ".xlsx";
            DownloadUtil.makeResponseHeader(response, fileName);
            try {
                // The workbook streams straight into the response, so no temporary file is staged
                // on this path.
                wb.write(response.getOutputStream());
            } catch (IOException e) {
                logger.error("Failed to write detail workbook to response", e);
                // The IOException is logged and then rethrown unchecked, so the handler's
                // signature needs no throws clause.
                throw new RuntimeException(e);
            } finally {
                // dispose runs on both success and failure, so the temporary files that SXSSF
                // spills rows into are removed either way.
                wb.dispose();
            }
        }
    }

    /**
     * 一期下载明细
     */
    @RequestMapping(value = "downloadOnePeriodSqlDetailData.ajax", params = "f=*.R0103")
    @ResponseBody
    public void downloadOnePeriodData(HttpServletResponse response,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("bankId") String bankId,
            @RequestParam("reportId") String reportId,
            @RequestParam("completeSqlIds") String completeSqlIds,
            @RequestParam("rowId") String rowId,
            @RequestParam("colId") String colId,
            @RequestParam("summaryTypeId") String summaryTypeId,
            @RequestParam("rowIndex") String rowIndex,
            @RequestParam(value = "sqlUseage", defaultValue = "M") String sqlUseage) {
        String fileName = exportSqlDetailDataService.getReportColName(reportId,
                bankId, dataDate, rowId, colId);
        // Same normalisation of the summary type and the id separators as in the two-period
        // handler.
        if (StringUtils.isNotBlank(summaryTypeId) && "null".equals(summaryTypeId)) {
            summaryTypeId = "";
        }
        completeSqlIds = completeSqlIds.replaceAll(",\\s*SQL", ";SQL");
        if ((("M").equals(sqlUseage) && completeSqlIds.contains(";"))) {
            Map<String, String> tempFileNameMap = new LinkedHashMap<String, String>();
            String completeSqlIdArray[] = completeSqlIds.split(";");
            String zipFileName = fileName + ".zip";
            for (int i = 0; i < completeSqlIdArray.length; i++) {
                String excelName = fileName
                        + exportSqlDetailDataService.getExportFileName(
                                completeSqlIdArray[i], "SINGLE",
                                completeSqlIdArray[i].startsWith(reportId));
                TwoValues<String, String> twoValues = buildSqlDetailSqlService
                        .getTruthSql(dataDate, completeSqlIdArray[i],
                                reportId, rowId, colId, bankId, summaryTypeId,
                                sqlUseage, rowIndex);
                // The one-period workbook gets only the first SQL of the pair; the second value is
                // ignored.
                SXSSFWorkbook wb = exportSqlDetailDataService
                        .getSXSSFWorkbookForOnePeriodData(reportId, dataDate,
                                colId, rowId, completeSqlIdArray[i], twoValues.getV1());
                exportSqlDetailDataService.writeWorkbook(wb, tempFileNameMap,
                        excelName + "_" + (i + 1));
            }
            DownloadUtil.makeResponseHeader(response, zipFileName);
            exportSqlDetailDataService.writeZipFile(response, tempFileNameMap);
        } else {
            // On this path the whole id string is used as is, in every usage mode, both for naming
            // the file and for the workbook.
            fileName = fileName
                    + exportSqlDetailDataService.getExportFileName(
                            completeSqlIds, "SINGLE",
                            completeSqlIds.startsWith(reportId));
            TwoValues<String, String> twoValues = buildSqlDetailSqlService
                    .getTruthSql(dataDate, completeSqlIds, reportId, rowId,
                            colId, bankId, summaryTypeId, sqlUseage, rowIndex);
            String sql = twoValues.getV1();
            SXSSFWorkbook wb = exportSqlDetailDataService
                    .getSXSSFWorkbookForOnePeriodData(reportId, dataDate,
                            colId, rowId, completeSqlIds, sql);
            fileName = fileName + ".xlsx";
            DownloadUtil.makeResponseHeader(response, fileName);
            try {
                wb.write(response.getOutputStream());
            } catch (IOException e) {
                logger.error("Failed to write one-period workbook to response", e);
                throw new RuntimeException(e);
            } finally {
                wb.dispose();
            }
        }
    }
}
