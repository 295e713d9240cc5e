/*
 * Backs the detail-data trace popup, which supplies only its page and the set of clickable cells.
 * getExpandedClickCells marks each trace-formula cell whose content starts with sqlId but not
 * sqlIdv, skipping expanded rows, with an orange CalcResult keyed by rowId, CELLID_SEPARATION and
 * colId. getExpandedPage renders auditQuery.js from a copy of the map filled in initModel plus a
 * localized title, and getExpandedDatas supplies no data.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.mvel.context.CalcResult;
import jes.ioc.s.beehive.ReportService;
import jes.subsystem.s.MessagesSupport;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 明细数据追溯面板，当注册到目标单元格中，效果参见{@link #getExpandedClickCells}
 *
 */
@Service
public class DetailDataTraceService extends DataFillExpandedFactory {

    private final static Logger logger = Logger.getLogger(DetailDataTraceService.class);

    @Autowired
    private ReportService reportService;

    private Map<String, Object> map = new HashMap<String, Object>();

    @PostConstruct
    private void initModel() {

        // 将自身实例化对象注册到service中
        register("detailDataTrace", this);
        setText("明细数据追溯");
        setTextId("jes.ioc.s.beehive.dataFillExpanded.DetailDataTraceService.textId");
        setIconCls("table-button");
        // Opens as a popup, not in the south region used by DetailDataTraceOldService.
        setRegion(REGION.popup.name());
        setDefPage("auditQuery.js");
        // 定义模板中变量处理

        map.put("expanded", false);
        map.put("text", getText());
        map.put("name", getType());
    }

    @Override
    public String getExpandedPage() {
        // Copies the shared map so the per-request title is never written into the field.
        Map<String, Object> map = new HashMap<String, Object>(this.map);
        /**
         * <li> 多语处理
         */
        map.put("auditQueryTitle",
                MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataFill.auditQuery.mxzstsxx", null, "", null));
        return TextTemplateUtil.mergingByClassPath("vm/beehive/" + getDefPage(), map);
    }

    /**
     * 本面板不提供数据，始终返回null
     */
    @Override
    public Object getExpandedDatas(Map<String, String> params) {
        return null;
    }

    /**
     * <p>
     * 标记配置了sqlId追溯公式的单元格
     */
    @Override
    public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
        /**
         * <li>注册值reportId,dataDate,bankId
         */
        Map<String, Object> m = new HashMap<String, Object>();
        String reportId = (String) params.get("reportId");
        String dataDate = (String) params.get("dataDate");
        String bankId = (String) params.get("bankId");
        Report report = reportService.getReport(reportId, dataDate);
        ReportDefine reportDefine = report.getReportDefine();
        /**
         * <li>只保留以sqlId开头但不以sqlIdv开头的trace公式
         */
        Map<FormulaKey, Formula> traceFormulas = reportDefine.getFormulasByType(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_TRACE);
        Map<FormulaKey, Formula> allFormulas = new HashMap<FormulaKey, Formula>();
        // With a null formula map nothing is marked and an empty map is returned.
        if (traceFormulas != null) {
            for (FormulaKey key : traceFormulas.keySet()) {
                Formula formula = traceFormulas.get(key);
                // The second test is needed because "sqlIdv" also starts with "sqlId"; for example
                // "sqlId(...)" is kept and "sqlIdv(...)" is not.
                if (formula.getContent().trim().startsWith("sqlId") && !formula.getContent().trim().startsWith("sqlIdv")) {
                    allFormulas.put(key, formula);
                }
            }
        }

        if (0 == allFormulas.size()) {
            return m;
        }

        for (FormulaKey key : allFormulas.keySet()) {
            String rowId = key.getRowId();
            String colId = key.getColId();
            /**
             * <li>修改cell格式成{@linkplain CalcResult}
             * <li>编码规则:rowId,colId以{@linkplain ReportGlobalConfig#CELLID_SEPARATION}连接
             */

            Row row = reportDefine.getRows().get(rowId);
            // Cells on expanded rows are never marked; the row is expected to exist for every
            // formula key.
            if (row.isExpend()) {
                continue;
            }
            Col col = reportDefine.getCol(colId);
            CalcResult calcResult = new CalcResult(reportId, bankId, dataDate, row, col, 0);
            calcResult.setCls(CalcResult.CLS.b_orange.toString());
            // The key is rowId, then CELLID_SEPARATION, then colId, matching
            // DetailDataTraceOldService.
            m.put(rowId + ReportGlobalConfig.CELLID_SEPARATION + colId, calcResult);
        }

        return m;
    }
}
