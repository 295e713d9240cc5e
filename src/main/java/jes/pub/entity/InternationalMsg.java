/*
 * Keeps one caption in two languages as five String fields; choosing messageContent or
 * messageEnContent for a user is left to the caller.
 */
package jes.pub.entity;

/**
 * A translated caption, e.g. of a button (messageType BUTTON), keyed by messageKey.
 */
public class InternationalMsg {
	private String ssId;
	private String messageType;
	private String messageKey;
	/**
	 * Either text may be null on its own; no fallback from one language to the other happens here.
	 */
	private String messageContent;
	private String messageEnContent;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getMessageEnContent() {
		return messageEnContent;
	}

	public void setMessageEnContent(String messageEnContent) {
		this.messageEnContent = messageEnContent;
	}
}
