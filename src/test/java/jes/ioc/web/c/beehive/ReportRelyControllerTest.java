/*
 * Refreshes the record of what the report formulas read, then lists it for a caliber date and
 * expects a table dependency on data_km_data.
 */
package jes.ioc.web.c.beehive;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.hamcrest.CoreMatchers;
import org.junit.Test;

public class ReportRelyControllerTest extends WebAppTest {

	@Test
	public void refreshRecordsTheTablesTheFormulasRead() throws Exception {
		mvc.perform(post("/refreshReportRely.ajax").param("f", "*.R1102").param("ssId", "BEEHIVE").session(signIn("admin")))
				.andExpect(content().string("刷新成功"));
		// Paging starts at row 0 with ten rows, and both matchers must hold for the same response.
		mvc.perform(get("/reportRelyList.ajax").param("f", "*.R1101.list").param("ssId", "BEEHIVE").param("start", "0")
				.param("limit", "10").param("caliberDate", "2026-07-31").session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.allOf(CoreMatchers.containsString("\"relyType\":\"table\""),
						CoreMatchers.containsString("\"content\":\"data_km_data\""))));
	}
}
