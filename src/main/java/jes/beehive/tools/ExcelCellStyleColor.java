package jes.beehive.tools;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;

/**
 * Excel 单元格 样式 背景色
 * 数据依赖于<code>HSSFColor.HSSFColorPredefined</code>
 *
 */
public class ExcelCellStyleColor {
	/**
	 * 创建Excel 的颜色 Map
	 * Excel 单元格 样式 背景色
	 * 数据依赖于<code>HSSFColor.HSSFColorPredefined</code>
	 */
	public final static  Map<String,Short> colortHashMap = new HashMap<String,Short>();
	static{
		// Keys are lower-case names and lookups are case-sensitive. Values are HSSF palette
		// indices.
		colortHashMap.put("red", HSSFColor.HSSFColorPredefined.RED.getIndex());
		colortHashMap.put("pink", HSSFColor.HSSFColorPredefined.PINK.getIndex());
		colortHashMap.put("blue", HSSFColor.HSSFColorPredefined.BLUE.getIndex());
	}
	/**
	 * 获取 颜色值
	 * @param key
	 * @return
	 */
	public static short getCellColor(String key){
		Short val = colortHashMap.get(key);
		return val != null ? val : HSSFColor.HSSFColorPredefined.WHITE.getIndex();
	}
	public static void main(String[] args) {
		System.out.println(ExcelCellStyleColor.colortHashMap.get("report1Id"));
	}
}
