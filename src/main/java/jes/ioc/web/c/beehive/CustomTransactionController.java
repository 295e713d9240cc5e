/*
 * Serves a report change-analysis view and its Excel export. Both paths follow the same steps.
 * First they normalize the date by frequency, load the report data, bind the data to an engine
 * context and run the report calculation. Then they evaluate every formula of type "abnormity".
 * The view puts the results into a map of style strings and renders editable HTML through
 * HldCellHandler. The export reads each result either as an image path inside parentheses or as a
 * background colour, then draws pictures and solid fills on the workbook's first sheet and writes
 * the workbook to the response.
 */
package jes.ioc.web.c.beehive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.tools.ExcelCellStyleColor;
import jes.beehive.tools.HldCellHandler;
import jes.beehive.tools.HtmlUtils;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.ext.spring.JesContextLoaderListener;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.MessagesSupport;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.JavaScriptUtils;

@Controller
public class CustomTransactionController {

	private static final Logger logger = Logger
			.getLogger(CustomTransactionController.class);

	@Autowired
	private ReportService reportService;

	@Autowired
	private ReportOperateService reportOperateService;

	@RequestMapping(value = "customTransaction.do", params = { "f=*.R0304" })
	public String reportSet(ModelMap model,
			@RequestParam(value = "ssId") String ssId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The ssId is escaped because it is merged into script text, and the script goes back
		// under "jsContent" for the "nojsp4jsDownload" view.
		map.put("ssId", JavaScriptUtils.javaScriptEscape(ssId));
		model.put("jsContent", TextTemplateUtil.mergingByClassPath(
				"vm/beehive/customTransaction.js", map));
		return "nojsp4jsDownload";
	}

	@ResponseBody
	@RequestMapping(value = "getCustomReports.ajax", params = { "f=*.R0304" })
	public List<Report> getCustomReports(@RequestParam Map<String, String> map){
		// All request parameters go through unchanged as the query conditions for the report list.
		return reportService.getAllReports(map);
	}
	
