package jes.tools.frequence;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/**
 * The reporting frequencies. Each value string is the code stored in the report and task
 * columns. The "RH" types are the PBOC ones: RHM and RHQ run by month and by quarter like M and Q;
 * "RH*", the carry-over frequency, stands for them all and has one period a year, dated on its
 * first day (yyyy-01-01, the year-start data after the carry-over).
 */
public enum FrequenceType {
	day("D", "日", 0),
	week("W", "周", 0),
	tenDays("T", "旬", 0),
	month("M", "月", 1),
	quarter("Q", "季", 3),
	halfYear("H", "半年", 6),
	year("Y", "年", 12),
	pbocMonth("RHM", "人行月", 1),
	pbocQuarter("RHQ", "人行季", 3),
	cfFrence("RH*", "结转频度", 12);

	private final String valueString;
	private final String cnName;
	/** The length of a period in months; 0 for the types shorter than a month. */
	private final int months;

	FrequenceType(String valueString, String cnName, int months) {
		this.valueString = valueString;
		this.cnName = cnName;
		this.months = months;
	}

	public String getValueString() {
		return valueString;
	}

	public String getCnName() {
		return cnName;
	}

	/**
	 * The type with this value string, or null when there is none.
	 */
	public static FrequenceType getTypeByString(String valueString) {
		for (FrequenceType type : values()) {
			if (type.valueString.equals(valueString)) {
				return type;
			}
		}
		return null;
	}

	public static FrequenceType[] getAll() {
		return values();
	}

	/**
	 * The first day of the period that holds date.
	 */
	LocalDate periodStart(LocalDate date) {
		switch (this) {
		case day:
			return date;
		case week:
			return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		case tenDays:
			return date.withDayOfMonth(Math.min((date.getDayOfMonth() - 1) / 10, 2) * 10 + 1);
		default:
			return date.withDayOfMonth(1).withMonth((date.getMonthValue() - 1) / months * months + 1);
		}
	}

	/**
	 * The first day of the period n periods after (n < 0: before) the one starting at start.
	 */
	LocalDate shift(LocalDate start, long n) {
		switch (this) {
		case day:
			return start.plusDays(n);
		case week:
			return start.plusWeeks(n);
		case tenDays:
			// The month's thirds: days 1-10, 11-20 and 21 to the end.
			long third = (start.getDayOfMonth() - 1) / 10 + n;
			return start.withDayOfMonth(1).plusMonths(Math.floorDiv(third, 3)).withDayOfMonth((int) Math.floorMod(third, 3) * 10 + 1);
		default:
			return start.plusMonths(n * months);
		}
	}

	/**
	 * Whether periods are dated on their first day instead of their last.
	 */
	boolean datedOnFirstDay() {
		return this == cfFrence;
	}

	boolean isPboc() {
		return valueString.startsWith("RH");
	}
}
