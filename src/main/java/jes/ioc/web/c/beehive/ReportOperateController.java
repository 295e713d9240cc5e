/*
 * Spring MVC controller behind the report-filling screen. It renders a report as editable HTML,
 * saves cell data that was edited or imported from Excel, and runs the calculation, summary,
 * initialization, recovery and verification operations for a single report. It also serves the
 * batch-operation pages and starts batch runs on a background thread. Most write handlers follow
 * one path: build ReportData from the request body, save and reset status only when
 * reportService.isNeedSave approves for an operation tag, then return view data plus cellStyles
 * from getModifyCellStyles. Engine-based handlers create a CalcContext first and afterwards read
 * its errorMsg list, and failures come back to the client under an "exception" key instead of
 * being thrown.
 */
package jes.ioc.web.c.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.Operate;
import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.ReportStatusKey;
import jes.beehive.entity.TaskTemplate;
import jes.beehive.entity.design.Formula;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.cell.CellView;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.tools.EditCellHandler;
import jes.beehive.tools.HiddenCellHandler;
import jes.beehive.tools.HtmlUtils;
import jes.ioc.dao.beehive.ReportStatusMapper;
import jes.ioc.s.beehive.CellLockService;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.InternationalMsg;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.InternationalService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each handler is picked by its URL together with the f parameter expression in its mapping. The
 * controller holds only injected services and constants, so no request state is kept between
 * calls.
 */
@Controller
public class ReportOperateController {

	/**
	 * Shared logger for the catch blocks; each handler logs the exception and also puts a readable
	 * message into its response.
	 */
	private static final Logger logger = Logger.getLogger(ReportOperateController.class);
	
	@Autowired
	private ReportService reportService;
	
	@Autowired
	private ReportOperateService reportOperateService;
	
	/**
	 * Used directly to read a report's status row in getReportFill and verify, and to mark reports
	 * uninitialized when a batch run includes the clear step.
	 */
	@Autowired
	private ReportStatusMapper reportStatusMapper;
	
	@Autowired
	private TaskManagerService taskManagerService;
	
	@Autowired
	private InternationalService internationalService;
	
	@Autowired
	private CellLockService cellLockService;
	
	
	@Autowired
	private ReportStatusService reportStatusService;

