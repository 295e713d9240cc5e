/*
 * Unchecked marker exception that expression functions throw when the failure should not be
 * reported as an error.
 */
package jes.beehive.mvel.function;

/**
 * 本异常用于MVEL表达式中函数无需报送ERROR的情况
 */
public class ExemptionReportingException extends RuntimeException {

	private static final long serialVersionUID = 2961324947083419943L;
	
}
