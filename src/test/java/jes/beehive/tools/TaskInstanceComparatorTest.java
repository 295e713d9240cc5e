/*
 * Checks TaskInstanceComparator on task maps keyed by taskTemplateId and dataDate: the later data
 * date comes first, and tasks with equal dates are ordered by template id ascending.
 */
package jes.beehive.tools;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TaskInstanceComparatorTest {

	/**
	 * Builds a task map holding only the two keys the comparator reads.
	 */
	private static Map<String, String> task(String taskTemplateId, String dataDate) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("taskTemplateId", taskTemplateId);
		m.put("dataDate", dataDate);
		return m;
	}

	@Test
	public void latestDateFirstThenTemplateId() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(task("T2", "2024-01-31"));
		list.add(task("T1", "2023-12-31"));
		list.add(task("T1", "2024-01-31"));
		// Two tasks share 2024-01-31, so the template id decides between them and T1 comes before
		// T2; the 2023-12-31 task goes last.
		Collections.sort(list, new TaskInstanceComparator());
		assertEquals("T1", list.get(0).get("taskTemplateId"));
		assertEquals("T2", list.get(1).get("taskTemplateId"));
		assertEquals("2023-12-31", list.get(2).get("dataDate"));
	}
}
