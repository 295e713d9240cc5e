package jes.subsystem.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDateTime;
import java.util.Map;

import jes.pub.runtime.AbstractScheduledTask;
import jes.pub.runtime.ScheduledTaskResult;
import jes.tools.frequence.FrequenceType;

import org.junit.Test;

public class SchedulerTaskRunnerTest {

	private static AbstractScheduledTask task(FrequenceType type, int offsetDay, String startTime) {
		AbstractScheduledTask task = new AbstractScheduledTask() {
			public boolean checkRunned(String dataDate) {
				return false;
			}
			public Map<String, String> checkErrorInfo(String dataDate) {
				return null;
			}
			public ScheduledTaskResult runTask(String dataDate) {
				return null;
			}
			public void wirteLogger(String dataDate, ScheduledTaskResult result) {
			}
		};
		task.setFrequenceType(type);
		task.setOffsetDay((short) offsetDay);
		task.setStartTime(startTime);
		return task;
	}

	@Test
	public void dailyTaskIsDueWhenItsStartTimePasses() {
		AbstractScheduledTask daily = task(FrequenceType.day, 1, "08:00");
		assertEquals("2024-03-04", SchedulerTaskRunner.dueDataDate(daily,
				LocalDateTime.of(2024, 3, 5, 7, 59), LocalDateTime.of(2024, 3, 5, 8, 0)));
		assertNull(SchedulerTaskRunner.dueDataDate(daily,
				LocalDateTime.of(2024, 3, 5, 8, 0), LocalDateTime.of(2024, 3, 5, 8, 1)));
	}

	@Test
	public void monthlyTaskIsDueOffsetDaysAfterTheMonthEnds() {
		AbstractScheduledTask monthly = task(FrequenceType.month, 3, "06:30");
		assertEquals("2024-03-31", SchedulerTaskRunner.dueDataDate(monthly,
				LocalDateTime.of(2024, 4, 3, 6, 29), LocalDateTime.of(2024, 4, 3, 6, 31)));
		assertNull(SchedulerTaskRunner.dueDataDate(monthly,
				LocalDateTime.of(2024, 4, 4, 6, 29), LocalDateTime.of(2024, 4, 4, 6, 31)));
	}
}
