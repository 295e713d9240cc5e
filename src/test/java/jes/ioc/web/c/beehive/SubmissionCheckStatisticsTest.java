/*
 * Checks that the per-bank statistics tree of deployed template TT01 counts late and missing
 * submissions, after the submit times of bank 1110 are set directly in beehive_report_status.
 */
package jes.ioc.web.c.beehive;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.hamcrest.CoreMatchers;
import org.junit.Test;

public class SubmissionCheckStatisticsTest extends DeployedTt01 {

	/** At 1110 (deadline 2026-05-05 18:00) R01 went in late, R02 and R03 never: 3 late, 2 missing. */
	@Test
	public void statisticsCountLateAndMissingSubmissionsPerBank() throws Exception {
		// The CASE has no ELSE, so R01 gets a time after its deadline while R02 and R03 get NULL,
		// which the statistics treat as never submitted.
		jdbc().update("update beehive_report_status set SUBMIT_TIME=case when REPORT_ID='R01' then '2026-05-06 09:00:00' end"
				+ " where DATA_DATE=? and TASK_TEMPLATE_ID='TT01' and BANK_ID='1110'", DATE);
		// The row details sit as an escaped string inside the tree JSON, hence the backslashes
		// around ACTUAL_DATE.
		mvc.perform(get("/getStatisticsByInstTree.ajax").param("f", "*.R0113").param("ssId", "BEEHIVE").param("startDate", "2026-04-01")
				.param("endDate", DATE).session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString("\"text\":\"[1110]示例银行东城分行营业部\",\"iconCls\":\"star-full-icon\",\"leaf\":false,\"c1\":\"3\"")))
				.andExpect(content().string(CoreMatchers.containsString("\\\"ACTUAL_DATE\\\":\\\"2026-05-06 09:00:00\\\"")))
				.andExpect(content().string(CoreMatchers.containsString("\"c3\":\"2\"")));
	}
}
