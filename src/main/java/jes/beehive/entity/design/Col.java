/*
 * A report column definition. getInfo flattens its twelve settings into one '#'-separated line in
 * the order the setPropertyByInfo Javadoc gives, and setPropertyByInfo reads such a line back,
 * validating coded fields against ReportGlobalConfig range maps. Parse failures surface as
 * IllegalArgumentException naming the column by realColNum and the parameter by its 1-based
 * position.
 */
package jes.beehive.entity.design;

import java.io.Serializable;
import java.util.Map;

import jes.beehive.model.report.ReportGlobalConfig;
import jes.utils.StringUtil;

public class Col implements Serializable {
	private static final long serialVersionUID = 51793545954224729L;

	private String caliberId; // 口径ID

	private String colId; // 列ID

	/**
	 * -1 means not yet positioned; setPropertyByInfo takes the parsed column number only while it
	 * is still -1.
	 */
	private int realColNum = -1; // 真实列号

	private String colName; // 列名

	/**
	 * 列类型，默认 DATA
	 */
	private String colType = "DATA";

	/**
	 * 分析公式
	 */
	private String alyFormula;

	/**
	 * 是否可以向下扩展
	 */
	private String expendFlag = "N";

	private int colWidth = 50; // 列宽

	/**
	 * 数据类型
	 * 
	 * 代码: N(数字，默认)
	 */
	private String dataType = "N";

	/**
	 * 是否只读
	 * 
	 * 代码: Y, N(默认)
	 */
	private String readOnly = "N";

	/**
	 * 显示格式
	 * 
	 * 代码: T(千分比), P(百分比)
	 */
	private String viewFormat;

	/**
	 * 单位
	 * 
	 * 代码: 1(元), 4(万元), 8(亿)
	 */
	private int unit = -1;

	/**
	 * 精度
	 */
	private int precisionNum = -1;

	/**
	 * 修改前的原列ID
	 */
	private String oldColId;

	public Col() {

	}

	/**
	 * Width, readOnly, viewFormat, unit and precision keep their field defaults here.
	 */
	public Col(String caliberId, String colId, int realColNum, String colName, String colType, String dataType, String alyFormula, String expendFlag) {
		this.caliberId = caliberId;
		this.colId = colId;
		this.realColNum = realColNum;
		this.colName = colName;
		this.colType = colType;
		this.alyFormula = alyFormula;
		this.expendFlag = expendFlag;
		this.dataType = dataType;
	}

	public Col(String caliberId, String colId, int realColNum) {
		this.caliberId = caliberId;
		this.colId = colId;
		this.realColNum = realColNum;
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}

	public int getRealColNum() {
		return realColNum;
	}