	/**
	 * Prefix for message lookups: each call appends a short key to it and also passes a fallback
	 * text, so messages still appear when the key has no entry.
	 */
	private static final String messageClassKey="beehive.src.jes.ioc.web.c.beehive.ReportOperateController.";
	
	
	/**
	 * 　修改状态显示操作列表
	 * 
	 * @param model
	 * @param ssId
	 * @param reportId
	 * @param bankId
	 * @param dataDate
	 * @param editable
	 * @return
	 */
	@RequestMapping(value="reportFill.ajax",params="f=*.R0103")
	public String getReportFill(ModelMap model, @RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam(value="editable",required=false,defaultValue="N") String editable){
		// Loads the report (definition and caliber) and its data for this bank and date; both feed
		// the HTML builders below.
		Report report = reportService.getReport(reportId, dataDate);
		ReportData reportData = reportService.getReportDataByContext(reportId, dataDate, bankId);
		ReportDefine reportDefine=report.getReportDefine();
		
		String html;
		
		// Header and footer values are passed to every HTML build, in both the big-report and the
		// normal branch.
		Map<String, String> hfv=reportService.getHeadAndFootVal(ssId, reportId, dataDate, bankId);
		//部门流程下不能开放编辑当前不是本部门填报的表
		String deptWorkFlowFlag = JesConfig.getConfigValue(ssId + ".DEPT_WORKFLOW_FLAG" , "N");
		// With department workflow on, editing is withdrawn when the status row names a filling
		// department other than the user's, e.g. status2 "D01" with user department "D02" gives
		// editable "N". A blank status2 leaves editable as requested.
		if(StringUtil.isY(deptWorkFlowFlag)){
			ReportStatusKey reportStatusKey = new ReportStatusKey(ssId , reportId , bankId , dataDate);
			ReportStatus reportStatusEntity = reportStatusMapper.selectByPrimaryKey(reportStatusKey);
			
			if(StringUtil.isNotBlank(reportStatusEntity.getStatus2())){
				if(!reportStatusEntity.getStatus2().equals(LoginManager.getLogin().getUser().getDepartId())){
					editable = "N";
				}
			}
		}
		
		// Large reports use HiddenCellHandler and skip the institution check, cell views, edit
		// locks, zero status, formulas and cellStyles; only a bigReport hidden flag is emitted for
		// the page.
		if(report.isBigReport()){html = HtmlUtils.buildEditHtml(reportData, 
				reportDefine.getCaliber().getHtmlString(),hfv, 
				new HiddenCellHandler(editable, 
						LoginManager.getLogin().getUser().getDepartId(),report));
			model.put("before_content", "<input type=\"hidden\" name=\"bigReport\" value=true />");
		}else{
			// Authority is checked only when editing was requested, so a read-only request never
			// calls instAuthority; a failed check downgrades to read-only rather than raising an
			// error.
			if("Y".equals(editable) && !reportOperateService.instAuthority(ssId, LoginManager.getUserId(), bankId)){
				editable = "N";
			}
			
			//获取该报表所有的单元格显隐设置视图信息
			Map<CellKey, CellView> cellViewMap = reportOperateService.getReportCellViewMap(reportId, dataDate, bankId);
			
			Map<CellKey, String> cellEditMap = cellLockService.getCellEditMap(reportId, dataDate, bankId);
			
			// Zero-value status is looked up only when the subsystem config is "Y"; otherwise the
			// handler gets the NA constant name.
			String configZeroStatus = JesConfig.getConfigValue(ssId + ".STATUS_FOR_ZERO_VALUE", "N");
			String reportZeroStatus = Constant.REPORT_ZERO_STATUS.NA.name();
			if("Y".equals(configZeroStatus)){
				reportZeroStatus = reportStatusService.getReportZeroStatus(configZeroStatus, ssId, reportId,bankId, dataDate);
			}

			// EditCellHandler combines cell visibility views, per-cell edit locks, the editable
			// flag, the user's department and the zero status to decide how each cell is rendered.
			html = HtmlUtils.buildEditHtml(reportData, 
					reportDefine.getCaliber().getHtmlString(),hfv, 
					new EditCellHandler(cellViewMap,editable, 
							LoginManager.getLogin().getUser().getDepartId(),
							report,cellEditMap,reportZeroStatus));
			// Collects hidden inputs that go in front of the report content; it stays empty when
			// the page is not editable, so only the cellStyles input is emitted then.
			StringBuilder sb = new StringBuilder();
			// Calculation formulas grouped by row are sent only to editable pages. Descriptions
			// are cleared, and formulas whose content contains "sqlv(" lose their content, so the
			// browser receives no content for those formulas.
			if("Y".equals(editable)){
				Map<String, List<Formula>> formulas = reportDefine.getFormulaAsRow(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC);
				for(List<Formula> l:formulas.values()){
					for (Formula formula:l){
						formula.setContentDesc(null);
						if(0<=formula.getContent().indexOf("sqlv(")){
							formula.setContent(null);
						}
					}
				}
				// The JSON is placed inside a single-quoted attribute value; the page reads
				// formulas and cellStyles back from these hidden inputs.
				sb.append("<input type=\"hidden\" name=\"formulas\" value='"+StringUtil.jsonFromObject(formulas)+"' />");
			}
			model.put("before_content", sb.append("<input type=\"hidden\" name=\"cellStyles\" value='"
					+StringUtil.jsonFromObject(getModifyCellStyles(reportData))
					+"' />").toString());
			
		}
			

		// The "nojsp" view writes the content and before_content model entries.
		model.put("content",html);
		return "nojsp";
	}








