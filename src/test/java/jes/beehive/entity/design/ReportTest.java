/*
 * Unit tests of Report: the physical table names and base report id it derives from its report id,
 * how its length flag maps to row or fixed length, and how status8 turns exemption on.
 */
package jes.beehive.entity.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportTest {

	/**
	 * Builds a report with only the id and the length flag set; no other setter is called.
	 */
	private static Report report(String reportId, String lengthFlag) {
		Report report = new Report();
		report.setReportId(reportId);
		report.setLengthFlag(lengthFlag);
		return report;
	}

	@Test
	public void physicalTablesAreLowerCasedReportId() {
		Report report = report("G0101", "N");
		report.setBaseReport("G01");
		assertEquals("rd_g0101", report.getPhysicalTableName());
		assertEquals("rd_g0101_init", report.getPhysicalInitTableName());
		assertEquals("G01", report.getBaseReportOrReportId());
		// When no base report is set, getBaseReportOrReportId falls back to the report's own id,
		// here G02.
		assertEquals("G02", report("G02", "N").getBaseReportOrReportId());
	}

	@Test
	public void lengthFlags() {
		assertTrue(report("A", "R").isRowLength());
		assertTrue(report("A", "A").isRowLength());
		assertFalse(report("A", "C").isRowLength());
		// A null flag counts as fixed length, the same as N, while C is neither row nor fixed
		// length.
		assertTrue(report("A", null).isFixedLength());
		assertTrue(report("A", "N").isFixedLength());
		assertFalse(report("A", "C").isFixedLength());
	}

	@Test
	public void status8YIsExempt() {
		Report report = report("A", "N");
		assertFalse(report.exemptionReporting());
		report.setStatus8("Y");
		assertTrue(report.exemptionReporting());
	}
}
