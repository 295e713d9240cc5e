/*
 * Tests the review, own-level audit and send-back endpoints for single reports as admin. Before
 * each test, TT01 is deployed for DATE through TaskManagerService. The rows helper builds the JSON
 * body for one report, and status reads back its input status and last workflow step. Tests set up
 * each case by changing beehive_report_status and the task template directly with JdbcTemplate,
 * and restore the template flag in a finally.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;
import jes.beehive.entity.DeploryTaskParameter;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.syslog.NoSysLogger;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/** Review, own-level audit and send-back of single reports (TT01, 2026-03-31). */
public class ReviewControllerTest extends WebAppTest {

	/**
	 * The date that is deployed and used in every request and query of this class.
	 */
	static final String DATE = "2026-03-31";

	private MockHttpSession admin;
	private JdbcTemplate jdbc;

	/**
	 * Deploys TT01 for DATE before each test, so every report starts from the state that
	 * deployment gives it.
	 */
	@Before
	public void deployTT01() throws Exception {
		bean(TaskManagerService.class).deploryTask(new DeploryTaskParameter("BEEHIVE", "TT01", DATE, "N", "N", "INPUT", "admin"),
				new NoSysLogger());
		admin = signIn("admin");
		jdbc = bean(JdbcTemplate.class);
	}

	/**
	 * Builds a one-row JSON array naming the report, bank and DATE, with the same user as
	 * submitter and reviewer.
	 */
	private String rows(String reportId, String bankId, String user) {
		return "[{\"ssId\":\"BEEHIVE\",\"reportId\":\"" + reportId + "\",\"bankId\":\"" + bankId + "\",\"dataDate\":\"" + DATE
				+ "\",\"taskTemplateId\":\"TT01\",\"submitUser\":\"" + user + "\",\"reviewUser\":\"" + user + "\"}]";
	}

	/**
	 * Answers INPUT_STATUS and LAST_WF_OPER joined by one space, for example 'REVIEWED 复核通过';
	 * queryForObject needs exactly one status row.
	 */
	private String status(String reportId, String bankId) {
		return jdbc.queryForObject("select concat_ws(' ', INPUT_STATUS, LAST_WF_OPER) from beehive_report_status where REPORT_ID=?"
				+ " and BANK_ID=? and DATA_DATE=?", String.class, reportId, bankId, DATE);
	}

	@Test
	public void reviewPassesOnlyAnotherPersonsReportsAndNotPassSendsBack() throws Exception {
		// Puts R02 at 1200 into SUBMITED with admin as its submitter, which is the state the list
		// and the review need.
		jdbc.update("update beehive_report_status set INPUT_STATUS='SUBMITED', SUBMIT_USER='admin' where REPORT_ID='R02'"
				+ " and BANK_ID='1200' and DATA_DATE=?", DATE);
		mvc.perform(get("/listReportsByStatus.ajax").param("f", "*.R0104").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("dataDate", DATE).param("bankId", "1200").param("selectedInputStatus", "SUBMITED").session(admin))
				.andExpect(content().string(allOf(containsString("\"reportId\":\"R02\""), containsString("\"inputStatus\":\"待复核\""))));
		// the template asks for four eyes, whatever the request says
		jdbc.update("update beehive_task_template set NEED_FOUR_EYES='Y' where TASK_TEMPLATE_ID='TT01'");
		try {
			// The request sends needFourEyes N, but the template now says Y and admin both
			// submitted and reviews. R02 is therefore named as needing another reviewer and stays
			// SUBMITED.
			mvc.perform(post("/reviewPass.ajax").param("f", "*.R0104").param("needFourEyes", "N").param("needReview", "Y")
					.param("needAuditSelf", "Y").param("needAuditSup", "Y").contentType(MediaType.APPLICATION_JSON)
					.content(rows("R02", "1200", "user1")).session(admin))
					.andExpect(content().string("报表需要不同的人员复核:'R02',其余报表复核通过成功"));
			assertEquals("SUBMITED", status("R02", "1200").split(" ")[0]);
			// With user1 as the submitter, admin counts as a different person, and the same review
			// passes.
			jdbc.update("update beehive_report_status set SUBMIT_USER='user1' where REPORT_ID='R02' and BANK_ID='1200' and DATA_DATE=?", DATE);
			mvc.perform(post("/reviewPass.ajax").param("f", "*.R0104").param("needFourEyes", "N").param("needReview", "Y")
					.param("needAuditSelf", "Y").param("needAuditSup", "Y").contentType(MediaType.APPLICATION_JSON)
					.content(rows("R02", "1200", "user1")).session(admin))
					.andExpect(content().string("本次复核通过成功"));
		} finally {
			jdbc.update("update beehive_task_template set NEED_FOUR_EYES='N' where TASK_TEMPLATE_ID='TT01'");
		}
		assertEquals("REVIEWED 复核通过", status("R02", "1200"));
		// Not passing sends the report back to INPUT and records that step.
		mvc.perform(post("/reviewNotPass.ajax").param("f", "*.R0104").param("needFourEyes", "N").contentType(MediaType.APPLICATION_JSON)
				.content(rows("R02", "1200", "admin")).session(admin))
				.andExpect(content().string("本次复核不通过成功"));
		assertEquals("INPUT 复核不通过", status("R02", "1200"));
		// Exactly two review audit rows exist for the key built from subsystem, report, bank and
		// DATE.
		assertEquals(Integer.valueOf(2), jdbc.queryForObject("select count(*) from jes_audit_log where OPER_TYPE like '复核%'"
				+ " and OPER_OBJECT_KEY=?", Integer.class, "子系统:BEEHIVE,报表:R02,机构:1200,数据日期:" + DATE));
	}

