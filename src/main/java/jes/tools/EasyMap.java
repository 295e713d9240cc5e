package jes.tools;

import java.util.LinkedHashMap;

/**
 * A map in insertion order whose putValue returns the map, so entries can be chained.
 */
public class EasyMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public EasyMap<K, V> putValue(K key, V value) {
		put(key, value);
		return this;
	}
}
