/*
 * Spring MVC controller for report-set maintenance: one handler renders the main page from a
 * JavaScript template, and the rest answer Ajax calls that list, create and delete report sets and
 * manage their member rows. A report set's key is built from its ssId, legal person code and
 * entered id, and deleting a set first deletes its member rows. Each member row pairs a resId1
 * with a resId2, and every save first deletes the existing rows on one side and then inserts the
 * new pairs, so a save replaces the selection instead of merging into it. Which institution query
 * runs depends on whether ssId ends with "1104". Returned texts come from MessagesSupport under
 * this class's key prefix, with Chinese defaults.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Report;
import jes.beehive.tools.ComboxResult;
import jes.beehive.tools.FrequenceModel;
import jes.ioc.dao.beehive.ReportMapper;
import jes.pub.entity.Inst;
import jes.pub.entity.ReportSet;
import jes.pub.entity.ReportSets;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.ReportSetMapper;
import jes.subsystem.dao.ReportSetsMapper;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 报表集维护
 */
@Controller
public class ReportSetController {
	/**
	 * Used only by the save and delete handlers, to record the caught exception before they return
	 * a failure text or 0.
	 */
	private static final Logger logger = Logger
			.getLogger(ReportSetController.class);
	@Autowired
	private InstMapper instMapper;
	@Autowired
	private ReportSetMapper reSetMapper;
	@Autowired
	private ReportSetsMapper reportSetsMapper;
	@Autowired
	private ReportMapper reportMapper;
	@Autowired
	private InstTreeService instTreeService;

	/**
	 * Builds the template model with ssId, legal-person combo data from instTreeService and the
	 * frequencies for ssId. It merges vm/beehive/reportSet.js into the "content" attribute and
	 * returns the "nojsp" view, so the response body is the generated script.
	 */
	@RequestMapping(value = "reportSet.do", params = "f=*.R0108")
	public String r1104ReportSetMain(ModelMap model,
			@RequestParam("ssId") String ssId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ssId", ssId);
		map.put("legalPersons", ComboxResult.legalPerson(instTreeService.getAuthorityLpInstByUserId()));
		map.put("freqList", FrequenceModel.getFreqs(ssId));// 频率
		model.put(
				"content",
				TextTemplateUtil.mergingByClassPath("vm/beehive/reportSet.js",
						map));
		return "nojsp";
	}

