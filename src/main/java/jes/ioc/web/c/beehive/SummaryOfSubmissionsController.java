/*
 * Serves the submission-summary screen. It loads the page script with a default date range and
 * answers paged queries for per-bank statistics and for late or rejected detail rows. It also
 * exports a fixed-template Excel file built from the request parameters and the current user id.
 */
package jes.ioc.web.c.beehive;

import httl.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.BankAuditDetail;
import jes.beehive.entity.design.BankStatistic;
import jes.beehive.model.Constant;
import jes.ioc.dao.beehive.SummaryOfSubmissionsMapper;
import jes.ioc.s.beehive.SummaryOfSubmissionsService;
import jes.ioc.s.toolkit.ExportExcelByFixedTemplateService;
import jes.pub.runtime.LoginManager;
import jes.tools.calc.Context;
import jes.utils.DateUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 上报汇总
 *
 */
@Controller
public class SummaryOfSubmissionsController {
	@Autowired
	private SummaryOfSubmissionsService SummaryOfSubmissionsService;
	@Autowired
	private SummaryOfSubmissionsMapper SummaryOfSubmissionsMapper;
	@Autowired
	private ExportExcelByFixedTemplateService  exportExcelByFixedTemplateService;

	/**
	 *加载报送情况汇总页面
	 */
	@RequestMapping(value = "summaryOfSubmissionsQuery.do", params = "f=*.R0045")
	public String SummaryOfSubmissionsQuery(ModelMap modelMap,@RequestParam("ssId") String ssId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The page opens with the range from DateUtil.getLastMonthDay() to today already filled
		// in.
		map.put("startDate", DateUtil.getLastMonthDay());
		map.put("endDate", DateUtil.getToday());
		map.put("ssId", ssId);
		modelMap.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/summaryOfSubmissions.js", map));
		return "nojsp4jsDownload";
	}

	/**
	 * 查询 报送情况汇总统计
	 * @param ssId
	 * @param paraMap
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "queryBankStatistics.ajax", params = "f=*.R0045.queryBankStatistics")
	public HashMap<String, Object> queryBankStatistics(@RequestParam("ssId") String ssId, @RequestParam Map<String, String> paraMap) {
		// The count query runs first, and the list query runs only when the count is positive.
		// Otherwise the reply holds an empty list and a total of 0.
		int count = SummaryOfSubmissionsMapper.queryInitBankStatisticCount(paraMap);
		List<BankStatistic> list = new ArrayList<BankStatistic>();
		if (count > 0) {
			list = SummaryOfSubmissionsService.queryBankStatistics(paraMap);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("bankStatistics", list);
		map.put("total", count);
		return map;
	}

	/**
	 * 查询报送情况汇总统计详单数据
	 *
	 * @param ssId
	 * @param paraMap
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "queryBankAuditDetails.ajax", params = "f=*.R0045.queryBankAuditDetails")
	public HashMap<String, Object> queryBankAuditDetails(@RequestParam("ssId") String ssId,
														 @RequestParam Map<String, String> paraMap) {
		int count = 0;
		List<BankAuditDetail> auditDetailList = new ArrayList<BankAuditDetail>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		String dataType = paraMap.get("dataType");
		String bankId = paraMap.get("bankId");
		// Only "late" or "repulse" with a non-blank bankId runs a query. "clearPanel", any other
		// dataType, or a blank bankId returns an empty list with a total of 0.
		if (!"clearPanel".equals(dataType)) {
			if ("late".equals(dataType) || "repulse".equals(dataType)) {
				if (!StringUtils.isBlank(bankId)) {
					 Constant.AUDIT_DETAIL_TYPE auditDetailType = null;
					if("late".equals(dataType)){
						auditDetailType = Constant.AUDIT_DETAIL_TYPE.LATE;
					}else if("repulse".equals(dataType)){
						auditDetailType = Constant.AUDIT_DETAIL_TYPE.REPULSE;
					}
					auditDetailList = SummaryOfSubmissionsService.getAuditDetailsByDataType(auditDetailType,
							paraMap);
					// The total comes from a separate count query, apart from the list itself.
					count = SummaryOfSubmissionsService.getAuditDetailCountByBankId(bankId, auditDetailType,paraMap);
				}
			}
		}
		map.put("bankDetails", auditDetailList);
		map.put("total", count);
		return map;
	}

	/**
	 * 按固定模板导出详细汇总表格
	 *
	 * @param response
	 * @param ssId
	 * @param conditionMap
	 */
	@RequestMapping(value = "exportDetailedSummary.ajax", params="f=*.R0045.exportDetailedSummary")
	public void exportCustRiskMonitor(HttpServletResponse response,@RequestParam("ssId") String ssId,@RequestParam Map<String, String> conditionMap) {
		try {
			Context context = new Context();
			// All request parameters are copied into the context; the current user's id is put
			// last so that no parameter replaces it.
			context.putAll(conditionMap);
			context.put("userId", LoginManager.getUserId());
			//导出模板编号
			String templateId = conditionMap.get("templateId");
			exportExcelByFixedTemplateService.exportFixedTemplateExcel(ssId, templateId, context,response);
		} catch (Exception e) {
			// Checked exceptions are wrapped so that they reach Spring as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

}
