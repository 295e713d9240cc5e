package jes.pub.model;

/**
 * The answer to an ajax call: success (false unless told otherwise) and a message.
 */
public class ResultMsg {
	private boolean success;
	private String message;

	public ResultMsg() {
	}

	public ResultMsg(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public static ResultMsg getSuccessOnly() {
		return new ResultMsg(true, null);
	}

	public static ResultMsg getFailureOnly() {
		return new ResultMsg(false, null);
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
