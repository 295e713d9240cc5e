/*
 * Spring MVC controller for data sync of report cells (协同指标), reached only with request parameter
 * f matching "*.DS0101". Two page endpoints put a data date, the user's institution and ssId into
 * the model, then merge a classpath template into it. Both paged list endpoints first write filter
 * keys into the request map, count the matches, and fetch a page only when the count is positive.
 * The remaining endpoints add or remove cell attention entries, render one cell's sync page, load
 * its dependency tree, and run the sync. Each call passes its inputs to DataSyncService.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.DataSyncResult;
import jes.beehive.entity.SyncCell;
import jes.ioc.s.beehive.DataSyncService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.MapNodeTreeModel;
import jes.pub.runtime.LoginManager;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataSyncController {
	private static final Logger logger = Logger.getLogger(DataSyncController.class);
	@Autowired
	private DataSyncService dataSyncService;
	

	@RequestMapping(value = "dataSyncConfigList.do", params = { "f=*.DS0101" })
	public String dataSyncConfigList(ModelMap model, @RequestParam("ssId") String ssId) {
		
		// The config page defaults to the current month's data date; dataSyncList uses the
		// previous month.
		model.put("dataDate", Frequence.getInstance(DateUtil.getToday(),FrequenceType.month).getDataDate());
		model.put("bankId", LoginManager.getLogin().getInstId());
		model.put("ssId", ssId);
		
		String content = TextTemplateUtil.mergingByClassPath(
				"vm/beehive/dataSync/dataSyncConfigList.js", model);
		model.put("content", content);

		return "nojsp";
	}
	
	@ResponseBody
	@RequestMapping(value = "getDataSyncConfigList.ajax", params = { "f=*.DS0101" })
	public Map<String, Object> getDataSyncConfigList(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> map) {
		
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		// The request map serves as the query filter. ssId is copied into the "f.SS_ID:eq" key,
		// and the logged-in user id is added as userId.
		map.put("f.SS_ID:eq", map.get("ssId"));
		map.put("userId", LoginManager.getUserId());
		int count=dataSyncService.getDataSyncConfigCount(map);
		// When the count is zero the "datas" key is left out and only total (0) is returned.
		if(0 < count){
			List<SyncCell> datas=dataSyncService.getDataSyncConfigList(start, limit, map);
			returnMap.put("datas", datas);
		}
		returnMap.put("total", count);
		return returnMap;
	}
	
	
	@ResponseBody
	@RequestMapping(value = "insertCellAttentionConfig.ajax", params = { "f=*.DS0101" })
	public Object insertCellAttentionConfig(@RequestBody List<SyncCell> datas) {
		// Saves the entries exactly as sent, without stamping the current user id as
		// insertCellAttention does.
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		try {
			dataSyncService.insertCellAttentions(datas);
			result.setSuccess(true);
			result.setMsg("指标配置成功！");
		} catch (Exception e) {
			logger.error("指标配置失败：", e);
			result.setSuccess(false);
			result.setMsg("指标配置失败："+e.getMessage());
		}
		return result;
	}
	
	@ResponseBody
	@RequestMapping(value = "deleteCellAttentionConfig.ajax", params = { "f=*.DS0101" })
	public Object deleteCellAttentionConfig(@RequestBody List<SyncCell> datas) {
		// Any exception is caught and returned as a failure message rather than thrown.
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		try {
			dataSyncService.deleteCellAttentions(datas);
			result.setSuccess(true);
			result.setMsg("指标删除配置成功！");
		} catch (Exception e) {
			logger.error("指标配置失败：", e);
			result.setSuccess(false);
			result.setMsg("指标配置失败："+e.getMessage());
		}
		return result;
	}
	
	
	@RequestMapping(value = "dataSyncList.do", params = { "f=*.DS0101" })
	public String dataSyncList(ModelMap model, @RequestParam("ssId") String ssId) {
		model.put("dataDate", Frequence.getInstance(DateUtil.getToday(),FrequenceType.month).prev().getDataDate());
		model.put("bankId", LoginManager.getLogin().getInstId());
		model.put("ssId", ssId);
		
		String content = TextTemplateUtil.mergingByClassPath(
				"vm/beehive/dataSync/dataSyncList.js", model);
		model.put("content", content);

		return "nojspHighcarts";
	}
	
	
	
	@ResponseBody
	@RequestMapping(value = "getDataSyncList.ajax", params = { "f=*.DS0101" })
	public Map<String, Object> getDataSyncList(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> map) {
		
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		String attention = map.get("attention");
		// With attention "Y", only cells the current user follows are listed, through the
		// "f.a.USER_ID:eq" filter.
		if("Y".equals(attention)){
			//只显示本人关注的协同指标
			map.put("f.a.USER_ID:eq", LoginManager.getUserId());
		}
		map.put("f.SS_ID:eq", map.get("ssId"));
		map.put("userId", LoginManager.getUserId());
		int count=dataSyncService.getDataSyncCount(map);
		if(0 < count){
			List<SyncCell> datas=dataSyncService.getDataSyncList(start, limit, map);
			returnMap.put("datas", datas);
		}
		returnMap.put("total", count);
		return returnMap;
	}
	
	@ResponseBody
	@RequestMapping(value = "getSyncCellPage.do", params = { "f=*.DS0101" })
	public String getSyncCellPage(
			@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId
			) {
		// Returns the merged template text itself as the response body, using the service's cell
		// data as the model.
		return TextTemplateUtil.mergingByClassPath(
				"vm/beehive/dataSync/dataSync.js", 
				dataSyncService.getSyncCell(ssId, reportId,rowId,colId,dataDate,bankId));
	}
	
	@ResponseBody
	@RequestMapping(value = "getRelyData.ajax", params = { "f=*.DS0101" })
	public MapNodeTreeModel getRelyData(
			@RequestParam("ssId") String ssId,
			@RequestParam("node") String node,
			@RequestParam("reportId") String reportId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("flag") boolean flag
			){
		return dataSyncService.getRelyData(node, reportId, rowId, colId, dataDate, bankId, flag);
	}
	
	@ResponseBody
	@RequestMapping(value = "insertCellAttention.ajax", params = { "f=*.DS0101" })
	public Object insertCellAttention(@RequestBody List<SyncCell> datas) {
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		// Sets the logged-in user id on every entry before saving, which overwrites any user id
		// the client sent.
		for (SyncCell syncCell : datas) {
			syncCell.setUserId(LoginManager.getUserId());
		}
		try {
			dataSyncService.insertCellAttentions(datas);
			result.setSuccess(true);
			result.setMsg("指标关注成功！");
		} catch (Exception e) {
			logger.error("指标关注失败：", e);
			result.setSuccess(false);
			result.setMsg("指标关注失败："+e.getMessage());
		}
		return result;
	}
	
	@ResponseBody
	@RequestMapping(value = "deleteCellAttention.ajax", params = { "f=*.DS0101" })
	public Object deleteCellAttention(@RequestBody List<SyncCell> datas) {
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		// Sets the current user id on each entry before deleting, as insertCellAttention does.
		for (SyncCell syncCell : datas) {
			syncCell.setUserId(LoginManager.getUserId());
		}
		try {
			dataSyncService.deleteCellAttentions(datas);
			result.setSuccess(true);
			result.setMsg("指标删除关注成功！");
		} catch (Exception e) {
			logger.error("指标删除关注失败：", e);
			result.setSuccess(false);
			result.setMsg("指标删除关注失败："+e.getMessage());
		}
		return result;
	}
	
	@ResponseBody
	@RequestMapping(value = "dataSync.ajax", params = { "f=*.DS0101" })
	public DataSyncResult dataSync(
			@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("calcValue") String calcValue,
			@RequestParam("manualFlag") boolean manualFlag
			) {
		// The client-supplied calcValue and manualFlag are passed unchanged to the service, which
		// builds the DataSyncResult.
		return dataSyncService.syncData(ssId,reportId,rowId,colId,dataDate,bankId,calcValue,manualFlag);
	}
	
}
