/*
 * Holds the string codes shared by the report code: save types, cell data types, parts of physical
 * table names, row and column key prefixes, calculation types, and maps from codes to labels for
 * design options. The calculation types are the keys of ReportDefine's formula map. In RANGE_UNIT
 * and RANGE_PRECISION the code -1 stands for unset, which ReportDefine replaces with the report's
 * own unit or precision, and RANGE_COL_TYPE holds ALYOL, the column type ReportDefine treats as an
 * online analysis column. The string fields are public, static and not final, so an assignment
 * anywhere changes them for every user.
 */
package jes.beehive.model.report;

import java.util.Map;

import jes.tools.EasyMap;

/**
 * 此配置的取值稳定，全局变量请勿更改
 *
 */
public abstract class  ReportGlobalConfig {
	
	public static String REPORT_SAVE_TYPE_R ="R"; 
	
	public static String REPORT_SAVE_TYPE_C ="C";
	
	public static String CELL_DATA_TYPE_N ="N";
	
	public static String CELL_DATA_TYPE_S ="S";
	
	public static enum LENGTH_FLAG{
		N,C,R,A;
	}
	
	public static String REPORT_PHYSICAL_TABLE_PRE = "rd_";
	
	/**
	 * 物理表时间戳字段名称
	 */
	public static String REPORT_PHYSICAL_TABLE_DDATE="DDATE";
	
	/**
	 * 物理表机构字段名称
	 */
	public static String REPORT_PHYSICAL_TABLE_BANKID="BANKID";
	
	/**
	 * 物理对象主键名称
	 */
	public static String REPORT_PHYSICAL_TABLE_RID="RID";
	
	/**
	 * 物理对象根据主键查询时的字段名称
	 */
	public static String REPORT_PHYSICAL_TABLE_REALRID="RRID";
	
	/**
	 * 物理表后缀
	 */
	public static String REPORT_PHYSICAL_TABLE_SUF="_init";
	
	/**
	 * 行键前缀
	 */
	public static String REPORT_PREFIX_ROW= "R";
	
	/**
	 * 列键前缀
	 */
	public static String REPORT_PREFIX_COL= "C";
	
	/**
	 * These codes are the keys of ReportDefine's formula map; a calc formula is also registered
	 * under verify, and a cell's calc formula replaces its total one.
	 */
	public static String REPORT_BATCH_OPERATE_TYPE_INIT = "init";
	
	public static String REPORT_BATCH_OPERATE_TYPE_CALC = "calc";
	
	public static String REPORT_BATCH_OPERATE_TYPE_SUM = "total";
	
	public static String REPORT_BATCH_OPERATE_TYPE_VERIFY = "verify";
	
	public static String REPORT_BATCH_OPERATE_TYPE_WARNING = "warning";
	
	public static String REPORT_BATCH_OPERATE_TYPE_VIEW = "view";
	
	public static String REPORT_BATCH_OPERATE_TYPE_TRACE = "trace";
	
	/**
	 * 跨报表公式标识
	 */
	public static String REPORT_FORMULA_TYPE_CALC_REPORTS = "calc_reports";
	
	public static String CELLID_SEPARATION = "#";
	
	/**
	 * 报表常用的键值对映射
	 */
	/**列类型**/
	public static final Map<String,String> RANGE_COL_TYPE=
	new EasyMap().putValue("DATA", "数据列").putValue("ALY", "分析列").putValue("ALYOL", "在线分析列");
	
	/**单元格数据类型**/
	public static final Map<String,String> RANGE_DATA_TYPE=
	new EasyMap().putValue("", "默认").putValue("N", "数值型").putValue("S", "字符型");
	
	/**报表单位**/
	public static final Map<String,String> RANGE_UNIT=
	new EasyMap().putValue("-1", "使用表定义").putValue("0", "元").putValue("1", "十元").putValue("2", "百元").putValue("3", "千元")
				 .putValue("4", "万元").putValue("5", "十万元").putValue("6", "百万元").putValue("7", "千万元").putValue("8", "亿元");
	
	/**报表浏览格式**/
	public static final Map<String,String> RANGE_VIEW_FORMAT=
	new EasyMap().putValue("", "默认").putValue("T", "千分位").putValue("%", "百分比");
	
	/**是与否**/
	public static final Map<String,String> RANGE_YES_NO=
	new EasyMap().putValue("", "默认").putValue("Y", "是").putValue("N", "否");
	
	/**精度**/
	public static final Map<String,String> RANGE_PRECISION=
	new EasyMap().putValue("-1", "默认").putValue("0", "0位").putValue("1", "1位").putValue("2", "2位").putValue("3", "3位")
				 .putValue("4", "4位").putValue("5", "5位").putValue("6", "6位");
	
	
	
	public static String BATCH_TASK="_batchTask";
	
}
