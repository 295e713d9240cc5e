/*
 * Renders a lock-status badge for each report cell. A cell counts as editable only when its
 * row/column key appears in the map supplied at construction; every other cell shows as locked.
 */
package jes.beehive.tools;

import java.util.Map;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.subsystem.s.MessagesSupport;

/**
 * <pre>
 * 锁定确认标签，主要依赖于审核流程退回的数据，依据退回数据来确定单元格是可编辑还是锁定状态
 * </pre>
 */
public class CellLockHandler implements CellHandler {

	/**
	 * Keys are the cells left editable after an approval return; only key presence is checked, and
	 * the map must be non-null.
	 */
	Map<CellKey, String> cellEditFlag;
	
	public CellLockHandler(Map<CellKey, String> cellEditFlag) {
		this.cellEditFlag = cellEditFlag;
	}
	
	@Override
	public String getTDContent(Cell cell, CellValue value) {

		if(!cell.isInReport()){
			return "";
		}
		String content = "";
		// The label comes from the message bundle, falling back to the Chinese default. The
		// editFlag attribute (Y or N) and the icon both follow from the key lookup.
		if(cellEditFlag.containsKey(new CellKey(cell.getRowId(), cell.getColId()))){
			content = MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.CellLockController.kbj", null, "可编辑", null);
			return "<span myname='cellEditSpan' rowId='"+cell.getRowId()+"' colId='"+cell.getColId()+"' editFlag='Y'><img src='res/img/icon16/success.png'/> "+content+"</span>";
		}else{
			content = MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.CellLockController.sd", null, "锁定", null);
			return "<span myname='cellEditSpan' rowId='"+cell.getRowId()+"' colId='"+cell.getColId()+"' editFlag='N'><img src='res/img/icon16/lock.png'/> "+content+"</span>";
		}
		
	}


}
