package jes.pub.syslog;

import org.apache.log4j.Logger;

/**
 * A progress log nobody watches: the messages go to the application log only.
 */
public class NoSysLogger implements SysLogger {
	private static final Logger logger = Logger.getLogger(NoSysLogger.class);

	@Override
	public void info(String msg) {
		logger.info(msg);
	}

	@Override
	public void warn(String msg) {
		logger.warn(msg);
	}

	@Override
	public void error(String msg) {
		logger.error(msg);
	}

	@Override
	public void error(String msg, Throwable e) {
		logger.error(msg, e);
	}
}
