package jes.subsystem.s;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jes.pub.annotation.PluginDesc;
import jes.subsystem.PluginCaller;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Extension points: an interface (described by @PluginDesc) whose implementations are the Spring beans that
 * implement it.
 */
@Service
public class PluginService {
	private static final Logger logger = Logger.getLogger(PluginService.class);

	@Autowired
	private ApplicationContext applicationContext;

	private final Set<Class<?>> extensionPoints = new CopyOnWriteArraySet<Class<?>>();

	/** Records the extension point. */
	public void register(Class<?> pluginInterface) {
		extensionPoints.add(pluginInterface);
		PluginDesc desc = pluginInterface.getAnnotation(PluginDesc.class);
		logger.info("注册插件扩展点:" + pluginInterface.getName() + (desc == null ? "" : "(" + desc.desc() + ")"));
	}

	/**
	 * Calls caller with each bean implementing the interface, in the context's bean order.
	 *
	 * @throws IllegalStateException when the interface was not registered as an extension point
	 */
	public <T> void forEach(Class<T> pluginInterface, PluginCaller<T> caller) {
		if (!extensionPoints.contains(pluginInterface)) {
			throw new IllegalStateException("插件扩展点未注册:" + pluginInterface.getName());
		}
		for (T plugin : applicationContext.getBeansOfType(pluginInterface).values()) {
			caller.call(plugin);
		}
	}
}
