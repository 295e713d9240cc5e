/*
 * Converts a cell's value between its stored raw form and its displayed form, using the bound
 * Cell's data type, precision, unit and percentage format. There is one entry point per source:
 * the database, the web page and Excel. Each one normalizes null, non-numeric and zero numeric
 * input to "0". getCalcValue, getExportValue and needSave then read the resulting raw and view
 * strings. The Cell may be shared, and setValueForStatis can change its data type.
 */
package jes.beehive.model.report.cell;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import jes.beehive.mvel.context.CalcStatus;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.MessagesSupport;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

/**
 * 单元格值
 * 专门处理原始值与显示值
 *
 */
public class CellValue implements Serializable {
	private static final long serialVersionUID = -6252999737816008255L;
	
	/**
	 * All conversions read this cell's settings at call time, so changing the cell changes how
	 * later values convert.
	 */
	private Cell cell;
	private String rawValue = "";// 原始值
	private String viewValue = "";// 显示值
	private CalcStatus calcStatus = CalcStatus.NOFORMULA;

	public CellValue(Cell cell) {
		this.cell = cell;
	}

	/**
	 * 数据库中原始值
	 * @param rawValue
	 */
	public void setValueFromDb(final String rawValue) {
		if (cell.isNumeric()) {// 数字类型
			// The numeric check runs on the untrimmed string; the trim only applies when parsing.
			if (rawValue == null || !StringUtil.isNumeric(rawValue)) {// 非数字
				this.rawValue = "0";
				this.viewValue = "0";
				return;
			}
			BigDecimal val = new BigDecimal(rawValue.trim());
			// Comparing through doubleValue makes "0.000" collapse to the plain "0".
			if (0 == val.doubleValue()) {// 等同于0
				this.rawValue = "0";
				this.viewValue = "0";
				return;
			}
			
			// With precision 2, a stored 0.12345 shows as 12.35, and the raw value becomes 12.3500
			// / 100, with trailing zeros stripped.
			if (cell.isPercentage()) {
				// 百分数
				val = val.multiply(new BigDecimal("100"));
				val = val.setScale(cell.getPrecisionNum(), RoundingMode.HALF_UP);
				viewValue = val.toPlainString();
				
				val = val.setScale(cell.getPrecisionNum() + 2, RoundingMode.HALF_UP);// 再四舍五入一次，精度为正常的+2
				val = val.divide(new BigDecimal("100"));
				this.rawValue = StringUtil.subZeroAndDot(val.toPlainString());// 去尾，去掉多余的0
			} else {
				// 正常数字
				val = val.divide(new BigDecimal(cell.getUnitNum()));
				val = val.setScale(cell.getPrecisionNum(), RoundingMode.HALF_UP);
				this.viewValue = val.toPlainString();

				val = val.multiply(new BigDecimal(cell.getUnitNum()));
				this.rawValue = val.toPlainString();
			}
		}else{// 非数字类型
			this.rawValue = rawValue;
			this.viewValue = StringUtils.isEmpty(rawValue) ? "" : rawValue;
		}
	}

	/**
	 * 页面显示值
	 * @param viewValue
	 */
	public void setValueFromWeb(String viewValue) {
		if (cell.isNumeric()) {// 数字类型
			if (null == viewValue || !StringUtil.isNumeric(viewValue.trim())) {// 非数字
				this.rawValue = "0";
				this.viewValue = "0";
				return;
			}
			BigDecimal val = new BigDecimal(viewValue.trim());
			if (0 == val.doubleValue()) {// 等同于0
				this.rawValue = "0";
				this.viewValue = "0";
				return;
			}

			// Rounding happens before the branch, so the raw value always derives from the rounded
			// display value.
			val = val.setScale(cell.getPrecisionNum(), RoundingMode.HALF_UP);
			this.viewValue = val.toPlainString();
			// With precision 2, input 12.345 shows as 12.35 and is stored as 0.123500.
			if (cell.isPercentage()) {
				// 百分数
				val = val.setScale(cell.getPrecisionNum() + 2, RoundingMode.HALF_UP);// 再四舍五入一次，精度为正常的+2
				val = val.divide(new BigDecimal("100"));
			} else {
				// 正常数字
				val = val.multiply(new BigDecimal(cell.getUnitNum()));
			}
			this.rawValue = val.toPlainString();
		} else {// 非数字类型
			this.rawValue = viewValue;
			this.viewValue = viewValue;
		}
	}
	
