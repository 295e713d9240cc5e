package jes.beehive.entity.design;

import java.io.Serializable;

import jes.beehive.model.report.ReportGlobalConfig;
import jes.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * A report of beehive_report: its frequency, unit, precision, length flag and workflow settings.
 * <p>
 * The values of a report live in the table named by {@link #getPhysicalTableName()}, with a
 * companion table for the initial values. A report built on a base report (baseReport, with the
 * parameters brPara1 and brPara2) uses the base report's definition but keeps its own tables.
 */
public class Report implements Serializable {
	private static final long serialVersionUID = 1L;
	private String reportId;
	private String reportName;
	private String ssId;
	private String reportFreqence;
	private Integer reportBatch;
	private String systemFlag;
	private int baseUnit;
	private String lengthFlag;
	private Double tolerance;
	private String analyzeOnline;
	private String auotPages;
	private String saveType;
	private String baseReport;
	private String brPara1;
	private String brPara2;
	private String status1;
	private String status2;
	private String status3;
	private String status4;
	private String status5;
	private String status6;
	private String status7;
	private String status8;
	private String createUser;
	private String modifyUser;
	private String modifyTime;
	private String currModifyUser;
	private String needTotalVerify;
	private String canForceSubmit;
	private int precisionNum;
	private String usingFlag;
	private Short countDept;

	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getReportFreqence() {
		return reportFreqence;
	}
	public void setReportFreqence(String reportFreqence) {
		this.reportFreqence = reportFreqence;
	}
	public Integer getReportBatch() {
		return reportBatch;
	}
	public void setReportBatch(Integer reportBatch) {
		this.reportBatch = reportBatch;
	}
	public String getSystemFlag() {
		return systemFlag;
	}
	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}
	public int getBaseUnit() {
		return baseUnit;
	}
	public void setBaseUnit(int baseUnit) {
		this.baseUnit = baseUnit;
	}
	public String getLengthFlag() {
		return lengthFlag;
	}
	public void setLengthFlag(String lengthFlag) {
		this.lengthFlag = lengthFlag;
	}
	public Double getTolerance() {
		return tolerance;
	}
	public void setTolerance(Double tolerance) {
		this.tolerance = tolerance;
	}
	public String getAnalyzeOnline() {
		return analyzeOnline;
	}
	public void setAnalyzeOnline(String analyzeOnline) {
		this.analyzeOnline = analyzeOnline;
	}
	public String getAuotPages() {
		return auotPages;
	}
	public void setAuotPages(String auotPages) {
		this.auotPages = auotPages;
	}
	public String getSaveType() {
		return saveType;
	}
	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}
	public String getBaseReport() {
		return baseReport;
	}
	public void setBaseReport(String baseReport) {
		this.baseReport = baseReport;
	}
	public String getBrPara1() {
		return brPara1;
	}
	public void setBrPara1(String brPara1) {
		this.brPara1 = brPara1;
	}
	public String getBrPara2() {
		return brPara2;
	}
	public void setBrPara2(String brPara2) {
		this.brPara2 = brPara2;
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
	public String getStatus3() {
		return status3;
	}
	public void setStatus3(String status3) {
		this.status3 = status3;
	}
	public String getStatus4() {
		return status4;
	}
	public void setStatus4(String status4) {
		this.status4 = status4;
	}
	public String getStatus5() {
		return status5;
	}
	public void setStatus5(String status5) {
		this.status5 = status5;
	}
	public String getStatus6() {
		return status6;
	}
	public void setStatus6(String status6) {
		this.status6 = status6;
	}
	public String getStatus7() {
		return status7;
	}
	public void setStatus7(String status7) {
		this.status7 = status7;
	}
	public String getStatus8() {
		return status8;
	}
	public void setStatus8(String status8) {
		this.status8 = status8;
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
	public String getCurrModifyUser() {
		return currModifyUser;
	}
	public void setCurrModifyUser(String currModifyUser) {
		this.currModifyUser = currModifyUser;
	}
	public String getNeedTotalVerify() {
		return needTotalVerify;
	}
	public void setNeedTotalVerify(String needTotalVerify) {
		this.needTotalVerify = needTotalVerify;
	}
	public String getCanForceSubmit() {
		return canForceSubmit;
	}
	public void setCanForceSubmit(String canForceSubmit) {
		this.canForceSubmit = canForceSubmit;
	}
	public int getPrecisionNum() {
		return precisionNum;
	}
	public void setPrecisionNum(int precisionNum) {
		this.precisionNum = precisionNum;
	}
	public String getUsingFlag() {
		return usingFlag;
	}
	public void setUsingFlag(String usingFlag) {
		this.usingFlag = usingFlag;
	}
	public Short getCountDept() {
		return countDept;
	}
	public void setCountDept(Short countDept) {
		this.countDept = countDept;
	}

	/**
	 * True when rows can be added while filling (length flag R or A); such reports keep a real row
	 * number (RRID) next to each row id.
	 */
	public boolean isRowLength() {
		return ReportGlobalConfig.LENGTH_FLAG.R.name().equals(lengthFlag)
				|| ReportGlobalConfig.LENGTH_FLAG.A.name().equals(lengthFlag);
	}

	/**
	 * True when neither rows nor columns can be added (length flag N or none).
	 */
	public boolean isFixedLength() {
		return StringUtils.isBlank(lengthFlag) || ReportGlobalConfig.LENGTH_FLAG.N.name().equals(lengthFlag);
	}

	/**
	 * Name of the table holding the report's values: rd_ and the report id, lower-cased.
	 */
	public String getPhysicalTableName() {
		return (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE + reportId).toLowerCase();
	}

	/**
	 * Name of the table holding the report's initial values: the physical table name plus _init.
	 */
	public String getPhysicalInitTableName() {
		return getPhysicalTableName() + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF;
	}

	/**
	 * The id under which the definition is kept: the base report if there is one, else the report
	 * itself.
	 */
	public String getBaseReportOrReportId() {
		return StringUtils.isBlank(baseReport) ? reportId : baseReport;
	}

	/**
	 * True when the report is exempt from filling (STATUS8 = 'Y'); the lists of reports to file leave
	 * such reports out.
	 */
	public boolean exemptionReporting() {
		return "Y".equals(status8);
	}

	/**
	 * Id and name, as shown in trees.
	 */
	public String getDisplay() {
		return StringUtil.idNameText(reportId, reportName);
	}
}
