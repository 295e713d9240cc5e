/*
 * Carries the inputs for deploying a task template on a data date, together with a few status
 * flags and the logged-in user. It is built either empty for setter use or through the
 * seven-argument constructor.
 */
package jes.beehive.entity;

public class DeploryTaskParameter {

	private String ssId;
	private String taskTemplateId;
	private String dataDate;
	/**
	 * These flags are strings, not booleans, and no allowed values are checked here.
	 */
	private String isInitAuto;//是否初始化报表
	private String isEtlStaus;//etl状态
	private String selectiveTaskStatus;
	private String loginUser;
	/**
	 * Starts as false rather than null and neither constructor sets it, so only setOtherScheduler
	 * changes it; being a Boolean, the setter can still make it null.
	 */
	private Boolean otherScheduler = false;//是否是外部调度调用
	
	public DeploryTaskParameter(){
		super();
	}
	
	/**
	 * All seven arguments are strings, so swapping two of them still compiles; the order must
	 * match the parameter list.
	 */
	public DeploryTaskParameter(String ssId,String taskTemplateId,String dataDate,
			String isInitAuto,String isEtlStaus,String selectiveTaskStatus,
			String loginUser){
		super();
		this.ssId = ssId;
		this.taskTemplateId = taskTemplateId;
		this.dataDate = dataDate;
		this.isInitAuto = isInitAuto;
		this.isEtlStaus = isEtlStaus;
		this.selectiveTaskStatus = selectiveTaskStatus;
		this.loginUser = loginUser;
	}
	
	public String getLoginUser() {
		return loginUser;
	}
	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getTaskTemplateId() {
		return taskTemplateId;
	}
	public void setTaskTemplateId(String taskTemplateId) {
		this.taskTemplateId = taskTemplateId;
	}
	public String getDataDate() {
		return dataDate;
	}
	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}

	public String getIsInitAuto() {
		return isInitAuto;
	}

	public void setIsInitAuto(String isInitAuto) {
		this.isInitAuto = isInitAuto;
	}

	public String getIsEtlStaus() {
		return isEtlStaus;
	}

	public void setIsEtlStaus(String isEtlStaus) {
		this.isEtlStaus = isEtlStaus;
	}

	public String getSelectiveTaskStatus() {
		return selectiveTaskStatus;
	}

	public void setSelectiveTaskStatus(String selectiveTaskStatus) {
		this.selectiveTaskStatus = selectiveTaskStatus;
	}

	public Boolean getOtherScheduler() {
		return otherScheduler;
	}

	public void setOtherScheduler(Boolean otherScheduler) {
		this.otherScheduler = otherScheduler;
	}
}
