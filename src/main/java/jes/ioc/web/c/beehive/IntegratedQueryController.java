/*
 * Spring MVC controller behind an integrated report query screen. Page handlers build the screen's
 * script by merging class-path text templates through TextTemplateUtil. Ajax and download handlers
 * answer the screen's follow-up requests. Most data handlers first look up a report definition
 * with ReportService.getReport for a date. If none is found they stop with a message, an empty
 * result or a bare return; otherwise they read data through ReportService, ReportOperateService or
 * IntegratedQueryService. Rendered tables come from HtmlUtils.buildEditHtml with a cell handler,
 * while exports go through ExcelExportService or write a POI workbook or a transcoded SVG image
 * straight to the response.
 */
package jes.ioc.web.c.beehive;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.cell.CellView;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.tools.DataDateComparator;
import jes.beehive.tools.HtmlUtils;
import jes.beehive.tools.QueryCellHandler;
import jes.beehive.tools.StatisCellHandler;
import jes.ioc.s.beehive.IntegratedQueryService;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.Inst;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.SummaryTreeNodeMode;
import jes.pub.model.TreeGridNodeModel;
import jes.pub.model.TreeModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.ParentChildSummary;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.tools.zip.output.ZipOutputStream;
import jes.utils.DateUtil;
import jes.utils.DownloadUtil;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The fields hold only the logger, the injected services and the constant periodMap, so every
 * handler works from its own parameters and these shared collaborators.
 */
@Controller
public class IntegratedQueryController {
	/**
	 * Receives the caught failures of queryPro, getRowColInfo, exportReport and exportSvg; those
	 * handlers log here and answer the client instead of rethrowing.
	 */
	private static final Logger logger = Logger.getLogger(IntegratedQueryController.class);
	/**
	 * Loads report definitions, report data, header and footer values and Excel workbooks by
	 * report id, date and institution id; nearly every handler starts here.
	 */
	@Autowired
	private ReportService reportService;
	@Autowired
	private InstTreeService instTreeService;
	@Autowired
	private IntegratedQueryService integratedQueryService;
	/**
	 * Passed to Login.getCachedBank, whose map is read by institution id when tree nodes are
	 * labelled.
	 */
	@Autowired
	InstMapper instMapper;
	@Autowired
	private ReportOperateService reportOperateService;
	@Autowired
	private ExcelExportService exportService;
	/**
	 * Used to read the current user's report resources in getAllReports and, through the login,
	 * the institution ids the user may see.
	 */
	@Autowired
	private AuthorityService authorityService;
	/**
	 * Passed with a summary type id to Login.getCachedSummaryList to get the parent-child
	 * relations that shape summary trees.
	 */
	@Autowired
	private SummaryRelaMapper summaryRelaMapper;
	
	/**
	 * Maps each comparison code a client may send in compars to the column header used by
	 * multiIndexPeriodsExport. The map is built from alternating key and value arguments, and a
	 * code absent from it yields a null header.
	 */
	private static final Map<String,String> periodMap = MapUtil.mapAnything(
	"S1Z","上期",		"S1B","比上期(比)",		"S1C","比上期(差)",
	"T1Z","同期",		"T1B","比同期(比)",		"T1C","比同期(差)",
	"C1Z","年初",		"C1B","比年初(比)",		"C1C","比年初(差)",
	"N1Z","上年末",	"N1B","比上年末(比)",	"N1C","比上年末(差)",
	"S2Z","上两期",
	"S3Z","上三期");
	
	/**
	 * 综合查询主页面
	 * @param model
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "integratedQuery.do", params = { "f=*.R0112" })
	public String integratedQuery(ModelMap model, @RequestParam("ssId") String ssId,
			@RequestParam(value = "pro", required = false) String pro,
			@RequestParam(value = "unit", required = false) String unit,
			@RequestParam(value = "precision", required = false) String precision,
			@RequestParam(value = "yujing", defaultValue = "true", required = false) String yujing,
			@RequestParam(value = "mode",   defaultValue = "super", required = false) String mode
			) {
		// Optional display options enter the template map only when non-blank, so templates see
		// them as absent otherwise. yujing and mode always enter, defaulting to true and super.
		Map<String,String> hm = new HashMap<String,String>();
		if(!StringUtil.isBlank(pro))   hm.put("pro", pro);
		if(!StringUtil.isBlank(unit))  hm.put("unit", unit);
		if(!StringUtil.isBlank(precision))  hm.put("precision", precision);
		hm.put("Yujing_Visible", yujing);
		hm.put("mode", mode);
		
		// Order matters here: each merge sees only the keys put before it. The four analysis
		// scripts therefore get ssId and the display options but not tzyyName, tzyyDel or the
		// history lists, while integratedPanel sees every earlier fragment, including
		// reportAdjustReasonWin.
		hm.put("ssId", ssId);
		hm.put("singleIndexAnaly", TextTemplateUtil.mergingByClassPath("vm/beehive/singleIndexAnaly.js",hm));// 单指标分析
		hm.put("singleIndexBankAnaly", TextTemplateUtil.mergingByClassPath("vm/beehive/singleIndexBankAnaly.js",hm));// 单指标多机构分析
		hm.put("multiIndexBankAnaly", TextTemplateUtil.mergingByClassPath("vm/beehive/multiIndexBankAnaly.js",hm));// 多指标多机构多期分析
		hm.put("multiIndexPeriodsAnaly", TextTemplateUtil.mergingByClassPath("vm/beehive/multiIndexPeriodsAnaly.js",hm));// 多指标多机构基期分析
		// The label alias is read from the ssId-prefixed config key. It falls back to the
		// localized message for this controller's key and then to the built-in text.
		hm.put("tzyyName", JesConfig.getConfigValue(ssId + ".TZYY_ALIAS", 
				MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.tzyy", null,
				"调整原因", null)));
		// Config flag with default N, handed to the templates as text.
		hm.put("tzyyDel", JesConfig.getConfigValue(ssId + ".TZYY_DELETE", "N"));
		
		// Adds rowsList, colsList, modifyTypeList and theMemoWinTitle, which the adjust-reason
		// window template merged next reads.
		getDataHistoryRowsAndCols(hm);
		hm.put("reportAdjustReasonWin", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportAdjustReasonWin.js", hm));
		hm.put("integratedPanel", TextTemplateUtil.mergingByClassPath("vm/beehive/integratedPanel.js", hm));
		
		// The outer page template receives every fragment merged above and is rendered under the
		// nojspHighcarts view.
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/integratedQuery.js", hm));
		return "nojspHighcarts";
	}
	
	/**
	 * 向模板参数中放入修改信息的行列（空列表）及明细原因窗口标题
	 * @param hm 模板参数，放入 "rowsList"、"colsList"、"modifyTypeList"、"theMemoWinTitle"
	 */
	private void getDataHistoryRowsAndCols(Map<String, String> hm) {
		// All three lists stay empty, so the templates always receive the JSON form of an empty
		// list for rows, columns and modify types.
		List<Map<String, String>> rowsList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> colsList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> modifyTypeList = new ArrayList<Map<String, String>>();
		// The title joins the localized label with the reportId, bankId and dataDate entries of
		// hm, separated by --. By Java string concatenation, an entry missing from hm appears as
		// the text null.
		String theMemoWinTitle = MessagesSupport.getMessage("beehive.src.jes.beehive.vm.reportAdjustReasonWin.mxyy", null,
				"明细原因", null)
				+ hm.get("reportId")
				+ "--"
				+ hm.get("bankId")
				+ "--"
				+ hm.get("dataDate") + ")";
		hm.put("rowsList", StringUtil.jsonFromObject(rowsList));
		hm.put("colsList", StringUtil.jsonFromObject(colsList));
		hm.put("modifyTypeList", StringUtil.jsonFromObject(modifyTypeList));
		hm.put("theMemoWinTitle", theMemoWinTitle);
	}
	
