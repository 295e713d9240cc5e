/*
 * Handles audit-query requests through AuditQueryService. The .do handlers merge the model maps it
 * returns into script templates, and the .ajax handlers return its data maps as they are.
 */
package jes.ioc.web.c.beehive;

import java.util.Map;

import jes.ioc.s.beehive.dataFillExpanded.AuditQueryService;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AuditQueryController {
	
	@Autowired
	private AuditQueryService auditQueryService;

	@ResponseBody
	@RequestMapping(value = "getDetailPanelBySqlIds.do", params = { "f=*.R0103" })
	public String getDetailPanelBySqlIds(@RequestParam Map<String,Object> params){
		Map<String,Object> model = auditQueryService.getDetailPanels(params);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/auditQuery/auditQueryDetailPanels.js", model);
	}

	@ResponseBody
	@RequestMapping(value = "getDetailDateBySqlCompleteSqlId.ajax", params = { "f=*.R0103" })
	public Map<String, Object> getDetailDateBySqlCompleteSqlId(@RequestParam Map<String, String> params){
		return  auditQueryService.getDetailDateBySqlCompleteSqlId(params);
	}
	
	@ResponseBody
	@RequestMapping(value = "getSqlDetailIdWindowModel.do", params = { "f=*.R0103" })
	public String getSqlDetailIdWindowModel(@RequestParam Map<String,Object> params) {
		Map<String,Object> model = auditQueryService.getSqlDetailIdWindowModel(params);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/auditQuery/auditQueryWindow4SqlDetailId.js", model);
	}
	
	@ResponseBody
	@RequestMapping(value = "getDetailIdDateByDetailId.ajax", params = { "f=*.R0103" })
	public Map<String, Object> getDetailIdDateByDetailId(@RequestParam Map<String, String> params) {
		// Calls the same service method as getDetailDateBySqlCompleteSqlId but adds the true
		// argument, and the service decides what that argument changes.
		return  auditQueryService.getDetailDateBySqlCompleteSqlId(params,true);
	}
}
