/*
 * Spring MVC controller behind a screen that checks a report's data between systems. The page
 * entry checks that the report and its definition for a computed data date both exist, then
 * renders script templates into the "nojsp" views. Most AJAX endpoints first look up the report's
 * frequency and pass the caller's dataDate through Frequence, so the service gets the period's own
 * data date. They then hand the work to DataVerifyBetweenSystemsService. History save and delete
 * return a success result once the service call returns, and the export endpoint leaves the
 * response body to the service.
 */
package jes.ioc.web.c.beehive;

import httl.util.CollectionUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.Report;
import jes.ioc.s.beehive.DataVerifyBetweenSystemsService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.HtmlEncoder;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataVerifyBetweenSystemsController {
	@Autowired
	private ReportService reportService;
	@Autowired
	private DataVerifyBetweenSystemsService dataVerifyBetweenSystemsService;

	@RequestMapping(value = "dataVerifyBetweenSystemsList.do", params = "f=*.DV0101")
	public String dataVerifyBetweenSystems(ModelMap model,
			@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId) throws Exception {
		// Template variables shared by both script merges below; entries must be in place before
		// the merge that reads them.
		Map<String, Object> map = new HashMap<String, Object>();
		//判断报表是否存在！
		Report report = reportService.getReportById(reportId);
		// A missing report stops here with a message page, so the frequency lookup below never
		// sees a null report.
		if(null == report){
			model.put("content", "报表[" + HtmlEncoder.encode(reportId) + "]不存在!");
			return "nojsp";
		}
		map.put("ssId", ssId);
		map.put("reportId", reportId);
		//使用当前月经过取前模式得到数据日期
		Frequence frequence = Frequence.getInstance(DateUtil.getToday(), FrequenceType.getTypeByString(report.getReportFreqence()));
		// The data date is today's period for the report's frequency, stepped back one period, so
		// the page opens on the last completed period rather than the current one.
		String dataDate = frequence.prev().getDataDate();
		map.put("dataDate", dataDate);
		//验证口径是否存在！
		jes.beehive.model.report.Report dateReport = reportService.getReport(reportId, dataDate);
		// The report may exist while having no definition for this particular data date; that case
		// gets its own message page.
		if(null == dateReport){
			model.put("content", "报表[" + reportId + "]，数据日期[" + dataDate + "]的口径不存在!");
			return "nojsp";
		}
		
		//在线日志需要的
		map.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath(
				"/vm/pub/onlineLogWindow.js", map));
		model.put("content", TextTemplateUtil.mergingByClassPath(
				"vm/beehive/dataVerifyBetweenSystemsList.js", map));
		// A different view name from the error paths above, used only when both checks pass.
		return "nojspHighcarts";
	}

	/**
	 * 检查报表是否全部初始化
	 */
	@ResponseBody
	@RequestMapping(value = "checkReportIsAllInit.ajax", params = "f=*.DV0101.checkReportIsAllInit")
	public String checkReportIsAllInit(@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam(value = "summaryTypeId", required = false) String summaryTypeId) {
		// The report is needed only for its frequency, which turns the incoming dataDate into the
		// period's data date.
		Report report = reportService.getReportById(reportId);
		Frequence frequence = Frequence.getInstance(dataDate,
				FrequenceType.getTypeByString(report.getReportFreqence()));
		// The incoming value is replaced, so the service lookup uses the same form of date that
		// the page derived.
		dataDate = frequence.getDataDate();
		List<String> reportUnInitBankList = dataVerifyBetweenSystemsService.getReportUnInitBankList(ssId, reportId, dataDate, summaryTypeId);
		// The body is the plain string "true" only when no bank is left uninitialised; any
		// remaining bank gives "false".
		if(CollectionUtils.isEmpty(reportUnInitBankList)){
			return "true";
		}else{
			return "false";
		}
	}
	@ResponseBody
	@RequestMapping(value = "getDataVerifyList.ajax", params = "f=*.DV0101")
	public Map<String,Object> getDataVerifyList(@RequestParam("start") int start,
			@RequestParam("limit") int limit,@RequestParam Map<String, String> map) {
		//dataDate处理
		String reportId = map.get("reportId");
		// The map holds every request parameter, start and limit included, and is passed whole to
		// the service after dataDate is overwritten.
		String dataDate = map.get("dataDate");
		Report report = reportService.getReportById(reportId);
		Frequence frequence = Frequence.getInstance(dataDate,
				FrequenceType.getTypeByString(report.getReportFreqence()));
		dataDate = frequence.getDataDate();
		map.put("dataDate", dataDate);
		return dataVerifyBetweenSystemsService.getDataVerifyList(start, limit, map);
	}
	//点击口径校验跳转页面
	@ResponseBody
	@RequestMapping(value = "dataVerifyReport.do", params = "f=*.DV0101")
	public String dataVerifyReport(@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("tolerance") String tolerance,
			@RequestParam("bankName") String bankName,
			@RequestParam("summaryTypeId") String summaryTypeId) {
		// Collects the variables for both templates merged at the end of this method, plus the
		// service's grid and history entries.
		Map<String, Object> params = new HashMap<String, Object>();
		Report report = reportService.getReportById(reportId);
		Frequence frequence = Frequence.getInstance(dataDate,
				FrequenceType.getTypeByString(report.getReportFreqence()));
		dataDate = frequence.getDataDate();
		params.put("dataDate", dataDate);
		params.put("ssId", ssId);
		params.put("reportId", reportId);
		params.put("bankId", bankId);
		params.put("bankName", bankName);
		params.put("tolerance", tolerance);
		// baseUnit comes from the report record rather than the request.
		params.put("baseUnit", report.getBaseUnit());
		params.put("summaryTypeId", summaryTypeId);
		//获取表头信息，数据库itemList
		params.putAll(dataVerifyBetweenSystemsService.getGridFieldsAndColums(reportId,dataDate));
		//获取历史数据的行列
		dataVerifyBetweenSystemsService.getDataHistoryRowsAndCols(params);
		// Merged before the main report template so that template can embed the adjust-reason
		// window script.
		params.put("reportAdjustReasonWin", TextTemplateUtil.mergingByClassPath(
				"vm/beehive/dataFill/reportAdjustReasonWin.js", params));
		return TextTemplateUtil.mergingByClassPath(
				"vm/beehive/dataVerifyReport.js", params);
	}
	@ResponseBody
	@RequestMapping(value = "getDataVerifyReportData.ajax", params = "f=*.DV0101")
	public Map<String,Object> getDataVerifyReportData(@RequestParam("reportId") String reportId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("tolerance") String tolerance,
			@RequestParam("ssId") String ssId,
			@RequestParam("summaryTypeId") String summaryTypeId) {
	
			// The dataDate is passed on as received, without the frequency step the other
			// endpoints apply.
			return dataVerifyBetweenSystemsService.getDataVerifyReportData(reportId, bankId, dataDate, tolerance, ssId, summaryTypeId);
	}

	//保存历史数据
	@RequestMapping(value = "saveDataHistory.ajax", params = "f=*.DV0101")
	@ResponseBody
	public EasyResult4FormSubmit saveDataHistory(@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId,
			@RequestParam("theMemo") String theMemo){
		// The result is built as success before the call; a service exception propagates instead
		// of giving a failure result.
		EasyResult4FormSubmit result = new EasyResult4FormSubmit(true);
		dataVerifyBetweenSystemsService.saveDataHistory(reportId, dataDate, bankId, ssId, rowId, colId, theMemo);
		return result;
	}
	//删除历史数据
	@RequestMapping(value = "deleteDataHistory.ajax", params = "f=*.DV0101")
	@ResponseBody
	public EasyResult4FormSubmit deleteDataHistory(@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId,
			@RequestParam("modifyTime") String modifyTime,
			@RequestParam("userId") String userId){
		// Same pattern as the save endpoint: success unless the service call throws.
		EasyResult4FormSubmit result = new EasyResult4FormSubmit(true);
		dataVerifyBetweenSystemsService.deleteDataHistory(reportId, dataDate, bankId, ssId, rowId, colId, modifyTime, userId);
		return result;
	}
	//导出excel
	@RequestMapping(value = "exportReportAndDataHistory.do", params = "f=*.DV0101")
	@ResponseBody
	public void deleteDataHistory(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("tolerance") String tolerance,
			@RequestParam("baseUnit") String baseUnit) throws IOException{
			// Nothing is returned; the service writes the export straight to the response it is
			// given.
			dataVerifyBetweenSystemsService.exportReportAndDataHistory(request,response,ssId,reportId,dataDate,bankId,tolerance,baseUnit);
	}
	
	
	
	
	
}
