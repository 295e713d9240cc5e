package jes.ioc.s.toolkit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import jes.exception.JesRuntimeException;
import jes.pub.entity.FileExpand;
import jes.pub.entity.FileExpandKey;
import jes.subsystem.dao.FileExpandMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesScriptService;
import jes.tools.calc.Context;
import jes.utils.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Exports an Excel file from a fixed template. The template is an uploaded workbook kept with the
 * subsystem's files (JES_FILE_EX, file key = template id); every text cell holding ${name}
 * placeholders gets them replaced by the values of the context, and the filled workbook is sent
 * as a download under the template's file name. A template may have a query (JES_SCRIPT, FOR_WHAT
 * {@link #QUERY}, RES_ID = template id) with :name parameters taken from the context: the first row
 * that still holds ${COLUMN} placeholders is written once for each row the query gives.
 */
@Service
public class ExportExcelByFixedTemplateService {

	private static final String QUERY = "FIXED_TEMPLATE_QUERY";

	private static final Pattern ONE_PLACEHOLDER = Pattern.compile("^\\$\\{(\\w+)\\}$");

	@Autowired
	private FileExpandMapper fileExpandMapper;

	@Autowired
	private JesScriptService jesScriptService;

	public void exportFixedTemplateExcel(String ssId, String templateId, Context context, HttpServletResponse response)
			throws IOException {
		FileExpandKey key = new FileExpandKey();
		key.setSsId(ssId);
		key.setFileKey(templateId);
		FileExpand template = fileExpandMapper.selectByPrimaryKey(key);
		if (template == null || template.getFileBlob() == null) {
			throw new JesRuntimeException("ssId:[" + ssId + "],templateId:[" + templateId + "] 模板不存在");
		}
		String query = jesScriptService.getScriptContent(QUERY, ssId, templateId);
		Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(template.getFileBlob()));
		try {
			for (Sheet sheet : workbook) {
				for (Row row : sheet) {
					for (Cell cell : row) {
						if (cell.getCellType() == CellType.STRING && cell.getStringCellValue().contains("${")) {
							cell.setCellValue(StringUtil.makeTruthString(cell.getStringCellValue(), context));
						}
					}
				}
			}
			if (!StringUtil.isBlank(query)) {
				fillRows(workbook, new NamedParameterJdbcTemplate(JdbcSupportDAO.getJdbcTemplate()).queryForList(query, context));
			}
			String fileName = StringUtil.isBlank(template.getFileName()) ? templateId + ".xlsx" : template.getFileName();
			response.reset();
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition",
					"attachment; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
			workbook.write(response.getOutputStream());
			response.flushBuffer();
		} finally {
			workbook.close();
		}
	}

	/** Repeats the first row that holds placeholders once for each row, moving the rows below it down. */
	private void fillRows(Workbook workbook, List<Map<String, Object>> rows) {
		for (Sheet sheet : workbook) {
			for (Row template : sheet) {
				List<Cell> cells = new ArrayList<Cell>();
				List<String> texts = new ArrayList<String>();
				for (Cell cell : template) {
					cells.add(cell);
					texts.add(cell.getCellType() == CellType.STRING ? cell.getStringCellValue() : null);
				}
				if (!texts.toString().contains("${")) {
					continue;
				}
				int r = template.getRowNum();
				if (rows.size() > 1 && r < sheet.getLastRowNum()) {
					sheet.shiftRows(r + 1, sheet.getLastRowNum(), rows.size() - 1);
				}
				if (rows.isEmpty()) {
					sheet.removeRow(template);
				}
				for (int i = 0; i < rows.size(); i++) {
					Row row = i == 0 ? template : sheet.createRow(r + i);
					row.setHeight(template.getHeight());
					for (int k = 0; k < cells.size(); k++) {
						Cell cell = i == 0 ? cells.get(k) : row.createCell(cells.get(k).getColumnIndex());
						cell.setCellStyle(cells.get(k).getCellStyle());
						if (texts.get(k) != null) {
							setValue(cell, texts.get(k), rows.get(i));
						}
					}
				}
				return;
			}
		}
	}

	/** A cell that is one placeholder of a number gets the number; any other gets its text filled. */
	private void setValue(Cell cell, String text, Map<String, Object> values) {
		Matcher m = ONE_PLACEHOLDER.matcher(text);
		Object value = m.matches() ? values.get(m.group(1)) : null;
		if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else {
			cell.setCellValue(StringUtil.makeTruthString(text, values));
		}
	}
}
