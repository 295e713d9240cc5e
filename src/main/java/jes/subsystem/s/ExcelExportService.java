package jes.subsystem.s;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream;
import jes.utils.DownloadUtil;
import jes.utils.FileUtil;
import jes.utils.SvgGenerator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Writes rows to an .xlsx workbook (POI SXSSF) and sends it as the download fileName.xlsx: a bold title row of
 * captions, then one row per data row with the values of the listed fields (numbers as numbers).
 */
@Service
public class ExcelExportService {

	/** Where exports leave their temporary workbooks (FileUtil.TEMP_PATH_NAME/export). */
	private static final String EXPORT_PATH = FileUtil.TEMP_PATH_NAME + File.separator + "export" + File.separator;

	/**
	 * One sheet per query, titled titleNames[i] over the columns titleFields[i].
	 *
	 * @param dictionary translations of field values: field -> value -> entry whose "value" is shown; may be null
	 */
	public void export(String[] sqls, HttpServletResponse response, String fileName, List<String> sheetNames,
			List<List<String>> titleNames, List<List<String>> titleFields,
			Map<String, Map<String, Map<String, String>>> dictionary) {
		SXSSFWorkbook wb = new SXSSFWorkbook();
		for (int i = 0; i < sqls.length; i++) {
			SXSSFSheet sheet = createSheet(wb, sheetNames.get(i));
			List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(sqls[i]);
			writeRows(sheet, titleNames.get(i), titleFields.get(i), rows, dictionary);
		}
		write(wb, response, fileName);
	}

	public void export(List<Map<String, Object>> rows, HttpServletResponse response, String fileName,
			List<String> cNames, List<String> eNames) {
		SXSSFWorkbook wb = new SXSSFWorkbook();
		writeRows(wb.createSheet(), cNames, eNames, rows, null);
		write(wb, response, fileName);
	}

	/** The rows, with the charts (SVG texts) as images on a second sheet. */
	public void export(List<Map<String, Object>> rows, HttpServletResponse response, String fileName,
			List<String> cNames, List<String> eNames, List<String> svgCharts) {
		SXSSFWorkbook wb = new SXSSFWorkbook();
		writeRows(wb.createSheet(), cNames, eNames, rows, null);
		SXSSFSheet chartSheet = wb.createSheet("chart");
		Drawing<?> drawing = chartSheet.createDrawingPatriarch();
		int top = 0;
		for (String svg : svgCharts) {
			if (StringUtils.hasText(svg)) {
				try {
					byte[] jpeg = SvgGenerator.svgByteArrayOutputStream(svg).toByteArray();
					drawing.createPicture(anchor(wb, 0, top, 10, top + 20), wb.addPicture(jpeg, Workbook.PICTURE_TYPE_JPEG));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				top += 21;
			}
		}
		write(wb, response, fileName);
	}

	/** Like export, but the values of iconCols are PNG images (byte[]) placed in their cells. */
	public void exportWithIcon(List<Map<String, Object>> rows, HttpServletResponse response, String fileName,
			List<String> cNames, List<String> eNames, List<String> iconCols) {
		SXSSFWorkbook wb = new SXSSFWorkbook();
		SXSSFSheet sheet = wb.createSheet();
		makeTitle(cNames, sheet);
		Drawing<?> drawing = sheet.createDrawingPatriarch();
		for (int r = 0; r < rows.size(); r++) {
			Row row = sheet.createRow(r + 1);
			for (int c = 0; c < eNames.size(); c++) {
				Object value = rows.get(r).get(eNames.get(c));
				if (iconCols.contains(eNames.get(c))) {
					if (value != null) {
						drawing.createPicture(anchor(wb, c, r + 1, c + 1, r + 2),
								wb.addPicture((byte[]) value, Workbook.PICTURE_TYPE_PNG));
					}
				} else {
					setValue(row.createCell(c), value);
				}
			}
		}
		write(wb, response, fileName);
	}

	/** The captions in bold on the first row. */
	public void makeTitle(List<String> titleNames, SXSSFSheet sheet) {
		makeTitle2(titleNames, sheet, 0);
	}

	/** The captions in bold on the row rowIndex. */
	public void makeTitle2(List<String> titleNames, SXSSFSheet sheet, int rowIndex) {
		Workbook wb = sheet.getWorkbook();
		CellStyle style = wb.createCellStyle();
		Font font = wb.createFont();
		font.setBold(true);
		style.setFont(font);
		Row row = sheet.createRow(rowIndex);
		for (int c = 0; c < titleNames.size(); c++) {
			Cell cell = row.createCell(c);
			cell.setCellValue(titleNames.get(c));
			cell.setCellStyle(style);
		}
	}

	/** Copies the temporary workbook tempFileName (in EXPORT_PATH) into the zip as entry, then deletes it. */
	public void writeZipEntry(String tempFileName, ZipOutputStream zos, ZipEntry entry) {
		File file = new File(EXPORT_PATH + tempFileName);
		try {
			zos.putNextEntry(entry);
			Files.copy(file.toPath(), zos);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			FileUtil.deleteQuietly(file);
		}
	}

	private SXSSFSheet createSheet(SXSSFWorkbook wb, String name) {
		return StringUtils.hasText(name) ? wb.createSheet(WorkbookUtil.createSafeSheetName(name)) : wb.createSheet();
	}

	private void writeRows(SXSSFSheet sheet, List<String> cNames, List<String> eNames, List<Map<String, Object>> rows,
			Map<String, Map<String, Map<String, String>>> dictionary) {
		makeTitle(cNames, sheet);
		for (int r = 0; r < rows.size(); r++) {
			Row row = sheet.createRow(r + 1);
			for (int c = 0; c < eNames.size(); c++) {
				String field = eNames.get(c);
				Object value = rows.get(r).get(field);
				if (dictionary != null && dictionary.containsKey(field) && value != null) {
					Map<String, String> entry = dictionary.get(field).get(String.valueOf(value));
					if (entry != null) {
						value = entry.get("value");
					}
				}
				setValue(row.createCell(c), value);
			}
		}
	}

	private void setValue(Cell cell, Object value) {
		if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value != null) {
			cell.setCellValue(value.toString());
		}
	}

	private ClientAnchor anchor(Workbook wb, int col1, int row1, int col2, int row2) {
		ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
		anchor.setCol1(col1);
		anchor.setRow1(row1);
		anchor.setCol2(col2);
		anchor.setRow2(row2);
		return anchor;
	}

	private void write(SXSSFWorkbook wb, HttpServletResponse response, String fileName) {
		DownloadUtil.makeResponseHeader(response, fileName + ".xlsx");
		try {
			wb.write(response.getOutputStream());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			wb.dispose();
		}
	}
}
