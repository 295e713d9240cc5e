/*
 * Spring MVC controller for a report analysis page and its ajax calls, covering period values,
 * change checks, per-index charts, variance memos and an Excel export. At startup init fills two
 * static maps keyed by the same analysis column names: one maps each name to an Analy strategy
 * object, the other maps each name to a display label. The view handler sends the page the
 * report's index list (row.col pairs), the column labels and the direct sub-banks. The page then
 * asks the ajax handlers for one column at a time, and each handler looks up the strategy, checks
 * that the report exists for the dates it needs, and computes a value for every index. The view
 * stores the sub-bank list as a login attribute that SubBanksCount reads back, so the view must be
 * loaded in a login before that column is requested. Memo handlers save, list, delete and download
 * notes through FillMemoService.
 */
package jes.ioc.web.c.beehive;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.FillMemoFlag;
import jes.beehive.entity.FillMemoFlagKey;
import jes.beehive.entity.FillMemoList;
import jes.beehive.entity.FillMemoListKey;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.ioc.s.beehive.FillMemoService;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.Inst;
import jes.pub.ext.spring.JesContextLoaderListener;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.IOUtil;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
import jes.utils.SafeUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.util.IOUtils;
import org.mvel2.MvelContext;
import org.mvel2.MvelContextManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Handlers are told apart by the condition on the f request parameter in their params attribute.
 * Every handler here uses the R0103 value except getLast12PeriodValue.ajax, which uses R0112.
 */
@Controller
public class PowerfulAnalysisController {
    /*----------------------------- Fields -----------------------------*/
    private static final Logger logger = Logger.getLogger(PowerfulAnalysisController.class);
    //--------------------------------------------------------------------------
    @Autowired private ReportService reportService;
    /**
     * Used only by the view handler, to fetch the direct sub-banks of a task when a task id and
     * summary are given.
     */
    @Autowired private TaskManagerService taskManagerService;
    /**
     * Passed to Login.getCachedBank, which gives the bank-id-to-Inst map used to turn sub-bank ids
     * into display names.
     */
    @Autowired private InstMapper instMapper;
    /**
     * Stores and reads the variance memos, both text and files, keyed by report, bank, date, row,
     * column and memo type.
     */
    @Autowired private FillMemoService fillMemoService; 
    /**
     * Writes the export rows, including image cells, to the HTTP response.
     */
    @Autowired private ExcelExportService exportService;    
    //--------------------------------------------------------------------------
    private static Map<String, String> columns;    
    /**
     * Holds the analysis key to Analy strategy map built in init; the related columns map above
     * holds the same keys mapped to labels. Both are static but are filled from an instance
     * method, and the strategies are inner classes tied to that controller instance and its
     * injected services. getAnaly reads this map; columns also decides which export columns count
     * as analysis columns and which are bank ids.
     */
    private static Map<String, Object> columInstance;
    /**
     * Joins a row id and a column id into an index id, and a row name and a column name into an
     * index name. For example, row R1 and column C2 give "R1.C2". The page uses this as the join
     * key between the index list and each ajax result map.
     */
    private final String SEPARATION = ".";
    /**
     * Prefix for every message key in this class; a short code such as "zbbm" is appended to form
     * the full key.
     */
    private static String messagesSuperKey = "jes.ioc.web.c.beehive.PowerfulAnalysisController.";
    @Autowired private MessagesSupport messagesSupport;
    
