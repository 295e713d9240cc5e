/*
 * Renders one report cell as read-only HTML for query display. For columns whose id starts with
 * AC_, it renders a clickable button in front of a hidden input; other cells get a plain input.
 * The constructor keeps the per-cell view settings, the report's row definitions and the report
 * itself, and getTDContent reads all three for every cell. Display text may get thousands
 * grouping, while the unformatted text is kept in the realVal attribute.
 */
package jes.beehive.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.cell.CellView;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesDebugException;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * 查询单元格渲染
 */
public class QueryCellHandler implements CellHandler {
	private static final Logger logger = Logger.getLogger(QueryCellHandler.class);
	/**
	 * View settings keyed by row and column id; a cell with no entry keeps the class and style
	 * computed in getTDContent.
	 */
	private Map<CellKey, CellView> cellViewMap;
	/**
	 * Report rows keyed by row id, used only to add the row name to AC_ buttons.
	 */
	private LinkedHashMap<String, Row> rows;
	private Report report;

	public QueryCellHandler(Map<CellKey, CellView> cellViewMap, Report report) {
		// Outside the development environment, a null map is replaced by an empty one and logged,
		// so later lookups still work.
		if (cellViewMap == null && !JesConfig.isDevEnv()) {
			this.cellViewMap = new HashMap<CellKey, CellView>();
			logger.error("cellViewMap 为空", new JesDebugException("参数为空"));
		} else {
			this.cellViewMap = cellViewMap;
		}
		this.rows = report.getReportDefine().getRows();
		this.report = report;
	}

	// 重写getTDContent方法
	public String getTDContent(Cell cell, CellValue cellValue) {
		// Cells not placed in the report render as empty text, with no input.
		if (!cell.isInReport()) {
			return "";
		} else {
			StringBuilder replacement = new StringBuilder();
			String v = "";// 显示数据
			if (cellValue != null) {
				v = cellValue.getViewValue();
			}
			if (cell.isNumeric()) {
				// Numeric cells with no value show 0, so the negative check and the grouping below
				// always get a number to work on.
				if (StringUtil.isBlank(v)) {
					v = "0";
				}
			}
			// Taken before grouping, so realVal keeps the raw text; for example 1234567.5 stays as
			// is here.
			String realVal = v;// 实际数据
			String css = " i";
			String attr = " dtype=" + cell.getDataType();// 数据类型
			String style = "";
			// When the subsystem's REPORT_NUMERIC_ALIGN_INHERIT setting is Y, every cell gets jc;
			// otherwise numeric cells get rt and all others get jc.
			if ("Y".equals(JesConfig.getConfigValue(report.getSsId() + ".REPORT_NUMERIC_ALIGN_INHERIT", "N"))) {
				css = css + " jc";
			} else {
				if (cell.isNumeric()) {
					css = css + " rt";
				} else {
					css = css + " jc";
				}
			}
			// 负数颜色蓝色
			if (v != null && v.startsWith("-")) { // 负数
				style = style + "color:blue !important;font-weight:bold;";
			}
			css = css + " ro";
			attr = attr + " readOnly";
			// 数据百分显示
			if (cell.isPercentage()) {// 百分数
				style = style + "display:inline;width:90%;";
				attr = attr + " vf='%'";
			}
			if (cell.isThousandth()) {
				// Groups thousands and keeps up to six decimals; for example 1234567.5 becomes
				// 1,234,567.5.
				v = new DecimalFormat("###,###.######").format(new BigDecimal(v));
			}
			CellView cellView = cellViewMap.get(new CellKey(cell.getRowId(), cell.getColId()));
			if (cell.getColId().startsWith("AC_")) {
				// AC_ 列渲染为按钮, 输入框隐藏
				style = "display:none";
				replacement.append("<button");
				if (null != cellView) {
					String clsId = cellView.getClsId();
					if (!StringUtil.isBlank(clsId)) {
						replacement.append(" class='").append(clsId).append("'");
					}
					String style2 = cellView.getStyle();
					replacement.append(" style='width:100%;height:100%;border:none;cursor:pointer;");
					if (!StringUtil.isBlank(style2)) {
						replacement.append(style2);
					}
					replacement.append("'");
					String funcId = cellView.getFuncId();
					if (!StringUtil.isBlank(funcId)) {
						// rowName is written only when a funcId is present and the row id is found
						// in rows.
						replacement.append(" funcId='").append(funcId).append("'");
						// 列对应的行名称
						Row row = rows.get(cell.getRowId());
						if (null != row) {
							replacement.append(" rowName='").append(escapeAttr(row.getRowName())).append("'");
						}
					}

					// Non-empty params are written as JSON and escaped, so quotes inside the JSON
					// cannot close the attribute.
					Map<String, String> params = cellView.getParams();
					if(!CollectionUtils.isEmpty(params)) {
						// 公式参数
						replacement.append(" params='").append(escapeAttr(StringUtil.jsonFromObject(params))).append("'");
					}
				}
				replacement.append("/>");
			} else {
				if (null != cellView) {
					String clsId = cellView.getClsId();
					if (!StringUtil.isBlank(clsId)) {
						// A configured class or style replaces the computed one outright, dropping
						// the alignment, ro and negative colouring.
						css = clsId;
					}
					String style2 = cellView.getStyle();
					if (!StringUtil.isBlank(style2)) {
						style = style2;
					}
				}
			}
			// Both values go through escapeAttr; the unit is written unchanged.
			replacement.append(
					"<input " + attr + " class='" + css + "' style='" + style + "' type='text' value='" + escapeAttr(v)
							+ "' realVal='" + escapeAttr(realVal) + "' unit='" + cell.getUnit() + "'/>");
			if (cell.isPercentage()) {// 百分数
				// The percent sign follows the input as plain text.
				replacement.append("%");
			}
			return replacement.toString();
		}
	}

	/**
	 * Escapes the five characters that can break a quoted HTML attribute; for example a'b becomes
	 * a&#39;b. A null input returns null.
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
