package jes.pub.runtime;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jes.pub.entity.User;

import org.mvel2.MvelContextManager;

/**
 * Binds the login kept in the HTTP session (attribute {@link #SESSION_LOGIN}) to LoginManager for
 * the request, and unbinds it after, with the formula context the request left on its thread (it caches
 * report data, which must not outlive the request). A *.html call without one (a peer node or an outside
 * scheduler) runs as the user "system".
 */
public class LoginFilter implements Filter {
	public static final String SESSION_LOGIN = "JES_LOGIN";

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpSession session = ((HttpServletRequest) request).getSession(false);
		Login login = session == null ? null : (Login) session.getAttribute(SESSION_LOGIN);
		if (login == null && ((HttpServletRequest) request).getRequestURI().endsWith(".html")) {
			login = new Login("system");
			login.setUser(new User("system", "system"));
		}
		LoginManager.setLogin(login);
		try {
			chain.doFilter(request, response);
		} finally {
			LoginManager.setLogin(null);
			MvelContextManager.setContext(null);
		}
	}

	@Override
	public void destroy() {
	}
}
