/*
 * Holds one subsystem's settings: id, name, inner and outer URLs, icon, menu visibility, running
 * state, admins, subject, ordering and a data source id, all as strings except the Integer order.
 * equals and hashCode compare every one of the nineteen fields, so two instances with identical
 * settings are interchangeable as map keys or set members. isGroup derives a single check from
 * ssSubject.
 */
package jes.beehive.entity;

public class SubSystem {
	private String ssId;
	private String ssName;
	private String ssInnerUrl;
	private String ssOuterUrl;
	private String ssIcon;
	private String ssMenuVisible;
	private String ssRunningState;
	private String ssTestUri;
	private String ssDeafultPage;
	private String ssAdmin1;
	private String ssAdmin2;
	private String ssAdmin3;
	private String ssSubject;
	private String ssExt;
	private String ssDesc;
	/**
	 * The only non-String field; boxed, so it may be null, and null is handled like the String
	 * fields in equals and hashCode.
	 */
	private Integer ssOrder;
	private String ssUrlExt;
	private String ssShowType;
	private String ssDatasourceId;
	
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getSsName() {
		return ssName;
	}
	public void setSsName(String ssName) {
		this.ssName = ssName;
	}
	public String getSsInnerUrl() {
		return ssInnerUrl;
	}
	public void setSsInnerUrl(String ssInnerUrl) {
		this.ssInnerUrl = ssInnerUrl;
	}
	public String getSsOuterUrl() {
		return ssOuterUrl;
	}
	public void setSsOuterUrl(String ssOuterUrl) {
		this.ssOuterUrl = ssOuterUrl;
	}
	public String getSsIcon() {
		return ssIcon;
	}
	public void setSsIcon(String ssIcon) {
		this.ssIcon = ssIcon;
	}
	public String getSsMenuVisible() {
		return ssMenuVisible;
	}
	public void setSsMenuVisible(String ssMenuVisible) {
		this.ssMenuVisible = ssMenuVisible;
	}
	public String getSsRunningState() {
		return ssRunningState;
	}
	public void setSsRunningState(String ssRunningState) {
		this.ssRunningState = ssRunningState;
	}
	public String getSsTestUri() {
		return ssTestUri;
	}
	public void setSsTestUri(String ssTestUri) {
		this.ssTestUri = ssTestUri;
	}
	public String getSsDeafultPage() {
		return ssDeafultPage;
	}
	public void setSsDeafultPage(String ssDeafultPage) {
		this.ssDeafultPage = ssDeafultPage;
	}
	public String getSsAdmin1() {
		return ssAdmin1;
	}
	public void setSsAdmin1(String ssAdmin1) {
		this.ssAdmin1 = ssAdmin1;
	}
	public String getSsAdmin2() {
		return ssAdmin2;
	}
	public void setSsAdmin2(String ssAdmin2) {
		this.ssAdmin2 = ssAdmin2;
	}
	public String getSsAdmin3() {
		return ssAdmin3;
	}
	public void setSsAdmin3(String ssAdmin3) {
		this.ssAdmin3 = ssAdmin3;
	}
	public String getSsSubject() {
		return ssSubject;
	}
	public void setSsSubject(String ssSubject) {
		this.ssSubject = ssSubject;
	}
	public String getSsExt() {
		return ssExt;
	}
	public void setSsExt(String ssExt) {
		this.ssExt = ssExt;
	}
	public String getSsDesc() {
		return ssDesc;
	}
	public void setSsDesc(String ssDesc) {
		this.ssDesc = ssDesc;
	}
	public Integer getSsOrder() {
		return ssOrder;
	}
	public void setSsOrder(Integer ssOrder) {
		this.ssOrder = ssOrder;
	}
	public String getSsUrlExt() {
		return ssUrlExt;
	}
	public void setSsUrlExt(String ssUrlExt) {
		this.ssUrlExt = ssUrlExt;
	}
	public String getSsShowType() {
		return ssShowType;
	}
	public void setSsShowType(String ssShowType) {
		this.ssShowType = ssShowType;
	}
	public String getSsDatasourceId() {
		return ssDatasourceId;
	}
	public void setSsDatasourceId(String ssDatasourceId) {
		this.ssDatasourceId = ssDatasourceId;
	}
	/**
	 * Folds the fields in alphabetical order as result = 31 * result + fieldHash, starting from 1,
	 * with a null field adding 0; int arithmetic wraps on overflow. E.g. with just two fields
	 * hashing to 2 and 3 the result would be 31 * (31 * 1 + 2) + 3 = 1026. Because every setter
	 * changes the hash, an instance changed while stored in a HashSet or as a HashMap key can no
	 * longer be found there. A field added to the class must be added here and in equals alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((ssAdmin1 == null) ? 0 : ssAdmin1.hashCode());
		result = prime * result
				+ ((ssAdmin2 == null) ? 0 : ssAdmin2.hashCode());
		result = prime * result
				+ ((ssAdmin3 == null) ? 0 : ssAdmin3.hashCode());
		result = prime * result
				+ ((ssDatasourceId == null) ? 0 : ssDatasourceId.hashCode());
		result = prime * result
				+ ((ssDeafultPage == null) ? 0 : ssDeafultPage.hashCode());
		result = prime * result + ((ssDesc == null) ? 0 : ssDesc.hashCode());
		result = prime * result + ((ssExt == null) ? 0 : ssExt.hashCode());
		result = prime * result + ((ssIcon == null) ? 0 : ssIcon.hashCode());
		result = prime * result + ((ssId == null) ? 0 : ssId.hashCode());
		result = prime * result
				+ ((ssInnerUrl == null) ? 0 : ssInnerUrl.hashCode());
		result = prime * result
				+ ((ssMenuVisible == null) ? 0 : ssMenuVisible.hashCode());
		result = prime * result + ((ssName == null) ? 0 : ssName.hashCode());
		result = prime * result + ((ssOrder == null) ? 0 : ssOrder.hashCode());
		result = prime * result
				+ ((ssOuterUrl == null) ? 0 : ssOuterUrl.hashCode());
		result = prime * result
				+ ((ssRunningState == null) ? 0 : ssRunningState.hashCode());
		result = prime * result
				+ ((ssShowType == null) ? 0 : ssShowType.hashCode());
		result = prime * result
				+ ((ssSubject == null) ? 0 : ssSubject.hashCode());
		result = prime * result
				+ ((ssTestUri == null) ? 0 : ssTestUri.hashCode());
		result = prime * result + ((ssUrlExt == null) ? 0 : ssUrlExt.hashCode());
		return result;
	}
	/**
	 * Same reference returns true at once; null or any other runtime class, including a subclass,
	 * returns false because getClass is compared instead of instanceof. The fields are then
	 * checked in the same order as hashCode, and the first mismatch returns false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SubSystem other = (SubSystem) obj;
		// Each block treats two nulls as equal, a null on one side only as different, and
		// otherwise defers to the field's own equals, which for Strings is case-sensitive.
		if (ssAdmin1 == null) {
			if (other.ssAdmin1 != null)
				return false;
		} else if (!ssAdmin1.equals(other.ssAdmin1))
			return false;
		if (ssAdmin2 == null) {
			if (other.ssAdmin2 != null)
				return false;
		} else if (!ssAdmin2.equals(other.ssAdmin2))
			return false;
		if (ssAdmin3 == null) {
			if (other.ssAdmin3 != null)
				return false;
		} else if (!ssAdmin3.equals(other.ssAdmin3))
			return false;
		if (ssDatasourceId == null) {
			if (other.ssDatasourceId != null)
				return false;
		} else if (!ssDatasourceId.equals(other.ssDatasourceId))
			return false;
		if (ssDeafultPage == null) {
			if (other.ssDeafultPage != null)
				return false;
		} else if (!ssDeafultPage.equals(other.ssDeafultPage))
			return false;
		if (ssDesc == null) {
			if (other.ssDesc != null)
				return false;
		} else if (!ssDesc.equals(other.ssDesc))
			return false;
		if (ssExt == null) {
			if (other.ssExt != null)
				return false;
		} else if (!ssExt.equals(other.ssExt))
			return false;
		if (ssIcon == null) {
			if (other.ssIcon != null)
				return false;
		} else if (!ssIcon.equals(other.ssIcon))
			return false;
		if (ssId == null) {
			if (other.ssId != null)
				return false;
		} else if (!ssId.equals(other.ssId))
			return false;
		if (ssInnerUrl == null) {
			if (other.ssInnerUrl != null)
				return false;
		} else if (!ssInnerUrl.equals(other.ssInnerUrl))
			return false;
		if (ssMenuVisible == null) {
			if (other.ssMenuVisible != null)
				return false;
		} else if (!ssMenuVisible.equals(other.ssMenuVisible))
			return false;
		if (ssName == null) {
			if (other.ssName != null)
				return false;
		} else if (!ssName.equals(other.ssName))
			return false;
		// Integer.equals compares values, so two separately boxed orders of 5 are equal even when
		// they are not the same object.
		if (ssOrder == null) {
			if (other.ssOrder != null)
				return false;
		} else if (!ssOrder.equals(other.ssOrder))
			return false;
		if (ssOuterUrl == null) {
			if (other.ssOuterUrl != null)
				return false;
		} else if (!ssOuterUrl.equals(other.ssOuterUrl))
			return false;
		if (ssRunningState == null) {
			if (other.ssRunningState != null)
				return false;
		} else if (!ssRunningState.equals(other.ssRunningState))
			return false;
		if (ssShowType == null) {
			if (other.ssShowType != null)
				return false;
		} else if (!ssShowType.equals(other.ssShowType))
			return false;
		if (ssSubject == null) {
			if (other.ssSubject != null)
				return false;
		} else if (!ssSubject.equals(other.ssSubject))
			return false;
		if (ssTestUri == null) {
			if (other.ssTestUri != null)
				return false;
		} else if (!ssTestUri.equals(other.ssTestUri))
			return false;
		if (ssUrlExt == null) {
			if (other.ssUrlExt != null)
				return false;
		} else if (!ssUrlExt.equals(other.ssUrlExt))
			return false;
		// Reached only when all nineteen fields matched.
		return true;
	}
	
	/**
	 * True only when ssSubject is exactly "GROUP", case-sensitive; a null subject gives false
	 * without a null check because the constant is the receiver. Reads through getSsSubject rather
	 * than the field.
	 */
	public boolean isGroup(){
		return "GROUP".equals(getSsSubject());
	}
	
}
