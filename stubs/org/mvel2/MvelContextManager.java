/*
 * Stand-in: an addition the program expects inside MVEL that no served mvel2 jar holds.
 * Holds the current MvelContext of each thread.
 */
package org.mvel2;

public class MvelContextManager {

	private static final ThreadLocal<MvelContext<String, Object>> CURRENT = new ThreadLocal<MvelContext<String, Object>>();

	public static MvelContext<String, Object> getContext() {
		return CURRENT.get();
	}

	public static void setContext(MvelContext<String, Object> context) {
		CURRENT.set(context);
	}

	public static MvelContext<String, Object> getContextElseNew() {
		MvelContext<String, Object> context = CURRENT.get();
		if (context == null) {
			context = new MvelContext<String, Object>();
			CURRENT.set(context);
		}
		return context;
	}
}
