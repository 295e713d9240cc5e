/*
 * Builds the HTML input for one report cell. It combines alignment classes, numeric formatting,
 * editability, zero-value display, per-cell view overrides and a lock background. Editability is
 * decided in order: first the approval-return map, then the edit flag, read-only state and
 * department check, and otherwise read-only. Columns whose id starts with "AC_" render a button
 * carrying function id, row name and parameters, followed by a hidden input. Any CellView for the
 * cell may then replace the computed class or style.
 */
package jes.beehive.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.cell.CellView;
import jes.pub.runtime.JesConfig;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * <pre>
 * 单元格编辑处理
 * 
 * 主要用于处理单元格编辑框的基本状态，例如是否只读、特殊控制等
 * 
 * </pre>
 */
public class EditCellHandler implements CellHandler {
	
	// 默认可编辑 --- 部分报表需要查询功能不能编辑，默认可编辑状态是可编辑的.
	private String editFlag = "Y";
	
	// 报表的负责部门
	private String reportDeptId;
	// 当前用户的部门
	private String userDeptId; 
	// 零值显示  N不显示零值,Y突出显示零值
	private String reportZeroStatus; 
	// 事先处理好的单元格视图
	private Map<CellKey, CellView> cellViewMap;

	/**
	 * Row and column definitions from the report, keyed by id; used for the row name and for
	 * column width.
	 */
	private LinkedHashMap<String, Row> rows;
	private LinkedHashMap<String, Col> cols;
	private Report report;
	
	//用于特殊标注类似于退回数据状态
	private Map<CellKey, String> cellEditMap;
	
	/**
	 * Appended last so it survives a style override from the cell view.
	 */
	private static String CELL_LOCK_STYLE = "background:url(res/img/icon16/lock.png); background-repeat:no-repeat;";
	
	/**
	 * A blank editFlag keeps the default "Y". cellEditMap must be non-null because getTDContent
	 * calls isEmpty on it.
	 */
	public EditCellHandler(Map<CellKey, CellView> cellViewMap, String editFlag,String userDeptId,Report report,Map<CellKey, String> cellEditMap,String reportZeroStatus) {
		if(!StringUtil.isBlank(editFlag)) {
			this.editFlag = editFlag;
		}
		this.reportDeptId = report.getStatus1();
		this.userDeptId = userDeptId;
		this.rows = report.getReportDefine().getRows();
		this.cols = report.getReportDefine().getCols();
		this.cellViewMap = cellViewMap;
		this.report = report;
		this.cellEditMap = cellEditMap;
		this.reportZeroStatus = reportZeroStatus;
	}