	/**
	 * 保存填报数据.
	 * 
	 * @param model
	 * @param ssId
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="saveReportData.ajax",params="f=*.R0103")
	public Map<String, String> saveReportData(ModelMap model, 
			@RequestParam("ssId") String ssId, 
			@RequestParam("reportId") String reportId, 
			@RequestParam("dataDate") String dataDate, 
			@RequestParam("bankId") String bankId, 
			@RequestBody Map<String, String> conditionMap){
		// Flow: refuse unless the stored INPUT_STATUS is "INPUT", build data from the posted map,
		// save and reset status only when something changed, then return view data, cellStyles and
		// a success message.
		Map<String, String> result=new HashMap<String, String>();
		try{			
			//非填报状态报表不能再修改
			String statusSql="select INPUT_STATUS from beehive_report_status where SS_ID=? AND  REPORT_ID=? and DATA_DATE=? and BANK_ID=?";
			// JdbcTemplate.queryForObject throws when no status row matches, so a missing row
			// lands in the catch block and the client gets the save-failure message plus the
			// exception text.
			String status=JdbcSupportDAO.getJdbcTemplate().queryForObject(statusSql, String.class,new Object[] {ssId,reportId,dataDate,bankId});
			if(!"INPUT".equals(status)){
				result.put("exception", MessagesSupport.getMessage(messageClassKey+"butbztbnxg", null, "不为填报状态报表不能再修改！", null));
				return result;
			}
			
			ReportData reportData = reportService.buildReportData(ssId,reportId,dataDate,bankId,conditionMap);
			// Unchanged data is not saved, yet the response still carries view data, styles and
			// the success message.
			if(reportService.isNeedSave(ssId,reportData,"modify")){
				reportService.saveReportData(reportData);
				reportService.resetReportStatus(reportId, dataDate, bankId,ssId);
			}
			
			result.put("reportDatas", StringUtil.jsonFromObject(reportService.reportDataToViewData(reportData)));
			result.put("cellStyles", StringUtil.jsonFromObject(getModifyCellStyles(reportData)));
			result.put("saveMsg", MessagesSupport.getMessage(messageClassKey+"bccgkyjxjy", null, "保存成功，可以进行校验", null));
			return result;
			
		}catch (Exception e) {
			// The same message key is used for the log line and the client text; the client text
			// has e.getMessage() appended.
			logger.error(MessagesSupport.getMessage(messageClassKey+"sjbcsb", null, "数据保存失败:", null), e);
			result.put("exception", MessagesSupport.getMessage(messageClassKey+"sjbcsb", null, "数据保存失败:", null)+e.getMessage());
			return result;

		}
	}
	
	/**
	 * 保存excel导入的填报数据.
	 * 
	 * @param model
	 * @param ssId
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="saveExcelReportData.ajax",params="f=*.R0103")
	public Map<String, String> saveExcelReportData(ModelMap model, 
			@RequestParam("ssId") String ssId, 
			@RequestParam("reportId") String reportId, 
			@RequestParam("dataDate") String dataDate, 
			@RequestParam("bankId") String bankId, 
			@RequestBody Map<String, String> conditionMap){
		Map<String, String> result=new HashMap<String, String>();
		
		try{
			// Unlike saveReportData there is no INPUT status check here, and an unchanged import
			// returns only a "no change" exception message with no data or styles.
			ReportData reportData = reportService.buildReportData(ssId,reportId,dataDate,bankId,conditionMap);
			if(reportService.isNeedSave(ssId,reportData,"excelImport")){
				reportService.saveReportData(reportData);
				reportService.resetReportStatus(reportId, dataDate, bankId,ssId);
				
				result.put("reportDatas", StringUtil.jsonFromObject(reportService.reportDataToViewData(reportData)));
				result.put("cellStyles", StringUtil.jsonFromObject(getModifyCellStyles(reportData)));
			}else{
				result.put("exception", MessagesSupport.getMessage(messageClassKey+"jswbhwxbc", null, "数据无变化，无需保存!", null));
			}
			
			
			return result;
			
		}catch (Exception e) {
			logger.error(MessagesSupport.getMessage(messageClassKey+"sjbcsb", null, "数据保存失败:", null), e);
			result.put("exception", MessagesSupport.getMessage(messageClassKey+"sjbcsb", null, "数据保存失败:", null)+e.getMessage());
			return result;

		}
	}

	
	@ResponseBody
	@RequestMapping(value="calc.ajax",params="f=*.R0103")
	public Map<String, String> calcReportData(ModelMap model, 
			@RequestParam("ssId") String ssId, 
			@RequestParam("operId") String operId, 
			@RequestParam("reportId") String reportId, 
			@RequestParam("bankId") String bankId, 
			@RequestParam("dataDate") String dataDate, 
			@RequestBody Map<String, String> conditionMap){
		Map<String, String> result=new HashMap<String, String>();
		
		// The posted cells are built into ReportData and bound to a fresh CalcContext before calc
		// runs. The context's error list is read after the calculation.
		ReportData reportData = reportService.buildReportData(ssId,reportId,dataDate,bankId,conditionMap);
		CalcContext context=Engine.getContextInstance(new TaskContext(), reportData);
		try{	
			// The calculation result replaces the posted data; that result is what gets saved,
			// converted to view data and styled.
			reportData = reportOperateService.calc(operId, reportService.getReport(reportId, dataDate), dataDate, bankId, false);
			if(reportService.isNeedSave(ssId,reportData,"calc")){
				reportService.saveReportData(reportData);
				reportService.resetReportStatus(reportId, dataDate, bankId,ssId);
			}
			result.put("reportDatas", StringUtil.jsonFromObject(reportService.reportDataToViewData(reportData)));
			result.put("cellStyles", StringUtil.jsonFromObject(getModifyCellStyles(reportData)));
			
			// Formula errors collected in the context during calc. When any exist, the result map
			// is cleared, so the client receives only the exception text and the JSON error list,
			// not the recalculated data.
			List<String> errors=(List<String>)context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
			if(CollectionUtils.isEmpty(errors)){
				return result;
			}
			result.clear();
			
			result.put("exception", MessagesSupport.getMessage(messageClassKey+"jsgscw", null, "计算公式错误", null));
			result.put("errors", StringUtil.jsonFromObject(errors));
			return result;
			
		}catch (Exception e) {
			// A fresh map guarantees that no partial data already put into result leaks into the
			// error response.
			result=new HashMap<String, String>();
			logger.error("", e);
			result.put("exception", MessagesSupport.getMessage(messageClassKey+"jsgscw", null, "计算公式错误", null)+":"+e.getMessage());
			return result;

		}
	}
	
	
	@ResponseBody
	@RequestMapping(value="initData.ajax",params="f=*.R0103")
	public ResultMsg initReportData(ModelMap model, 
			@RequestParam("operId") String operId, 
			@RequestParam("taskTemplateId") String taskTemplateId, 
			@RequestParam("reportId") String reportId, 
			@RequestParam("bankId") String bankId, 
			@RequestParam("dataDate") String dataDate, 
			@RequestParam(value="ssId",required=false) String ssId){
		ResultMsg msg=new ResultMsg();
		//判断是否重复下发
		List<String> templateIds=taskManagerService.getTaskTemplateIdByReportIdAndBankId(ssId, reportId, dataDate, bankId);
		// No template means no task has been issued, so the message reports that and success stays
		// unset.
		if(CollectionUtils.isEmpty(templateIds)){
			msg.setMessage(MessagesSupport.getMessage(messageClassKey+"sjsj", null, "数据时间【", null)+dataDate+MessagesSupport.getMessage(messageClassKey+"bbid", null, "】，报表id【", null)+reportId+MessagesSupport.getMessage(messageClassKey+"wxfrw", null, "】未下发任务。", null));
			return msg;
		}
		
		// Initialization runs only with at most one issued template, and only when no
		// taskTemplateId was sent or it equals that template. E.g. issued ["T1"] with "T1" or
		// blank runs init; with "T2", or with two issued templates, the duplicate message is
		// returned instead.
		if(templateIds.size()<=1&&(!StringUtil.isNotBlank(taskTemplateId)||templateIds.get(0).equals(taskTemplateId))){
			msg.setSuccess(true);
			// The context is created before init so the service works in a context for this
			// report, date and bank. bankId is split on commas, so one call can initialize several
			// banks.
			Engine.getContextInstance(new TaskContext(),reportId, dataDate,bankId);
			reportOperateService.init(operId, taskTemplateId, reportId, dataDate,bankId.split(","),null);
			return msg;
		}
		if(!templateIds.contains(taskTemplateId)){
			// Adds the requested template to the list so the duplicate message names every
			// template involved, e.g. "T1,T2".
			templateIds.add(taskTemplateId);
		}
		msg.setMessage(MessagesSupport.getMessage(messageClassKey+"sjsj", null, "数据时间【", null)+dataDate+MessagesSupport.getMessage(messageClassKey+"bbid", null, "】，报表id【", null)+reportId+MessagesSupport.getMessage(messageClassKey+"jgbh", null, "】，机构编号【", null)+bankId+MessagesSupport.getMessage(messageClassKey+"rwxfcf", null, "】任务下发重复。<br>涉及任务号:", null)+StringUtil.collectionToCommaDelimitedString(templateIds));
		return msg;
		
	}

	@ResponseBody
	@RequestMapping(value="recoverData.ajax",params="f=*.R0103")
	public Map<String, String> recoverReportData(ModelMap model, 
			@RequestParam("ssId") String ssId, 
			@RequestParam("reportId") String reportId, 
			@RequestParam("bankId") String bankId, 
			@RequestParam("dataDate") String dataDate){
		try {
			
			// Data is recovered first and history deleted afterwards, then the stored data is read
			// back, so the response reflects the recovered state.
			reportOperateService.recoverData(reportId, dataDate, bankId);
			reportService.deleteDataHistory(ssId,reportId, dataDate, bankId);
			
			ReportData reportData=reportService.getReportData(reportId, dataDate, bankId);
			// On success the view-data map itself is the response; on failure a map holding only
			// "exception" is returned.
			return reportService.reportDataToViewData(reportData);
			
		} catch (Exception e) {
			logger.error(MessagesSupport.getLoggerMessage(messageClassKey+"hfsjcc",null), e);
			Map<String, String> map=new HashMap<String, String>();
			map.put("exception", MessagesSupport.getMessage(messageClassKey+"hfsjcc",null, "恢复数据出错",null));
			return map;
		}
	}
	
	
	@ResponseBody
	@RequestMapping(value="total.ajax",params="f=*.R0103")
	public Map<String, String> totalReportData(ModelMap model, 
			@RequestParam("ssId") String ssId, 
			@RequestParam("taskTemplateId") String taskTemplateId, 
			@RequestParam("reportId") String reportId, 
			@RequestParam("bankId") String bankId, 
			@RequestParam("dataDate") String dataDate, 
			@RequestBody Map<String, String> conditionMap){
		Map<String, String> result=new HashMap<String, String>();
		
		try{			
			// The posted cells are bound to a CalcContext before total runs, so errors raised
			// during the summary are collected there. The summary type comes from the task
			// template.
			ReportData reportData = reportService.buildReportData(ssId,reportId,dataDate,bankId,conditionMap);		
			CalcContext context=Engine.getContextInstance(new TaskContext(), reportData);
			//获取任务汇总类型id
			TaskTemplate taskTemplate=reportOperateService.getTaskTemplate(ssId, taskTemplateId);
			reportData = reportOperateService.total(reportId, dataDate, bankId, taskTemplate.getSummaryTypeId(), false);
			
			if(reportService.isNeedSave(ssId,reportData,"total")){
				reportService.saveReportData(reportData);
				reportService.resetReportStatus(reportId, dataDate, bankId,ssId);
			}
			
			// Errors are checked after any save, so changed summary data is stored even when
			// errors are then reported. Errors are joined as "【a】，【b】" for the list ["a","b"].
			List<String> errors=(List<String>)context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
			if(!CollectionUtils.isEmpty(errors)){
				result.put("exception", "【"+StringUtil.collectionToDelimitedString(errors, "】，【")+"】");
				return result;
			}
			result.put("reportDatas", StringUtil.jsonFromObject(reportService.reportDataToViewData(reportData)));
			result.put("cellStyles", StringUtil.jsonFromObject(getModifyCellStyles(reportData)));
			return result;
			
		}catch (Exception e) {
			logger.error(MessagesSupport.getLoggerMessage(messageClassKey+"hzcc",null),e);
			// A new map is returned in the catch block, so nothing put into result before the
			// failure reaches the client.
			Map<String, String> total=new HashMap<String, String>();
			total.put("exception",MessagesSupport.getMessage(messageClassKey+"hzcc",null, "汇总出错",null));
			return total;
		}
	}
	
	/**
	 * 校验数据,必须拿出此次修改的数据,
	 * @param model
	 * @param operId
	 * @param ssId
	 * @param taskTemplateId
	 * @param reportId
	 * @param bankId
	 * @param dataDate
	 * @param conditionMap
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="verify.ajax",params="f=*.R0103")
	public Object verifyReportData(ModelMap model,
			@RequestParam("operId") String operId,   
			@RequestParam("ssId") String ssId, 
			@RequestParam("taskTemplateId") String taskTemplateId, 
			@RequestParam("reportId") String reportId, 
			@RequestParam("bankId") String bankId, 
			@RequestParam("dataDate") String dataDate, 
			@RequestBody Map<String, String> conditionMap){
		
		// Posted changes are saved when isNeedSave approves, but status is not reset here as the
		// save handlers do. Verification then runs with updataFlag true, and its entries are
		// merged over cellStyles.
		Map<String, Object> result=new HashMap<String, Object>();
		ReportData reportData = reportService.buildReportData(ssId,reportId,dataDate,bankId,conditionMap);		
		
		if(reportService.isNeedSave(ssId,reportData,"modify")){
			reportService.saveReportData(reportData);
		}
		result.put("cellStyles", StringUtil.jsonFromObject(getModifyCellStyles(reportData)));
		result.putAll(verify(ssId, taskTemplateId, reportId, bankId, dataDate,operId, reportData,true));
		
		return result;
	}
	
	
	/**
	 * 进入批操作页面
	 * 
	 * @param modelMap
	 * @param ssId
	 * @return
	 */
		
