/*
 * Checks that CellKey works as a HashMap key: keys built afresh from equal ids, or from equal
 * numbers, find the stored entry, and an id key is not equal to a number key.
 */
package jes.beehive.model.report.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CellKeyTest {

	@Test
	public void freshKeysFindEntriesAndKindsDoNotMix() {
		Map<CellKey, String> cells = new HashMap<CellKey, String>();
		cells.put(new CellKey("R1", "C1"), "byId");
		cells.put(new CellKey(1, 1), "byNum");
		assertEquals("byId", cells.get(new CellKey("R1", "C1")));
		assertEquals("byNum", cells.get(new CellKey(1, 1)));
		assertNotEquals(new CellKey("R1", "C1"), new CellKey(0, 0));
	}
}