    /**
     * Runs once after dependency injection, so both maps exist before any request is served. The
     * keys here must match the keys the page sends as period or analyCols. A key with no entry
     * makes getAnaly return null, which the handlers report as notCaliber.
     */
    @PostConstruct
    void init() {
    	
    	// indexId and indexName get labels below but no strategy, so getAnaly returns null for
    	// them and the export loop skips them.
    	Map<String,Object> instances=new HashMap<String,Object>();
    	instances.put("init", new Init());
    	instances.put("current", new Current());
    	instances.put("pre", new Pre());
    	instances.put("prepre", new Prepre());
    	instances.put("yearStart", new YearStart());
    	instances.put("same", new Same());
    	instances.put("add", new Add());
    	instances.put("addRate", new AddRate());
    	instances.put("sameRate", new SameRate());
    	instances.put("moreLessIcon", new MoreLessIcon());
    	instances.put("subBanksCount", new SubBanksCount());
    	instances.put("ydPreIcon", new YdPre());
    	instances.put("ydPreRateIcon", new YdPreRate());
    	instances.put("ydYearStarIcon", new YdYearStar());
    	instances.put("ydYearStarRateIcon", new YdYearStarRate());
    	instances.put("ydInfoIcon", new YdInfo());
    	instances.put("preAdd", new PreAdd());
    	instances.put("yearStartAdd", new YearStartAdd());
    	instances.put("yearStartRate", new YearStartRate());
    	
    	// Wrapped as unmodifiable because one static map is read by every request.
    	columInstance=Collections.unmodifiableMap(instances);
    	
    	//分析列及其显示名称
    	LinkedHashMap<String,String> labels=new LinkedHashMap<String,String>();
        // The label language is chosen once at startup: English when JesConfig.isLogbyEn() is
        // true, otherwise Chinese. Labels are not re-resolved per request.
        Locale locale = Locale.CHINA;
        if (JesConfig.isLogbyEn()) {
            locale = Locale.ENGLISH;
        }
    	// Insertion order matters: the LinkedHashMap keeps it, and the view handler sends the keys
    	// in this order as the page's column order.
    	labels.put("indexId", MessagesSupport.getMessage(messagesSuperKey + "zbbm", null, "指标编码", locale)); // 指标代码
    	labels.put("indexName", MessagesSupport.getMessage(messagesSuperKey + "zbmc", null, "指标名称", locale)); // 指标中文名
        labels.put("init", MessagesSupport.getMessage(messagesSuperKey + "csz", null, "初始值", locale)); // 初始值
        labels.put("current", MessagesSupport.getMessage(messagesSuperKey + "bqz", null, "本期值", locale)); // 本期值
        labels.put("pre", MessagesSupport.getMessage(messagesSuperKey + "sqz", null, "上期", locale)); // 上期值
        labels.put("prepre", MessagesSupport.getMessage(messagesSuperKey + "ssq", null, "上上期", locale)); // 上上期值
    	labels.put("yearStart", MessagesSupport.getMessage(messagesSuperKey + "nc", null, "年初", locale)); //  年初
    	labels.put("same", MessagesSupport.getMessage(messagesSuperKey + "tq", null, "同期", locale)); // 同期
        labels.put("add", MessagesSupport.getMessage(messagesSuperKey + "bqxze", null, "本期新增额", locale)); // 本期新增额
        labels.put("preAdd", MessagesSupport.getMessage(messagesSuperKey + "sqxze", null, "上期新增额", locale)); // 上期新增额
        labels.put("yearStartAdd", MessagesSupport.getMessage(messagesSuperKey + "ncxze", null, "年初新增额", locale));//年初新增额
        labels.put("addRate", MessagesSupport.getMessage(messagesSuperKey + "hb", null, "环比", locale)); // 环比
        labels.put("sameRate", MessagesSupport.getMessage(messagesSuperKey + "tb", null, "同比", locale)); // 同比
        labels.put("yearStartRate", MessagesSupport.getMessage(messagesSuperKey + "bnc", null, "比年初", locale)); // 比年初
        labels.put("moreLessIcon", MessagesSupport.getMessage(messagesSuperKey + "zj", null, "增/减", locale)); // 增/减
        labels.put("subBanksCount", MessagesSupport.getMessage(messagesSuperKey + "zjxjhj", null, "直接下级合计", locale)); // 直接下级合计
        labels.put("ydPreIcon", MessagesSupport.getMessage(messagesSuperKey + "sqeyd", null, "上期额异动", locale)); // 上期额异动
        labels.put("ydPreRateIcon", MessagesSupport.getMessage(messagesSuperKey + "sqbyd", null, "上期比异动", locale)); // 上期比异动
        labels.put("ydYearStarIcon", MessagesSupport.getMessage(messagesSuperKey + "nceyd", null, "年初额异动", locale)); // 年初额异动
        labels.put("ydYearStarRateIcon", MessagesSupport.getMessage(messagesSuperKey + "ncbze", null, "年初比增额", locale)); // 年初比增额
        labels.put("ydInfoIcon", MessagesSupport.getMessage(messagesSuperKey + "ydsm", null, "异动说明", locale)); // 异动说明
        // After this, columns.keySet() is the full set of recognized analysis column names. The
        // export handler treats any other requested name as a bank id.
        columns=Collections.unmodifiableMap(labels); 
    }
    
    
    //查看报表
    @RequestMapping(value = "powerfulAnalysisView.do", params = "f=*.R0103")
    public String reportDesign(ModelMap model, @RequestParam("ssId") String ssId,
            @RequestParam("reportId") String reportId,
            @RequestParam("bankId") String bankId,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("freqence") String freqence,
            @RequestParam(value = "ttId", required = false) String ttId,
            @RequestParam(value = "summary", required = false) String summary   ) {
       
        // Builds everything the analysis page script needs and merges it into a JS template.
        // firstSubBanks stays a list throughout; it is empty when there is no task context.
        List<String> firstSubBanks=null;
        Map<String, Object> values = new HashMap<String, Object>();    
        values.put("ssId", ssId);
        values.put("bankId", bankId);
        values.put("reportId", reportId);
        values.put("dataDate", dataDate);
        values.put("freqence", freqence);
        // The Frequence is built from the date and the frequency type. The report is then looked
        // up by frequence.getDataDate(), not by the raw dataDate parameter.
        Frequence frequence = Frequence.getInstance(dataDate, FrequenceType.getTypeByString(freqence));
        Report report = reportService.getReport(reportId,frequence.getDataDate());
        values.put("baseUnit", report.getBaseUnit());
        // Sends the ordered key-to-label map as JSON; the page reads column headers from it.
        values.put("analysisColumns",StringUtil.jsonFromObject(columns));
        
        // The column list starts with every analysis key in label order. Sub-bank ids are appended
        // after it, so each sub-bank becomes one extra column showing that bank's current value.
        List<String> analysisFields=new LinkedList<String>();
        analysisFields.addAll(columns.keySet());
        //有任务信息时取直接下级机构
        if(ttId != null && summary != null){
        	// Runs only when both ttId and summary are present; either one missing leaves the
        	// sub-bank list empty.
        	firstSubBanks=taskManagerService.getFirstSubBanks(ssId, ttId,frequence.getDataDate() ,reportId,bankId, summary);
        	analysisFields.addAll(firstSubBanks);
        }else{
        	// An empty list keeps the JSON and the login attribute non-null. The attribute set
        	// just below is overwritten by each view request, so SubBanksCount always sums the
        	// banks from the most recent view in that login.
        	firstSubBanks=new LinkedList<String>();
        }
        /*供直接下级合计(SubBanksCount)使用*/
        LoginManager.getLogin().setAttribute("PowerfulAnalysisController_firstSubBanks", firstSubBanks);
        
        values.put("firstSubBanks",StringUtil.jsonFromObject(firstSubBanks));        
        // Maps each sub-bank id to its institution name through the cached bank map, so the page
        // can label the extra columns.
        values.put("subBankColumns",StringUtil.jsonFromObject(getSubBanks(firstSubBanks)));
        
        /*表格列头*/  
        values.put("analysisFields",StringUtil.jsonFromObject(analysisFields));  
        
        /*表格数据*/
        values.put("analysisData",StringUtil.jsonFromObject(getIndexs(reportId, bankId, frequence.getDataDate())));  
        
        // The merged script is put in the model under "content", and the "nojspHighcarts" view
        // renders it.
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/analysis/powerfulAnalysis.js",values));
        return "nojspHighcarts";          
    }
    
    /**
     * 指标
     */
    private List<Map<String, String>> getIndexs(String reportId,String bankId,String dataDate) {
        // Returns one entry per index, in column-major order, with indexId "rowId.colId" and
        // indexName "rowName.colName". For columns C1, C2 and rows R1, R2 the order is R1.C1,
        // R2.C1, R1.C2, R2.C2.
        Report report = reportService.getReport( reportId,dataDate);
        ReportDefine reportDefine = report.getReportDefine();
        
        Collection<Row> rows = reportDefine.getRowValues();
        Collection<Col> cols = reportDefine.getColValues();
        
        
        List<Map<String, String>> result = new LinkedList<Map<String, String>>();
        
        String colId = null;
        String rowId = null;
        Map<String, String> map = null;
        for (Col c : cols) {
            colId = c.getColId();
            // Columns whose id starts with "AN_" are skipped. Every handler that walks cells
            // applies the same filter, so the index ids always match the keys of the value maps.
            if (c.getColId().startsWith("AN_")){
                continue;
            }
            for (Row r : rows) {
                rowId = r.getRowId();
                map = new HashMap<String, String>();
                map.put("indexId", rowId+SEPARATION+colId);
                map.put("indexName", r.getRowName()+SEPARATION+c.getColName());
                result.add(map);
            }
        }
        return result;
    }
    
