/*
 * Spring MVC controller for uploading a zip of Excel workbooks. Each entry is named report id,
 * data date and institution joined by '#'. compareData checks each entry, converts it with
 * ReportService and streams back a zip. Each output workbook holds the imported sheet, the stored
 * sheet and a highlighted comparison sheet, and a text file of the rejected entries comes last.
 * batchImportReport runs a similar check chain, saves only data that isNeedSave accepts, and
 * writes an audit record. Its progress goes to the online log under a new thread id, which is
 * returned to the caller. The page method renders the script templates that drive both uploads.
 */
package jes.ioc.web.c.beehive;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.ReportStatus;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.beehive.ReportStatusService;
import jes.pub.entity.AuditLog;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.OnlineLogService;
import jes.tools.zip.input.InputZipEntry;
import jes.tools.zip.input.ZipInputStream;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream4POI;
import jes.utils.DateUtil;
import jes.utils.FileUtil;
import jes.utils.IOUtil;
import jes.utils.InputStreamUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 批量导入Excel，历史数据
 */
@Controller
public class BatchImportExcelController {
	private static final Logger logger = Logger.getLogger(BatchImportExcelController.class);
	/**
	 * ReportService handles report lookup, Excel-to-data conversion, export of stored data and
	 * saving. The other services read report status and write the progress and audit logs.
	 */
	@Autowired
	private ReportService reportService;
	@Autowired
	private ReportStatusService reportStatusService;
	@Autowired
	private OnlineLogService onlineLogService;
	@Autowired
	private AuditLogService auditLogService;

	/**
	 * @Description: 前台页面
	 */
	@RequestMapping(value = "batchImportExcelPage.do", params = "f=*.R0116")
	public String ReportIJUpload(ModelMap model, @RequestParam("ssId") String ssId) {
		// The log-window script is merged first with only ssId in the map and is then stored in
		// the same map, so the page template receives both ssId and the rendered window script.
		Map<String, Object> hm = new HashMap<String, Object>();
		hm.put("ssId", ssId);
		hm.put("onlineLogWin", TextTemplateUtil.mergingByClassPath("vm/beehive/onlineLogWin.js",
				hm));
		model.put("content",
				TextTemplateUtil.mergingByClassPath("vm/beehive/batchImportExcel.js", hm));
		return "nojspDownload";
	}

