/*
 * Checks the batch-run page and its paged list query as a signed-in admin, using the mvc, signIn
 * and DATE this class inherits; the list must show each due template with the run state of its
 * instance for DATE.
 */
package jes.ioc.web.c.beehive;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.hamcrest.CoreMatchers;
import org.junit.Test;

public class BatchRunControllerTest extends DeployedTt01 {

	/** The templates due on the date, each with the run state of its instance. */
	@Test
	public void batchListShowsTheStateOfEachTemplatesInstance() throws Exception {
		// The page embeds the frequency choices for the R0107 function, and the first of them has
		// id M.
		mvc.perform(get("/batchRun.do").param("f", "*.R0107").param("ssId", "BEEHIVE").session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString("freqs: [{\"id\":\"M\"")));
		// The list is paged (start 0, limit 20) and filtered by dataDate and by the f.tt.ssId:eq
		// filter parameter; one template shows as run to the end, with its task in INPUT, and the
		// other as not run.
		mvc.perform(get("/getBatchList.ajax").param("f", "*.R0107").param("start", "0").param("limit", "20")
				.param("dataDate", DATE).param("f.tt.ssId:eq", "BEEHIVE").session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString(
						"{\"BATCH_STATUS\":\"已跑完\",\"TASK_TEMPLATE_NAME\":\"月度报表任务\",\"TASK_STATUS\":\"INPUT\"")))
				.andExpect(content().string(CoreMatchers.containsString("\"BATCH_STATUS\":\"未跑\",\"TASK_TEMPLATE_NAME\":\"月度并表任务\"")));
	}
}
