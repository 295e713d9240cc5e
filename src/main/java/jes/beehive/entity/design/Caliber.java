/*
 * Describes one report over one statistics period: caliberId joins reportId and startDate as
 * "reportId@startDate", and getReportIdByCaliberId takes the report part back out. setHtmlTemplate
 * decodes the HTML bytes as UTF-8 once and caches the text that getHtmlString returns. Set
 * caliberId before the template, or the error message names a null caliber.
 */
package jes.beehive.entity.design;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.utils.StringUtil;

public class Caliber implements Serializable {

	private static final long serialVersionUID = -8075802625305436004L;

	/**
	 * 口径编号：REPORTID@STARTDATE
	 */
	private String caliberId;

	/**
	 * 报表编号
	 */
	private String reportId;

	/**
	 * 统计起日
	 */
	private String startDate;

	/**
	 * 统计止日
	 */
	private String endDate;

	/**
	 * Excel模板
	 */
	private byte[] excelTemplate;

	/**
	 * Html模板
	 */
	private byte[] htmlTemplate;

	/**
	 * 固定列
	 */
	private Integer fixCols;

	/**
	 * 固定行
	 */
	private Integer fixRows;

	/**
	 * 最大列数
	 */
	private Integer maxCols;

	/**
	 * 最大行数
	 */
	private Integer maxRows;
	
	/**
	 * Filled only by setHtmlTemplate; getHtmlString refuses to return it while htmlTemplate is
	 * null.
	 */
	private String htmlTemplateString = "";

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public byte[] getExcelTemplate() {
		return excelTemplate;
	}

	public void setExcelTemplate(byte[] excelTemplate) {
		this.excelTemplate = excelTemplate;
	}

	public byte[] getHtmlTemplate() {
		return htmlTemplate;
	}
	
	/**
	 * Jackson skips this getter, so serializing a caliber without a template, as main does, does
	 * not reach the exception below.
	 */
	@JsonIgnore
	public String getHtmlString(){
		if(null == htmlTemplate){
			throw new JesMetaDataDefineException(String.format("口径%s的html模板为空，请重新发布报表。", caliberId));
		}
		return htmlTemplateString;
	}

	public void setHtmlTemplate(byte[] htmlTemplate) {
		// The array is stored before the null check, so a null argument still clears htmlTemplate,
		// then throws with the cached text left as it was.
		this.htmlTemplate = htmlTemplate;
		if(null == htmlTemplate){
			throw new JesMetaDataDefineException(String.format("口径%s的html模板为空，请重新发布报表。", caliberId));
		}
		htmlTemplateString = StringUtil.newString(htmlTemplate, "UTF-8");
	}

	public Integer getFixCols() {
		return fixCols;
	}

	public void setFixCols(Integer fixCols) {
		this.fixCols = fixCols;
	}

	public Integer getFixRows() {
		return fixRows;
	}

	public void setFixRows(Integer fixRows) {
		this.fixRows = fixRows;
	}

	public Integer getMaxCols() {
		return maxCols;
	}

	public void setMaxCols(Integer maxCols) {
		this.maxCols = maxCols;
	}

	public Integer getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows;
	}
	
	/**
	 * Null dates print as "null", e.g. "D1~null".
	 */
	public String getDisplayPeriod() {
		return getStartDate() + "~" + getEndDate();
	}

	/**
	 * Example: reportId "R01" and startDate "D1" give "R01@D1"; both must be set first or "null"
	 * ends up in the id.
	 */
	public void makeCaliberId() {
		this.setCaliberId(getReportId() + "@" + getStartDate());
	}

	/**
	 * Leaves out the template bytes and the cached HTML text.
	 */
	@Override
	public String toString() {
		return "Caliber [caliberId=" + caliberId + ", reportId=" + reportId + ", startDate=" + startDate + ", endDate=" + endDate + ", fixCols=" + fixCols + ", fixRows=" + fixRows + ", maxCols=" + maxCols + ", maxRows=" + maxRows + "]";
	}
	
	/**
	 * "R01@D1" gives "R01"; a string without "@" comes back whole, and a null argument throws
	 * NullPointerException.
	 */
	public static String getReportIdByCaliberId(String caliberId) {
		return caliberId.split("@")[0];
	}

	public static void main(String[] args) {
		System.out.println(StringUtil.jsonFromObject(new Caliber()));
	}
}