	@Test
	public void ownLevelAuditPassesToTheSuperiorOrSendsBack() throws Exception {
		mvc.perform(get("/auditSelf.do").param("f", "*.R0105").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("urlPass: 'auditSelfPass.ajax?f=*.R0105&ssId=BEEHIVE'")));
		// Own-level audit pass on R03 at 1200 moves it to AUDIT_SELF_ED; the not-pass after it
		// returns it to INPUT.
		mvc.perform(post("/auditSelfPass.ajax").param("f", "*.R0105").param("needFourEyes", "N").param("needReview", "Y")
				.param("needAuditSelf", "Y").param("needAuditSup", "Y").contentType(MediaType.APPLICATION_JSON)
				.content(rows("R03", "1200", "admin")).session(admin))
				.andExpect(content().string("本次本级审核通过成功"));
		assertEquals("AUDIT_SELF_ED 本级审核通过", status("R03", "1200"));
		mvc.perform(post("/auditSelfNotPass.ajax").param("f", "*.R0105").param("needFourEyes", "N")
				.contentType(MediaType.APPLICATION_JSON).content(rows("R03", "1200", "admin")).session(admin))
				.andExpect(content().string("本次本级审核不通过成功"));
		assertEquals("INPUT 本级审核不通过", status("R03", "1200"));
	}

	@Test
	public void backoutSendsBackAndKeepsTheReason() throws Exception {
		mvc.perform(get("/backout.do").param("f", "*.R0107").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("urlUnpass: 'backout.ajax?f=*.R0107&ssId=BEEHIVE'")));
		// Backout of R01 at 1110 returns it to INPUT.
		mvc.perform(post("/backout.ajax").param("f", "*.R0107").contentType(MediaType.APPLICATION_JSON)
				.content(rows("R01", "1110", "user1")).session(admin))
				.andExpect(content().string("本次审核打回成功"));
		assertEquals("INPUT 审核打回", status("R01", "1110"));
		// reportBanks pairs a report with a bank as report=bank; the reason saved here is read
		// back below together with the department name.
		mvc.perform(post("/saveNotpassInfo.ajax").param("f", "*.R0107").param("ssId", "BEEHIVE").param("ttId", "TT01")
				.param("reportBanks", "R01=1110").param("dataDate", DATE).param("flowName", "打回").param("notPassInfo", "贷款余额有误")
				.session(admin))
				.andExpect(content().string(containsString("\"success\":true")));
		mvc.perform(get("/getNotpassInfos.ajax").param("f", "*.R0107").param("ssId", "BEEHIVE").param("ttId", "TT01")
				.param("reportId", "R01").param("bankId", "1110").param("dataDate", DATE).session(admin))
				.andExpect(content().string(allOf(containsString("\"NOTPASS_INFO\":\"贷款余额有误\""),
						containsString("\"DEPART_NAME\":\"计划财务部\""))));
	}
}