	/**
	 * 综合查询-历史数据 查询页面
	 * @param model
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "historyDataQuery.do", params = { "f=*.R0113" })
	public String historyDataQuery(ModelMap model, @RequestParam("ssId") String ssId) {
		// Only ssId reaches the template, which is rendered under the nojspDownload view.
		Map<String, String> hm = new HashMap<String, String>();
		hm.put("ssId", ssId);
		
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/historyDataQuery.js", hm));
		return "nojspDownload";
	}
	
	// --------------------------------------------------  综合查询API  --------------------------------------------------
	/**
	 * 获取所有报表名称和频率对照串
	 * @param ssId
	 * @return
	 */
    @ResponseBody
	@RequestMapping(value = "getAllReports.ajax", params = { "f=*.R0112.getAllReports" })
	public List<Report> getAllReports(@RequestParam("ssId") String ssId,
			@RequestParam(value = "frequence", required = false, defaultValue = "") String frequence,
			@RequestParam(value = "dataDate", required = false, defaultValue = "") String dataDate) {
		// Missing frequence and dataDate arrive as empty strings through the request defaults, so
		// the service always receives all three keys with non-null values.
		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("ssId", ssId);
		paramMap.put("frequence", frequence);
		paramMap.put("dataDate", dataDate);
		
		List<Report> reports = reportService.getAllReports(paramMap);
		// Filtering by report authority runs only when the list is non-empty and the ssId-prefixed
		// REPORT_AUTHORITY_FLAG config is Y. Otherwise the service's list is returned untouched.
		if(!CollectionUtils.isEmpty(reports)
				&&StringUtil.isY(JesConfig.getConfigValue(ssId + ".REPORT_AUTHORITY_FLAG", "N"))) {
			Set<String> userRes = authorityService.getAllResImpIdByUserId(ssId, "REPORT_BEEHIVE", LoginManager.getUserId());
			// Removes entries in place. After a removal the next element shifts into slot i, so
			// both i and size step back to revisit that slot and keep the bound in step. Example:
			// ids A, B, C with only C allowed. A is removed at i=0, then B moves to 0 and is
			// removed, then C is kept, and size ends at 1.
			for(int i = 0, size = reports.size(); i< size; i++) {
				if(!userRes.contains(reports.get(i).getReportId()))   {
					reports.remove(i);
					size--;
					i--;
				}
			}
		}
		return reports;
	}
	
	/**
	 * 新建方案时，获取机构树，以供选择多个机构
	 */
    @ResponseBody
	@RequestMapping(value = "getInstAuthTree.ajax", params = { "f=*.R0112.getInstAuthTree" })
	public TreeModel getInstAuthTree(@RequestParam("ssId") String ssId,@RequestParam(value="summaryTypeId", required=false) String summaryTypeId) {
		// A non-blank summaryTypeId builds the tree from the cached summary relations. Otherwise
		// InstTreeService builds the direct authority tree for ssId.
		if(StringUtil.isNotBlank(summaryTypeId))
		{//汇总树
			List<ParentChildSummary<String,String>>  summaryRelas = Login.getCachedSummaryList(summaryRelaMapper, summaryTypeId);
			TreeModel result = new TreeModel();
			
			// These are the institution ids the current login may see for this ssId. Children
			// outside the set are dropped, and parents outside it are replaced by the top level.
			Set<String> s = LoginManager.getLogin().getInstAuthority(authorityService, ssId);
			LoginManager.getLogin();
			Map<String,Inst> bankMap = Login.getCachedBank(instMapper);//到机构树
			for(ParentChildSummary<String,String> sr : summaryRelas)
			{
				// A relation whose child is the ROOT pseudo-node yields no node of its own.
				if("ROOT".equals(sr.getChild()))
				{//伪机构
					continue;
				}
				SummaryTreeNodeMode node = new SummaryTreeNodeMode();
				String childId = sr.getChild();
				if(!s.contains(childId))
				{
					continue;
				}
				node.setId(childId);
				node.setOwnId(childId);
				// Every authorized child id must be present in the cached institution map, since
				// its short name is read from the map entry directly.
				node.setText("[" + childId + "]" + bankMap.get(childId).getInstSmpName());
				node.setIconCls("star-full-icon");
				node.setCalcFlag(sr.getCalcFlag());
				node.setOperatorFlag(sr.getOperatorFlag());
				
				// A ROOT parent attaches the node at the top level. Example: child B under parent
				// A is nested under A only when A is in the authority set; otherwise B also
				// becomes a top-level node.
				if("ROOT".equals(sr.getParent()))
				{
					result.addNode(node, null);
					continue;
				}
				result.addNode(node, s.contains(sr.getParent())?sr.getParent():null);
				
			}
			return result;//树
		}
		else
		{//直属
			return instTreeService.makeAuthorityTree(ssId);
		}
	}

