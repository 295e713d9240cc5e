package jes.pub.ext.spring;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;

/**
 * Loads the root Spring context, after recording the web app's context path and real path.
 */
public class JesContextLoaderListener extends ContextLoaderListener {
	private static String webAppName;
	private static String appStorePath;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		webAppName = context.getContextPath();
		appStorePath = context.getRealPath("/");
		super.contextInitialized(event);
	}

	/** The context path: "" for the root, else "/name". */
	public static String getWebAppName() {
		return webAppName;
	}

	/** The web app's directory on disk. */
	public static String getAppStorePath() {
		return appStorePath;
	}
}
