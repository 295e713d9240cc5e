/*
 * Holds one operation option's settings as strings, with yes/no flags read through is-methods and
 * two group numbers that default to "1". Plain getters and setters move the values in and out.
 */
package jes.beehive.entity;

import jes.utils.StringUtil;
import jes.utils.StringUtils;

/**
 * 操作选项
 */
public class Operate {
	private String  operId;
	private String  operName;
	private String  operType;
	private String  maxGroup;
	private String  startGroup;
	private String  systemFlag;
	private String  btnFlag;
	private String  batchFlag;
	private String  saveVerifyFlag;
	private String  simpleFlag;
	
	
	/**
	 * Only the exact string "Y" counts as set; null, lowercase "y" or any other value reads as
	 * false, and "Y".equals needs no null check. The three methods below work the same way.
	 */
	public boolean isBtn(){
		return "Y".equals(btnFlag);
	}

	public boolean isSystem(){
		return "Y".equals(systemFlag);
	}
	
	public boolean isBatch(){
		return "Y".equals(batchFlag);
	}
	
	public boolean isSaveVerify(){
		return "Y".equals(saveVerifyFlag);
	}
	
	public String getOperId() {
		return operId;
	}
	public void setOperId(String operId) {
		this.operId = operId;
	}
	public String getOperName() {
		return operName;
	}
	public void setOperName(String operName) {
		this.operName = operName;
	}
	public String getOperType() {
		return operType;
	}
	public void setOperType(String operType) {
		this.operType = operType;
	}
	/**
	 * When StringUtil.isEmpty reports the value empty, the getter writes "1" into the field, so a
	 * read changes the object's state and later reads return "1" too.
	 */
	public String getMaxGroup() {
		if (StringUtil.isEmpty(maxGroup)) {
			maxGroup = "1";
		}
		return maxGroup;
	}
	public void setMaxGroup(String maxGroup) {
		this.maxGroup = maxGroup;
	}
	/**
	 * Same defaulting to "1" as getMaxGroup, stored back into the field.
	 */
	public String getStartGroup() {
		if (StringUtil.isEmpty(startGroup)) {
			startGroup = "1";
		}
		return startGroup;
	}
	public void setStartGroup(String startGroup) {
		this.startGroup = startGroup;
	}
	public String getSystemFlag() {
		return systemFlag;
	}
	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}
	public String getBtnFlag() {
		return btnFlag;
	}
	public void setBtnFlag(String btnFlag) {
		this.btnFlag = btnFlag;
	}
	public String getBatchFlag() {
		return batchFlag;
	}
	public void setBatchFlag(String batchFlag) {
		this.batchFlag = batchFlag;
	}
	public String getSaveVerifyFlag() {
		return saveVerifyFlag;
	}
	public void setSaveVerifyFlag(String saveVerifyFlag) {
		this.saveVerifyFlag = saveVerifyFlag;
	}
	/**
	 * Returns only the first char of operName, e.g. "Save" gives "S"; when StringUtils.isNotEmpty
	 * rejects the name, it is returned unchanged. substring(0,1) takes one UTF-16 unit.
	 */
	public String getSimpleName() {
		if(StringUtils.isNotEmpty(operName)){
			return operName.substring(0,1);
		}else{
			return operName;
		}
	}

	public String getSimpleFlag() {
		return simpleFlag;
	}

	public void setSimpleFlag(String simpleFlag) {
		this.simpleFlag = simpleFlag;
	}
	
	
	
}
