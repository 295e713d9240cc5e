package jes.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mvel2.MVEL;

/**
 * Evaluation of a small MVEL expression over named values.
 */
public final class SafeUtil {

	private static final Logger logger = Logger.getLogger(SafeUtil.class);

	private SafeUtil() {
	}

	/**
	 * Evaluates the expression with the variables name1 = value1, name2 = value2, ... and answers its value. An
	 * error is logged and answers null.
	 */
	public static Object executeQuietly(String expression, Object... nameValuePairs) {
		Map<String, Object> vars = new HashMap<String, Object>();
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			vars.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
		}
		try {
			return MVEL.eval(expression, vars);
		} catch (RuntimeException e) {
			logger.error("Evaluating [" + expression + "] failed", e);
			return null;
		}
	}
}
