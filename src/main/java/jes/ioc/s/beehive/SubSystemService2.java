/*
 * Builds a JSON list of {text, id} options. It starts with the subsystems the current user is
 * authorized for that also appear in beehive_report, in the order of the authority list. It ends
 * with three fixed entries whose ids are km, zb and sqlId.
 */
package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.beehive.SubSystemMapper2;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.Entry;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubSystemService2 {
	
	@Autowired
	private SubSystemMapper2 subSystemMapper;
	@Autowired
	private AuthorityService authorityService;

	
/**
 * 获取到子系统列表对应的json字符串
 * @return
 */
	public String getSsIdList () {
	
		List<Entry<String, String>> list = authorityService.getAllSsidByUserId(LoginManager.getUserId());
		List<HashMap<String,String>> result=new ArrayList<>();
		
		String sql="SELECT SS_ID FROM beehive_report group by SS_ID";
		
		// GROUP BY makes each SS_ID a single row, so each matching authority entry adds one
		// option.
		List<Map<String,Object>> listTemp=JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		
		for(Entry<String, String> entry : list){
			
			for(Map<String,Object> row:listTemp) {
			
				// Each row map holds only SS_ID, so containsValue amounts to comparing the entry
				// key with that column.
				if(row.containsValue(entry.getKey())){
		
			HashMap<String,String> store=new HashMap<>();
			store.put("text",entry.getValue().toString());
			store.put("id", entry.getKey().toString());
			result.add(store);	
				}
			}
		
		
	} 
		HashMap<String,String> km=new HashMap<>();
		HashMap<String,String> zb=new HashMap<>();
		HashMap<String,String> sqlId=new HashMap<>();
		// The km and zb labels come from message lookup with fixed fallback text; the sqlId label
		// is the literal id itself.
		km.put("text", MessagesSupport.getMessage("queen.src.jes.queen.vm.formulaEditor.km",null,"科目",null));
		km.put("id", "km");
		zb.put("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DataTraceService.zb",null,"指标",null));
		zb.put("id", "zb");
		sqlId.put("id", "sqlId");
		sqlId.put("text", "sqlId");
		result.add(km);
		result.add(zb);
		result.add(sqlId);
		return  StringUtil.jsonFromObject(result);
	}
	
}
