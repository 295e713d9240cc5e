package jes.tools.frequence;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * One reporting period of a frequency. Its data date is the date its data is kept under: the
 * period's last day (a month's end, a quarter's end, ...), for the carry-over type its first day.
 * Dates are yyyy-MM-dd.
 */
public class Frequence {

	private final FrequenceType type;
	/** The period's first day. */
	private final LocalDate start;

	private Frequence(FrequenceType type, LocalDate start) {
		this.type = type;
		this.start = start;
	}

	/**
	 * The period of type that holds date.
	 */
	public static Frequence getInstance(String date, FrequenceType type) {
		return new Frequence(type, type.periodStart(LocalDate.parse(date)));
	}

	/**
	 * The data dates in [startDate, endDate] of the frequency with value string freq, oldest first.
	 */
	public static List<String> getAllDataDate(String startDate, String endDate, String freq) {
		List<String> dates = new ArrayList<String>();
		Frequence f = getInstance(startDate, FrequenceType.getTypeByString(freq));
		for (String d = f.getDataDate(); d.compareTo(endDate) <= 0; f = f.next(1), d = f.getDataDate()) {
			if (d.compareTo(startDate) >= 0) {
				dates.add(d);
			}
		}
		return dates;
	}

	public String getDataDate() {
		return dataDate().toString();
	}

	public FrequenceType getType() {
		return type;
	}

	/**
	 * The type's value string, e.g. "M".
	 */
	public String getTypeString() {
		return type.getValueString();
	}

	public Frequence prev() {
		return next(-1);
	}

	/**
	 * The period n periods back; prev(0) is this period.
	 */
	public Frequence prev(int n) {
		return next(-n);
	}

	/**
	 * The period n periods on; next(0) is this period.
	 */
	public Frequence next(int n) {
		return new Frequence(type, type.shift(start, n));
	}

	/**
	 * The first day of the period of this type that holds date.
	 */
	public String getFirstDate(String date) {
		return type.periodStart(LocalDate.parse(date)).toString();
	}

	/**
	 * The first day of the data date's year: the date of the year-start data.
	 */
	public String first() {
		return getYear0101(0);
	}

	/**
	 * The date of the year-start values n years back: the PBOC types keep them on January 1 (after
	 * the carry-over), the others take the previous year-end (December 31).
	 */
	public String getYearStart(int n) {
		return isPbocType() ? getYear0101(n) : getLastYear1231(n + 1);
	}

	/**
	 * January 1 of the data date's year minus n.
	 */
	public String getYear0101(int n) {
		return LocalDate.of(dataDate().getYear() - n, 1, 1).toString();
	}

	/**
	 * December 31 of the data date's year minus n.
	 */
	public String getLastYear1231(int n) {
		return LocalDate.of(dataDate().getYear() - n, 12, 31).toString();
	}

	/**
	 * The data date of the same period n years back (a month end stays a month end: 2024-02-29
	 * gives 2023-02-28).
	 */
	public String getLastYearSameDataDate(int n) {
		return new Frequence(type, type.periodStart(dataDate().minusYears(n))).getDataDate();
	}

	/**
	 * Whether this is a PBOC ("RH") frequency.
	 */
	public boolean isPbocType() {
		return type.isPboc();
	}

	private LocalDate dataDate() {
		return type.datedOnFirstDay() ? start : type.shift(start, 1).minusDays(1);
	}
}
