package jes.ioc.web.c.beehive;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import jes.WebAppTest;
import jes.pub.runtime.dao.SystemConfigDAO;

import org.junit.Before;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tests that read the instance of TT01 for 2026-04-30: it is deployed once through the
 * task manager's deploy service for outside schedulers, before the first of them. The saved configuration is
 * loaded again before each, as tests of JesConfig replace it.
 */
public abstract class DeployedTt01 extends WebAppTest {
	protected static final String DATE = "2026-04-30";

	@Before
	public void deployTt01() throws Exception {
		bean(SystemConfigDAO.class).initJesConfig();
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		String sql = "select count(*) from beehive_task_instance where SS_ID='BEEHIVE' and TASK_TEMPLATE_ID='TT01' and DATA_DATE=?";
		if (jdbc.queryForObject(sql, Integer.class, DATE) == 0) {
			mvc.perform(get("/deploryTask.html").param("ssId", "BEEHIVE").param("taskTemplateId", "TT01").param("dataDate", DATE));
		}
	}

	protected static JdbcTemplate jdbc() throws Exception {
		return bean(JdbcTemplate.class);
	}
}
