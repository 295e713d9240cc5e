/*
 * Saves BEEHIVE.TASK_QUERY_INTERVAL_DAYS through saveConfig.ajax and checks that JesConfig answers
 * with the new value at once, both as a string and as a long with a default.
 */
package jes.ioc.web.c.beehive;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;
import jes.pub.runtime.JesConfig;

import org.hamcrest.CoreMatchers;
import org.junit.Test;

public class ConfigControllerTest extends WebAppTest {

	/**
	 * The setting is posted under its own name as the parameter, and the response must report
	 * success.
	 */
	private void save(String value) throws Exception {
		mvc.perform(post("/saveConfig.ajax").param("f", "*.R0114").param("ssId", "BEEHIVE")
				.param("BEEHIVE.TASK_QUERY_INTERVAL_DAYS", value).session(signIn("admin")))
				.andExpect(content().string(CoreMatchers.containsString("\"success\":true")));
	}

	@Test
	public void aSavedValueIsWhatJesConfigAnswers() throws Exception {
		try {
			save("91");
			assertEquals("91", JesConfig.getConfigValue("BEEHIVE.TASK_QUERY_INTERVAL_DAYS"));
			// The stored "91" parses to 91, so the default of 30 is not used.
			assertEquals(91L, JesConfig.getConfigValue("BEEHIVE.TASK_QUERY_INTERVAL_DAYS", 30L));
			save(" "); // a blank value counts as none saved: the caller's default
			assertEquals(30L, JesConfig.getConfigValue("BEEHIVE.TASK_QUERY_INTERVAL_DAYS", 30L));
		} finally {
			// Puts back 90, so later tests see the usual setting, and the check after the block
			// proves the restore took effect.
			save("90");
		}
		assertEquals("90", JesConfig.getConfigValue("BEEHIVE.TASK_QUERY_INTERVAL_DAYS"));
	}
}
