/*
 * Spring MVC controller behind a batch-monitoring screen: it renders script templates and answers
 * AJAX calls that list batch records and their errors, delete batch records, send stop requests
 * and report run details. batchDetails builds the grid's columns and field names, and
 * batchDetailsData fills a tree whose node keys ("reportId", "reportId-operId", plus "-tip" and
 * "-plan" suffixes) must match those names for the grid to bind them. Both methods load the batch
 * record through batchInfoService, then ask batchDetailsManager for products and details from the
 * record's host using the request scheme. Tree parent links come from the summary relation when
 * the batch has a summary type, otherwise from the institution hierarchy.
 */
package jes.ioc.web.c.beehive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jes.beehive.batch.BatchDetail;
import jes.beehive.batch.BatchProducts;
import jes.beehive.entity.BatchErr;
import jes.beehive.entity.BatchInfo;
import jes.beehive.entity.Operate;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.ioc.s.beehive.BatchDetailsManager;
import jes.ioc.s.beehive.BatchInfoService;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.ClusterNode;
import jes.pub.entity.Inst;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.MapNodeTreeModel;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.ParentChildSummary;
import jes.utils.DateUtil;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.JavaScriptUtils;

@Controller
public class BatchInfoController {
	/**
	 * Only used by stopBatch to log a failed stop request.
	 */
	private static final Logger logger = Logger.getLogger(BatchInfoController.class);
	@Autowired
	private BatchInfoService batchInfoService;
	@Autowired
	private ReportOperateService reportOperateService;
	/**
	 * Fallback labels for start-mode codes. getBatchInfos passes them as the default text to
	 * MessagesSupport.getMessage; a code with no entry gives null there.
	 */
	private static final Map<String, String> startMode = MapUtil.mapAnything(
			"auto", "自动", "manual", "手动"
	);
	@Autowired
	private SummaryRelaMapper summaryRelaMapper;
	@Autowired
	private InstMapper instMapper;
	@Autowired
	private ReportService reportService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private BatchDetailsManager batchDetailsManager;

