/*
 * Switches the verify formula at R3/C2 of caliber R01@2020-01-01 off. It checks the stored ENABLED
 * flag and that the formula list shows it as N, then always turns it back on. Each change must
 * answer exactly 1 and signs in afresh for its call.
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

public class FormulaVerifyEnabledControllerTest extends WebAppTest {

	private void change(String enabled) throws Exception {
		mvc.perform(post("/changFormulaVerifyEnabled.ajax").param("f", "*.R1001.changEnabled").param("caliberId", "R01@2020-01-01")
				.param("rowId", "R3").param("colId", "C2").param("ssId", "BEEHIVE").param("enabled", enabled).param("groupId", "1")
				.session(signIn("admin"))).andExpect(content().string("1"));
	}

	@Test
	public void aVerifyFormulaIsSwitchedOffAndListedSo() throws Exception {
		// The finally block restores Y even when an assertion fails, so other tests still find the
		// formula enabled.
		try {
			change("N");
			assertEquals("N", bean(JdbcTemplate.class).queryForObject("select ENABLED from beehive_formula where CALIBER_ID = 'R01@2020-01-01'"
					+ " and ROW_ID = 'R3' and COL_ID = 'C2' and CALC_TYPE = 'verify'", String.class));
			// The list is filtered by report, row and column, so exactly one formula, the one
			// switched off, is expected.
			mvc.perform(get("/formulaVerifyList.ajax").param("f", "*.R1001.list").param("start", "0").param("limit", "10")
					.param("ssId", "BEEHIVE").param("caliberDate", "2026-07-31").param("f.r.REPORT_ID:eq", "R01")
					.param("f.f.ROW_ID:eq", "R3").param("f.f.COL_ID:eq", "C2").session(signIn("admin")))
					.andExpect(content().string(CoreMatchers.allOf(CoreMatchers.containsString("\"total\":1"),
							CoreMatchers.containsString("\"enabled\":\"N\""))));
		} finally {
			change("Y");
		}
	}
}
