package jes.pub.entity;

import java.util.Arrays;

/**
 * A user of table jes_user. realAdmin sees every menu; busAdminSs lists (comma-joined) the
 * subsystems the user administers.
 */
public class User {
	private String userId;
	private String userName;
	private String instId;
	private String departId;
	private boolean realAdmin;
	private String busAdminSs;

	public User() {
	}

	public User(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	/** Whether the user is a business admin of subsystem ssId. */
	public boolean isBusAdminSs(String ssId) {
		return busAdminSs != null && Arrays.asList(busAdminSs.split(",")).contains(ssId);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId;
	}

	public boolean isRealAdmin() {
		return realAdmin;
	}

	public void setRealAdmin(boolean realAdmin) {
		this.realAdmin = realAdmin;
	}

	public String getBusAdminSs() {
		return busAdminSs;
	}

	public void setBusAdminSs(String busAdminSs) {
		this.busAdminSs = busAdminSs;
	}
}
