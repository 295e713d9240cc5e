/*
 * Holds shared separators, a template path, status names and enum value sets used across the
 * report module.
 */
package jes.beehive.model;

public class Constant {

	public static final String CALIBER_SEPARATOR = "@";

	public static final String SEPARATOR = "#";

	public static final char CHAR_SEPARATOR = '#';
	/**
	 * Percent-encoded form of the # separator, for use inside URLs.
	 */
	public static final String URL_SEPARATOR = "%23";
	public static final String VM_PATH = "vm/beehive/";

	public static final String NOTRUN = "NOTRUN";

	public static final String DEPLORY_TASK_NAME = "DEPLORY_TASK";

	public enum BATCH_START_MODE {
		auto, manual
	}
	public enum VERIFY_STATUS {
		PASS, NOTPASS, NOTRUN
	}

	public enum WHETHER {
		Y, N
	}
	public enum AUDIT_DETAIL_TYPE {
		LATE, REPULSE
	}
	public enum CALC_CONTEXT_ATTR {
		rc, calcResult, summarys, bankIds, errorMsg, mvelContext, summaryId, sqlId, rely, sqlValueResult, sqlValueBankValMaps
	}
	public enum REPORT_ZERO_STATUS {
		NA, Y, N
	}

	public static final String EXTJS_RETURN_SUCCESS = "success";
	public static final String EXTJS_RETURN_FAILURE = "failure";
}
