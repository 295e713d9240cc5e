package jes.subsystem;

/**
 * Called by PluginService.forEach once for each bean that implements the extension point T.
 */
public interface PluginCaller<T> {
	void call(T plugin);
}
