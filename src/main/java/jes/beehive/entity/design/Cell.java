/*
 * A report cell's formatting settings keyed by caliberId, rowId and colId. getInfo flattens six of
 * them into "dataType#precision#unit#viewFormat#readOnly#inReport", and setPropertyByInfo reads
 * the same order back, checking each token against a ReportGlobalConfig range map. getCompileInfo
 * renders a labelled description of the same fields.
 */
package jes.beehive.entity.design;

import java.io.Serializable;
import java.util.Map;

import jes.beehive.model.report.ReportGlobalConfig;
import jes.utils.StringUtil;

public class Cell implements Serializable {

	private static final long serialVersionUID = -5299810611112864063L;

	protected int rowNum; // 真实行号

	protected int colNum; // 真实列号

	protected String rowId; // 行定义ID

	protected String colId; // 列定义ID

	protected String caliberId; // 口径编号

	/**
	 * -1 marks an unset precision; getInfo writes it as "-1" and an empty precision token parses
	 * back to -1.
	 */
	protected int precisionNum = -1; // 精度

	protected String viewFormat; // 显示格式

	protected String inReport; // 是否表内

	protected String dataType; // 数据类型

	protected String readOnly; // 是否只读

	/**
	 * -1 marks an unset unit, which getCompileInfo labels undefined.
	 */
	protected int unit = -1; // 单位

	public Cell() {

	}

	public Cell(String caliberId, String rowId, String colId) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.colId = colId;
	}

	public int getPrecisionNum() {
		return precisionNum;
	}

	public void setPrecisionNum(int precisionNum) {
		this.precisionNum = precisionNum;
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getViewFormat() {
		// Null reads as "", so callers can compare or concatenate without a null check.
		return null == viewFormat ? "" : viewFormat;
	}

	public void setViewFormat(String viewFormat) {
		this.viewFormat = viewFormat;
	}

	public String getInReport() {
		return inReport;
	}

	public void setInReport(String inReport) {
		this.inReport = inReport;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}
	
	/**
	 * 以"#"分隔的格式化信息，空值写为空字符串
	 */
	public String getInfo() {
		// Nulls and empties become empty slots but every separator stays, e.g. dataType "N",
		// precision 2, unit 4, readOnly "Y", others null gives "N#2#4##Y#".
		return new StringBuffer().append(StringUtil.isEmpty(dataType) ? "" : dataType).append("#").append(precisionNum).append("#").append(unit).append("#")
				.append(StringUtil.isEmpty(viewFormat) ? "" : viewFormat).append("#").append(StringUtil.isEmpty(readOnly) ? "" : readOnly).append("#")
				.append(StringUtil.isEmpty(inReport) ? "" : inReport).toString();
	}
	
	
	/**
	 * Text labels: any dataType other than "N", including null, is shown as character. Any
	 * viewFormat other than "T" is shown as percent. readOnly shows yes only when exactly "Y", as
	 * in the report cell's isReadOnly(); inReport shows yes unless exactly "N", so null shows yes.
	 */
	public String getCompileInfo() {
		StringBuffer result = new StringBuffer();
		result.append("数据类型:(" + dataType + ")");
		result.append("N".equals(dataType)?"数值":"字符");
		result.append("#");
		result.append("精度:" + precisionNum);
		result.append("#");
		result.append("单位:(" + unit + ")");
		// Unit codes: 0 falls back to the table definition, 1, 4 and 8 each get their own label,
		// and anything else, including the default -1, reads as undefined, e.g. "单位:(-1)未定义".
		if(0 == unit)
			result.append(" 使用表定义");
		else if(1 == unit)
			result.append("元");
		else if(4 == unit)
			result.append("万元");
		else if(8 == unit)
			result.append("亿");
		else 
			result.append("未定义");
		result.append("#");
		// A null or blank viewFormat is labelled undefined before the T-versus-other test applies.
		if(StringUtil.isNotBlank(viewFormat)){
			String format = "T".equals(viewFormat) ? "千分比" : "百分比"; 
			result.append("显示格式:" + format);
		} else 
			result.append("显示格式:未定义");
		result.append("#");
		String ry = "Y".equals(readOnly) ? "是" : "否"; 
		result.append("是否只读:" + ry);
		result.append("#");
		String it = "N".equals(inReport) ? "否" : "是"; 
		result.append("在表内:" + it);
		return result.toString();
	}
	
	/**
	 * 将格式化的info字符串解析为自身参数
	 * 格式和位置为： 数据类型#精度#单位#显示格式#是否只读#是否表内
	 * @param info
	 * @throws IllegalArgumentException 参数错误
	 */
	public void setPropertyByInfo(String info) throws IllegalArgumentException {
		// Splitting keeps empty tokens, so "N##4" yields three slots; a shorter info string
		// updates only the leading fields and leaves the rest as they were.
		String[] infos = StringUtil.splitPreserveAllTokens(info, '#');
		int i = 0;
		if (infos != null && infos.length > i)
			dataType = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_DATA_TYPE);
		if (infos != null && infos.length > i) {
			String v = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_PRECISION);
			// An empty precision token resets precisionNum to -1 rather than failing, provided the
			// range map accepts the empty string.
			precisionNum = StringUtil.isEmpty(v) ? -1 : Integer.valueOf(v);
		}
		if (infos != null && infos.length > i)
			unit = Integer.parseInt(checkValue(infos[i++], i, ReportGlobalConfig.RANGE_UNIT));
		if (infos != null && infos.length > i)
			viewFormat = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_VIEW_FORMAT);
		if (infos != null && infos.length > i)
			readOnly = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_YES_NO);
		if (infos != null && infos.length > i)
			inReport = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_YES_NO);
	}

	/**
	 * Membership is by exact key, so case and surrounding spaces matter; the message names the
	 * cell as rowId.colId and lists the allowed keys joined by "/".
	 */
	private String checkValue(String val, int paramNum, Map<String, String> range) {
		if (range.containsKey(val)) {
			return val;
		} else {
			throw new IllegalArgumentException("单元格【" + rowId + "." + colId + "】" + "第" + paramNum + "个参数【" + val + "】错误，允许的参数为（"
					+ StringUtil.collectionToDelimitedString(range.keySet(), "/") + "）");
		}
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getColNum() {
		return colNum;
	}

	public void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}
}