	/**
	 * Excel单元格显示值
	 * @param viewValue
	 */
	public void setValueFromExcel(String viewValue) {
		if (cell.isNumeric()) {// 数字类型
			if(viewValue != null){
				// Example: "1,234" becomes 1234 and "12.5%" becomes 0.125. A lone "%" is kept and
				// then fails the numeric check below.
				viewValue = viewValue.trim().replaceAll(",", "");// 去除千分符,
				if (viewValue.endsWith("%") && viewValue.length() > 1){// 百分比类型带%时，需要把%去掉
					viewValue = viewValue.substring(0,viewValue.length() - 1);
					if(StringUtil.isNumeric(viewValue)){
						BigDecimal v = new BigDecimal(viewValue);
						v = v.divide(new BigDecimal(100));
						viewValue = v.toPlainString();// 100% 转化为1
					}
				}
			}
			
			if (null == viewValue || !StringUtil.isNumeric(viewValue)) {// 非数字
				this.rawValue = "0";
				this.viewValue = "0";// 非数字
				// When the login session carries a cellTypeMismatchList, the offending row, column
				// and original text are appended to it for reporting after import.
				if (null != LoginManager.getLogin() && null != LoginManager.getLogin().getAttribute("cellTypeMismatchList")) {
					@SuppressWarnings("unchecked")
					List<String> cellTypeMismatchList = (List<String>) LoginManager.getLogin().getAttribute("cellTypeMismatchList");
					cellTypeMismatchList.add("rowId[" + cell.getRowId() + "],cellId[" + cell.getColId() + "]" + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.DataFillController.xyszlx", null, "需要数字类型，但是值为：", null) + viewValue);
				}
				
				return;
			}
			BigDecimal val = new BigDecimal(viewValue);
			if (0 == val.doubleValue()) {// 等同于0
				this.rawValue = "0";
				this.viewValue = "0";
				return;
			}

			// Excel percentages arrive as fractions: with precision 2, 0.125 is stored as 0.1250
			// and shows as 12.50.
			if (cell.isPercentage()) {
				// 百分数
				val = val.setScale(cell.getPrecisionNum() + 2, RoundingMode.HALF_UP);// 再四舍五入一次，精度为正常的+2
				this.rawValue = val.toPlainString();
				val = val.multiply(new BigDecimal("100"));
				val = val.setScale(cell.getPrecisionNum(), RoundingMode.HALF_UP);
				this.viewValue = val.toPlainString();	
			} else {
				// 正常数字
				val = val.setScale(cell.getPrecisionNum(), RoundingMode.HALF_UP);
				this.viewValue = val.toPlainString();

				val = val.multiply(new BigDecimal(cell.getUnitNum()));
				this.rawValue = val.toPlainString();
			}
		} else {// 非数字类型
			this.rawValue = viewValue;
			this.viewValue = viewValue;
		}
	}
	
	/**
	 * 用于计算公式时需要获取到真实的值
	 * @return
	 */
	public Object getCalcValue() {
		if (cell.isNumeric()) {
			// Numeric cells give BigDecimal, with blank treated as zero, so formulas can do
			// arithmetic without null checks.
			return StringUtil.isBlank(rawValue) ? BigDecimal.ZERO : new BigDecimal(rawValue.trim());
		}
		return StringUtil.isBlank(rawValue) ? "" : rawValue;
	}
	
	/**
	 * 导出报表时写数值时需要
	 * @return
	 */
	public String getExportValue() {
		String v = viewValue;
		// Percentage cells export the fraction rather than the ×100 display value; a blank view
		// exports as "0".
		if (cell.isNumeric() && cell.isPercentage()) {
			return StringUtil.isBlank(v)?"0":rawValue;
		}
		return StringUtil.isBlank(v)?"0":viewValue;
	}

	public CalcStatus getCalcStatus() {
		return calcStatus;
	}

	public void setCalcStatus(CalcStatus calcStatus) {
		this.calcStatus = calcStatus;
	}

	public Cell getCell() {
		return cell;
	}

	public void setCell(Cell cell) {
		this.cell = cell;
	}

	public String getRawValue() {
		return rawValue;
	}

	public String getViewValue() {
		return viewValue;
	}
	
	/**
	 * 计量单位
	 * @return
	 */
	public String getHaveUnitValue() {
		return viewValue + " " + getUnitName();
	}

	/**
	 * 保存的时候不需要存所有单元格
	 * @return
	 */
	public boolean needSave() {
		// 0、非报表填报单元格
		if (!cell.isInReport()) {
			return false;
		}
		// 为空不需要保存
		if (StringUtil.isBlank(rawValue)) {
			return false;
		}
		// 对于数字来说，值为零的话就不需要保存，只与0相比
		if (cell.isNumeric()) {
			// compareTo ignores scale, so "0.00" counts as zero and is not saved.
			return new BigDecimal(rawValue).compareTo(BigDecimal.ZERO) !=0;
		}
		// 字符型，只要有值，就保存
		return StringUtils.isNotEmpty(rawValue);
	}

	public String getUnitName() {
		String unitName = "";
		// Any unit outside 0, 3, 4, 6 and 8 gives an empty name.
		switch (cell.getUnit()) {
		case 0:
			unitName = "";
			break;
		case 3:
			unitName = "千";
			break;
		case 4:
			unitName = "万";
			break;
		case 6:
			unitName = "百万";
			break;
		case 8:
			unitName = "亿";
			break;
		default:
			break;
		}
		return unitName;
	}

	/**
	 * 单元格算是否生效
	 * @param rawValue
	 * @param isStringType 是否为字符类型
	 */
	public void setValueForStatis(String rawValue,Boolean isStringType) {
		// A null isStringType throws NullPointerException on unboxing. The string branch changes
		// the shared Cell's data type to "S", so every value bound to that cell stops being
		// treated as numeric.
		if(isStringType){
			// 非数字类型
			this.rawValue = rawValue;
			this.viewValue = StringUtils.isEmpty(rawValue) ? "" : rawValue;
			cell.setDataType("S");
		}else{
			setValueFromDb(rawValue);
		}
	}
}
