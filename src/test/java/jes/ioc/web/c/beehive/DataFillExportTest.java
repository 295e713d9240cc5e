/*
 * Exports reports as a single xlsx or as a zip of workbooks, and imports a zip of workbooks back,
 * on TT01 deployed for 2026-06-30 through the web endpoint before each test. deploy is static and
 * takes the MockMvc and session as arguments; readAll turns the current zip entry into bytes for
 * WorkbookFactory.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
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

/** Export of report workbooks, import of a zip of them. */
public class DataFillExportTest extends WebAppTest {

	/**
	 * Data date of the instance that every test here exports and imports.
	 */
	static final String DATE = "2026-06-30";

	private MockHttpSession admin;

	/** Deploys (and initialises) TT01 for the data date, as the task manager does; a second deploy is refused. */
	static void deploy(org.springframework.test.web.servlet.MockMvc mvc, MockHttpSession s) throws Exception {
		// isInitAuto is Y, so the instance comes with initialised data; the response is not
		// checked, so a refused second deploy does not fail the test.
		mvc.perform(get("/deploryTask.ajax").param("f", "*.R0102.deploryTask").param("ssId", "BEEHIVE")
				.param("taskTemplateId", "TT01").param("dataDate", DATE).param("isInitAuto", "Y")
				.param("otherScheduler", "true").session(s));
	}

	@Before
	public void signInAndDeploy() throws Exception {
		admin = signIn("admin");
		deploy(mvc, admin);
	}

	@Test
	public void export3ReportZipsOneWorkbookPerReportWithOneSheetPerBank() throws Exception {
		// reportId and bankId are passed as JSON arrays, and exportType report yields one workbook
		// per report.
		byte[] zip = mvc.perform(get("/export3Report.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("taskTemplateId", "TT01").param("reportId", "[\"R01\",\"R02\"]").param("dataDate", DATE)
				.param("bankId", "[\"1000\",\"1100\"]").param("exportType", "report").session(admin))
				.andReturn().getResponse().getContentAsByteArray();
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		// readAll stops at the end of the current entry, so the next getNextEntry moves on to the
		// next workbook.
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
			Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(readAll(in)));
			// Each workbook has one sheet per bank, named by bank id in the order requested.
			assertEquals("1000", wb.getSheetName(0));
			assertEquals("1100", wb.getSheetName(1));
		}
		// Entries are named reportId#date.xlsx, in report order.
		assertEquals("[R01#" + DATE + ".xlsx, R02#" + DATE + ".xlsx]", names.toString());
	}

	@Test
	public void anExportedWorkbookEditedAndImportedBackLandsInTheReportTable() throws Exception {
		byte[] xlsx = mvc.perform(get("/exportReport.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
				.param("reportId", "R01").param("dataDate", DATE).param("bankId", "1100").session(admin))
				.andReturn().getResponse().getContentAsByteArray();
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xlsx));
		// Worked value: 4321.5 written here is read back from the table as "4321.50".
		wb.getSheetAt(0).getRow(3).getCell(1).setCellValue(4321.5); // R1 C1
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// The entry name reportId#date#bank tells the import which report, date and bank the
		// workbook holds.
		out.putNextEntry(new ZipEntry("R01#" + DATE + "#1100.xlsx"));
		wb.write(out);
		// Closing finishes the zip, so its bytes are complete before they are uploaded.
		out.close();

		mvc.perform(multipart("/import3Report.do").file(new MockMultipartFile("file", "r.zip", null, zip.toByteArray()))
				.param("f", "*.R0103").param("ssId", "BEEHIVE").param("dataDate", DATE).param("taskTemplateId", "TT01")
				.session(admin)).andExpect(content().string(containsString("\"success\":true")));
		// rd_r01 holds R01's data keyed by DDATE, BANKID and row id RID, with a column per report
		// column.
		assertEquals("4321.50", bean(JdbcTemplate.class).queryForObject(
				"select C1 from rd_r01 where DDATE=? and BANKID='1100' and RID='R1'", String.class, DATE));
	}

	/** The sample rows of R03 go under its title rows (RRID is the sheet row); R04 exports through its own template. */
	@Test
	public void theSampleReportsExportUnderTheirTemplatesTitles() throws Exception {
		for (String reportId : new String[] { "R03", "R04" }) {
			byte[] xlsx = mvc.perform(get("/exportReport.do").param("f", "*.R0103").param("ssId", "BEEHIVE")
					.param("reportId", reportId).param("dataDate", "2026-05-31").param("bankId", "1000").session(admin))
					.andReturn().getResponse().getContentAsByteArray();
			Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xlsx));
			// Row 3, column 0 of the sheet holds R03's first sample row and the label of R04's
			// template row.
			assertEquals(reportId.equals("R03") ? "客户甲" : "存款", wb.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
		}
	}

	/**
	 * Copies a stream into a byte array in 8 KB chunks until read returns no more bytes.
	 */
	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
