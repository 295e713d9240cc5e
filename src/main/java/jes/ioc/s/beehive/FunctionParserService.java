/*
 * Turns a formula expression into a readable Chinese description. createDesc repeatedly pulls the
 * innermost function calls out of the expression into numbered FUNCTION_n placeholders. It then
 * walks those placeholders from last to first and looks up each function's description template in
 * the map that getFunctionMap builds from ExpressEngine's function list, keyed by name and
 * argument count. replaceParam fills that template with the call's arguments, sending calls named
 * v to getVfunctionDesc and the v overloads, which resolve report, row and column names through
 * the ReportService held by TaskContext. Finally the logical operators are spelled out in words.
 */
package jes.ioc.s.beehive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.beehive.entity.design.Caliber;
import jes.beehive.model.report.Report;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.function.ExpressEngine;
import jes.beehive.mvel.function.ExpressModel;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.Entry;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

@Service
public class FunctionParserService {
    /**
     * Records undefined functions, failed row or column lookups and conversion errors met while
     * describing a formula.
     */
    private static final Logger logger = Logger.getLogger(FunctionParserService.class);

    // 公式转描述的主方法。
    public static String createDesc(String expression, String date4CaliberId, String caliberId) {
        // Returns the described expression; an undefined function returns a fixed message instead,
        // while any other failure for one call is logged and leaves that call's placeholder in the
        // text.
        String tfName = null;  // 公式名称
        String tfVal = null;  // 公式内容
        String subVal = null;  // 截取的公式中参数部分
        String[] pval = new String[]{};  // 截取公式参数并放入数组中
        int startNum = 0; // (起始位置
        String paraNum = null;
        String reg = "\\([^\\(\\)]*\\)|\\w+\\([^\\(\\)]*\\)";  // 匹配内部不含括号的括号内容，或紧跟函数名的此类函数调用
        List<Entry<String, String>> fs = new LinkedList<Entry<String, String>>(); // 放查找到的键值对
        HashSet<String> set = new HashSet<String>(); // 判断所传参数是否可以为任意数量的表达式存进set
        HashMap<String, ExpressModel> descMap = getFunctionMap(set); // 把描述与函数名对应
        // The pattern only matches brackets with no brackets inside, so each pass peels off the
        // innermost level; e.g. min(sq(),125,36)+1 first yields sq() as FUNCTION_1, then
        // min(FUNCTION_1,125,36) as FUNCTION_2, leaving FUNCTION_2+1.
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(expression);
        while (m.find()) {// 遍历正则表达式匹配到的内容
            String f = m.group();
            if (f.startsWith("(") && f.endsWith(")")) { //如果公式内容没有函数名则替换为全角的括号（）
                // Making plain brackets full-width stops the pattern from finding them again,
                // which is what lets the loop end.
                String val = f.replace("(", "（").replace(")", "）");
                expression = StringUtils.replace(expression, f, val);  // 将原公式不是函数的部分替换成中文的括号
            } else {  //如果公式内容带有函数名则把内容替换为函数占位符
                // Numbers follow discovery order, so inner calls get lower numbers than the calls
                // that contain them.
                String key = "FUNCTION_" + (fs.size() + 1);
                fs.add(new Entry<String, String>(key, f));  // 将新的键值对（占位符名称，函数）放入list中
                expression = StringUtils.replace(expression, f, key);
            }
            // Every replacement removes one match from the new string, so the loop ends once no
            // bracket pair without inner brackets is left.
            m = p.matcher(expression); // 公式已被替换，重新匹配
        }
        // Going from last to first expands outer calls before inner ones: an outer description
        // still holds the inner FUNCTION_n text, which a later pass replaces, and FUNCTION_10 is
        // replaced before FUNCTION_1 could be matched inside it.
        for (int i = fs.size() - 1; i >= 0; i--) {  // 倒序遍历括号中不含有括号的公式
            Entry<String, String> entry = fs.get(i);
            tfVal = entry.getValue();  // 取出函数表达式
            startNum = tfVal.indexOf("(");  // 将括号起始位置
            tfName = tfVal.substring(0, startNum);  // 取出公式名称
            subVal = tfVal.substring(startNum + 1, tfVal.length() - 1).trim();   // 取出参数部分内容
            // Splitting on every comma is enough because nested calls are already placeholders,
            // e.g. min(FUNCTION_1,125,36) gives [FUNCTION_1, 125, 36].
            pval = subVal.split(",");  // 截取公式参数并放入数组中
            // 确定参数个数，用于查找对应的描述
            if ("".equals(subVal)) {
                // An empty argument list uses suffix 0 and a null pval, which replaceParam treats
                // as the no-argument case.
                paraNum = "0";
                pval = null;
            } else if (set.contains(tfName)) {
                // Names that getFunctionMap put in set, whose description contains '...', look up
                // the name_all entry whatever the argument count.
                paraNum = "all";  // 参数个数不定的函数
            } else {
                // Otherwise the key suffix is the argument count, e.g. min_3.
                paraNum = pval.length + "";
            }
            try {
                // A name and count with no entry makes get return null, so getDescription throws
                // the NullPointerException handled below.
                String description = descMap.get(tfName + "_" + paraNum).getDescription();
                // The description goes through MessagesSupport.getMessage with itself as the
                // fallback, as getFunctionMap does before counting parameters.
                description = MessagesSupport.getMessage(description, null, description, null);
                // quoteReplacement keeps any $ or backslash in the filled description literal in
                // the replaced text.
                expression = expression.replaceAll(fs.get(i).getKey(), Matcher.quoteReplacement(replaceParam(description, pval, tfName, date4CaliberId, caliberId)));  // 用函数描述替换占位符
            } catch (NullPointerException e) {
                logger.warn("有未定义的函数或者没有符合条件的数据", e);
                // One undefined function stops the whole conversion and returns this message
                // instead of a partial description.
                return "公式中包含未定义的函数,请确认公式的正确性;注：sql取数不能进行公式解释.";
            } catch (Exception e) {
                // Other failures are only logged; the loop goes on and that placeholder stays in
                // the result.
                logger.error("公式转换错误", e);
            }
        }
        // Runs after all placeholders are expanded, so operators that came in through argument
        // text are translated as well.
        if (expression.indexOf("||") != -1) {   // 判断有无逻辑运算符
            expression = expression.replace("||", "或者");
        }
        if (expression.indexOf("&&") != -1) {   // 判断有无逻辑运算符
            expression = expression.replace("&&", "并且");
        }
        return expression;
    }

