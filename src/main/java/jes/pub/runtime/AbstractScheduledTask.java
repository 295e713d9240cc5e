package jes.pub.runtime;

import java.util.Map;

import jes.tools.frequence.FrequenceType;

/**
 * A task the scheduler runs at startTime on its frequency; frequenceType and offsetDay give the
 * data date of a run. For a data date the scheduler calls checkRunned, checkErrorInfo, runTask and
 * wirteLogger in turn.
 */
public abstract class AbstractScheduledTask {
	private String taskId;
	private FrequenceType frequenceType;
	private short offsetDay;
	private String startTime;

	/** Whether the task already ran for dataDate. */
	public abstract boolean checkRunned(String dataDate) throws Throwable;

	/** What keeps the task from running: "errorInfo" is "false" when it may not run, "msg" says why. */
	public abstract Map<String, String> checkErrorInfo(String dataDate) throws Throwable;

	public abstract ScheduledTaskResult runTask(String dataDate) throws Throwable;

	public abstract void wirteLogger(String dataDate, ScheduledTaskResult result) throws Throwable;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public FrequenceType getFrequenceType() {
		return frequenceType;
	}

	public void setFrequenceType(FrequenceType frequenceType) {
		this.frequenceType = frequenceType;
	}

	public short getOffsetDay() {
		return offsetDay;
	}

	public void setOffsetDay(short offsetDay) {
		this.offsetDay = offsetDay;
	}

	/** The time of day to run, "HH:mm". */
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
