package jes.pub.runtime;

/**
 * The login of the current request or worker thread. LoginFilter binds the session's login for
 * each request; a worker thread binds a copy made with Login.getNewInstanceBeforeNewThread.
 */
public final class LoginManager {
	private static final ThreadLocal<Login> LOGIN = new ThreadLocal<Login>();

	private LoginManager() {
	}

	/** The current login, or null when none is bound. */
	public static Login getLogin() {
		return LOGIN.get();
	}

	/** Binds login to the current thread; null unbinds. */
	public static void setLogin(Login login) {
		if (login == null) {
			LOGIN.remove();
		} else {
			LOGIN.set(login);
		}
	}

	public static String getUserId() {
		return getLogin().getUserId();
	}
}