	@RequestMapping(value="batchInfo.do",params="f=*.R0111")
	public String batchInfo(ModelMap model,@RequestParam("ssId")String ssId,
			@RequestParam(value="taskId",defaultValue="")String taskId,
			@RequestParam(value="dataDate",defaultValue="")String dataDate) {
		// Request values are JavaScript-escaped because they are merged into a script template,
		// not an HTML page.
		Map<String, Object> hm = new HashMap<>();
		hm.put("ssId", JavaScriptUtils.javaScriptEscape(ssId));
		hm.put("taskId", JavaScriptUtils.javaScriptEscape(taskId));
		hm.put("dataDate", JavaScriptUtils.javaScriptEscape(dataDate));
		ClusterNode me = clusterService.whoAmI();
		List<String> serverNameList = clusterService.listServerName();
		// Puts MASTER first and the current server second; any other pair compares equal, so
		// Collections.sort, being stable, keeps their listed order. Example with the current
		// server named "me": [b, MASTER, me] becomes [MASTER, me, b].
		Collections.sort(serverNameList, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				//MASTER排第一个；自己本机排第二个
				if ("MASTER".equals(s1)) {
					return -1;
				}
				if ("MASTER".equals(s2)) {
					return 1;
				}
				if (me.getServerName().equals(s1)) {
					return -1;
				}
				if (me.getServerName().equals(s2)) {
					return 1;
				}
				return 0;
			}});
		hm.put("servers", serverNameList);
		// The page gets both the ordered server list and this node's own name.
		hm.put("whoAmI", me.getServerName());
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/batchInfo.js", hm));
		return "nojsp";
	}

	@RequestMapping(value="getBatchInfos.ajax",params="f=*.R0111.getBatchInfos")
	@ResponseBody
	public HashMap<String, Object> getBatchInfos(@RequestParam("start")int start,@RequestParam("limit")int limit,
			@RequestParam Map<String, String> conditionMap) {
		// Builds an operId to Operate lookup once per request, so each row's operate IDs can be
		// turned into names without further queries.
		List<Operate> operateList = reportOperateService.getAllOperateList();

		Map<String, Operate> operatesMap = new HashMap<>();
		for (Operate o : operateList) {
			operatesMap.put(o.getOperId(),o);
		}
		List<BatchInfo> batchInfoList = this.batchInfoService.getBatchInfos(start,limit,conditionMap);
		for (BatchInfo batchInfo : batchInfoList) {
			long finishLong = batchInfo.getFinishOperates();
			long totalLong = batchInfo.getTotalOperates();
			// Float division, e.g. 3 finished of 4 gives 75.0 and the text "75.0%"; with a total
			// of 0 it yields NaN or Infinity instead of throwing.
			float  finishPercent = finishLong *1.0F/totalLong * 100;
			String operates = batchInfo.getOperates();

			// IDs are comma-separated and trimmed before lookup; IDs with no matching Operate are
			// dropped from the names.
			String [] operateArr = operates.split(",");
			StringBuilder operateCname = new StringBuilder();
			for (String oper : operateArr) {
				Operate o = operatesMap.get(oper.trim());
				if (null != o) {
					String operName = o.getOperName();
					// Each name is prefixed with a full-width comma, and the leading one is cut
					// off below: "A, B" becomes "，NameA，NameB" and then "NameA，NameB".
					operateCname.append("，").append(operName);
				}
			}


			// The error count is wrapped in red font markup for the grid to show as HTML.
			batchInfo.setErrorOperates("<font style='color:red'>"+batchInfo.getErrorOperates()+"</font>");

			// If no ID matched, the original ID string is kept.
			if (0 < operateCname.length()) {
				batchInfo.setOperates(operateCname.substring(1));
			}

			batchInfo.setFinishPercent(finishPercent +"%");
			// Message key is "jes.ioc.s.beehive.batchInfo." plus the mode code, e.g.
			// "...batchInfo.auto".
			batchInfo.setStartMode(MessagesSupport.getMessage("jes.ioc.s.beehive.batchInfo."+batchInfo.getStartMode(),null,startMode.get(batchInfo.getStartMode()),null));
		}

		HashMap<String, Object> map = new HashMap<>();
		map.put("batchInfos", batchInfoList);
		// The count uses the same conditionMap as the page query; that map also carries start and
		// limit, since a Map @RequestParam binds every request parameter.
		map.put("total", batchInfoService.getBatchInfoCount(conditionMap));
		return map;
	}

	@RequestMapping(value="getBatchErrs.ajax",params="f=*.R0111.getBatchErrs")
	@ResponseBody
	public Map<String,Object> getBatchErrs(@RequestParam("start")int start,@RequestParam("limit")int limit,
			@RequestParam(value="batchId",required=false,defaultValue="")String batchId){
		Map<String,Object> map = new HashMap<String,Object>();
		List<BatchErr> batchErrList = this.batchInfoService.getBatchErrs(start,limit,batchId);
		int total = this.batchInfoService.getBatchErrsCount(batchId);

		map.put("batchErrList", batchErrList);
		map.put("total", total);
		return map;
	}

	@RequestMapping(value="delBatchInfo.ajax",params="f=*.R0111.delete")
	@ResponseBody
	public EasyResult4FormSubmit delBatchInfo(@RequestParam("delKey")String delKey,@RequestParam("ssId")String ssId){
		// dataDate stays empty unless delKey is "key1"; that value is still passed to delBatchInfo
		// for every key.
		String dataDate = "";
		int n=0;
		// "key1" checks for records from before DateUtil.getOffsetDay30(2), and "key2" for records
		// with an error count of 0. Other keys skip the check and go straight to delete.
		if(delKey.equals("key1")){
			dataDate = DateUtil.getOffsetDay30(2);
			n = this.batchInfoService.getBatchInfoCountByTimeOrErr(ssId,dataDate);
			if(n==0){
				return new EasyResult4FormSubmit(false, "没有两天前的数据!");
			}
		}
		if(delKey.equals("key2")){
			n = this.batchInfoService.getBatchInfoCountByTimeOrErr(ssId);
			if(n==0){
				return new EasyResult4FormSubmit(false, "没有出错数为0的数据!");
			}
		}
		// A delete that removes no rows is reported as failure.
		n = this.batchInfoService.delBatchInfo(delKey, ssId, dataDate);
		if(n==0){
			return new EasyResult4FormSubmit(false, "删除失败,请稍后重试!");
		}
		return new EasyResult4FormSubmit(true, "删除成功!");
	}

	@RequestMapping(value="stopBatch.ajax", params="f=*.R0111.stopBatch")
	@ResponseBody
	public EasyResult4FormSubmit stopBatch(@RequestParam("batchId") String batchId) {
		//发出停止命令
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		try {
			// Writes flag "3" for the batch; success only means the flag was written, not that the
			// batch has stopped.
			reportOperateService.updateFlag(batchId, "3");
			result.setSuccess(true);
			result.setMsg("已成功发出停止命令， 请稍后...");
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMsg("操作失败："+ e.getMessage());
			logger.error("停止批处理【"+ batchId +"】失败", e);
		}
		return result;
	}

	@RequestMapping(value="batchRunningDetails.ajax", params="f=*.R0111")
	@ResponseBody
	public List<BatchDetail> batchRunningDetails(HttpServletRequest request, @RequestParam("serverName") String serverName) {
		// Running details come from the named server, and the request's scheme is passed along
		// with the name.
		return batchDetailsManager.getRunningDetailsByServer(serverName, request.getScheme());
	}

	@RequestMapping(value="batchDetails.do", params="f=*.R0111")
	@ResponseBody
	public String batchDetails(HttpServletRequest request, @RequestParam("ssId")String ssId, @RequestParam("batchId") String batchId) {
		Map<String, Object> model = new HashMap<>();
		List<Map<String, Object>> cols = new ArrayList<>();
		// Store field names; report and report-operation keys are appended below, so the list must
		// accept additions.
		List<String> fs = ListUtil.makeList("id", "text", "leaf", "iconCls", "expanded", "children");
		BatchInfo batchInfo = batchInfoService.getBatchInfo(batchId);
		//获取batch中涉及到的cluster信息
		BatchProducts batchProducts = batchDetailsManager.getBatchProductsByServer(batchId, batchInfo.getHost(), request.getScheme());
		// With no products the template still renders, but with no columns and only the base
		// fields.
		if (null != batchProducts) {
			// The tree column shows each node's id, which batchDetailsData sets to the bank ID.
			cols.add(MapUtil.mapAnything("xtype", "treecolumn", "dataIndex", "id", "text", "机构", "width", 150));
			List<String> reportIds = batchProducts.getReportIds();
			List<String> operIds = batchProducts.getOperIds();

			//按报表-操作生成动态列模板
			for (String reportId : reportIds) {
				// Each report becomes a grouped header with one child column per operation;
				// reports R1, R2 and operations O1, O2 give R1-O1, R1-O2, R2-O1, R2-O2.
				Map<String, Object> col = new HashMap<>();
				col.put("dataIndex", reportId);
				col.put("text", reportId);
				List<Map<String, Object>> childs = new ArrayList<>();
				for (String operId : operIds) {
					Map<String, Object> cc = new HashMap<>();
					String index = reportId + "-" + operId;
					cc.put("dataIndex", index);
					cc.put("text", operId);
					cc.put("menuText", operId);
					childs.add(cc);
					fs.add(index);
				}
				col.put("columns", childs);
				cols.add(col);
				fs.add(reportId); // 明细表增加报表一级节点
			}
		}

		model.put("ssId", JavaScriptUtils.javaScriptEscape(ssId));
		model.put("batchId", JavaScriptUtils.javaScriptEscape(batchId));
		model.put("taskTemplateId", batchInfo.getTaskTemplateId());
		model.put("fs", fs);
		model.put("cols", cols);

		return TextTemplateUtil.mergingByClassPath("vm/beehive/batchDetails.js", model);
	}

	@RequestMapping(value="batchDetailsData.ajax", params="f=*.R0111")
	@ResponseBody
	public MapNodeTreeModel batchDetailsData(HttpServletRequest request, @RequestParam("batchId")String batchId) {
		// Nodes are keyed by their "id" entry, which holds the bank ID.
		MapNodeTreeModel treeModel = new MapNodeTreeModel("id");
		//获取batch中涉及到的cluster信息
		BatchInfo batchInfo = batchInfoService.getBatchInfo(batchId);
		BatchProducts batchProducts = batchDetailsManager.getBatchProductsByServer(batchId, batchInfo.getHost(), request.getScheme());
		if (null != batchProducts) {
			List<String> bankIds = batchProducts.getBankIds();
			String summaryTypeId = batchProducts.getSummaryTypeId();
			// Maps child bank to parent bank; used after the cells are filled to place each node
			// in the tree.
			Map<String, String> parentMap = getBatchDetailParntMap(bankIds, summaryTypeId);

			Map<String, BatchDetail> batchDetailMap = batchDetailsManager.getDetailsMapByServer(batchId, batchInfo.getHost(), request.getScheme());
			List<String> reportIds = batchProducts.getReportIds();
			List<String> operIds = batchProducts.getOperIds();
			String dataDate = batchProducts.getDataDate();
			// Set copy for membership tests when deciding whether a parent is part of this batch.
			Set<String> bankSet = new HashSet<>(bankIds);

			for (String bankId : bankIds) {
				//添加一个机构有多个数据
				Map<String, Object> treeNode = new HashMap<>();
				treeNode.put("id", bankId);
				treeNode.put("text", bankId);
				//判断机构是否在汇总关系中
				List<ParentChildSummary<String, String>> summarys = reportService.getSummayListByType(bankId, summaryTypeId);
				// A bank needs no summary step when it has no summary rows or testAllIsN holds for
				// all of them.
				boolean notInTotal = CollectionUtils.isEmpty(summarys) || reportOperateService.testAllIsN(summarys);
				for (String reportId : reportIds) {
					// Overwritten on each pass, so only the last report's ID stays on the node.
					treeNode.put("reportId", reportId);
					for (String operId : operIds) {
						String index = reportId + "-" + operId;
						String detailsBankId;
						//系统默认归并计算与汇总为同一步骤
						if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operId)) {
							// INIT details are recorded under the batch ID rather than a bank ID.
							detailsBankId = batchId;
						} else if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(operId)) {
							// CALC is shown only as a tip when SUM also runs and the bank has
							// summary rows, because both are reported under the summary step.
							if (operIds.contains(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM) && !CollectionUtils.isEmpty(summarys)) {
								treeNode.put(index + "-tip", "系统默认将计算公式与汇总公式合并处理，按汇总统计");
								continue;
							}
							detailsBankId = bankId;
						} else if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_SUM.equals(operId)) {
							if (notInTotal) { //机构不在汇总列表，跳过
								treeNode.put(index + "-tip", "最底层的机构或汇总关系设置不参与汇总的机构，不需要执行汇总");
								continue;
							}
							detailsBankId = bankId;
						} else { 
							detailsBankId = bankId;
						}
						// The key must be built the same way batchDetailsManager stores details,
						// or every cell shows WAITING.
						String key = batchDetailsManager.createKey(reportId, detailsBankId, dataDate, operId);
						BatchDetail details = batchDetailMap.get(key);
						String status;
						String tip;
						//查不到明细数据，返回未开始
						if (null == details) {
							status = "WAITING";
							tip = "尚未开始运行，等待线程资源";
						} else {
							status = details.getStatus();
							tip = "执行线程："+ details.getThreadName()+
									"</BR>开始时间："+details.getStartTime()+
									"</BR>完成时间："+details.getEndTime();
							//机构明细：完成（总）
							treeNode.put(index+"-plan", details.getCompleteNum()+"/"+details.getTotal());
						}
						treeNode.put(index+"-tip", tip);
						treeNode.put(index, status);
					}
				}
				String parentId = parentMap.get(bankId);
				// A null parent or a parent outside this batch's banks makes the node a root,
				// shown expanded; e.g. bank B1 whose parent P0 is not in bankIds.
				if (!bankSet.contains(parentId)) { //机构的父节点不存在，就挂在根节点上
					parentId = null;
					treeNode.put("expanded", true);
				}
				treeModel.addNode(treeNode, parentId);
			}
			treeModel.resetLeaf("star-full-icon", "star-empty-icon");
		}
		return treeModel;
	}

	/**
	 * Returns child to parent bank IDs. With a summary type, every child in the cached summary
	 * list with a non-blank parent is mapped, not only the given banks; otherwise only the given
	 * banks are mapped, using their cached institution's parentInstId.
	 */
	private Map<String, String> getBatchDetailParntMap(List<String> bankIds, String summaryTypeId) {
		Map<String, String> parentMap = new HashMap<String, String>();
		if (StringUtil.isNotBlank(summaryTypeId)) {
			//有汇总关系，找出bankId在汇总关系中的父关系
			List<ParentChildSummary<String, String>> summaryList = Login.getCachedSummaryList(summaryRelaMapper, summaryTypeId);
			if (null != summaryList) {
				for (ParentChildSummary<String, String> pc : summaryList) {
					if (StringUtil.isNotBlank(pc.getParent())) { //父不为空才能算汇总
						parentMap.put(pc.getChild(), pc.getParent());
					}
				}
			}
		} else {
			//无汇总关系，设置bank对应的树形上下级关系为摘要关系
			Map<String, Inst> banks = Login.getCachedBank(instMapper);
			if (null != banks) {
				for (String bankId : bankIds) {
					Inst inst = banks.get(bankId);
					if (null != inst && StringUtil.isNotBlank(inst.getParentInstId())) {
						parentMap.put(bankId, inst.getParentInstId());
					}
				}
			}
		}
		return parentMap;
	}

	@RequestMapping("getBatchProducts.html")
	@ResponseBody
	public String getBatchProducts(@RequestParam("batchId") String batchId) {
		// Unlike the other mappings, these three carry no "f" parameter condition and return the
		// manager's data serialized to a JSON string.
		return StringUtil.jsonFromObject(batchDetailsManager.getBatchProducts(batchId));
	}

	@RequestMapping("getBatchDetails.html")
	@ResponseBody
	public String getBatchDetails(@RequestParam("batchId") String batchId) {
		return StringUtil.jsonFromObject(batchDetailsManager.getBatchDetails(batchId));
	}

	@RequestMapping("getRunningBatchDetails.html")
	@ResponseBody
	public String getRunningBatchDetails() {
		return StringUtil.jsonFromObject(batchDetailsManager.getRunningBatchDetails());
	}

}