    /**
     * 将描述配置的内容替换为公式调用时输入的值
     */
    public static String replaceParam(String description, String[] pval, String functioName, String date4CaliberId, String caliberId) {
        // desc[0] is the signature part, whose brackets name the parameters, and desc[1] is the
        // text template filled from them.
        String[] desc = description.split(";");
        HashMap<String, String> descMapping = null;
        // pval is null only for a call with no arguments; the text after the first ';' is
        // returned, or the whole description when it has no ';'.
        if (pval == null) {
            if (description.indexOf(";") != -1) {
                return desc[1];
            } else {
                return description;
            }
        }
        // Calls named v, in any letter case, skip the template and are described from report
        // metadata by argument count.
        if ("v".equalsIgnoreCase(functioName)) {
            String mappingDesc = getVfunctionDesc(caliberId, date4CaliberId, pval, pval.length);
            return mappingDesc;
        }
        String alldesc = "";
        // For a variable-length signature the arguments are joined back into one value named all,
        // e.g. 20, 21, 22 and 36 become "20,21,22,36".
        if (desc[0].indexOf("...") != -1) {// 判断所传参数个数不固定
            for (int i = 0; i < pval.length; i++) {
                alldesc += pval[i] + ",";
            }
            // Drops the trailing comma; pval has at least one element here because an empty
            // argument list arrives as null.
            alldesc = alldesc.substring(0, alldesc.length() - 1);
            return StringUtil.makeTruthString(desc[1], new EasyMap().putValue("all", alldesc));
        }
        // Otherwise each parameter name in desc[0] is matched to an argument by position, and the
        // template is filled from that map.
        descMapping = replaceMapping(desc[0], pval);
        description = StringUtil.makeTruthString(desc[1], descMapping);
        return description;
    }

    /**
     * 处理V函数，根据参数个数来选择对应的V函数方法，给不同数量的参数配置不同的描述
     */
    public static String getVfunctionDesc(String caliberId, String date4CaliberId, String[] pval, int paraNum) {
        // Chooses the v overload by argument count: 1 gives a date-only text, 2 to 4 go through
        // the chained overloads, and five or more use only the first five arguments.
        String desc = "";
        if (paraNum == 1) {
            desc = v(pval[0]);
        } else if (paraNum == 2) {
            desc = v(pval[0], pval[1], date4CaliberId, caliberId);
        } else if (paraNum == 3) {
            desc = v(pval[0], pval[1], pval[2], date4CaliberId, caliberId);
        } else if (paraNum == 4) {
            desc = v(pval[0], pval[1], pval[2], pval[3], date4CaliberId, caliberId);
        } else {
            desc = v(pval[0], pval[1], pval[2], pval[3], pval[4], date4CaliberId, caliberId);
        }
        return desc;
    }

