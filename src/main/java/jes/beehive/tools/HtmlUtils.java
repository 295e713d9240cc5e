/*
 * Builds the editable HTML of a report by filling a page template with one input per cell, each
 * made by a CellHandler. buildEditHtml prefixes a hidden field holding the column map as JSON. It
 * then picks the plain or the row-repeating builder by report.isRowLength(). Both builders key
 * cell markup as rowId#colId and merge it into the page with StringUtil.makeTruthString.
 * splitCssAndHtml separates a page's style blocks from the rest.
 */
package jes.beehive.tools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.tools.EasyMap;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

public class HtmlUtils {
    
    public static String buildEditHtml(ReportData reportData, String html, Map<String, String> hfv, CellHandler cellHandler) {
        Report report = reportData.getReport();
        Collection<Col> cols = report.getReportDefine().getCols().values();
        Map<Integer, Map<String, String>> colsMap = new HashMap<Integer, Map<String, String>>();
        for(Col col : cols){
            // Maps each real column number to that column's id and name; it is serialised to JSON
            // inside single quotes in the hidden input.
            colsMap.put(col.getRealColNum(),new EasyMap().putValue("id", col.getColId()).putValue("name", col.getColName()));
        }
        EasyMap<String, String> m = new EasyMap<String, String>();
        String colsStr = TextTemplateUtil.mergingByString("<input type=\"hidden\" name=\"colsMap\" value='$!{colsMap}' />",
                m.putValue("colsMap", StringUtil.jsonFromObject(colsMap)));
        if (report.isRowLength()) {
            return colsStr+buildExpandEditHtml(reportData, html, hfv, cellHandler);
        }

        return colsStr+buildNormalEditHtml(reportData, html, hfv, cellHandler);
    }
    
    private static String buildNormalEditHtml(ReportData reportData, String html, Map<String, String> hfv, CellHandler cellHandler){
        Report report = reportData.getReport();
        ReportDefine reportDefine = report.getReportDefine();
        Collection<Row> rows = reportDefine.getRowValues(); 
        Collection<Col> cols = reportDefine.getColValues();
        for (Row row : rows) {
            String rowId = row.getRowId();
            for (Col col : cols) {
                String colId = col.getColId();
                // Writes into the caller's hfv map, so the entries remain after the call; every
                // row and column pair gets an entry.
                hfv.put(getKey(rowId, colId), cellHandler.getTDContent(reportDefine.getCell(rowId, colId), reportData.get(rowId, colId)));
            }
        }
        return StringUtil.makeTruthString(html, hfv);
    }
    
    private static String buildExpandEditHtml(ReportData reportData, String html, Map<String, String> hfv, CellHandler cellHandler){
        Report report = reportData.getReport();
        ReportDefine reportDefine = report.getReportDefine();
        Collection<Row> rows = reportDefine.getRowValues(); 
        Collection<Col> cols = reportDefine.getColValues();
        if (report.isRowLength()) {
            for (Row row : rows) {
                String rowId = row.getRowId();
                Map<String, String> emodel = new HashMap<String, String>();
                StringBuffer expandHtmlBuffer = new StringBuffer();
                // Every <tr id="rowId">…</tr> of the page, rendered below once per data row.
                String expandHtml = getExpandHtml(html, rowId);
                int start = reportData.getStart(rowId);
                // A start of 0 or less means no data rows, so the fragment is rendered once with
                // an empty CellValue built from the cell.
                if (0<start) {
                    int end = reportData.getEnd(rowId);
                    for (int r = start; r <= end; r++) {
                        for (Col col : cols) {
                            String colId = col.getColId();
                            // Data is read by row number r and real column number but stored under
                            // the template key, so each pass overwrites emodel; start 3 and end 5
                            // render the fragment three times.
                            emodel.put(getKey(rowId, colId), cellHandler.getTDContent(reportDefine.getCell(rowId, colId), reportData.get(r, col.getRealColNum())));
                        }
                        expandHtmlBuffer.append(StringUtil.makeTruthString(expandHtml, emodel));
                    }
                } else {
                    for (Col col : cols) {
                        String colId = col.getColId();
                        CellValue cellValue = new CellValue(reportDefine.getCell(rowId, colId));
                        emodel.put(getKey(rowId, colId), cellHandler.getTDContent(reportDefine.getCell(rowId, colId), cellValue));
                    }
                    expandHtmlBuffer.append(StringUtil.makeTruthString(expandHtml, emodel));
                }
                // An empty fragment means the page has no <tr> for this row; replacing "" would
                // insert the rendered text between every character.
                if (expandHtml.length() > 0) {
                    html = html.replace(expandHtml, expandHtmlBuffer.toString());
                }
            }
        } else {
            for (Row row : rows) {
                String rowId = row.getRowId();
                for (Col col : cols) {
                    String colId = col.getColId();
                    hfv.put(getKey(rowId, colId), cellHandler.getTDContent(reportDefine.getCell(rowId, colId), reportData.get(rowId, colId)));
                }
            }
        }
        // When isRowLength() is true, the row loop fills emodel instead, so hfv holds only the
        // caller's entries.
        return StringUtil.makeTruthString(html, hfv);
    }
    
    private static String getKey(String rowId, String colId) {
        // E.g. row "r1" and column "c2" give "r1#c2".
        return rowId + "#" + colId;
    }
    
    private static String getExpandHtml(String sourceHtml, String rowId) {
        String r = "";
        // Lazy up to the first </tr>, so each row element is one match; all matches are
        // concatenated, and "" is returned when none match.
        String regForExpandTag = "<\\s*tr\\s*id=\\s*\""+rowId+"\"\\s*([\\s\\S]+?)</tr>";
        Pattern p = Pattern.compile(regForExpandTag); // 匹配模式
        Matcher m = p.matcher(sourceHtml);
        while (m.find()) {
            r += m.group();
        }
        return r;
    }
    
    public static void main(String[] args) {
        System.out.println(getExpandHtml("<a><tr id=\"a\">f</tr><tr id=\"a\">g</tr></a>","a"));
    }
    
    public static String[] splitCssAndHtml(String sourceHtml){
        if(sourceHtml == null){
            sourceHtml = "";
        }
        String[] ss = new String[2];
        String regForExpandTag = "<style[^>]*?>[\\s\\S]*?<\\/style>";
        Pattern p = Pattern.compile(regForExpandTag); // 匹配模式
        Matcher m = p.matcher(sourceHtml);
        while (m.find()) {
            // ss[0] stays null when there is no style block; otherwise it holds all blocks joined
            // in order.
            ss[0] = ss[0] == null ? m.group() : ss[0] + m.group();
        } 
        // replaceAll resets the matcher first, so the find loop above does not affect it.
        ss[1] = m.replaceAll(""); // 将原文件的<style>.......</style>替换
        return ss;
    }

}