    //getPeriodValue.ajax
    @ResponseBody
    @RequestMapping(value = "getPeriodValue.ajax", params = "f=*.R0103")
    public Object getPeriodValue(@RequestParam("reportId") String reportId,
            @RequestParam("bankId") String bankId,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("freqence") String freqence,
            @RequestParam("period") String period
            ) {
        // Returns either a map from index id to value string for one analysis column, or a plain
        // string reporting a problem. The page has to tell the two apart.
        try{            
            FrequenceType type = FrequenceType.getTypeByString(freqence);
            Frequence frequence = Frequence.getInstance(dataDate, type);
            // Fails when the period key is unknown, or when the report is missing for any date the
            // strategy needs. For an unknown key the label is null, so the reply is
            // "notCaliber_null".
            if(null==getAnaly(period)||!getAnaly(period).hasCaliber(reportId, frequence)){
                return "notCaliber_" + columns.get(period);
            }
            Report report = reportService.getReport( reportId,frequence.getDataDate());
            ReportDefine reportDefine = report.getReportDefine();
            
            Collection<Row> rows = reportDefine.getRowValues();
            Collection<Col> cols = reportDefine.getColValues();
            
            
            // A HashMap is enough because the page looks values up by index id, not by position.
            Map<String, String> result = new HashMap<String, String>();
            
            String colId = null;
            String rowId = null;
            for (Col c : cols) {
                colId = c.getColId();
                if (c.getColId().startsWith("AN_")){
                    continue;
                }
                for (Row r : rows) {
                    rowId = r.getRowId();
                    // Strategies that do not override getCellValue, such as the Yd change classes,
                    // inherit the null default, so their map holds null values here.
                    result.put(rowId+SEPARATION+colId, getAnaly(period).getCellValue(reportId, bankId, frequence, colId,rowId));
                    
                }
            }
            return result;
        }catch(Exception e){
            // Any failure, including an exception from a single cell, discards the whole result
            // and returns the string "exception" after logging.
            logger.error("", e);
            return "exception";
        }        
    }  
    
    /**
     * 波动
     */
    @ResponseBody
    @RequestMapping(value = "getYdIcon.ajax", params = "f=*.R0103")
    public Object getYdIcon(
            @RequestParam("reportId") String reportId,
            @RequestParam("bankId") String bankId,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("freqence") String freqence,
            @RequestParam("period") String period,
            @RequestParam( value="range", defaultValue ="0") BigDecimal range) {
        // Same walk as getPeriodValue, but each cell gets the icon class from getYdCellValue,
        // judged against range. range defaults to 0. Only the four Yd classes override
        // getYdCellValue; other keys yield null values.
        try{          
            FrequenceType type = FrequenceType.getTypeByString(freqence);
            Frequence frequence = Frequence.getInstance(dataDate, type);
            // The caliber check runs once per request, so a missing report for a needed date is
            // reported for the whole column, not per cell.
            if(null==getAnaly(period)||!getAnaly(period).hasCaliber(reportId, frequence)){
                return "notCaliber_" + columns.get(period);
            }
            Report report = reportService.getReport( reportId,frequence.getDataDate());
            ReportDefine reportDefine = report.getReportDefine();
            
            Collection<Row> rows = reportDefine.getRowValues();
            Collection<Col> cols = reportDefine.getColValues();
            
            Map<String, String> result = new HashMap<String, String>();
            
            String colId = null;
            String rowId = null;
            for (Col c : cols) {
                colId = c.getColId();
                if (c.getColId().startsWith("AN_")){
                    continue;
                }
                for (Row r : rows) {
                    rowId = r.getRowId();
                    // The strategy receives range unchanged. Each Yd class scales range itself:
                    // YdPre and YdYearStar move the point right by four places, and the two rate
                    // classes move it left by two.
                    result.put(rowId+SEPARATION+colId, getAnaly(period).getYdCellValue(reportId, bankId, frequence, colId,rowId,range));                   
                }
            }
            return result;      
        }catch(Exception e){
                // Errors are logged and the string "exception" is returned instead of the map, as
                // in getPeriodValue.
                logger.error("", e);
                return "exception";
            }            
    }      
    
    /**
     * 波动信息
     */
    @ResponseBody
    @RequestMapping(value = "getYdInfos.ajax", params = "f=*.R0103")
    public Object getYdInfos(FillMemoFlagKey flag) {
            // Spring binds the key fields from request parameters, and the key goes straight to
            // the service. No exception is caught here.
            return fillMemoService.selectByMemoFlagKey(flag);
        }  

    /**
     * 删除分析信息
     */
    @ResponseBody
    @RequestMapping(value = "deleteFillMemoList.ajax", params = "f=*.R0103")
    public String deleteFillMemoList(FillMemoListKey listKey ) {
        // Deletes the memo entry named by the bound key. The reply is always a message string:
        // success, or a failure message after logging.
        try{
            fillMemoService.deleteByMemoListKey(listKey);
            // The locale argument is null here and in the other memo handlers, unlike init, which
            // picks the locale from JesConfig.
            return MessagesSupport.getMessage(messagesSuperKey + "sccg", null, "删除成功!", null);
        }catch(Exception e){
            logger.error("", e);
            return MessagesSupport.getMessage(messagesSuperKey + "scyc", null, "删除异常!请查看日志信息", null);
        }                
    }  

	/**
	 * 保存text文本分析信息
	 */
    @ResponseBody
    @RequestMapping(value = "saveYdInfoText.ajax", params = "f=*.R0103")
	public String saveYdInfo(FillMemoFlag flag,
	        @RequestParam("theText") String theText) {
		// Saves a text-only memo for the indicator described by the bound flag.
		try {
			fillMemoService.insertMemoList(flag,theText);
            return MessagesSupport.getMessage(messagesSuperKey + "bczbydwjsmcg", null, "保存指标异动说明成功", null);
		} catch (Exception e) {
			logger.error("", e);
            return MessagesSupport.getMessage(messagesSuperKey + "bczbydwjsmyc", null, "保存指标异动说明异常，请查看日志信息", null);
		}
	}
    
	/**
     * 保存文件分析信息
     */
    @ResponseBody
    @RequestMapping(value = "saveYdInfoFile.do", params = "f=*.R0103")
    public Object import3Report(FillMemoFlag flag,
            @RequestParam("file") MultipartFile file,
            @RequestParam("theText") String theText) {
        // Saves an uploaded file as a memo. The reply is JSON from EasyResult4FormSubmit, since
        // the call comes from a form submit rather than an ajax call.
        try {
        	// With no text given, the text becomes the file name minus its last extension. For
        	// example, "report.v2.xlsx" gives "report.v2", and a name with no dot is used whole.
        	if(StringUtil.isEmpty(theText)){
        		String fileName = file.getOriginalFilename();
        		int lastIndex = file.getOriginalFilename().lastIndexOf(".");
        		if(lastIndex>-1){
        			theText = fileName.substring(0, lastIndex).toString();
        		}else{
        			theText = fileName;
        		}
        	}
            // The original file name and the full file bytes are stored with the memo; the
            // download handler later serves those stored bytes.
            fillMemoService.insertMemoList(flag, theText,file.getOriginalFilename(),file.getBytes());
            return new EasyResult4FormSubmit(true, MessagesSupport.getMessage(messagesSuperKey + "bczbydwjcg", null, "保存指标异动文件成功", null)).toJson();
        } catch (Exception e) {
            logger.error("", e);
            return new EasyResult4FormSubmit(false, MessagesSupport.getMessage(messagesSuperKey + "bczbydwjyc", null, "保存指标异动文件异常，请查看日志信息", null)).toJson();
        }
    }
    