    /**
     * 将描述配置的内容替换为公式调用时输入的值
     */
    private static HashMap<String, String> replaceMapping(String description, String[] pval) {
        // A LinkedHashMap keeps signature order; only the first '(' and the first ')' are used,
        // e.g. f(a,b) with arguments [1,2] gives {a=1, b=2}, and a space after a comma stays part
        // of the following name.
        HashMap<String, String> descMapping = new LinkedHashMap<String, String>();
        int startNum = description.indexOf("(");
        int endNum = description.indexOf(")");
        description = description.substring(startNum + 1, endNum).trim();
        String[] desc = description.split(",");
        for (int i = 0; i < desc.length; i++) {
            descMapping.put(desc[i], pval[i]);
        } // 将描述表达式与所传值一一对应存入map中
        return descMapping;
    }

    /**
     * 将函数的name_参数个数与描述对应，通过该Map进行描述替换
     */
    public static HashMap<String, ExpressModel> getFunctionMap(HashSet<String> set) {
        // Each function's localized description gives its parameter count through getParamNum, and
        // the entry is stored under name_count, e.g. min_3 or level_all; set is filled as a side
        // effect.
        String descParamNum = "0";
        List<ExpressModel> fsList = ExpressEngine.getFunctionList();
        HashMap<String, ExpressModel> descMap = new HashMap<String, ExpressModel>();
        for (int i = 0; i < fsList.size(); i++) {
            ExpressModel expressmodel = fsList.get(i);
            descParamNum = getParamNum(MessagesSupport.getMessage(expressmodel.getDescription(), null, expressmodel.getDescription(), null));
            // A later function with the same name and count replaces the earlier entry.
            descMap.put(expressmodel.getName() + "_" + descParamNum, expressmodel);  // 一个name_ParaNum对应一个描述
            // This test reads the raw description, not the localized text used for the count.
            if (fsList.get(i).getDescription().indexOf("...") != -1) {
                set.add(expressmodel.getName());
            }
        }
        return descMap;
    }

    /**
     * 根据函数的描述确定参数个数
     */
    public static String getParamNum(String description) {
        // Returns "all" when the text all appears anywhere; otherwise counts '$' characters, so a
        // description with two of them gives "2" and one with none gives "0".
        int num = -1;
        int paramNum = 0;
        if (description.indexOf("all") != -1) {  // 判断描述里面有没有"all"
            return "all";
        }
        // num holds the position of the last '$' found, so each search starts just past it.
        while (description.indexOf("$", num + 1) != -1) {  // 确定参数个数的方法
            num = description.indexOf("$", num + 1);
            paramNum++;
        }
        return paramNum + "";
    }

    /**
     * 函数V1的描述，取本单元本期数值
     *
     * @param dataDate @return V(20130630) ---&gt; 本单元格数据日期为:20130630的值
     */
    private static String v(String dataDate) {
        return "本单元格数据日期为:" + dataDate + "的值";
    }

    /**
     * 函数V2的描述，取本表指标为（rowId，colId）本期数值
     *
     * @param rowId  行指标名称
     * @param colId  列指标名称
     * @param caliberId 统计口径代码
     */
    private static String v(String rowId, String colId, String date4CaliberId, String caliberId) {
        // Current-report form: the null reportId passes through the five- and six-argument
        // overloads down to the full one, with dataDate and bankId null.
        return v(null, rowId, colId, date4CaliberId, caliberId);
    }

    /**
     * 函数V3的描述，取指标为（reportId,rowId,colId）的本期数值
     *
     * @param reportId 报表代码
     * @param rowId    行指标名称
     * @param colId    列指标名称
     * @param caliberId   统计口径代码
     */
    private static String v(String reportId, String rowId, String colId, String date4CaliberId, String caliberId) {
        return v(reportId, null, rowId, colId, date4CaliberId, caliberId);

    }

    /**
     * 函数V4的描述，取指标为（reportId,dataDate或bankId,rowId,colId）的本期数值
     *
     * @param reportId  报表代码
     * @param dataDateORbankId      日期或机构号
     * @param rowId     行指标名称
     * @param colId     列指标名称
     */
    private static String v(String reportId, String dataDateORbankId, String rowId, String colId, String date4CaliberId, String caliberId) {
        return v(reportId, dataDateORbankId, null, rowId, colId, date4CaliberId, caliberId);
    }

