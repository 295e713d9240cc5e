package jes.tools.frequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FrequenceTest {

	private static String date(String date, String type) {
		return Frequence.getInstance(date, FrequenceType.getTypeByString(type)).getDataDate();
	}

	@Test
	public void dataDateIsThePeriodEnd() {
		assertEquals("2024-02-15", date("2024-02-15", "D"));
		assertEquals("2024-02-18", date("2024-02-15", "W")); // Monday 12th to Sunday 18th
		assertEquals("2024-02-10", date("2024-02-01", "T"));
		assertEquals("2024-02-20", date("2024-02-11", "T"));
		assertEquals("2024-02-29", date("2024-02-21", "T"));
		assertEquals("2024-02-29", date("2024-02-15", "M"));
		assertEquals("2024-06-30", date("2024-04-01", "Q"));
		assertEquals("2024-12-31", date("2024-07-01", "H"));
		assertEquals("2024-12-31", date("2024-02-15", "Y"));
		assertEquals("2024-03-31", date("2024-02-15", "RHQ"));
		assertEquals("2024-01-01", date("2024-08-15", "RH*")); // the carry-over is dated on January 1
		assertNull(FrequenceType.getTypeByString("X"));
	}

	@Test
	public void prevAndNextStepWholePeriods() {
		Frequence march = Frequence.getInstance("2024-03-31", FrequenceType.month);
		assertEquals("2024-02-29", march.prev().getDataDate());
		assertEquals("2023-12-31", march.prev(3).getDataDate());
		assertEquals("2024-03-31", march.prev(0).getDataDate());
		assertEquals("2024-05-31", march.next(2).getDataDate());
		assertEquals("2023-12-31", Frequence.getInstance("2024-01-05", FrequenceType.tenDays).prev().getDataDate());
		assertEquals("2024-02-20", Frequence.getInstance("2024-01-25", FrequenceType.tenDays).next(2).getDataDate());
		assertEquals("2024-02-11", Frequence.getInstance("2024-02-15", FrequenceType.week).prev().getDataDate());
		assertEquals("2023-09-30", Frequence.getInstance("2024-02-15", FrequenceType.quarter).prev(2).getDataDate());
		assertEquals("2024-03-03", Frequence.getInstance("2024-02-28", FrequenceType.day).next(4).getDataDate());
		assertEquals("2023-01-01", Frequence.getInstance("2024-05-01", FrequenceType.cfFrence).prev().getDataDate());
	}

	@Test
	public void yearReferences() {
		Frequence m = Frequence.getInstance("2024-02-10", FrequenceType.month);
		assertEquals("2023-02-28", m.getLastYearSameDataDate(1));
		assertEquals("2024-01-01", m.getYear0101(0));
		assertEquals("2023-12-31", m.getLastYear1231(1));
		assertEquals("2023-12-31", m.getYearStart(0));
		assertEquals("2024-01-01", m.first());
		assertEquals("2024-02-01", m.getFirstDate("2024-02-10"));
		assertFalse(m.isPbocType());
		Frequence rhm = Frequence.getInstance("2024-02-10", FrequenceType.pbocMonth);
		assertTrue(rhm.isPbocType());
		assertEquals("2024-01-01", rhm.getYearStart(0));
		assertEquals("RHM", rhm.getTypeString());
	}

	@Test
	public void allDataDatesInRange() {
		assertEquals(Arrays.asList("2024-01-31", "2024-02-29"), Frequence.getAllDataDate("2024-01-15", "2024-03-10", "M"));
		assertEquals(Arrays.asList("2023-12-31", "2024-03-31"), Frequence.getAllDataDate("2023-12-31", "2024-03-31", "Q"));
	}
}
