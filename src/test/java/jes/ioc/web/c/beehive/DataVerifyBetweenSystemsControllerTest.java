/*
 * Walks the between-systems verification of report R04 for 2026-07-31 with tolerance 0.01. It
 * lists the banks that differ, checks that the report is fully initialised, and renders bank
 * 1000's data with the differing cell highlighted. It then saves and deletes a remark on that
 * cell. The remark's MODIFY_TIME is read from beehive_data_history because the delete request must
 * name it, and the final count shows no history left for R04.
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
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class DataVerifyBetweenSystemsControllerTest extends WebAppTest {

	/**
	 * Adds the params every request shares (report R04, date and tolerance) onto a GET or POST
	 * builder; callers add bank, paging or cell params.
	 */
	private MockHttpServletRequestBuilder r04(MockHttpServletRequestBuilder request, MockHttpSession session) {
		return request.param("f", "*.DV0101").param("ssId", "BEEHIVE").param("reportId", "R04").param("dataDate", "2026-07-31")
				.param("tolerance", "0.01").session(session);
	}

	@Test
	public void theBanksWhereTheSystemsDifferAreListedAndTheirCellsMarked() throws Exception {
		MockHttpSession admin = signIn("admin");
		// Four banks differ, and 1110 is one of them.
		mvc.perform(r04(get("/getDataVerifyList.ajax"), admin).param("start", "0").param("limit", "10").param("threadId", "a1112"))
				.andExpect(content().string(CoreMatchers.allOf(CoreMatchers.containsString("\"total\":4"),
						CoreMatchers.containsString("\"BANKID\":\"1110\""))));
		mvc.perform(get("/checkReportIsAllInit.ajax").param("f", "*.DV0101.checkReportIsAllInit").param("ssId", "BEEHIVE")
				.param("reportId", "R04").param("dataDate", "2026-07-31").session(admin)).andExpect(content().string("true"));
		// For bank 1000, A_VALUE shows 100.00, while 250.00 is rendered inside a yellow div, the
		// marking of a differing cell.
		mvc.perform(r04(get("/getDataVerifyReportData.ajax"), admin).param("bankId", "1000").param("summaryTypeId", ""))
				.andExpect(content().string(CoreMatchers.allOf(CoreMatchers.containsString("\"A_VALUE\":\"100.00\""),
						CoreMatchers.containsString("yellow; width:99%;\\\">250.00</div>"))));

		// The remark is stored as a verifyRemarks history row whose FROM_VALUE is the cell's
		// current 250.00.
		mvc.perform(r04(post("/saveDataHistory.ajax"), admin).param("bankId", "1000").param("rowId", "R2").param("colId", "B_VALUE")
				.param("theMemo", "口径不同")).andExpect(content().string(CoreMatchers.containsString("\"success\":true")));
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		String modifyTime = jdbc.queryForObject("select MODIFY_TIME from beehive_data_history where REPORT_ID = 'R04' and DATA_DATE = '2026-07-31'"
				+ " and MODIFY_TYPE = 'verifyRemarks' and THE_MEMO = '口径不同' and FROM_VALUE = '250.00'", String.class);
		// The delete's response is not checked; the count below is the assertion.
		mvc.perform(r04(post("/deleteDataHistory.ajax"), admin).param("bankId", "1000").param("rowId", "R2").param("colId", "B_VALUE")
				.param("modifyTime", modifyTime).param("userId", "admin"));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from beehive_data_history where REPORT_ID = 'R04'", Integer.class));
	}
}