	@RequestMapping(value="batchAperation.do",params="f=*.R0110")
	public String gotoBatchAperation(ModelMap modelMap,@RequestParam("ssId") String ssId){
		
		// Template model for the batch page; ssId, the translated operation list and the
		// clearHidden flag are merged into the scripts.
		Map<String, Object> m=new HashMap<String, Object>();
		m.put("ssId", ssId);
		List<Operate> operateList=reportOperateService.getOperateList();		
		//求出登陆人的国别
		String language=LoginManager.getLogin().getLocaleLanguage();
		Map<String,InternationalMsg> internationalMap=internationalService.getInternationalMap(ssId, "BUTTON");
		
		List<Operate> newOperateList=new ArrayList<Operate>();
		// Operation names are replaced by the English text only when a message exists under operId
		// plus "_button" and the locale language contains "en"; otherwise the stored name stays.
		for(Operate oo:operateList){
			InternationalMsg internationalMsg=internationalMap.get(oo.getOperId()+"_button");
			if(internationalMsg!=null&&StringUtil.isNotBlank(language)){
				//判断是中文还是英文
				if(language.indexOf("en")>-1)//表示是英文
					oo.setOperName(internationalMsg.getMessageEnContent());
			}			
			newOperateList.add(oo);
		}
		
		m.put("operateList",newOperateList);
		
		// false here and true in gotoBatchAperations; the same batchAperation.js template is
		// rendered by both pages, with different operation lists.
		m.put("clearHidden",false);
		
		// The log-window script is rendered first and stored in the model so that the page
		// template can embed it.
		m.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js",m));
		modelMap.put("content",TextTemplateUtil.mergingByClassPath("vm/beehive/batchAperation.js",m));
		return "nojspDownload";
	}
	
