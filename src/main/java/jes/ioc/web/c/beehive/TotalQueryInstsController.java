/*
 * Serves cross-institution summary queries and batch exports of report workbooks. For a
 * single-report summary, the date is normalised by frequency and the report definition is checked.
 * The first institution's data then sets up the engine context, the service totals across all
 * selected institutions, and the result is rendered as HTML or written as an Excel file with one
 * extra sheet per institution. The batch export drops reports that have no definition and indexes
 * the initialised report/institution pairs both by report and by institution. It then streams one
 * workbook or a zip, and reports progress to the online log keyed by threadId. Summary programmes
 * are listed, added and deleted by delegating to TotalQueryInstsService.
 */
package jes.ioc.web.c.beehive;

import httl.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.ReportStatus;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellView;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.tools.FrequenceModel;
import jes.beehive.tools.HtmlUtils;
import jes.beehive.tools.QueryCellHandler;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.TotalQueryInstsService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.TreeModel;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.tools.EasyMap;
import jes.tools.ParentChildSummary;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream4POI;
import jes.utils.DateUtil;
import jes.utils.ListUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 汇总查询的页面Controller
 */
@Controller
public class TotalQueryInstsController {

    /**
     * Used to record export failures and the empty-institution case of the summary query.
     */
    private static final Logger logger = Logger.getLogger(TotalQueryInstsController.class);
    @Autowired
    private InstTreeService instTreeService;
    @Autowired
    private TotalQueryInstsService totalQueryInstsService;
    @Autowired
    private ReportService reportService;
    @Autowired
    private ReportOperateService reportOperateService;
    @Autowired
    private ReportMapper reportMapper;
    @Autowired
    private OnlineLogService onlineLogService ;
    @Autowired
    private ReportStatusService reportStatusService ;

    @RequestMapping(value = "totalQueryInsts.do", params = "f=*.R0112")
    public String totalQInsts(ModelMap model, @RequestParam("ssId") String ssId) {
        Map<String, String> hm = new HashMap<String, String>();
        hm.put("ssId", ssId);
        // The page script is produced by merging the template with ssId, and the text is handed to
        // the view in the "content" model key.
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/totalQueryInsts.js", hm));
        return "nojspHighcarts";
    }

    @ResponseBody
    @RequestMapping(value = "getInstAuthCheckedTree.ajax", params = "f=*.R0112")
    public TreeModel getInstAuthCheckedTree(@RequestParam("ssId") String ssId,
                                            @RequestParam(value = "banks", required = false) List<String> banks) {
        // banks is optional, so it is passed through exactly as received, possibly null.
        TreeModel root = instTreeService.makeAuthorityCheckedTree(ssId, banks);
        return root;
    }

