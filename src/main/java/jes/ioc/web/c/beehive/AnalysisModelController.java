/*
 * Serves the analysis-model screens of a Spring MVC application, and every mapping also carries a
 * condition on the f request parameter. The .do handlers merge classpath text templates into
 * script text, either returned directly or placed in the model as content. The .ajax handlers pass
 * tree, query, save and delete work to AnalysisModelService. The define handlers build one shared
 * params map step by step, and each nested template is merged from whatever that map already
 * holds. For that reason the order of the put calls decides what each template can see. The export
 * handlers write a workbook built by the service to the response stream.
 */
package jes.ioc.web.c.beehive;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import jes.beehive.entity.AnalysisModel;
import jes.ioc.s.beehive.AnalysisModelService;
import jes.ioc.s.beehive.SubSystemService2;
import jes.pub.entity.SummaryType;
import jes.pub.model.ButtonModel;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.subsystem.dao.SummaryTypeMapper;
import jes.subsystem.s.ButtonService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.frequence.Frequence;
import jes.beehive.tools.FrequenceModel;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.SafeUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AnalysisModelController {
	private static final Logger logger = Logger.getLogger(AnalysisModelController.class);

	@Autowired
	private AnalysisModelService analysisModelService;
	
	@Autowired
	private SummaryTypeMapper summaryTypeMapper;
	
	@Autowired
	private SubSystemService2 subSystemService2;
	
	@Autowired
	private ButtonService buttonService;
	
	@RequestMapping(value = "analysisModel.do", params = { "f=*.AM0001" })
	public String analysisModel(ModelMap model, @RequestParam("ssId") String ssId) {
		Map<String,String> map = new HashMap<String,String>();
		ButtonModel jqButtonModel = buttonService.getButtonByKey("BEEHIVE", "analysisModel.jqButton");
		ButtonModel zbButtonModel = buttonService.getButtonByKey("BEEHIVE", "analysisModel.zbButton");
		ButtonModel sjxlButtonModel = buttonService.getButtonByKey("BEEHIVE", "analysisModel.sjxlButton");
		ButtonModel gjButtonModel = buttonService.getButtonByKey("BEEHIVE", "analysisModel.gjButton");
		// Collects the codes of the non-hidden buttons with no separator, so jq and sjxl visible
		// gives "jqsjxl". When all four are hidden, it falls back to the comma-separated list of
		// all four codes.
		String showAnalysisModel = "";
		if (!"hidden".equals(jqButtonModel.getDealType())) {
			showAnalysisModel="jq";
		}
		if (!"hidden".equals(zbButtonModel.getDealType())) {
			showAnalysisModel+="zb";
		}
		if (!"hidden".equals(sjxlButtonModel.getDealType())) {
			showAnalysisModel+="sjxl";
		}
		if (!"hidden".equals(gjButtonModel.getDealType())) {
			showAnalysisModel+="gj";
		}
		if (showAnalysisModel.length() == 0) {
			showAnalysisModel="jq,zb,sjxl,gj";
		}
		map.put("showModel", showAnalysisModel);
		map.put("ssId", ssId);
		// The merged script is stored under content, and the returned view name picks the page
		// that shows it.
		model.put("content",TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/analysisModel.js",map));
		return "nojspHighcarts";
	}
	
	@RequestMapping(value = "analysisModelDefine.do", params = { "f=*.AM0001" })
	public String reportDesign(ModelMap model, @RequestParam("ssId") String ssId,@RequestParam Map<String,String> params) {
		// Every request parameter, ssId included, goes unchanged into the template.
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/analysisModelDefine.js", params));
		return "nojspHighcarts";
	}
	
	@ResponseBody
	@RequestMapping(value = "dynamicDefine.do", params = { "f=*.AM0001" })
	public String dynamicDefine(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		// modelType is set first so that every nested template merged below, and the outer one,
		// can read it.
		params.put("modelType", "jq");
		
		// indexTree and freqs must be in params before defineGrid is merged, because defineGrid
		// reads the same map.
		this.putIndexTree(params);
		
		this.setFreqs(params, ssId);
		
		params.put("relationList", StringUtil.jsonFromObject(this.getSummaryTypeList(ssId)));
		
		// defineGrid is merged last among the nested templates, so it sees every key added above
		// it.
		params.put("defineGrid", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/defineGrid.js",params));
		
		return TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/dynamicDefine.js", params);
	}
	
	@ResponseBody
	@RequestMapping(value = "timeSeriesDefine.do", params = { "f=*.AM0001" })
	public String timeSeriesDefine(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		// The time-series define page adds no freqs and no dateTree, unlike the proportion and
		// advanced pages.
		params.put("modelType", "sjxl");
		
		params.put("relationList", StringUtil.jsonFromObject(this.getSummaryTypeList(ssId)));
		
		// bankTree is merged before putIndexTree runs, so its template cannot see sysList or
		// indexTree.
		params.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/bankTree.js",params));
		
		this.putIndexTree(params);
		
		params.put("defineGrid", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/defineGrid.js",params));
		
		return TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/timeSeriesDefine.js", params);
	}
	
	@ResponseBody
	@RequestMapping(value = "proportionDefine.do", params = { "f=*.AM0001" })
	public String proportionDefine(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		params.put("modelType", "zb");
		
		params.put("relationList", StringUtil.jsonFromObject(this.getSummaryTypeList(ssId)));
		
		params.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/bankTree.js",params));
		
		this.putIndexTree(params);
		
		this.setFreqs(params, ssId);
		
		// dateTree is merged after setFreqs, so freqs is already available to its template.
		params.put("dateTree", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/dateTree.js",params));
		
		params.put("defineGrid", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/defineGrid.js",params));
		
		return TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/proportionDefine.js", params);
	}
	
	@ResponseBody
	@RequestMapping(value = "advancedDefine.do", params = { "f=*.AM0001" })
	public String advancedDefine(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		params.put("modelType", "gj");
		
		params.put("relationList", StringUtil.jsonFromObject(this.getSummaryTypeList(ssId)));
		
		params.put("bankTree", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/bankTree.js",params));
		
		this.putIndexTree(params);
		
		this.setFreqs(params, ssId);
		
		params.put("dateTree", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/dateTree.js",params));
		
		params.put("defineGrid", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/defineGrid.js",params));
		
		return TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/advancedDefine.js", params);
	}
	
	private void putIndexTree(Map<String,String> params) {
		// sysList has to be in params before indexTree is merged, because the template reads it
		// from this same map.
		params.put("sysList", subSystemService2.getSsIdList());
		params.put("indexTree", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/indexTree.js",params));
	}
	
	private void setFreqs(Map<String,String> params,String ssId) {
		// Frequencies for the subsystem are stored as a JSON string so that templates can embed
		// them as text.
		params.put("freqs", StringUtil.jsonFromObject(FrequenceModel.getFreqs(ssId)));
	}
	
	@ResponseBody
	@RequestMapping(value = "getBankTree.ajax", params = { "f=*.AM0001" })
	public TreeModel getBankTree(@RequestParam("ssId") String ssId) {
		return analysisModelService.getBankTree(ssId);
	}

	@ResponseBody
	@RequestMapping(value = "getIndexTree.ajax", params = { "f=*.AM0001" })
	public TreeModel getIndexTree(@RequestParam("ssId") String ssId,@RequestParam("node") String nodeId,@RequestParam(required=false,value="other") String other) {
		return analysisModelService.getIndexTree(ssId, nodeId, other);
	}
	
	@ResponseBody
	@RequestMapping(value = "getDateYdTree.ajax", params = { "f=*.AM0001" })
	public TreeModel getDateYdTree(@RequestParam("ssId") String ssId) {
		// Takes the date tree from the service and appends one extra node whose id and other value
		// are both "yd". Its text comes from a message key, with a fixed fallback label.
		TreeModel result = analysisModelService.getDateTree();
		
		TreeNodeModel node = new TreeNodeModel();
		node.setId("yd");
		node.setText(MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.AnalysisModelService.yd", null, "异动", null));
		node.setIconCls("yj_button");
		node.setOther("yd");
		result.addNode(node,null);
		
		return result;
	}
	
	@ResponseBody
	@RequestMapping(value = "getDateTree.ajax", params = { "f=*.AM0001" })
	public TreeModel getDateTree(@RequestParam("ssId") String ssId) {
		return analysisModelService.getDateTree();
	}
	
	@ResponseBody
	@RequestMapping(value = "getAnalysisModelTree.ajax", params = { "f=*.AM0001" })
	public TreeModel getAnalysisModelTree(@RequestParam("ssId") String ssId) {
		return analysisModelService.getAnalysisModelTree(ssId);
	}
	
	@RequestMapping(value = "saveAnalysisModel.ajax", params = { "f=*.AM0001" })
	@ResponseBody
	public EasyResult4FormSubmit save(@Valid AnalysisModel model) {
		// The result starts as successful and switches to failure with a fixed message when the
		// service throws. The client therefore gets a result object instead of an error response.
		EasyResult4FormSubmit result = new EasyResult4FormSubmit(true);
		
		try {
			analysisModelService.save(model);
		} catch (Exception e) {
			logger.error("模板保存失败",e);
			result.setSuccess(false);
			result.setMsg("模板保存失败");
		}
		
		return result;
	}
	
	@RequestMapping(value = "deleteAnalysisModel.ajax", params = { "f=*.AM0001" })
	@ResponseBody
	public EasyResult4FormSubmit delete(@RequestParam("modelId") String modelId) {
		// Follows the same pattern as save: any exception from the service turns into a failure
		// result that is logged.
		EasyResult4FormSubmit result = new EasyResult4FormSubmit(true);
		
		try {
			analysisModelService.delete(modelId);
		} catch (Exception e) {
			logger.error("模板删除失败",e);
			result.setSuccess(false);
			result.setMsg("模板删除失败");
		}
		
		return result;
	}
	
	@ResponseBody
	@RequestMapping(value = "advancedQPage.do",params = { "f=*.AM0001" })
	public String advancedQPage(ModelMap model, @RequestParam("ssId") String ssId,@RequestParam Map<String,String> params) {
		// setPageParam adds page parameters to params in place before the template is merged.
		analysisModelService.setPageParam(params);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/advancedQuery.js", params);
	}
	
	@ResponseBody
	@RequestMapping(value = "advancedQuery.ajax",params = { "f=*.AM0001" })
	public Object advancedQuery(ModelMap model, @RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		return analysisModelService.advancedQuery(params);
	}
	
	@ResponseBody
	@RequestMapping(value = "proportionQPage.do",params = { "f=*.AM0001" })
	public String proportionQPage(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		analysisModelService.setPageParam(params);
		return TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/proportionQuery.js",params);
	}
	
	@ResponseBody
	@RequestMapping(value = "proportionQuery.ajax",params = { "f=*.AM0001" })
	public Object proportionQuery(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		// proportionQuery, timeSeriesQuery and dynamicQuery all pass their params to the same
		// advancedQuery call.
		return  analysisModelService.advancedQuery(params);
	}
	
	@ResponseBody
	@RequestMapping(value = "timeSeriesQPage.do",params = { "f=*.AM0001" })
	public String timeSeriesQPage(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		analysisModelService.setPageParam(params);
		// When endDate is missing, it defaults to the data date of the monthly period before
		// today's period.
		if(!params.containsKey("endDate")){
			params.put("endDate", Frequence.getInstance(DateUtil.getToday(), FrequenceType.month).prev().getDataDate());
		}
		// Takes the first four characters of endDate as the year and builds "Y-01-01", so a value
		// starting with year Y gives "Y-01-01". endDate must have at least four characters.
		params.put("date", params.get("endDate").substring(0,4) + "-01-01");
		return TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/timeSeriesQuery.js",params);
	}
	
	@ResponseBody
	@RequestMapping(value = "timeSeriesQuery.ajax",params = { "f=*.AM0001" })
	public Object timeSeriesQuery(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		return  analysisModelService.advancedQuery(params);
	}
	
	@ResponseBody
	@RequestMapping(value = "dynamicQPage.do",params = { "f=*.AM0001" })
	public String dynamicQPage(ModelMap model,@RequestParam(value="ssId") String ssId,@RequestParam Map<String,Object> params){
		String id = (String) params.get("id");
		String cfg = (String) params.get("cfg");
		// A blank cfg means a saved model: its configuration is loaded by id. Otherwise the
		// configuration is unsaved, so title becomes text and a fresh UUID replaces the id.
		if(StringUtil.isBlank(cfg)){
			AnalysisModel analysisModel = analysisModelService.getAnalysisModel(id);
			cfg = analysisModel.getModelConfig();
		}else{
			params.put("text", params.get("title"));
			id = StringUtil.getUUID();
			params.put("id", id);
		}
		// The parsed configuration is expected to hold rows, used as store data, and cols, used as
		// column definitions.
		Map<String,Object> map = (Map<String, Object>) StringUtil.objectFormJson(cfg,HashMap.class);
		
		List<Map<String,Object>> rows = (List<Map<String, Object>>) map.get("rows");
		List<Map<String,Object>> cols = (List<Map<String, Object>>) map.get("cols");
		// fields lists every store field: id and text, then one entry for each column or expanded
		// date.
		List<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("text");
		List<Map<String,Object>> yzs = new ArrayList<Map<String,Object>>();
		List<String> columns = new ArrayList<String>();
		for(Map<String,Object> col : cols){
			// A column with ctype yd becomes an action column that carries the model id and its
			// own dataIndex as yzId. It is also collected into yzs.
			if("yd".equals(col.get("ctype"))){
				String cid = (String) col.get("dataIndex");
				fields.add(cid);
				col.put("dataIndex", cid);
				yzs.add(col);
				col.put("getClass", true);
				col.put("modelId", id);
				col.put("yzId", cid);
				col.put("xtype", "actioncolumn");
				columns.add(TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/column.js",col));
			}else if("date".equals(col.get("ctype")) && "multPeriod".equals(String.valueOf(col.get("extInfo")).split("#")[0])){
				// A multi-period date column is expanded into one column per date from getFreqs.
				// For example, three dates give three columns and three fields, each named by its
				// date.
				List<String> freqDates = analysisModelService.getFreqs("", (String) col.get("extInfo"));
				for(String freqDate : freqDates){
					Map<String,Object> tt = new HashMap<String,Object>();
					// Each expanded column is a shallow copy of col. Setting its dataIndex and
					// text therefore leaves col unchanged for the next date.
					for(Map.Entry<String,Object> entry : col.entrySet()){
						tt.put(entry.getKey(), entry.getValue());
					}
					fields.add(freqDate);
					tt.put("dataIndex", freqDate);
					tt.put("text", freqDate);
					columns.add(TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/column.js",tt));
				}
			}else{
				fields.add((String) col.get("dataIndex"));
				columns.add(TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/column.js",col));
			}
		}
		// yzs is put only when at least one yd column exists, so the template can test whether the
		// key is present.
		if(0 < yzs.size()){
			params.put("yzs", yzs);
		}
		params.put("columns", columns);
		params.put("storeData", StringUtil.jsonFromObject(rows));
		params.put("fields", StringUtil.jsonFromObject(fields));
		// date is always the previous month's data date, whatever the configuration holds.
		params.put("date", Frequence.getInstance(DateUtil.getToday(), FrequenceType.month).prev().getDataDate());
		return TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/dynamicQuery.js",params);
	}
	
	@ResponseBody
	@RequestMapping(value = "dynamicQuery.ajax",params = { "f=*.AM0001" })
	public Object dynamicQuery(ModelMap model,@RequestParam("ssId") String ssId,@RequestParam Map<String,String> params){
		return  analysisModelService.advancedQuery(params);
	}
	
	@ResponseBody
	@RequestMapping(value = "getFreqsByPeriod.ajax",params = { "f=*.AM0001" })
	public List<Map<String,String>> getFreqsByPeriod(@RequestParam("extInfo") String extInfo){
		// Each period date becomes a map with text and dataIndex both set to the date. This
		// matches the columns that dynamicQPage builds when it expands a multi-period column.
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		List<String> dates = analysisModelService.getFreqs("", extInfo);
		for(String date : dates){
			Map<String,String> map = new HashMap<String,String>();
			map.put("text", date);
			map.put("dataIndex", date);
			list.add(map);
		}
		return list;
	}
	
	@RequestMapping(value = "exportAnalysisModel.do", params = { "f=*.AM0001" })    
	public void exportAnalysisModel(HttpServletRequest request,HttpServletResponse response,@RequestParam("ssId") String ssId,@RequestParam Map<String, String> params) {
		OutputStream out = null;
		try {
			// The output stream is obtained before the export runs, so the finally block closes it
			// whether or not the export succeeds.
			out = response.getOutputStream();
			// The real filesystem path of the icon folder, with a trailing slash, is passed to the
			// service as path.
			params.put("path", request.getSession().getServletContext().getRealPath("/res/img/icon16")+"/");
			// The service returns a map that holds a title, used for the file name, and a
			// workbook.
			Map<String, Object> model = analysisModelService.export(params);
			response.setContentType("application/excel");
			// The file name is the title plus .xls, URL-encoded as UTF-8 so it fits in the header.
			String header = "attachment;filename=" + URLEncoder.encode(model.get("title") + ".xls", "utf-8");
			String disposition = "Content-Disposition";
			// The header is added through SafeUtil.executeQuietly, which is given the statement
			// text and alternating name and value pairs.
			SafeUtil.executeQuietly("response.addHeader(disposition, header);",
					new Object[]{"response", response, "disposition", disposition, "header", header});
			Workbook workbook = (Workbook) model.get("workbook");
			workbook.write(out);
		} catch (IOException e) {
			logger.error("异动分析导出excel失败：", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// A failure while closing the stream is ignored.
					;
				}
			}
		}
	}
	
	@RequestMapping(value = "exportAnalysisModelPic.do", params = { "f=*.AM0001" })
	public void exportAnalysisModelPic(HttpServletRequest request,HttpServletResponse response,@RequestParam("chartSVG") String svg,@RequestParam("ssId") String ssId,@RequestParam Map<String, String> params) {
		OutputStream out = null;
		try {
			out = response.getOutputStream();
			params.put("path", request.getSession().getServletContext().getRealPath("/res/img/icon16")+"/");
			Map<String, Object> model = analysisModelService.export(params);
			
			// This handler sets no content type. Apart from that and the log message, it follows
			// the same flow as exportAnalysisModel.
			String header = "attachment;filename=" + URLEncoder.encode(model.get("title") + ".xls", "utf-8");
			String disposition = "Content-Disposition";
			SafeUtil.executeQuietly("response.addHeader(disposition, header);",
					new Object[]{"response", response, "disposition", disposition, "header", header});
			
			Workbook workbook = (Workbook) model.get("workbook");
			workbook.write(out);
		} catch (IOException e) {
			logger.error("异动分析导出带图片excel失败：", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}
	
	private List<SummaryType> getSummaryTypeList(String ssId) {
		// Puts a synthetic entry with id inst, lastModifyDate "-1" and a localized name at index
		// 0. It therefore comes first, ahead of the summary types read for the subsystem.
		List<SummaryType> listSs = summaryTypeMapper.getSummaryTypesBySsId(ssId);
		
		SummaryType temp = new SummaryType();
		temp.setLastModifyDate("-1");
		temp.setSsId(ssId);
		temp.setSummaryTypeId("inst");
		temp.setSummaryTypeName(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.TaskManagerController.xzgx", null, "行政关系", null));
		listSs.add(0, temp);
		return listSs;
	}
}
