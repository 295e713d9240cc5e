/*
 * Covers the integrated query controller in three tests, two of which share the r01 builder for
 * report R01, monthly, bank 1000, 2026-05-31. The first covers the page and its values, a sub-bank
 * total and the export. The second covers single-index analyses over dates and banks and a
 * multi-period export. The third saves, lists and deletes a plan. Values are checked as rendered
 * HTML input values, JSON fragments, or cells of exported workbooks parsed with the workbook
 * helper.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class IntegratedQueryControllerTest extends WebAppTest {

	/**
	 * Builds a fresh GET with fixed report, frequency, bank and date; the caller supplies the
	 * function code f and adds the session.
	 */
	private static MockHttpServletRequestBuilder r01(String url, String f) {
		return get(url).param("f", f).param("ssId", "BEEHIVE").param("reportId", "R01").param("reportFreqence", "M")
				.param("bankId", "1000").param("dataDate", "2026-05-31");
	}

	/**
	 * Package-visible so other tests can parse exported bytes; WorkbookFactory detects the xls or
	 * xlsx format itself.
	 */
	static Workbook workbook(byte[] bytes) throws Exception {
		return WorkbookFactory.create(new ByteArrayInputStream(bytes));
	}

	/** The page, the report's values, a total over the sub-banks (1100 + 1200) and the export. */
	@Test
	public void queryTotalAndExport() throws Exception {
		MockHttpSession admin = signIn("admin");
		mvc.perform(get("/integratedQuery.do").param("f", "*.R0112").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/integratedQuery'")));
		mvc.perform(r01("/queryReportFill.ajax", "*.R0112.queryReportFill").session(admin))
				.andExpect(content().string(containsString("value='800.00'")));
		// Unlike queryReportFill's 800.00, this 11500.00 comes from the pro=total path with
		// summary type SUM01.
		mvc.perform(r01("/queryPro.ajax", "*.R0112.queryPro").param("pro", "total").param("summaryType", "SUM01").session(admin))
				.andExpect(content().string(containsString("value='11500.00'")));
		byte[] xls = mvc.perform(r01("/exportReport.do", "*.R0112").session(admin)).andReturn().getResponse().getContentAsByteArray();
		Sheet sheet = workbook(xls).getSheetAt(0);
		// Row 3 holds the same 800 the page shows; row 5 holds 12300, a value the page checks
		// above do not cover.
		assertEquals(800, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);
		assertEquals(12300, sheet.getRow(5).getCell(1).getNumericCellValue(), 0);
	}

	/** One index over dates, over the banks of the tree, against earlier periods, and its export. */
	@Test
	public void indexAnalyses() throws Exception {
		MockHttpSession admin = signIn("admin");
		// Start and end dates are equal, so the series has one point: 2026-05-31 with C1 800.00.
		mvc.perform(get("/singleIndexAnaly.ajax").param("f", "*.R0112.singleIndexAnaly").param("reportId", "R01")
				.param("reportFreqence", "M").param("rowId", "R1").param("colId", "C1").param("bankId", "1000")
				.param("startDataDate", "2026-05-31").param("endDataDate", "2026-05-31").session(admin))
				.andExpect(content().string(containsString("\"store\":[{\"DDATE\":\"2026-05-31\",\"C1\":\"800.00\"}]")));
		// The tree node for bank 1200 is not a leaf and carries the date in c1 and the value
		// 500.00 in c2.
		mvc.perform(get("/singleIndexBankAnaly.ajax").param("f", "*.R0112.singleIndexBankAnaly").param("ssId", "BEEHIVE")
				.param("reportId", "R01").param("reportFreqence", "M").param("rowId", "R1").param("colId", "C1")
				.param("dataDate", "2026-05-31").session(admin))
				.andExpect(content().string(containsString("\"id\":\"1200\",\"text\":\"[1200]示例银行西城分行\",\"iconCls\":\"star-full-icon\",\"leaf\":false,\"c1\":\"2026-05-31\",\"c2\":\"500.00\"")));
		// compars T1C and indexIds R2$C1 choose the comparison and the index (row R2, column C1);
		// the sheet shows its label in column 1 and 11500.00 as text in column 3.
		byte[] xls = mvc.perform(r01("/multiIndexPeriodsExport.do", "*.R0112").param("compars", "T1C").param("indexIds", "R2$C1")
				.session(admin)).andReturn().getResponse().getContentAsByteArray();
		Sheet sheet = workbook(xls).getSheetAt(0);
		assertEquals("发放贷款和垫款|期末余额", sheet.getRow(1).getCell(1).getStringCellValue());
		assertEquals("11500.00", sheet.getRow(1).getCell(3).getStringCellValue());
	}

	/** A plan is saved, listed and deleted. */
	@Test
	public void plans() throws Exception {
		MockHttpSession admin = signIn("admin");
		// planContent is an empty JSON object; the plan is found again by its name, A7.
		mvc.perform(get("/savePlan.ajax").param("f", "*.R0112.savePlan").param("ssId", "BEEHIVE").param("planName", "A7")
				.param("reportId", "R02").param("planContent", "{}").session(admin))
				.andExpect(content().string(containsString("\"success\":true")));
		mvc.perform(get("/planList.ajax").param("f", "*.R0112.planList").param("ssId", "BEEHIVE").param("reportId", "R02")
				.param("dataDate", "2026-05-31").session(admin))
				.andExpect(content().string(containsString("\"PLAN_NAME\":\"A7\"")));
		// The id is read from the table because the delete takes the plan id, not the name.
		String planId = bean(JdbcTemplate.class).queryForObject(
				"select PLAN_ID from beehive_integrated_plan where PLAN_NAME='A7'", String.class);
		mvc.perform(get("/deletePlan.ajax").param("f", "*.R0112.deletePlan").param("planId", planId).session(admin))
				.andExpect(content().string(containsString("\"success\":true")));
		// Counting rows shows the plan is really gone, beyond the delete answering success.
		assertEquals(Integer.valueOf(0), bean(JdbcTemplate.class).queryForObject(
				"select count(*) from beehive_integrated_plan where PLAN_ID=?", Integer.class, planId));
	}
}
