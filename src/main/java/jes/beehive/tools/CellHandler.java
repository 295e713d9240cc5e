package jes.beehive.tools;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;

/**
 * <pre>
 * 
 * TD 处理接口
 * 
 * 对报表表格中的TD做回调处理
 * 
 * 可覆盖接口，实现自定义的 TD 内部标签
 * </pre>
 */
public interface CellHandler {
	
	/**
	 * @param cell 单元格外层TD标签，一般不处理
	 * @param value 单元格的值，多数时候是待处理最关键的值
	 * @return 写入到html中的内容，一般是 input、select等标签
	 */
	public String getTDContent(Cell cell, CellValue value);

}
