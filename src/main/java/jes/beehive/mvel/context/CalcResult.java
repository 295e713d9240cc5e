/*
 * Carries one computed formula result for display: report, bank and date identity, row and column,
 * the computed and real values as strings, a flag, a style class and an operator id. Results form
 * a tree through the child list, and a named view map holds extra indicator values in insertion
 * order with its size kept in viewSize.
 */
package jes.beehive.mvel.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;

/**
 * mvel表达式解析窗体信息
 */
public class CalcResult {

    /**
     * The cls field is a plain String and none of these constants is referenced in this class, so
     * any name can be stored.
     */
    public enum CLS {
        yellow, red, b_orange, red2
    }

    // 报表id
    private String reportId;

    // 机构id
    private String bankId;

    // 数据日期
    private String dataDate;

    private Row row;

    private Col col;

    // 计算出的值
    private String value = "0";

    // 真实的值
    private String realValue = "0";

    private Formula formula;

    /**
     * Delegates to the five-argument constructor and then sets rowNum, which otherwise stays 0.
     */
    public CalcResult(String reportId, String bankId, String dataDate, Row row,
            Col col, int rowNum) {
        this(reportId, bankId, dataDate, row, col);
        this.rowNum = rowNum;
    }

    /**
     * value and realValue keep their "0" defaults, flag stays null and the child list starts
     * empty.
     */
    public CalcResult(String reportId, String bankId, String dataDate, Row row,
            Col col) {
        super();
        this.reportId = reportId;
        this.bankId = bankId;
        this.dataDate = dataDate;
        this.row = row;
        this.col = col;
    }

    /**
     * Boxed, so it has three states: null until setFlag is called, then true or false.
     */
    private Boolean flag;

    private int rowNum;

    private String operId;

    private String cls;

    /**
     * addChild and addChilds append to this list; setChilds replaces the reference, so later
     * appends go into the list the caller passed.
     */
    private List<CalcResult> childs = new ArrayList<CalcResult>();

    /**
     * 指标视图
     */
    private Map<String, String> viewMap = new LinkedHashMap<String, String>();

    /**
     * 指标视图个数
     */
    private int viewSize = 0;

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public CalcResult() {
    }

    /**
     * Joins row and column names with a dot, e.g. row "A01" and column "B" give "A01.B"; if either
     * is missing, as after the no-argument constructor, the result is "".
     */
    public String getName() {
        if (null != row && null != col) {
            return row.getRowName() + "." + col.getColName();
        } else {
            return "";
        }
    }

    public void addChild(CalcResult vr) {
        this.childs.add(vr);
    }
    
    /**
     * viewSize is refreshed after every put; putting a name that already exists replaces its value
     * and leaves the size unchanged.
     */
    public void putView(String name, String value) {
        this.viewMap.put(name, value);
        this.viewSize = this.viewMap.size();
    }

    public void addChilds(List<CalcResult> list) {
        this.childs.addAll(list);
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getDataDate() {
        return dataDate;
    }

    public void setDataDate(String dataDate) {
        this.dataDate = dataDate;
    }

    public Row getRow() {
        return row;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    public Col getCol() {
        return col;
    }

    public void setCol(Col col) {
        this.col = col;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public List<CalcResult> getChilds() {
        return childs;
    }

    public void setChilds(List<CalcResult> childs) {
        this.childs = childs;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public String getCls() {
        return cls;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }

    public String getRealValue() {
        return realValue;
    }

    public void setRealValue(String realValue) {
        this.realValue = realValue;
    }

    public Map<String, String> getViewMap() {
        return viewMap;
    }

    /**
     * Does not update viewSize, so getViewSize reports the old count until the next putView.
     */
    public void setViewMap(Map<String, String> viewMap) {
        this.viewMap = viewMap;
    }

    public int getViewSize() {
        return viewSize;
    }

}
