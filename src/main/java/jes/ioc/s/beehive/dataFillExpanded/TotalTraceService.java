/*
 * Backs the summary-trace panel, which shows the lower-level cells that add up to a summed report
 * cell. getExpandedDatas re-evaluates each sum formula of the clicked cell with recording on, so
 * the engine collects every contributing cell in a CalcResult list. Each result becomes a grid
 * row, filled in from that result's own report. getExpandedClickCells highlights every cell that
 * has a sum formula, and getExpandedPage supplies the grid template.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.Constant;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.ParentChildSummary;
import jes.utils.BeanUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TotalTraceService extends DataFillExpandedFactory {
    
    @Autowired
    private ReportService reportService;
    @Autowired
    private ReportOperateService reportOperateService;

    @Autowired
    private InstMapper instMapper;

    @Autowired
    private SummaryRelaMapper summaryRelaMapper;


    /**
     * Registers this bean as "totalTrace" with its title, icon and the south region of the page.
     */
    @PostConstruct
    private void initModel() {
        register("totalTrace", this);
        setText("汇总追溯");
        setTextId("jes.ioc.s.beehive.dataFillExpanded.TotalTraceService.textId");
        
        setIconCls("total-icon");
        setRegion(REGION.south.name());
    }
    
    @Override
    public String getExpandedPage() {
        Map<String,Object> map = new HashMap<String,Object>();
        List<String> fields = new ArrayList<String>();
        
        fields.add("BANK_ID");
        fields.add("BANK_NAME");
        fields.add("ROW_ID");
        fields.add("ROW_NAME");
        fields.add("COL_ID");
        fields.add("COL_NAME");
        fields.add("COL_VALUE");
        fields.add("REPORT_ID");
        fields.add("REPORT_NAME");
        fields.add("DATA_DATE");
        
        map.put("fields", fields);
        map.put("text",getText());
        map.put("name", getType());
        
        List<Map<String,Object>> columns = new ArrayList<Map<String,Object>>();

        // Headers are localized by message key with Chinese fallbacks; only REPORT_ID has flex 1,
        // so the other columns get twice its width.
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.TotalTraceService.jgmc",null,"机构名称",null)).putValue("flex", 2).putValue("dataIndex", "BANK_NAME"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.TotalTraceService.bb",null,"报表",null)).putValue("flex", 1).putValue("dataIndex", "REPORT_ID"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.TotalTraceService.bbmc",null,"报表名称",null)).putValue("flex", 2).putValue("dataIndex", "REPORT_NAME"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.TotalTraceService.h",null,"行",null)).putValue("flex", 2).putValue("dataIndex", "ROW_NAME"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.TotalTraceService.l",null,"列",null)).putValue("flex", 2).putValue("dataIndex", "COL_NAME"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.TotalTraceService.z",null,"值",null)).putValue("flex", 2).putValue("dataIndex", "COL_VALUE"));
          
        map.put("columns", columns);
        return TextTemplateUtil.mergingByClassPath("vm/beehive/"+this.getDefPage(), map);
    }
    
    /**
     * 获取扩展功能的数据集合
     */
    @Override
    public Map<String, Object> getExpandedDatas(Map<String,String> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String reportId = params.get("reportId");
        String bankId = params.get("bankId");
        String dataDate = params.get("dataDate");
        String rowId = params.get("rowId");
        String colId = params.get("colId");
        String summaryTypeId = params.get("summaryTypeId");  //报表汇总规则
        Report report = reportService.getReport(params.get("reportId"), dataDate);
        Cell cell = report.getReportDefine().getCell(rowId, colId);
        if(null!=cell){
            //单元格公式
            List<Formula> formulas = cell.getFormulaByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
            if(null!=formulas&&0<formulas.size()){
                //父机构
                List<ParentChildSummary<String, String>> summarys = reportService.getSummayListByType(bankId,summaryTypeId);
                if(null!=summarys&&0<summarys.size()){
                    List<Map<String,Object>> datas = new ArrayList<Map<String,Object>>();
                    // One context, built from this bank's report data, serves every formula;
                    // setRecord(true) makes evaluation store each cell it reads as a CalcResult.
                    CalcContext context = Engine.getContextInstance(new TaskContext(), reportService.getReportData(reportId, dataDate, bankId));
                    context.setRecord(true);//记录追溯值
                    context.putValue(Constant.CALC_CONTEXT_ATTR.summarys.name(), summarys);
                    Map<String, Inst> instMap = Login.getCachedBank(instMapper);
                    for(Formula formula : formulas){
                        // A copy is filled in, so setting its row or column leaves the formula
                        // held by the report definition unchanged.
                        Formula tempFormula = new Formula();
                        BeanUtil.copyProperties(formula, tempFormula);
                        // A fresh result list per formula keeps each formula's trace separate
                        // before it is added to datas.
                        List<CalcResult> msgL =  new ArrayList<CalcResult>();
                        context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), msgL);
                        // A formula with no row id takes the clicked row; otherwise, one with no
                        // column id takes the clicked column. When both are blank, only the row is
                        // set.
                        if(StringUtil.isBlank(tempFormula.getRowId())){//根据单元格类型加载公式,返回的值有可能是行固定也有可能是列
                            tempFormula.setRowId(rowId);
                        }else if(StringUtil.isBlank(tempFormula.getColId())){
                            tempFormula.setColId(colId);
                        }
                        context.setFormula(tempFormula);
                        context.setRowNum(cell.getRowNum());
                        context.setCell(cell);
                        // An exception stops only the current formula; results recorded before it
                        // are still added, and the loop goes on to the next formula.
                        try{
                            ExpressEngine.calc(tempFormula.getContent());
                        }catch(Exception e){
                        }
                        for(CalcResult calcResult :msgL){
                            Map<String,Object> data = new HashMap<String,Object>();
                            data.put("REPORT_ID", calcResult.getReportId());
                            data.put("ROW_ID", calcResult.getRow().getRowId());
                            data.put("COL_ID", calcResult.getCol().getColId());
                            data.put("BANK_ID", calcResult.getBankId());
                            data.put("DATA_DATE", calcResult.getDataDate());
                            data.put("COL_VALUE", calcResult.getRealValue());
                            datas.add(data);
                            // A traced cell can come from a different report or date, so each
                            // result loads its own report before supplementData fills in names.
                            Report tmpRpt = reportService.getReport(calcResult.getReportId(), calcResult.getDataDate());
                            supplementData(tmpRpt,calcResult.getRow(), calcResult.getCol(),instMap,data,true);
                        }
                    }
                    result.put("datas", datas);
                }
            }
        }
        return result;
    }
    
    /**
     * Marks every cell that has a sum formula in orange, keyed by row id, separator and column id;
     * formulas whose row or column is not in the definition are skipped.
     */
    @Override
    public Map<String,Object> getExpandedClickCells(Map<String,Object> params){
        Map<String,Object> m = new HashMap<String,Object>();
        String reportId = (String)params.get("reportId"),dataDate = (String)params.get("dataDate"),bankId = (String)params.get("bankId");
        Report report = reportService.getReport(reportId,dataDate);//获取报表
        ReportDefine reportDefine = report.getReportDefine();
        Map<FormulaKey,Formula> formulas = report.getReportDefine().getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM);
        if(formulas == null)return m;
        for(FormulaKey key: formulas.keySet()){
            //行 列
            String rowId = key.getRowId(),colId = key.getColId();
            Row row = reportDefine.getRows().get(rowId);
            Col col = reportDefine.getCol(colId);
            if(null!=row&&null!=col){
                CalcResult calcResult = new CalcResult(reportId, bankId, dataDate, row, col, row.getRealRowNum());
                calcResult.setCls(CalcResult.CLS.b_orange.toString());
                //单元格
                m.put(rowId+ReportGlobalConfig.CELLID_SEPARATION+colId, calcResult);
            }
        }
        return m;
    }
    
}
