/*
 * Plain mutable bean describing one column of a SQL definition, such as its id, name, type,
 * display name, dictionary info, key flag and position, and it carries a sqlId of its own. It
 * holds no logic: each getter returns the field exactly as last set, and every field starts as
 * null because none has an initializer.
 */
package jes.ioc.entity.beehive;

public class BeehiveSqlIdCol {
	
	private String sqlColId;
	private String sqlColName;
	private String sqlColType;
	private String sqlColCname;
	private String sqlDictInfo;
	private String sqlColMainKey;
	/**
	 * Boxed Long, so an unset position stays null rather than 0; any code that sorts or compares
	 * by it has to handle null.
	 */
	private Long sqlColSeries;
	/**
	 * Same name and type as the sqlId field of BeehiveSqlId; nothing in this bean checks that the
	 * two match.
	 */
	private String sqlId;
	private String sqlCompareKey;
	private String sqlOptMark;
	private String detailSqlIdConfig;
	
	public String getSqlColId() {
		return sqlColId;
	}
	public void setSqlColId(String sqlColId) {
		this.sqlColId = sqlColId;
	}
	public String getSqlColName() {
		return sqlColName;
	}
	public void setSqlColName(String sqlColName) {
		this.sqlColName = sqlColName;
	}
	public String getSqlColType() {
		return sqlColType;
	}
	public void setSqlColType(String sqlColType) {
		this.sqlColType = sqlColType;
	}
	public String getSqlColCname() {
		return sqlColCname;
	}
	public void setSqlColCname(String sqlColCname) {
		this.sqlColCname = sqlColCname;
	}
	public String getSqlDictInfo() {
		return sqlDictInfo;
	}
	public void setSqlDictInfo(String sqlDictInfo) {
		this.sqlDictInfo = sqlDictInfo;
	}
	public String getSqlColMainKey() {
		return sqlColMainKey;
	}
	public void setSqlColMainKey(String sqlColMainKey) {
		this.sqlColMainKey = sqlColMainKey;
	}
	public Long getSqlColSeries() {
		return sqlColSeries;
	}
	public void setSqlColSeries(Long sqlColSeries) {
		this.sqlColSeries = sqlColSeries;
	}
	public String getSqlId() {
		return sqlId;
	}
	public void setSqlId(String sqlId) {
		this.sqlId = sqlId;
	}
	public String getSqlCompareKey() {
		return sqlCompareKey;
	}
	public void setSqlCompareKey(String sqlCompareKey) {
		this.sqlCompareKey = sqlCompareKey;
	}
	public String getSqlOptMark() {
		return sqlOptMark;
	}
	public void setSqlOptMark(String sqlOptMark) {
		this.sqlOptMark = sqlOptMark;
	}
	public String getDetailSqlIdConfig() {
		return detailSqlIdConfig;
	}
	public void setDetailSqlIdConfig(String detailSqlIdConfig) {
		this.detailSqlIdConfig = detailSqlIdConfig;
	}
	
}
