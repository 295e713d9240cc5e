/*
 * Reports which cells of a report are taken for editing, for a given data date and bank, as a map
 * from cell position to the flag "Y".
 */
package jes.ioc.s.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.CellLocker;
import jes.beehive.model.report.cell.CellKey;
import jes.ioc.dao.beehive.CellLockerMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**构造指定报表、结构的初始化的单元占用状态Map
*/
@Service
public class CellLockService {
	/**单元锁服务**/
	@Autowired
	private CellLockerMapper cellLockerMapper;

	/**构造指定报表、结构的初始化的单元占用状态Map
	 * @param reportId 报表Id
	 * @param dataDate 数据日期
	 * @param bankId 行号 
	 * @return Map CellKey=>编辑占用标志 */
	public Map<CellKey,String> getCellEditMap(String reportId,String dataDate,String bankId){
		Map<CellKey,String> cellViewMap = new HashMap<CellKey,String>();
		List<CellLocker> editCellLockers = cellLockerMapper.queryEditCellLockers(reportId, dataDate, bankId);
		if(null!=editCellLockers && editCellLockers.size()>0){
			for(CellLocker cellLocker:editCellLockers)
				cellViewMap.put(new CellKey(cellLocker.getRowId(), cellLocker.getColId()), "Y");
		}
		return cellViewMap;
	}
	
	
}
