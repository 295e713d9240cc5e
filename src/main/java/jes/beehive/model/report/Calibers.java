/*
 * Holds a report id with its list of calibers and finds a caliber by date, by overlapping date
 * range or by id, always returning the first match in list order or null.
 */
package jes.beehive.model.report;

import java.io.Serializable;
import java.util.List;

import jes.beehive.entity.design.Caliber;

import org.springframework.util.Assert;

public class Calibers implements Serializable {

	private static final long serialVersionUID = -9180342500251581224L;

	private String reportId;

	private List<Caliber> calibreList = null;

	public Calibers(String reportId, List<Caliber> calibreList) {
		// The list must be non-null and is stored as given, so addCalibre writes to the caller's
		// list.
		Assert.notNull(calibreList);
		this.reportId = reportId;
		this.calibreList = calibreList;
	}

	public String getReportId() {
		return reportId;
	}

	public void addCalibre(Caliber c) {
		Assert.notNull(calibreList);
		calibreList.add(c);
	}

	public Caliber getCalibreByDate(String date) {
		for (Caliber caliber : calibreList) {
			// Dates compare as strings with both bounds inclusive, so they need a format whose
			// text order matches date order.
			if (date.compareTo(caliber.getStartDate()) >= 0 && date.compareTo(caliber.getEndDate()) <= 0) return caliber;
		}
		return null;
	}

	public Caliber getCalibreByDateRange(String startDate, String endDate) {
		for (Caliber caliber : calibreList) {
			String sDate = caliber.getStartDate();
			String eDate = caliber.getEndDate();
			// Together the four checks catch any overlap of the two inclusive ranges, including
			// one range lying wholly inside the other.
			if (startDate.compareTo(sDate) >= 0 && startDate.compareTo(eDate) <= 0) return caliber;
			if (endDate.compareTo(sDate) >= 0 && endDate.compareTo(eDate) <= 0) return caliber;
			if (sDate.compareTo(startDate) >= 0 && sDate.compareTo(endDate) <= 0) return caliber;
			if (eDate.compareTo(startDate) >= 0 && eDate.compareTo(endDate) <= 0) return caliber;
		}
		return null;
	}

	public Caliber getCalibreById(String id) {
		for (Caliber caliber : calibreList) {
			if (null == id) continue;
			if (id.equals(caliber.getCaliberId())) return caliber;
		}
		return null;
	}
}
