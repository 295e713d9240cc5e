/*
 * Exercises the data-sync controller: configuring and removing a cell's sync attention, listing
 * synced cells, walking a cell's dependents and pushing a value into those dependents. Each test
 * signs in as admin itself. Results are checked either as substrings of the JSON responses or
 * directly through the JdbcTemplate bean. The second test depends on the report status row: it
 * deletes R01's status for bank 1000 and D and sees the sync refused, then inserts an INPUT status
 * and sees the value written.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

public class DataSyncControllerTest extends WebAppTest {
	/**
	 * Data date used by every list and sync request; the status row the second test deletes and
	 * inserts is keyed on it.
	 */
	private static final String D = "2026-07-31";

	/**
	 * Posts a JSON array of cells as the request body and returns the raw response text, so
	 * callers match substrings such as "success":true.
	 */
	private String send(String url, String cells, MockHttpSession session) throws Exception {
		return mvc.perform(post(url).param("f", "*.DS0101").contentType(MediaType.APPLICATION_JSON).content(cells).session(session))
				.andReturn().getResponse().getContentAsString();
	}

	/**
	 * GET with fixed paging (first 10 rows), bank 1000 and date D; attention selects the filter,
	 * and every caller here passes Y.
	 */
	private String list(String url, String attention, MockHttpSession session) throws Exception {
		return mvc.perform(get(url).param("f", "*.DS0101").param("ssId", "BEEHIVE").param("start", "0").param("limit", "10")
				.param("dataDate", D).param("bankId", "1000").param("attention", attention).session(session))
				.andReturn().getResponse().getContentAsString();
	}

	@Test
	public void aCellIsConfiguredForSyncAndUnconfigured() throws Exception {
		MockHttpSession admin = signIn("admin");
		// A cell is identified by report, row, column and caliber id.
		String cell = "[{\"reportId\":\"R01\",\"rowId\":\"R2\",\"colId\":\"C2\",\"caliberId\":\"R01@2020-01-01\"}]";
		assertEquals(true, send("/insertCellAttentionConfig.ajax", cell, admin).contains("\"success\":true"));
		String configured = list("/getDataSyncConfigList.ajax", "Y", admin);
		// The response itself is the assertion message, so a failure shows what the list returned.
		assertEquals(configured, true, configured.contains("\"rowId\":\"R2\",\"colId\":\"C2\"") && configured.contains("\"attention\":\"Y\""));
		assertEquals(true, send("/deleteCellAttentionConfig.ajax", cell, admin).contains("\"success\":true"));
		// Deleting the config removes its row from beehive_cell_attention, which is checked by
		// counting rows for R2/C2.
		assertEquals(Integer.valueOf(0), bean(JdbcTemplate.class).queryForObject(
				"select count(*) from beehive_cell_attention where ROW_ID = 'R2' and COL_ID = 'C2'", Integer.class));
	}

	@Test
	public void aSyncedCellCarriesItsDependentsOnlyWhileTheReportIsInInput() throws Exception {
		MockHttpSession admin = signIn("admin");
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		String cell = "[{\"reportId\":\"R01\",\"rowId\":\"R1\",\"colId\":\"C1\",\"caliberId\":\"R01@2020-01-01\"}]";
		send("/insertCellAttention.ajax", cell, admin);
		// With the attention inserted, the synced list holds exactly this one cell; it is removed
		// again before the dependency query.
		assertEquals(true, list("/getDataSyncList.ajax", "Y", admin).contains("\"total\":1"));
		send("/deleteCellAttention.ajax", cell, admin);
		// The dependency tree under root for R01/R1/C1 contains R01#R3#C1, the cell the sync below
		// writes to.
		mvc.perform(get("/getRelyData.ajax").param("f", "*.DS0101").param("ssId", "BEEHIVE").param("node", "root").param("reportId", "R01")
				.param("rowId", "R1").param("colId", "C1").param("dataDate", D).param("bankId", "1000").param("flag", "false").session(admin))
				.andExpect(content().string(CoreMatchers.containsString("\"id\":\"R01#R3#C1#root\"")));

		String sync = "/dataSync.ajax?f=*.DS0101&ssId=BEEHIVE&reportId=R01&rowId=R1&colId=C1&dataDate=" + D
				+ "&bankId=1000&calcValue=123&manualFlag=true";
		// Without a status row the report is not in its filling state, so the sync answers with
		// that message instead of writing.
		jdbc.update("delete from beehive_report_status where SS_ID = 'BEEHIVE' and REPORT_ID = 'R01' and BANK_ID = '1000' and DATA_DATE = ?", D);
		mvc.perform(get(sync).session(admin)).andExpect(content().string(CoreMatchers.containsString("不在填报状态")));
		// With an INPUT status for the same keys, the identical sync request goes through.
		jdbc.update("insert into beehive_report_status (SS_ID, REPORT_ID, BANK_ID, DATA_DATE, TASK_TEMPLATE_ID, INPUT_STATUS)"
				+ " values ('BEEHIVE', 'R01', '1000', ?, 'TT01', 'INPUT')", D);
		// calcValue 123 arrives in the dependent R3/C1 formatted to two decimals, and the next
		// assertion reads the same 123.00 from rd_r01.
		mvc.perform(get(sync).session(admin)).andExpect(content().string(CoreMatchers.containsString("\"R01#R3#C1\":\"123.00\"")));
		assertEquals("123.00", jdbc.queryForObject("select C1 from rd_r01 where DDATE = ? and BANKID = '1000' and RID = 'R3'", String.class, D));
	}
}
