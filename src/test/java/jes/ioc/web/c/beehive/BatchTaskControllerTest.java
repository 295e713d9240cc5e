/*
 * Drives the batch submit, cancel, force submit and batch review, audit and send-back endpoints
 * against TT01, which the @Before deploys for DATE straight through TaskManagerService. setStatus
 * forces a report's status row into a chosen input state, and status reads back INPUT_STATUS and
 * FORCE_SUBMIT joined by a space, so assertions compare strings such as "SUBMITED N". Tests that
 * change shared tables (beehive_report, beehive_cell_rel) put them back in finally blocks, so
 * later tests see the deployed data unchanged.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;
import jes.beehive.entity.DeploryTaskParameter;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.runtime.dao.SystemConfigDAO;
import jes.pub.syslog.NoSysLogger;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Batch submit, cancel, force submit and the batch review/audit/send-back flow (TT01, 2026-03-31). */
public class BatchTaskControllerTest extends WebAppTest {

	/**
	 * Data date of the deployed TT01 instance; every request and query in this class uses it.
	 */
	static final String DATE = "2026-03-31";

	/**
	 * Admin session, signed in again before each test.
	 */
	private MockHttpSession admin;
	private JdbcTemplate jdbc;

	@Before
	public void deployTT01() throws Exception {
		// Deploys through the service bean rather than the web endpoint, with the NoSysLogger it
		// is given, so the report status rows for DATE exist before any status is forced.
		bean(TaskManagerService.class).deploryTask(new DeploryTaskParameter("BEEHIVE", "TT01", DATE, "N", "N", "INPUT", "admin"),
				new NoSysLogger());
		admin = signIn("admin");
		jdbc = bean(JdbcTemplate.class);
	}

	/**
	 * bankId goes into a LIKE, so "%" moves the report at every bank at once. SUBMIT_USER is set
	 * to user1, and that is the user the send-back message is later looked up for.
	 */
	private void setStatus(String reportId, String bankId, String inputStatus) {
		jdbc.update("update beehive_report_status set INPUT_STATUS=?, VERIFY_STATUS='PASS', SUBMIT_USER='user1' where REPORT_ID=?"
				+ " and BANK_ID like ? and DATA_DATE=?", inputStatus, reportId, bankId, DATE);
	}

	private String status(String reportId, String bankId) {
		// concat_ws skips NULL arguments, so a NULL FORCE_SUBMIT yields only the input status; for
		// that reason some tests compare only the first word.
		return jdbc.queryForObject("select concat_ws(' ', INPUT_STATUS, FORCE_SUBMIT) from beehive_report_status where REPORT_ID=?"
				+ " and BANK_ID=? and DATA_DATE=?", String.class, reportId, bankId, DATE);
	}

