/*
 * Renders one numeric report cell as a read-only input showing a statistic computed against a
 * target report. The constructor reads two per-subsystem settings once; getTDContent passes them,
 * with the statistic terms and message map, to ReportService to compute the value. ReportService
 * then decides whether to highlight the cell. Zero results and message texts are returned bare,
 * and values past the warning check are wrapped in a yellow block.
 */
package jes.beehive.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.ioc.s.beehive.ReportService;
import jes.pub.runtime.JesConfig;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

/**
 * 统计单元格渲染
 */
public class StatisCellHandler implements CellHandler {
	/**
	 * Report data the cell is compared against.
	 */
	private ReportData targetReportData;
	/**
	 * Statistic terms code; a trailing C turns on percent and thousands formatting.
	 */
	private String statisTerms;
	private String statisCompareHasnullDetailFlag;
	/**
	 * Warning threshold text passed to needAddBackground, defaulting to -1.
	 */
	private String statisCompareWarnThreshold;
	private ReportService reportService;
	/**
	 * Message texts; any computed value equal to one of them is returned as plain text.
	 */
	private Map<String, String> statisLanguageMessageMap;

	public StatisCellHandler(ReportData targetReportData, String statisTerms, ReportService reportService,
			String ssId, Map<String, String> statisLanguageMessageMap) {
		this.targetReportData = targetReportData;
		this.statisTerms = statisTerms;
		this.reportService = reportService;
		// Defaults to N and is passed on to the statistic computation.
		this.statisCompareHasnullDetailFlag = JesConfig.getConfigValue(ssId + ".STATIS_COMPARE_HASNULL_DETAIL_FLAG",
				"N");
		this.statisCompareWarnThreshold = JesConfig.getConfigValue(ssId + ".STATIS_COMPARE_WARN_THRESHOLD", "-1");
		this.statisLanguageMessageMap = statisLanguageMessageMap;
	}

	// 重写getTDContent方法
	public String getTDContent(Cell cell, CellValue cellValue) {
		// Non-numeric cells and cells outside the report render as empty text.
		if (!cell.isInReport() || !cell.isNumeric()) {
			return "";
		} else {
			String calcValue = reportService.getValueByStatisTerms(cell, cellValue, targetReportData, statisTerms,
					statisLanguageMessageMap, statisCompareHasnullDetailFlag, true);
			// A result of 0% or a message text is returned bare, with no input or highlight.
			if ("0%".equals(calcValue) || statisLanguageMessageMap.containsValue(calcValue)) {
				// 零值或提示信息直接返回, 不渲染输入框
				return calcValue;
			}
			StringBuilder replacement = new StringBuilder();
			// Taken before thousands formatting, so realVal keeps the raw result.
			String realVal = calcValue; // 实际数据
			String css = " i";
			String attr = " dtype=" + cell.getDataType(); // 数据类型
			String style = "";
			if (cell.isNumeric()) {
				css = css + " rt";
			} else {
				css = css + " jc";
			}
			// 负数颜色蓝色
			if (StringUtils.isNotBlank(calcValue) && calcValue.startsWith("-")) { // 负数
				style = style + "color:blue !important;font-weight:bold;";
			}
			css = css + " ro";
			attr = attr + " readOnly";
			// Percent and grouping apply only when the terms end in C; for example terms ending in
			// C with 1234567.5 display as 1,234,567.5.
			if (statisTerms.endsWith("C")) {
				// 数据百分显示
				if (cell.isPercentage()) {// 百分数
					style = style + "display:inline;width:90%;";
					attr = attr + " vf='%'";
				}
				if (cell.isThousandth()) {
					calcValue = new DecimalFormat("###,###.######").format(new BigDecimal(calcValue));
				}
			}
			replacement.append(
					"<input " + attr + " class='" + css + "' style='" + style + "' type='text' value='" + escapeAttr(calcValue)
							+ "' realVal='" + escapeAttr(realVal) + "' unit='" + cell.getUnit() + "'/>");
			if (statisTerms.endsWith("C") && cell.isPercentage()) {// 百分数
				replacement.append("%");
			}
			// The cell's own view value, with blank as 0, is compared with the formatted result to
			// decide the highlight.
			String v = "";// 显示数据
			if (cellValue != null) {
				v = cellValue.getViewValue();
			}
			if (StringUtil.isBlank(v)) {
				v = "0";
			}
			// The highlight rule and threshold are handled by ReportService; this method only
			// wraps the HTML.
			if (reportService.needAddBackground(calcValue, v, statisTerms, statisCompareWarnThreshold)) {
				return appendYellowBackground(replacement.toString());
			} else {
				return replacement.toString();
			}
		}
	}

	/**
	 * Wraps the cell HTML in a yellow block at 99% width.
	 */
	private String appendYellowBackground(String content) {
		return "<div style=\"background-color:yellow; width:99%;\">" + content + "</div>";
	}

	/**
	 * Escapes the five characters that can break a quoted HTML attribute; a null input returns
	 * null.
	 */
	private static String escapeAttr(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