	@Override
	public String getTDContent(Cell cell, CellValue cellValue) {
		if(!cell.isInReport()){
			return "";
		}
		
		//0值处理不显示
		Boolean zeroEditEmpty = false;
		StringBuilder replacement = new StringBuilder();
		
		String v = "";
		if(cellValue!=null){
			v=cellValue.getViewValue();
		}
		// Blank numeric values become "0", so the zero-value checks and the BigDecimal parse below
		// always see a number.
		if(cell.isNumeric() && StringUtil.isBlank(v)) {
			v="0";
		}
		
		// class处理
		String css = "i";
		// 附加属性，主要是需要在Input中处理的
		String attr = " dtype=" + cell.getDataType();
		// 样式处理
		String style = "";
		// 输入最大值处理
		String maxLen = "";
		
		String cellLockStyle = "";
		
		// When the per-subsystem switch is "Y", every cell is centred with "jc"; otherwise numbers
		// get "rt" and everything else gets "jc".
		if("Y".equals(JesConfig.getConfigValue(report.getSsId() + ".REPORT_NUMERIC_ALIGN_INHERIT", "N"))) {
			css += " jc";
		}else {
			if(cell.isNumeric()) {
				css = css + " rt";
			} else {
				css = css + " jc";
			}
		}
		
		if(cell.isNumeric()) {
			attr = attr + " pn=" + cell.getPrecisionNum();
			if(cell.isPercentage()) {
				style = style + "display:inline;width:90%;";
			}
			if(cell.isThousandth()) {
				attr = attr + " vfmt=" + cell.getViewFormat();
				// For example, "1234567.5" becomes "1,234,567.5"; the pattern keeps at most six
				// decimal places, and v must parse as a BigDecimal.
				v = new DecimalFormat("###,###.######").format(new BigDecimal(v));
			}
			
			// Tested on the already formatted value, so a negative number is drawn in bold blue
			// whether or not thousand separators were added.
			if(cellValue!=null && v.startsWith("-")){
				style = style + "color:blue !important;font-weight:bold;";
			}
		}
		
		/// 这里进行是否可编辑的判断处理，判断的状态优先级 审核退回可编辑单元格>编辑权限控制>判定失败则默认只读
		if("Y".equals(editFlag) && !cellEditMap.isEmpty() && !cellEditMap.containsKey(new CellKey(cell.getRowId(), cell.getColId()))){ //退回只可编辑环节设置的单元格
			css += " ro";
			attr = attr + " readOnly title='该单元格在审核退回时被设置为不可修改'";
			cellLockStyle = CELL_LOCK_STYLE;
		}else if("Y".equals(editFlag) && !cell.isReadOnly() && cell.deptFlag(reportDeptId, userDeptId)) {
			// 可编辑的情况，编辑标签是Y 且 单元格是可编辑的模式  且是当前负责部门能编辑
			css += " it";
			
			Col col = cols.get(cell.getColId());
			if(null != col) {
				if(cell.isNumeric()) {
					// For example, width 20, unit 2 and precision 2 give maxlength 15.
					maxLen = " maxlength=" + Integer.valueOf(col.getColWidth() - cell.getUnit() - cell.getPrecisionNum() - 1);
				} else {
					maxLen = " maxlength=" + col.getColWidth();
				}
			}
			
			// Zero styling applies only to editable cells: N adds an orange underline and later
			// empties the displayed value, while Y shows the zero in bold red.
			if("0".equals(v) && (Constant.REPORT_ZERO_STATUS.N.name().equals(reportZeroStatus) || Constant.REPORT_ZERO_STATUS.Y.name().equals(reportZeroStatus))){
				//零值显示 N无显示, Y有显示
				if(Constant.REPORT_ZERO_STATUS.N.name().equals(reportZeroStatus)){
					style = style + "border:solid;border-top-color: #FFFFFF;border-right-color: #FFFFFF;border-bottom-color: orange;border-left-color: #FFFFFF;";
					zeroEditEmpty = true;
				}
				if(Constant.REPORT_ZERO_STATUS.Y.name().equals(reportZeroStatus)){
					style = style + "color:red !important;font-weight:bold;";
				}
			}
			
		} else {
			// 其他情况下，一律做成RO
			css += " ro";
			attr = attr + " readOnly";
		}

		CellView cellView = cellViewMap.get((new CellKey(cell.getRowId(), cell.getColId())));
		// 特殊单元格处理
		if(cell.getColId().startsWith("AC_")) {
			style = "display:none;";
			replacement.append("<button");

			if(null != cellView) {

				String clsId = cellView.getClsId();
				if(!StringUtil.isBlank(clsId)) {
					replacement.append(" class='").append(clsId).append("'");
				}

				String style2 = cellView.getStyle();
				replacement.append(" style='width:100%;height:100%;border:none;cursor:pointer;");
				if(!StringUtil.isBlank(style2)) {
					replacement.append(style2);
				}
				replacement.append("'");

				String funcId = cellView.getFuncId();
				if(!StringUtil.isBlank(funcId)) {
					replacement.append(" funcId='").append(funcId).append("'");

					Row row = rows.get(cell.getRowId());
					if(null != row) {
						replacement.append(" rowName='").append(row.getRowName()).append("'");
					}
				}
				
				Map<String, String> params = cellView.getParams();
				if(!CollectionUtils.isEmpty(params)) {
					replacement.append(" params='").append(StringUtil.jsonFromObject(params)).append("'");
				}
			}
			replacement.append("/>");
		} else { // 普通单元格处理
			if(null != cellView) {
				String clsId = cellView.getClsId();
				if(!StringUtil.isBlank(clsId)) {
					// A view class replaces the whole class list, dropping the alignment and it/ro
					// classes computed above, though readOnly stays in attr.
					css = clsId;
				}

				String style2 = cellView.getStyle();
				if(!StringUtil.isBlank(style2)) {
					// A view style replaces the percentage, negative and zero styling computed
					// above; only the percentage width is added back.
					style = style2;
					/// 如果是百分比的情况，级联的百分比
					if(cell.isNumeric() && cell.isPercentage()) {
						style = style + ";display:inline;width:90%;";
					}
				}
			}
		}

		if(StringUtils.isNotBlank(cellLockStyle)){
			style = style + cellLockStyle;
		}
		// With zero blanking on, value is empty but oldvalue still holds "0".
		if("0".equals(v) && zeroEditEmpty){
			replacement.append("<input " + attr + maxLen + " class='" + css + "' "+(0 == style.length()?"":"style='"+style+"'")+" type='text' oldvalue='" + escapeHtml(v) + "' value=''/>");
		}else{
			replacement.append("<input " + attr + maxLen + " class='" + css + "' "+(0 == style.length()?"":"style='"+style+"'")+" type='text' oldvalue='" + escapeHtml(v) + "' value='"+ escapeHtml(v) + "'/>");
		}

		
		if(cell.isNumeric() && cell.isPercentage()) {
			replacement.append("%");
		}
		
		return replacement.toString();
	}

	/**
	 * Escapes the five HTML-significant characters so a value cannot break out of the quoted
	 * attribute; null input returns null.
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