    /**
     * 下载分析文件
     */
    @ResponseBody
    @RequestMapping(value = "downloadYdInfoFile.do", params = "f=*.R0103")
    public void downloadYdInfoFile(FillMemoListKey key,
            HttpServletRequest request, HttpServletResponse response) {
        // Streams one stored memo file as an attachment. The method returns nothing; the response
        // body is the file itself.
        try {
            FillMemoList fml = fillMemoService.selectByMemoListKey(key);
            response.setContentType("application/octet-stream");
            // The file name is URL-encoded as UTF-8 so that non-ASCII names fit in the header.
            // URLEncoder writes spaces as '+'.
            final String header = "attachment;filename="
                    + URLEncoder.encode(fml.getFileName(), "UTF-8");
            final String disposition = "Content-Disposition";
            // The header is added through SafeUtil.executeQuietly. It receives the statement text
            // and an array of alternating variable names and values to bind.
            SafeUtil.executeQuietly("response.addHeader(disposition, header);",
                    new Object[] { "response", response, "disposition",
                            disposition, "header", header });
            // Copies the stored byte array to the servlet output stream, then flushes the buffer
            // so the client gets the whole file.
            IOUtil.copy(new ByteArrayInputStream(fml.getTheFile()),
                    response.getOutputStream());
            response.flushBuffer();
        } catch (Exception e) {
            // Failures are only logged, and the client gets no error message from this handler.
            logger.error("", e);
        }
    } 
    
    /**
     * 下载当前表上所有指标的分析
     */
    @RequestMapping(value = "powerfulAnalysisDowload.do", params = "f=*.R0103")
    public String powerfulAnalysisDowload(ModelMap model,HttpServletRequest request, HttpServletResponse response,@RequestParam("reportId") String reportId,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("bankId") String bankId,
            @RequestParam("freqence") String freqence,
            @RequestParam("analyCols") List<String> analyCols,
            @RequestParam( value="balance", defaultValue ="0") BigDecimal balance,
            @RequestParam( value="rate", defaultValue ="0") BigDecimal rate
            ) {
        // Builds one row per index, with one value per requested column, and writes them to Excel
        // through the export service. On success it returns null, because the response has already
        // been written.
        try{
            
            FrequenceType type = FrequenceType.getTypeByString(freqence);
            Frequence frequence = Frequence.getInstance(dataDate, type);
            // Every strategy below receives the same Frequence, so all columns are computed for
            // the same period.
            String currentDate = frequence.getDataDate();
            Report report = reportService.getReport( reportId,currentDate);
            ReportDefine reportDefine = report.getReportDefine();
            
            Collection<Row> rows = reportDefine.getRowValues();
            Collection<Col> cols = reportDefine.getColValues();
            
            List<Map<String,Object>> result=new LinkedList<Map<String, Object>>();
            String colId = null;
            String rowId = null;
            Map<String,Object>map=null;
            // The memo column cannot be exported, so it is dropped from the requested list before
            // both loops. That way it gets neither cells nor a header.
            analyCols.remove("ydInfoIcon");
            for (Col c : cols) {
                colId = c.getColId();
                if (c.getColId().startsWith("AN_")){
                    continue;
                }
                for (Row r : rows) {
                    rowId = r.getRowId();
                    map = new HashMap<String, Object>();
                    map.put("indexId", rowId+SEPARATION+colId);
                    map.put("indexName", r.getRowName()+SEPARATION+c.getColName());
                    // Each requested name becomes one cell. Icon columns get image bytes, other
                    // analysis columns get value strings, and names that are not analysis keys are
                    // sub-bank ids that get that bank's current value.
                    for(String analy:analyCols){
                        // hasCaliber is checked again for every cell, so each cell repeats the
                        // report lookups. A column with no caliber simply leaves its key out of
                        // the row map.
                        if(columns.keySet().contains(analy)){
                            if(null!=getAnaly(analy) && getAnaly(analy).hasCaliber(reportId, frequence)){
                                if(analy.endsWith("Icon")){
                                    // Thresholds depend on the column name: names ending in
                                    // "RateIcon" use rate, and other icon names use balance. For
                                    // example, ydPreRateIcon gets rate, while ydPreIcon and
                                    // moreLessIcon get balance; MoreLessIcon ignores its
                                    // threshold.
                                    map.put(analy,getAnaly(analy).getIconCellValue(reportId, bankId, frequence, colId, rowId,analy.endsWith("RateIcon")?rate:balance));
                                }else{
                                    map.put(analy,getAnaly(analy).getCellValue(reportId, bankId, frequence, colId, rowId));
                                }
                            }
                            
                        }else{
                            //非分析列即下级机构编码，取该机构本期值
                            map.put(analy,getAnaly("current").getCellValue(reportId, analy, frequence, colId, rowId));
                        }
                    }      
                    result.add(map); 
                }
            }
            // Display names and field keys are built in step. Both start with indexId and
            // indexName, then add one entry per requested column in the same order, so position i
            // in each list describes the same column.
            List<String> fieldCNames = ListUtil.makeList(MessagesSupport.getMessage(messagesSuperKey + "zbbm", null, "指标编码", null), MessagesSupport.getMessage(messagesSuperKey + "zbmc", null, "指标名称", null));
            List<String> fieldENames = ListUtil.makeList("indexId", "indexName");
            Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
            // Tells the exporter which fields hold image bytes rather than text.
            List<String> iconCols=ListUtil.makeList("moreLessIcon","ydPreIcon","ydPreRateIcon","ydYearStarIcon","ydYearStarRateIcon");
            for(String analy:analyCols){
                fieldENames.add(analy);
                if(columns.keySet().contains(analy)){
                    fieldCNames.add(columns.get(analy));
                }else{
                    // A sub-bank column is titled with the institution name from the cached bank
                    // map.
                    fieldCNames.add(bankMap.get(analy).getInstName());
                }
            }
            // The file name is the localized "高级比较" label followed by the current time in
            // yyyyMMddHHmmss format.
            exportService.exportWithIcon(result, response,MessagesSupport.getMessage(messagesSuperKey + "gjbj", null, "高级比较", null)+ DateUtil.getNow("yyyyMMddHHmmss"),fieldCNames,fieldENames,iconCols);
            
           
        }catch(Exception e){
            // On failure the error is logged, and the download-result view is returned with a
            // message instead of a file.
            logger.error(MessagesSupport.getMessage(messagesSuperKey + "dcbbsb", null, "导出报表失败!", null), e);
            return ServletUtil.result4Download(model, MessagesSupport.getMessage(messagesSuperKey + "scwjsb", null, "生成文件失败,请查看日志信息", null));
        }
        return null;
    }
    /**
     * 单指标分析
     */
    @ResponseBody
    @RequestMapping(value = "getLast12PeriodValue.ajax", params = "f=*.R0112")
    public Object singleIndexAnaly(
            @RequestParam("reportId") String reportId,
            @RequestParam("freqence") String freqence,
            @RequestParam("rowId") String rowId,
            @RequestParam("colId") String colId,
            @RequestParam("bankId")String bankId,
            @RequestParam("dataDate") String dataDate,
            @RequestParam("period") String period) {
        // Returns chart data for one index over twelve periods. It returns null when the period
        // key is unknown, and AbstractAnaly's null when the strategy does not override
        // getBrokenlineData. Only MoreLessIcon, YdPre, YdPreRate, YdYearStar and YdYearStarRate
        // override it.
        FrequenceType type = FrequenceType.getTypeByString(freqence);
        Frequence frequence = Frequence.getInstance(dataDate, type);
        return null==getAnaly(period)?null:getAnaly(period).getBrokenlineData(reportId, bankId,frequence,colId,rowId);
        
    }
    /**
     * Reads a cell's displayed value as a number. A cell marked non-numeric gives 0, a cell that
     * StringUtil.isEmpty treats as empty gives 0, and otherwise the view value string is parsed. A
     * view value that is not numeric text makes the BigDecimal constructor throw.
     */
    private BigDecimal getCellViewValue(ReportData rd,String rowId,String colId){
        CellValue cv=rd.get(rowId, colId);
        if(cv!=null && cv.getCell()!=null && !cv.getCell().isNumeric()){
            return BigDecimal.ZERO;
        }
        return StringUtil.isEmpty(cv)?BigDecimal.ZERO:new BigDecimal( cv.getViewValue());
    }
    /**
     * Same rules as getCellViewValue but reads the calculated value. An empty-string calc value
     * gives 0; anything else is cast to BigDecimal and must already be one. The Yd threshold
     * checks use this reader, while charts and the plain columns use the view value.
     */
    private BigDecimal getCellCalcValue(ReportData rd,String rowId,String colId){
        CellValue cv=rd.get(rowId, colId);
        if(cv!=null && cv.getCell()!=null && !cv.getCell().isNumeric()){
            return BigDecimal.ZERO;
        }
        return StringUtil.isEmpty(cv) || "".equals(cv.getCalcValue())?BigDecimal.ZERO:(BigDecimal)cv.getCalcValue();
    }
    /**
     * Needs every id in the list to be present in the cached bank map.
     */
    private HashMap<String, String> getSubBanks(List<String> firstSubBanks){
        Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
        HashMap<String, String> cMap=new HashMap<String,String>();
        for(String bank:firstSubBanks){
            cMap.put(bank, bankMap.get(bank).getInstName());
        }
        return cMap;
    }
    /**
     * 任一日期下报表不存在即无口径
     */
    private boolean notCaliber(String reportId,String... dates){
        // Returns true as soon as any given date has no report definition; with no dates at all it
        // returns false. Every hasCaliber except YdInfo's is built on this.
        for(String d:dates){
            if(null==reportService.getReport(reportId, d)){
                return true;
            }    
        }
        return false;
    }

