/*
 * Checks the cache refresh: the peer endpoint answers without a session, and a refresh started by
 * admin lists the registered servers it failed on.
 */
package jes.ioc.web.c.beehive;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import jes.WebAppTest;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class RefreshCacheControllerTest extends WebAppTest {

	@Test
	public void peersAreCalledWithoutASessionAndTheOnesThatFailAreListed() throws Exception {
		// a peer calls in without a session
		mvc.perform(get("/beehiveRefreshCache.html")).andExpect(content().string("刷新成功"));

		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// Registers an extra RUNNING server that the refresh is expected to fail on; the finally
		// removes it so later tests see the cluster table as before.
		jdbc.update("insert into jes_cluster_reg (SERVER_NAME, INNER_IP, PORT, STATUS, WEB_APP_NAME)"
				+ " values ('a1112-down', '127.0.0.1', '1', 'RUNNING', '')");
		try {
			mvc.perform(get("/refreshCashe.ajax").param("f", "*.R0113").param("types", "report").session(signIn("admin")))
					.andExpect(content().string(CoreMatchers.containsString("a1112-down[127.0.0.1]")));
		} finally {
			jdbc.update("delete from jes_cluster_reg where SERVER_NAME = 'a1112-down'");
		}
	}
}
