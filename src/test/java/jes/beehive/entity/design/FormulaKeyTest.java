/*
 * Checks that a Formula and a separately built FormulaKey with the same row, column, calc type and
 * group act as the same hash-map key.
 */
package jes.beehive.entity.design;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FormulaKeyTest {

	@Test
	public void formulaAndFreshKeyFindTheSameEntry() {
		Formula formula = new Formula("CAL1", "R1", "C1");
		formula.setCalcType("calc");
		formula.setGroupId("1");
		FormulaKey key = new FormulaKey();
		key.setRowId("R1");
		key.setColId("C1");
		key.setCalcType("calc");
		key.setGroupId("1");
		Map<FormulaKey, Formula> formulas = new HashMap<FormulaKey, Formula>();
		formulas.put(key, formula);
		// The key never gets CAL1, so this holds only if that first constructor argument is left
		// out of equals and hashCode.
		assertTrue(formulas.containsKey(formula));

		FormulaKey lookup = new FormulaKey();
		lookup.setRowId("R1");
		lookup.setColId("C1");
		lookup.setCalcType("calc");
		lookup.setGroupId("1");
		assertSame(formula, formulas.get(lookup));
	}
}
