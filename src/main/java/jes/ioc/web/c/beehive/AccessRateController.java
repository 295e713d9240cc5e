/*
 * Serves the access-rate screen for a subsystem: a page render, two JSON endpoints for the
 * frequency list and the rate rows, and an Excel export. The export calls the JSON data method
 * twice, once with the pie level and once with the column level, and writes the results into one
 * HSSF sheet sent as a download. The ssId "HGYJ" is handled as covering every subsystem: it adds a
 * subsystem selector to the page, uses all frequencies and drops the ssId filter from the data
 * query.
 */
package jes.ioc.web.c.beehive;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.SubSystem;
import jes.beehive.tools.FrequenceModel;
import jes.ioc.s.beehive.AccessRateService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.SafeUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AccessRateController {

	private static final Logger logger = Logger.getLogger(AccessRateController.class);

	@Autowired
	private AccessRateService accessRateService;

	@RequestMapping(value = "accessRate.do", params = "f=*.AR0101")
	public String accessRate(ModelMap model, @RequestParam("ssId") String ssId) {
		// Only the "HGYJ" view gets a selector list, and its first entry is "HGYJ" itself, so the
		// page can switch between all subsystems and a single one; the list returned by the
		// service must be modifiable for add(0, ...).
		if ("HGYJ".equals(ssId)) {
			List<SubSystem> subSystem = accessRateService.getSubSystemList();
			SubSystem s = new SubSystem();
			s.setSsId("HGYJ");
			s.setSsName(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.qb", null, "全部", null));
			subSystem.add(0, s);
			model.put("subSystem", subSystem);
		}
		// The default data date is that of the monthly period before the one containing today.
		model.put("dataDate", Frequence.getInstance(DateUtil.getToday(), FrequenceType.month).prev().getDataDate());
		model.put("ssId", ssId);
		// The template is merged with the model as filled so far, so ssId and dataDate must be put
		// before this call.
		String content = TextTemplateUtil.mergingByClassPath("vm/beehive/accessRate/accessRate.js", model);
		model.put("content", content);
		return "nojspHighcarts";
	}

	@ResponseBody
	@RequestMapping(value = "getFreqs.ajax", params = "f=*.AR0101")
	public Object getAccessRateData(@RequestParam("ssId") String ssId) {
		List<Map<String, String>> freqs = null;
		if ("HGYJ".equals(ssId)) {
			freqs = FrequenceModel.getAllFreqs();
		} else {
			freqs = FrequenceModel.getFreqs(ssId);
		}
		// An entry with an empty id named "All" is prepended so the front end can send an empty
		// freq; the returned list must accept add.
		freqs.add(0, new EasyMap().putValue("id", "").putValue("name", "All"));
		return freqs;
	}

	@ResponseBody
	@RequestMapping(value = "getAccessRateData.ajax", params = "f=*.AR0101")
	public List<Map<String, Object>> getAccessRateData(@RequestParam("ssId") String ssId, @RequestParam("dataDate") String dataDate,
			@RequestParam(value = "freq", required = false) String freq, @RequestParam("type") String type, @RequestParam(value = "level", required = false) String level) {
		// freq and level are optional, so they may be stored as null and passed on to the service
		// that way.
		Map<String, String> params = new HashMap<>();
		params.put("dataDate", dataDate);
		params.put("freq", freq);
		params.put("level", level);
		params.put("type", type);
		// Without an ssId key the service query is not limited to one subsystem, which gives the
		// "HGYJ" totals.
		if (!"HGYJ".equals(ssId))
			params.put("ssId", ssId);
		return accessRateService.getAccessRate(params);
	}

	@RequestMapping(value = "exportAccessRate.do", params = "f=*.AR0101")
	public String exportAccessRate(ModelMap model, HttpServletResponse response, @RequestParam("ssId") String ssId, @RequestParam("dataDate") String dataDate,
			@RequestParam(value = "freq", required = false) String freq, @RequestParam("type") String type, @RequestParam(value = "pielevel", required = false) String pielevel,
			@RequestParam(value = "collevel", required = false) String collevel) {
		try {
			SubSystem subSystem = accessRateService.getSubSystemBySsId(ssId);
			// pl, fetched with pielevel, fills the summary rows labelled as totals; cl, fetched
			// with collevel, fills the detail rows beneath them.
			List<Map<String, Object>> pl = getAccessRateData(ssId, dataDate, freq, type, pielevel);
			List<Map<String, Object>> cl = getAccessRateData(ssId, dataDate, freq, type, collevel);
			// Three styles are built: tcs for the large bold title, hcs for the bordered bold
			// header, and cs for the bordered data cells.
			Workbook wb = new HSSFWorkbook();
			CellStyle tcs = wb.createCellStyle();
			tcs.setAlignment(HorizontalAlignment.CENTER);
			tcs.setVerticalAlignment(VerticalAlignment.CENTER);
			Font font = wb.createFont();
			font.setFontName("黑体");
			font.setFontHeightInPoints((short) 16);
			font.setBold(true);
			tcs.setFont(font);
			CellStyle hcs = wb.createCellStyle();
			hcs.setAlignment(HorizontalAlignment.CENTER);
			hcs.setVerticalAlignment(VerticalAlignment.CENTER);
			hcs.setBorderBottom(BorderStyle.THIN);
			hcs.setBorderLeft(BorderStyle.THIN);
			hcs.setBorderTop(BorderStyle.THIN);
			hcs.setBorderRight(BorderStyle.THIN);
			Font hfont = wb.createFont();
			hfont.setFontName("黑体");
			hfont.setBold(true);
			hcs.setFont(hfont);
			CellStyle cs = wb.createCellStyle();
			cs.setBorderBottom(BorderStyle.THIN);
			cs.setBorderLeft(BorderStyle.THIN);
			cs.setBorderTop(BorderStyle.THIN);
			cs.setBorderRight(BorderStyle.THIN);
			Sheet sheet = wb.createSheet();
			// Widths are in 1/256 of a character, so 10000 is about 39 characters for the name
			// column and 5000 about 19 for each number column.
			sheet.setColumnWidth(0, 10000);
			sheet.setColumnWidth(1, 5000);
			sheet.setColumnWidth(2, 5000);
			sheet.setColumnWidth(3, 5000);
			sheet.setColumnWidth(4, 5000);
			int r = 0;
			Row titleRow = sheet.createRow(r);
			Cell tcell = titleRow.createCell(0);
			tcell.setCellValue(subSystem.getSsName() + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.zdqsl", null, "自动取数率", null));
			tcell.setCellStyle(tcs);
			titleRow.setHeight((short) 500);
			// The title cell is merged across columns 0 to 4 of row 0 so it spans all five data
			// columns.
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 4));
			r++;
			Row hrow = sheet.createRow(r);
			Cell hcell = hrow.createCell(0);
			hcell.setCellValue(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.mc", null, "名称", null));
			hcell.setCellStyle(hcs);
			Cell hcell1 = hrow.createCell(1);
			hcell1.setCellValue(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.zdl", null, "自动(率)", null));
			hcell1.setCellStyle(hcs);
			Cell hcell2 = hrow.createCell(2);
			hcell2.setCellValue(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.sdl", null, "手动(率)", null));
			hcell2.setCellStyle(hcs);
			Cell hcell4 = hrow.createCell(3);
			hcell4.setCellValue(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.zds", null, "自动(数)", null));
			hcell4.setCellStyle(hcs);
			Cell hcell5 = hrow.createCell(4);
			hcell5.setCellValue(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.sds", null, "手动(数)", null));
			hcell5.setCellStyle(hcs);
			r++;
			// Manual rate is 100 minus RATE rounded half-up to two places, e.g. RATE 87.456 gives
			// 12.544, written as 12.54. RATE, ZD and SD are cast to BigDecimal, so a null or
			// non-decimal value throws and ends in the catch below.
			BigDecimal bai = new BigDecimal(100);
			for (Map<String, Object> map : pl) {
				BigDecimal rate = (BigDecimal) map.get("RATE");
				BigDecimal zd = (BigDecimal) map.get("ZD");
				BigDecimal sd = (BigDecimal) map.get("SD");
				Row row = sheet.createRow(r);
				Cell cell = row.createCell(0);
				cell.setCellValue(MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.hj", null, "合计", null));
				cell.setCellStyle(cs);
				Cell cell1 = row.createCell(1);
				cell1.setCellValue(rate.doubleValue());
				cell1.setCellStyle(cs);
				Cell cell2 = row.createCell(2);
				cell2.setCellValue(bai.subtract(rate).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
				cell2.setCellStyle(cs);
				Cell cell3 = row.createCell(3);
				cell3.setCellValue(zd.doubleValue());
				cell3.setCellStyle(cs);
				Cell cell4 = row.createCell(4);
				cell4.setCellValue(sd.doubleValue());
				cell4.setCellStyle(cs);
				r++;
			}
			for (Map<String, Object> map : cl) {
				BigDecimal rate = (BigDecimal) map.get("RATE");
				BigDecimal zd = (BigDecimal) map.get("ZD");
				BigDecimal sd = (BigDecimal) map.get("SD");
				Row row = sheet.createRow(r);
				Cell cell = row.createCell(0);
				// At "report" level the name cell joins NAME and CNAME through
				// StringUtil.idNameText; other levels show NAME alone.
				if ("report".equals(collevel)) {
					cell.setCellValue(StringUtil.idNameText((String) map.get("NAME"), (String) map.get("CNAME")));
				} else {
					cell.setCellValue((String) map.get("NAME"));
				}
				cell.setCellStyle(cs);
				Cell cell1 = row.createCell(1);
				cell1.setCellValue(rate.doubleValue());
				cell1.setCellStyle(cs);
				Cell cell2 = row.createCell(2);
				cell2.setCellValue(bai.subtract(rate).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
				cell2.setCellStyle(cs);
				Cell cell3 = row.createCell(3);
				cell3.setCellValue(zd.doubleValue());
				cell3.setCellStyle(cs);
				Cell cell4 = row.createCell(4);
				cell4.setCellValue(sd.doubleValue());
				cell4.setCellStyle(cs);
				r++;
			}
			// The file name is the subsystem name plus the rate title and ".xls", URL-encoded in
			// UTF-8; URLEncoder turns spaces into '+'.
			String header = "attachment;filename=" + URLEncoder.encode(subSystem.getSsName() + MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.zdqsl", null, "自动取数率", null) + ".xls", "utf-8");
			String disposition = "Content-Disposition";
			// The Content-Disposition header is added through SafeUtil.executeQuietly, which gets
			// the statement text and name/value pairs binding response, disposition and header.
			SafeUtil.executeQuietly(	"response.addHeader(disposition, header);",
								"response", response,			// 输入参数
								"disposition", disposition,
								"header", header);

			// The workbook is streamed straight to the response, and returning null tells Spring
			// no view is to be rendered.
			wb.write(response.getOutputStream());
			return null;
		} catch (Exception e) {
			// Any failure, including a null subsystem for an unknown ssId or a bad cell value, is
			// logged and turned into a download error result carrying the file-generation failure
			// message.
			logger.error("导出报表失败!", e);
			return ServletUtil.result4Download(model, MessagesSupport.getMessage("beehive.src.jes.ioc.web.c.beehive.AccessRateController.wjsb", null, "生成文件失败,请查看日志信息", null));
		}
	}
}
