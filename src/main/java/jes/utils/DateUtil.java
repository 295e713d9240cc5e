package jes.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Dates as text. Dates are yyyy-MM-dd; an offset counts back in time (getOffsetDay(1) is yesterday, a negative
 * offset goes forward).
 */
public final class DateUtil {

	private DateUtil() {
	}

	/** Today, yyyy-MM-dd. */
	public static String getToday() {
		return LocalDate.now().toString();
	}

	/** Now, yyyy-MM-dd HH:mm:ss. */
	public static String getNowTime() {
		return getNow("yyyy-MM-dd HH:mm:ss");
	}

	/** Now, yyyy-MM-dd HH:mm:ss.SSS. */
	public static String getNowTimeMillisecond() {
		return getNow("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/** Now, yyyyMMddHHmmssSSS. */
	public static String getFullTimeStamp() {
		return getNow("yyyyMMddHHmmssSSS");
	}

	/** Now, yyyyMMddHHmmss (for file and thread names). */
	public static String getToday3() {
		return getNow("yyyyMMddHHmmss");
	}

	/** Today, yyyyMMdd. */
	public static String getTodayYYYYMMDD() {
		return getNow("yyyyMMdd");
	}

	/** Now, HHmm. */
	public static String getNowHHmm() {
		return getNow("HHmm");
	}

	/** Now in the SimpleDateFormat pattern. */
	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** This year, yyyy. */
	public static String getYear() {
		return String.valueOf(LocalDate.now().getYear());
	}

	/** The last day of the previous month. */
	public static String getLastMonthDay() {
		return LocalDate.now().withDayOfMonth(1).minusDays(1).toString();
	}

	/** Today minus n days. */
	public static String getOffsetDay(int n) {
		return LocalDate.now().minusDays(n).toString();
	}

	/** date minus n days. */
	public static String getOffsetDay(int n, String date) {
		return LocalDate.parse(date).minusDays(n).toString();
	}

	/** The time n days before now, yyyy-MM-dd HH:mm:ss (a cut-off for time columns). */
	public static String getOffsetDay30(int n) {
		return LocalDateTime.now().minusDays(n).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** The days from from to to (negative when to is earlier). */
	public static int getOffsetDays(String from, String to) {
		return (int) ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.parse(to));
	}

	/** date minus n years, yyyy-MM-dd (Feb 29 becomes Feb 28). */
	public static String getOffsetYear10(String date, int n) {
		return LocalDate.parse(date).minusYears(n).toString();
	}

	/** The date text s of pattern from in pattern to; null when s is not a valid date of pattern from. */
	public static String convertDate(String s, String from, String to) {
		SimpleDateFormat parser = new SimpleDateFormat(from);
		parser.setLenient(false);
		try {
			return new SimpleDateFormat(to).format(parser.parse(s));
		} catch (ParseException e) {
			return null;
		}
	}

	/** Same as convertDate. */
	public static String formatP1ToP2DateString(String s, String p1, String p2) {
		return convertDate(s, p1, p2);
	}
}
