/*
 * Servlet filter that gives each request a Login. It reuses the Login in the session under
 * SESSION_KEY. When there is none, it loads the jes_user row named by the jes.login.user setting
 * (default admin) and stores it in the session. The filter fails if that user is absent.
 */
package jes.pub.runtime;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

import jes.pub.entity.User;
import jes.subsystem.s.JdbcSupportDAO;

/**
 * 登录替身（sign-in stand-in）：本程序不含登录服务。每个请求从 HTTP 会话取登录信息；
 * 会话中没有时，以设置 jes.login.user 指定的 jes_user 用户登录。
 */
public class LoginFilter implements Filter {

	public static final String SESSION_KEY = "jes.login";

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// getSession() creates a session when the request has none.
		HttpSession session = ((HttpServletRequest) request).getSession();
		Login login = (Login) session.getAttribute(SESSION_KEY);
		if (login == null) {
			String userId = JesConfig.getSetting("jes.login.user", "admin");
			List<User> users = JdbcSupportDAO.getJdbcTemplate().query(
					"select USER_ID, INST_ID, DEPART_ID from jes_user where USER_ID=?",
					new BeanPropertyRowMapper<User>(User.class), userId);
			if (users.isEmpty()) {
				throw new ServletException("jes.login.user [" + userId + "] is not in jes_user");
			}
			login = new Login(users.get(0));
			session.setAttribute(SESSION_KEY, login);
		}
		LoginManager.setLogin(login);
		try {
			chain.doFilter(request, response);
		} finally {
			// Clearing in finally stops a pooled thread from carrying this login into a later
			// request, even when the chain throws.
			LoginManager.setLogin(null);
		}
	}

	@Override
	public void destroy() {
	}
}
