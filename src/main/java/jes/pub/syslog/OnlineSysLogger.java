package jes.pub.syslog;

import jes.subsystem.s.OnlineLogService;

import org.apache.log4j.Logger;

/**
 * A progress log the user's browser polls: the messages go to the online log of threadId. Errors
 * are written as warnings, with the exception's message; the stack trace goes to the application
 * log.
 */
public class OnlineSysLogger implements SysLogger {
	private static final Logger logger = Logger.getLogger(OnlineSysLogger.class);

	private final String threadId;
	private final String userId;
	private final OnlineLogService onlineLogService;

	public OnlineSysLogger(String threadId, String userId, OnlineLogService onlineLogService) {
		this.threadId = threadId;
		this.userId = userId;
		this.onlineLogService = onlineLogService;
	}

	@Override
	public void info(String msg) {
		onlineLogService.info(threadId, msg, userId);
	}

	@Override
	public void warn(String msg) {
		onlineLogService.warn(threadId, msg, userId);
	}

	@Override
	public void error(String msg) {
		onlineLogService.warn(threadId, msg, userId);
	}

	@Override
	public void error(String msg, Throwable e) {
		logger.error(msg, e);
		onlineLogService.warn(threadId, msg + " " + e, userId);
	}
}