    /*----------------------------- Analy Object -----------------------------*/ 
    public interface Analy{
        boolean hasCaliber(String reportId,Frequence frequence);
        public String getCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId);
        public String getYdCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId,BigDecimal range);
		/**导出时使用的图标*/
        public byte[] getIconCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId,BigDecimal range);
        public Object getBrokenlineData(String reportId,String bankId, Frequence frequence, String colId, String rowId);
 
    }
    
    /**
     * Gives every optional method a null default, so each concrete strategy overrides only what
     * its column supports. As a non-static inner class it lets subclasses use the controller's
     * services and helpers.
     */
    private abstract class AbstractAnaly implements Analy{
        @Override
        public abstract boolean hasCaliber(String reportId,Frequence frequence);
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId){return null;};
        @Override
        public String getYdCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId,BigDecimal range){return null;};
        @Override
        public byte[] getIconCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId,BigDecimal range){return null;};
        @Override
        public Object getBrokenlineData(String reportId,String bankId, Frequence frequence,String colId, String rowId){return null;};
       

    } 
    
    /**
     * Returns the strategy registered under the key, or null when the map is not built yet or the
     * key has no entry. Callers null-check the result before use.
     */
    public Analy getAnaly(String analyType){
        try{
            return null!=columInstance && null!=columInstance.get(analyType)?(Analy)columInstance.get(analyType):null;
        }catch(Exception e){
            logger.error("getAnaly(String)", e);
            return null;
        }
    }
    /**
     * Initial values come from getReportInitData rather than the regular report data.
     */
    public class Init extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId) {
            // The loaded ReportData is cached in the MVEL context under a key built from
            // "INIT_VALUE", the report, the date and the bank. Later cells for the same report,
            // date and bank reuse it for as long as that context lives.
            MvelContext<String, Object> context = MvelContextManager.getContextElseNew();
            String key=StringUtil.safeJoin("INIT_VALUE",reportId, frequence.getDataDate(), bankId);
            
            if(!context.containsKey(key)){
                context.putValue(key ,reportService.getReportInitData(reportId, frequence.getDataDate(), bankId));
            }
            ReportData data=(ReportData)context.get(key); 
            
            return getCellViewValue(data, rowId, colId).toString();
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate());
        }
        
    } 
    /**
     * The current period's displayed value for the cell.
     */
    public class Current extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId) {
             ReportData data=reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
             return getCellViewValue(data, rowId, colId).toString();
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate());
        }
        
    }
    /**
     * Uses frequence.prev(), one period back; hasCaliber checks the same date, so the check and
     * the read always agree.
     */
    public class Pre extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId) {
            ReportData data=reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            BigDecimal value = getCellViewValue(data, rowId, colId);
            return value.toString();
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.prev().getDataDate());
        }
        
    }
    /**
     * Uses frequence.prev(2), two periods back, for both the value and the caliber check.
     */
    public class Prepre extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId) {
            ReportData data=reportService.getReportDataByContext(reportId, frequence.prev(2).getDataDate(), bankId);
            BigDecimal value = getCellViewValue(data, rowId, colId);
            return value.toString();
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.prev(2).getDataDate());
        }  
      
    }
    /**
     * Uses frequence.getYearStart(0) as the date for both the value and the caliber check.
     */
    public class YearStart extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId) {
             ReportData data=reportService.getReportDataByContext(reportId, frequence.getYearStart(0), bankId);
             BigDecimal value = getCellViewValue(data, rowId, colId);
             return value.toString();
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getYearStart(0));
        }   
      
    }
    /**
     * Uses frequence.getLastYearSameDataDate(1), the same period one year back, for both the value
     * and the caliber check.
     */
    public class Same extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId) {
             ReportData data=reportService.getReportDataByContext(reportId, frequence.getLastYearSameDataDate(1), bankId);
             BigDecimal value = getCellViewValue(data, rowId, colId);
             return value.toString();
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getLastYearSameDataDate(1));
        } 
        
    }
    
    /**
     * Change since the previous period, current minus previous. For example, 150 minus 120 gives
     * "30".
     */
    public class Add extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData preData      = reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            
            BigDecimal current=getCellViewValue(currentData, rowId, colId);
            BigDecimal pre=getCellViewValue(preData, rowId, colId);
            
            return current.subtract(pre).toString();
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate(),frequence.prev().getDataDate());
        } 

    }
    /**
     * Percent change since the previous period, built from getRate. For example, current 150 and
     * previous 120 give 30/120 = 0.2500, which moves two places to "25.00%".
     */
    public class AddRate extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData preData      = reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            BigDecimal current=getCellViewValue(currentData, rowId, colId);
            BigDecimal pre=getCellViewValue(preData, rowId, colId);
            
            return getRate(current,pre).movePointRight(2).toString()+"%";
        }   
        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate(),frequence.prev().getDataDate());
        } 
    }
    /**
     * (son - mother) / mother，保留4位小数；mother 为 0 时，son 为 0 返回 0，否则返回 1
     */
    private BigDecimal getRate(BigDecimal son,BigDecimal mother){
    	// RoundingMode.UP rounds away from zero at four decimals, so 1/3 gives 0.3334 and -1/3
    	// gives -0.3334. A nonzero son over a zero mother gives 1, which the percent callers show
    	// as "100.00%".
    	BigDecimal value=null;
          // compareTo is used instead of equals, so a zero with any scale, such as 0.00, counts as
          // zero.
          if(BigDecimal.ZERO.compareTo(mother)!=0){
              value=son.subtract(mother).divide(mother, 4, RoundingMode.UP);
          }else if(BigDecimal.ZERO.compareTo(son)==0){
        	    value=BigDecimal.ZERO;
          }else{
        	  value=BigDecimal.ONE;
          }
		return value;
    }
    /**
     * Year-on-year percent change, current against the same period last year, built from getRate
     * the same way as AddRate.
     */
    public class SameRate extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence, String colId, String rowId) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData sameData      = reportService.getReportDataByContext(reportId, frequence.getLastYearSameDataDate(1), bankId);
            BigDecimal current=getCellViewValue(currentData, rowId, colId);
            BigDecimal same=getCellViewValue(sameData, rowId, colId);
            
            return getRate(current,same).movePointRight(2).toString()+"%";
        }
        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate(),frequence.getLastYearSameDataDate(1));
        }
 
    }
    /**
     * Direction of change since the previous period. Because the test is >= 0, an unchanged value
     * counts as up.
     */
    public class MoreLessIcon extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData preData      = reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            BigDecimal current=getCellViewValue(currentData, rowId, colId);
            BigDecimal pre=getCellViewValue(preData, rowId, colId);
            
           // Returns a style class name for the page rather than a number.
           return current.subtract(pre).compareTo(BigDecimal.ZERO)>=0?"i_up-red":"i_down-green";
        }
        @Override 
        public byte[] getIconCellValue(String reportId, String bankId,Frequence frequence, String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData preData      = reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            BigDecimal current=getCellViewValue(currentData, rowId, colId);
            BigDecimal pre=getCellViewValue(preData, rowId, colId);            
           // The export gets the same up or down decision as an image: the up icon when the change
           // is zero or more, the down icon otherwise.
           return getRedGreen(current.subtract(pre).compareTo(BigDecimal.ZERO)>=0,"go-up-red.png","go-down.png");
        }
        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate(),frequence.prev().getDataDate());
        }
        @Override
        public Object getBrokenlineData(String reportId, String bankId,Frequence frequence, String colId, String rowId) {
            List<Map<String,String>> viewIndexs=new LinkedList<Map<String,String>>();
            // Counts i from 11 down to 0, so the twelve points run from the oldest period to the
            // current one. A period with no report still gets a point, with value "0".
            for(int i=11;i>=0;i--){                
                String date=frequence.prev(i).getDataDate();
                if(notCaliber(reportId,date)){
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , "0"));
                }else{
                    ReportData data=reportService.getReportDataByContext(reportId, date, bankId);
                    BigDecimal value = getCellViewValue(data, rowId, colId);
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , value.toString()));
                }
            }
            // The line chart spec holds the graph type and the point list; each point has DDATE
            // and one entry keyed by the column id.
            return MapUtil.mapAnything("graphType","line","store",viewIndexs);
        }
        
    }
    /**
     * Loads one 16-pixel icon from the app store path: icon1 when state is true, icon2 otherwise.
     * On a read failure it logs and returns null, so that export cell gets no image.
     */
    private byte[] getRedGreen(Boolean state,String icon1,String icon2) {
    	String iconPath=null;
    	if(state){
    		iconPath=JesContextLoaderListener.getAppStorePath() + "/res/img/icon16/" + icon1;
    	}else{
    		iconPath=JesContextLoaderListener.getAppStorePath() + "/res/img/icon16/" + icon2;
    	}
		InputStream is=null;
		byte[] icon=null;
		try {
			is = new FileInputStream(iconPath);
			// Reads the whole file into memory. The finally block closes the stream whether or not
			// the read succeeded.
			icon = IOUtils.toByteArray(is);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
				// 关闭失败时忽略
			}
		}
		return icon;
	}
    /**
     * Sums the current displayed value of the cell over the direct sub-banks stored by the view
     * handler in this login. The bankId argument is not used, and an empty list gives "0".
     */
    public class SubBanksCount extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId) {
           String currentDate=frequence.getDataDate();
           BigDecimal count=BigDecimal.ZERO; 
           @SuppressWarnings("unchecked")
           List<String> firstSubBanks=(List<String>)LoginManager.getLogin().getAttribute("PowerfulAnalysisController_firstSubBanks");
           // Loads report data once per sub-bank for every cell, so the cost grows with the number
           // of sub-banks times the number of cells.
           for(String bank:firstSubBanks){
        	   ReportData currentData  = reportService.getReportDataByContext(reportId, currentDate, bank);
               count=count.add(getCellViewValue(currentData, rowId, colId));
           }
           return count.toString();    
        }
        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate());
        }
 
    }
    /**
     * Flags the absolute change since the previous period against range, which the page gives in
     * units of ten thousand.
     */
    public class YdPre extends AbstractAnaly{
        
        @Override
        public String getYdCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData preData      = reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            BigDecimal current=getCellCalcValue(currentData, rowId, colId);
            BigDecimal pre=getCellCalcValue(preData, rowId, colId);            
           // range is scaled by moving the point right four places. For example, range 3 becomes
           // 30000, and the cell is green when |current - previous| <= 30000 and red otherwise.
           return range.movePointRight(4).abs().compareTo(current.subtract(pre).abs())>=0?"light-green-icon":"light-red-icon";
        }
        @Override 
        public byte[] getIconCellValue(String reportId, String bankId,Frequence frequence, String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData preData      = reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            BigDecimal current=getCellCalcValue(currentData, rowId, colId);
            BigDecimal pre=getCellCalcValue(preData, rowId, colId);            
           // The export image uses the same test as the page's icon class, with green and red
           // image files.
           return getRedGreen(range.movePointRight(4).abs().compareTo(current.subtract(pre).abs())>=0,"light-green.png","light-red.png");
        }
        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate(),frequence.prev().getDataDate());
        }
        /**
         * Twelve bar points from oldest to current, each the displayed value minus the period
         * before it. A point whose own period has no report is "0". When only the period before is
         * missing, 1 is subtracted instead.
         */
        @Override
        public Object getBrokenlineData(String reportId, String bankId,Frequence frequence, String colId, String rowId) {
            List<Map<String,String>> viewIndexs=new LinkedList<Map<String,String>>();
            for(int i=11;i>=0;i--){                
                String date=frequence.prev(i).getDataDate();
                String date2=frequence.prev(i+1).getDataDate();
                if(notCaliber(reportId,date)){
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , "0"));
                }else{
                    ReportData data=reportService.getReportDataByContext(reportId, date, bankId);
                    BigDecimal value2=null;
                    if(notCaliber(reportId,date2)){
                        value2=BigDecimal.ONE;
                    }else{
                        ReportData data2=reportService.getReportDataByContext(reportId, date2, bankId);
                        value2 = getCellViewValue(data2, rowId, colId);
                    }
                    BigDecimal value = getCellViewValue(data, rowId, colId);
                    
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , value.subtract(value2).toString()));
                }
            }
            return MapUtil.mapAnything("graphType","bar","store",viewIndexs);
        }
        
    }
    /**
     * Flags the percent change since the previous period. The page gives range as a percent, and
     * moving the point left two places makes it a fraction.
     */
    public class YdPreRate extends AbstractAnaly{
        
        @Override
        public String getYdCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData preData      = reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            BigDecimal current=getCellCalcValue(currentData, rowId, colId);
            BigDecimal pre=getCellCalcValue(preData, rowId, colId);  
            BigDecimal rate=getRate(current, pre);
            // For example, range 5 becomes 0.05, and the cell is green when |rate| <= 0.05. With a
            // zero previous value and a nonzero current value, getRate gives 1, so the cell is red
            // unless range is at least 100.
            return range.movePointLeft(2).abs().compareTo(rate.abs())>=0?"light-green-icon":"light-red-icon";
        }
        @Override 
        public byte[] getIconCellValue(String reportId, String bankId,Frequence frequence, String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData preData      = reportService.getReportDataByContext(reportId, frequence.prev().getDataDate(), bankId);
            BigDecimal current=getCellCalcValue(currentData, rowId, colId);
            BigDecimal pre=getCellCalcValue(preData, rowId, colId);  
            BigDecimal rate=getRate(current, pre);
            return getRedGreen(range.movePointLeft(2).abs().compareTo(rate.abs())>=0,"light-green.png","light-red.png");
        }
        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate(),frequence.prev().getDataDate());
        }
        /**
         * Bar points are period-over-period rates from getRate, left unscaled as fractions. The
         * gaps follow YdPre: "0" for a missing period, and a missing period before it uses 1 as
         * the divisor.
         */
        @Override
        public Object getBrokenlineData(String reportId, String bankId,Frequence frequence, String colId, String rowId) {
              List<Map<String,String>> viewIndexs=new LinkedList<Map<String,String>>();
            for(int i=11;i>=0;i--){                
                String date=frequence.prev(i).getDataDate();
                String date2=frequence.prev(i+1).getDataDate();
                if(notCaliber(reportId,date)){
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , "0"));
                }else{
                    ReportData data=reportService.getReportDataByContext(reportId, date, bankId);
                    BigDecimal value2=null;
                    if(notCaliber(reportId,date2)){
                        value2=BigDecimal.ONE;
                    }else{
                        ReportData data2=reportService.getReportDataByContext(reportId, date2, bankId);
                        value2 = getCellViewValue(data2, rowId, colId);
                    }
                    BigDecimal value = getCellViewValue(data, rowId, colId);
                    
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , getRate(value,value2).toString()));
                }
            }
            return MapUtil.mapAnything("graphType","bar","store",viewIndexs);
        }
     }
    /**
     * Flags the absolute change since year start, with range scaled to units of ten thousand as in
     * YdPre.
     */
    public class YdYearStar extends AbstractAnaly{
        
        @Override
        public String getYdCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData yearStarData      = reportService.getReportDataByContext(reportId, frequence.getYearStart(0), bankId);
            BigDecimal current=getCellCalcValue(currentData, rowId, colId);
            BigDecimal yearStar=getCellCalcValue(yearStarData, rowId, colId);            
           // Here range is compared without taking its absolute value, unlike YdPre.
           return range.movePointRight(4).compareTo(current.subtract(yearStar).abs())>=0?"light-green-icon":"light-red-icon";
        }
      
        @Override 
        public byte[] getIconCellValue(String reportId, String bankId,Frequence frequence, String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData yearStarData      = reportService.getReportDataByContext(reportId, frequence.getYearStart(0), bankId);
            BigDecimal current=getCellCalcValue(currentData, rowId, colId);
            BigDecimal yearStar=getCellCalcValue(yearStarData, rowId, colId);            
           return getRedGreen(range.movePointRight(4).compareTo(current.subtract(yearStar).abs())>=0,"light-green.png","light-red.png");
        }
       @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate(),frequence.getYearStart(0));
        }
        /**
         * The year-start value is read once and reused for all twelve points; it is 0 when no
         * year-start report exists. Each point is that period's displayed value minus the
         * year-start value.
         */
        @Override
        public Object getBrokenlineData(String reportId, String bankId,Frequence frequence, String colId, String rowId) {
            List<Map<String,String>> viewIndexs=new LinkedList<Map<String,String>>();
            String yearStartDate=frequence.getYearStart(0);
            BigDecimal yearStartValue=null;
            if(notCaliber(reportId,yearStartDate)){
                yearStartValue=BigDecimal.ZERO;
            }else{
                ReportData yearStartData=reportService.getReportDataByContext(reportId, yearStartDate, bankId);
                yearStartValue = getCellViewValue(yearStartData, rowId, colId);                
            }
            for(int i=11;i>=0;i--){                
                String date=frequence.prev(i).getDataDate();
                if(notCaliber(reportId,date)){
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , "0"));
                }else{
                    ReportData data=reportService.getReportDataByContext(reportId, date, bankId);
                    BigDecimal value = getCellViewValue(data, rowId, colId);
                    
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , value.subtract(yearStartValue).toString()));
                }
            }
            return MapUtil.mapAnything("graphType","bar","store",viewIndexs);
        }
    }
    /**
     * Flags the percent change since year start, with range read as a percent as in YdPreRate.
     */
    public class YdYearStarRate extends AbstractAnaly{
        
        @Override
        public String getYdCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData yearStarRateData      = reportService.getReportDataByContext(reportId, frequence.getYearStart(0), bankId);
            BigDecimal current=getCellCalcValue(currentData, rowId, colId);
            BigDecimal yearStar=getCellCalcValue(yearStarRateData, rowId, colId);  
            BigDecimal rate=getRate(current,yearStar);
            return range.movePointLeft(2).abs().compareTo(rate.abs())>=0?"light-green-icon":"light-red-icon";
        }
      
        @Override 
        public byte[] getIconCellValue(String reportId, String bankId,Frequence frequence, String colId, String rowId,BigDecimal range) {
            ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
            ReportData yearStarRateData      = reportService.getReportDataByContext(reportId, frequence.getYearStart(0), bankId);
            BigDecimal current=getCellCalcValue(currentData, rowId, colId);
            BigDecimal yearStar=getCellCalcValue(yearStarRateData, rowId, colId);  
            BigDecimal rate=getRate(current,yearStar);
            return getRedGreen(range.movePointLeft(2).abs().compareTo(rate.abs())>=0,"light-green.png","light-red.png");
        }
        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.getDataDate(),frequence.getYearStart(0));
        }
 
        /**
         * Each bar point is getRate of that period's value against the year-start value. A missing
         * year-start report gives a divisor of 0, so every point becomes 0 or 1.
         */
        @Override
        public Object getBrokenlineData(String reportId, String bankId,Frequence frequence, String colId, String rowId) {
            List<Map<String,String>> viewIndexs=new LinkedList<Map<String,String>>();
            String yearStartDate=frequence.getYearStart(0);
            BigDecimal yearStartValue=null;
            if(notCaliber(reportId,yearStartDate)){
                yearStartValue=BigDecimal.ZERO;
            }else{
                ReportData yearStartData=reportService.getReportDataByContext(reportId, yearStartDate, bankId);
                yearStartValue = getCellViewValue(yearStartData, rowId, colId);                
            }
            for(int i=11;i>=0;i--){                
                String date=frequence.prev(i).getDataDate();
                if(notCaliber(reportId,date)){
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , "0"));
                }else{
                    ReportData data=reportService.getReportDataByContext(reportId, date, bankId);
                    BigDecimal value = getCellViewValue(data, rowId, colId);
                    
                    viewIndexs.add(new EasyMap().putValue("DDATE", date).putValue(colId , getRate(value,yearStartValue).toString()));
                }
            }
            return MapUtil.mapAnything("graphType","bar","store",viewIndexs);
        }
    }
    /**
     * Tells the page whether a variance memo of type "YDINFO" exists for this cell. hasCaliber is
     * always true, because the icon does not depend on report data.
     */
    public class YdInfo extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId) {
           // "look-icon" means a memo exists to open; "add-icon" invites adding one.
           return fillMemoService.hashSubKey(new FillMemoFlagKey(reportId,bankId, frequence.getDataDate(), rowId, colId, "YDINFO"))?"look-icon":"add-icon";
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return true;
        }

    } 
    
