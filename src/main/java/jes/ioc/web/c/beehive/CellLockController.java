/*
 * Serves a screen for locking report cells. cellLockView fills a script template with the escaped
 * request context. loadHtml renders the report as editable HTML, with each cell's edit state taken
 * from the cell lock service. updateEditFlag switches one cell's edit flag between "Y" and "N" and
 * returns a localized message and checkbox state for the page. The handlers share no state besides
 * the injected services and the locker mapper.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.Map;

import jes.beehive.entity.design.CellLocker;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.tools.CellLockHandler;
import jes.beehive.tools.HtmlUtils;
import jes.ioc.dao.beehive.CellLockerMapper;
import jes.ioc.s.beehive.CellLockService;
import jes.ioc.s.beehive.ReportService;
import jes.subsystem.s.MessagesSupport;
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
public class CellLockController {

	private static final Logger logger = Logger
			.getLogger(ReportOperateController.class);

	@Autowired
	private ReportService reportService;
	
	@Autowired
	private CellLockService cellLockService;
	
	@Autowired
	private CellLockerMapper cellLockerMapper;

	@RequestMapping(value = "cellLockView.do", params = { "f=*.R0117" })
	@ResponseBody
	public String cellLockView(ModelMap model,
			@RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "reportId") String reportId,
			@RequestParam(value = "bankId") String bankId,
			@RequestParam(value = "dataDate") String dataDate) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Each value is JavaScript-escaped because the template merges it into script text, where
		// a quote in a parameter would otherwise end a string literal.
		m.put("reportId", JavaScriptUtils.javaScriptEscape(reportId));
		m.put("bankId", JavaScriptUtils.javaScriptEscape(bankId));
		m.put("dataDate", JavaScriptUtils.javaScriptEscape(dataDate));
		m.put("ssId", JavaScriptUtils.javaScriptEscape(ssId));
		return TextTemplateUtil.mergingByClassPath(
				"vm/beehive/cellLock/cellLock.js", m);
	}

	@RequestMapping(value = "loadHtml.ajax", params = { "f=*.R0117" })
	public String loadHtml(ModelMap model,
			@RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "reportId") String reportId,
			@RequestParam(value = "bankId") String bankId,
			@RequestParam(value = "dataDate") String dataDate) {
		// The report definition and its data come from the same reportId and dataDate, and bankId
		// selects which data set fills the layout.
		Report report = reportService.getReport(reportId, dataDate);
		ReportData reportData = reportService.getReportDataByContext(reportId,
				dataDate, bankId);
		ReportDefine reportDefine = report.getReportDefine();
		Map<String, String> hfv = reportService.getHeadAndFootVal(ssId,
				reportId, dataDate, bankId);
		// The cell edit map is wrapped in a CellLockHandler, and buildEditHtml receives it
		// together with the data, the caliber HTML and the head and foot values.
		Map<CellKey, String> cellEditMap = cellLockService.getCellEditMap(reportId, dataDate, bankId);
		String html = HtmlUtils.buildEditHtml(reportData,
				reportDefine.getCaliber().getHtmlString(), hfv,
				new CellLockHandler(cellEditMap));
		model.put("content", html);

		// The "nojsp" view name goes back with the rendered HTML held in the model under
		// "content".
		return "nojsp";
	}
	
	@RequestMapping(value = "updateEditFlag.ajax", params = { "f=*.R0117" })
	@ResponseBody
	public Map<String, String> updateEditFlag(CellLocker cellLocker) {
		Report report = reportService.getReport(cellLocker.getReportId(),
				cellLocker.getDataDate());
		ReportDefine reportDefine = report.getReportDefine();
		Map<String, String> m = new HashMap<String, String>();
		// A null result means this cell has no locker record yet.
		CellLocker checkCellLocker = cellLockerMapper.queryExsistsCellLocker(cellLocker);
		String editFlag = "";
		String checked = "";
		String text = "";
		String content = "";
		int updateCount = 0;
		String rowName = reportDefine.getRows().get(cellLocker.getRowId()).getRowName();
		String colName = reportDefine.getCols().get(cellLocker.getColId()).getColName();
		// The message prefix is built before any write, so it begins both the success text and the
		// failure text; with the default messages it reads "[rowName]行[colName]列".
		String updateMsg = "[" + rowName + "]" + MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataHistoryQuery.dataHistoryQueryList.x", null, "行", null) +"[" + colName + "]" + MessagesSupport.getMessage("beehive.src.jes.beehive.vm.dataHistoryQuery.dataHistoryQueryList.l", null, "列", null);
		if (null == checkCellLocker) {
			editFlag = "Y";
			cellLocker.setEditFlag(editFlag);
			// A first toggle always inserts a record marked "Y".
			updateCount = cellLockerMapper.insert(cellLocker);
			checkCellLocker = cellLocker;
		} else {
			// Any stored flag other than "Y", including null, flips to "Y".
			if ("Y".equals(checkCellLocker.getEditFlag())) {
				editFlag = "N";
			} else {
				editFlag = "Y";
			}
			checkCellLocker.setEditFlag(editFlag);
			updateCount = cellLockerMapper.updateEditFlag(checkCellLocker);
			
		}
		// The insert or update count decides the outcome: when it is zero, editFlag still holds
		// the value that was tried, while checked and text stay empty.
		if (updateCount > 0) {
			if ("Y".equals(editFlag)) {
				content = MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.CellLockController.kbj", null, "可编辑", null);
				Object[] args = { content };
				updateMsg =  updateMsg + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.CellLockController.szcg", args, "设置为：[{0}]成功", null);
				
				// "checked" or "unchecked" and the icon HTML tell the client how to redraw the
				// cell's toggle.
				checked = "checked";
				text = "<img src='res/img/icon16/success.png'/> " + content;
			} else {
				content = MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.CellLockController.sd", null, "锁定", null);
				Object[] args = { content };
				updateMsg =  updateMsg + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.CellLockController.szcg", args, "设置为：[{0}]成功", null);
				checked = "unchecked";
				text = "<img src='res/img/icon16/lock.png'/> " + content;
			}
		} else {
			updateMsg =  updateMsg + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.CellLockController.szsb", null, "设置失败", null);
		}
		m.put("editFlag", editFlag);
		m.put("updateMsg", updateMsg);
		m.put("checked", checked);
		m.put("text", text);
		return m;
	}

}
