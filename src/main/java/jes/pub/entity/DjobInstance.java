package jes.pub.entity;

/**
 * A queued run of a distributed job, with its run status.
 */
public class DjobInstance extends DjobInstanceKey {
	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