	/**
	 * 进入批操作页面1,任务下发,任务初始化,清空任务状态
	 * 
	 * @param modelMap
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value="simpleBatchAperation.do",params="f=*.R0110")
	public String gotoBatchAperations(ModelMap modelMap,@RequestParam("ssId") String ssId){
		
		Map<String, Object> m1=new HashMap<String, Object>();
		m1.put("ssId", ssId);
		// Uses getOperateLists, a different list from the full batch page, with the same
		// translation and rendering steps.
		List<Operate> operateList=reportOperateService.getOperateLists();		
		//求出登陆人的国别
		String language=LoginManager.getLogin().getLocaleLanguage();
		Map<String,InternationalMsg> internationalMap=internationalService.getInternationalMap(ssId, "BUTTON");
		
		List<Operate> newOperateList=new ArrayList<Operate>();
		for(Operate oo:operateList){
			InternationalMsg internationalMsg=internationalMap.get(oo.getOperId()+"_button");
			if(internationalMsg!=null&&StringUtil.isNotBlank(language)){
				//判断是中文还是英文
				if(language.indexOf("en")>-1)//表示是英文
					oo.setOperName(internationalMsg.getMessageEnContent());
			}
			
			newOperateList.add(oo);
		}
		m1.put("operateList", newOperateList);
		m1.put("clearHidden",true);
		m1.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js",m1));
		modelMap.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/batchAperation.js", m1));
		return "nojspDownload";
	}
	
	/**
	 * 执行批操作
	 * @param ssId
	 * @param taskTemplateId
	 * @param bankArr
	 * @param reportArr
	 * @param dataDate
	 * @param operIdArr
	 * @return
	 */
	@RequestMapping(value="batchOperation.ajax",params="f=*.R0102.batchOperation")
	@ResponseBody
	public String  batchOperation(
			@RequestParam("ssId") final String ssId,
			@RequestParam("taskTemplateId") final String taskTemplateId,
			@RequestParam("bankArr")final String[] bankArr,
			@RequestParam("reportArr") final String[] reportArr,
			@RequestParam("dataDate") final String dataDate,
			@RequestParam("operIdArr") String[] operIdArr){
		// A copy of the login is taken on the request thread because the worker thread runs
		// outside the request and sets it itself before calling the service.
		final Login login = LoginManager.getLogin().getNewInstanceBeforeNewThread();

		// Bank, report and operation arrays are copied into lists: the first two are joined for
		// the status update, and the operation list supports removing "clear".
		List<String> initList=new ArrayList<>();
		for(int i=0;i<bankArr.length;i++){
			initList.add(bankArr[i]);
		}
		List<String> reportList=new ArrayList<>();
		for(int i=0;i<reportArr.length;i++){
			reportList.add(reportArr[i]);
		}
		List<String> operIdList=new ArrayList<>();
		for(int i=0;i<operIdArr.length;i++){
			operIdList.add(operIdArr[i]);
		}
		final String[] operationArr;
		
		// "clear" is a pseudo-operation. It is removed from the list and handled here by marking
		// the chosen banks and reports uninitialized. The lists are joined with "','", e.g.
		// ["B1","B2"] gives B1','B2. When clear was the only operation, the method returns at once
		// and no thread starts.
		final boolean isInit = operIdList.contains("clear");

		if(isInit){
			operIdList.remove("clear");
			operationArr = operIdList.toArray(new String[operIdList.size()]);
			//其余操作执行前,更新业务表状态为未初始化
			reportStatusMapper.updateReportStatusToUninit(ssId,dataDate,
					StringUtils.join(initList,"','"),StringUtils.join(reportList,"','"));
			if (operIdList.size() == 0)return MessagesSupport.getMessage(messageClassKey+"qkztwc", null, "清空状态完成", null);
		}else{
			// Without clear, the request array is used unchanged and isInit stays false for the
			// service.
			operationArr = operIdArr;
		}

		// Final copy so the anonymous Runnable can capture the chosen array.
		final String[] operationFinal = operationArr;
		//异步执行批操作
		new Thread(new Runnable(){		    
			public void run() {
				try {
					LoginManager.setLogin(login);
					reportOperateService.batchOperation(ssId, taskTemplateId, reportArr, bankArr, dataDate, operationFinal,isInit);
				} catch (Exception e) {
					logger.error(MessagesSupport.getLoggerMessage(messageClassKey+"zxccsb", null),e);
				}
			}

		}).start();
				
		return MessagesSupport.getMessage(messageClassKey+"ykszxpcz", null, "已开始执行批操作", null);
	}
	
	
	/**
	 * 查看校验页面
	 * @param model
	 * @param operId
	 * @param ssId
	 * @param taskTemplateId
	 * @param reportId
	 * @param bankId
	 * @param dataDate
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="lookVerify.ajax",params="f=*.R0103")
	public Object lookVerify(ModelMap model,
			@RequestParam("operId") String operId,   
			@RequestParam("ssId") String ssId, 
			@RequestParam("taskTemplateId") String taskTemplateId, 
			@RequestParam("reportId") String reportId, 
			@RequestParam("bankId") String bankId, 
			@RequestParam("dataDate") String dataDate){
		// Verifies the stored data rather than posted cells, with updataFlag false, so the service
		// verifies through the Report object.
		ReportData reportData=reportService.getReportData(reportId, dataDate, bankId);
		return verify(ssId, taskTemplateId, reportId, bankId, dataDate,operId, reportData,false);
	}
	
	/**
	 * 校验执行方法
	 * @param ssId
	 * @param taskTemplateId
	 * @param reportId
	 * @param bankId
	 * @param dataDate
	 * @param operId
	 * @param reportData
	 * @param updataFlag 	true时按报表id校验,否则按报表对象校验
	 * @return
	 */
	private Map<String, Object> verify(String ssId,
			String taskTemplateId,
			String reportId, String bankId, String dataDate,String operId,
			ReportData reportData,boolean updataFlag) {
		// The report is loaded for the total-verify flag, the warning verification and the ssId
		// used in the status lookup at the end.
		Report report = reportService.getReport(reportId, dataDate);
		//校验数据
		Map<String, Object> verify=new HashMap<String, Object>();
		// Recording is switched on in the context before verification so that results and error
		// messages are collected. If errorMsg has any entries, only the joined exception text is
		// returned.
		CalcContext context=Engine.getContextInstance( new TaskContext(),reportData);
		context.setRecord(true);
		Map<String, CalcResult> verifyResultL=null;
		// true verifies by report id, used after posted data has been saved; false passes the
		// Report object with the flag.
		if(updataFlag){
			verifyResultL = reportOperateService.verify(operId, reportId, dataDate, bankId);
		}else{
			verifyResultL = reportOperateService.verify(operId,report, dataDate, bankId,updataFlag);
		}
		List<String> errors=(List<String>)context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
		if(!CollectionUtils.isEmpty(errors)){
			verify.put("exception", "【"+StringUtil.collectionToDelimitedString(errors, "】，【")+"】");
			return verify;
		}
		//单个校验增加总分校验和预警指标判断
		if(operId.endsWith(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY)){
			verify.put("verifyMsg",(0==verifyResultL.size())?MessagesSupport.getMessage(messageClassKey+"jytg",null, "校验通过",null)+"！":MessagesSupport.getMessage(messageClassKey+"jybtg",null, "校验不通过",null)+"！");
			if("Y".equals(report.getNeedTotalVerify())&&reportService.isVisibleTotal(ssId, bankId)){
				//获取任务汇总类型id
				TaskTemplate taskTemplate=reportOperateService.getTaskTemplate(ssId, taskTemplateId);
					Map<String, CalcResult> vrm=null;
					try {
						// A failing total verification does not stop the rest: the exception text
						// becomes totalVerifyMsg and the warning step still runs.
						vrm=reportOperateService.totalVerifyResult(reportId, dataDate, bankId, taskTemplate.getSummaryTypeId());
					mergeCalcResult(verifyResultL,vrm);
					verify.put("totalVerifyMsg",(0==vrm.size())?MessagesSupport.getMessage(messageClassKey+"zfjytg",null, "总分校验通过",null)+"！":MessagesSupport.getMessage(messageClassKey+"zfjybtg",null, "总分校验不通过",null)+"！");
					} catch (Exception e) {
						logger.error("", e);
						verify.put("totalVerifyMsg", e.getMessage());
					}
			}
			//校验完成进行预警验证
			Map<String, CalcResult> wvrm = reportOperateService.verify(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_WARNING,report, dataDate, bankId,updataFlag);
			mergeCalcResult(verifyResultL,wvrm);
			
			// warningMsg depends on the warning results alone; resultFlag below uses the merged
			// map. E.g. 0 verify results and 2 warnings give a passing verifyMsg, a warning
			// message and resultFlag false.
			verify.put("warningMsg",(0==wvrm.size())?MessagesSupport.getMessage(messageClassKey+"yjtg",null, "预警通过",null)+"！":MessagesSupport.getMessage(messageClassKey+"czyjzb",null, "存在预警指标",null)+"！");
		}else if(operId.endsWith(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_WARNING)){
			verify.put("warningMsg",(0==verifyResultL.size())?MessagesSupport.getMessage(messageClassKey+"yjtg",null, "预警通过",null)+"！":MessagesSupport.getMessage(messageClassKey+"czyjzb",null, "存在预警指标",null)+"！");
		}
		// The status row is keyed by the report's own ssId, not the request parameter, and is
		// returned so the page can refresh its status.
		ReportStatusKey reportStatusKey=new ReportStatusKey(report.getSsId(), reportId, bankId, dataDate);
		ReportStatus reportStatus=reportStatusMapper.selectByPrimaryKey(reportStatusKey);
		verify.put("reportStatus", reportStatus);
		verify.put("resultL", verifyResultL);
		verify.put("resultFlag", 0==verifyResultL.size());
		return verify;
	}
	/**
	 * Folds vrm into verifyResultL in place. For a key present in both, vrm's children are
	 * appended to the existing CalcResult; otherwise vrm's CalcResult object is put as is. Keys in
	 * verifyResultL that are missing from vrm stay unchanged.
	 */
	private void mergeCalcResult(Map<String, CalcResult> verifyResultL,
			Map<String, CalcResult> vrm) {
		Iterator<Map.Entry<String, CalcResult>> it=vrm.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, CalcResult> entry=it.next();
			String key=entry.getKey();
			CalcResult value=entry.getValue();
			if(verifyResultL.containsKey(key)){
				CalcResult cr=verifyResultL.get(key);
				cr.addChilds(value.getChilds());
			}else{
				verifyResultL.put(key, value);
			}
		}
	}
	
	/**
	 * 按功能id加载单元格视图按钮脚本
	 * @param ssId
	 * @param funcId
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="getCellViewBtnFuncById.do",params="f=*.AM0001")
	public String getCellViewBtnFuncById(@RequestParam("ssId") String ssId,@RequestParam("funcId") String funcId){
		// funcId selects the template file directly, vm/beehive/cellview/ plus funcId plus ".js",
		// merged with only ssId in its model.
		return TextTemplateUtil.mergingByClassPath("vm/beehive/cellview/"+funcId+".js", new EasyMap().putValue("ssId", ssId));
	}
	
	/**
	 * 获取需要改颜色的单元格
	 * @param reportData
	 * @return
	 */
	private Map<String, String> getModifyCellStyles(ReportData reportData){
		// Compares the current data with the report's initial data. Each modified cell becomes a
		// "row#col" key mapped to the same string, e.g. row R5, col C3 gives "R5#C3" → "R5#C3";
		// with no modified cells the map is empty.
		ReportData initReportData=reportService.getReportInitData(reportData.getReportId(), reportData.getDataDate(), reportData.getBankId());
		List<CellValue> initCell=reportData.getModifiedDatas(initReportData);
		Map<String, String> cellStyles=new HashMap<String, String>();
		for(CellValue cv:initCell){
			cellStyles.put(cv.getCell().getRowId()+"#"+cv.getCell().getColId(), cv.getCell().getRowId()+"#"+cv.getCell().getColId());
		}
		return cellStyles;
	}
	
}
