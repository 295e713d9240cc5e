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
        Object result = JdbcUtil.getPagingConditonResult(start, limit, map, querySql, queryCountSql);
        return result;
    }

    @RequestMapping(value ="exportExpandAuditQuery.do", params="f=*.R0103")
    public void exportReportDataTraceDatas(ModelMap model, HttpServletRequest request,
                                           HttpServletResponse response, @RequestParam Map<String, String> map,
                                           @RequestParam("sqlName")List<String> sqlNames,
                                           @RequestParam("querySql")String querySqls,
                                           @RequestParam("titleNames")String titleNames,
                                           @RequestParam("titleFields")String titleFields) {
        String fileName = DateUtil.getFullTimeStamp();
        List<List<String>> titleNamesList = new LinkedList<List<String>>();
        for (String s : titleNames.split(";")) {
            titleNamesList.add(Arrays.asList(s.split(",")));
        }
        List<List<String>> titleFieldList = new LinkedList<List<String>>();
        for (String s : titleFields.split(";")) {
            titleFieldList.add(Arrays.asList(s.split(",")));
        }
        excelExportService.export(querySqls.split(";"), response, fileName, sqlNames, titleNamesList, titleFieldList, null);
    }
}