	@ResponseBody
	@RequestMapping(value = "getReportSets.ajax", params = "f=*.R0108")
	public List<Map<String, String>> getReportSets(
			@RequestParam Map<String, String> map) {
		// Turns each ReportSet into a flat string map for the grid, and all the request parameters
		// also act as the query filter.
		List<ReportSet> reportSetList = reSetMapper.getReportSets(map);
		List<Map<String, String>> result = new LinkedList<Map<String, String>>();
		String reportFreqence;
		String reportFreqenceName;
		String prev;
		// Fetched once before the loop, then used to look up each row's institution name by
		// instId.
		Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
		for (ReportSet rs : reportSetList) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("reportSetIdName", rs.getReportSetName());
			m.put("reportSetId", rs.getReportSetId());
			// 根据报表频率CODE(M,Q)获取对应的中文名称（月报、季报）
			reportFreqence = rs.getReportFreqence();
			FrequenceType freqenceType = FrequenceType
					.getTypeByString(reportFreqence);
			// An unknown frequency code gives a null FrequenceType and an empty name. A known code
			// looks up a message keyed by the code and falls back to the type's Chinese name.
			reportFreqenceName = StringUtil.isEmpty(freqenceType) ? ""
					: MessagesSupport.getMessage(
							"jes-api.jes.tools.frequence.FrequenceType."
									+ reportFreqence, null,
							freqenceType.getCnName(), null);
			m.put("reportFreqenceName", reportFreqenceName);
			m.put("reportFreqence", reportFreqence);
			// 上期数据日期
			prev = Frequence.getInstance(DateUtil.getToday(), freqenceType)
					.prev().getDataDate();
			m.put("prevDataDate", prev);
			// 所选日期对应的数据日期
			if (!StringUtil.isEmpty(map.get("selectDate"))) {
				m.put("dataDate",
						Frequence
								.getInstance(map.get("selectDate"), freqenceType)
								.getDataDate());
			}
			m.put("instName", bankMap.get(rs.getInstId()).getInstName());
			m.put("lpCode", rs.getLpCode());
			m.put("fitechRangeName", rs.getFitechRangeName());
			m.put("v1", rs.getV1());
			m.put("v2", rs.getV2());
			m.put("v3", rs.getV3());
			m.put("v4", rs.getV4());
			m.put("v5", rs.getV5());
			result.add(m);
		}
		return result;
	}

	@ResponseBody
	@RequestMapping(value = "addReportSet.ajax", params = "f=*.R0108")
	public EasyResult4FormSubmit addReportSet(ReportSet rs) {
		try {
			// Builds the composite key, for example ssId "S1", lpCode "001" and entered id "RS"
			// give "S1_001_RS". The existence check and the insert both use this key.
			String reportSetId = rs.getSsId() + "_" + rs.getLpCode() + "_"
					+ rs.getReportSetId();
			ReportSet isRs = reSetMapper.selectByPrimaryKey(reportSetId);
			if (!StringUtil.isEmpty(isRs)) {
				return new EasyResult4FormSubmit(false,
						getControllerReturnMsgByKey("bwjycz", "报表集已经存在"));
			}
			// The entered id is overwritten only after the check, so the stored key is the
			// composite one.
			rs.setReportSetId(reportSetId);
			rs.setInstId(getLpInstId(rs.getLpCode()));
			// insertSelective returning exactly 1 counts as success. Any other count gives "save
			// failed", and any exception returns its own message as the failure text.
			if (reSetMapper.insertSelective(rs) == 1) {
				return new EasyResult4FormSubmit(true,
						getControllerReturnMsgByKey("bccg", "保存成功！"));
			}
			return new EasyResult4FormSubmit(false, getControllerReturnMsgByKey(
					"bcsb", "保存失败！"));
		} catch (Exception e) {
			return new EasyResult4FormSubmit(false, e.getMessage());
		}
	}

	private String getLpInstId(String lpCode) {		
		try {
			// MIN makes the query return exactly one row, which holds null when no flagged
			// institution has that legal person code.
			String sql="SELECT MIN(INST_ID) FROM jes_inst WHERE LEGAL_PERSON_CODE = ? AND LEGAL_PERSON_FLAG='Y'";
			String instId = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, String.class,new Object[]{lpCode});
			// Falls back to the logged-in user's institution both when no institution matched and
			// when the query raises a DataAccessException.
			return instId != null ? instId : LoginManager.getLogin().getInstId();
		} catch (DataAccessException e) {
			return LoginManager.getLogin().getInstId();
		}		
	}

	@ResponseBody
	@RequestMapping(value = "removeReportSet.ajax", params = "f=*.R0108")
	public String removeReportSet(@RequestParam("reportSetId") String reportSetId) {
		try {
			// Member rows go first, then the set itself; only a primary-key delete count of 1
			// reports success, and the message embeds the id.
			reportSetsMapper.deleteByReportSetId(reportSetId);
			int result = reSetMapper.deleteByPrimaryKey(reportSetId);
			if (result == 1) {
				return getControllerReturnMsgByKey("sc", "删除") + reportSetId
						+ getControllerReturnMsgByKey("cg", "成功");
			}
			return getControllerReturnMsgByKey("sc", "删除") + reportSetId
					+ getControllerReturnMsgByKey("sb", "失败");
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * 根据法人机构和机构评级范围获取机构
	 * @param map
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getInstsByLpAndFitechRange.ajax", params = "f=*.R0108")
	public List<Map<String, String>> getInstsByLpAndFitechRange(@RequestParam Map<String,String> map){
		// For ssIds ending in "1104" with a range other than "all", institutions are filtered by
		// legal person and rating range. Every other case returns all institutions of the legal
		// person.
		if (map.get("ssId")!=null&&map.get("ssId").endsWith("1104")) {
			if ("all".equals(map.get("fitechRangeName"))){
				return instMapper.selectInstIdAndNameByLpCode(map.get("legalPersonCode"));
			}
			return reportMapper.getInstBylpAndFitchRange(map);
		}else {
			return instMapper.selectInstIdAndNameByLpCode(map.get("legalPersonCode"));
		}	
	}

	/**
	 * 获取报表机构编辑框内的报表信息
	 * @param map
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getCheckReportsOfInst.ajax", params = "f=*.R0108")
	public List<Map<String, String>> getCheckReportsOfInst(@RequestParam Map<String,String> map){		
		// A missing or empty frequency is replaced by the quoted literal "''", so the mapper
		// always gets a value.
		if (StringUtil.isEmpty(map.get("reportFreqence"))) {
			map.put("reportFreqence", "''");
		}
		return reportMapper.getCheckReportsOfInst(map);
	}

	/**
	 * 为报文集加入报表
	 * @param recordList
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "addReportSetResByResId1.ajax", params = "f=*.R0108")
	public String addReportSetResByResId1(@RequestBody List<ReportSets> recordList){
		try {
			// Only the first record's reportSetId and resId1 select the rows to replace, so every
			// record must share them. An empty list makes get(0) throw, which is caught and
			// reported as a failure.
			reportSetsMapper.deleteByReportSetIdandResId1(recordList.get(0).getReportSetId(),recordList.get(0).getResId1());
			// When the first record has no resId2, the call only clears that resId1's rows and
			// still reports success.
			if(StringUtil.isEmpty(recordList.get(0).getResId2())){
				return getControllerReturnMsgByKey("bcbwjxxcg", "保存报文集信息成功");
			}
			for (ReportSets r : recordList) {
				reportSetsMapper.insertSelective(r);
			}
			return getControllerReturnMsgByKey("bcbwjxxcg", "保存报文集信息成功");
		} catch (Exception e) {
			logger.error(getControllerReturnMsgByKey("bcbwjxxsb", "保存报文集信息失败"), e);
			return getControllerReturnMsgByKey("bcbwjxxsb", "保存报文集信息失败");
		}
	}

	/**
	 * 为报文集加入机构
	 * @param recordList
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "addReportSetResByResId2.ajax", params = "f=*.R0108")
	public String addReportSetResByResId2(@RequestBody List<ReportSets> recordList){
		try {
			// Mirrors the resId1 handler with the sides swapped: it clears rows for the first
			// record's resId2 and inserts only if that record has a resId1.
			reportSetsMapper.deleteByReportSetIdandResId2(recordList.get(0).getReportSetId(),recordList.get(0).getResId2());
			if(StringUtil.isEmpty(recordList.get(0).getResId1())){
				return getControllerReturnMsgByKey("bcbwjxxcg", "保存报文集信息成功");
			}
			for (ReportSets r : recordList) {
				reportSetsMapper.insertSelective(r);
			}
			return getControllerReturnMsgByKey("bcbwjxxcg", "保存报文集信息成功");
		} catch (Exception e) {
			logger.error(getControllerReturnMsgByKey("bcbwjxxsb", "保存报文集信息失败"), e);
			return getControllerReturnMsgByKey("bcbwjxxsb", "保存报文集信息失败");
		}
	}

	/**
	 * 批量生成报文集信息
	 * @param reportSetId
	 * @param res1s
	 * @param res2s
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "copyRes2ToRes1.ajax", params = "f=*.R0108")
	public String addReportSetResByResId1(
			@RequestParam("reportSetId") String reportSetId,
			@RequestParam("res1s") List<String> res1s,
			@RequestParam(value = "res2s",required=false) List<String> res2s) {
		// An overload of the resId1 handler mapped to copyRes2ToRes1.ajax. Each entry is
		// "id=name", and every listed resId1 is cleared first. Without res2s the call stops there,
		// which amounts to a batch clear.
		try {
			//批量删除原报文集
			String resId1;
			String resName1;
			for (String res1 : res1s) {
				resId1=res1.split("=")[0];
				reportSetsMapper.deleteByReportSetIdandResId1(reportSetId, resId1);
			}
			if (res2s==null) {
				return getControllerReturnMsgByKey("bcbwjxxcg", "保存报文集信息成功");
			}
			//生成新报文集
			for (String res1 : res1s) {
				resId1=res1.split("=")[0];
				resName1=res1.split("=")[1];
				for (String res2 : res2s) {
					ReportSets rs =new ReportSets();
					rs.setReportSetId(reportSetId);
					rs.setResId1(resId1);
					rs.setResName1(resName1);
					rs.setResId2(res2.split("=")[0]);
					rs.setResName2(res2.split("=")[1]);
					reportSetsMapper.insertSelective(rs);
				}
			}
			return getControllerReturnMsgByKey("bcbwjxxcg", "保存报文集信息成功");
		} catch (Exception e) {
			logger.error(getControllerReturnMsgByKey("bcbwjxxsb", "保存报文集信息失败"), e);
			return getControllerReturnMsgByKey("bcbwjxxsb", "保存报文集信息失败");
		}
	}

	/**
	 * 获取报文集内的报表
	 * @param map
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getGroupReports.ajax", params = "f=*.R0108")
	public List<Report> getGroupReports(@RequestParam Map<String,String> map){
		return reportMapper.getReportBySsidAndFreqence(map.get("ssId"),
				StringUtil.isEmpty(map.get("freqence")) ? "''" : map.get("freqence"));
	}

	/**
	 * 获取报文集内的机构
	 * @param map
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getCheckInstsOfReport.ajax", params = "f=*.R0108")
	public List<Map<String, String>> getCheckInstsOfReport(@RequestParam Map<String,String> map){
		// ssIds ending in "1104" use the query that also takes the institution rating range into
		// account.
		if (map.get("ssId")!=null && map.get("ssId").endsWith("1104")) {
			return reportMapper.getCheckInstsOfReportAndFitechRage(map);
		}
		return reportMapper.getCheckInstsOfReport(map);
	}

	/**
	 * 分页返回已选中数据及总数
	 * @param start
	 * @param limit
	 * @param map
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getreportSetResByPage.ajax", params = "f=*.R0108")
	public Map<String,Object> getreportSetResByPage(
			@RequestParam("start") int start,
			@RequestParam("limit") int limit,
			@RequestParam Map<String,String> map){
		// RowBounds skips start rows and returns at most limit. The count runs with the same map
		// so the client can size its pager, and that map also holds start and limit because it
		// collects every request parameter.
		List<ReportSets> rsList=reportSetsMapper.getreportSetResByPage(new RowBounds(start, limit),map);
		int total=reportSetsMapper.getreportSetResCount(map);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("rsList", rsList);
		hashMap.put("total", total);
		return hashMap;
	}

	/**
	 * 删除报文集内的已选对象
	 * @param record
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "removeReportSetsRes.ajax", params = "f=*.R0107")
	public int removeReportSetsRes(ReportSets record){
		// Returns the number of rows deleted. It also returns 0 after logging an exception, so a
		// caller sees failure and no match the same way.
		try {
			return reportSetsMapper.deleteByPrimaryKey(record);
		} catch (Exception e) {
			logger.error(getControllerReturnMsgByKey("sc", "删除")
					+ getControllerReturnMsgByKey("sb", "失败"), e);
			return 0;
		}
	}

	/**
	 * Keys are prefixed with this class's full name, and the Chinese text passed in is the default
	 * message.
	 */
	private String getControllerReturnMsgByKey(String key, String defaultMsg) {
		return MessagesSupport.getMessage("jes.ioc.web.c.beehive.ReportSetController."
				+ key, null, defaultMsg, null);
	}
}
