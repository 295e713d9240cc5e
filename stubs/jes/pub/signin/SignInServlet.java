/*
 * Stand-in for the platform's sign-in service, which is not rebuilt: it signs a user of table
 * jes_user into the HTTP session without any password.
 */
package jes.pub.signin;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.pub.entity.User;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginFilter;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * /signin?userId=u: stores the Login of user u in the session under LoginFilter.SESSION_LOGIN;
 * an unknown user gets 401.
 */
public class SignInServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JdbcTemplate jdbc = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
				.getBean("jdbcTemplate", JdbcTemplate.class);
		List<User> users = jdbc.query(
				"SELECT USER_ID, USER_CNAME, INST_ID, DEPART_ID, ADMIN_FLAG, BUS_ADMIN_SS FROM jes_user WHERE USER_ID = ?",
				(rs, i) -> {
					User user = new User(rs.getString("USER_ID"), rs.getString("USER_CNAME"));
					user.setInstId(rs.getString("INST_ID"));
					user.setDepartId(rs.getString("DEPART_ID"));
					user.setRealAdmin("Y".equals(rs.getString("ADMIN_FLAG")));
					user.setBusAdminSs(rs.getString("BUS_ADMIN_SS"));
					return user;
				}, request.getParameter("userId"));
		response.setContentType("text/plain;charset=UTF-8");
		if (users.isEmpty()) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown user");
			return;
		}
		Login login = new Login(request.getSession().getId());
		login.setUser(users.get(0));
		request.getSession().setAttribute(LoginFilter.SESSION_LOGIN, login);
		response.getWriter().print("signed in: " + users.get(0).getUserId());
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}
}
