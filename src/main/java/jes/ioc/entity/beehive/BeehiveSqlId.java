package jes.ioc.entity.beehive;

import java.io.UnsupportedEncodingException;

/**
 * Bean for one SQL definition. The body is held both as UTF-8 bytes and as text, and the text
 * getter reads from the bytes whenever they are set.
 */
public class BeehiveSqlId {
	
	private String sqlId;
	private String sqlShortName;
	private String sqlDesc;
	private String sqlSelectInit;
	private String sqlSelectDetail;
	private String sqlGroupInit;
	private String sqlDetailId;
	private String sqlSubject;
	private String sqlUseage;
	private byte[] sqlBody;
	private String sqlBodyStr;
	private String args;
	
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

	public String getSqlDesc() {
		return sqlDesc;
	}

	public void setSqlDesc(String sqlDesc) {
		this.sqlDesc = sqlDesc;
	}

	public String getSqlSelectInit() {
		return sqlSelectInit;
	}

	public void setSqlSelectInit(String sqlSelectInit) {
		this.sqlSelectInit = sqlSelectInit;
	}

	public String getSqlSelectDetail() {
		return sqlSelectDetail;
	}

	public void setSqlSelectDetail(String sqlSelectDetail) {
		this.sqlSelectDetail = sqlSelectDetail;
	}

	public String getSqlGroupInit() {
		return sqlGroupInit;
	}

	public void setSqlGroupInit(String sqlGroupInit) {
		this.sqlGroupInit = sqlGroupInit;
	}

	public String getSqlDetailId() {
		return sqlDetailId;
	}

	public void setSqlDetailId(String sqlDetailId) {
		this.sqlDetailId = sqlDetailId;
	}

	public String getSqlSubject() {
		return sqlSubject;
	}

	public void setSqlSubject(String sqlSubject) {
		this.sqlSubject = sqlSubject;
	}

	public String getSqlUseage() {
		return sqlUseage;
	}

	public void setSqlUseage(String sqlUseage) {
		this.sqlUseage = sqlUseage;
	}

	public byte[] getSqlBody() {
		return sqlBody;
	}

	public void setSqlBody(byte[] sqlBody) {
		this.sqlBody = sqlBody;
	}
	
	/**
	 * Decodes sqlBody again on every call while it is set, so bytes set through setSqlBody are
	 * reflected here. UTF-8 is always supported, so the catch is never reached.
	 */
	public String getSqlBodyStr() {
		try {
			if (this.sqlBody != null) {
				String sqlBody = new String(this.sqlBody, "UTF-8");
				this.sqlBodyStr = sqlBody;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return this.sqlBodyStr;
	}

	/**
	 * Updates sqlBody along with the text, so a later getSqlBodyStr returns this same string.
	 */
	public void setSqlBodyStr(String sqlBodyStr) {
		this.sqlBodyStr = sqlBodyStr;
		try {
			this.sqlBody = sqlBodyStr == null ? null : sqlBodyStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}
	
}
