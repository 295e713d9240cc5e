package jes.tools;

/**
 * Builds a value on demand, e.g. when a cache has no entry for it yet.
 */
public abstract class ObjectBuilder<T> {

	public abstract T getObject();
}
