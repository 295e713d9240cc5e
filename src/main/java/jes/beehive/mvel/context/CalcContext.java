/*
 * Holds the state one MVEL formula evaluation reads: the shared TaskContext, the ReportData being
 * computed, the current Formula, the report frequency, and batch row and cell details. The
 * two-argument constructor registers the report data in the task's report cache and derives the
 * frequency from the report's frequency setting. Engine installs an instance with
 * MvelContextManager.setContext, and the variable resolver and debugInfo4ErrorExpress fetch it
 * back from there. The report getters read straight through reportData, so reportData must be set
 * before they are called.
 */
package jes.beehive.mvel.context;

import jes.beehive.entity.design.Formula;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.model.report.reportdata.ReportDataKey;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;

import org.apache.log4j.Logger;
import org.mvel2.MvelContext;
import org.mvel2.MvelContextManager;

/**
 * mvel引擎计算上下文
 */
public class CalcContext extends MvelContext<String, Object> {

    /**
     * Used only by debugInfo4ErrorExpress.
     */
    private static final Logger logger = Logger.getLogger(CalcContext.class);

    private static final long serialVersionUID = 7082204826491790008L;

    private TaskContext taskContext;

    private ReportData reportData;

    private Formula formula;

    // 报表频度
    private Frequence frequence;

    // 批处理用的行号
    private int rowNum;

    private Cell cell;

    // 是否为批量处理
    private boolean isBatch = false;

    private boolean isRecord = false;

    private String operType;

    /**
     * Leaves reportData and frequence null; the report getters throw NullPointerException until
     * setReportData is called, and frequence stays null because setReportData does not derive it.
     */
    public CalcContext(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public CalcContext(TaskContext taskContext, ReportData reportData) {
        this.taskContext = taskContext;
        this.reportData = reportData;
        // Makes this ReportData findable by report id, data date and bank id for every context
        // sharing the same TaskContext; an entry already cached under an equal key is replaced.
        this.taskContext.getReportDataCache().put(
                new ReportDataKey(reportData.getReportId(), reportData
                        .getDataDate(), reportData.getBankId()), reportData);
        FrequenceType frequenceType = FrequenceType
                .getTypeByString(getReport().getReportFreqence());
        // A frequency string that matches no FrequenceType falls back to monthly.
        if (frequenceType == null) {
            frequenceType = FrequenceType.month;
        }
        this.frequence = Frequence.getInstance(getDataDate(), frequenceType);
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public String getReportId() {
        return reportData.getReportId();
    }

    public String getBankId() {
        return reportData.getBankId();
    }

    public String getDataDate() {
        return reportData.getDataDate();
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public Report getReport() {
        return reportData.getReport();
    }

    public Frequence getFrequence() {
        return frequence;
    }

    public boolean isBatch() {
        return isBatch;
    }

    public void setBatch(boolean isBatch) {
        this.isBatch = isBatch;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setRecord(boolean isRecord) {
        this.isRecord = isRecord;
    }

    public TaskContext getTaskContext() {
        return taskContext;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    /**
     * 当前上下文中存在公式时, 输出上下文信息以便定位元数据定义错误
     */
    public static void debugInfo4ErrorExpress() {
        // 出错上下文
        CalcContext context = (CalcContext) MvelContextManager.getContext();
        // Logs only while a context is installed and has a formula, which Engine.calc sets before
        // evaluating; outside formula evaluation nothing is written.
        if (null != context && null!= context.getFormula()) {
            logger.warn("公式包含元数据定义错误的对象:" + context.toString());
        }
    }
}
