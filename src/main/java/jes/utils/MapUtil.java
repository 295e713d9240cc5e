package jes.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps built from alternating keys and values.
 */
public final class MapUtil {

	private MapUtil() {
	}

	/** A map of the pairs key1, value1, key2, value2, ... in that order; values may be null. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapAnything(Object... keyValues) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.put((K) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}

	public static Map<String, String> mapAnyString(String... keyValues) {
		return mapAnything((Object[]) keyValues);
	}
}
