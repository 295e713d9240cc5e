package jes.ioc.s.toolkit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import jes.exception.JesRuntimeException;
import jes.pub.entity.FileExpand;
import jes.pub.entity.FileExpandKey;
import jes.subsystem.dao.FileExpandMapper;
import jes.tools.calc.Context;
import jes.utils.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Exports an Excel file from a fixed template. The template is an uploaded workbook kept with the
 * subsystem's files (JES_FILE_EX, file key = template id); every text cell holding ${name}
 * placeholders gets them replaced by the values of the context, and the filled workbook is sent
 * as a download under the template's file name.
 */
@Service
public class ExportExcelByFixedTemplateService {

	@Autowired
	private FileExpandMapper fileExpandMapper;

	public void exportFixedTemplateExcel(String ssId, String templateId, Context context, HttpServletResponse response)
			throws IOException {
		FileExpandKey key = new FileExpandKey();
		key.setSsId(ssId);
		key.setFileKey(templateId);
		FileExpand template = fileExpandMapper.selectByPrimaryKey(key);
		if (template == null || template.getFileBlob() == null) {
			throw new JesRuntimeException("ssId:[" + ssId + "],templateId:[" + templateId + "] 模板不存在");
		}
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
}
