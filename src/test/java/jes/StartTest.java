package jes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class StartTest extends WebAppTest {

	@Test
	public void contextStartsAgainstTheDatabase() {
		JdbcTemplate jdbc = wac.getParent().getBean(JdbcTemplate.class);
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select 1", Integer.class));
	}
}
