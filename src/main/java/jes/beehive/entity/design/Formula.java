/*
 * Holds one formula attached to a caliber: its content, description, type and flags, with the cell
 * position and calcType inherited from FormulaKey. The is-methods classify the formula by exact,
 * case-sensitive comparison of calcType with "verify", "warning" or "total", so a null or other
 * value makes all three false.
 */
package jes.beehive.entity.design;

import java.io.Serializable;

public class Formula extends FormulaKey implements Serializable {
	
	private static final long serialVersionUID = -200634134948344416L;

	/**
	 * 口径编号
	 */
	private String caliberId;
	
	/**
	 * The text includes the inherited rowId, colId, calcType and groupId alongside this class's
	 * fields.
	 */
	@Override
	public String toString(){
		return "Formula [caliberId=" + caliberId + ", needMemo=" + needMemo + ", systemFlag=" + systemFlag + ", enabled=" + enabled + ", content=" + content + ", contentDesc=" + contentDesc + ", type=" + type + ", rowId=" + rowId + ", colId=" + colId + ", calcType=" + calcType + ", groupId=" + groupId + "]";
	}
	
	/**
	 * 是否需要备注，默认 N
	 */
	private String needMemo = "N";

	/**
	 * 是否系统添加 
	 */
	private String systemFlag;

	/**
	 * 是否生效，默认 Y
	 */
	private String enabled = "Y";


	/**
	 * 公式内容
	 */
	private String content;

	/**
	 * 公式内容描述
	 */
	private String contentDesc;

	/**
	 * 公式类型
	 */
	private String type;
	
	/**
	 * needMemo starts "N", enabled "Y", and this class's other fields start null.
	 */
	public Formula() {
		
	}
	
	/**
	 * rowId and colId are fields inherited from FormulaKey; this class's other fields keep their
	 * defaults.
	 */
	public Formula(String caliberId, String rowId, String colId) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.colId = colId;
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getNeedMemo() {
		return needMemo;
	}

	public void setNeedMemo(String needMemo) {
		this.needMemo = needMemo;
	}

	public String getSystemFlag() {
		return systemFlag;
	}

	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public void setContentDesc(String contentDesc) {
		this.contentDesc = contentDesc;
	}
	
	public boolean isVerify() {
		return "verify".equals(calcType);
	}
	
	public boolean isWarning() {
		return "warning".equals(calcType);
	}
	
	public boolean isTotal(){
		return "total".equals(calcType);
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