	public void setRealColNum(int realColNum) {
		this.realColNum = realColNum;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getColType() {
		return colType;
	}

	public void setColType(String colType) {
		this.colType = colType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getAlyFormula() {
		return alyFormula;
	}

	public void setAlyFormula(String alyFormula) {
		this.alyFormula = alyFormula;
	}

	public String getExpendFlag() {
		return expendFlag;
	}

	public void setExpendFlag(String expendFalg) {
		this.expendFlag = expendFalg;
	}

	public int getColWidth() {
		return colWidth;
	}

	public void setColWidth(int colWidth) {
		this.colWidth = colWidth;
	}

	public String getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}

	public String getViewFormat() {
		return viewFormat;
	}

	public void setViewFormat(String viewFormat) {
		this.viewFormat = viewFormat;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public int getPrecisionNum() {
		return precisionNum;
	}

	public void setPrecisionNum(int precisionNum) {
		this.precisionNum = precisionNum;
	}

	/**
	 * 以"#"分隔的格式化信息，空值写为空字符串
	 */
	public String getInfo() {
		// An empty colName is written as colId; e.g. colId "A" at column 3 with every other field
		// at its default gives "A#A#3#N#N#-1#-1##N#DATA#50#".
		return new StringBuffer().append(StringUtil.isEmpty(colId) ? "" : colId).append("#").append(StringUtil.isEmpty(colName) ? colId : colName).append("#").append(realColNum).append("#")
				.append(StringUtil.isEmpty(expendFlag) ? "" : expendFlag).append("#").append(StringUtil.isEmpty(dataType) ? "" : dataType).append("#").append(precisionNum).append("#").append(unit)
				.append("#").append(StringUtil.isEmpty(viewFormat) ? "" : viewFormat).append("#").append(StringUtil.isEmpty(readOnly) ? "" : readOnly).append("#")
				.append(StringUtil.isEmpty(colType) ? "" : colType).append("#").append(colWidth).append("#").append(StringUtil.isEmpty(alyFormula) ? "" : alyFormula).toString();
	}

	/**
	 * 将格式化的info字符串解析为自身参数
	 * 格式和位置为： 列ID#列名#真实列号#是否扩展行#数据类型#精度
	 * #单位#显示格式#是否只读#列类型#列宽#分析公式
	 * 
	 * @param info
	 * @throws IllegalArgumentException 参数错误
	 */
	public void setPropertyByInfo(String info) throws IllegalArgumentException {
		// Every space is removed before splitting, including inside colName and alyFormula; a null
		// info throws NullPointerException since there is no null check.
		String[] infos = StringUtil.splitPreserveAllTokens(info.replaceAll(" ", ""), '#');// 去除参数中的空格
		int i = 0;

		if (infos.length > i) {
			// The id is required and upper-cased, so "a1" becomes "A1".
			colId = checkEmpty(infos[i++], i, "列ID").toUpperCase();
		}

		if (infos.length > i) {
			colName = infos[i++];
			if (StringUtil.isEmpty(colName))
				colName = colId;
		}

		if (infos.length > i) {
			String val = checkEmpty(infos[i++], i, "真实列号");
			try {
				// 已有真实列号时不覆盖
				if (realColNum == -1)
					realColNum = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				// getRealColNum is still -1 here, since this branch can only fail on a column not
				// yet positioned.
				throw new IllegalArgumentException("列定义第" + getRealColNum() + "列" + "第" + i + "个参数" + "【" + val + "】错误，请输入数值。");
			}
		}

		if (infos.length > i) {
			// Emptiness is checked first so a blank value reports as missing rather than as out of
			// range.
			String val = checkEmpty(infos[i++], i, "是否扩展行");
			expendFlag = checkValue(val, i, ReportGlobalConfig.RANGE_YES_NO);
		}

		if (infos.length > i) {
			String val = checkEmpty(infos[i++], i, "数据类型");
			dataType = checkValue(val, i, ReportGlobalConfig.RANGE_DATA_TYPE);
		}

		if (infos.length > i) {
			String val = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_PRECISION);
			// An empty precision token that the range map accepts leaves precisionNum unchanged,
			// whereas Cell resets it to -1.
			if (!StringUtil.isEmpty(val)) {
				try {
					precisionNum = Integer.parseInt(val);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("列定义第" + getRealColNum() + "列" + "第" + i + "个参数" + "【" + val + "】错误，请输入数值。");
				}
			}
		}

		if (infos.length > i) {
			String val = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_UNIT);
			try {
				// An empty or non-numeric unit accepted by the range map is reported here as a
				// numeric-input error.
				unit = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("列定义第" + getRealColNum() + "列" + "第" + i + "个参数" + "【" + val + "】错误，请输入数值。");
			}
		}

		if (infos.length > i) {
			viewFormat = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_VIEW_FORMAT);
		}

		if (infos.length > i) {
			readOnly = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_YES_NO);
		}

		if (infos.length > i) {
			colType = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_COL_TYPE);
		}

		if (infos.length > i) {
			String val = infos[i++];
			try {
				// Width has no range map; any integer, including zero or negative, is accepted.
				colWidth = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("列定义第" + getRealColNum() + "列" + "第" + i + "参数" + "【" + val + "】错误，请输入数值。");
			}
		}

		if (infos.length > i) {
			// The formula is the twelfth token, so a formula containing '#' keeps only the part
			// before its first '#' and the rest is dropped.
			alyFormula = infos[i++];
		}
	}

	/**
	 * Exact-key membership; the message lists the allowed keys joined by "/".
	 */
	private String checkValue(String val, int paramNum, Map<String, String> range) {
		if (range.containsKey(val)) {
			return val;
		} else {
			throw new IllegalArgumentException("列定义第" + getRealColNum() + "列" + "第" + paramNum + "个参数" + "【" + val + "】错误，允许的参数为（"
					+ StringUtil.collectionToDelimitedString(range.keySet(), "/") + "）");
		}
	}

	/**
	 * Only null or empty fails; in this class it guards colId, realColNum, expendFlag and
	 * dataType.
	 */
	private String checkEmpty(String val, int paramNum, String name) {
		if (StringUtil.isEmpty(val)) {
			throw new IllegalArgumentException("列定义第" + getRealColNum() + "列" + "第" + paramNum + "个参数" + name + "不能为空！");
		}
		return val;
	}

	public String getOldColId() {
		return oldColId;
	}

	public void setOldColId(String oldColId) {
		this.oldColId = oldColId;
	}

}
