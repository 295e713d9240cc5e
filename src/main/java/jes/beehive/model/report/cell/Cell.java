/*
 * Holds the settings of one report cell: its rounding precision, display unit, view format, data
 * type, read-only and in-report flags, allowed departments, and its formulas grouped by
 * calculation type. CellValue reads these settings to convert between stored and displayed values.
 * setUnit and the six-argument constructor recompute the unit factor, but only while the data type
 * is numeric, so set the data type before the unit. deptFlag decides whether a user's department
 * may fill the cell.
 */
package jes.beehive.model.report.cell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Formula;
import jes.utils.StringUtil;

/**
 * 单元格信息
 * 公式的存放挪到单元格对象中
 * 
 *
 */
public class Cell extends CellKey implements Serializable {
	private static final long serialVersionUID = 1734209915818608565L;
	
	private String caliberId;// 口径code
	/**
	 * Decimal places that CellValue rounds the displayed value to.
	 */
	private int precisionNum = 2;
	private String viewFormat;// %:百分数,T:千分数
	private String inReport = "Y";// Y:入cube单元格，N:否
	private String dataType = "N";// N:number，S:string，D:date,ALYOL权限控制类型
	private String readOnly = "N";// Y:只读单元格，N:否
	private int unit = 0;// 单位：0(空，个)、3(千)、4(万)、6(百万)、8(亿)
	/**
	 * Stays at 1 until setUnit or the six-argument constructor recomputes it, so a cell built with
	 * the four-argument constructor has no unit scaling.
	 */
	private double unitNum = 1;
	/**
	 * Keyed by calculation type; each list keeps insertion order and accepts duplicate formulas.
	 */
	private Map<String, List<Formula>> formulas = new HashMap<>();// 按计算类型存放的公式
	private String deptId;// 可填部门，多个以逗号分隔
	
	public Cell(String rowId, String colId, int rowNum, int colNum) {
		super(rowId, colId);
		this.rowNum = rowNum;
		this.colNum = colNum;
	}
	
	/**
	 * dataType still has its default "N" here, so unitNum always becomes 10 to the power of unit.
	 */
	public Cell(String rowId, String colId, int rowNum, int colNum, int precisionNum, int unit) {
		this(rowId, colId, rowNum, colNum);
		this.precisionNum = precisionNum;
		this.unit = unit;
		setUnitNumSelf();
	}
	
	/**
	 * 修改单元格时，存放单元格对应的公式
	 * @param formula
	 */
	public void putFormula(Formula formula) {
		final String key = formula.getCalcType();
		putFormula(formula, key);
		
	}
	
	/**
	 * 初始化Cell的时候用
	 * @param formula
	 * @param key
	 */
	public void putFormula(Formula formula, final String key) {
		// Creates the list for a key on first use so later formulas of the same calc type append
		// to it.
		List<Formula> list = null;
		if (formulas.containsKey(key)) {
			list = formulas.get(key);
		} else {
			list = new ArrayList<>();
			formulas.put(key, list);
		}
		list.add(formula);
	}
	
	/**
	 * 存放公式单元格对应的公式，在初始化cell的时候用到
	 * @param formulaList
	 */
	public void putFormulas(List<Formula> formulaList) {
		// Groups the formulas the same way as putFormula(formula, key); putting back an existing
		// list leaves the map unchanged.
		for(Formula formula : formulaList) {
			final String key = formula.getCalcType();
			List<Formula> list = null;
			if (formulas.containsKey(key)) {
				list = formulas.get(key);
			} else {
				list = new ArrayList<>();
			}
			list.add(formula);
			formulas.put(key, list);
		}
	}
	
	/**
	 * 部门控制校验<br>
	 * 如果有权限返回true，否则返回false
	 * @param reportDeptId 表级部门控制
	 * @param userDeptId 用户部门
	 * @return
	 */
	public boolean deptFlag(String reportDeptId, String userDeptId) {
		String deptIds = "";
		// A cell-level department list overrides the report-level one. With a blank deptId,
		// reportDeptId "a,b" and user "b", the result is true; with a blank user it is false.
		if (StringUtil.isBlank(deptId) && StringUtil.isBlank(reportDeptId)) {
			return true;
		}
		deptIds = deptId;
		if (StringUtil.isBlank(deptIds)) {
			deptIds = reportDeptId;
		}
		if (StringUtil.isBlank(deptIds)) {
			return true;
		}
		if (StringUtil.isBlank(userDeptId)) {
			return false;
		}
		// Exact string match with no trimming, so with "a, b" the entry is " b" and user "b" does
		// not match.
		if (Arrays.asList(deptIds.split(",")).contains(userDeptId)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为数字类型
	 * @return
	 */
	public boolean isNumeric() {
		return "N".equals(dataType);
	}
	
	/**
	 * 是否为权限控制类型
	 * @return
	 */
	public boolean isAlyol() {
		return "ALYOL".equals(dataType);
	}
	
	/**
	 * 显示是否为百分数
	 * @return
	 */
	public boolean isPercentage() {
		return "%".equals(viewFormat);
	}
	
	/**
	 * 是否为千分数
	 * @return
	 */
	public boolean isThousandth() {
		return "T".equals(viewFormat);
	}
	
	/**
	 * 是否为只读
	 * @return
	 */
	public boolean isReadOnly() {
		return "Y".equals(readOnly);
	}
	
	/**
	 * 设置单位并重新计算换算数
	 * @param unit
	 */
	public void setUnit(int unit) {
		this.unit = unit;
		setUnitNumSelf();
	}
	
	/**
	 * 设置空、千、万、百万、亿的换算数
	 */
	private void setUnitNumSelf() {
		// For unit 4 this gives 10000. A non-numeric cell keeps its previous unitNum.
		if (isNumeric()) {
			unitNum = Math.pow(10, unit);
		}
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public int getPrecisionNum() {
		return precisionNum;
	}

	public void setPrecisionNum(int precisionNum) {
		this.precisionNum = precisionNum;
	}

	public String getViewFormat() {
		return viewFormat;
	}

	public void setViewFormat(String viewFormat) {
		this.viewFormat = viewFormat;
	}

	/**
	 * Any value other than "N", including null, counts as in the report.
	 */
	public boolean isInReport() {
		return !"N".equals(inReport);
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

	public double getUnitNum() {
		return unitNum;
	}

	public Map<String, List<Formula>> getFormulas() {
		return formulas;
	}
	
	/**
	 * Returns null when no formula of that calc type was stored.
	 */
	public List<Formula> getFormulaByType(String type) {
		return formulas.get(type);
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

}
