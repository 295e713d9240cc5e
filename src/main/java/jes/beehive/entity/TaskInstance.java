/*
 * Extends TaskInstanceKey with the instance's status, start data, deadlines and cancel time as a
 * mutable bean; every field here is set through its own setter with no checks, so any field stays
 * null until set.
 */
package jes.beehive.entity;

/**
 * A task instance row of beehive_task_instance: one run of a task template for a data date.
 * taskTemplateName is not a column; the instance lists join it in from the template.
 */
public class TaskInstance extends TaskInstanceKey {
	/**
	 * Free text; nothing here limits its values or ties it to cancelTime, so a caller that cancels
	 * an instance sets both.
	 */
	private String taskStatus;
	private String startUser;
	private String startTime;
	private String startInputTime;
	/**
	 * innerDeadline, sysRepDeadline and sysAudDeadline are plain strings with no format check;
	 * comparing them as strings orders them correctly only if every writer uses the same
	 * fixed-width format.
	 */
	private String innerDeadline;
	private String consultant;
	private String status1;
	private String status2;
	private String cancelTime;
	private String sysRepDeadline;
	private String sysAudDeadline;
	/**
	 * Filled only by the joined list queries; an instance loaded another way has it null even
	 * though its template has a name.
	 */
	private String taskTemplateName;

	public String getTaskStatus() {
		return taskStatus;
	}
	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}
	public String getStartUser() {
		return startUser;
	}
	public void setStartUser(String startUser) {
		this.startUser = startUser;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getStartInputTime() {
		return startInputTime;
	}
	public void setStartInputTime(String startInputTime) {
		this.startInputTime = startInputTime;
	}
	public String getInnerDeadline() {
		return innerDeadline;
	}
	public void setInnerDeadline(String innerDeadline) {
		this.innerDeadline = innerDeadline;
	}
	public String getConsultant() {
		return consultant;
	}
	public void setConsultant(String consultant) {
		this.consultant = consultant;
	}
	public String getStatus1() {
		return status1;
	}
	public void setStatus1(String status1) {
		this.status1 = status1;
	}
	public String getStatus2() {
		return status2;
	}
	public void setStatus2(String status2) {
		this.status2 = status2;
	}
	public String getCancelTime() {
		return cancelTime;
	}
	public void setCancelTime(String cancelTime) {
		this.cancelTime = cancelTime;
	}
	public String getSysRepDeadline() {
		return sysRepDeadline;
	}
	public void setSysRepDeadline(String sysRepDeadline) {
		this.sysRepDeadline = sysRepDeadline;
	}
	public String getSysAudDeadline() {
		return sysAudDeadline;
	}
	public void setSysAudDeadline(String sysAudDeadline) {
		this.sysAudDeadline = sysAudDeadline;
	}
	public String getTaskTemplateName() {
		return taskTemplateName;
	}
	public void setTaskTemplateName(String taskTemplateName) {
		this.taskTemplateName = taskTemplateName;
	}
}
