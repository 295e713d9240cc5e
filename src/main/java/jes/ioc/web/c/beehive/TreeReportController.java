/*
 * Passes tree-report requests for row data, configuration and child-row values to
 * TreeReportService, and returns the results as JSON. It also serves the chart script for
 * child-row analysis, limited to files under the dataFill template directory.
 */
package jes.ioc.web.c.beehive;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import jes.ioc.s.beehive.TreeReportService;
import jes.pub.model.MapNodeTreeModel;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 树报表
 *
 */
@Controller
public class TreeReportController {
	private static final Logger logger = Logger.getLogger(TreeReportController.class);
	@Autowired
    private TreeReportService treeReportService;

    /**
     *获取指定的汇总行数据适用于第一层子行
     *@return MapNodeTreeModel Json数据供前台树表格调用
     */
    @ResponseBody
    @RequestMapping(value="getTreeReportDatas.ajax",params="f=*.AM0001")
    public MapNodeTreeModel getTreeReportDatas(@RequestParam("ssId")String ssId, @RequestParam("reportId")String  reportId,
                                               @RequestParam("dataDate")String dataDate, @RequestParam("bankId")String  bankId ,
                                               @RequestParam Map<String,String> map)
    {
        // map holds every request parameter, including those that are also bound one by one.
        return treeReportService.getTreeReportDatas(reportId, dataDate, bankId,map);
    }


    /**
     *获取树表报表的基础配置中的必要的信息
     */
    @ResponseBody
    @RequestMapping(value="getTreeReportCfg.ajax",params ="f=*.AM0001")
    public Map<String,Object> getTreeReportCfg(@RequestParam("ssId")String ssId, @RequestParam("reportId")String reportId,
                                               @RequestParam("dataDate")String dataDate, @RequestParam("bankId")String bankId)
    {
        return treeReportService.getTreeReportCfg(reportId,dataDate,bankId);
    }

    /**
     * 获取指定行列的子行数据列表
     */
    @ResponseBody
    @RequestMapping(value="getChildRowValueList.ajax",params ="f=*.AM0001")
    public List<Map<String,String>> getChildRowValueList(@RequestParam("ssId")String ssId, @RequestParam("reportId")String reportId,
                                                         @RequestParam("dataDate")String dataDate, @RequestParam("bankId")String bankId,
                                                         @RequestParam("rowId")String rowId , @RequestParam("colId")String colId)
    {
        return treeReportService.getChildRowValueList(reportId, dataDate, bankId, rowId, colId);
    }

    /**
     * 分析界面的js加载
     * @param type
     * @return
     */
    @RequestMapping(value="getChildRowAnalysisPage.do",params="f=*.AM0001")
    @ResponseBody
    public String getChildRowAnalysisPage(@RequestParam("type")String type){
        String baseDir = "vm/beehive/dataFill/";
        String path = baseDir + "childRow" + type + "Chart.js";
        // The path is normalized and backslashes become slashes before the prefix check. A type
        // that climbs out of the directory is then rejected. For example, "/../../x" gives
        // vm/beehive/xChart.js, which fails the check, while "Bar" gives
        // vm/beehive/dataFill/childRowBarChart.js.
        String normalized = Paths.get(path).normalize().toString().replace('\\', '/');
        if (!normalized.startsWith(baseDir)) {
            throw new IllegalArgumentException("type");
        }
        // The chart script is merged without variables.
        return TextTemplateUtil.mergingByClassPath(normalized);
    }

}
