/*
 * Lets users page through verification formulas and turn each one on or off, all through
 * ReportMapper. formulaVerify renders a script template bound to an ssId, the list endpoint
 * filters formulas by calculation type and, optionally, by a caliber date, and the toggle endpoint
 * writes the enabled flag and group of one formula.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.QueryFormula;
import jes.ioc.dao.beehive.ReportMapper;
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
public class FormulaVerifyEnabledController {
    @Autowired
    private ReportMapper reportMapper;

    @RequestMapping(value="formulaVerify.do", params="f=*.R1001")
    public String formulaVerify(ModelMap model, @RequestParam("ssId") String ssId) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("ssId", ssId);
        // The template is merged with the ssId, and the result is returned as raw content under
        // the "nojsp" view rather than as a JSP page.
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/formulaVerify.js", m));
        return "nojsp";
    }
    
    @RequestMapping(value="formulaVerifyList.ajax", params="f=*.R1001.list")
    @ResponseBody
    public Map<String, Object> listAuditFlowInfos(@RequestParam("start")int start, @RequestParam("limit")int limit,
            @RequestParam Map<String, String> conditionMap){
        // This overwrites any CALC_TYPE condition the client sent, so the list can only contain
        // "verify" formulas.
        conditionMap.put("f.f.CALC_TYPE:eq", "verify");
        // A blank or missing caliberDate adds no date condition. Otherwise the same date bounds
        // START_DATE with "le" and END_DATE with "gt".
        if(conditionMap.containsKey("caliberDate") && StringUtils.isNotBlank(conditionMap.get("caliberDate"))){
            String caliberDate = conditionMap.get("caliberDate");
            conditionMap.put("f.c.START_DATE:le", caliberDate);
            conditionMap.put("f.c.END_DATE:gt", caliberDate);
        }       
        List<QueryFormula> formulaInfos = reportMapper.listQueryFormula(new RowBounds(start, limit), conditionMap);
        // The total is counted with the same conditions as the page, so it matches the filtered
        // list rather than the whole table.
        int total = reportMapper.countQueryFormula(new RowBounds(start, limit), conditionMap);
        Map<String, Object> map = new HashMap<>();
        map.put("formulaInfos", formulaInfos);
        map.put("total", total);
        return map;       
    }
    
    @RequestMapping(value="changFormulaVerifyEnabled.ajax", params="f=*.R1001.changEnabled")
    @ResponseBody
    public int changFormulaVerifyEnabled(@RequestParam("caliberId")String caliberId,
            @RequestParam("rowId")String rowId,@RequestParam("ssId")String ssId,
            @RequestParam("colId")String colId,@RequestParam("enabled")String enabled,
            @RequestParam("groupId")String groupId){
        // The formula is identified by its caliber, row and column; only the enabled flag and the
        // group are set on it.
        Formula formula = new Formula(caliberId, rowId, colId);
        formula.setEnabled(enabled);
        formula.setGroupId(groupId);
        // Returns the count the mapper reports for the update.
        int result =  reportMapper.updateVerifyFormulaEnabled(formula);
        return result;
    }

}
