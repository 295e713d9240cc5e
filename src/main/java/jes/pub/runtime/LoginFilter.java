package jes.pub.runtime;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.mvel2.MvelContextManager;

/**
 * Binds the login kept in the HTTP session (attribute {@link #SESSION_LOGIN}) to LoginManager for
 * the request, or a login without a user when there is none (a peer node's call), and unbinds it after, with
 * the formula context the request left on its thread (it caches report data, which must not outlive the request).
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
		// a request with no signed-in user (a peer node's call) runs under a login of its own, without a user
		LoginManager.setLogin(login != null ? login : new Login(UUID.randomUUID().toString()));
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
