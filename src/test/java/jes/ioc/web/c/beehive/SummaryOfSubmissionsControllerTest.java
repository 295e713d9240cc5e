/*
 * Checks the submissions summary of deployed template TT01: the per-bank statistics and audit
 * details built from beehive_notpass_log, and the Excel export that fills a fixed template with
 * the same figures. Each test first deletes the log rows of DATE, so only the entries it inserts
 * are counted. It then compares the controller's JSON, or the workbook read back with Apache POI.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class SummaryOfSubmissionsControllerTest extends DeployedTt01 {

	/** A submission after the audit deadline counts as late, a failed review as sent back. */
	@Test
	public void statisticsCountLateAndSentBackSubmissions() throws Exception {
		// Clears earlier log rows for this date, so the counts come from exactly the two entries
		// below.
		jdbc().update("delete from beehive_notpass_log where DATA_DATE=?", DATE);
		// Report, flow name and time are bound on each call; the bank and the other columns are
		// fixed.
		String log = "insert into beehive_notpass_log (SS_ID, TEMPLATE_ID, BANK_ID, DATA_DATE, REPORT_ID, FLOW_NAME, NOTPASS_USER,"
				+ " NOTPASS_TIME, NOTPASS_INFO) values ('BEEHIVE', 'TT01', '1100', ?, ?, ?, 'admin', ?, 'x')";
		// This R01 entry, logged 2026-05-25, is expected to count as late, and the next, a failed
		// review logged 2026-05-12, as sent back, which gives bank 1100 the counts 1 and 1.
		jdbc().update(log, DATE, "R01", "取消提交", "2026-05-25 10:00:00");
		jdbc().update(log, DATE, "R02", "复核不通过", "2026-05-12 10:00:00");
		mvc.perform(get("/queryBankStatistics.ajax").param("f", "*.R0045.queryBankStatistics").param("ssId", "BEEHIVE")
				.param("startDate", "2026-04-01").param("endDate", DATE).param("start", "0").param("limit", "20").session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString(
						"\"bankStatistics\":[{\"bankId\":\"1100\",\"bankName\":\"东城分行\",\"reportLateCount\":1,\"reportRepulseCount\":1}")));
		// With dataType repulse, the details for bank 1100 list the sent-back entry by its flow
		// name.
		mvc.perform(get("/queryBankAuditDetails.ajax").param("f", "*.R0045.queryBankAuditDetails").param("ssId", "BEEHIVE")
				.param("startDate", "2026-04-01").param("endDate", DATE).param("start", "0").param("limit", "20")
				.param("dataType", "repulse").param("bankId", "1100").session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString("\"flowName\":\"复核不通过\"")));
	}

	/**
	 * Builds the export request for a template id, using the same period and admin session as the
	 * statistics queries.
	 */
	private MockHttpServletRequestBuilder export(String templateId) throws Exception {
		return get("/exportDetailedSummary.ajax").param("f", "*.R0045.exportDetailedSummary").param("ssId", "BEEHIVE")
				.param("templateId", templateId).param("startDate", "2026-04-01").param("endDate", DATE).session(signIn("admin"));
	}

	/**
	 * The fixed template is sent back with its ${...} cells filled from the request and the user, and a row for each
	 * institution with the late and sent-back counts that the statistics give; an unknown template sends nothing.
	 */
	@Test
	public void exportFillsTheFixedTemplateWithTheStatistics() throws Exception {
		jdbc().update("delete from beehive_notpass_log where DATA_DATE=?", DATE);
		String log = "insert into beehive_notpass_log (SS_ID, TEMPLATE_ID, BANK_ID, DATA_DATE, REPORT_ID, FLOW_NAME, NOTPASS_USER,"
				+ " NOTPASS_TIME, NOTPASS_INFO) values ('BEEHIVE', 'TT01', ?, ?, ?, ?, 'admin', ?, 'x')";
		// Bank 1110 gets two entries of the first flow name on different reports and days plus one
		// failed review, so it is expected at 2 late and 1 sent back; 1200 and 1100 get one entry
		// each.
		jdbc().update(log, "1110", DATE, "R01", "取消提交", "2026-05-25 10:00:00");
		jdbc().update(log, "1110", DATE, "R02", "取消提交", "2026-05-26 10:00:00");
		jdbc().update(log, "1110", DATE, "R01", "复核不通过", "2026-05-12 10:00:00");
		jdbc().update(log, "1200", DATE, "R01", "取消提交", "2026-05-25 10:00:00");
		jdbc().update(log, "1100", DATE, "R02", "复核不通过", "2026-05-12 10:00:00");
		// The response body is the filled workbook, and only its first sheet is read.
		byte[] file = mvc.perform(export("SUBMISSIONS_SUMMARY")).andReturn().getResponse().getContentAsByteArray();
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(file)).getSheetAt(0);
		// Row 1 holds the filled header cells: the period from startDate to DATE, and the
		// exporting user.
		assertEquals("2026-04-01 至 2026-04-30", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals("导出人：admin", sheet.getRow(1).getCell(1).getStringCellValue());
		StringBuilder rows = new StringBuilder();
		// Data rows start at row 3. Each row is rebuilt as the JSON object the statistics endpoint
		// returns, with numbers formatted without decimals.
		for (int r = 3; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			rows.append(r > 3 ? "," : "").append(String.format("{\"bankId\":\"%s\",\"bankName\":\"%s\",\"reportLateCount\":%.0f,"
					+ "\"reportRepulseCount\":%.0f}", row.getCell(0).getStringCellValue(), row.getCell(1).getStringCellValue(),
					row.getCell(2).getNumericCellValue(), row.getCell(3).getNumericCellValue()));
		}
		// Only the first row and the start of the second are fixed here; the whole list is checked
		// against the statistics below.
		assertEquals(true, rows.toString().startsWith("{\"bankId\":\"1110\",\"bankName\":\"东城营业部\",\"reportLateCount\":2,"
				+ "\"reportRepulseCount\":1},{\"bankId\":\"1200\""));
		// The rebuilt rows must appear verbatim as the bankStatistics array, which ties the
		// export's rows and their order to the statistics query.
		mvc.perform(get("/queryBankStatistics.ajax").param("f", "*.R0045.queryBankStatistics").param("ssId", "BEEHIVE")
				.param("startDate", "2026-04-01").param("endDate", DATE).param("start", "0").param("limit", "20").session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString("\"bankStatistics\":[" + rows + "]")));
		// An unknown template id makes the request fail with an exception, so no file is produced.
		assertThrows(Exception.class, () -> mvc.perform(export("NO_SUCH_TEMPLATE")));
	}
}