/**
 * Change between the previous period and the one before it, previous minus the period before. The
 * caliber check covers both of those dates.
 */
public class PreAdd extends AbstractAnaly{
        
        @Override
        public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId) {

             String preDate=frequence.prev().getDataDate(); 
             String prePreDate=frequence.prev(2).getDataDate();
             ReportData preData     = reportService.getReportDataByContext(reportId, preDate, bankId);    
             ReportData prepreData     = reportService.getReportDataByContext(reportId, prePreDate, bankId);
             BigDecimal pre=getCellViewValue(preData, rowId, colId);
             BigDecimal prepre=getCellViewValue(prepreData, rowId, colId);
             return pre.subtract(prepre).toString();
        }

        @Override
        public boolean hasCaliber(String reportId, Frequence frequence) {
            return !notCaliber(reportId,frequence.prev().getDataDate(),frequence.prev(2).getDataDate());
        } 

    }
/**
 * Change since year start, current minus the year-start value, with both dates checked for
 * caliber.
 */
public class YearStartAdd extends AbstractAnaly{
      
      @Override
      public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId) {
          ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
          ReportData yearStartData      = reportService.getReportDataByContext(reportId, frequence.getYearStart(0), bankId);
          BigDecimal current=getCellViewValue(currentData, rowId, colId);
          BigDecimal yearStart=getCellViewValue(yearStartData, rowId, colId);
          return current.subtract(yearStart).toString();
      }

      @Override
      public boolean hasCaliber(String reportId, Frequence frequence) {
          return !notCaliber(reportId,frequence.getDataDate(),frequence.getYearStart(0));
      }

  }
/**
 * Percent change since year start through getRate. For example, current 110 and year start 100
 * give 0.1000, which shows as "10.00%".
 */
public class YearStartRate extends AbstractAnaly{
      
      @Override
      public String getCellValue(String reportId,String bankId, Frequence frequence,String colId, String rowId) {
          ReportData currentData  = reportService.getReportDataByContext(reportId, frequence.getDataDate(), bankId);
          ReportData yearStartData      = reportService.getReportDataByContext(reportId, frequence.getYearStart(0), bankId);
          BigDecimal current=getCellViewValue(currentData, rowId, colId);
          BigDecimal yeartStart=getCellViewValue(yearStartData, rowId, colId);
          return getRate(current,yeartStart).movePointRight(2).toString()+"%";
      }
      @Override
      public boolean hasCaliber(String reportId, Frequence frequence) {
          return !notCaliber(reportId,frequence.getDataDate(),frequence.getYearStart(0));
      }
 
  }
}
