/*
 * Holds one institution row as seven String fields and two int bounds, with plain accessors and no
 * checks.
 */
package jes.pub.entity;

/**
 * An institution (bank) of table jes_inst. lpTypeMin/lpTypeMax bound the formula groups above 40 that apply to it.
 */
public class Inst {
	private String instId;
	private String instName;
	private String instSmpName;
	/**
	 * Links to another institution by id only; no parent object is loaded or validated here.
	 */
	private String parentInstId;
	private String legalPersonCode;
	/**
	 * Both flags are kept as text, and this class does not check their allowed values.
	 */
	private String legalPersonFlag;
	private String headquartersFlag;
	/**
	 * Primitive ints, so an Inst whose bounds were never set reads 0 for both, never null; nothing
	 * here checks that lpTypeMin is not above lpTypeMax.
	 */
	private int lpTypeMin;
	private int lpTypeMax;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}

	public String getInstSmpName() {
		return instSmpName;
	}

	public void setInstSmpName(String instSmpName) {
		this.instSmpName = instSmpName;
	}

	public String getParentInstId() {
		return parentInstId;
	}

	public void setParentInstId(String parentInstId) {
		this.parentInstId = parentInstId;
	}

	public String getLegalPersonCode() {
		return legalPersonCode;
	}

	public void setLegalPersonCode(String legalPersonCode) {
		this.legalPersonCode = legalPersonCode;
	}

	public String getLegalPersonFlag() {
		return legalPersonFlag;
	}

	public void setLegalPersonFlag(String legalPersonFlag) {
		this.legalPersonFlag = legalPersonFlag;
	}

	public String getHeadquartersFlag() {
		return headquartersFlag;
	}

	public void setHeadquartersFlag(String headquartersFlag) {
		this.headquartersFlag = headquartersFlag;
	}

	public int getLpTypeMin() {
		return lpTypeMin;
	}

	public void setLpTypeMin(int lpTypeMin) {
		this.lpTypeMin = lpTypeMin;
	}

	public int getLpTypeMax() {
		return lpTypeMax;
	}

	public void setLpTypeMax(int lpTypeMax) {
		this.lpTypeMax = lpTypeMax;
	}
}
