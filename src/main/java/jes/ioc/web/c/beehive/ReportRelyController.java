/*
 * Shows the report dependency page and serves a paged, filtered list of dependencies along with a
 * refresh action. The filter is built from the request parameters and passed to BeehiveRelyMapper.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.beehive.BeehiveRelyMapper;
import jes.ioc.entity.beehive.QueryBeehiveRely;
import jes.ioc.s.beehive.ReportRelyService;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ReportRelyController {
    @Autowired
    private BeehiveRelyMapper beehiveRelyMapper;
    @Autowired
    private ReportRelyService reportRelyService;
    
    @RequestMapping(value = "reportRely.do", params = "f=*.R1101")
    public String formulaVerify(ModelMap model,  @RequestParam("ssId") String ssId) {
        Map<String, String> m =new HashMap<String, String>();
        m.put("ssId", ssId);
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/reportRely.js", m));
        return "nojsp";
    }
    
    @RequestMapping(value = "reportRelyList.ajax", params="f=*.R1101.list")
    @ResponseBody
    public Map<String, Object> listAuditFlowInfos(@RequestParam("start") int start,
            @RequestParam("limit") int limit, @RequestParam Map<String,String> conditionMap){
        // The request parameter map itself serves as the filter. ssId is copied to the
        // f.f.SS_ID:eq key, and every other parameter, start and limit included, stays in the map.
        conditionMap.put("f.f.SS_ID:eq", conditionMap.get("ssId"));
        // A non-blank caliberDate d is stored under both f.c.START_DATE:le and f.c.END_DATE:gt
        // with the same value; a missing or blank one adds neither key.
        if(conditionMap.containsKey("caliberDate") && StringUtils.isNotBlank(conditionMap.get("caliberDate"))){
            String caliberDate = conditionMap.get("caliberDate");
            conditionMap.put("f.c.START_DATE:le", caliberDate);
            conditionMap.put("f.c.END_DATE:gt", caliberDate);
        }
        // RowBounds(start, limit) skips start rows and returns at most limit rows. The count uses
        // the same conditions without bounds, so total covers every matching row for paging.
        List<QueryBeehiveRely> beehiveRelyInfos = beehiveRelyMapper.listQueryBeehiveRely(new RowBounds(start, limit),conditionMap );
        int total = beehiveRelyMapper.countQueryBeehiveRely(conditionMap);
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("beehiveRelyInfos", beehiveRelyInfos);
        map.put("total", total);
        return map;
    }
    
    @ResponseBody
    @RequestMapping(value = "refreshReportRely.ajax", params = "f=*.R1102")
    public String refreshReportRely(@RequestParam Map<String, String> conditionMap){
        // The success text is returned whenever the service call returns; an exception from the
        // call is not caught here.
        reportRelyService.refreshReportRely(conditionMap);
        return "刷新成功";
    }
    
}
