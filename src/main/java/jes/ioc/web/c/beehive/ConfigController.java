/*
 * Shows and saves subsystem parameters. configView loads a subsystem's config items, turns them
 * into JSON passed through string2Unicode, and merges them with the escaped ssId into a script
 * template returned as page content. saveConfig hands every request parameter to the config
 * service and then reloads the configuration through the DAO. Any exception from either step is
 * logged and returned as a failed form result carrying its message.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.dao.SystemConfigDAO;
import jes.subsystem.s.SubSystemConfigService;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.JavaScriptUtils;

@Controller
public class ConfigController {

	private static final Logger logger = Logger
			.getLogger(ConfigController.class);

	@Autowired
	private SubSystemConfigService subSystemService;

	@Autowired
	private SystemConfigDAO systemConfigDAO;

	/**
	 * 参数设置
	 * 
	 * @param model
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "config.do", params = { "f=*.R0114" })
	public String configView(ModelMap model,
			@RequestParam(value = "ssId") String ssId) {
		List<HashMap<String, Object>> config = subSystemService
				.initSubSystemConfigView(ssId);
		Map<String, String> m = new HashMap<String, String>();
		m.put("ssId", JavaScriptUtils.javaScriptEscape(ssId));
		m.put("configItems", StringUtil.string2Unicode(StringUtil
				.jsonFromObject(config)));
		model.put("content",
				TextTemplateUtil.mergingByClassPath("vm/beehive/config.js", m));
		return "nojsp";
	}

	/**
	 * 修改参数
	 * 
	 * @param map
	 * @return
	 */
	@RequestMapping(value = "saveConfig.ajax", params = { "f=*.R0114" })
	@ResponseBody
	public EasyResult4FormSubmit saveConfig(@RequestParam Map<String, String> map) {
		try {
			subSystemService.saveConfigFrom(map);
			// The reload runs only after the save returns without throwing, so a failed save
			// leaves the loaded configuration unchanged.
			systemConfigDAO.initJesConfig();
			return new EasyResult4FormSubmit();
		} catch (Exception e) {
			logger.error("更新参数失败", e);
			return new EasyResult4FormSubmit(false, e.getMessage());
		}
	}

}
