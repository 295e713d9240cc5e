package jes.pub.runtime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jes.pub.entity.ClusterNode;
import jes.pub.entity.User;
import jes.subsystem.dao.ClusterRegMapper;

import org.mvel2.MvelContextManager;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Binds the login kept in the HTTP session (attribute {@link #SESSION_LOGIN}) to LoginManager for
 * the request, and unbinds it after, with the formula context the request left on its thread (it caches
 * report data, which must not outlive the request). A *.html call without one runs as the user "system" when it
 * comes from the address of a registered cluster node (a peer node, or an outside scheduler on such a machine);
 * from another address it is refused.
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
			if (!isClusterNode(request)) {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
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

	private static boolean isClusterNode(ServletRequest request) throws UnknownHostException {
		ClusterRegMapper nodes = WebApplicationContextUtils.getRequiredWebApplicationContext(
				request.getServletContext()).getBean(ClusterRegMapper.class);
		InetAddress caller = InetAddress.getByName(request.getRemoteAddr());
		for (ClusterNode node : nodes.getAll()) {
			try {
				for (InetAddress address : InetAddress.getAllByName(node.getInnerIp())) {
					if (address.equals(caller)) {
						return true;
					}
				}
			} catch (UnknownHostException e) {
				// a node whose address is not known here can't be the caller
			}
		}
		return false;
	}

	@Override
	public void destroy() {
	}
}
