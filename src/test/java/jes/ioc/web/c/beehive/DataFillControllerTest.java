package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class DataFillControllerTest extends WebAppTest {

	/** A7.1: the read-only query list and the report look page; a report without a deployed task gets the prompt. */
	@Test
	public void reportQueryListAndLook() throws Exception {
		MockHttpSession admin = signIn("admin");
		mvc.perform(get("/reportQueryList.do").param("f", "*.R0103").param("ssId", "BEEHIVE").session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/reportQuery/reportQueryList'")));
		mvc.perform(get("/getReportLook.do").param("f", "*.R0103").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01")
				.param("reportId", "R01").param("bankId", "1000").param("dataDate", "2026-05-31").param("editable", "N").session(admin))
				.andExpect(content().string(containsString("jes.page('beehive/reportQuery/reportLook'")))
				.andExpect(content().string(containsString("reportId: 'R01', bankId: '1000', dataDate: '2026-05-31'")));
		mvc.perform(get("/getReportLook.do").param("f", "*.R0103").param("ssId", "BEEHIVE").param("reportId", "R01")
				.param("bankId", "1000").param("dataDate", "2026-05-31").param("editable", "N").session(admin))
				.andExpect(content().string(containsString("未下发任务")));
	}
}
