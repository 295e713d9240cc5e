/*
 * Carries one summary type as a mutable bean: its ssId, id, display name and time of last change,
 * read and written only through getters and setters.
 */
package jes.pub.entity;

/**
 * A summary type: a tree of institutions other than the administrative one.
 */
public class SummaryType {
	private String ssId;
	private String summaryTypeId;
	private String summaryTypeName;
	/**
	 * Kept as text: the bean applies no date format and does no parsing, so writers and readers
	 * must agree on one.
	 */
	private String lastModifyDate;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getSummaryTypeId() {
		return summaryTypeId;
	}

	public void setSummaryTypeId(String summaryTypeId) {
		this.summaryTypeId = summaryTypeId;
	}

	public String getSummaryTypeName() {
		return summaryTypeName;
	}

	public void setSummaryTypeName(String summaryTypeName) {
		this.summaryTypeName = summaryTypeName;
	}

	public String getLastModifyDate() {
		return lastModifyDate;
	}

	public void setLastModifyDate(String lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}
}
