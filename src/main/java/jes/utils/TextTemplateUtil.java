package jes.utils;

import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Page scripts merged from Velocity templates (UTF-8, variables as $!{x}).
 */
public final class TextTemplateUtil {

	private static final String ENCODING = "UTF-8";

	private static final VelocityEngine ENGINE = new VelocityEngine();
	static {
		Properties p = new Properties();
		p.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
		p.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		p.setProperty("class.resource.loader.cache", "true");
		p.setProperty(RuntimeConstants.INPUT_ENCODING, ENCODING);
		p.setProperty(RuntimeConstants.OUTPUT_ENCODING, ENCODING);
		p.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
		p.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, TextTemplateUtil.class.getName());
		ENGINE.init(p);
	}

	private TextTemplateUtil() {
	}

	/** Merges the class path template path ("vm/x.js" or "/vm/x.js") with the model. */
	public static String mergingByClassPath(String path, Map<String, ?> model) {
		StringWriter w = new StringWriter();
		ENGINE.getTemplate(path.startsWith("/") ? path.substring(1) : path, ENCODING).merge(context(model), w);
		return w.toString();
	}

	public static String mergingByClassPath(String path) {
		return mergingByClassPath(path, Collections.<String, Object>emptyMap());
	}

	/** Merges the template text with the model. */
	public static String mergingByString(String template, Map<String, ?> model) {
		StringWriter w = new StringWriter();
		ENGINE.evaluate(context(model), w, TextTemplateUtil.class.getSimpleName(), template);
		return w.toString();
	}

	/** A context over a copy, so that #set in a template leaves the caller's map alone. */
	private static VelocityContext context(Map<String, ?> model) {
		return new VelocityContext(new HashMap<String, Object>(model));
	}
}