    /**
     * 函数V0的描述，取指标为（reportId,dataDate,bankId,rowId,colId）的本期数值
     *
     * @param caliberId 统计口径代码
     */
    private static String v(String reportId, String dataDate, String bankId, String rowId, String colId, String date4CaliberId, String caliberId) {
        // Builds the text in order: report label, date or bank label, row name, then column name.
        // With no reportId, rows and columns are looked up in the report taken from the part of
        // caliberId before '@' at date4CaliberId.
        ReportService reportService = TaskContext.getReportService();
        String desc = "";
        String reportName = "";
        String rowName = "";
        String colName = "";
        // Quotes and surrounding spaces are removed first, so rowId and colId must be non-null
        // here.
        rowId = rowId.replaceAll("\"", "").trim();
        colId = colId.replaceAll("\"", "").trim();
        boolean isCurrentReport = reportId == null;
        String oreportId = caliberId.split("@")[0];
        Report report = reportService.getReport(oreportId, date4CaliberId);

        if (!isCurrentReport) {
            reportId = reportId.replaceAll("\"", "");
            Caliber caliber = report.getReportDefine().getCaliber(); //防止修改的口径 跨口径取值
            // The referenced report is loaded over the current caliber's start and end dates, and
            // its rows and columns are used from here on.
            report = reportService.getReport(reportId, caliber.getStartDate(), caliber.getEndDate());
            // A reportId starting with FUNCTION is a nested-call placeholder and is kept as it is,
            // so createDesc can expand it later; a real id is followed by the report name.
            if (!(reportId.startsWith("FUNCTION"))){
                reportName = reportId + report.getReportName();
            }else {
                reportName = reportId;
            }
            desc += "\"" + reportName + "\",";
        } else {
            // For the current report the text starts with a space instead of a report label.
            desc = " ";
        }
        if (dataDate != null) {
            // A value of the form yyyy-M-d, or a placeholder, is labelled as a data date and
            // anything else as a bank id, e.g. "2013-06-30" is a date while "000000" or "20130630"
            // is a bank id.
            String reg = "^\\d{4}-\\d{1,2}-\\d{1,2}";
            dataDate = dataDate.replaceAll("\"", "").trim();
            if (!dataDate.trim().matches(reg) && !dataDate.startsWith("FUNCTION")) {
                desc += "机构号为:\"" + dataDate + "\",";
            } else {
                desc += "数据日期为:\"" + dataDate + "\",";
            }
        }
        if (bankId != null) {
            desc += "机构号为:\"" + bankId + "\",";
        }
        if (rowId != null) {
            if (!(rowId.startsWith("FUNCTION"))) {
                try {
                    // For subsystem JRTJ the row id is put in front of the row name.
                    if ("JRTJ".equals(report.getSsId())) {
                        rowName = rowId + report.getReportDefine().getRow(rowId).getRowName();
                    } else {
                        rowName = report.getReportDefine().getRow(rowId).getRowName();
                    }
                } catch (EmptyResultDataAccessException e) {
                    logger.warn("没有符合条件的数据", e);
                } catch (Exception e) {
                    logger.error("行指标转换错误", e);
                }
            } else {
                rowName = rowId;
            }
            desc += "行:\"" + rowName + "\",";
        }
        if (colId != null) {
            if (!(colId.startsWith("FUNCTION"))) {
                try {
                    colName = report.getReportDefine().getCol(colId).getColName();
                } catch (EmptyResultDataAccessException e) {
                    logger.warn("没有符合条件的数据", e);
                } catch (Exception e) {
                    logger.error("列指标转换错误", e);
                }
            } else {
                colName = colId;
            }
            // Only the column part ends with the value wording, which closes the description.
            desc += "列:\"" + colName + "\"的值 ";
        }
        return desc;
    }

    /**
     * Prints the description of one sample formula; the date and caliber ids are empty, so no v
     * call takes part.
     */
    public static void main(String[] args) {
        String function = "min(sq(),125,36)+1";
        String function1 = "IF(tq()>sq(),25,36)+min(sq(),125,36)+1-level(20,[0~100],[100~200],[200~300])";
        String function2 = "v(\"A1411,\"," + "\"" + "000000" + "\",\"12M02\"," + "\"A\")";
        String function3 = "level(20,21,22,36)";
        String function4 = "sqlValue(\"select * from beehive_report\";\"select * from beehive_caliber\")";
        String function5 = "sqlValues(\"select id,name from jes_config\")";
        String desc = createDesc(function1, "", "");
        System.out.println(desc);

    }

}
