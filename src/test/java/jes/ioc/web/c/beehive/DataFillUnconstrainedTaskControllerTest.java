/*
 * Drives the unconstrained fill-task endpoints through MockMvc against the TT01 task that
 * FillTaskWebAppTest deploys for DATE. It uses the admin session signed in before each test. The
 * single test finds R03 in the task list and shows that a submit is refused until a batch verify
 * has run. It then submits and reads the stored workflow operation back from the database.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class DataFillUnconstrainedTaskControllerTest extends FillTaskWebAppTest {

	/**
	 * Every call names bank 1200, template TT01 and the shared DATE, and only the URL and report
	 * vary; callers add further params to the returned builder.
	 */
	private MockHttpServletRequestBuilder task(String url, String reportId) {
		return get(url).param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", reportId).param("bankId", "1200")
				.param("dataDate", DATE).param("templateId", "TT01").session(admin);
	}

	@Test
	public void onlyVerifiedReportsAreCompleted() throws Exception {
		mvc.perform(get("/dataFillUnconstrainedTaskList.ajax").param("f", "*.R0103").param("ssId", "BEEHIVE").param("start", "0")
				.param("limit", "50").session(admin))
				.andExpect(content().string(containsString("\"REPORT_ID\":\"R03\"")));
		// Submitting before any verification is answered with the "not verified, cannot complete"
		// message rather than an error status.
		mvc.perform(task("/normalSubmitUnconstrainedTask.ajax", "R03")).andExpect(content().string("未进行校验,不可以完成"));
		// The batch verify takes its own plural lists of dates, banks, reports and templates, each
		// holding just the one value used here.
		mvc.perform(task("/batchNormalVerifyUnconstrainedTask.ajax", "R03").param("dataDates", DATE).param("banks", "1200")
				.param("reports", "R03").param("templateIds", "TT01"))
				.andExpect(content().string("校验完成"));
		mvc.perform(task("/normalSubmitUnconstrainedTask.ajax", "R03")).andExpect(content().string("处理成功。"));
		// The submit is confirmed in beehive_report_status as well as in the response text.
		assertEquals("submit", value("select LAST_WF_OPER from beehive_report_status where REPORT_ID='R03' and BANK_ID='1200' and DATA_DATE=?", DATE));
	}
}
