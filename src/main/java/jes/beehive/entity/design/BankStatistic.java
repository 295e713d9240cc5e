/*
 * Plain holder pairing an institution's id and name with two integer tallies, reportLateCount and
 * reportRepulseCount, which callers read and replace through the setters; no method derives or
 * checks anything.
 */
package jes.beehive.entity.design;

public class BankStatistic {
	
	/**
	 * 机构代码
	 */
	private String bankId;
	
	/**
	 * 机构名称
	 */
	private String bankName;
	
	/**
	 * 晚报数
	 */
	private int reportLateCount;
	
	/**
	 * 打回数
	 */
	private int reportRepulseCount;
	
	public BankStatistic() {}
	
	/**
	 * Starts both tallies at zero so a caller can accumulate from a known base; the no-argument
	 * constructor leaves the id and name null.
	 */
	public BankStatistic(String bankId, String bankName) {
		this.bankId = bankId;
		this.bankName = bankName;
		this.reportLateCount = 0;
		this.reportRepulseCount = 0;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public int getReportLateCount() {
		return reportLateCount;
	}

	public void setReportLateCount(int reportLateCount) {
		this.reportLateCount = reportLateCount;
	}

	public int getReportRepulseCount() {
		return reportRepulseCount;
	}

	public void setReportRepulseCount(int reportRepulseCount) {
		this.reportRepulseCount = reportRepulseCount;
	}

}
