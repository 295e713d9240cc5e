/*
 * Computes a per-ID rate from counts returned by the mapper, and passes subsystem lookups straight
 * through to it. getAccessRate starts from the getCellCount rows and then, depending on the type
 * parameter, does one of two things. For runTime it merges in modified and init formula counts;
 * otherwise it merges in init and calc formula counts. Rows are matched by their ID value. RATE,
 * ZD and SD are written into the mapper's own row maps, and that same list is returned. Keys are
 * also added to the caller's params map before the later queries run.
 */
package jes.ioc.s.beehive;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.SubSystem;
import jes.ioc.dao.beehive.AccessRateMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccessRateService {

	@Autowired
	private AccessRateMapper accessRateMapper;
	
	public List<SubSystem> getSubSystemList() {
		return this.accessRateMapper.getSubSystemList();
	}
	
	public SubSystem getSubSystemBySsId(String ssId) {
		return this.accessRateMapper.getSubSystemBySsId(ssId);
	}
	
	public List<Map<String, Object>> getAccessRate(Map<String, String> params) {
		
		// Scale factor that turns a four-place fraction into a percentage.
		BigDecimal bai = new BigDecimal(100);
		
		List<Map<String, Object>> cellCountList = this.accessRateMapper.getCellCount(params);
		Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
		
		if("runTime".equals(params.get("type"))) {
			Map<String, Map<String, Object>> rmap = new HashMap<String, Map<String, Object>>();
			List<Map<String, Object>> modifyCellCountList = this.accessRateMapper.getModifyCellCount(params);
			// With no modified counts at all, every row gets RATE 100, ZD equal to its own CT, and
			// SD zero.
			if(0 == modifyCellCountList.size()) {
				for(Map<String, Object> cmap : cellCountList) {
					BigDecimal b = BigDecimal.ZERO;
					BigDecimal ct = new BigDecimal(cmap.get("CT").toString());
					cmap.put("RATE", bai);
					cmap.put("ZD", ct);
					cmap.put("SD", b);
				}
			}else {
				// These keys are written into the caller's map and remain there after the method
				// returns.
				params.put("formulaType", "init");
				params.put("filterModify", "Y");
				List<Map<String, Object>> initFmlCellCountList = this.accessRateMapper.getFormulaCellCount(params);
				for(Map<String, Object> fcmap : initFmlCellCountList) {
					map.put((String)fcmap.get("ID"), fcmap);
				}
				
				for(Map<String, Object> mcmap : modifyCellCountList) {
					rmap.put((String)mcmap.get("ID"), mcmap);
				}
				
				for(Map<String, Object> cmap : cellCountList) {
					Map<String, Object> mcmap = rmap.get(cmap.get("ID"));
					Map<String, Object> fcmap = map.get(cmap.get("ID"));
					
					BigDecimal mb = BigDecimal.ZERO;
					BigDecimal fb = BigDecimal.ZERO;
					if(null != mcmap) {
						mb = new BigDecimal(mcmap.get("CT").toString());
					}
					if(null != fcmap) {
						fb = new BigDecimal(fcmap.get("CT").toString());
					}
					
					
					BigDecimal ct = mb.add(fb);
					// Example: modified count 3 and formula count 7 give ct 10 and RATE 7/10 =
					// 0.7000 times 100 = 70.0000, with ZD 7 and SD 3. A row with no modified count
					// gets RATE 100 whatever fb is.
					cmap.put("RATE", (0 == mb.compareTo(BigDecimal.ZERO)) ? bai : fb.divide(ct, 4, BigDecimal.ROUND_HALF_UP).multiply(bai));
					cmap.put("ZD", fb);
					cmap.put("SD", ct.subtract(fb));
				}
			}
		}else {
			params.put("formulaType", "init");
			List<Map<String, Object>> initFmlCellCountList = this.accessRateMapper.getFormulaCellCount(params);
			for(Map<String, Object> fcmap : initFmlCellCountList) {
				map.put((String)fcmap.get("ID"), fcmap);
			}
			
			params.put("formulaType", "calc");
			Map<String, Map<String, Object>> calcmap = new HashMap<String, Map<String, Object>>();
			List<Map<String, Object>> calcFmlCellCountList = this.accessRateMapper.getFormulaCellCount(params);
			for(Map<String, Object> fcmap : calcFmlCellCountList) {
				calcmap.put((String)fcmap.get("ID"), fcmap);
			}
			
			for(Map<String, Object> cmap : cellCountList) {
				Map<String, Object> fcmap = map.get(cmap.get("ID"));
				Map<String, Object> cfcmap = calcmap.get(cmap.get("ID"));
				BigDecimal b = BigDecimal.ZERO;
				if(null != fcmap) {
					b = new BigDecimal(fcmap.get("CT").toString());
				}
				BigDecimal t = new BigDecimal(cmap.get("CT").toString());
				if(null != cfcmap) {
					// The calc count is subtracted and written back as CT, so the returned row
					// shows the reduced total. Example: CT 20, calc 5 and init 6 give CT 15, RATE
					// 40.0000, ZD 6 and SD 9.
					t = t.subtract(new BigDecimal(cfcmap.get("CT").toString()));
					cmap.put("CT", t);
				}
				BigDecimal ct = new BigDecimal(cmap.get("CT").toString());
				// When the total is zero, RATE holds the boxed Integer 0 rather than a BigDecimal.
				cmap.put("RATE", (0 == ct.compareTo(BigDecimal.ZERO) ? 0 : b.divide(ct, 4, BigDecimal.ROUND_HALF_UP).multiply(bai)));
				cmap.put("ZD", b);
				cmap.put("SD", t.subtract(b));
			}
		}
		return cellCountList;
	}
}
