/*
 * Tests of the batch monitor, built on the TT01 deployment. Each test seeds one batch, A56BATCH,
 * on this node with one error row and per-report progress. The tests then read the batch through
 * the list, error, detail and session-free peer endpoints, stop it, or mark it finished and delete
 * it. The seeded batch is cleared after every test.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Arrays;

import jes.ioc.s.beehive.BatchDetailsManager;
import jes.subsystem.s.ClusterService;
import jes.utils.DateUtil;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class BatchInfoControllerTest extends DeployedTt01 {
	/**
	 * A fixed id lets every seeding step, check and cleanup find the same rows.
	 */
	private static final String BATCH = "A56BATCH";

	/** A batch of this node running calc for R01 at 1100 (1 of 2 formulas done), with one error row. */
	private void runningBatch() throws Exception {
		// Leftovers from an earlier run are deleted first, so the inserts below do not meet the
		// same id again.
		jdbc().update("delete from beehive_batch_info where BATCH_ID=?", BATCH);
		jdbc().update("delete from beehive_batch_err where BATCH_ID=?", BATCH);
		// TOTAL_OPERATES 4 is two banks times two operations, and FINISH_OPERATES 3 gives the
		// 75.0% the list shows. HOST is set to this node's server name, and RUN_FLAG 0 is the
		// running state that stopping changes to 3.
		jdbc().update("insert into beehive_batch_info (BATCH_ID, SS_ID, OWNER, START_MODE, START_TIME, TASK_TEMPLATE_ID, DATA_DATE,"
				+ " BANKS, REPORTS, OPERATES, TOTAL_OPERATES, FINISH_OPERATES, HOST, RUN_FLAG) values (?, 'BEEHIVE', 'admin', 'manual', ?,"
				+ " 'TT01', ?, '1000,1100', 'R01', 'init,calc', 4, 3, ?, '0')", BATCH, DateUtil.getNowTime(), DATE,
				bean(ClusterService.class).whoAmI().getServerName());
		jdbc().update("insert into beehive_batch_err (BATCH_ID, ERROR_TIME, THREAD_ID, DATA_DATE, BANK_ID, REPORT_ID, OPERATE, ERROR_MSG)"
				+ " values (?, ?, 'main', ?, '1000', 'R01', '计算', 'x')", BATCH, DateUtil.getNowTime(), DATE);
		BatchDetailsManager manager = bean(BatchDetailsManager.class);
		// Records every combination of report, bank and operation for the batch in the details
		// manager; the last argument is passed as null.
		manager.recordOperates(BATCH, Arrays.asList("R01"), Arrays.asList("1000", "1100"), Arrays.asList("init", "calc"), DATE, null);
		// Starts the calc detail of R01 at 1100 with 2 formulas planned; the single update below
		// completes one of them, which gives the 1/2 plan shown in the details grid.
		manager.detailStart("R01", "1100", DATE, "calc", 2, BATCH, "TT01");
		manager.updateDetails("R01", "1100", DATE, "calc");
	}

	/** The seeded batch would hold back real batches of the same reports and banks (whoIsRunning). */
	@After
	public void removeBatch() throws Exception {
		jdbc().update("delete from beehive_batch_info where BATCH_ID=?", BATCH);
		// The details recorded through BatchDetailsManager are removed through it as well;
		// deleting the table row alone would leave them.
		bean(BatchDetailsManager.class).removeDetails(BATCH);
	}

	/** The batch list, its errors, its per-bank progress, and stopping it. */
	@Test
	public void monitorShowsProgressAndStopsTheBatch() throws Exception {
		runningBatch();
		MockHttpSession admin = signIn("admin");
		mvc.perform(get("/getBatchInfos.ajax").param("f", "*.R0111.getBatchInfos").param("start", "0").param("limit", "50")
				.param("ssId", "BEEHIVE").param("dataDate", DATE).param("startMode", "manual").session(admin))
				.andExpect(content().string(CoreMatchers.containsString("\"operates\":\"初始化，计算\"")))
				.andExpect(content().string(CoreMatchers.containsString("\"finishPercent\":\"75.0%\"")));
		mvc.perform(get("/getBatchErrs.ajax").param("f", "*.R0111.getBatchErrs").param("start", "0").param("limit", "10")
				.param("batchId", BATCH).session(admin)).andExpect(content().string(CoreMatchers.containsString("\"total\":1")));
		mvc.perform(get("/batchDetails.do").param("f", "*.R0111").param("ssId", "BEEHIVE").param("batchId", BATCH).session(admin))
				.andExpect(content().string(CoreMatchers.containsString("{dataIndex: 'R01-calc', text: 'calc'")));
		mvc.perform(get("/batchDetailsData.ajax").param("f", "*.R0111").param("batchId", BATCH).session(admin))
				.andExpect(content().string(CoreMatchers.containsString("\"R01-calc-plan\":\"1/2\"")))
				.andExpect(content().string(CoreMatchers.containsString("\"R01-calc\":\"WAITING\"")));
		// The stop reply is not checked; RUN_FLAG 3 in the table is what shows the stop took
		// effect.
		mvc.perform(get("/stopBatch.ajax").param("f", "*.R0111.stopBatch").param("batchId", BATCH).session(admin));
		assertEquals("3", jdbc().queryForObject("select RUN_FLAG from beehive_batch_info where BATCH_ID=?", String.class, BATCH));
	}

	@Test
	public void finishedBatchesWithoutErrorsAreDeleted() throws Exception {
		runningBatch();
		// Marking the batch finished and removing its error row makes it a finished batch without
		// errors, which this deletion needs.
		jdbc().update("update beehive_batch_info set RUN_FLAG='1' where BATCH_ID=?", BATCH);
		jdbc().update("delete from beehive_batch_err where BATCH_ID=?", BATCH);
		// delKey key2 is the deletion option this test relies on to remove finished batches that
		// have no errors.
		mvc.perform(get("/delBatchInfo.ajax").param("f", "*.R0111.delete").param("delKey", "key2").param("ssId", "BEEHIVE")
				.session(signIn("admin"))).andExpect(content().string(CoreMatchers.containsString("\"success\":true")));
		assertEquals(0, (int) jdbc().queryForObject("select count(*) from beehive_batch_info where BATCH_ID=?", Integer.class, BATCH));
	}

	/** What a peer node reads of this node's batch, without a session. */
	@Test
	public void peersReadTheBatchAsJson() throws Exception {
		runningBatch();
		// The .html endpoints are called with no session; the products list the batch's bank ids
		// in the order they were recorded.
		mvc.perform(get("/getBatchProducts.html").param("batchId", BATCH))
				.andExpect(content().string(CoreMatchers.containsString("\"bankIds\":[\"1000\",\"1100\"]")));
		mvc.perform(get("/getBatchDetails.html").param("batchId", BATCH))
				.andExpect(content().string(CoreMatchers.containsString("\"bankId\":\"1100\"")))
				.andExpect(content().string(CoreMatchers.containsString("\"completeNum\":1")));
		mvc.perform(get("/getRunningBatchDetails.html"))
				.andExpect(content().string(CoreMatchers.containsString("\"status\":\"RUNNING\"")));
	}
}
