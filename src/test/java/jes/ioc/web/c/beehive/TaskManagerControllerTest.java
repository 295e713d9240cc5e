/*
 * Drives the task manager controllers end to end. Templates are created, edited and deleted, and
 * reports, banks, roles and department workflow are assigned to them. Instances are deployed by
 * hand, as a distributed job, by the page call an outside node makes, and by the program's
 * scheduler. Tests use TTA-prefixed template ids or the templates TT01 and TT02, all on the single
 * date DATE, so clear deletes just those rows before and after each test. The helpers call, json
 * and count rely on the jdbc and admin fields that clear sets.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDateTime;

import jes.WebAppTest;
import jes.pub.runtime.dao.SystemConfigDAO;
import jes.subsystem.s.SchedulerTaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Task templates, their deploy (by hand, by a distributed job, by the scheduler) and task instances. */
public class TaskManagerControllerTest extends WebAppTest {
	/**
	 * The one data date every deploy uses; it is a month end, so the monthly scheduler test can
	 * fire one day later.
	 */
	private static final String DATE = "2026-01-31";
	/**
	 * Tables holding per-date instance data, cleaned by DATA_DATE.
	 */
	private static final String[] DATED = { "beehive_task_instance", "beehive_ti_banks", "beehive_ti_reports",
			"beehive_report_status", "jes_djob_instance" };
	/**
	 * Tables holding template setup, cleaned by the TTA id prefix so that TT01 and TT02 are kept.
	 */
	private static final String[] OWN = { "beehive_task_template", "beehive_tt_reports", "beehive_tt_banks",
			"beehive_tt_dept" };

	private JdbcTemplate jdbc;
	private MockHttpSession admin;

	/**
	 * Running both before and after keeps rows left by an aborted test out of the next test and
	 * out of other classes that read these tables.
	 */
	@Before
	@After
	public void clear() throws Exception {
		jdbc = bean(JdbcTemplate.class);
		// A fresh admin session for each test, which the helpers attach to every request.
		admin = signIn("admin");
		for (String table : DATED) {
			jdbc.update("delete from " + table + " where DATA_DATE = ?", DATE);
		}
		for (String table : OWN) {
			jdbc.update("delete from " + table + " where TASK_TEMPLATE_ID like 'TTA%'");
		}
		// Role grants and dependency rows keyed by TTA ids are removed too, because the save and
		// update calls in these tests create them.
		jdbc.update("delete from jes_role_resource where RES_IMP_ID like 'TTA%'");
		jdbc.update("delete from vine_depend_info where BUS_ID like 'TTA%'");
	}

	/**
	 * Posts to the url with the admin session. f is left out when null, as for .html page calls,
	 * and params are read as name, value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private ResultActions call(String url, String f, String... params) throws Exception {
		MockHttpServletRequestBuilder r = post("/" + url).session(admin);
		if (f != null) {
			r.param("f", f);
		}
		// Repeating a name adds a value to that parameter; for example, deptIds D02 then D01
		// arrive as one two-value parameter.
		for (int i = 0; i < params.length; i += 2) {
			r.param(params[i], params[i + 1]);
		}
		return mvc.perform(r);
	}

	/**
	 * Sends body as JSON, for the endpoints that bind an object or a list from the request body.
	 */
	private ResultActions json(String url, String f, String body) throws Exception {
		return mvc.perform(post("/" + url).param("f", f).contentType(MediaType.APPLICATION_JSON).content(body).session(admin));
	}

	/**
	 * Meant for count(*) queries, which always return exactly one row.
	 */
	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	/**
	 * Inserts a bare monthly MANUAL template that uses id as both id and name; batch and
	 * autoClosePeriod may be null, since each test needs only one of them.
	 */
	private void template(String id, String batch, String autoClosePeriod) {
		jdbc.update("insert into beehive_task_template (SS_ID, TASK_TEMPLATE_ID, TASK_TEMPLATE_NAME, TASK_FREQUENCE, TASK_BATCH,"
				+ " START_MODE, NEED_REDAY, INIT_AUTO, ETL_JOB_ID, BANK_BY_SUM_TYPE, AUTO_CLOSE_PERIOD)"
				+ " values ('BEEHIVE', ?, ?, 'M', ?, 'MANUAL', 'N', 'N', 'N', 'N', ?)", id, id, batch, autoClosePeriod);
	}

