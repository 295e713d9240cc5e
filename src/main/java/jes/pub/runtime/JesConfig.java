package jes.pub.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The saved system configuration (loaded by SystemConfigDAO). Keys of a subsystem are written
 * "ssId.KEY".
 */
public final class JesConfig {
	private static volatile Map<String, String> values = Collections.emptyMap();

	private JesConfig() {
	}

	/** Replaces all saved values. */
	public static void setValues(Map<String, String> saved) {
		values = new HashMap<String, String>(saved);
	}

	/** The saved value, or null. */
	public static String getConfigValue(String key) {
		return values.get(key);
	}

	/** The saved value, or defaultValue when none is saved or it is blank. */
	public static String getConfigValue(String key, String defaultValue) {
		String value = values.get(key);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	public static long getConfigValue(String key, long defaultValue) {
		String value = getConfigValue(key, (String) null);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	/** Development mode (JES_DEV_ENV=Y): verbose formula logging, no cell view cache. */
	public static boolean isDevEnv() {
		return "Y".equals(getConfigValue("JES_DEV_ENV", "N"));
	}

	/** Logs and thread names in English (JES_LOG_BY_EN=Y). */
	public static boolean isLogbyEn() {
		return "Y".equals(getConfigValue("JES_LOG_BY_EN", "N"));
	}
}
