package jes.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jes.tools.ObjectBuilder;

/**
 * Named in-memory caches of values by key, kept until cleared.
 */
public final class CacheUtil {

	private static final ConcurrentMap<String, ConcurrentMap<String, Object>> CACHES = new ConcurrentHashMap<String, ConcurrentMap<String, Object>>();

	private CacheUtil() {
	}

	/** Makes the cache known; description names it for people. */
	public static void registerCache(String name, String description) {
		cache(name);
	}

	/**
	 * The cached value of key, or else the builder's value, which is then cached (a null value is not cached).
	 */
	public static <T> T getCacheValue(String name, String key, ObjectBuilder<T> builder) {
		ConcurrentMap<String, Object> cache = cache(name);
		@SuppressWarnings("unchecked")
		T value = (T) cache.get(key);
		if (value == null) {
			value = builder.getObject();
			if (value != null) {
				cache.put(key, value);
			}
		}
		return value;
	}

	public static void putCache(String name, String key, Object value) {
		cache(name).put(key, value);
	}

	public static void clearCache(String name) {
		cache(name).clear();
	}

	private static ConcurrentMap<String, Object> cache(String name) {
		ConcurrentMap<String, Object> cache = CACHES.get(name);
		if (cache == null) {
			CACHES.putIfAbsent(name, new ConcurrentHashMap<String, Object>());
			cache = CACHES.get(name);
		}
		return cache;
	}
}
