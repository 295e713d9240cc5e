/*
 * Holds one analysis model as a mutable bean: each setter stores its argument as given and each
 * getter returns it, with no checks, so any field stays null until set.
 */
package jes.beehive.entity;

/**
 * An analysis model (beehive_analysis_model). modelConfig holds the model's settings as text;
 * modelRole is 'dept' or 'pub'.
 */
public class AnalysisModel {
	private String modelId;
	private String modelName;
	private String modelType;
	private String ssId;
	/**
	 * Kept as one string; this class neither parses nor validates it, so callers read and write
	 * its format themselves.
	 */
	private String modelConfig;
	private String createUser;
	/**
	 * Not limited here to 'dept' or 'pub'; any string, or null, is accepted.
	 */
	private String modelRole;

	public String getModelId() {
		return modelId;
	}
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public String getModelType() {
		return modelType;
	}
	public void setModelType(String modelType) {
		this.modelType = modelType;
	}
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getModelConfig() {
		return modelConfig;
	}
	public void setModelConfig(String modelConfig) {
		this.modelConfig = modelConfig;
	}
	public String getCreateUser() {
		return createUser;
	}
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	public String getModelRole() {
		return modelRole;
	}
	public void setModelRole(String modelRole) {
		this.modelRole = modelRole;
	}
}
