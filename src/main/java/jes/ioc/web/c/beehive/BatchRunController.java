/*
 * Spring MVC controller for the batch-run screen: batchRun merges a script template with the
 * escaped ssId and the frequency list for that ssId as JSON, and getBatchList hands every request
 * parameter to BatchRunService to get the list of batches.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.beehive.BatchRunService;
import jes.beehive.tools.FrequenceModel;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.JavaScriptUtils;

@Controller
public class BatchRunController {
	@Autowired
	private BatchRunService batchRunService;
	
	@RequestMapping(value = "batchRun.do", params = "f=*.R0107")
	public String batchRun(ModelMap mm, @RequestParam("ssId") String ssId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ssId", JavaScriptUtils.javaScriptEscape(ssId));
		// 频度
		map.put("freqs", StringUtil.jsonFromObject(FrequenceModel.getFreqs(ssId)));
		mm.put("content", TextTemplateUtil.mergingByClassPath(
				"vm/beehive/batchRun.js", map));
		return "nojsp";
	}
	
	@ResponseBody
	@RequestMapping(value="getBatchList.ajax", params="f=*.R0107")
	public List<Map<String, Object>> getBatchList(@RequestParam("start") int start, @RequestParam("limit") int limit, 
			@RequestParam Map<String, String> params) {
		
		// start and limit are bound but not passed on separately; they still reach the service
		// inside params, since a Map @RequestParam collects all request parameters.
		return batchRunService.getBatchList(params);
	}
}
