/*
 * Keeps the current Login in a ThreadLocal. A null login removes the entry, and getUserId returns
 * null when nothing is bound.
 */
package jes.pub.runtime;

/**
 * 当前线程的登录信息
 */
public class LoginManager {

	private static final ThreadLocal<Login> CURRENT = new ThreadLocal<Login>();

	public static Login getLogin() {
		return CURRENT.get();
	}

	public static String getUserId() {
		Login login = CURRENT.get();
		return login == null ? null : login.getUserId();
	}

	public static void setLogin(Login login) {
		if (login == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(login);
		}
	}
}
