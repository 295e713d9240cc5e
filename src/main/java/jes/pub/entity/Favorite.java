/*
 * Holds one saved object of a user as six String fields with plain accessors; any splitting or
 * joining of the value happens outside this class.
 */
package jes.pub.entity;

/**
 * A user's saved object, e.g. a list of banks (objectValue, comma-joined) of type BH_TOTAL_Q_INSTS.
 */
public class Favorite {
	private String ssId;
	private String userId;
	private String objectId;
	private String objectName;
	private String objectType;
	/**
	 * Kept as one string and returned unchanged; this class never splits it, so readers split the
	 * comma-joined form themselves.
	 */
	private String objectValue;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectValue() {
		return objectValue;
	}

	public void setObjectValue(String objectValue) {
		this.objectValue = objectValue;
	}
}
