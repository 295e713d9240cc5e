/*
 * Checks that the runBatch page, called without a session, runs the batch of deployed TT01 for
 * DATE under the user system and records the run in beehive_batch_info.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Map;

import org.junit.Test;

public class TaskManagerBatchTest extends DeployedTt01 {

	/** An outside scheduler (no session) runs every batch operation of the instance, as "system". */
	@Test
	public void runBatchRunsTheInstancesBatchAsSystem() throws Exception {
		// No session is attached, matching a call from an outside scheduler.
		mvc.perform(get("/runBatch.html").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01").param("dataDate", DATE))
				.andExpect(content().string("{\"success\":1}"));
		// The newest batch record of system for DATE is the one this call created.
		Map<String, Object> batch = jdbc().queryForMap("select * from beehive_batch_info where DATA_DATE=? and OWNER='system'"
				+ " order by START_TIME desc limit 1", DATE);
		assertEquals("auto", batch.get("START_MODE"));
		assertEquals("1", batch.get("RUN_FLAG"));
		// Equal total and finished counts mean every operation of the batch completed.
		assertEquals(batch.get("TOTAL_OPERATES"), batch.get("FINISH_OPERATES"));
		// Report R03 at bank 1110 must end in INPUT status once the batch has run.
		assertEquals("INPUT", jdbc().queryForObject("select INPUT_STATUS from beehive_report_status where DATA_DATE=?"
				+ " and TASK_TEMPLATE_ID='TT01' and REPORT_ID='R03' and BANK_ID='1110'", String.class, DATE));
	}
}
