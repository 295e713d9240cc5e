/*
 * Walks a report set through its life as admin: it is added twice, given a bank and a report,
 * listed, and then removed, with JdbcTemplate showing that no rows are left in either set table.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

public class ReportSetControllerTest extends WebAppTest {

	@Test
	public void aSetIsAddedFilledListedAndRemoved() throws Exception {
		MockHttpSession admin = signIn("admin");
		// The later calls name the set by this id, which joins ssId, lpCode and reportSetId as
		// they are sent to add.
		String id = "BEEHIVE_LP01_A1112";
		// The same add runs twice: the first call must answer the first message and the repeat the
		// second, so a duplicate set is answered differently.
		for (String msg : new String[] { "保存成功", "报表集已经存在" }) {
			mvc.perform(post("/addReportSet.ajax").param("f", "*.R0108").param("ssId", "BEEHIVE").param("lpCode", "LP01")
					.param("reportSetId", "A1112").param("reportSetName", "月报集").param("reportFreqence", "M").session(admin))
					.andExpect(content().string(CoreMatchers.containsString(msg)));
		}
		// Banks and reports are sent as id=name pairs.
		mvc.perform(post("/copyRes2ToRes1.ajax").param("f", "*.R0108").param("reportSetId", id)
				.param("res1s", "1100=东城分行").param("res2s", "R01=资产负债简表").session(admin))
				.andExpect(content().string("保存报文集信息成功"));
		// Bank 1100 now shows R01 as checked for this set.
		mvc.perform(get("/getCheckReportsOfInst.ajax").param("f", "*.R0108").param("ssId", "BEEHIVE")
				.param("reportFreqence", "M").param("reportSetId", id).param("resId1", "1100").session(admin))
				.andExpect(content().string(CoreMatchers.containsString("\"CHECKED\":\"Y\",\"REPORT_ID\":\"R01\"")));
		mvc.perform(get("/getReportSets.ajax").param("f", "*.R0108").param("ssId", "BEEHIVE").param("selectDate", "2026-07-31").session(admin))
				.andExpect(content().string(CoreMatchers.containsString("\"dataDate\":\"2026-07-31\"")));

		mvc.perform(post("/removeReportSet.ajax").param("f", "*.R0108").param("reportSetId", id).session(admin))
				.andExpect(content().string("删除" + id + "成功"));
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// Removal clears the set from both jes_report_sets and jes_report_set.
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from jes_report_sets where REPORT_SET_ID = ?", Integer.class, id));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from jes_report_set where REPORT_SET_ID = ?", Integer.class, id));
	}
}
