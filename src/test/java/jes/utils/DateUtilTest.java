package jes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void positiveOffsetGoesBackNegativeForward() {
		assertEquals("2024-02-29", DateUtil.getOffsetDay(1, "2024-03-01"));
		assertEquals("2025-01-02", DateUtil.getOffsetDay(-3, "2024-12-30"));
	}

	@Test
	public void offsetDaysCountFromFirstToSecond() {
		assertEquals(59, DateUtil.getOffsetDays("2024-01-01", "2024-02-29"));
		assertEquals(-1, DateUtil.getOffsetDays("2024-03-01", "2024-02-29"));
	}

	@Test
	public void offsetYearKeepsValidDate() {
		assertEquals("2023-02-28", DateUtil.getOffsetYear10("2024-02-29", 1));
	}

	@Test
	public void convertDateRejectsInvalidDate() {
		assertEquals("2024年06月", DateUtil.formatP1ToP2DateString("2024-06-30", "yyyy-MM-dd", "yyyy年MM月"));
		assertNull(DateUtil.convertDate("2024-02-30", "yyyy-MM-dd", "yyyy-MM-dd"));
	}
}
