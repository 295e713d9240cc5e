/*
 * Sorts row maps by their DDATE value with DataDateComparator and checks that the order runs from
 * the earliest date to the latest.
 */
package jes.beehive.tools;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataDateComparatorTest {

	@Test
	public void earliestDateFirst() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The dates go in out of order, so the sort has to move both ends: 2023-12-31 must end up
		// first and 2024-03-31 last.
		for (String date : new String[] { "2024-03-31", "2023-12-31", "2024-01-31" }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("DDATE", date);
			rows.add(row);
		}
		Collections.sort(rows, new DataDateComparator());
		assertEquals("2023-12-31", rows.get(0).get("DDATE"));
		assertEquals("2024-03-31", rows.get(2).get("DDATE"));
	}
}
