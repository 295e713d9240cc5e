/*
 * Carries one audit-log row as nine String fields with plain accessors and no logic, so nothing
 * here checks that a value is present or well formed.
 */
package jes.pub.entity;

/**
 * A row of the platform audit log.
 */
public class AuditLog {
	private String ssId;
	private String operType;
	private String operObject;
	private String operObjectKey;
	private String operUser;
	private String userCname;
	/**
	 * Both timestamps are kept as text; this class neither parses nor compares them, so their
	 * format is whatever the caller stores.
	 */
	private String operDateTime;
	/**
	 * The field, getter and setter all use this spelling; renaming any one of them changes the
	 * bean property name the accessors expose.
	 */
	private String autitDateTime;
	/**
	 * No length limit or escaping applies here; the text is stored and returned unchanged.
	 */
	private String operContent;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getOperObject() {
		return operObject;
	}

	public void setOperObject(String operObject) {
		this.operObject = operObject;
	}

	public String getOperObjectKey() {
		return operObjectKey;
	}

	public void setOperObjectKey(String operObjectKey) {
		this.operObjectKey = operObjectKey;
	}

	public String getOperUser() {
		return operUser;
	}

	public void setOperUser(String operUser) {
		this.operUser = operUser;
	}

	public String getUserCname() {
		return userCname;
	}

	public void setUserCname(String userCname) {
		this.userCname = userCname;
	}

	public String getOperDateTime() {
		return operDateTime;
	}

	public void setOperDateTime(String operDateTime) {
		this.operDateTime = operDateTime;
	}

	public String getAutitDateTime() {
		return autitDateTime;
	}

	public void setAutitDateTime(String autitDateTime) {
		this.autitDateTime = autitDateTime;
	}

	public String getOperContent() {
		return operContent;
	}

	public void setOperContent(String operContent) {
		this.operContent = operContent;
	}
}
