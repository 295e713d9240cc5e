package jes.beehive.entity.design;

import java.util.List;
import java.util.Map;

/**
 * One detail grid of the audit query window: the SQL (or base value) behind a cell's value, the
 * grid's fields, columns and search conditions, and the URL that loads its rows.
 */
public class AuditQueryGridPanle {
	private String ssId;
	private String completeSqlId;
	private String title;
	private String value;
	private String sqlId;
	private String sqlShortName;
	private String sqlDetailId;
	private String fields;
	private List<Map<String, Object>> columns;
	private List<Map<String, String>> conditions;
	private String url;
	private Map<String, Object> params;
	private String userContextKey;

	/**
	 * @param completeSqlId the SQL id with its arguments, or the base value reference
	 * @param title the grid's title
	 * @param value the value the SQL gave for the cell
	 */
	public AuditQueryGridPanle(String ssId, String completeSqlId, String title, String value) {
		this.ssId = ssId;
		this.completeSqlId = completeSqlId;
		this.title = title;
		this.value = value;
	}

	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getCompleteSqlId() {
		return completeSqlId;
	}
	public void setCompleteSqlId(String completeSqlId) {
		this.completeSqlId = completeSqlId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getSqlId() {
		return sqlId;
	}
	public void setSqlId(String sqlId) {
		this.sqlId = sqlId;
	}
	public String getSqlShortName() {
		return sqlShortName;
	}
	public void setSqlShortName(String sqlShortName) {
		this.sqlShortName = sqlShortName;
	}
	public String getSqlDetailId() {
		return sqlDetailId;
	}
	public void setSqlDetailId(String sqlDetailId) {
		this.sqlDetailId = sqlDetailId;
	}
	public String getFields() {
		return fields;
	}
	public void setFields(String fields) {
		this.fields = fields;
	}
	public List<Map<String, Object>> getColumns() {
		return columns;
	}
	public void setColumns(List<Map<String, Object>> columns) {
		this.columns = columns;
	}
	public List<Map<String, String>> getConditions() {
		return conditions;
	}
	public void setConditions(List<Map<String, String>> conditions) {
		this.conditions = conditions;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Map<String, Object> getParams() {
		return params;
	}
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
	public String getUserContextKey() {
		return userContextKey;
	}
	public void setUserContextKey(String userContextKey) {
		this.userContextKey = userContextKey;
	}
}
