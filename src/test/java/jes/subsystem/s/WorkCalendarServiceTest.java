package jes.subsystem.s;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorkCalendarServiceTest {

	@Test
	public void calendarIdIsTakenWithOrWithoutItsSubsystemPrefix() {
		assertEquals("C1", WorkCalendarService.calendarOf("BEEHIVE", "BEEHIVE_C1"));
		assertEquals("C1", WorkCalendarService.calendarOf("BEEHIVE", "C1"));
		assertEquals("OTHER_C1", WorkCalendarService.calendarOf("BEEHIVE", "OTHER_C1"));
	}
}
