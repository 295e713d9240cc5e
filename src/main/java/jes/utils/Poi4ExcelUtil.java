package jes.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/**
 * Excel workbooks through POI: opening, cell text, sheet copies and custom document properties.
 */
public final class Poi4ExcelUtil {

	private Poi4ExcelUtil() {
	}

	/** The file extension of the workbook: "xls" or "xlsx". */
	public static String getWorkbookFileType(Workbook wb) {
		return wb instanceof HSSFWorkbook ? "xls" : "xlsx";
	}

	/** Opens an xls or xlsx workbook. */
	public static Workbook getWorkbook(InputStream in) throws IOException {
		return WorkbookFactory.create(in);
	}

	/**
	 * The cell's value without its display format: numbers in plain notation without trailing zeros, formulas by
	 * their last result, "" for a missing, blank or error cell.
	 */
	public static String getCellValueIgnoreFormat(Cell cell) {
		if (cell == null) {
			return "";
		}
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}

	/** The cell's value as Excel shows it (formulas by their last result). */
	public static String getCellValue(Cell cell) {
		if (cell.getCellType() == CellType.FORMULA) {
			return getCellValueIgnoreFormat(cell);
		}
		return new DataFormatter().formatCellValue(cell);
	}

	/**
	 * Appends every sheet of source to target, with values, formulas, styles, merged regions, row heights and
	 * column widths. Between xls and xlsx only the main style attributes are carried (no colours).
	 */
	public static void copySheet(Workbook target, Workbook source) {
		Map<Short, CellStyle> styles = new HashMap<Short, CellStyle>();
		for (int s = 0; s < source.getNumberOfSheets(); s++) {
			Sheet from = source.getSheetAt(s);
			Sheet to = target.createSheet(from.getSheetName());
			for (CellRangeAddress region : from.getMergedRegions()) {
				to.addMergedRegion(region.copy());
			}
			int lastCol = 0;
			for (Row row : from) {
				Row newRow = to.createRow(row.getRowNum());
				newRow.setHeight(row.getHeight());
				for (Cell cell : row) {
					Cell newCell = newRow.createCell(cell.getColumnIndex());
					newCell.setCellStyle(copyStyle(cell.getCellStyle(), source, target, styles));
					copyValue(cell, newCell);
					lastCol = Math.max(lastCol, cell.getColumnIndex());
				}
			}
			for (int c = 0; c <= lastCol; c++) {
				to.setColumnWidth(c, from.getColumnWidth(c));
			}
		}
	}

	/** The text of the workbook's custom document property name, or null. */
	public static String getExcleCustomProperties(Workbook wb, String name) {
		if (wb instanceof XSSFWorkbook) {
			CTProperty p = ((XSSFWorkbook) wb).getProperties().getCustomProperties().getProperty(name);
			return p == null ? null : p.getLpwstr();
		}
		DocumentSummaryInformation info = ((HSSFWorkbook) wb).getDocumentSummaryInformation();
		CustomProperties props = info == null ? null : info.getCustomProperties();
		Object v = props == null ? null : props.get(name);
		return v == null ? null : v.toString();
	}

	private static void copyValue(Cell from, Cell to) {
		switch (from.getCellType()) {
		case STRING:
			to.setCellValue(from.getStringCellValue());
			break;
		case NUMERIC:
			to.setCellValue(from.getNumericCellValue());
			break;
		case BOOLEAN:
			to.setCellValue(from.getBooleanCellValue());
			break;
		case FORMULA:
			to.setCellFormula(from.getCellFormula());
			break;
		case ERROR:
			to.setCellErrorValue(from.getErrorCellValue());
			break;
		default:
			break;
		}
	}

	/** The target's copy of a source style, made once per source style. */
	private static CellStyle copyStyle(CellStyle style, Workbook source, Workbook target, Map<Short, CellStyle> styles) {
		CellStyle copy = styles.get(style.getIndex());
		if (copy != null) {
			return copy;
		}
		copy = target.createCellStyle();
		if (source.getClass() == target.getClass()) {
			copy.cloneStyleFrom(style);
		} else {
			copy.setAlignment(style.getAlignment());
			copy.setVerticalAlignment(style.getVerticalAlignment());
			copy.setBorderTop(style.getBorderTop());
			copy.setBorderBottom(style.getBorderBottom());
			copy.setBorderLeft(style.getBorderLeft());
			copy.setBorderRight(style.getBorderRight());
			copy.setWrapText(style.getWrapText());
			copy.setDataFormat(target.createDataFormat().getFormat(style.getDataFormatString()));
			Font font = source.getFontAt(style.getFontIndexAsInt());
			Font newFont = target.createFont();
			newFont.setFontName(font.getFontName());
			newFont.setFontHeight(font.getFontHeight());
			newFont.setBold(font.getBold());
			newFont.setItalic(font.getItalic());
			newFont.setUnderline(font.getUnderline());
			copy.setFont(newFont);
		}
		styles.put(style.getIndex(), copy);
		return copy;
	}
}
