/*
 * Checks the task list and the report status list of one task through MockMvc, using the admin
 * session, DATE and signIn that FillTaskWebAppTest supplies.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.Test;

public class MyTasksControllerTest extends FillTaskWebAppTest {

	@Test
	public void myTasksListTheTaskWithItsDeadlineAndReports() throws Exception {
		// Read as admin, the task list must carry the task's inner deadline; the report list of
		// TT01 for DATE is then read as user1 in a session of its own.
		mvc.perform(get("/myTasks.do").param("f", "*.R0109").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("\"INNER_DEADLINE_DATE\":\"2026-03-10 18:00\"")));
		mvc.perform(get("/getReportStatusListByTask.ajax").param("f", "*.R0109").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("dataDate", DATE).session(signIn("user1")))
				.andExpect(content().string(containsString("\"REPORT_ID\":\"R03\"")))
				.andExpect(content().string(containsString("\"BANK_ID\":\"1100\"")));
	}
}
