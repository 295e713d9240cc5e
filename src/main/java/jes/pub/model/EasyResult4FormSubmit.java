package jes.pub.model;

import jes.utils.StringUtil;

/**
 * The answer to a form submit: success (true unless told otherwise), a message and a result.
 */
public class EasyResult4FormSubmit {
	private boolean success = true;
	private String msg;
	private Object result;

	public EasyResult4FormSubmit() {
	}

	public EasyResult4FormSubmit(boolean success) {
		this.success = success;
	}

	public EasyResult4FormSubmit(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	/** The JSON text, for answers to multipart uploads that are written as text. */
	public String toJson() {
		return StringUtil.jsonFromObject(this);
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
