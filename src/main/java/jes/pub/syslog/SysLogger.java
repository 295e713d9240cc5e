package jes.pub.syslog;

/**
 * The progress log of a long job, e.g. a task deployment.
 */
public interface SysLogger {
	void info(String msg);

	void warn(String msg);

	void error(String msg);

	void error(String msg, Throwable e);
}
