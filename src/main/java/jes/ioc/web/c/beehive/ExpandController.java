/*
 * Runs audit queries supplied by the client, either as a paged JSON result or as an Excel export.
 * Before JdbcUtil or ExcelExportService receives any SQL string, query() parses it with the Druid
 * parser in MySQL dialect, rejects anything but a single SELECT, and returns the text unchanged.
 */
package jes.ioc.web.c.beehive;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.subsystem.s.ExcelExportService;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.util.JdbcConstants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ExpandController {
    @Autowired
    private ExcelExportService excelExportService;

    @ResponseBody
    @RequestMapping(value ="queryforExpandAuditQuery.ajax", params="f=*.R0103")
    public Object getTaskInatances(@RequestParam("start")int start, @RequestParam("limit")int limit,
                                   @RequestParam("querySql")String querySql, @RequestParam("queryCountSql")String queryCountSql,
                                   @RequestParam Map<String, String> map) {
        // Both strings are checked before any paging runs. The whole parameter map, including
        // start, limit and the SQL texts, is handed on as the condition map.
        Object result = JdbcUtil.getPagingConditonResult(start, limit, map, query(querySql), query(queryCountSql));
        return result;
    }

    @RequestMapping(value ="exportExpandAuditQuery.do", params="f=*.R0103")
    public void exportReportDataTraceDatas(ModelMap model, HttpServletRequest request,
                                           HttpServletResponse response, @RequestParam Map<String, String> map,
                                           @RequestParam("sqlName")List<String> sqlNames,
                                           @RequestParam("querySql")String querySqls,
                                           @RequestParam("titleNames")String titleNames,
                                           @RequestParam("titleFields")String titleFields) {
        // The export file is named after the current timestamp, so the request has no name
        // parameter.
        String fileName = DateUtil.getFullTimeStamp();
        List<List<String>> titleNamesList = new LinkedList<List<String>>();
        // ";" separates groups and "," separates entries within a group, e.g. "a,b;c" becomes [[a,
        // b], [c]]. The fields are split the same way.
        for (String s : titleNames.split(";")) {
            titleNamesList.add(Arrays.asList(s.split(",")));
        }
        List<List<String>> titleFieldList = new LinkedList<List<String>>();
        for (String s : titleFields.split(";")) {
            titleFieldList.add(Arrays.asList(s.split(",")));
        }
        String[] sqls = querySqls.split(";");
        // Each statement is checked before the export starts, so the first one that fails stops
        // the request before anything is written to the response.
        for (String sql : sqls) {
            query(sql);
        }
        // The last argument is passed as null.
        excelExportService.export(sqls, response, fileName, sqlNames, titleNamesList, titleFieldList, null);
    }

    /** The SQL, if it is one query (a SELECT) and nothing else. */
    private static String query(String sql) {
        // The placeholder "${condition}" is removed only for parsing, so the text can be parsed as
        // plain SQL; the returned string still contains it.
        List<SQLStatement> statements = SQLUtils.parseStatements(sql.replace("${condition}", ""), JdbcConstants.MYSQL);
        // Input such as "SELECT 1; DELETE FROM t" parses to two statements and is rejected, and an
        // empty input parses to none and is rejected as well.
        if (statements.size() != 1 || !(statements.get(0) instanceof SQLSelectStatement)) {
            throw new IllegalArgumentException("Not a query: " + sql);
        }
        return sql;
    }
}
