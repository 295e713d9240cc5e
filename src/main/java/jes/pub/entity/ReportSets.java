/*
 * Holds one row of a report set as a mutable bean, a report set id with two id and name pairs,
 * read and written only through its getters and setters.
 */
package jes.pub.entity;

/**
 * A member of a report set (table jes_report_sets): an institution (resId1) with a report (resId2).
 */
public class ReportSets {
	private String reportSetId;
	private String resId1;
	/**
	 * Nothing here ties resName1 to resId1 or resName2 to resId2, so a caller that changes an id
	 * must also set the matching name.
	 */
	private String resName1;
	private String resId2;
	private String resName2;

	public String getReportSetId() {
		return reportSetId;
	}

	public void setReportSetId(String reportSetId) {
		this.reportSetId = reportSetId;
	}

	public String getResId1() {
		return resId1;
	}

	public void setResId1(String resId1) {
		this.resId1 = resId1;
	}

	public String getResName1() {
		return resName1;
	}

	public void setResName1(String resName1) {
		this.resName1 = resName1;
	}

	public String getResId2() {
		return resId2;
	}

	public void setResId2(String resId2) {
		this.resId2 = resId2;
	}

	public String getResName2() {
		return resName2;
	}

	public void setResName2(String resName2) {
		this.resName2 = resName2;
	}
}
