/*
 * Uploads Word templates built in memory with Apache POI, then calls the template and report
 * endpoints as admin for institution 1110 on DataFillExportTest.DATE. The upload and call helpers
 * carry the shared request parameters. The @Before step signs in and deploys before each test, so
 * the formulas have data to read. Responses are taken as raw bytes and parsed as docx, zip or
 * text, as each endpoint needs.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

import jes.WebAppTest;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Word templates (upload, list, download, delete), formula check and report generation. */
public class QuickWordReportControllerTest extends WebAppTest {

	private MockHttpSession admin;

	@Before
	public void signInAndDeploy() throws Exception {
		admin = signIn("admin");
		DataFillExportTest.deploy(mvc, admin);
	}

	/**
	 * Deletes any template with the same id first, because the save is sent as an insert. Every
	 * template gets the given paragraphs plus a one-cell table whose text is the formula for
	 * R1.C2.
	 */
	private void upload(String templateId, String... paragraphs) throws Exception {
		mvc.perform(get("/deleteWordTmplate.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").param("templateId", templateId)
				.session(admin));
		XWPFDocument doc = new XWPFDocument();
		for (String p : paragraphs) {
			doc.createParagraph().createRun().setText(p);
		}
		doc.createTable(1, 1).getRow(0).getCell(0).setText("${v(\"R1\",\"C2\")}");
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		doc.write(docx);
		mvc.perform(multipart("/saveWordTmplate.do").file(new MockMultipartFile("template_file", templateId + ".docx", null,
				docx.toByteArray())).param("f", "*.R0115").param("isInsert", "true").param("templateId", templateId)
				.param("ssId", "BEEHIVE").param("baseReport", "R01").session(admin))
				.andExpect(content().string(containsString("\"success\":true")));
	}

	/**
	 * Answers the raw response bytes, because the endpoints return a docx, a zip or JSON.
	 */
	private byte[] call(String url, String templateIds) throws Exception {
		return mvc.perform(get(url).param("f", "*.R0115").param("ssId", "BEEHIVE").param("instId", "1110")
				.param("dataDate", DataFillExportTest.DATE).param("templateIds", templateIds).session(admin))
				.andReturn().getResponse().getContentAsByteArray();
	}

	@Test
	public void anUploadedTemplateIsListedDownloadedAndDeleted() throws Exception {
		upload("WT1", "plain");
		mvc.perform(get("/getWordTmplates.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("\"templateName\":\"WT1.docx\",\"baseReport\":\"R01\"")));
		// The downloaded file is the uploaded one: its first paragraph is the text given to
		// upload.
		assertEquals("plain", new XWPFDocument(new ByteArrayInputStream(call("/downloadWordFile.ajax", "WT1")))
				.getParagraphs().get(0).getText());
		mvc.perform(get("/deleteWordTmplate.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").param("templateId", "WT1")
				.session(admin)).andExpect(content().string("该word模板删除成功"));
	}

	@Test
	public void generateFillsTheFormulasWithTheInstitutionsValuesAndCheckReportsBadOnes() throws Exception {
		// WT2 binds x to R3.C1 and prints it twice; WT3 leaves its formula without a closing
		// parenthesis.
		upload("WT2", "资产合计${x===v(\"R3\",\"C1\")}元，即${x}元");
		upload("WT3", "${v(\"R1\",\"C1\"}");
		// The expected total is read from rd_r01 rather than fixed, so the test follows the
		// deployed data.
		String total = bean(JdbcTemplate.class).queryForObject(
				"select C1 from rd_r01 where DDATE=? and BANKID='1110' and RID='R3'", String.class, DataFillExportTest.DATE);

		XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(call("/generateQuickWordReport.do", "WT2")));
		assertEquals("资产合计" + total + "元，即" + total + "元", doc.getParagraphs().get(0).getText());
		// The table cell that upload adds holds R1.C2 of institution 1110.
		assertEquals("1000.00", doc.getTables().get(0).getRow(0).getCell(0).getText());

		// Two templates come back as a zip with one entry per template, in the order asked, and
		// the entry names are read as GBK.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call("/generateQuickWordReport.do", "WT2,WT3")),
				Charset.forName("GBK"));
		assertEquals("WT2.docx", zip.getNextEntry().getName());
		assertEquals("WT3.docx", zip.getNextEntry().getName());
		assertNull(zip.getNextEntry());

		// Only WT3 is reported, with its broken formula in the first message entry.
		String check = new String(call("/checkQuickWordFormulas.ajax", "WT2,WT3"), "UTF-8");
		assertEquals(true, check.startsWith("{\"success\":true,\"message\":[{\"templateId\":\"WT3\",\"formula\":\"v(\\\"R1\\\",\\\"C1\\\"\""));
		// The formula check evaluates one formula for the institution and date: R1.C2 of 1000.00
		// plus 1 gives 1001.00.
		mvc.perform(get("/formulaCheck.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").param("templateId", "WT2")
				.param("instId", "1110").param("dataDate", DataFillExportTest.DATE).param("formulaDesc", "v(\"R1\",\"C2\")+1")
				.session(admin)).andExpect(content().string("{\"success\":true,\"msg\":\"1001.00\",\"result\":null}"));
	}
}
