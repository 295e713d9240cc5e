/*
 * Runs batch operations on R01 at banks 1000 and 1100 for the deployed TT01, then checks the
 * values and history they leave. The batch helper starts a batch, polls beehive_batch_info until a
 * new batch with RUN_FLAG '1' appears, and answers its error count. Each test therefore waits for
 * the background run before it reads the tables.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class ReportOperateBatchTest extends DeployedTt01 {

	/** Starts a batch of R01 at 1000 and 1100 and waits for it to finish; answers the number of its error rows. */
	private int batch(MockHttpSession admin, String operIds) throws Exception {
		// Batch ids already present are remembered, so the poll below picks only the batch this
		// call started.
		List<String> before = jdbc().queryForList("select BATCH_ID from beehive_batch_info", String.class);
		mvc.perform(get("/batchOperation.ajax").param("f", "*.R0102.batchOperation").param("ssId", "BEEHIVE")
				.param("taskTemplateId", "TT01").param("bankArr", "1000,1100").param("reportArr", "R01")
				.param("dataDate", DATE).param("operIdArr", operIds).session(admin))
				.andExpect(content().string(CoreMatchers.containsString("已开始执行批操作")));
		String batchId = null;
		// Polls at most 100 times, 200 ms apart, for about 20 seconds in all; the loop stops once
		// a new id with RUN_FLAG '1' is seen.
		for (int i = 0; i < 100 && batchId == null; i++) {
			Thread.sleep(200);
			for (String id : jdbc().queryForList("select BATCH_ID from beehive_batch_info where RUN_FLAG='1'", String.class)) {
				batchId = before.contains(id) ? batchId : id;
			}
		}
		// A null id means no new batch reached RUN_FLAG '1' in time.
		assertNotNull(batchId);
		return jdbc().queryForObject("select count(*) from beehive_batch_err where BATCH_ID=?", Integer.class, batchId);
	}

	/** The batch initialises, then calculates in the pool's threads as the signed-in user (who the history names). */
	@Test
	public void batchOperationRunsEveryOperationOfTheBatch() throws Exception {
		MockHttpSession admin = signIn("admin");
		mvc.perform(get("/batchAperation.do").param("f", "*.R0110").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(CoreMatchers.containsString("operId: 'calc'")));
		assertEquals(0, batch(admin, "clear,init,calc,verify"));
		String r3 = "select C1 from rd_r01 where DDATE=? and BANKID='1000' and RID='R3'";
		assertEquals("36800.00", jdbc().queryForObject(r3, String.class, DATE));
		// Lowering R1.C1 at 1000 and then running calc alone must change R3.C1 from 36800.00 to
		// 34600.00.
		jdbc().update("update rd_r01 set C1='100.00' where DDATE=? and BANKID='1000' and RID='R1'", DATE);
		assertEquals(0, batch(admin, "calc"));
		assertEquals("34600.00", jdbc().queryForObject(r3, String.class, DATE));
		// The newest calc history row for that cell names admin, the user who started the batch.
		assertEquals("admin", jdbc().queryForObject("select USER_ID from beehive_data_history where DATA_DATE=? and REPORT_ID='R01'"
				+ " and BANK_ID='1000' and ROW_ID='R3' and COL_ID='C1' and MODIFY_TYPE='calc' order by MODIFY_TIME desc limit 1", String.class, DATE));
	}

	/** A batch whose reports are all past input runs nothing, and ends so that later batches of them may run. */
	@Test
	public void aBatchWithNothingLeftToRunEnds() throws Exception {
		String status = "update beehive_report_status set INPUT_STATUS=? where TASK_TEMPLATE_ID='TT01' and DATA_DATE=? and REPORT_ID='R01'"
				+ " and BANK_ID in ('1000','1100')";
		// With both reports past input, the helper must still find the batch with RUN_FLAG '1', so
		// an empty batch has to end; the finally restores INPUT.
		jdbc().update(status, "SUBMITED", DATE);
		try {
			assertEquals(0, batch(signIn("admin"), "calc"));
		} finally {
			jdbc().update(status, "INPUT", DATE);
		}
	}
}