	/**
	 * @Description: 当期数据与EXCEL中历史数据对比
	 */
	@RequestMapping(value = "compareData.do", params = "f=*.R0116")
	public void compareData(ModelMap model, @RequestParam("file") MultipartFile file,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam("ssId") String ssId,
			@RequestParam(value = "tolerance", defaultValue = "0") Double tolerance) {
		ZipInputStream zip = null;
		ZipOutputStream4POI zipOut = null;
		BufferedWriter erroWriter = null;
		// A UUID prefix keeps concurrent requests from sharing one error file. The finally block
		// deletes the file once its text has been copied into the zip.
		File erroFile = new File(FileUtil.TEMP_PATH_NAME + java.io.File.separator
				+ StringUtil.getUUID() + "出错的报表.txt");
		FileInputStream erroIn = null;
		try {
			zip = new ZipInputStream(file.getInputStream());
			// The HTTP response itself becomes the compareData.zip download, and each processed
			// workbook is written into it as soon as it is ready.
			ServletUtil.setExportName(request, response, "compareData.zip");
			zipOut = new ZipOutputStream4POI(response.getOutputStream());
			erroWriter = new BufferedWriter(new java.io.FileWriter(erroFile));
			boolean hasErro = false;
			// The loop ends when getNextEntry yields an empty entry. Only then, and only if some
			// entry failed, is the collected error text copied into the zip as its final entry.
			while (true) {
				InputZipEntry nextEntry = zip.getNextEntry();
				if (StringUtil.isEmpty(nextEntry)) {
					if (hasErro) {
						zipOut.setEncoding("GBK");
						zipOut.putNextEntry(new ZipEntry("出错的报表.txt"));
						erroIn = new FileInputStream(erroFile);
						IOUtil.copy(erroIn, zipOut);
					}
					break;
				}
				String name = nextEntry.getName();
				// For example, "A#B#C.xlsx" splits into A, B and "C.xlsx". Any parts after the
				// third are ignored.
				String[] splitName = name.split("#");
				if (splitName.length < 3) {
					hasErro = writeErroInfo(erroWriter, "报表：" + name
							+ "的名称不符合规范，此报表无法导入；正确格式(报表编号#日期#机构)!");
					continue;
				}
				String rId = splitName[0];
				String dataDate = splitName[1];
				String bankIdErr = splitName[2];
				// ".xlsx" must be stripped before ".xls"; in the other order "C.xlsx" would become
				// "Cx".
				String bankId = bankIdErr.replace(".xlsx", "").replace(".xls", "");
				// The date must be exactly 10 characters and must come back unchanged from
				// convertDate with the yyyy-MM-dd pattern on both sides.
				if (dataDate == null || dataDate.length() != 10
						|| !dataDate.equals(DateUtil.convertDate(dataDate, "yyyy-MM-dd",
								"yyyy-MM-dd"))) {
					hasErro = writeErroInfo(erroWriter, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "的格式不正确，不能导入!");
					continue;
				}
				Report report = reportService.getReport(rId, dataDate);
				// 如果口径不存在
				if (null == report) {
					hasErro = writeErroInfo(erroWriter, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "的口径不存在，不能导入!");
					continue;
				}
				ReportStatus rs = new ReportStatus(ssId, rId, bankId, dataDate);
				// An empty status (no status record) or "INPUT" lets the entry through; any other
				// status rejects it.
				String status = reportStatusService.selectReportOfStatus(rs);
				// 状态不对
				if (StringUtil.isNotEmpty(status) && !"INPUT".equals(status)) {
					hasErro = writeErroInfo(erroWriter, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "的状态不是初始化并且不是填报状态 ，不能导入!");
					continue;
				}
				// Failures inside this block are written to the error file and the loop moves on.
				// Failures before it, such as an IOException from writeErroInfo, reach the outer
				// catch and end the whole comparison.
				try {
					// The bytes are read from the zip stream positioned at the current entry,
					// giving that entry's workbook.
					Workbook newWorkbook = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(
							InputStreamUtil.inputStreamTOByte(zip)));
					ReportData newData = reportService
							.excelToReportData(newWorkbook, rId, dataDate, bankId, true);
					// 导入失败
					if (newData == null) {
						hasErro = writeErroInfo(erroWriter, "报表：" + rId + "机构：" + bankId
								+ "数据日期：" + dataDate + "导入报表失败里面可能有不符合格式的数据!");
						continue;
					}
					// The code relies on copySheet appending the stored-data sheet as index 1.
					// cloneSheet(1) then adds index 2, and compare2ReportData marks differences on
					// that copy of the stored data.
					Workbook oldWorkBook = reportService.reportDataToExcel(ssId, rId, dataDate, bankId);
					ReportData oldData = reportService.getReportData(rId, dataDate, bankId);
					newWorkbook.setSheetName(0, "EXCEL导入数据");
					oldWorkBook.setSheetName(0, "系统中原数据");
					Poi4ExcelUtil.copySheet(newWorkbook, oldWorkBook);
					compare2ReportData(report, oldData, newData, newWorkbook.cloneSheet(1), tolerance);
					newWorkbook.setSheetName(2, "对比结果数据");
					zipOut.setEncoding("GBK");
					// The output entry keeps the uploaded base name, and its extension comes from
					// the actual workbook format.
					zipOut.putNextEntry(new ZipEntry(name.replace(".xlsx", "").replace(".xls", "")
							+ "." + Poi4ExcelUtil.getWorkbookFileType(newWorkbook)));
					newWorkbook.write(zipOut);
				} catch (Exception e) {
					// 出错的报表写入错误文件，继续对比下一个
					logger.error("对比文件数据异常!", e);
					hasErro = writeErroInfo(erroWriter, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "对比失败:" + StringUtil.getErrorDetailMessage(e));
				}
			}
		} catch (Exception e) {
			// Only logged. Whatever entries were already written stay in the response.
			logger.error("对比文件数据异常!", e);
		} finally {
			// The writer is flushed and closed before the file is deleted, so every handle on the
			// temp file is released first.
			if (erroWriter != null) {
				try {
					erroWriter.flush();
					erroWriter.close();
				} catch (IOException e) {
					logger.warn("关闭流失败!", e);
				}
			}
			if (erroIn != null) {
				try {
					erroIn.close();
				} catch (IOException e) {
					logger.warn("关闭流失败!", e);
				}
			}
			if (erroFile.isFile() && erroFile.exists()) {
				erroFile.delete();
			}
			if (zip != null) {
				try {
					zip.close();
				} catch (Exception e) {
					logger.warn("", e);
				}
			}
			if (zipOut != null) {
				try {
					zipOut.flush();
					zipOut.close();
					zipOut.closeStream();
				} catch (Exception e) {
					logger.warn("", e);
				}
			}
		}
	}

	/**
	 * 写错误信息到文件
	 */
	private boolean writeErroInfo(BufferedWriter erroWriter, String erroInfo) throws IOException {
		// Each message gets its own CRLF line and is flushed at once, so the file is complete when
		// it is copied. The method always returns true, which lets callers set hasErro in the same
		// statement.
		erroWriter.write(erroInfo);
		erroWriter.write("\r\n");
		erroWriter.flush();
		return true;
	}

	/**
	 * @Description: 对比两份数据
	 */
	private void compare2ReportData(Report report, ReportData oldData, ReportData newData,
			Sheet sheet, Double tolerance) {
		ReportDefine reportDefine = report.getReportDefine();
		Collection<Col> cols = reportDefine.getColValues();
		Collection<Row> rows = reportDefine.getRowValues();
		for (Row row : rows) {
			String rId = row.getRowId();
			// Row and column numbers in the definition are 1-based, so one is subtracted to get
			// POI's 0-based indexes.
			int r = row.getRealRowNum();
			org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(r - 1);
			for (Col col : cols) {
				String cId = col.getColId();
				CellValue oldCv = oldData.get(rId, cId);
				CellValue newCv = newData.get(rId, cId);
				Cell cell = reportDefine.getCell(rId, cId);
				int c = col.getRealColNum() - 1;
				// 获取当前单元格
				org.apache.poi.ss.usermodel.Cell poiCell = poiRow.getCell(c);
				if (null == poiCell) {
					poiCell = poiRow.createCell(c);
				}
				// 当前单元格样式
				CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
				cellStyle.cloneStyleFrom(poiCell.getCellStyle());
				// 判断原单元格值是否与新单元格值相同
				if (cell.isInReport() && cell.isNumeric()) {
					String ov = oldCv != null ? oldCv.getExportValue() : "0";
					String nv = newCv != null ? newCv.getExportValue() : "0";
					if (!ov.equals(nv)
							&& Math.abs(Double.parseDouble(ov) - Double.parseDouble(nv)) > tolerance) {
						// 设置单元格样式,标记变化（新值|旧值）
						cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.LIGHT_ORANGE
								.getIndex());
						cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						poiCell.setCellStyle(cellStyle);
						poiCell.setCellValue(nv + "|" + ov);
					}
				}
			}
		}
	}

	/**
	 * @Description: 历史数据批量导入
	 */
	@ResponseBody
	@RequestMapping(value = "batchImportReportZip.do", params = "f=*.R0116")
	public Object batchImportReport(@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId) {
		ZipInputStream zip = null;
		// A fresh UUID with a Login copying the current user tags every online-log line of this
		// run.
		String threadId = StringUtil.getUUID();
		Login login = new Login(threadId);
		login.setUser(LoginManager.getLogin().getUser());
		String userId = login.getUserId();
		try {
			onlineLogService.insertOnlineLog(threadId, "开始批量导入Excel文件", userId);
			zip = new ZipInputStream(file.getInputStream());
			while (true) {
				InputZipEntry nextEntry = zip.getNextEntry();
				if (StringUtil.isEmpty(nextEntry)) {
					break;
				}
				String name = nextEntry.getName();
				String[] splitName = name.split("#");
				if (splitName.length < 3) {
					onlineLogService.insertOnlineLog(threadId, "报表：" + name
							+ "的名称不符合规范，此报表无法导入；正确格式(报表编号#日期#机构号)!", userId);
					continue;
				}
				String rId = splitName[0];
				String dataDate = splitName[1];
				String bankIdErr = splitName[2];
				String bankId = bankIdErr.replace(".xlsx", "").replace(".xls", "");
				// Unlike compareData, the date part is not format-checked here before the report
				// lookup.
				Report report = reportService.getReport(rId, dataDate);
				// 如果口径不存在
				if (null == report) {
					onlineLogService.insertOnlineLog(threadId, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "的口径不存在，不能导入!", userId);
					continue;
				}
				ReportStatus rs = new ReportStatus(ssId, rId, bankId, dataDate);
				String status = reportStatusService.selectReportOfStatus(rs);
				// 状态不对
				if (StringUtil.isNotEmpty(status) && !"INPUT".equals(status)) {
					onlineLogService.insertOnlineLog(threadId, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "的状态不是初始化并且不是填报状态 ，不能导入!", userId);
					continue;
				}
				Workbook workbook = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(
						InputStreamUtil.inputStreamTOByte(zip)));
				ReportData reportData = reportService.excelToReportData(workbook, rId, dataDate,
						bankId, true);
				// 导入失败
				if (reportData == null) {
					onlineLogService.insertOnlineLog(threadId, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "导入报表失败里面可能有不符合格式的数据!", userId);
					continue;
				}
				// isNeedSave decides whether the data changed. Only then is it saved, the report
				// status reset and an audit record written; otherwise the entry is only logged as
				// unchanged.
				if (reportService.isNeedSave(ssId, reportData, "batchImport")) {
					// 保存结果
					reportService.saveReportData(reportData);
					reportService.resetReportStatus(rId, dataDate, bankId, ssId);
					// 操作日志
					AuditLog auditLog = new AuditLog();
					auditLog.setSsId(ssId);
					auditLog.setOperType("历史数据导入");
					auditLog.setOperObject(report.getPhysicalTableName());
					auditLog.setOperObjectKey("报表：" + rId + "机构：" + bankId + "数据日期："
							+ dataDate);
					auditLog.setOperUser(userId);
					auditLog.setOperDateTime(DateUtil.getNowTime());
					auditLogService.addAuditLog(auditLog);
					// 显示日志
					onlineLogService.insertOnlineLog(threadId, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "导入成功", userId);
				} else {
					onlineLogService.insertOnlineLog(threadId, "报表：" + rId + "机构：" + bankId
							+ "数据日期：" + dataDate + "数据无变化，无需保存!", userId);
				}
			}
			onlineLogService.insertOnlineLog(threadId, "结束批量导入Excel文件", userId);
			// Success means the zip was walked to the end. Entries that were skipped or rejected
			// appear only in the online log.
			return new EasyResult4FormSubmit(true, threadId).toJson();
		} catch (Exception e) {
			logger.error("量导入Excel文件异常!", e);
			onlineLogService.insertOnlineLog(threadId,
					"批量导入Excel文件异常:" + StringUtil.getErrorDetailMessage(e), userId);
			// Any exception stops the remaining entries. The thread id is still returned so the
			// logged error can be found.
			return new EasyResult4FormSubmit(false, threadId).toJson();
		} finally {
			try {
				// The input zip is closed on every path, including after an exception.
				if (zip != null) {
					zip.close();
				}
			} catch (Exception e) {
				logger.warn(e);
			}
		}
	}
}
