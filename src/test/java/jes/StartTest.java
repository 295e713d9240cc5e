/*
 * Smoke tests on the shared web-app fixture. One checks that the root context reaches the
 * database. The other requests a page as a signed-in user and looks for the merged script in the
 * answer.
 */
package jes;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class StartTest extends WebAppTest {

	@Test
	public void contextStartsAgainstTheDatabase() throws Exception {
		assertEquals(Integer.valueOf(1), bean(JdbcTemplate.class).queryForObject("select 1", Integer.class));
	}

	@Test
	public void aPageAnswersWithItsMergedScript() throws Exception {
		// The session from signIn lets this request pass the login filter that setUpMvc installs,
		// running as admin.
		mvc.perform(get("/config.do").param("f", "*.R0114").param("ssId", "BEEHIVE").session(signIn("admin")))
				.andExpect(status().isOk())
				.andExpect(content().string(CoreMatchers.containsString("<script>")))
				.andExpect(content().string(CoreMatchers.containsString("configItems")));
	}
}
