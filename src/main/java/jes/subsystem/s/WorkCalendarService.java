package jes.subsystem.s;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Work calendars (jes_work_calendar) and their working days (jes_work_calendar_day: one row per working day, holidays
 * left out). A task template names its calendar as "ssId_calendarId".
 */
@Service
public class WorkCalendarService {

	/** WORK_DAY_ID ("ssId_calendarId") and CALENDAR_NAME of the subsystem's calendars. */
	public List<Map<String, Object>> getWorkCalendars(String ssId) {
		return JdbcSupportDAO.getJdbcTemplate().queryForList("select concat(SS_ID, '_', CALENDAR_ID) as WORK_DAY_ID,"
				+ " CALENDAR_NAME from jes_work_calendar where SS_ID = ? order by CALENDAR_ID", ssId);
	}

	/**
	 * The offsetWorkDays-th working day after dataDate (offsetWorkDays &lt;= 0: the first working day on or after it),
	 * or null when the calendar does not reach that far.
	 *
	 * @param calendarId the calendar's id, also accepted as "ssId_calendarId"
	 */
	public String getWorkDay4RemoveHoliday(String ssId, String calendarId, String dataDate, int offsetWorkDays) {
		String sql = "select WORK_DATE from jes_work_calendar_day where SS_ID = ? and CALENDAR_ID = ? and WORK_DATE "
				+ (offsetWorkDays > 0 ? ">" : ">=") + " ? order by WORK_DATE limit ?, 1";
		return JdbcSupportDAO.queryForString(sql,
				new Object[] { ssId, calendarOf(ssId, calendarId), dataDate, Math.max(offsetWorkDays - 1, 0) });
	}

	/** The calendar id without the "ssId_" prefix of a template's calendar name. */
	static String calendarOf(String ssId, String calendarId) {
		return calendarId.startsWith(ssId + "_") ? calendarId.substring(ssId.length() + 1) : calendarId;
	}
}
