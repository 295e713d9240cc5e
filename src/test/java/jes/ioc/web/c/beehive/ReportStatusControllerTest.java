/*
 * Checks the report status dashboard of the deployed TT01 and the reminder message sent from it,
 * all as admin through MockMvc, with DeployedTt01 supplying DATE and jdbc().
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class ReportStatusControllerTest extends DeployedTt01 {

	/** The instance on the page, the bank tree with each report's status, and the counts per report. */
	@Test
	public void dashboardShowsStatusesOfTheInstance() throws Exception {
		MockHttpSession admin = signIn("admin");
		// The page embeds the instance id as ssId, task template and DATE joined by '|'.
		mvc.perform(get("/reportStatusQuery.do").param("f", "*.R0108").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(CoreMatchers.containsString("'taskId': \"BEEHIVE|TT01|" + DATE + "\"")));
		// From the root node, the tree lists banks as '[id]name' and gives each report's status
		// under its report id.
		mvc.perform(get("/getReportListByTask.ajax").param("f", "*.R0108").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("dataDate", DATE).param("node", "root").session(admin))
				.andExpect(content().string(CoreMatchers.containsString("\"text\":\"[1110]示例银行东城分行营业部\"")))
				.andExpect(content().string(CoreMatchers.containsString("\"R03\":\"")));
		mvc.perform(get("/getReportStatusCountByTask.ajax").param("f", "*.R0108").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("dataDate", DATE).session(admin))
				.andExpect(content().string(CoreMatchers.containsString("\"REPORT_NAME\":\"大额客户贷款明细\"")));
	}

	/** A reminder to one user, its ${...} filled in, lands in the user's messages. */
	@Test
	public void sendMessageFillsTheTemplateForTheUser() throws Exception {
		// Earlier A56 messages are removed first, because the final queryForObject needs exactly
		// one matching row.
		jdbc().update("delete from jes_message where CONTENT like 'A56%'");
		// user1 is the only single user returned for TT01 at bank 1100.
		mvc.perform(get("/getSingleUsers.ajax").param("f", "*.R0108").param("ssId", "BEEHIVE").param("taskId", "TT01")
				.param("instId", "1100").session(signIn("admin")))
				.andExpect(content().string("[{\"USER_ID\":\"user1\",\"USER_CNAME\":\"填报员一\",\"INST_ID\":\"1100\"}]"));
		// Each ${name} in msgBody is filled from the request parameter of the same name; here
		// those are bankName, date and reportId.
		mvc.perform(get("/sendMessage.ajax").param("f", "*.R0108").param("userIds", "user1").param("msgBody", "A56 ${bankName} ${date} ${reportId}")
				.param("ssId", "BEEHIVE").param("ssName", "报表填报").param("date", DATE).param("bankName", "东城分行")
				.param("taskName", "月度报表任务").param("reportId", "R01").session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString("\"success\":true")));
		// The stored content shows the three values in place, with date taken from DATE.
		assertEquals("A56 东城分行 2026-04-30 R01", jdbc().queryForObject("select CONTENT from jes_message where TO_USER='user1'"
				+ " and FROM_USER='admin' and CONTENT like 'A56%'", String.class));
	}
}
