/*
 * Stand-in: an addition the program expects inside MVEL that no served mvel2 jar holds.
 * The variables of one formula run: a HashMap with putValue.
 */
package org.mvel2;

import java.util.HashMap;

public class MvelContext<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public void putValue(K key, V value) {
		put(key, value);
	}

	/** A variable by name, typed as the caller reads it. */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) super.get(key);
	}
}
