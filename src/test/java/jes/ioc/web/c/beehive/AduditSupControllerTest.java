/*
 * Integration tests of superior audit and the audit-flow monitor, run against task TT01, which is
 * deployed for 2026-03-31 before each test. The first test uses JDBC to put R01 and R02 of bank
 * 1100 into AUDIT_SELF_ED, lists them as awaiting superior audit, passes R01 and sends R02 back.
 * It then reads the resulting status and auditor of each report from beehive_report_status. The
 * second test renders the monitor page and pages the task's report rows.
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

/** Superior audit and the audit-flow monitor (TT01, 2026-03-31). */
public class AduditSupControllerTest extends WebAppTest {

	static final String DATE = "2026-03-31";

	private MockHttpSession admin;
	private JdbcTemplate jdbc;

	@Before
	public void deployTT01() throws Exception {
		// Runs before each test with logging discarded by NoSysLogger; both tests read and update
		// the report status rows this deployment leaves for DATE.
		bean(TaskManagerService.class).deploryTask(new DeploryTaskParameter("BEEHIVE", "TT01", DATE, "N", "N", "INPUT", "admin"),
				new NoSysLogger());
		admin = signIn("admin");
		jdbc = bean(JdbcTemplate.class);
	}

	@Test
	public void superiorAuditListsChildReportsAndPassesOrSendsBack() throws Exception {
		// Setting the status directly gives the listing reports that await superior audit, without
		// going through input and self audit first.
		jdbc.update("update beehive_report_status set INPUT_STATUS='AUDIT_SELF_ED' where REPORT_ID in ('R01', 'R02') and BANK_ID='1100'"
				+ " and DATA_DATE=?", DATE);
		// bankIds is sent as a comma-separated list of quoted ids, and inputStatus filters for the
		// self-audited state.
		mvc.perform(get("/listChildBanksReports.ajax").param("f", "*.R0106").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("dataDate", DATE).param("bankIds", "'1100','1200'").param("inputStatus", "AUDIT_SELF_ED").session(admin))
				.andExpect(content().string(allOf(containsString("\"reportId\":\"R01\",\"bankId\":\"1100\""),
						containsString("\"reportId\":\"R02\",\"bankId\":\"1100\""), containsString("\"inputStatus\":\"待上级审核\""))));
		// The request body is a JSON array of report keys; the send-back request reuses it with
		// R02 in place of R01.
		String r01 = "[{\"ssId\":\"BEEHIVE\",\"reportId\":\"R01\",\"bankId\":\"1100\",\"dataDate\":\"" + DATE + "\",\"taskTemplateId\":\"TT01\"}]";
		mvc.perform(post("/aduditSupPass.ajax").param("f", "*.R0106").contentType(MediaType.APPLICATION_JSON).content(r01).session(admin))
				.andExpect(content().string("本次上级审核通过成功"));
		mvc.perform(post("/aduditSupNotPass.ajax").param("f", "*.R0106").contentType(MediaType.APPLICATION_JSON)
				.content(r01.replace("R01", "R02")).session(admin))
				.andExpect(content().string("本次上级审核不通过成功"));
		// group_concat orders the rows by report id, so the string reads R01 then R02: passing
		// moved R01 to OVER, sending back returned R02 to INPUT, and both rows record admin as the
		// superior auditor.
		assertEquals("R01 OVER admin,R02 INPUT admin", jdbc.queryForObject("select group_concat(concat(REPORT_ID, ' ', INPUT_STATUS, ' ',"
				+ " AUDIT_SUP_USER) order by REPORT_ID) from beehive_report_status where REPORT_ID in ('R01', 'R02') and BANK_ID='1100'"
				+ " and DATA_DATE=?", String.class, DATE));
	}

	@Test
	public void auditFlowMonitorPagesTheTaskReports() throws Exception {
		mvc.perform(get("/aduditFlow.do").param("f", "*.R0106").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/aduditFlow', {ssId: 'BEEHIVE'})")));
		// start 0 and limit 2 request the first page only, while total still counts all 12 rows of
		// TT01 at that date.
		mvc.perform(get("/listAuditFlowInfos.ajax").param("f", "*.R0106").param("ssId", "BEEHIVE").param("start", "0").param("limit", "2")
				.param("f.i.TASK_TEMPLATE_ID:eq", "TT01").param("f.i.DATA_DATE:eq", DATE).session(admin))
				.andExpect(content().string(allOf(containsString("\"total\":12"), containsString("\"NEED_AUDIT_SUP\":\"Y\""),
						containsString("\"BANK_NAME\":\"示例银行"))));
	}
}