    /**
     * 获取汇总方案列表
     *
     * @param ssId
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getProgrammes.ajax", params = "f=*.R0112")
    public Map<String, Object> getProgrammes(@RequestParam("ssId") String ssId) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The client reads the programme list from the "programmes" key of the returned map.
        map.put("programmes", totalQueryInstsService.getProgrammes(ssId));
        return map;
    }

    /**
     * 新增汇总方案
     *
     * @param ssId
     * @param objectName
     * @param banks
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "addProgramme.ajax", params = "f=*.R0112")
    public EasyResult4FormSubmit addProgramme(
            @RequestParam("ssId") String ssId,
            @RequestParam("objectName") String objectName,
            @RequestParam("banks") List<String> banks) {
        // The result starts out as a success with a localised message, and the catch block below
        // flips it to a failure, so the client always gets a result object rather than an HTTP
        // error.
        EasyResult4FormSubmit result = new EasyResult4FormSubmit(true, MessagesSupport.getMessage(
                "jes.web.c.sys.SummaryRelationController.tjcg", null, "添加成功", null));
        try {
            totalQueryInstsService.addProgramme(ssId, objectName, banks);
        } catch (Exception e) {
            result.setSuccess(false);
            // Concatenating the exception uses its toString, so the message carries the exception
            // class name and message.
            result.setMsg(MessagesSupport.getMessage("jes.web.c.sys.SummaryRelationController.tjsb", null, "添加失败", null) + e);
        }
        return result;
    }

    /**
     * 删除汇总方案
     *
     * @param ssId
     * @param objectId
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "deleteProgramme.ajax", params = "f=*.R0112")
    public EasyResult4FormSubmit deleteProgramme(
            @RequestParam("ssId") String ssId,
            @RequestParam("objectId") String objectId) {
        // Same success-then-override pattern as addProgramme: delete exceptions are reported in
        // the result, not thrown.
        EasyResult4FormSubmit result = new EasyResult4FormSubmit(true, MessagesSupport.getMessage("jes.web.c.sys.SummaryRelationController.sccg", null, "删除成功", null));
        try {
            totalQueryInstsService.deleteProgramme(ssId, objectId);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMsg(MessagesSupport.getMessage("jes.web.c.sys.SummaryRelationController.scsb", null, "删除失败", null) + e);
        }
        return result;
    }

    /**
     * 汇总查询
     *
     * @param model
     * @param ssId
     * @param reportFreqence 报表频率
     * @param banks
     * @param reportId       报表编号
     * @param dataDate       数据日期
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "queryReportInstsTotal.ajax", params = "f=*.R0112")
    public String queryReportFill(ModelMap model, @RequestParam("ssId") String ssId,
                                  @RequestParam("reportId") String reportId, @RequestParam("reportFreqence") String reportFreqence,
                                  @RequestParam("banks") List<String> banks,
                                  @RequestParam("dataDate") String dataDate)
            throws Exception {
        // When a frequency is given, dataDate is replaced by the period date that Frequence
        // derives for it, so the definition and data lookups below use that date. When the
        // frequency is empty, dataDate is used exactly as sent.
        if (!StringUtil.isEmpty(reportFreqence)) {
            FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
            dataDate = Frequence.getInstance(dataDate, type).getDataDate();
        }
        Report report = this.reportService.getReport(reportId, dataDate);
        // The three rejections are tried in order: missing definition, row-length report, then
        // empty institution list. Each of them puts a localised message in place of the HTML.
        if (null == report) {
            model.put("content", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bbkj", null, "报表口径不存在！", null));
        } else if (report.isRowLength()) {
            model.put("content", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.ggnbzczbcbzsy", null, "该功能不支持在变长报表中使用", null));
        } else if (CollectionUtils.isEmpty(banks)) {
            model.put("content", MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.hzjgbnwkbnhz", null, "汇总机构为空，不能汇总", null));
            logger.info(MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.hzjgbnwkbnhz", null, "汇总机构为空，不能汇总", null));
        } else {
            // The first selected institution acts as the owning institution: its data seeds the
            // context, and the total is produced under its id.
            String bankId = banks.get(0);//归属机构
            ReportData reportData = this.reportService.getReportData(reportId, dataDate, bankId); //top 第一个机构的报表
            // The return value is not kept, so this call matters only for what it does to the
            // engine context before the totalling runs.
            Engine.getContextInstance(new TaskContext(), reportData); //取上下文
            //按汇总方案生成
            List<ParentChildSummary<String, String>> summarys = this.totalQueryInstsService.makeSummarysByBankList(banks);
            reportData = this.reportOperateService.total(reportId, dataDate, bankId, summarys, false);
            // Head and footer values are fetched for the literal virtual summary institution
            // label, not for bankId's own name.
            Map<String, String> hfv = this.reportService.getTotalHeadAndFootVal(ssId, reportId, dataDate, bankId, "虚拟汇总机构");
            // The cell handler starts with an empty view map for this render.
            Map<CellKey, CellView> cellViewMap = new HashMap<>();
            model.put("content",
                    HtmlUtils.buildEditHtml(reportData, report.getReportDefine().getCaliber().getHtmlString(),
                            hfv, new QueryCellHandler(cellViewMap, report)));
        }
        // Every branch returns the same view, and "content" holds either the error text or the
        // rendered table.
        return "nojsp";
    }


    /**
     * 导出汇总报表
     *
     * @param model
     * @param ssId
     * @param reportFreqence 频率
     * @param reportId       报表编号
     * @param dataDate       数据日期
     * @return
     */
    @RequestMapping(value = "exportReportInstsTotal.do", params = "f=*.R0112")
    public String exportReportInstsTotal(ModelMap model, HttpServletRequest request, HttpServletResponse response,
                                         @RequestParam("ssId") String ssId,
                                         @RequestParam("reportId") String reportId,
                                         @RequestParam("reportFreqence") String reportFreqence,
                                         @RequestParam("banks") List<String> banks,
                                         @RequestParam("dataDate") String dataDate)
            throws Exception {
        // The date is normalised exactly as in queryReportFill, so the query and the export of the
        // same request use the same period date.
        if (!StringUtil.isEmpty(reportFreqence)) {
            FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
            dataDate = Frequence.getInstance(dataDate, type).getDataDate();
        }
        Report report = this.reportService.getReport(reportId, dataDate);
        if (null == report) {
            // Validation failures return a downloadable message through result4Download instead of
            // throwing.
            return ServletUtil.result4Download(model, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bbkj", null, "报表口径不存在！", null));
        }
        if (report.isRowLength()) {
            return ServletUtil.result4Download(model, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.ggnbzczbcbzsy", null, "该功能不支持在变长报表中使用", null));
        }
        if (CollectionUtils.isEmpty(banks))
            return ServletUtil.result4Download(model, MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.hzjgbnwkbnhz", null, "汇总机构为空，不能汇总", null));
        try {
            // The download name is reportId#dataDate.xls, for example A01#<dataDate>.xls for
            // report A01.
            ServletUtil.setExportName(request, response, reportId + "#" + dataDate + ".xls");
            String bankId = banks.get(0);//归属机构
            ReportData reportData = this.reportService.getReportData(reportId, dataDate, bankId); //top 第一个机构的报表

            Engine.getContextInstance(new TaskContext(), reportData); //取上下文
            //按汇总方案生成
            List<ParentChildSummary<String, String>> summarys = this.totalQueryInstsService.makeSummarysByBankList(banks);
            reportData = this.reportOperateService.total(reportId, dataDate, bankId, summarys, false);
            Map<String, String> hfv = this.reportService.getTotalHeadAndFootVal(ssId, reportId, dataDate, bankId, "虚拟汇总机构");

            // The totalled data becomes the first sheet of the workbook that is sent.
            Workbook wk = this.reportService.reportDataToExcel(ssId, reportId, dataDate, reportData, hfv);

            // One sheet per selected institution, the first included, is appended after the
            // summary sheet. Each one is rendered into its own workbook, its sheet 0 is renamed
            // reportId#bankId, and it is then copied into wk.
            for (String subBankId : banks) {  //生成每个机构的sheet
                Map<String, String> subHfv = this.reportService.getHeadAndFootVal(ssId, reportId, dataDate, subBankId);
                Workbook subWk = this.reportService.reportDataToExcel(ssId, reportId, dataDate, subBankId, subHfv);
                subWk.setSheetName(0, reportId + "#" + subBankId);
                Poi4ExcelUtil.copySheet(wk, subWk);
            }
            // The workbook goes straight to the response stream, and returning null tells Spring
            // MVC the response has already been handled, so no view is rendered.
            wk.write(response.getOutputStream());
            return null;
        } catch (Exception e) {
            // Any failure while building or writing, after the export name has been set, is
            // logged, and a message download is returned instead.
            logger.error("导出报表失败!", e);
            return ServletUtil.result4Download(model, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController.scwjsb", null, "生成文件失败,请查看日志信息", null));
        }
    }

    @RequestMapping(value = "batchExport.do", params = "f=*.R0112")
    public String batchExport(ModelMap model, @RequestParam("ssId") String ssId) {
        Map<String, String> hm = new HashMap<String, String>();
        hm.put("ssId", ssId);
        // The frequency list is serialised to JSON so the page script can use it directly.
        hm.put("freqList", StringUtil.jsonFromObject(FrequenceModel.getFreqsAndPrevDate(ssId)));
        // 取上个月月末
        String dataDate = DateUtil.getLastMonthDay();
        hm.put("dataDate", dataDate);
        // The log-window template is merged from hm before its own key is added, so it sees ssId,
        // freqList and dataDate. The main template then receives the merged window script as
        // onlineLogWindow.
        hm.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", hm));
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/batchExport.js", hm));
        return "nojspHighcarts";
    }

    @ResponseBody
    @RequestMapping(value = "getFreqsWithAll.ajax")
    public Object getFreqsWithAll(@RequestParam("ssId") String ssId) {
        List<Map<String, String>> freqs = FrequenceModel.getFreqsAndPrevDate(ssId);
        // An "all" entry with an empty id is inserted at index 0, so the list returned by
        // getFreqsAndPrevDate must be modifiable.
        freqs.add(0, new EasyMap().putValue("id", "").putValue("name", MessagesSupport.getMessage("owl.src.vm.owl.owlTaskLogger.quanbu", null, "全部", null)));
        return freqs;
    }

    @ResponseBody
    @RequestMapping(value = "getAllReportsList.ajax", params = "f=*.R0112")
    public List<jes.beehive.entity.design.Report> getAllReportsList(@RequestParam("ssId") String ssId,
                                          @RequestParam(value = "frequence", required = false, defaultValue = "") String frequence,
                                          @RequestParam(value = "custom", required = false, defaultValue = "") String custom,
                                          @RequestParam(value = "dataDate", required = false, defaultValue = "") String dataDate) {
        // Missing optional parameters default to empty strings, so the mapper always receives all
        // four keys.
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ssId", ssId);
        paramMap.put("frequence", frequence);
        paramMap.put("custom", custom);
        paramMap.put("dataDate", dataDate);
        List<jes.beehive.entity.design.Report> reports = reportMapper.getReportBySsidBeehive(paramMap);
        return reports;
    }

    @RequestMapping(value = "exportReportsInsts.do", params = "f=*.R0112")
    public String export3Report(ModelMap model, HttpServletRequest request, HttpServletResponse response,
                                @RequestParam("ssId") String ssId,
                                @RequestParam("threadId") String threadId,
                                @RequestParam("reports") List<String> reports,
                                @RequestParam("dataDate") String dataDate,
                                @RequestParam("banks") List<String> banks,
                                @RequestParam(value = "exportType", defaultValue = "both") String exportType) {
        // The current user id tags every online-log line and the finish flag written for threadId.
        String userId = LoginManager.getUserId();
        // Only both, report and inst are accepted, and both is the default when exportType is
        // absent.
        if (!ListUtil.makeList("both", "report", "inst").contains(exportType)) {
            String msg = MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController.dcfsbcz", null, "导出方式不存在", null);
            return OnlineLogAndReturn(model, threadId, userId, msg);
        }
        onlineLogService.info(threadId, MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.jcbbkjwdy", null, "开始检查是否存在未定义的报表口径...", null), userId);
        // Reports with no definition for dataDate are removed from the request list in place. The
        // i-- keeps the index on the element that shifted down: for [A,B,C] with B undefined at
        // i=1, B is removed, i goes back to 0, and the loop then checks C at 1.
        for (int i = 0; i < reports.size(); i++) {
            String reportId = reports.get(i);
            Report report = reportService.getReport(reportId, dataDate);
            if (null == report) {
                String[] args = {reportId, dataDate};
                onlineLogService.info(threadId, MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.bbkjwdy", args, "报表[{0}],数据日期[{1}]对应的口径未定义，导出时跳过此报表", null), userId);
                reports.remove(i);
                i--;
            }
        }
        // If every requested report was dropped, the method logs a warning, writes the finish flag
        // and returns a message.
        if (CollectionUtils.isEmpty(reports)) {
            String msg = MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.sjrqdybbkjdbcz", null, "所选数据日期对应报表的口径都不存在，无法下载。", null);
            return OnlineLogAndReturn(model, threadId, userId, msg);
        }
        onlineLogService.info(threadId, MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.jcbbkjwdywc", null, "检查是否存在未定义的报表口径完成", null), userId);
        onlineLogService.info(threadId, MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.jcbbwcsh", null, "开始检查是否存在未下发或者未初始化的报表...", null), userId);
        // LinkedHashMap keeps insertion order, so workbooks and zip entries follow the order of
        // the requested reports and institutions.
        Map<String, List<String>> reportBanksMap = new LinkedHashMap<String, List<String>>();
        Map<String, List<String>> bankReportsMap = new LinkedHashMap<String, List<String>>();
        //批量下载报表时，需判断报表是否已填报
        checkReportStatus(ssId, threadId, userId, dataDate, reports, banks, reportBanksMap, bankReportsMap);
        onlineLogService.info(threadId, MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.jcbbwcshwc", null, "检查是否存在未下发或者未初始化的报表完成", null), userId);
        // checkReportStatus always adds a pair to both maps together, so they are either both
        // empty or both filled. Emptiness means every report/institution pair was uninitialised.
        if (CollectionUtils.isEmpty(reportBanksMap) && CollectionUtils.isEmpty(bankReportsMap)) {
            String msg = MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.bczdyjgdbb", null, "所选数据日期对的机构和应报表不存已经填报过的报表，无法下载。", null);
            return OnlineLogAndReturn(model, threadId, userId, msg);
        }
        String[] args = {reportBanksMap.keySet().toString(), bankReportsMap.keySet().toString()};
        onlineLogService.info(threadId, MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.pldcks", args, "批量导出开始，reports[{0}],banks[{1}]", null), userId);
        ZipOutputStream4POI zo = null;
        try {
            // A single report with a single institution can only reach here if that pair passed
            // checkReportStatus, because otherwise the maps would be empty. It is written as a
            // plain workbook, not a zip.
            if (reports.size() == 1 && banks.size() == 1) {
                String reportId = reports.get(0);
                String bankId = banks.get(0);
                Workbook wk = reportService.reportDataToExcel(ssId, reportId, dataDate, bankId);
                // The file extension comes from the workbook's own type, giving
                // reportId#dataDate#bankId plus that extension.
                ServletUtil.setExportName(request, response, reportId + "#" + dataDate + "#" + bankId +
                        "." + Poi4ExcelUtil.getWorkbookFileType(wk));
                wk.write(response.getOutputStream());
            } else {
                // Several workbooks are packed into one zip named with the localised "batch
                // export" label, #, dataDate and .zip.
                ServletUtil.setExportName(request, response, MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataFill.list.pldc", null, "批量导出", null) + "#" + dataDate + ".zip");
                zo = new ZipOutputStream4POI((response.getOutputStream()));
                // In both mode, each initialised report/institution pair becomes its own workbook
                // and zip entry, named reportId#dataDate#bankId.
                if ("both".equals(exportType)) {
                    //导出方式为机构报表均存在
                    for (String reportId : reportBanksMap.keySet()) {
                        for (String bankId : reportBanksMap.get(reportId)) {
                            Workbook wk = reportService.reportDataToExcel(ssId, reportId, dataDate, bankId);
                            // The encoding is set to GBK before each entry is opened, so entry
                            // names are written with that encoding.
                            zo.setEncoding("GBK");
                            zo.putNextEntry(new ZipEntry(reportId + "#" + dataDate + "#" + bankId +
                                    "." + Poi4ExcelUtil.getWorkbookFileType(wk)));
                            wk.write(zo);
                        }
                    }
                } else if ("report".equals(exportType)) {
                    //导出方式为同报表不同机构尽量在一个excel中
                    for (String reportId : reportBanksMap.keySet()) {
                        // In report mode, each report gets one workbook covering all the
                        // institutions for which it was initialised.
                        Workbook wk = reportService.reportDataToExcel(ssId, reportId, dataDate, reportBanksMap.get(reportId));
                        zo.setEncoding("GBK");
                        zo.putNextEntry(new ZipEntry(reportId + "#" + dataDate + "." + Poi4ExcelUtil.getWorkbookFileType(wk)));
                        wk.write(zo);
                    }
                } else {
                    //导出方式为同机构不同报表尽量在一个excel中
                    for (String bankId : bankReportsMap.keySet()) {
                        // In inst mode, each institution gets one workbook covering all the
                        // reports initialised for it.
                        Workbook wk = reportService.reportDataToExcel(ssId, bankReportsMap.get(bankId), dataDate, bankId);
                        zo.setEncoding("GBK");
                        zo.putNextEntry(new ZipEntry(bankId + "#" + dataDate + "." + Poi4ExcelUtil.getWorkbookFileType(wk)));
                        wk.write(zo);
                    }
                }
            }
            // A null return means the response stream was written directly and no view follows.
            return null;
        } catch (Exception e) {
            logger.error("导出报表失败!", e);
            return ServletUtil.result4Download(model, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController.scwjsb", null, "生成文件失败,请查看日志信息", null));
        } finally {
            // This runs after success and after the catch alike. It closes the zip, logs
            // completion, writes the finish flag and flushes the response, and any failure here is
            // only logged as a warning.
            try {
                if (zo != null) {
                    try {
                        // A flush error is swallowed so that closeStream is still reached.
                        zo.flush();
                    } catch (Exception e) {
                    }
                    zo.closeStream();
                }
                onlineLogService.info(threadId, MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.pldcwc", null, "批量导出完成", null), userId);
                // The finish flag is written here for paths that reach the try block; earlier
                // exits write it through OnlineLogAndReturn.
                onlineLogService.insertFinishFlag(threadId, userId);
                response.flushBuffer();
            } catch (Exception e) {
                logger.warn(e);
            }
        }
    }

    /**
     * 批量下载报表时，需判断报表是否已填报
     * @param ssId
     * @param threadId
     * @param userId
     * @param dataDate
     * @param reports
     * @param banks
     */
    private void checkReportStatus(String ssId, String threadId, String userId, String dataDate,
                          List<String> reports, List<String> banks, Map<String, List<String>>reportBanksMap, Map<String, List<String>>bankReportsMap) {
        // Every report is paired with every institution, so 2 reports and 3 institutions mean 6
        // status lookups.
        for (String reportId : reports) {
            for (String bankId : banks) {
                // Uninitialised pairs are warned about in the online log and left out of both
                // maps, so they are never exported.
                if (reportIsNotInit(ssId, reportId, bankId, dataDate)) {
                    String[] args = {reportId, dataDate, bankId};
                    String msg = MessagesSupport.getMessage("beehive.jes.beehive.vm.totalQueryInsts.rwwxfhzwcsh", args, "报表[{0}],数据日期[{1}],机构号[{2}]对应的报表未下发任务或者未初始化，无法下载，忽略该期机构报表。", null);
                    onlineLogService.warn(threadId, msg, userId);
                    continue;
                }
                //下面就认为是有已填报的表了
                if (reportBanksMap.containsKey(reportId)) {
                    reportBanksMap.get(reportId).add(bankId);
                } else {
                    List<String> reportBanks = new ArrayList<>();
                    reportBanks.add(bankId);
                    reportBanksMap.put(reportId, reportBanks);
                }
                if (bankReportsMap.containsKey(bankId)) {
                    bankReportsMap.get(bankId).add(reportId);
                } else {
                    List<String> bankReports = new ArrayList<>();
                    bankReports.add(reportId);
                    bankReportsMap.put(bankId, bankReports);
                }

            }
        }
    }

    /**
     * Returns true when no status row exists for the four-part key, when inputStatus is blank, or
     * when it equals UNINIT ignoring case. The boxed result is never null.
     */
    private Boolean reportIsNotInit(String ssId, String reportId, String bankId, String dataDate){
        ReportStatus rs = new ReportStatus(ssId, reportId, bankId, dataDate);
        ReportStatus reportStatus = reportStatusService.selectByPrimaryKey(rs);
        String inputStatus = reportStatus == null ? null : reportStatus.getInputStatus();
        return StringUtil.isBlank(inputStatus) || "UNINIT".equalsIgnoreCase(inputStatus);
    }
    /**
     * This is the shared early exit for export3Report: it warns in the online log, writes the
     * finish flag so the thread's log is closed, and returns the message as a download.
     */
    private String OnlineLogAndReturn(ModelMap model, String threadId,
            String userId, String msg) {
        onlineLogService.warn(threadId, msg, userId);
        onlineLogService.insertFinishFlag(threadId, userId);
        return ServletUtil.result4Download(model, msg);
    }
}