	@Test
	public void managerPageAndLookupsAnswer() throws Exception {
		// A few configuration values are checked in the page script: instances hidden, a verify
		// operation, and ETL as a dependency type.
		mvc.perform(get("/taskManager.do").param("f", "*.R0102").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("showInstance: false")))
				.andExpect(content().string(containsString("operId: 'verify'")))
				.andExpect(content().string(containsString("'DEPEND_TYPE': \"ETL\"")));
		call("getTaskTemplatesForCombo.ajax", "*.R0102.getTaskTemplatesForCombo", "ssId", "BEEHIVE")
				.andExpect(content().string(containsString("TT02|")));
		call("getWorkCalendars.ajax", "*.R0102.getWorkCalendars", "ssId", "BEEHIVE")
				.andExpect(content().string(containsString("\"WORK_DAY_ID\":\"BEEHIVE_CAL01\"")));
	}

	@Test
	public void templateIsInsertedUpdatedAndDeleted() throws Exception {
		String[] tt = { "ssId", "BEEHIVE", "taskTemplateId", "TTA1", "taskTemplateName", "TTA1 name", "taskFrequence", "M" };
		// The first insert succeeds; repeating it fails because TTA1 now exists, and a new id TTA2
		// with the same name also fails.
		call("insertTaskTemplate.ajax", "*.R0102.insertTaskTemplate", tt).andExpect(content().string(containsString("\"success\":true")));
		call("insertTaskTemplate.ajax", "*.R0102.insertTaskTemplate", tt).andExpect(content().string(containsString("\"success\":false")));
		call("insertTaskTemplate.ajax", "*.R0102.insertTaskTemplate", "ssId", "BEEHIVE", "taskTemplateId", "TTA2", "taskTemplateName",
				"TTA1 name", "taskFrequence", "M").andExpect(content().string(containsString("\"success\":false")));
		// Setting startMode AUTO with an ETL dependency is expected to store ETL_JOB_ID as Y and
		// stamp admin as the modifier.
		call("updateTaskTemplate.ajax", "*.R0102.updateTaskTemplate", "ssId", "BEEHIVE", "taskTemplateId", "TTA1", "startMode", "AUTO",
				"offsetDays", "1", "startTime", "08:00", "dependTypes", "ETL", "flagIds", "JOB1", "params", "")
				.andExpect(content().string(containsString("\"success\":true")));
		assertEquals(1, count("select count(*) from beehive_task_template where TASK_TEMPLATE_ID = 'TTA1' and START_MODE = 'AUTO'"
				+ " and ETL_JOB_ID = 'Y' and MODIFY_USER = 'admin'"));
		call("getTaskTemplates.ajax", "*.R0102.getTaskTemplates", "ssId", "BEEHIVE", "start", "0", "limit", "20")
				.andExpect(content().string(containsString("\"taskTemplateId\":\"TTA1\"")));
		// The delete must also remove the dependency row the update created, so the two counts
		// must sum to 0.
		json("deleteTaskTemplate.ajax", "*.R0102.deleteTaskTemplate", "{\"ssId\":\"BEEHIVE\",\"taskTemplateId\":\"TTA1\"}");
		assertEquals(0, count("select count(*) from beehive_task_template where TASK_TEMPLATE_ID = 'TTA1'")
				+ count("select count(*) from vine_depend_info where BUS_ID = 'TTA1'"));
	}

	@Test
	public void reportsAndBanksAreAssignedToATemplate() throws Exception {
		// R01 and R03 are saved with run orders and R02 is left out, so the check list marks R03
		// with 1 and R02 with 0.
		json("saveTaskTemplateReports.ajax", "*.R0102.saveTaskTemplateReports", "[{\"ssId\":\"BEEHIVE\",\"taskTemplateId\":\"TTA3\","
				+ "\"reportId\":\"R01\",\"runOrder\":1},{\"ssId\":\"BEEHIVE\",\"taskTemplateId\":\"TTA3\",\"reportId\":\"R03\",\"runOrder\":2}]");
		json("saveTaskTemplateBanks.ajax", "*.R0102.saveTaskTemplateBanks", "[{\"ssId\":\"BEEHIVE\",\"taskTemplateId\":\"TTA3\","
				+ "\"bankId\":\"1100\"}]");
		call("getCheckReport.ajax", "*.R0102.getCheckReport", "ssId", "BEEHIVE", "taskTemplateId", "TTA3")
				.andExpect(content().string(containsString("\"CHECKED\":\"1\",\"REPORT_ID\":\"R03\"")))
				.andExpect(content().string(containsString("\"CHECKED\":\"0\",\"REPORT_ID\":\"R02\"")));
		// Bank 1100, saved above, appears in the tree marked ON_TASK.
		call("getCheckInstTree.ajax", "*.R0102.getCheckInstTree", "ssId", "BEEHIVE", "taskTemplateId", "TTA3", "summaryTypeId", "")
				.andExpect(content().string(containsString("\"id\":\"1100\",\"text\":\"[1100]")))
				.andExpect(content().string(containsString("\"other\":\"ON_TASK\"")));
	}

	@Test
	public void rolesAndDepartmentWorkflowAreSaved() throws Exception {
		// Grants ROLE_AUDIT on resource TASK_TPL for TTA4, which getCheckedRole then reports as
		// checked.
		json("saveRoleResOfTaskTpl.ajax", "*.R0102.saveRoleResOfTaskTpl", "[{\"ssId\":\"BEEHIVE\",\"resId\":\"TASK_TPL\","
				+ "\"resImpId\":\"TTA4\",\"resImpName\":\"TTA4\",\"roleId\":\"ROLE_AUDIT\"}]");
		assertEquals(1, count("select count(*) from jes_role_resource where RES_IMP_ID = 'TTA4' and ROLE_ID = 'ROLE_AUDIT'"));
		call("getCheckedRole.ajax", "*.R0102.getCheckedRole", "ssId", "BEEHIVE", "taskTemplateId", "TTA4")
				.andExpect(content().string(containsString("\"CHECKED\":\"1\"")));
		// Values are matched by position: D02 takes verify flag Y and D01 takes N, and neither
		// opens a warning.
		call("saveWorkFlowDept.ajax", "*.R0102.save", "ssId", "BEEHIVE", "taskTemplateId", "TTA4", "deptIds", "D02", "deptIds", "D01",
				"shouldVerifyFlags", "Y", "shouldVerifyFlags", "N", "openWarns", "N", "openWarns", "N");
		// With backDeptFlag Y, only D02 is listed and D01 is absent.
		call("getWorkFlowDept.ajax", "*.R0102.getDept", "ssId", "BEEHIVE", "taskTemplateId", "TTA4", "backDeptFlag", "Y")
				.andExpect(content().string(containsString("\"DEPT_ID\":\"D02\"")))
				.andExpect(content().string(not(containsString("D01"))));
		// admin's department D01 is the last of the workflow: it holds the reports
		call("getHoldDeptFlag.ajax", "*.R0102", "ssId", "BEEHIVE", "taskTemplateId", "TTA4")
				.andExpect(content().string(containsString("\"success\":true")));
	}

	@Test
	public void deployAsADistributedJobMakesTheInstanceOnce() throws Exception {
		// Turns on deploying through a distributed job; initJesConfig reloads the configuration so
		// the flag takes effect.
		jdbc.update("insert into jes_sys_config (CONFIG_KEY, CONFIG_VALUE, SS_ID) values ('BEEHIVE.BEEHIVE_DEPLORY_TASK_DJOB', 'Y', 'BEEHIVE')");
		bean(SystemConfigDAO.class).initJesConfig();
		try {
			// The template is deployed twice, yet only one finished job and one instance may
			// result.
			for (int i = 0; i < 2; i++) {
				call("deploryTask.ajax", "*.R0102.deploryTask", "ssId", "BEEHIVE", "taskTemplateId", "TT01", "dataDate", DATE,
						"isInitAuto", "N", "selectiveTaskStatus", "INPUT").andExpect(content().string(containsString("\"success\":true")));
				// Polls every 100 ms for at most 10 seconds until no job for DATE is RUNNING, so
				// the second deploy starts after the first has finished.
				for (int wait = 0; wait < 100 && count("select count(*) from jes_djob_instance where DATA_DATE = ? and STATUS = 'RUNNING'", DATE) > 0; wait++) {
					Thread.sleep(100);
				}
			}
		} finally {
			// The flag is removed and reloaded even when a deploy fails, so later tests deploy
			// directly.
			jdbc.update("delete from jes_sys_config where CONFIG_KEY = 'BEEHIVE.BEEHIVE_DEPLORY_TASK_DJOB'");
			bean(SystemConfigDAO.class).initJesConfig();
		}
		assertEquals(1, count("select count(*) from jes_djob_instance where DJOB_ID = 'DEPLORY_TASK_BEEHIVE' and DATA_DATE = ? and STATUS = 'FINISH'", DATE));
		assertEquals(1, count("select count(*) from beehive_task_instance where TASK_TEMPLATE_ID = 'TT01' and DATA_DATE = ? and TASK_STATUS = 'INPUT'", DATE));
		// With isInitAuto N, the 12 status rows are expected to stay UNINIT.
		assertEquals(12, count("select count(*) from beehive_report_status where TASK_TEMPLATE_ID = 'TT01' and DATA_DATE = ? and INPUT_STATUS = 'UNINIT'", DATE));
	}

	@Test
	public void aPageCallWithoutSessionFromAnAddressOfNoNodeIsRefused() throws Exception {
		// With no session and a remote address that belongs to no node, the page answers 403 and
		// nothing is deployed.
		mvc.perform(get("/deploryTask.html").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01").param("dataDate", DATE)
				.with(request -> {
					request.setRemoteAddr("192.0.2.9");
					return request;
				})).andExpect(status().isForbidden());
		assertEquals(0, count("select count(*) from beehive_task_instance where DATA_DATE = ?", DATE));
	}

	@Test
	public void deployWaitsForThePreviousBatch() throws Exception {
		// TTA5 is batch 1 and TTA6 is batch 2; TTA5 already has an INPUT instance for DATE, so
		// TTA6's deploy must create no instance.
		template("TTA5", "1", null);
		template("TTA6", "2", null);
		jdbc.update("insert into beehive_task_instance (SS_ID, TASK_TEMPLATE_ID, DATA_DATE, TASK_STATUS) values ('BEEHIVE', 'TTA5', ?, 'INPUT')", DATE);
		call("deploryTask.html", null, "ssId", "BEEHIVE", "taskTemplateId", "TTA6", "dataDate", DATE);
		assertEquals(0, count("select count(*) from beehive_task_instance where TASK_TEMPLATE_ID = 'TTA6'"));
	}

	@Test
	public void instanceBanksStatusAndDeleteAreManaged() throws Exception {
		// Deploys through the page call, here with the admin session attached, which answers
		// success 1.
		call("deploryTask.html", null, "ssId", "BEEHIVE", "taskTemplateId", "TT01", "dataDate", DATE)
				.andExpect(content().string(containsString("\"success\":1")));
		call("getTaskInstances.ajax", "*.R0102.getTaskInstances", "start", "0", "limit", "20", "ssId", "BEEHIVE", "taskTemplateId", "TT01")
				.andExpect(content().string(containsString("\"dataDate\":\"" + DATE + "\",\"taskStatus\":\"INPUT\"")));
		// The deployed instance's bank 1100 has user1 as its input owner.
		assertEquals("user1", jdbc.queryForObject("select INPUT_OWNER from beehive_ti_banks where TASK_TEMPLATE_ID = 'TT01' and DATA_DATE = ?"
				+ " and BANK_ID = '1100'", String.class, DATE));
		String key = "\"ssId\":\"BEEHIVE\",\"taskTemplateId\":\"TT01\",\"dataDate\":\"" + DATE + "\"";
		// The instance's bank list is replaced by 1000 and 1100, after which the date has 6 status
		// rows.
		json("saveTaskInstanceBanks.ajax", "*.R0102.saveTaskInstanceBanks", "[{" + key + ",\"bankId\":\"1000\"},{" + key + ",\"bankId\":\"1100\"}]");
		assertEquals(6, count("select count(*) from beehive_report_status where TASK_TEMPLATE_ID = 'TT01' and DATA_DATE = ?", DATE));
		// Once the instance is locked, checkTaskInstanceByStatusOver answers false.
		json("changeTaskStatus.ajax", "*.R0102.changeTaskStatus", "{" + key + ",\"taskStatus\":\"LOCK\"}");
		assertEquals(1, count("select count(*) from beehive_task_instance where DATA_DATE = ? and TASK_STATUS = 'LOCK'", DATE));
		json("checkTaskInstanceByStatusOver.ajax", "*.R0102.checkTaskInstanceByStatusOver", "{" + key + "}")
				.andExpect(content().string("{\"success\":false}"));
		// Deleting the instance also removes its report status rows, so both counts sum to 0.
		json("deleteTaskInstance.ajax", "*.R0102.deleteTaskInstance", "[{" + key + "}]");
		assertEquals(0, count("select count(*) from beehive_task_instance where DATA_DATE = ?", DATE)
				+ count("select count(*) from beehive_report_status where DATA_DATE = ?", DATE));
	}

	/** Runs the program's scheduler check for the minute before now to now, as its timer would. */
	private static void runSchedulerAt(LocalDateTime now) throws Exception {
		// The runner's monitor is held for the whole swap, check and restore.
		SchedulerTaskRunner runner = bean(SchedulerTaskRunner.class);
		synchronized (runner) {
			Object lastCheck = ReflectionTestUtils.getField(runner, "lastCheck");
			Object lastJobDay = ReflectionTestUtils.getField(runner, "lastJobDay");
			// lastCheck is set to one minute before now, so the check covers the single minute
			// that ends at now.
			ReflectionTestUtils.setField(runner, "lastCheck", now.minusMinutes(1));
			try {
				ReflectionTestUtils.invokeMethod(runner, "check", now);
			} finally {
				// Both fields are restored afterwards, including lastJobDay since check may change
				// it, so the test does not shift the runner's own schedule.
				ReflectionTestUtils.setField(runner, "lastCheck", lastCheck);
				ReflectionTestUtils.setField(runner, "lastJobDay", lastJobDay);
			}
		}
	}

	@Test
	public void schedulerDeploysTheAutoTemplateAtItsTime() throws Exception {
		// TT02: monthly, AUTO at 08:00 one day after the month's end, initialised by init,calc,verify
		runSchedulerAt(LocalDateTime.of(2026, 2, 1, 8, 0));
		// A run at 2026-02-01 08:00 is one day after DATE at TT02's start time, so the instance
		// for DATE is expected to be started by system.
		assertEquals(1, count("select count(*) from beehive_task_instance where TASK_TEMPLATE_ID = 'TT02' and DATA_DATE = ?"
				+ " and TASK_STATUS = 'INPUT' and START_USER = 'system'", DATE));
		// Eight status rows are expected in INPUT with verification already run, which follows
		// from the init, calc and verify initialisation.
		assertEquals(8, count("select count(*) from beehive_report_status where TASK_TEMPLATE_ID = 'TT02' and DATA_DATE = ?"
				+ " and INPUT_STATUS = 'INPUT' and VERIFY_STATUS <> 'NOTRUN'", DATE));
	}

	@Test
	public void dailyJobFinishesInstancesPastTheTemplatesClosePeriod() throws Exception {
		// TTA8 has no batch and an auto-close period of 1; its INPUT instance for DATE is expected
		// to be finished by the daily job at the run on 2026-01-15 10:00.
		template("TTA8", null, "1");
		jdbc.update("insert into beehive_task_instance (SS_ID, TASK_TEMPLATE_ID, DATA_DATE, TASK_STATUS) values ('BEEHIVE', 'TTA8', ?, 'INPUT')", DATE);
		runSchedulerAt(LocalDateTime.of(2026, 1, 15, 10, 0));
		assertEquals(1, count("select count(*) from beehive_task_instance where TASK_TEMPLATE_ID = 'TTA8' and TASK_STATUS = 'FINISH'"));
	}
}
