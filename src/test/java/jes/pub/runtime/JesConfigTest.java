package jes.pub.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JesConfigTest {

	@Test
	public void answersSavedValueElseDefault() {
		Map<String, String> saved = new HashMap<String, String>();
		saved.put("S.DEPT_WORKFLOW_FLAG", "Y");
		saved.put("S.TZYY_ALIAS", " ");
		saved.put("JES_ASYN_THRESHOLD", "5");
		JesConfig.setValues(saved);

		assertEquals("Y", JesConfig.getConfigValue("S.DEPT_WORKFLOW_FLAG", "N"));
		assertEquals("N", JesConfig.getConfigValue("S.DISABLE_WORKFLOW", "N"));
		assertEquals("x", JesConfig.getConfigValue("S.TZYY_ALIAS", "x"));
		assertNull(JesConfig.getConfigValue("S.REPORT_DEFAULT_FREQS"));
		assertEquals(5L, JesConfig.getConfigValue("JES_ASYN_THRESHOLD", 300L));
		assertEquals(90L, JesConfig.getConfigValue("S.TASK_QUERY_INTERVAL_DAYS", 90L));
	}
}
