/*
 * Builds the id/name lists of reporting frequencies used by selection widgets. Names are localized
 * through the message bundle, with the frequency type's Chinese name as fallback. getFreqs prefers
 * a per-subsystem configured list and otherwise reads the distinct frequencies from
 * beehive_report. getAllFreqs covers every FrequenceType, and getFreqsAndPrevDate always reads the
 * table. The last two also add each frequency's previous-period data date counted from today. For
 * subsystems JRTJ and BIFROST, the table-based lists append a hard-coded "RH*" entry.
 */
package jes.beehive.tools;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.JesConfig;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.FuncJdbcUtil;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 汇报日期参数模型
 */
public class FrequenceModel {

	/**
	 * 取出频度参数值，优先使用系统配置的默认频度，否则从beehive_report表中取出
	 * 
	 * @param ssId 系统id
	 * @return 
	 * freqs=[
	 * 	{id:'Y',name:'年'},
	 * 	{id:'M',name:'月'},
	 * 	{id:'D',name:'日'},
	 * ]
	 */
	public static List<Map<String, String>> getFreqs(String ssId) {
		
		List<Map<String, String>> frequences;
		
		// A non-blank value such as "M,Y" wins outright, giving entries in that order. In that
		// case the table is not queried and no "RH*" entry is added.
		String reportDefaultFreqs = JesConfig.getConfigValue(ssId+".REPORT_DEFAULT_FREQS");
		if(StringUtils.isNotBlank(reportDefaultFreqs)){
			frequences = new LinkedList<Map<String,String>>();
			List<String> subsystemFreqsList = Arrays.asList(reportDefaultFreqs.split(","));
			for(String fre:subsystemFreqsList) {
				// The name is empty when the type looked up for the code is empty by
				// StringUtil.isEmpty. Otherwise the message key ends with the code, and the type's
				// Chinese name is the fallback.
				frequences.add(new EasyMap().putValue("id", fre).putValue("name",StringUtil.isEmpty(FrequenceType.getTypeByString(fre))?"":MessagesSupport.getMessage("jes-api.jes.tools.frequence.FrequenceType."+fre, null, FrequenceType.getTypeByString(fre).getCnName(), null)));
			}
			return frequences;
		}
		
		// Distinct non-empty frequency codes for the subsystem, sorted by code; ssId is bound as a
		// query parameter.
		List<String> freList = JdbcSupportDAO.getJdbcTemplate().queryForList("select  distinct report_freqence from beehive_report where "+FuncJdbcUtil.length("report_freqence")+">0 and ss_id=?  order by report_freqence", String.class,new Object[]{ssId});

		frequences = new LinkedList<Map<String, String>>();
		
		for(String fre:freList) {
			frequences.add(new EasyMap().putValue("id", fre).putValue("name",StringUtil.isEmpty(FrequenceType.getTypeByString(fre))?"":MessagesSupport.getMessage("jes-api.jes.tools.frequence.FrequenceType."+fre, null, FrequenceType.getTypeByString(fre).getCnName(), null)));
		}
		
		//结转频度不在报表表内,这里硬编码
		if("JRTJ".equals(ssId) || "BIFROST".equals(ssId)){
			frequences.add(new EasyMap().putValue("id", "RH*").putValue("name",MessagesSupport.getMessage("jes-api.jes.tools.frequence.FrequenceType."+"RH*",null,"结转频度",null)));
		}
		
		return frequences;
	}
	
	/**
	 *获取所有频度
	 * 
	 * @return 
	 * freqs=[
	 * 	{id:'Y',name:'年'},
	 * 	{id:'M',name:'月'},
	 * 	{id:'D',name:'日'},
	 * ]
	 */
	public static List<Map<String, String>> getAllFreqs() {
		
		List<Map<String, String>> frequences;

		frequences = new LinkedList<Map<String, String>>();
		// prevDate is the data date of the period before the one that contains today for this
		// frequency type.
		for(FrequenceType f:FrequenceType.getAll()) {
			frequences.add(new EasyMap().putValue("id", f.getValueString()).
					putValue("name",StringUtil.isEmpty(f)?"":MessagesSupport.getMessage("jes-api.jes.tools.frequence.FrequenceType."+f.getValueString(), null, f.getCnName(), null)).
					putValue("prevDate",Frequence.getInstance(DateUtil.getToday(), FrequenceType.getTypeByString(f.getValueString())).prev().getDataDate()));
		}
		
		return frequences;

	}
	/**
	 * 从beehive_report表中取出所有频度参数值及上一期日期
	 * 
	 * @param ssId 系统id
	 * @return 
	 * freqs=[
	 * 	{id:'Y',name:'年'},
	 * 	{id:'M',name:'月'},
	 * 	{id:'D',name:'日'},
	 * ]
	 */
	public static List<Map<String, String>> getFreqsAndPrevDate(String ssId) {
		
		List<Map<String, String>> frequences;

		// Same query as getFreqs, but with no configuration override.
		List<String> freList = JdbcSupportDAO.getJdbcTemplate().queryForList("select  distinct report_freqence from beehive_report where "+FuncJdbcUtil.length("report_freqence")+">0 and ss_id=?  order by report_freqence", String.class,new Object[]{ssId});
		frequences = new LinkedList<Map<String, String>>();

		for(String fre:freList) {
			frequences.add(new EasyMap().putValue("id", fre).
					putValue("name",StringUtil.isEmpty(FrequenceType.getTypeByString(fre))?"":MessagesSupport.getMessage("jes-api.jes.tools.frequence.FrequenceType."+fre, null, FrequenceType.getTypeByString(fre).getCnName(), null)).
					putValue("prevDate",Frequence.getInstance(DateUtil.getToday(), FrequenceType.getTypeByString(fre)).prev().getDataDate()));
		}
		
		//结转频度不在报表表内,这里硬编码
		if("JRTJ".equals(ssId) || "BIFROST".equals(ssId)){
			// The previous date for "RH*" uses the type found for that literal code, exactly as
			// table codes do.
			frequences.add(new EasyMap().putValue("id", "RH*").
					putValue("name", MessagesSupport.getMessage("jes-api.jes.tools.frequence.FrequenceType."+"RH*",null,"结转频度",null)).
					putValue("prevDate",Frequence.getInstance(DateUtil.getToday(), FrequenceType.getTypeByString("RH*")).prev().getDataDate()));
		}
		return frequences;

	}
}
