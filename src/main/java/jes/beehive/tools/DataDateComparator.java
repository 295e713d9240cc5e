package jes.beehive.tools;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders rows of report data by their data date (DDATE), earliest first, as a time series is
 * drawn. Dates are yyyy-MM-dd text, so text order is date order.
 */
public class DataDateComparator implements Comparator<Map<String, Object>> {

	@Override
	public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		return ((String) o1.get("DDATE")).compareTo((String) o2.get("DDATE"));
	}
}
