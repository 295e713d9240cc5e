/*
 * Fills and checks placeholders in Word documents through Apache POI. Each ${expr} is either
 * evaluated with ExpressEngine or looked up as a key in a value map. A ${name===expr} also stores
 * its result under name in the static commonVarMap, so later ${name} placeholders in the same pass
 * reuse it. A paragraph marked with $[...] is cloned once per map in a list, and each clone is
 * filled from its own map. Each document-level pass clears commonVarMap first, and is static
 * synchronized or delegates to one that is, because they all share that map.
 */
package jes.beehive.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.beehive.mvel.function.ExpressEngine;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;

/**
 * poi操作word文档工具类
 */
public class Poi4WordUtil {

    private static final Logger logger = Logger.getLogger(Poi4WordUtil.class);

    /**
     * Maps names defined by ${name===expr} to their computed text, across all paragraphs of one
     * pass.
     */
    private static Map<String, String> commonVarMap = new HashMap<String, String>();

    /**
     * 替换正文文本
     *
     * @param doc
     */
    public static void replaceInPara(XWPFDocument doc) {
        // A null map means every placeholder is evaluated as an expression.
        replaceInPara(doc, null);
    }

    /**
     * 替换正文文本
     *
     * @param doc
     * @param valueMap 变量信息
     */
    public static synchronized void replaceInPara(XWPFDocument doc, Map<String, Object> valueMap) {
        Iterator<XWPFParagraph> iterator = doc.getParagraphsIterator();
        XWPFParagraph para = null;
        // Cleared before and after, so this pass starts with no variables and leaves none behind.
        commonVarMap.clear();
        while (iterator.hasNext()) {
            para = iterator.next();
            if (valueMap == null) {
                replaceInPara(para);
            } else {
                replaceInPara(para, valueMap);
            }
        }
        commonVarMap.clear();
    }

    /**
     * 校验正文中的公式
     *
     * @param doc
     * @param templateId 模板id
     */
    public static synchronized List<Map<String, Object>> checkInPara(XWPFDocument doc, String templateId) {
        Iterator<XWPFParagraph> iterator = doc.getParagraphsIterator();
        XWPFParagraph para = null;
        commonVarMap.clear();
        List<Map<String, Object>> errorMsg = new LinkedList<Map<String, Object>>();
        while (iterator.hasNext()) {
            para = iterator.next();
            // Only evaluates formulas and does not replace text, though walkInParaConvert2Run
            // still merges the runs.
            checkInPara(para, errorMsg, templateId);
        }
        commonVarMap.clear();
        return errorMsg;
    }

