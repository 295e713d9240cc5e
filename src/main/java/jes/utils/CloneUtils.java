package jes.utils;

/**
 * Deep copies of beans.
 */
public final class CloneUtils {

	private CloneUtils() {
	}

	/** A deep copy made through JSON, so the object must be a bean that JSON carries both ways. */
	public static Object clone(Object o) {
		return StringUtil.objectFormJson(StringUtil.jsonFromObject(o), o.getClass());
	}
}
