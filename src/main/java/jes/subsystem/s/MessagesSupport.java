package jes.subsystem.s;

import java.util.Locale;

import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The program's texts by key, from the bundle i18n/messages (UTF-8). A key without a text answers the
 * caller's default, formatted with the args ({0}, {1} ... as java.text.MessageFormat) when there are args.
 */
@Component
public class MessagesSupport {

	private static final ResourceBundleMessageSource MESSAGES = new ResourceBundleMessageSource();

	static {
		MESSAGES.setBasename("i18n/messages");
		MESSAGES.setDefaultEncoding("UTF-8");
		MESSAGES.setFallbackToSystemLocale(false);
	}

	/**
	 * @param locale null for the current user's language
	 */
	public static String getMessage(String key, Object[] args, String defaultMsg, Locale locale) {
		return MESSAGES.getMessage(key, args, defaultMsg, locale == null ? userLocale() : locale);
	}

	/** The key itself where no text is known. */
	public static String getMessage(String key, Object[] args, Locale locale) {
		return getMessage(key, args, key, locale);
	}

	/** A text for logs and audit records, in English when the logs are kept in English. */
	public static String getLoggerMessage(String key, Object[] args) {
		return getMessage(key, args, key, JesConfig.isLogbyEn() ? Locale.ENGLISH : Locale.CHINA);
	}

	private static Locale userLocale() {
		Login login = LoginManager.getLogin();
		if (login == null || !StringUtils.hasText(login.getLocaleLanguage())) {
			return Locale.getDefault();
		}
		return StringUtils.parseLocaleString(login.getLocaleLanguage());
	}
}
