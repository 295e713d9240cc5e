package jes.beehive.tools;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the task instances of the task lists as the instance queries do: the latest data date
 * first, then by task template id.
 */
public class TaskInstanceComparator implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> o1, Map<String, String> o2) {
		int i = o2.get("dataDate").compareTo(o1.get("dataDate"));
		return i != 0 ? i : o1.get("taskTemplateId").compareTo(o2.get("taskTemplateId"));
	}
}
