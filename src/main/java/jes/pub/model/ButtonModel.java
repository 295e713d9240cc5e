package jes.pub.model;

/**
 * How a configured button is shown. dealType "hidden" hides it and "disabled" disables it.
 */
public class ButtonModel {
	private String buttonKey;
	private String dealType;

	public String getButtonKey() {
		return buttonKey;
	}

	public void setButtonKey(String buttonKey) {
		this.buttonKey = buttonKey;
	}

	public String getDealType() {
		return dealType;
	}

	public void setDealType(String dealType) {
		this.dealType = dealType;
	}

	/**
	 * The button's state as properties of an ExtJS button config, e.g. "hidden:false,disabled:false".
	 */
	public String getExtJsSimpleScript() {
		return "hidden:" + "hidden".equals(dealType) + ",disabled:" + "disabled".equals(dealType);
	}
}
