/*
 * Exports detail data for date 2026-06-30 and bank 1000 and reads the zip that comes back,
 * decoding entry names as GBK. With R01 and R02 it expects two workbooks in order. The first is
 * named by report, date, bank, row, column and SQL name, and its sheet's last row index is 4. With
 * R02 alone the body is a zip with no entries at all.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

/** Detailed-data export: one workbook per detail SQL of the reports' trace formulas. */
public class DetailedDataExportControllerTest extends WebAppTest {

	/**
	 * reportIds and bankId are JSON arrays in the request, and a fresh admin session is signed in
	 * for each export.
	 */
	private byte[] export(String reports) throws Exception {
		return mvc.perform(get("/detailedDataExport.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("reportIds", reports).param("dataDate", "2026-06-30").param("bankId", "[\"1000\"]")
				.param("threadId", "a9-6").session(signIn("admin"))).andReturn().getResponse().getContentAsByteArray();
	}

	@Test
	public void detailedDataExportWritesTheTraceSqlRowsOfEachReport() throws Exception {
		// Entry names contain Chinese text, so the zip must be read with the GBK charset.
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(export("[\"R01\",\"R02\"]")), Charset.forName("GBK"));
		ZipEntry e = in.getNextEntry();
		assertEquals("R01_2026-06-30_1000_(R1_C1_科目余额).xlsx", e.getName());
		// DataFillExportTest.readAll drains the current entry so the workbook can be parsed from
		// its bytes.
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(DataFillExportTest.readAll(in))).getSheetAt(0);
		assertEquals("KMYE", sheet.getRow(0).getCell(3).getStringCellValue());
		assertEquals(4, sheet.getLastRowNum()); // 1000 and the three below it
		assertEquals("R01_2026-06-30_1000_(R2_C1_0).xlsx", in.getNextEntry().getName()); // the trace of plain SQL
		assertNull(in.getNextEntry());
	}

	@Test
	public void aReportWithoutTraceFormulasGivesAnEmptyZip() throws Exception {
		// A zip without entries consists only of its end-of-central-directory record, whose
		// signature is PK followed by bytes 5 and 6.
		assertEquals("PK\5\6", new String(export("[\"R02\"]"), 0, 4, "ISO-8859-1")); // just the end record
	}
}
