/*
 * Integration tests of historical Excel import. Each upload is built by exporting the stored R01
 * workbook of bank 1200, changing R1 C1, and zipping the workbook under a report#date#bank.xlsx
 * name. compareData returns a zip holding either the workbook with an added comparison sheet, or a
 * GBK-named text list of the entries that failed. batchImportReportZip writes the new value into
 * rd_r01 and logs an import audit entry.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Historical Excel: compare with the stored data, and import. */
public class BatchImportExcelControllerTest extends WebAppTest {

	/**
	 * Uses the shared deployment's date, so the exported and compared rows are the ones that
	 * deployment filled.
	 */
	private static final String DATE = DataFillExportTest.DATE;
	/**
	 * The report, date and bank in this entry name are the same values that the error list and the
	 * audit key repeat below.
	 */
	private static final String NAME = "R01#" + DATE + "#1200.xlsx";

	private MockHttpSession admin;

	@Before
	public void signInAndDeploy() throws Exception {
		admin = signIn("admin");
		DataFillExportTest.deploy(mvc, admin);
	}

	/** The stored R01 workbook of bank 1200 with R1 C1 set to v, zipped under its import name. */
	private MockMultipartFile zipWithR1C1(double v) throws Exception {
		// Exporting through the controller gives an upload that keeps the stored layout and
		// values, apart from the one edited cell.
		byte[] xlsx = mvc.perform(get("/exportReport.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("reportId", "R01").param("dataDate", DATE).param("bankId", "1200").session(admin))
				.andReturn().getResponse().getContentAsByteArray();
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xlsx));
		// Row 3, column 1 of the exported sheet is where R1 C1 sits; the comparison sheet is read
		// at the same position.
		wb.getSheetAt(0).getRow(3).getCell(1).setCellValue(v);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry(NAME));
		wb.write(out);
		// Closing the zip stream writes the entry's end and the central directory; reading the
		// bytes before this would give an incomplete archive.
		out.close();
		// The multipart part is named file; the file name h.zip and the null content type are not
		// checked.
		return new MockMultipartFile("file", "h.zip", null, zip.toByteArray());
	}

	@Test
	public void compareDataMarksTheChangedCellNewAndOld() throws Exception {
		// The stored value is read before the compare, so the expected cell can show it after the
		// new value.
		String old = bean(JdbcTemplate.class).queryForObject(
				"select C1 from rd_r01 where DDATE=? and BANKID='1200' and RID='R1'", String.class, DATE);
		byte[] zip = mvc.perform(multipart("/compareData.do").file(zipWithR1C1(7.5)).param("f", "*.R0116")
				.param("ssId", "BEEHIVE").session(admin)).andReturn().getResponse().getContentAsByteArray();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		assertEquals(NAME, in.getNextEntry().getName());
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(DataFillExportTest.readAll(in)));
		assertEquals("对比结果数据", wb.getSheetName(2));
		// The third sheet's cell holds the new and old values joined by a bar: 7.5 formatted with
		// two decimals, then the stored text.
		assertEquals("7.50|" + old, wb.getSheetAt(2).getRow(3).getCell(1).getStringCellValue());
	}

	@Test
	public void compareDataListsAnEntryThatFailsAmongTheFailedReports() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		// The entry has a well-formed name, but its bytes are not a workbook, so comparing that
		// report fails.
		out.putNextEntry(new ZipEntry("R01#" + DATE + "#1100.xlsx"));
		out.write("not a workbook".getBytes());
		out.close();
		byte[] zip = mvc.perform(multipart("/compareData.do").file(new MockMultipartFile("file", "h.zip", null, bytes.toByteArray()))
				.param("f", "*.R0116").param("ssId", "BEEHIVE").session(admin)).andReturn().getResponse().getContentAsByteArray();
		// The entry names of the error zip are decoded as GBK; ZipInputStream otherwise decodes
		// them as UTF-8, and the Chinese name would not match.
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), Charset.forName("GBK"));
		assertEquals("出错的报表.txt", in.getNextEntry().getName());
		// new String decodes the bytes with the platform charset; only the leading report, bank
		// and date text is checked.
		assertTrue(new String(DataFillExportTest.readAll(in)).startsWith("报表：R01机构：1100数据日期：" + DATE));
	}

	@Test
	public void batchImportReportZipSavesTheWorkbookAndLogsTheAudit() throws Exception {
		mvc.perform(get("/batchImportExcelPage.do").param("f", "*.R0116").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("beehive/batchImportExcel")));
		// A successful import stores the edited value, so rd_r01 then holds 6543.21 as text.
		mvc.perform(multipart("/batchImportReportZip.do").file(zipWithR1C1(6543.21)).param("f", "*.R0116")
				.param("ssId", "BEEHIVE").session(admin)).andExpect(content().string(containsString("\"success\":true")));
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		assertEquals("6543.21", jdbc.queryForObject(
				"select C1 from rd_r01 where DDATE=? and BANKID='1200' and RID='R1'", String.class, DATE));
		// The audit key repeats the report, bank and date of the imported entry.
		assertTrue(jdbc.queryForObject("select count(*) from jes_audit_log where OPER_TYPE='历史数据导入'"
				+ " and OPER_OBJECT_KEY=?", Integer.class, "报表：R01机构：1200数据日期：" + DATE) > 0);
	}
}
