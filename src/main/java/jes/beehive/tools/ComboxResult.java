package jes.beehive.tools;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.pub.entity.Inst;
import jes.tools.EasyMap;
import jes.utils.StringUtil;

/**
 * 下拉框查询结果，用于生产一个用于前台Combox_Select的下拉框
 */
public class ComboxResult {
	
	/**
	 * 给出Inst(1,A-法人机构) 类型的List,生成被用于前台Combox_Select类型的下拉选项List.
	 * 依赖于List<Inst>格式.
	 * @param List<Inst>
	 * @return List<Map<String,String>>
	 * 返回数据格式:<br>
	 * 	[<br>
	 * 		{<br>
	 * 			legalPersonCode:'123456',<br>
	 * 			InstIdAndName:'2-示例机构'<br>
	 *   	},<br>
	 *   	{<br>
	 *   		legalPersonCode:'123456',<br>
	 * 			InstIdAndName:'2-示例机构'<br>
	 * 		}<br>
	 *	]<br>
	 */
	public static List<Map<String,String>> legalPerson(List<Inst> lpInsts){
		
		// A null input gives an empty list, never null.
		List<Map<String,String>> legalPersons = new LinkedList<Map<String,String>>();
		if(lpInsts==null){
			return legalPersons;
		}
		
		for(Inst i:lpInsts){
			// Map keys are fixed strings that the page reads by name.
			legalPersons.add(new EasyMap().putValue("legalPersonCode", i.getLegalPersonCode())
					.putValue("InstIdAndName", StringUtil.idNameText(i.getInstId(), i.getInstName())));
		}
		return legalPersons;
	}
	/**
	 * 给出Inst(1,A-法人机构) 类型的List,生成被用于前台Combox_Select类型的下拉选项Map.
	 * 依赖于List<Inst>格式.
	 * @param List<Inst>
	 * @return Map<String,String>
	 * 返回数据格式:<br>
	 * 	{<br>
	 * 		'123456':'2-示例机构',<br>
	 * 		'123457':'2-示例机构二',<br>
	 *	}<br>
	 */
	public static Map<String,String> legalPersonMap(List<Inst> lpInsts){
		
		Map<String,String> legalPersonMap = new HashMap<String,String>();
		if(lpInsts==null){
			return legalPersonMap;
		}
		
		for(Inst i:lpInsts){
			// A duplicate legal person code overwrites the earlier entry, so the last Inst wins. A
			// HashMap keeps no input order.
			legalPersonMap.put(i.getLegalPersonCode(), StringUtil.idNameText(i.getInstId(), i.getInstName())) ;
		}
		return legalPersonMap;
	}
	
	
}
