package jes.pub.runtime;

/**
 * The outcome of one run of a scheduled task.
 */
public class ScheduledTaskResult {
	private boolean success;

	public boolean isSuccess() {
		return success;
	}

	public ScheduledTaskResult setSuccess(boolean success) {
		this.success = success;
		return this;
	}
}
