/*
 * Bean with three strings: a subKey, a timestamp kept as text and a user id. It shares the subKey
 * name with FillMemoFlag but has no type link to it.
 */
package jes.beehive.entity;

public class FillMemoListKey {
	private String subKey;
	private String theTimeStamp;
	private String userId;

	public String getSubKey() {
		return subKey;
	}

	public void setSubKey(String subKey) {
		this.subKey = subKey;
	}

	public String getTheTimeStamp() {
		return theTimeStamp;
	}

	public void setTheTimeStamp(String theTimeStamp) {
		this.theTimeStamp = theTimeStamp;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
