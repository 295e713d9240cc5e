/*
 * Holds one task template row as a mutable bean, adding schedule, deadlines, the need* flags,
 * consultant and creation and change data to the subsystem and template id it inherits from
 * TaskTemplateKey. Every field is set only through its own setter and stored as given; nothing
 * here validates a value or keeps related fields consistent, so the rules between them live with
 * the callers. TaskTemplateBanks and TaskTemplateReport build on the same TaskTemplateKey base,
 * which is how a template, its banks and its reports share one key.
 */
package jes.beehive.entity;

/**
 * A task template row of beehive_task_template. summaryTypeName is not a column: the template
 * lists join it in from jes_inst_summary_types.
 */
public class TaskTemplate extends TaskTemplateKey {
	private String taskTemplateName;
	private String taskFrequence;
	private String taskBatch;
	/**
	 * startMode and startTime are separate strings, so a start time can be stored whatever mode is
	 * set, and nothing here checks its format.
	 */
	private String startMode;
	private String startTime;
	/**
	 * Boxed Short: null until set, limited to -32768..32767, and unboxing a null, as in
	 * getOffsetDays() + 1, throws NullPointerException.
	 */
	private Short offsetDays;
	private String innerDeadline;
	private String systemDeadline;
	private String systemAudDeadline;
	/**
	 * summaryTypeId is the column; summaryTypeName is filled only by the joined list queries, so
	 * changing the id here does not update the name.
	 */
	private String summaryTypeId;
	private String bankBySumType;
	/**
	 * Each need* field is a String, not a boolean: checks must compare the text, and a null is
	 * neither on nor off, so the caller has to pick a default.
	 */
	private String needFourEyes;
	private String needReview;
	private String needAuditSelf;
	private String needAuditSup;
	private String needSubmitCheck;
	private String needReday;
	private String auditSupMode;
	private String consultant;
	private String taskDesc;
	private String fileDescRef;
	private String initAuto;
	private String initOpers;
	/**
	 * initOpers is one string; this class does not split or check it.
	 */
	private String etlJobId;
	private String workDayId;
	private String createUser;
	private String modifyUser;
	/**
	 * modifyUser and modifyTime are independent; nothing updates them when other fields change, so
	 * an editor must set both itself.
	 */
	private String modifyTime;
	/**
	 * status1 and status2 are untyped strings with no meaning given here.
	 */
	private String status1;
	private String status2;
	private String summaryTypeName;

	public String getTaskTemplateName() {
		return taskTemplateName;
	}
	public void setTaskTemplateName(String taskTemplateName) {
		this.taskTemplateName = taskTemplateName;
	}
	public String getTaskFrequence() {
		return taskFrequence;
	}
	public void setTaskFrequence(String taskFrequence) {
		this.taskFrequence = taskFrequence;
	}
	public String getTaskBatch() {
		return taskBatch;
	}
	public void setTaskBatch(String taskBatch) {
		this.taskBatch = taskBatch;
	}
	public String getStartMode() {
		return startMode;
	}
	public void setStartMode(String startMode) {
		this.startMode = startMode;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public Short getOffsetDays() {
		return offsetDays;
	}
	public void setOffsetDays(Short offsetDays) {
		this.offsetDays = offsetDays;
	}
	public String getInnerDeadline() {
		return innerDeadline;
	}
	public void setInnerDeadline(String innerDeadline) {
		this.innerDeadline = innerDeadline;
	}
	public String getSystemDeadline() {
		return systemDeadline;
	}
	public void setSystemDeadline(String systemDeadline) {
		this.systemDeadline = systemDeadline;
	}
	public String getSystemAudDeadline() {
		return systemAudDeadline;
	}
	public void setSystemAudDeadline(String systemAudDeadline) {
		this.systemAudDeadline = systemAudDeadline;
	}
	public String getSummaryTypeId() {
		return summaryTypeId;
	}
	public void setSummaryTypeId(String summaryTypeId) {
		this.summaryTypeId = summaryTypeId;
	}
	public String getBankBySumType() {
		return bankBySumType;
	}
	public void setBankBySumType(String bankBySumType) {
		this.bankBySumType = bankBySumType;
	}
	public String getNeedFourEyes() {
		return needFourEyes;
	}
	public void setNeedFourEyes(String needFourEyes) {
		this.needFourEyes = needFourEyes;
	}
	public String getNeedReview() {
		return needReview;
	}
	public void setNeedReview(String needReview) {
		this.needReview = needReview;
	}
	public String getNeedAuditSelf() {
		return needAuditSelf;
	}
	public void setNeedAuditSelf(String needAuditSelf) {
		this.needAuditSelf = needAuditSelf;
	}
	public String getNeedAuditSup() {
		return needAuditSup;
	}
	public void setNeedAuditSup(String needAuditSup) {
		this.needAuditSup = needAuditSup;
	}
	public String getNeedSubmitCheck() {
		return needSubmitCheck;
	}
	public void setNeedSubmitCheck(String needSubmitCheck) {
		this.needSubmitCheck = needSubmitCheck;
	}
	public String getNeedReday() {
		return needReday;
	}
	public void setNeedReday(String needReday) {
		this.needReday = needReday;
	}
	public String getAuditSupMode() {
		return auditSupMode;
	}
	public void setAuditSupMode(String auditSupMode) {
		this.auditSupMode = auditSupMode;
	}
	public String getConsultant() {
		return consultant;
	}
	public void setConsultant(String consultant) {
		this.consultant = consultant;
	}
	public String getTaskDesc() {
		return taskDesc;
	}
	public void setTaskDesc(String taskDesc) {
		this.taskDesc = taskDesc;
	}
	public String getFileDescRef() {
		return fileDescRef;
	}
	public void setFileDescRef(String fileDescRef) {
		this.fileDescRef = fileDescRef;
	}
	public String getInitAuto() {
		return initAuto;
	}
	public void setInitAuto(String initAuto) {
		this.initAuto = initAuto;
	}
	public String getInitOpers() {
		return initOpers;
	}
	public void setInitOpers(String initOpers) {
		this.initOpers = initOpers;
	}
	public String getEtlJobId() {
		return etlJobId;
	}
	public void setEtlJobId(String etlJobId) {
		this.etlJobId = etlJobId;
	}
	public String getWorkDayId() {
		return workDayId;
	}
	public void setWorkDayId(String workDayId) {
		this.workDayId = workDayId;
	}
	public String getCreateUser() {
		return createUser;
	}
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	public String getModifyUser() {
		return modifyUser;
	}
	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}
	public String getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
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
	public String getSummaryTypeName() {
		return summaryTypeName;
	}
	public void setSummaryTypeName(String summaryTypeName) {
		this.summaryTypeName = summaryTypeName;
	}
}
