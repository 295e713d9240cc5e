/*
 * Renders a cell as a hidden input holding the raw value plus a span showing the formatted value.
 * The edit flag, the cell's read-only state and the department check from the report together
 * decide whether the input is marked readOnly.
 */
package jes.beehive.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.utils.StringUtil;

/**
 * <pre>
 * 隐藏输入框处理，只用于生成一个数据，内置的数据用于处理数据转换时需要用到的数据结构
 * 
 * 主要用于在表格中埋入一些不需要显示内容的隐藏数据
 * </pre>
 */
public class HiddenCellHandler implements CellHandler {
	
	// 默认可编辑 --- 部分报表需要查询功能不能编辑，默认可编辑状态是可编辑的.
	private String editFlag = "Y";
	// 报表的负责部门
	private String reportDeptId;
	// 当前用户的部门
	private String userDeptId; 

	/**
	 * A blank editFlag keeps the default "Y"; the responsible department comes from
	 * report.getStatus1().
	 */
	public HiddenCellHandler(String editFlag, String userDeptId, Report report) {
		if(!StringUtil.isBlank(editFlag)) {
			this.editFlag = editFlag;
		}
		this.reportDeptId = report.getStatus1();
		this.userDeptId = userDeptId;
	}
	
	@Override
	public String getTDContent(Cell cell, CellValue cellValue) {
		
		// Null cells and cells outside the report produce no markup.
		if(null == cell || !cell.isInReport()){
			return "";
		}

		// 附加属性，主要是需要在Input中处理的
		String attr = " dtype=" + cell.getDataType();

		/// 不可编辑、单元格只读或非负责部门时设为只读
		if(!StringUtil.isY(editFlag) || cell.isReadOnly() || !cell.deptFlag(reportDeptId, userDeptId)) {
			attr = attr + " readOnly";
		}
		
		String v = "";
		if(cellValue!=null){
			v = cellValue.getViewValue();
		}
		if(cell.isNumeric() && StringUtil.isBlank(v)) {
			v="0";
		}
		
		// The hidden input keeps the raw value while only the span text is formatted. For example,
		// raw "1234.5" on a thousandth percentage cell stays "1234.5" in the input and shows
		// "1,234.5%".
		String view = v;
		
		if(cell.isNumeric()) {
			if(cell.isThousandth()) {
				attr = attr + " vfmt=" + cell.getViewFormat();
				view = new DecimalFormat("###,###.######").format(new BigDecimal(v));
			}
			if(cell.isPercentage()) {
				attr = attr + " perc=\"Y\"";
				view = view + "%";
			}
		}
		
		
		return "<input type=\"hidden\" value=\"" + escapeHtml(v) + "\" " + attr + "><span>" + escapeHtml(view) + "</span>";
	}

	/**
	 * Same five-character escaping as the edit handler; null input returns null.
	 */
	private static String escapeHtml(String s) {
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