	@RequestMapping(value = "reportAnaly.ajax", params = { "f=*.R0304" })
	public String reportAnaly(ModelMap model,
			@RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "reportId") String reportId,
			@RequestParam(value = "reportFreqence") String reportFreqence,
			@RequestParam(value = "dataDate") String dataDate,
			@RequestParam(value = "bankId") String bankId) throws Exception {
		FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
		// The raw dataDate is converted through the frequency type, and the result dDate drives
		// the data load, the calculation and the report lookup.
		String dDate = Frequence.getInstance(dataDate, type).getDataDate();
		ReportData reportData = reportService.getReportData(reportId, dDate,
				bankId);
		// The engine context is bound to this report data before the calculation and before each
		// formula evaluation below.
		Engine.getContextInstance(new TaskContext(), reportData);
		reportOperateService.calc("calc", reportId, dDate, bankId);
		// The data is converted for display only after the calculation, so the page shows
		// calculated values.
		reportService.reportDataToViewData(reportData);
		// 获取表样显示值
		jes.beehive.model.report.Report report = reportService.getReport(reportId, dDate);
		ReportDefine reportDefine = report.getReportDefine();
		Map<FormulaKey, Formula> formulas = reportDefine
				.getFormulasByType("abnormity");
		Map<String, String> colorMap = new HashMap<String, String>();
		// CollectionUtils.isEmpty covers both a null map and an empty map, and in either case
		// colorMap stays empty.
		if (!CollectionUtils.isEmpty(formulas)) {
			for (Formula formula : formulas.values()) {
				Object result = Engine.calc(formula);
				// The key is rowId and colId concatenated as strings. A null result is kept as
				// the text "null".
				colorMap.put(formula.getRowId() + formula.getColId(),
						String.valueOf(result));
			}
		}
		// The head and foot values use the raw dataDate rather than the converted dDate.
		Map<String, String> hfv = reportService.getHeadAndFootVal(ssId,
				reportId, dataDate, bankId);
		model.put("content", HtmlUtils.buildEditHtml(reportData, report
				.getReportDefine().getCaliber().getHtmlString(), hfv,
				new HldCellHandler(colorMap, "Y", report.getStatus1(),
						LoginManager.getLogin().getUser().getDepartId())));
		return "nojsp";
	}

	/**
	 * 报表异动分析导出
	 * 
	 * @param model
	 * @param request
	 * @param response
	 * @param ssId
	 * @param reportId
	 * @param reportFreqence
	 * @param dataDate
	 * @param bankId
	 */
	@RequestMapping(value = "exportCustomTransaction.do", params = { "f=*.R0304" })
	public void exportCustomTransaction(ModelMap model,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "reportId") String reportId,
			@RequestParam(value = "reportFreqence") String reportFreqence,
			@RequestParam(value = "dataDate") String dataDate,
			@RequestParam(value = "bankId") String bankId) {
		try {
			FrequenceType type = FrequenceType.getTypeByString(reportFreqence);
			String dDate = Frequence.getInstance(dataDate, type).getDataDate();
			// The content type and download name are set before anything is written, and the name
			// joins the ids with "#": reportId "A1", dDate "D" and bankId "B" give "A1#D#B.xls".
			response.setContentType("application/excel");
			ServletUtil.setExportName(request, response, reportId + "#" + dDate
					+ "#" + bankId + ".xls");
			ReportData reportData = reportService.getReportData(reportId,
					dDate, bankId);
			Engine.getContextInstance(new TaskContext(), reportData);
			reportOperateService.calc("calc", reportId, dDate, bankId); // 计算
			// The workbook is built only after the calculation has run, so it holds calculated
			// values, and later steps change only its first sheet.
			Workbook wb = reportService.reportDataToExcel(ssId, reportId,
					dDate, bankId);

			jes.beehive.model.report.Report report = reportService.getReport(reportId, dDate);
			ReportDefine reportDefine = report.getReportDefine();
			Map<FormulaKey, Formula> formulas = reportDefine
					.getFormulasByType("abnormity");
			Map<CellKey, Short> colorMap = new HashMap<CellKey, Short>();
			Map<CellKey, String> imgMap = new HashMap<CellKey, String>();
			Map<String, ByteArrayOutputStream> osMap = new HashMap<String, ByteArrayOutputStream>();
			// The web application's real root path is the base for the image files named in
			// formula results.
			String path = request.getSession().getServletContext()
					.getRealPath("/");
			if (!CollectionUtils.isEmpty(formulas)) {
				for (Formula formula : formulas.values()) {
					Object result = Engine.calc(formula);
					Cell cell = reportDefine.getCell(formula.getRowId(),
							formula.getColId());
					// Formulas whose row and column have no cell in the definition are skipped, so
					// they add neither a picture nor a colour.
					if (cell != null) {
						// The lookbehind takes the text after the first "(" up to the next ")".
						// For example, with a web app name of "/app", the result
						// url("../app/res/img/x.png") becomes /res/img/x.png once ".." plus the
						// app name and the quotes are removed.
						Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
						Matcher matcher = pattern.matcher(String.valueOf(result));
						if (matcher.find()) {
							String imgPath = matcher.group(0)
									.replace(
											".."
													+ JesContextLoaderListener
															.getWebAppName(),
											"").replaceAll("\"", "");
							ByteArrayOutputStream os = null;
							// osMap caches each image's PNG bytes by path, so a file used by many
							// cells is read and encoded only once.
							if (osMap.containsKey(imgPath)) {
								os = osMap.get(imgPath);
							} else {
								os = new ByteArrayOutputStream();
								BufferedImage img = ImageIO.read(new File(path
										+ imgPath));
								ImageIO.write(img, "png", os);
								osMap.put(imgPath, os);
							}
							// Each cell keeps only the path here, and the picture bytes are looked
							// up from osMap when the pictures are drawn.
							imgMap.put(new CellKey(cell.getRowNum(), cell
									.getColNum()), imgPath);
						} else {
							// 非图片判断是否有颜色返回
							if (!StringUtil.isEmpty(result)) {
								if (result.toString().contains(
										"background-color:")) {
									// The colour is the text between the first and second colons,
									// so "background-color:red" yields "red", which getCellColor
									// turns into a POI colour index.
									String color = result.toString().split(":")[1];
									colorMap.put(new CellKey(cell.getRowNum(),
											cell.getColNum()), ExcelCellStyleColor
											.getCellColor(color));
								}
							}
						}
					}
				}
			}
			// 设置图片
			for (Map.Entry<CellKey, String> entry : imgMap.entrySet()) {
				CellKey cellKey = entry.getKey();
				Sheet sheet = wb.getSheetAt(0);
				Drawing drawing = sheet.createDrawingPatriarch();
				ClientAnchor anchor = wb.getCreationHelper()
						.createClientAnchor();
				// Cell row and column numbers are reduced by one to give POI's zero-based sheet
				// indexes, so a cell at row 3, column 2 is anchored at POI row 2, column 1.
				int r = cellKey.getRowNum() - 1;
				int c = cellKey.getColNum() - 1;
				anchor.setRow1(r);
				anchor.setCol1(c);
				Picture pict = drawing.createPicture(anchor, wb.addPicture(
						osMap.get(entry.getValue()).toByteArray(),
						Workbook.PICTURE_TYPE_PNG));
				// resize() sizes the picture to the image's own dimensions, starting from the
				// anchored top-left cell.
				pict.resize();
			}
			// 设置背景色
			for (Map.Entry<CellKey, Short> entry : colorMap.entrySet()) {
				// A new style is created for each coloured cell and replaces the cell's whole
				// style, leaving a solid fill with thin borders on all four sides.
				CellStyle style = wb.createCellStyle();
				CellKey cellKey = entry.getKey();
				Sheet sheet = wb.getSheetAt(0);
				int r = cellKey.getRowNum() - 1;
				int c = cellKey.getColNum() - 1;
				Row row = sheet.getRow(r);
				org.apache.poi.ss.usermodel.Cell cell = row.getCell(c);
				style.setFillForegroundColor(entry.getValue());
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				style.setBorderBottom(BorderStyle.THIN);
				style.setBorderLeft(BorderStyle.THIN);
				style.setBorderTop(BorderStyle.THIN);
				style.setBorderRight(BorderStyle.THIN);
				cell.setCellStyle(style);
			}
			// The workbook is written only after every picture and fill has been applied.
			wb.write(response.getOutputStream());
		} catch (Exception e) {
			logger.error("导出报表异动分析失败!", e);
			// When the export fails, the response switches to GBK text and carries the localized
			// failure message followed by the exception message.
			response.setContentType("text/html;charset=GBK");
			try {
				response.getWriter().println(
						MessagesSupport
								.getMessage(
										"r1104.jes.ioc.web.c.r1104.CustomTransactionController.scwjsbsbyy",
										null, null)
								+ "：" + e.getMessage());
				response.flushBuffer();
			} catch (IOException e1) {
				// If writing the error text fails as well, that failure is only logged.
				logger.error("导出报表异动分析失败!", e1);
			}

		}
	}
}
