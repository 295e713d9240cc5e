package jes;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;

import jes.pub.ext.spring.JesContextLoaderListener;
import jes.pub.runtime.LoginFilter;
import jes.pub.signin.SignInServlet;

import org.junit.Before;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The web app joined as web.xml joins it: the root context through JesContextLoaderListener, the
 * DispatcherServlet's context, the login filter and the sign-in stand-in, against the project's
 * MariaDB (bin/db.sh). Started once for all tests.
 */
public abstract class WebAppTest {

	private static MockServletContext servletContext;
	private static WebApplicationContext wac;

	protected MockMvc mvc;

	/** The DispatcherServlet's context; its parent is the root context. */
	protected static synchronized WebApplicationContext wac() throws ServletException {
		if (wac == null) {
			servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
			servletContext.addInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, "classpath:spring/applicationContext.xml");
			new JesContextLoaderListener().contextInitialized(new ServletContextEvent(servletContext));
			MockServletConfig config = new MockServletConfig(servletContext, "dispatcher");
			config.addInitParameter("contextConfigLocation", "classpath:spring/mvc.xml");
			DispatcherServlet servlet = new DispatcherServlet();
			servlet.init(config);
			wac = servlet.getWebApplicationContext();
		}
		return wac;
	}

	@Before
	public void setUpMvc() throws ServletException {
		mvc = MockMvcBuilders.webAppContextSetup(wac())
				.addFilters(new CharacterEncodingFilter("UTF-8", true), new LoginFilter()).build();
	}

	/** Signs the user in through the sign-in stand-in; requests made with the session run as that user. */
	protected static MockHttpSession signIn(String userId) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/signin");
		request.setParameter("userId", userId);
		SignInServlet servlet = new SignInServlet();
		servlet.init(new MockServletConfig(servletContext));
		servlet.service(request, new MockHttpServletResponse());
		return (MockHttpSession) request.getSession();
	}

	/** A bean of the root context. */
	protected static <T> T bean(Class<T> type) throws ServletException {
		return wac().getParent().getBean(type);
	}
}