	/**
	 * 综合查询填报
	 * @param model
	 * @param ssId
	 * @param reportId
	 * @param reportFreqence
	 * @param dataDate
	 * @param bankId
	 * @return
	 */
	@RequestMapping(value = "queryReportFill.ajax", params = { "f=*.R0112.queryReportFill" })
	public String queryReportFill(ModelMap model, @RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam(value = "reportFreqence", required = false) String reportFreqence,
			@RequestParam("bankId") String bankId,
			@RequestParam(value = "statisTerms", required = false, defaultValue = "DATEDATA") String statisTerms,
			@RequestParam("dataDate") String dataDate) {
		// 获取数据日期
		if (!StringUtil.isEmpty(reportFreqence)) {
			// When reportFreqence is given, the input date is normalized through Frequence to the
			// data date of its period before any lookup. Without it, the raw date is used
			// everywhere below.
			FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
			dataDate = Frequence.getInstance(dataDate, type).getDataDate(); 
		}
		// The definition is fetched before the checks, but the future-date check below wins over a
		// missing definition.
		jes.beehive.model.report.Report report = reportService.getReport(reportId, dataDate);
		String allowQueryFuture = JesConfig.getConfigValue(ssId + ".ALLOW_QUERY_FUTURE", "Y");
		// With ALLOW_QUERY_FUTURE set to N, a date whose DateUtil.getOffsetDays against
		// DateUtil.getOffsetDay(1) is negative gets a no-data message instead of a table. The
		// default Y skips this check entirely.
		if ("N".equals(allowQueryFuture) && DateUtil.getOffsetDays(dataDate, DateUtil.getOffsetDay(1)) < 0) {
			model.put("content", 
					MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bb", null,
							"报表", null)
					+ "[" + reportId + "]"
					+ MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.hmy", null,
							"还没有", null)
					+ "[" + dataDate + "]"
					+ MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.dsj", null,
							"的数据", null)
					+ "！");
		} else if (null == report) {
			model.put("content",
					MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bbkj", null,
							"报表口径不存在！", null));
		} else if (report.isRowLength()) {
			model.put("content",
					MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.ggnbzczbcbzsy", null,
							"该功能不支持在变长报表中使用", null));
		} else {
			// Data, header and footer values, and cell view settings all use the same normalized
			// date and bankId, so the rendered table and its decorations match.
			ReportData reportData = reportService.getReportData(reportId, dataDate, bankId);
			Map<String, String> hfv = reportService.getHeadAndFootVal(ssId, reportId, dataDate, bankId);
			Map<CellKey, CellView> cellViewMap = reportOperateService.getReportCellViewMap(reportId, dataDate, bankId);
			// The default DATEDATA term renders the period's own values through QueryCellHandler.
			// Any other term renders through StatisCellHandler against a comparison date resolved
			// below.
			if ("DATEDATA".equals(statisTerms)) {
				model.put("content", HtmlUtils.buildEditHtml(reportData, report.getReportDefine().getCaliber().getHtmlString(), hfv, new QueryCellHandler(cellViewMap, report)));
			} else {
				// The comparison period is built from the report's own frequency, not from
				// reportFreqence, which may be absent.
				FrequenceType type = FrequenceType.getTypeByString(report.getReportFreqence());
				Frequence frequence = Frequence.getInstance(dataDate, type);
				String targetDate = reportService.getDataDateByStatisTerms(statisTerms, frequence);
				// A blank comparison date means the term is unsupported. The error text is
				// returned at once, so no table is built.
				if (StringUtils.isBlank(targetDate)) {
					model.put("content",
							MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.tjx", null,
									"统计项[", null)
									+ statisTerms
									+ MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.cscwbzcgx", null,
											"]参数错误，不支持该项。", null));
					return "nojsp";
				}
				jes.beehive.model.report.Report targetReport = reportService.getReport(reportId, targetDate);
				// Stays null when no definition exists for the target date, and StatisCellHandler
				// then receives null target data.
				ReportData targetReportData = null;
				if (null != targetReport) {
					targetReportData = reportService.getReportData(reportId, targetDate, bankId);
				}
				String statisTermsName = reportService.getStatisTermsName(statisTerms);
				// 修改样式表中的日期描述
				hfv.put("DATE", hfv.get("DATE") + "(" + statisTermsName + ")");

				model.put("content", HtmlUtils.buildEditHtml(reportData, report.getReportDefine().getCaliber().getHtmlString(), hfv,
						new StatisCellHandler(targetReportData, statisTerms, reportService, ssId, reportService.getStatisLanguageMessage())));
			}
		}
		return "nojsp";
	}
	
	/**
	 * 综合查询后操作，如汇总/计算等操作
	 * @param model
	 * @param ssId
	 * @param reportId
	 * @param reportFreqence
	 * @param dataDate
	 * @param bankId
	 * @param pro
	 * @return
	 */
	@RequestMapping(value = "queryPro.ajax", params = { "f=*.R0112.queryPro" })
	public String queryPro(ModelMap model, @RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String inputDate,
			@RequestParam("pro") String pro,
			@RequestParam(value = "summaryType", required = false, defaultValue = "") String userSummaryTypeId) {
		// 获取数据日期
		FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
		// Unlike queryReportFill, reportFreqence is required here, so the input date is always
		// normalized to its period's data date.
		String dataDate = Frequence.getInstance(inputDate, type).getDataDate();
		jes.beehive.model.report.Report report = reportService.getReport(reportId, dataDate);
		if (null == report) {
			model.put("content",
					MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bbkj", null,
							"报表口径不存在！", null));
		} else {
			// The stored data is loaded first; it is what gets rendered when pro is neither total
			// nor calc.
			ReportData reportData = reportService.getReportData(reportId, dataDate, bankId);
			// A fresh TaskContext and the loaded data are passed to Engine.getContextInstance
			// before any total or calc runs; the returned value is not kept.
			Engine.getContextInstance(new TaskContext(), reportData);
			try {
				if ("total".equals(pro)) {// 汇总处理
					TaskTemplate taskTemplate = reportOperateService.getTaskTemplateByReportId(ssId, reportId, bankId, dataDate);
					// Without a task template, the summary type is null. The task's own summary
					// type is used when the user sent none or the same one. A different
					// user-chosen type goes through the five-argument total with false.
					String summaryTypeId = taskTemplate == null ? null : taskTemplate.getSummaryTypeId();
					if(StringUtil.isBlank(userSummaryTypeId) || userSummaryTypeId.equals(summaryTypeId))
					{//按任务的配置
						reportData = reportOperateService.total(reportId, dataDate, bankId, summaryTypeId);
					}
					else
					{//用户配置的前端树
						reportData = reportOperateService.total(reportId, dataDate, bankId, userSummaryTypeId, false);
					}
				} else if ("calc".equals(pro)) {// 计算处理
					// Runs calc twice: first under the name calc_reports with false, then under
					// pro with true. Only the second result is rendered.
					reportOperateService.calc("calc_reports", report, dataDate, bankId, false);
					reportData = reportOperateService.calc(pro, report, dataDate, bankId, true);
				}
			} catch (Exception e) {
				String msg = MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.zhcxjg", null, "综合查询机构", null)
						+ "【"
						+ bankId
						+ "】，"
						+ MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bb", null, "报表", null)
						+ "【"
						+ reportId
						+ "】，"
						+ MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.sjrq", null, "数据日期", null)
						+ "【"
						+ dataDate
						+ "】"
						+ MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.czsb", null,
								"操作失败", null);
				logger.error(msg, e);
				model.put("content", msg);
			}
			// content is already present only when the catch ran. Otherwise the table is built
			// from the stored data or from the total or calc result.
			if (!model.containsKey("content")) {
				Map<String, String> hfv = reportService.getHeadAndFootVal(ssId, reportId, dataDate, bankId);
				Map<CellKey, CellView> cellViewMap = reportOperateService.getReportCellViewMap(reportId, dataDate, bankId);
				model.put("content", HtmlUtils.buildEditHtml(reportData, report.getReportDefine().getCaliber().getHtmlString(), hfv, new QueryCellHandler(cellViewMap, report)));
			}
		}
		return "nojsp";
	}
	
	@ResponseBody
	@RequestMapping(value = "getRowColInfo.ajax", params = { "f=*.R0112.getRowColInfo" })
	public Object getRowColInfo(@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate) {
		// Result shape: element 0 maps the real row number to its Row, and element 1 maps the real
		// column number to its Col. The list is empty when no definition exists or anything
		// throws.
		List<Object> rowcolInfo = new LinkedList<Object>();
		try {
			FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
			String dDate = Frequence.getInstance(dataDate, type).getDataDate();
			jes.beehive.model.report.Report report = reportService.getReport(reportId,dDate);
			if (null == report) {
				return rowcolInfo;
			}
			ReportDefine reportDefine = report.getReportDefine();
			Collection<Row> rows = reportDefine.getRowValues();
			Collection<Col> cols = reportDefine.getColValues();
			
			Map<Integer, Row> rowMap = new HashMap<Integer, Row>();
			// Rows sharing a real row number overwrite each other, so the one the iterator yields
			// last wins; the same holds for columns.
			for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
				Row row = iter.next();
				rowMap.put(row.getRealRowNum(), row);
			}
			Map<Integer,Col> colMap = new HashMap<Integer,Col>();
			for (Iterator<Col> iter = cols.iterator(); iter.hasNext();) {
				Col col = iter.next();
				colMap.put(col.getRealColNum(), col);
			}
			rowcolInfo.add(rowMap);
			rowcolInfo.add(colMap);
			
			return rowcolInfo;
		} catch (Exception e) {
			// Both maps are added only after both loops finish, so a failure is logged at info
			// level and answered with the empty list.
			logger.info(e);
			return rowcolInfo;
		} 
	}
	
	/**
	 * 单指标分析
	 * @param reportId
	 * @param reportFreqence
	 * @param rowId
	 * @param colId
	 * @param bankId
	 * @param startDataDate
	 * @param endDataDate
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "singleIndexAnaly.ajax", params = { "f=*.R0112.singleIndexAnaly" })
	public Object singleIndexAnaly(@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId ,
			@RequestParam("bankId") String bankId,
			@RequestParam("startDataDate") String startDataDate,
			@RequestParam("endDataDate") String endDataDate) {
		// Both the start and the end date must resolve to a definition, and each failure returns
		// resultInfo with a message and a null store. The start-date definition alone then
		// supplies the table, frequency, base unit and cell.
		jes.beehive.model.report.Report report = reportService.getReport(reportId, startDataDate);
		if (null == report) {
			return MapUtil.mapAnything(
					"resultInfo", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.xzksrq", null,
							"选择的开始日期错误!", null),
					"store", null);
		}
		
		jes.beehive.model.report.Report report2 = reportService.getReport(reportId, endDataDate);
		if (null == report2) {
			return MapUtil.mapAnything(
					"resultInfo", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.xzjsrq", null,
							"选择的结束日期错误!", null),
					"store", null);
		}
		
		String tableName= report.getPhysicalTableName();
		// Every data date of the report's frequency between start and end; it is used below to
		// fill in dates the query did not return.
		List<String> dataDates = Frequence.getAllDataDate(startDataDate, endDataDate, report.getReportFreqence());
		
		// Each returned row carries its date under DDATE and the value under the column id as key.
		List<Map<String, Object>> indexs = integratedQueryService.singleIndexAnaly(tableName, bankId, rowId, colId, startDataDate, endDataDate);
		List<String> hasDdates = new ArrayList<String>();
		int baseUnit = report.getBaseUnit();
		
		// 操作结果集，没有数据的日期补0
		List<Map<String, Object>> viewIndexs = new LinkedList<Map<String, Object>>();
		Cell cell = report.getReportDefine().getCell(rowId, colId);
		// A cell missing from the start-date definition aborts with a message, because its
		// precision is needed for rounding.
		if(null == cell) return MapUtil.mapAnything(
				"resultInfo", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.xzksrqzb", null,
						"选择的开始日期没有该指标!", null),
				"store", null);
		int precisionNum = cell.getPrecisionNum();
		// Empty values become 0. Others are shifted left by baseUnit decimal places and rounded
		// half-up to the cell precision, printed without scientific notation. Example: raw 1234567
		// with baseUnit 4 and precision 2 gives 123.4567, shown as 123.46.
		for (Map<String, Object> map : indexs) {
			String date = (String) map.get("DDATE");
			String value = (String) map.get(colId);
			if (StringUtil.isEmpty(value)) {
				viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId, "0"));
			} else {
				viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId, 
						new BigDecimal(value).
						movePointLeft(baseUnit).
						setScale(precisionNum, RoundingMode.HALF_UP).
						toString())// 不用科学计数法展示，保留精度位数
						);
			}
			hasDdates.add(date);
		}
		
		// Dates in the frequency series with no query row are added with value 0. The store thus
		// holds every expected date, plus any extra dates the query itself returned.
		for (String date : dataDates) {
			if(!hasDdates.contains(date)) viewIndexs.add(new EasyMap().putValue(colId, "0").putValue("DDATE", date));
		}
		
		// Sorting comes after the fill so the zero rows take their place in date order.
		Collections.sort(viewIndexs, new DataDateComparator());
		
		return MapUtil.mapAnything(
				"resultInfo", null,
				"store", viewIndexs);
	}
	
	/**
	 * 单指标导出
	 * @param model
	 * @param response
	 * @param reportId
	 * @param reportFreqence
	 * @param rowId
	 * @param colId
	 * @param bankId
	 * @param startDataDate
	 * @param endDataDate
	 */
	@RequestMapping(value = "singleIndexAnalyExport.do", params = { "f=*.R0112" })
	public void multiIndexBankAnalyExport(ModelMap model, HttpServletResponse response, 
			@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId ,
			@RequestParam("bankId") String bankId,
			@RequestParam("startDataDate") String startDataDate,
			@RequestParam("endDataDate") String endDataDate,
			@RequestParam("chartSVG") String chartSVG) {
		// Prepares the same series as singleIndexAnaly, but a missing definition or cell ends with
		// a bare return and writes nothing to the response.
		jes.beehive.model.report.Report report = reportService.getReport(reportId, startDataDate);
		if (null == report) {
			return;
		}
		
		jes.beehive.model.report.Report report2 = reportService.getReport(reportId, endDataDate);
		if (null == report2) {
			return;
		}
		
		String tableName= report.getPhysicalTableName();
		List<String> dataDates = Frequence.getAllDataDate(startDataDate, endDataDate, report.getReportFreqence());
		
		List<Map<String, Object>> indexs = integratedQueryService.singleIndexAnaly(tableName, bankId, rowId, colId, startDataDate, endDataDate);
		List<String> hasDdates = new ArrayList<String>();
		int baseUnit = report.getBaseUnit();
		Cell cell = report.getReportDefine().getCell(rowId, colId);
		if (null == cell) {
			return;
		}
		int precisionNum = cell.getPrecisionNum();
		
		// 操作结果集，没有数据的日期补0
		List<Map<String, Object>> exportIndexs = new LinkedList<Map<String, Object>>();
		
		// Same rounding as singleIndexAnaly. Example: raw 500 with baseUnit 2 and precision 1
		// gives 5.0.
		for (Map<String, Object> map : indexs) {
			String date = (String) map.get("DDATE");
			String value = (String) map.get(colId);
			if (StringUtil.isEmpty(value)) {
				exportIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId, "0"));
			} else {
				exportIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId, 
						new BigDecimal(map.get(colId).toString()).movePointLeft(baseUnit).setScale(precisionNum, RoundingMode.HALF_UP).toString()));
			}
			hasDdates.add(date);
		}
		
		for (String date : dataDates) {
			if(!hasDdates.contains(date)) exportIndexs.add(new EasyMap().putValue(colId, "0").putValue("DDATE", date));
		}
		
		Collections.sort(exportIndexs, new DataDateComparator());
		
		// Writes a two-column export of date and value under a localized title plus a
		// yyyyMMddHHmmss timestamp. chartSVG is passed as a one-element list in the exporter's
		// extra argument.
		exportService.export(exportIndexs, response, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.sjxl", null,
				"时间序列分析", null) + DateUtil.getNow("yyyyMMddHHmmss"), ListUtil.makeList(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.sjrq", null,
						"数据日期", null), MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.zbz", null,
						"指标值", null)), ListUtil.makeList("DDATE", colId),
						ListUtil.makeList(chartSVG));
	}
	
	/**
	 * 单指标多机构分析
	 * @param reportId
	 * @param reportFreqence
	 * @param rowId
	 * @param colId
	 * @param dataDate
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "singleIndexBankAnaly.ajax", params = { "f=*.R0112.singleIndexBankAnaly" })
	public TreeModel singleIndexBankAnaly(@RequestParam("ssId") String ssId, 
			@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId,
			@RequestParam(value="summaryTypeId", required=false, defaultValue="") String summaryTypeId,
			@RequestParam(value = "dataDate", required = false, defaultValue = "") String dataDate) {

		// An empty tree is returned when no definition exists for the given date or the requested
		// cell is absent.
		TreeModel result = new TreeModel();
		// The definition is looked up with dataDate as received, which defaults to empty, while
		// the values are read for the normalized dDate.
		jes.beehive.model.report.Report report = reportService.getReport(reportId, dataDate);
		if (null != report) {
			String tableName= report.getPhysicalTableName();
			FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
			String dDate = Frequence.getInstance(dataDate, type).getDataDate();
			
			// Holds the value per institution id for this single cell on dDate; institutions
			// without an entry show 0.
			Map<String, String> indexValues = integratedQueryService.singleIndexAnaly(tableName, rowId, colId, dDate);
			Collection<Inst> collection = Login.getCachedBank(instMapper).values();
			int baseUnit = report.getBaseUnit();
			Cell cell = report.getReportDefine().getCell(rowId, colId);
			if (null == cell) {
				return result;
			}
			int precisionNum = cell.getPrecisionNum();
			
			//是否为汇总树
			if(StringUtils.isEmpty(summaryTypeId))
			{
				//直属树
				Set<String> s = LoginManager.getLogin().getInstAuthority(authorityService, ssId);
				// Without a summary type, every cached institution in the login's authority set
				// becomes a node. An institution whose parent is outside the set attaches at the
				// top level.
				for (Inst inst : collection) {
					String instId = inst.getInstId();
					if(!s.contains(instId)) continue;
					TreeGridNodeModel node = new TreeGridNodeModel();
					node.setId(instId);
					node.setText("[" + instId + "]" + inst.getInstName());
					node.setIconCls("star-full-icon");
					node.setC1(dDate);
					// c1 carries the data date and c2 the scaled, rounded value. Example: raw 500
					// with baseUnit 2 and precision 1 gives 5.0.
					node.setC2(indexValues.get(instId) == null ? "0"
							: new BigDecimal(indexValues.get(instId)).movePointLeft(baseUnit).setScale(precisionNum, RoundingMode.HALF_UP)
									.toString());
					result.addNode(node, s.contains(inst.getParentInstId())?inst.getParentInstId():null);
				}
			}
			else
			{
				//汇总树
				List<ParentChildSummary<String,String>>  summaryRelas = Login.getCachedSummaryList(summaryRelaMapper, summaryTypeId);
				// With a summary type, nodes follow the cached relations without an authority
				// filter. Relations whose child is missing from the cached institution map are
				// skipped.
				Map<String,Inst> bankMap = Login.getCachedBank(instMapper);
				for(ParentChildSummary<String,String> sr : summaryRelas)
				{
					String childId = sr.getChild();
					Inst inst = bankMap.get(childId);
					if(inst == null) continue;
					
					TreeGridNodeModel node = new TreeGridNodeModel();
					node.setId(childId);
					node.setText("[" + childId + "]" + inst.getInstName());
					node.setIconCls("star-full-icon");
					node.setC1(dDate);
					node.setC2(indexValues.get(childId) == null ? "0"
							: new BigDecimal(indexValues.get(childId)).movePointLeft(baseUnit).setScale(precisionNum, RoundingMode.HALF_UP)
									.toString());
					// A ROOT parent makes a top-level node, and any other parent id is passed to
					// addNode as is.
					if("ROOT".equals(sr.getParent()))
					{
						result.addNode(node, null);
						continue;
					}
					result.addNode(node, sr.getParent());
				}
			}
		}
		return result;
	}
	
	/**
	 * 多指标多机构多期分析
	 * @param reportId
	 * @param reportFreqence
	 * @param indexIds
	 * @param bankIds
	 * @param startDataDate
	 * @param endDataDate
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "multiIndexBankAnaly.ajax", params = { "f=*.R0112.multiIndexBankAnaly" })
	public Object multiIndexBankAnaly(@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("indexIds") String[] indexIds,// 指标列表  rowId$colId
			@RequestParam("bankIds") String[] bankIds,// 机构列表
			@RequestParam("startDataDate") String startDataDate,
			@RequestParam("endDataDate") String endDataDate) {
		
		// Start and end definitions must both exist; otherwise resultInfo carries the message and
		// store is null.
		jes.beehive.model.report.Report report = reportService.getReport(reportId, startDataDate);
		if (null == report) {
			return MapUtil.mapAnything(
					"resultInfo", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.xzksrq", null,
							"选择的开始日期错误!", null),
					"store", null);
		}
		
		jes.beehive.model.report.Report report2 = reportService.getReport(reportId, endDataDate);
		if (null == report2) {
			return MapUtil.mapAnything(
					"resultInfo", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.xzjsrq", null,
							"选择的结束日期错误!", null),
					"store", null);
		}
		
		// The service receives the whole date series, the raw index ids in rowId$colId form and
		// the bank ids. Its rows become the store unchanged.
		List<String> dataDates = Frequence.getAllDataDate(startDataDate, endDataDate, report.getReportFreqence());
		
		List<Map<String, Object>> indexs = integratedQueryService.multiIndexBankAnaly(reportId, bankIds, indexIds, dataDates);
		return MapUtil.mapAnything(
				"resultInfo", null, 
				"store", indexs);
	}
	
	/**
	 * 多指标多机构多期分析   导出
	 * @param reportId
	 * @param reportFreqence
	 * @param indexIds
	 * @param bankIds
	 * @param startDataDate
	 * @param endDataDate
	 */
	@ResponseBody
	@RequestMapping(value = "multiIndexBankAnalyExport.do", params = { "f=*.R0112" })
	public void multiIndexBankAnalyExport(ModelMap model, HttpServletResponse response, 
			@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("indexIds") String[] indexIds,// 指标列表  rowId$colId
			@RequestParam("bankIds") String[] bankIds,// 机构列表
			@RequestParam("startDataDate") String startDataDate,
			@RequestParam("endDataDate") String endDataDate) {
		// A missing start or end definition ends with a bare return and writes nothing to the
		// response.
		jes.beehive.model.report.Report report = reportService.getReport(reportId, startDataDate);
		if (null == report) {
			return;
		}
		
		jes.beehive.model.report.Report report2 = reportService.getReport(reportId, endDataDate);
		if (null == report2) {
			return;
		}
		
		List<String> dataDates = Frequence.getAllDataDate(startDataDate, endDataDate, report.getReportFreqence());
		List<Map<String, Object>> indexs = integratedQueryService.multiIndexBankAnaly(reportId, bankIds, indexIds, dataDates);
		
		ReportDefine reportDefine = report.getReportDefine();
		// Headers begin with institution and data date, paired with the keys BANKID and DATADATE
		// by position in the two lists.
		List<String> fieldCNames = ListUtil.makeList(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.jg", null,
				"机构", null), MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.sjrq", null,
						"数据日期", null));
		List<String> fieldENames = ListUtil.makeList("BANKID", "DATADATE");
		// Each index id is split on $ into a row id and a column id. Its header becomes
		// rowName|colName and its key stays the unsplit id. Both ids must exist in the start-date
		// definition, since the names are read from the lookups directly.
		for(String i : indexIds) {
			String[] params = StringUtils.split(i, "$");
			String rowName = reportDefine.getRows().get(params[0]).getRowName();
			String colName = reportDefine.getCols().get(params[1]).getColName();
			fieldCNames.add(rowName + "|" + colName);
			fieldENames.add(i);
		}
		exportService.export(indexs, response, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.dzbdjr", null,
				"多指标多机构多日期", null) + DateUtil.getNow("yyyyMMddHHmmss"), fieldCNames, fieldENames);
	}
	
	/**
	 * 本期异动分析
	 * @param ssId
	 * @param reportId
	 * @param reportFreqence
	 * @param dataDate
	 * @param bankId
	 * @param dataColId  数据列
	 * @param alyColIds  分析列， 0: 上期， 1：比上期
	 * @return
	 */
	@RequestMapping(value = "columnsAnaly.ajax", params = { "f=*.R0112.columnsAnaly" })
	public String columnsAnaly(ModelMap model, @RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataColId") String dataColId,
			@RequestParam("options") List<String> options,
			@RequestParam("alyColIds") List<String> alyColIds) {
		// 获取数据日期
		FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
		// dDate is the selected period's data date, and ppDataDate is the data date of the period
		// before it.
		String dDate = Frequence.getInstance(dataDate, type).getDataDate();
		String ppDataDate = Frequence.getInstance(dataDate, type).prev().getDataDate();
		// The previous period's definition supplies the table name, the cell definitions and the
		// HTML template used below; its absence is reported as missing prior-period data.
		jes.beehive.model.report.Report report = reportService.getReport(reportId, ppDataDate);
		if (null == report) {
			model.put("content", MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bczsq", null, "不存在上期报表数据!", null));
			return "nojsp";
		}
		ReportDefine reportDefine = report.getReportDefine();
		String tableName = report.getPhysicalTableName();
		// One row per report row, carrying the row id under RID and the prior value under
		// dataColId. Each row must carry a non-null value, as it is read through toString.
		List<Map<String, Object>> colValues = integratedQueryService.getColValues(tableName, bankId, ppDataDate, dataColId);
		ReportData reportData = reportService.getReportData(reportId, dDate, bankId);
		
		// Options run in request order. priorPeriod copies prior values into alyColIds[0], and
		// ratioPriorPeriod writes ratios into alyColIds[1], so each list needs the matching index.
		for(String option : options) {
			if("priorPeriod".equals(option)) {// 上期
				for(Map<String, Object> col : colValues) {
					String rowId = col.get("RID").toString();
					CellValue cellValue = new CellValue(reportDefine.getCell(rowId, alyColIds.get(0)));
					cellValue.setValueFromDb((col.get(dataColId).toString()));
					reportData.put(rowId, alyColIds.get(0), cellValue);
				}
			} else if("ratioPriorPeriod".equals(option)) {// 比上期
				for(Map<String, Object> col : colValues) {
					String rowId = col.get("RID").toString();
					CellValue cellValue = reportData.get(rowId, dataColId);
					// A cell absent from the current data falls back to an empty value for that
					// row, which integerPart treats as 0.
					if(cellValue == null) cellValue = new CellValue(reportDefine.getCell(rowId, dataColId));
					
					String origin = cellValue.getRawValue();
					String ppValue = col.get(dataColId).toString();
					cellValue = new CellValue(reportDefine.getCell(rowId, alyColIds.get(1)));
					long ppLong = integerPart(ppValue);
					if (ppLong == 0) continue;
					// Ratio of the whole-number parts as a float percentage. Example: current
					// 250.9 over prior 200.3 gives 250/200*100 = 125.0, stored as 125.0%. Rows
					// whose prior whole part is 0 were skipped just above, so no division by zero
					// occurs.
					float ratio = (integerPart(origin) * 1.0f) / (ppLong * 1.0f) * 100;
					cellValue.setValueFromDb(String.valueOf(ratio) + "%");
					reportData.put(rowId, alyColIds.get(1), cellValue);
				}
			}
		}
		
		// Header, footer and cell view settings come from the current period even though the
		// template comes from the prior-period definition.
		Map<String, String> hfv = reportService.getHeadAndFootVal(ssId, reportId, dDate, bankId);
		Map<CellKey, CellView> cellViewMap = reportOperateService.getReportCellViewMap(reportId, dDate, bankId);
		model.put("content", HtmlUtils.buildEditHtml(reportData, report.getReportDefine().getCaliber().getHtmlString(), hfv, new QueryCellHandler(cellViewMap, report)));
		
		return "nojsp";
	}
	
	/**
	 * 多指标多机构基期分析
	 * @param reportId
	 * @param reportFreqence
	 * @param compars
	 * @param indexIds
	 * @param bankId
	 * @param dataDate
	 * @return
	 */
	@RequestMapping(value = "multiIndexPeriodsAnaly.ajax", params = { "f=*.R0112.multiIndexPeriodsAnaly" })
	@ResponseBody
	public Object multiIndexPeriodsAnaly(@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("compars") String[] compars,
			@RequestParam("indexIds") String[] indexIds,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate
			) {
		// A missing definition returns the localized message string in place of a list, so the
		// response shape differs from a successful call.
		jes.beehive.model.report.Report report = reportService.getReport(reportId, dataDate);
		if (null == report) {
			return MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.xzrqcw", null, "选择的日期错误!", null);
		}
		
		// All comparison work happens in the service, driven by the compare codes, index ids, one
		// bank and the date.
		List<Map<String, Object>> indexs = integratedQueryService.multiIndexPeriodsAnaly(reportId, reportFreqence, compars, indexIds, bankId, dataDate);
		return indexs;
	}
	
	/**
	 * 多指标多机构基期分析 - 导出
	 * @param model
	 * @param response
	 * @param reportId
	 * @param reportFreqence
	 * @param compars
	 * @param indexIds
	 * @param bankId
	 * @param dataDate
	 */
	@ResponseBody
	@RequestMapping(value = "multiIndexPeriodsExport.do", params = { "f=*.R0112" })
	public void multiIndexPeriodsExport(ModelMap model, HttpServletResponse response, 
			@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("compars") String[] compars,
			@RequestParam("indexIds") String[] indexIds,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate
			) {
		jes.beehive.model.report.Report report = reportService.getReport(reportId, dataDate);
		if (null == report) {
			return;
		}
		
		List<Map<String, Object>> indexs = integratedQueryService.multiIndexPeriodsAnaly(reportId, reportFreqence, compars, indexIds, bankId, dataDate);
		List<String> fieldCNames = ListUtil.makeList(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.jg", null,
				"机构", null), MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.zbmc", null,
						"指标名称", null), MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.bqz", null,
								"本期值", null));
		// Fixed keys BANKID, indexName and thisVlaue head the key list, followed by one key per
		// compare code in request order.
		List<String> fieldENames = ListUtil.makeList("BANKID", "indexName", "thisVlaue");
		for(String c : compars) {
			// The header comes from periodMap: a mapped code yields its label, and an unmapped
			// code yields null.
			fieldCNames.add(periodMap.get(c));
			fieldENames.add(c);
		}
		exportService.export(indexs, response, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.jqfx", null,
				"基期分析", null) + DateUtil.getNow("yyyyMMddHHmmss"), fieldCNames, fieldENames);
	}
	
	// --------------------------------------------------  方案管理  --------------------------------------------------
	/**
	 * 保存方案
	 * @param ssId
	 * @param planName
	 * @param reportId
	 * @param planContent
	 * @return
	 */
	@RequestMapping(value = "savePlan.ajax", params = { "f=*.R0112.savePlan" })
	@ResponseBody
	public EasyResult4FormSubmit savePlan(@RequestParam("ssId") String ssId, 
			@RequestParam("planName") String planName,
			@RequestParam("reportId") String reportId,
			@RequestParam("planContent") String planContent) {
		// A service return of 0 means failure, and any other value is reported as success.
		return 0 == integratedQueryService.savePlan(ssId, planName, reportId, planContent) ? 
				new EasyResult4FormSubmit(false, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.fasb", null,
						"方案保存失败!", null)): 
					new EasyResult4FormSubmit(true, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.facg", null,
							"方案保存成功!", null));
	}
	
	/**
	 * 方案列表
	 * @param ssId
	 * @return List<Map<String, Object>>
	 */
	@RequestMapping(value = "planList.ajax", params = { "f=*.R0112.planList" })
	@ResponseBody
	public List<Map<String, Object>> planList(@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("dataDate") String dataDate) {
		return integratedQueryService.planList(ssId, reportId, dataDate);
	}
	
	/**
	 * 删除方案
	 * @param planId
	 * @return
	 */
	@RequestMapping(value = "deletePlan.ajax", params = { "f=*.R0112.deletePlan" })
	@ResponseBody
	public EasyResult4FormSubmit deletePlan(@RequestParam("planId") String planId) {
		// Same convention as savePlan: 0 means failure, and anything else means success.
		return 0 == integratedQueryService.deletePlan(planId) ? 
				new EasyResult4FormSubmit(false, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.fascsb", null,
						"方案删除失败!", null)): 
					new EasyResult4FormSubmit(true, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.fasccg", null,
							"方案删除成功!", null));
	}
	
	// --------------------------------------------------  报表导出  --------------------------------------------------
	/**
	 * 导出本期
	 * @param request
	 * @param response
	 * @param ssId
	 * @param reportId
	 * @param dataDate
	 * @param bankId
	 * @param isStatis
	 */
	@RequestMapping(value = "exportReport.do", params = { "f=*.R0112" })
	public void exportReport(
			HttpServletRequest request,
			HttpServletResponse response, 
			@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam(value = "isStatis", required = false, defaultValue = "N") String isStatis
			) {
		// isStatis Y exports statistics under reportId plus a localized suffix. Otherwise the
		// regular workbook is named after its first sheet, or given an empty name when no workbook
		// came back.
		Workbook wb = null;
		String fileName = "";
		if("Y".equals(isStatis)) {
			wb = reportService.statisReportDataToExcel(ssId, reportId, dataDate, bankId);
			fileName = reportId + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.tj", null,
					"(统计)", null);
		} else {
			wb = reportService.reportDataToExcel(ssId, reportId, dataDate, bankId);
			fileName = wb == null ? "" : wb.getSheetName(0);
		}
		
		// The workbook is written only when the StringUtil.isEmpty check on it passes.
		if(!StringUtil.isEmpty(wb)) {
			ZipOutputStream zo = null;
			try {
				response.setContentType("application/excel");
				// The download name follows the pattern name#dataDate#bankId.xls, so report R1 for
				// bank B is saved as R1#<date>#B.xls.
				ServletUtil.setExportName(request, response, fileName + "#" + dataDate + "#" + bankId + ".xls");
				wb.write(response.getOutputStream());
			} catch(Exception e){
				// On failure, the response switches to GBK HTML and writes an alert script with
				// the exception message, followed by a window close.
				response.setContentType("text/html;charset=GBK");
				try {
					response.getWriter().println(
							"<script>alert('"
							+ MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.IntegratedQueryController.scwj", null,
									"生成文件失败.失败原因", null)
							+ "："
							+ e.getMessage() + "');window.close();</script>");
					response.flushBuffer();
				} catch (IOException e1) {
					logger.error("导出报表失败!", e1);
				}
			} finally {
				try {
					if (zo != null) {
						zo.flush();
						zo.close();
					}
				} catch (Exception e) {
					logger.warn(e);
				}
			}
		}
	}
	
	// --------------------------------------------------  综合面板  --------------------------------------------------
	/**
	 * 综合面板
	 * @param ssId
	 * @param reportId
	 * @param reportFreqence
	 * @param bankId
	 * @param dataDate
	 * @return
	 */
	@RequestMapping(value = "integratedPanel.do", params = { "f=*.R0112.integratedPanel" })
	@ResponseBody
	public String integratedPanel(
			@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("reportFreqence") String reportFreqence,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam(value = "pro", required = false) String pro,
			@RequestParam(value = "unit", required = false) String unit,
			@RequestParam(value = "precision", required = false) String precision,
			@RequestParam(value = "yujing", defaultValue = "true", required = false) String yujing) {
		// Builds the same fragments as integratedQuery, without mode, and returns the merged panel
		// script itself as the response body.
		Map<String,String> hm = new HashMap<String,String>();
		if(!StringUtil.isBlank(pro))   hm.put("pro", pro);
		if(!StringUtil.isBlank(unit))  hm.put("unit", unit);
		if(!StringUtil.isBlank(precision))  hm.put("precision", precision);
		hm.put("Yujing_Visible", yujing);
		
		hm.put("ssId", ssId);
		
		// Falls back to the message key under DataFillController, not the one used by
		// integratedQuery.
		hm.put("tzyyName", JesConfig.getConfigValue(ssId + ".TZYY_ALIAS", 
				MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController.tzyy", null,
						"调整原因", null)));
		hm.put("tzyyDel", JesConfig.getConfigValue(ssId + ".TZYY_DELETE", "N"));
		
		// Here tzyyName and tzyyDel are already in hm when the analysis scripts merge, unlike in
		// integratedQuery.
		hm.put("singleIndexAnaly", TextTemplateUtil.mergingByClassPath("vm/beehive/singleIndexAnaly.js",hm));// 单指标分析
		hm.put("singleIndexBankAnaly", TextTemplateUtil.mergingByClassPath("vm/beehive/singleIndexBankAnaly.js",hm));// 单指标多机构分析
		hm.put("multiIndexBankAnaly", TextTemplateUtil.mergingByClassPath("vm/beehive/multiIndexBankAnaly.js",hm));// 多指标多机构多期分析
		hm.put("multiIndexPeriodsAnaly", TextTemplateUtil.mergingByClassPath("vm/beehive/multiIndexPeriodsAnaly.js",hm));// 多指标多机构基期分析
		
		getDataHistoryRowsAndCols(hm);
		hm.put("reportAdjustReasonWin", TextTemplateUtil.mergingByClassPath("vm/beehive/dataFill/reportAdjustReasonWin.js", hm));
		
		// The panel template gets every fragment above, including reportAdjustReasonWin.
		return TextTemplateUtil.mergingByClassPath("vm/beehive/integratedPanel.js", hm);
	}
	
	/**
	 * Returns the whole-number part of a decimal string by cutting at the last dot, or 0 for null
	 * or empty input. Example: 250.9 gives 250, and -3.7 gives -3. A remainder that is not a plain
	 * integer, such as 12%, throws NumberFormatException.
	 */
	private static long integerPart(String value) {
		if (StringUtils.isEmpty(value)) return 0L;
		int dot = value.lastIndexOf(".");
		return new Long(dot < 0 ? value : value.substring(0, dot)).longValue();
	}
	
	/**
	 * Only an uncommitted response can still be reset and given a 500 status; a committed one is
	 * left as is.
	 */
	private void sendSvgError(HttpServletResponse response) {
		try {
			if (!response.isCommitted()) {
				response.reset();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (IOException e) {
			logger.error(e);
		}
	}
	
	
	/**
	 * 将SVG转为图片导出
	 * @param response
	 * @param filename
	 * @param type
	 * @param width
	 * @param scale
	 * @param svg
	 */
	@RequestMapping("exportSvg.html")
	@ResponseBody
	public void exportSvg(HttpServletResponse response, @RequestParam("filename") String filename,
			@RequestParam("type") String type,@RequestParam("width") int width,
			@RequestParam("scale") int scale,@RequestParam("svg") String svg){
		// The download name is filename.type. JPEG is used for any type except png, which is
		// matched case-insensitively.
		String fileName = filename+"."+type;
		//设置文件头：最后一个参数是设置下载文件名
	    DownloadUtil.makeResponseHeader(response,fileName);
	    Transcoder transcoder = new JPEGTranscoder();
	    if ("png".equalsIgnoreCase(type)){
	        transcoder = new PNGTranscoder();
	    }
	    // Replaces every occurrence of the text :rect with rect before the SVG is parsed.
	    svg=svg.replaceAll(":rect", "rect");
	  //清理非法xml
	    TranscoderInput input = null;
	    TranscoderOutput output = null;
	    try {
	    	 input = new TranscoderInput(new StringReader(svg));
	         // The image is transcoded straight into the response stream. A failure midway may
	         // leave the response already committed, in which case sendSvgError cannot change the
	         // status.
	         output = new TranscoderOutput(response.getOutputStream());
	         transcoder.transcode(input, output);
		} catch (IOException e) {
			logger.error("导出图片失败!", e);
			sendSvgError(response);
		} catch (TranscoderException e) {
			logger.error("导出图片失败!", e);
			sendSvgError(response);
		} finally{
			// Streams are closed whether or not transcoding succeeded, and the output stream
			// closed here is the response's own.
			try {
				if(input != null && input.getInputStream() != null){
					input.getInputStream().close();
				}
				if(output != null && output.getOutputStream() != null){
					output.getOutputStream().close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