	@Test
	public void batchSubmitCancelAndForceSubmit() throws Exception {
		// The batch submit page renders a jes.page call that carries the ssId.
		mvc.perform(get("/batchSubmit.do").param("f", "*.R0115").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/batchSubmit', {ssId: 'BEEHIVE'")));
		setStatus("R02", "1200", "INPUT");
		// reportBanks lists reportId=bankId pairs; the counts say one report was tried, submitted
		// normally, none forced and none refused.
		mvc.perform(get("/batchNormalSubmit.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").param("ttId", "TT01")
				.param("dataDate", DATE).param("reportBanks", "R02=1200").session(admin))
				.andExpect(content().string(containsString("{\"totals\":1,\"nomals\":1,\"forces\":0,\"cants\":0}")));
		// A normal submit leaves FORCE_SUBMIT at N.
		assertEquals("SUBMITED N", status("R02", "1200"));
		// After the submit, R02 is on the cancel list for bank 1200.
		mvc.perform(get("/getCancelSubmitList.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").param("ttId", "TT01")
				.param("dataDate", DATE).param("bankId", "1200").session(admin))
				.andExpect(content().string(containsString("\"reportId\":\"R02\",\"bankId\":\"1200\"")));
		// The response is not checked; the status read afterwards shows the cancel took effect.
		mvc.perform(get("/cancelSubmit.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").param("ttId", "TT01")
				.param("dataDate", DATE).param("bankId", "1200").param("reportIds", "R02").session(admin));
		assertEquals("INPUT N", status("R02", "1200"));
		// Force submit takes a JSON array of report keys, and its body is exactly "0" here.
		mvc.perform(post("/batchForceSubmit.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").contentType(MediaType.APPLICATION_JSON)
				.content("[{\"ssId\":\"BEEHIVE\",\"reportId\":\"R02\",\"bankId\":\"1200\",\"dataDate\":\"" + DATE
						+ "\",\"taskTemplateId\":\"TT01\"}]").session(admin))
				.andExpect(content().string("0"));
		// This time the submit is marked as forced.
		assertEquals("SUBMITED Y", status("R02", "1200"));
		// Each of the three actions writes a beehive_notpass_log row, and group_concat sorted by
		// FLOW_NAME puts the cancel first and the two submits after it.
		assertEquals("取消提交,提交,提交", jdbc.queryForObject("select group_concat(FLOW_NAME order by FLOW_NAME)"
				+ " from beehive_notpass_log where REPORT_ID='R02' and BANK_ID='1200' and DATA_DATE=?", String.class, DATE));
	}

	@Test
	public void reportWithoutDeptIdSubmitsThroughItsCellDepartments() throws Exception {
		// R01 names no department but its cells are assigned to D01, the department of admin at 1000
		jdbc.update("update beehive_report set STATUS1=NULL, COUNT_DEPT=2 where REPORT_ID='R01'");
		// The finally block puts back the department and count, because other tests read R01 as a
		// D01 report.
		try {
			setStatus("R01", "1000", "INPUT");
			// The submit goes through even though the report itself names no department.
			mvc.perform(get("/batchNormalSubmit.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").param("ttId", "TT01")
					.param("dataDate", DATE).param("reportBanks", "R01=1000").session(admin))
					.andExpect(content().string(containsString("{\"totals\":1,\"nomals\":1,\"forces\":0,\"cants\":0}")));
			assertEquals("SUBMITED N", status("R01", "1000"));
		} finally {
			jdbc.update("update beehive_report set STATUS1='D01', COUNT_DEPT=1 where REPORT_ID='R01'");
		}
	}

	/**
	 * The before-submit check refuses R02 while a report it depends on is still being filled, and
	 * reports it as one that may only be force-submitted.
	 */
	@Test
	public void submitAsksTheBeforeSubmitCheckPluginAboutDependedReports() throws Exception {
		bean(SystemConfigDAO.class).initJesConfig(); // the saved settings (SUBMIT_CHECK_DEPEND_REPORT=Y), whatever ran before
		// R02 R4#C1 computed from R01 R2#C1: R02 may not go on while R01 is still being filled
		jdbc.update("insert into beehive_cell_rel values ('R02', 'R4#C1', 'R01', 'R2#C1', 'calc', '9', '2020-01-01', '2099-12-31')");
		// The relation's validity range, 2020-01-01 to 2099-12-31, covers DATE, so it applies to
		// this instance.
		try {
			// Puts R01 into INPUT at every bank, so the report R02 depends on counts as
			// unfinished.
			setStatus("R01", "%", "INPUT");
			setStatus("R02", "1110", "INPUT");
			// No report goes through normally, and the submitStatus names R01 as not finished.
			mvc.perform(get("/batchNormalSubmit.ajax").param("f", "*.R0115").param("ssId", "BEEHIVE").param("ttId", "TT01")
					.param("dataDate", DATE).param("reportBanks", "R02=1110").session(admin))
					.andExpect(content().string(allOf(containsString("\"nomals\":0"),
							containsString("\"submitStatus\":\"可以强制提交:报表:R01[资产负债简表],没有填报完成\""))));
			// Only the input status is compared, since the FORCE_SUBMIT part does not matter here.
			assertEquals("INPUT", status("R02", "1110").split(" ")[0]);
		} finally {
			// Deletes every relation row of group 9, which is the one the test inserted.
			jdbc.update("delete from beehive_cell_rel where GROUP_ID='9'");
		}
	}

	@Test
	public void batchReviewAuditAndSendBackWithAttachment() throws Exception {
		// The chain starts from SUBMITED; each step needs the state the one before it left.
		setStatus("R03", "1110", "SUBMITED");
		// The same attachment goes with every step, and the send-back's copy is downloaded at the
		// end.
		MockMultipartFile file = new MockMultipartFile("file", "note.txt", "text/plain", "see note".getBytes());
		// Each step gives the endpoint, its function code and the input status expected after it:
		// SUBMITED to REVIEWED, then AUDIT_SELF_ED, then OVER.
		String[][] steps = { { "batchReviewPass.do", "*.R0104", "REVIEWED" }, { "batchAuditSelfPass.do", "*.R0105", "AUDIT_SELF_ED" },
				{ "batchAduditSupPass.do", "*.R0106", "OVER" } };
		for (String[] step : steps) {
			// pass=true approves, with an agreeing remark; the response counts one report
			// processed and one passed.
			mvc.perform(multipart("/" + step[0]).file(file).param("f", step[1]).param("ssId", "BEEHIVE").param("ttId", "TT01")
					.param("dataDate", DATE).param("reportBanks", "R03=1110").param("pass", "true").param("passOrNotInfo", "同意")
					.session(admin))
					.andExpect(content().string(containsString("{\"totals\":1,\"reviewPass\":1}")));
			assertEquals(step[2], status("R03", "1110").split(" ")[0]);
		}
		// Sending back under R0107 returns the report to INPUT, whatever stage it had reached.
		mvc.perform(multipart("/batchBackout.do").file(file).param("f", "*.R0107").param("ssId", "BEEHIVE").param("ttId", "TT01")
				.param("dataDate", DATE).param("reportBanks", "R03=1110").param("passOrNotInfo", "重报").session(admin))
				.andExpect(content().string(containsString("{\"totals\":1,\"reviewPass\":1}")));
		assertEquals("INPUT", status("R03", "1110").split(" ")[0]);
		// substring_index keeps the text before the first full-width '（', so only the fixed part
		// naming bank, date, report and sender is compared; the message goes to user1, the
		// SUBMIT_USER set by setStatus.
		assertEquals("[1110]东城营业部 " + DATE + " 报表R03被admin退回：打回", jdbc.queryForObject("select substring_index(CONTENT, '（', 1)"
				+ " from jes_message where TO_USER='user1' and CONTENT like ?", String.class, "%报表R03%"));
		// NOTPASS_TIME of the send-back row is part of the key needed to fetch its attachment.
		String time = jdbc.queryForObject("select NOTPASS_TIME from beehive_notpass_log where REPORT_ID='R03' and BANK_ID='1110'"
				+ " and FLOW_NAME='打回' and DATA_DATE=?", String.class, DATE);
		// The download is keyed by report, bank, date, user, time and flow name, and it returns
		// the uploaded bytes as they were.
		mvc.perform(get("/downloadPassOrNotFile.do").param("f", "*.R0115").param("ssId", "BEEHIVE").param("ttId", "TT01")
				.param("reportId", "R03").param("bankId", "1110").param("dataDate", DATE).param("notpassUser", "admin")
				.param("notpassTime", time).param("flowName", "打回").param("fileName", "note.txt").session(admin))
				.andExpect(content().string("see note"));
	}
}
