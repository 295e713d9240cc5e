/*
 * Web tests of the detail trace behind a report cell. One test asks for the panel script of R01 R1
 * C1 at bank 1000, pages one panel's rows filtered to bank 1100, and opens the detail window for
 * subject 1001. The other test checks that a subject code containing an apostrophe still finds its
 * row.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/** The detail behind a cell of a sqlId trace formula (R01 R1#C1: sqlId("KM_YE:1001")). */
public class AuditQueryControllerTest extends WebAppTest {

	@Test
	public void traceFormulaGivesPanelsAndTheirRows() throws Exception {
		MockHttpSession admin = signIn("admin");
		// The detailDataTrace type asks for the trace panels. The script gives each panel's SQL id
		// and a data url whose completeSqlId joins the SQL id and the subject with a colon, and
		// whose sqlIndex picks the panel.
		mvc.perform(get("/getDetailPanelBySqlIds.do").param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01")
				.param("bankId", "1000").param("dataDate", "2026-03-31").param("rowId", "R1").param("colId", "C1")
				.param("type", "detailDataTrace").session(admin))
				.andExpect(content().string(allOf(containsString("winTitie: '科目1001余额明细'"),
						containsString("title: '科目余额(1001)【3990】', sqlId: 'KM_YE'"),
						containsString("url: 'getDetailDateBySqlCompleteSqlId.ajax?f=*.R0103&completeSqlId=KM_YE:1001&sqlIndex=0'"),
						containsString("'code': \"n.t.KMYE\""))));
		// R1#C1 sums up the banks below 1000 (its total formula), filtered by a panel condition
		mvc.perform(get("/getDetailDateBySqlCompleteSqlId.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01")
				.param("bankId", "1000").param("dataDate", "2026-03-31").param("rowId", "R1").param("colId", "C1")
				.param("completeSqlId", "KM_YE:1001").param("sqlIndex", "0").param("start", "0").param("limit", "10")
				.param("f.t.BANK_ID:eq", "1100").session(admin))
				.andExpect(content().string("{\"total\":1,\"rows\":[{\"BANK_ID\":\"1100\",\"DATA_DATE\":\"2026-03-31\",\"KM\":\"1001\","
						+ "\"KMYE\":570.000000}]}"));
		// the window's script carries the query key, quotes and all, in a JavaScript string
		mvc.perform(get("/getSqlDetailIdWindowModel.do").param("f", "*.R0103").param("ssId", "BEEHIVE").param("sqlDetailId", "KM_YE")
				.param("reportId", "R01").param("bankId", "1000").param("dataDate", "2026-03-31").param("KM", "1001").session(admin))
				.andExpect(content().string(containsString("completeSqlId: '{\"sqlId\":\"KM_YE\",\"KM\":\"\\'1001\\'\",")));
	}

	/** A subject code is bound, not written into the SQL: one with an apostrophe finds its row. */
	@Test
	public void detailRowsOfASubjectWithAnApostrophe() throws Exception {
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// The doubled apostrophe inside the SQL literal stores the subject code as O'1.
		jdbc.update("insert into data_km_data (BANK_ID, DATA_DATE, CURR_ID, KM, KMYE) values ('1100', '2026-03-31', 'CNY', 'O''1', 5)");
		// The finally block removes the inserted row even when the expectation fails, so later
		// tests do not see it.
		try {
			// completeSqlId carries O'1 as it is; a total of 1 shows that the code reached the
			// query unchanged.
			mvc.perform(get("/getDetailDateBySqlCompleteSqlId.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01")
					.param("bankId", "1000").param("dataDate", "2026-03-31").param("rowId", "R1").param("colId", "C1")
					.param("completeSqlId", "KM_YE:O'1").param("sqlIndex", "0").param("start", "0").param("limit", "10")
					.session(signIn("admin")))
					.andExpect(content().string(containsString("\"total\":1,")));
		} finally {
			jdbc.update("delete from data_km_data where KM = 'O''1'");
		}
	}
}
