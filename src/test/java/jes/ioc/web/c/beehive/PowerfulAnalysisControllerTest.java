/*
 * Exercises the analysis pages for report R01 on a fixed data date through MockMvc, with
 * JdbcTemplate reading and changing the tables behind them. The first test walks through the page,
 * a period's values, saving and deleting a memo, and the Excel download. The second changes a
 * stored cell between two reads to show that each request reads fresh data.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class PowerfulAnalysisControllerTest extends WebAppTest {

	/**
	 * Sets the GET parameters shared by every call for R01 at the given bank; ssId is left for
	 * callers to add where the endpoint needs it.
	 */
	private static MockHttpServletRequestBuilder r01(String url, String bankId) {
		return get(url).param("f", "*.R0103").param("reportId", "R01").param("bankId", bankId).param("dataDate", "2026-05-31")
				.param("freqence", "M");
	}

	/** The page, a period's values, a memo kept and dropped, and the download with its icons. */
	@Test
	public void analysisMemosAndDownload() throws Exception {
		MockHttpSession admin = signIn("admin");
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		mvc.perform(r01("/powerfulAnalysisView.do", "1000").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("{\"indexName\":\"资产合计.期末余额\",\"indexId\":\"R3.C1\"}")));
		mvc.perform(r01("/getPeriodValue.ajax", "1000").param("period", "current").session(admin))
				.andExpect(content().string(containsString("\"R1.C1\":\"800.00\"")));

		// The builder is mutable, so the param call at the next perform adds to this same request.
		MockHttpServletRequestBuilder cell = r01("/saveYdInfoText.ajax", "1000").param("rowId", "R1").param("colId", "C1")
				.param("forWhat", "YDINFO");
		mvc.perform(cell.param("theText", "A7 memo").session(admin));
		mvc.perform(r01("/getYdInfos.ajax", "1000").param("rowId", "R1").param("colId", "C1").param("forWhat", "YDINFO").session(admin))
				.andExpect(content().string(containsString("\"userId\":\"admin\",\"theMemo\":\"A7 memo\"")));
		// Delete is keyed by SUB_KEY and timestamp, so both are read from the memo table.
		String subKey = jdbc.queryForObject("select SUB_KEY from beehive_fill_memo_list where THE_MEMO='A7 memo'", String.class);
		String stamp = jdbc.queryForObject("select THE_TIME_STAMP from beehive_fill_memo_list where SUB_KEY=?", String.class, subKey);
		mvc.perform(get("/deleteFillMemoList.ajax").param("f", "*.R0103").param("subKey", subKey).param("theTimeStamp", stamp)
				.param("userId", "admin").session(admin));
		// After the delete, no flag row is left for the memo's key.
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from beehive_fill_memo_flag where SUB_KEY=?", Integer.class, subKey));

		// Two analysis columns are asked for; moreLessIcon brings in the icons whose pictures are
		// counted below.
		byte[] xls = mvc.perform(r01("/powerfulAnalysisDowload.do", "1000").param("analyCols", "current", "moreLessIcon")
				.session(admin)).andReturn().getResponse().getContentAsByteArray();
		Workbook wb = IntegratedQueryControllerTest.workbook(xls);
		// POI indexes are zero-based, so this is the fourth row and third column, and it holds the
		// value as text.
		assertEquals("12300.00", wb.getSheetAt(0).getRow(3).getCell(2).getStringCellValue());
		assertEquals(6, wb.getAllPictures().size());
	}

	/** Report data a request read is not kept for the next request on the same thread. */
	@Test
	public void aLaterRequestSeesChangedData() throws Exception {
		MockHttpSession admin = signIn("admin");
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// Stored values are text with two decimals, so the update writes them in the same form.
		String update = "update rd_r01 set C2=? where DDATE='2026-05-31' and BANKID='1200' and RID='R1'";
		mvc.perform(r01("/getPeriodValue.ajax", "1200").param("period", "current").session(admin))
				.andExpect(content().string(containsString("\"R1.C2\":\"250.00\"")));
		// The finally puts 250.00 back, so the seed value holds for other tests even if the second
		// read fails.
		try {
			jdbc.update(update, "260.00");
			// MockMvc runs each request on the test thread, so seeing 260.00 here shows that
			// nothing the first request read was held for this one.
			mvc.perform(r01("/getPeriodValue.ajax", "1200").param("period", "current").session(admin))
					.andExpect(content().string(containsString("\"R1.C2\":\"260.00\"")));
		} finally {
			jdbc.update(update, "250.00");
		}
	}
}
