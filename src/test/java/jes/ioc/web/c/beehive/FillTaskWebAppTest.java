/*
 * Base for the filling tests. Before each test it signs in as admin and, if no TT01 instance
 * exists for DATE, deploys one through /deploryTask.html, so later tests reuse the first
 * deployment. The helpers run single-value queries through the JdbcTemplate bean.
 */
package jes.ioc.web.c.beehive;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import jes.WebAppTest;

import org.junit.Before;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/** The filling tests' task: TT01 deployed for 2026-02-28 through the task manager, once for all of them. */
public abstract class FillTaskWebAppTest extends WebAppTest {

	protected static final String DATE = "2026-02-28";

	protected MockHttpSession admin;

	@Before
	public void deployTask() throws Exception {
		admin = signIn("admin");
		// Locking on the class makes the check and the deploy one step, so concurrently running
		// tests cannot both deploy.
		synchronized (FillTaskWebAppTest.class) {
			if (count("select count(*) from beehive_task_instance where TASK_TEMPLATE_ID='TT01' and DATA_DATE=?", DATE) == 0) {
				mvc.perform(get("/deploryTask.html").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01").param("dataDate", DATE));
			}
		}
	}

	/**
	 * Expects exactly one row with one column; JdbcTemplate.queryForObject throws when the query
	 * returns no row.
	 */
	protected static int count(String sql, Object... args) throws Exception {
		return bean(JdbcTemplate.class).queryForObject(sql, Integer.class, args);
	}

	protected static String value(String sql, Object... args) throws Exception {
		return bean(JdbcTemplate.class).queryForObject(sql, String.class, args);
	}
}