    /**
     * 校验表格中的公式
     *
     * @param doc
     * @param templateId 模板id
     * @return
     */
    public static synchronized List<Map<String, Object>> checkInTable(XWPFDocument doc, String templateId) {
        Iterator<XWPFTable> iterator = doc.getTablesIterator();
        XWPFTable table = null;
        List<XWPFTableRow> rows = null;
        List<XWPFTableCell> cells = null;
        List<XWPFParagraph> paras = null;
        List<Map<String, Object>> errorMsg = new LinkedList<Map<String, Object>>();
        // A name defined in an earlier cell stays known for every later cell in this pass.
        commonVarMap.clear();
        while (iterator.hasNext()) {
            table = iterator.next();
            rows = table.getRows();
            for (XWPFTableRow row : rows) {
                cells = row.getTableCells();
                for (XWPFTableCell cell : cells) {
                    paras = cell.getParagraphs();
                    for (XWPFParagraph para : paras) {
                        checkInPara(para, errorMsg, templateId);
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * 替换表格中的文本
     *
     * @param doc
     * @param valueMap 变量值
     */
    public static synchronized void replaceInTable(XWPFDocument doc, Map<String, Object> valueMap) {
        Iterator<XWPFTable> iterator = doc.getTablesIterator();
        XWPFTable table = null;
        List<XWPFTableRow> rows = null;
        List<XWPFTableCell> cells = null;
        List<XWPFParagraph> paras = null;
        commonVarMap.clear();
        while (iterator.hasNext()) {
            table = iterator.next();
            rows = table.getRows();
            for (XWPFTableRow row : rows) {
                cells = row.getTableCells();
                for (XWPFTableCell cell : cells) {
                    paras = cell.getParagraphs();
                    for (XWPFParagraph para : paras) {
                        if (valueMap == null) {
                            replaceInPara(para);
                        } else {
                            replaceInPara(para, valueMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * 替换表格中的文本
     *
     * @param doc
     */
    public static void replaceInTable(XWPFDocument doc) {
        replaceInTable(doc, null);
    }


    /**
     * 按循环变量展开并替换正文文本
     *
     * @param doc
     * @param commonMap 公共变量
     * @param valueList 变化变量
     */
    public static synchronized void replaceInPara4Each(XWPFDocument doc, Map<String, Object> commonMap, List<List<Map<String, Object>>> valueList) {
        List<XWPFParagraph> paragraphs = doc.getParagraphs();
        int count = paragraphs.size();
        commonVarMap.clear();
        int eachParaSize = 0;
        for (int i = 0; i < count; i++) {
            XWPFParagraph para = paragraphs.get(i);
            // Only paragraphs containing $[...] are expanded; the n-th such paragraph takes
            // valueList.get(n).
            Matcher m = matcherEach(para.getParagraphText());
            if (m.find()) {
                // Strips the $[ and ] marks from the template first, so the clones carry only
                // ${...} placeholders.
                removeEachMark(para);
                for (Map<String, Object> v : valueList.get(eachParaSize)) {
                    // A paragraph inserted at a cursor on the template lands just before it, so
                    // the clones appear above it in list order.
                    XmlCursor newCursor = para.getCTP().newCursor();
                    XWPFParagraph newPara = doc.insertNewParagraph(newCursor);
                    newCursor.dispose();
                    copyXWPFParagraph(para, newPara);
                    replaceInPara(newPara, v);
                    // Each insert shifts the template down one index; i and count follow it,
                    // keeping the loop aligned with the live paragraph list.
                    i++;
                    count++;
                }
                // E.g. template at 3 with two maps: the clones take 3 and 4, so the template and i
                // are at 5; i-- gives 4, the template is removed, and the loop's i++ resumes at 5,
                // on the paragraph that followed.
                i--;
                count--;
                removeXWPFParagraph(para);
                eachParaSize++;
            }
        }
        // Fills the rest from commonMap; this call clears commonVarMap, so definitions made inside
        // the clones are not visible here.
        replaceInPara(doc, commonMap);
        commonVarMap.clear();
    }



    /**
     * 替换段落中的文本
     *
     * @param para
     * @param valueMap
     */
    private static void replaceInPara(XWPFParagraph para, Map<String, Object> valueMap) {
        // After this whole-paragraph check, matching is done per run, so a placeholder is replaced
        // only if it lies inside one run after merging.
        if (matcher(para.getParagraphText()).find()) {
            List<XWPFRun> runs = walkInParaConvert2Run(para);
            for (int i = 0; i < runs.size(); i++) {
                XWPFRun run = runs.get(i);
                String runText = run.getText(0);
                if (runText == null) {
                    continue;
                }
                Matcher m = matcher(runText);
                // The matcher walks the original run text while runText gathers the replacements.
                while (m.find()) {
                    String formula = StringUtil.toSemiangle(m.group(1));
                    try {
                        if (hashVar(formula)) {
                            // E.g. "total===a+b" gives "total" and "a+b"; the result for "a+b"
                            // replaces the placeholder and is stored under "total".
                            String[] vars = formula.split("===");
                            String r = (valueMap == null ? ExpressEngine.calc(vars[1]).toString() :
                                    valueMap.get(vars[1]) == null ? formula : valueMap.get(vars[1]).toString());
                            runText = StringUtils.replace(runText, m.group(0), r);
                            commonVarMap.put(vars[0].trim(), r);
                        } else {
                            // A name defined earlier in this pass reuses its stored value.
                            if (commonVarMap.containsKey(formula)) {
                                runText = StringUtils.replace(runText, m.group(0), commonVarMap.get(formula));
                            } else {
                                String r = (valueMap == null ? ExpressEngine.calc(formula).toString() :
                                        valueMap.get(formula) == null ? formula : valueMap.get(formula).toString());
                                runText = StringUtils.replace(runText, m.group(0), r);
                            }
                        }
                    } catch (Exception e) {
                        // A failing placeholder is logged and left as it is; the next ones in the
                        // run are still handled.
                        logger.warn("公式解析失败:" + formula, e);
                    }
                }
                run.setText(runText, 0);
            }
        }
    }


    /**
     * 替换段落中的文本
     *
     * @param para
     */
    private static void replaceInPara(XWPFParagraph para) {
        replaceInPara(para, null);
    }



    private static void checkInPara(XWPFParagraph para, List<Map<String, Object>> errorMsg, String templateId) {
        if (matcher(para.getParagraphText()).find()) {
            List<XWPFRun> runs = walkInParaConvert2Run(para);
            for (int i = 0; i < runs.size(); i++) {
                XWPFRun run = runs.get(i);
                String runText = run.getText(0);
                if (runText == null) {
                    continue;
                }
                Matcher m = matcher(runText);
                while (m.find()) {
                    String formula = StringUtil.toSemiangle(m.group(1));
                    try {
                        if (hashVar(formula)) {
                            String[] vars = formula.split("===");
                            // Each formula is evaluated only to see whether it throws; definitions
                            // are still stored, so later uses of the name skip evaluation.
                            String r = ExpressEngine.calc(vars[1]).toString();
                            commonVarMap.put(vars[0].trim(), r);
                        } else {
                            if (!commonVarMap.containsKey(formula)) {
                                ExpressEngine.calc(formula).toString();
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("公式解析失败",e);
                        // One entry per failing formula: templateId, formula and the exception
                        // message as errorInfo.
                        Map<String, Object> map = MapUtil.mapAnything(new Object[]{"templateId", templateId,
                                "formula", formula, "errorInfo", e.getMessage()});
                        errorMsg.add(map);
                    }
                }
            }
        }
    }


    /**
     * 将段落里样式相同的相邻run合并，并移除空的run
     *
     * @param para
     * @return
     */
    private static List<XWPFRun> walkInParaConvert2Run(XWPFParagraph para){
        XWPFRun preRun = null;
        List<XWPFRun> runs = para.getRuns();
        for (int i = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i);
            String preStyle = getStyle(preRun);
            String style = getStyle(run);
            // Adjacent runs with the same font family, size, color, underline and subscript are
            // joined into the first run of the group, and the rest are emptied. E.g. "${na" and
            // "me}" become "${name}" and "".
            if (i > 0 && style.equals(preStyle) && run.getText(0) != null && preRun.getText(0) != null) {
                preRun.setText(preRun.getText(0) + run.getText(0), 0);
                run.setText("", 0);
            } else {
                preRun = runs.get(i);
            }
        }
        // Goes from the end so earlier indexes stay valid; runs whose text is "" are removed, and
        // runs with no text element are kept.
        for (int i = runs.size() - 1; i > -1; i--) {
            XWPFRun run = runs.get(i);
            if ("".equals(run.getText(0))) {
                para.removeRun(i);
            }
        }
        return runs;
    }

    /**
     * 获取样式
     */
    private static String getStyle(XWPFRun run) {
        if (run == null) {
            return "";
        }
        return (run.getFontFamily() + "*" + run.getFontSize() + "*" + run.getColor() + "*"
                + run.getUnderline() + "*" + run.getSubscript());
    }

    /**
     * 匹配公式变量
     *
     * @param str
     * @return
     */
    private static Matcher matcher(String str) {
        // Lazy, so "${a}x${b}" yields two matches whose group(1) is "a" and "b".
        Pattern pattern = Pattern.compile("\\$\\{(.+?)\\}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        return matcher;
    }


    /**
     * 匹配循环变量
     * @param str
     * @return
     */
    private static Matcher matcherEach(String str) {
        Pattern pattern = Pattern.compile("\\$\\[(.+?)\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        return matcher;
    }


    /**
     * 是否含有普通变量
     *
     * @param str
     * @return
     */
    private static boolean hashVar(String str) {
        // True when the text has three '=' signs in a row, the marker of a definition.
        Pattern pattern = Pattern.compile("\\={3}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    public static void main(String[] args) {
        // Prints the ${2+2} and ${1+1} matches and their bodies; $[2+2] does not fit this pattern.
        Matcher m = matcher("AAAAgdsaf$[2+2]kjds${2+2}ajdsahdsa${1+1}safdghdsa");
        while (m.find()) {
            System.out.println(m.group(0));
            System.out.println(m.group(1));
        }
        Matcher m2 = matcherEach("$[$[被执行人（或其他法律地位）${KHZH}在我行××××账户内的存款已被冻结，已冻结可用金额人民币（或其他币种）××元，额度冻结金额人民币（或其他币种）××元，冻结期限自×年×月×日*时*分至×年×月×日*时*分.]]");
        while (m2.find()) {
            System.out.println(m2.group(0));
            System.out.println(m2.group(1));
        }

        String abc = " AAAgdsaf$[2+2]====${2+2}ajdsahdsa${1+1}safdghdsa";
        Pattern pattern = Pattern.compile("\\={3}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(abc);
        matcher.find();
    }



    private static void removeEachMark(XWPFParagraph para) {
        String preStr = "";
        List<XWPFRun> runs = para.getRuns();
        int runcount = runs.size();
        // Runs up to the one where the gathered text first contains "$[" are removed, and that run
        // gets the gathered text minus "$[", e.g. "$" and "[Hi" become one run "Hi". Empty runs
        // are skipped.
        for (int r = 0; r < runcount; r++) {
            XWPFRun run = runs.get(r);
            String text = run.getText(0);
            if (!StringUtil.isEmpty(text)) {
                preStr += text;
                if (preStr.contains("$[")) {
                    run.setText(preStr.replace("$[", ""), 0);
                    break;
                } else {
                    // Stays on index r, which now holds the next run.
                    para.removeRun(r);
                    r--;
                    runcount--;
                }
            }
        }
        runs = para.getRuns();
        runcount = runs.size();
        XWPFRun run = runcount > 0 ? runs.get(runcount - 1) : null;
        String text = run == null ? null : run.getText(0);
        // Only the last run is examined: if it is exactly "]" it is removed, otherwise one
        // trailing "]" is cut.
        if (text != null && text.endsWith("]")) {
            if (text.equals("]")) {
                para.removeRun(runcount - 1);
            } else {
                run.setText(text.substring(0, text.length() - 1), 0);
            }
        }
    }


    private static void copyXWPFParagraph(XWPFParagraph source, XWPFParagraph aim) {
        List<XWPFRun> runs = source.getRuns();
        // Copies the paragraph properties, then a copy of each run's XML, so the clone keeps the
        // formatting and the placeholders.
        aim.getCTP().addNewPPr().set(source.getCTP().getPPr());
        for (XWPFRun run : runs) {
            XWPFRun createRun = aim.createRun();
            createRun.getCTR().set(run.getCTR().copy());
        }
    }


    private static void removeXWPFParagraph(XWPFParagraph para) {
        XWPFDocument document = para.getDocument();
        // The position counts all body elements, not only paragraphs.
        int posOfParagraph = document.getPosOfParagraph(para);
        document.removeBodyElement(posOfParagraph);
    }


    public static void main2(String[] args) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream("E:\\test\\冻结、轮候冻结存款.docx");
            fos = new FileOutputStream("E:\\test\\冻结、轮候冻结存款12.docx");
            XWPFDocument doc = new XWPFDocument(fis);
            List<XWPFParagraph> paragraphs = doc.getParagraphs();
            int count = paragraphs.size();
            // Copies each marked paragraph's XML into a new paragraph inserted before it; i++
            // steps over the shifted template.
            for (int i = 0; i <= count; i++) {
                XWPFParagraph para = paragraphs.get(i);
                Matcher m = matcherEach(paragraphs.get(i).getParagraphText());
                if (m.find()) {
                    removeEachMark(para);
                    XmlCursor newCursor = para.getCTP().newCursor();
                    XWPFParagraph newPara = doc.insertNewParagraph(newCursor);
                    newPara.getCTP().set(para.getCTP());
                    newCursor.dispose();
                    i++;
                }
            }
            removeXWPFParagraph(paragraphs.get(6));
            doc.write(fos);

            doc.close();

        } catch (Exception e) {

        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {

            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {

            }
        }
    }


}
