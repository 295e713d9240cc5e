/*
 * Holds one log line as five String fields with plain accessors.
 */
package jes.pub.entity;

/**
 * One line of the online log of a thread, polled by the browser after logTime.
 */
public class OnlineLog {
	private String threadId;
	private String userId;
	/**
	 * Stored as text; any ordering by time relies on its format, which this class does not parse
	 * or check.
	 */
	private String logTime;
	/**
	 * The level is free text here, with no fixed set of values enforced.
	 */
	private String logLevel;
	private String logInfo;

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogInfo() {
		return logInfo;
	}

	public void setLogInfo(String logInfo) {
		this.logInfo = logInfo;
	}
}
