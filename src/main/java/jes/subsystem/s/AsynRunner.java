package jes.subsystem.s;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Runs work in the background on a thread pool; the caller does not wait. A failure is only logged.
 * The work runs under a copy of the caller's login (the services it calls read the current login).
 */
@Service
public class AsynRunner {
	private static final Logger logger = Logger.getLogger(AsynRunner.class);

	private final ExecutorService executor = Executors.newCachedThreadPool();

	public void run(final Runnable work) {
		Login login = LoginManager.getLogin();
		final Login copy = login == null ? null : login.getNewInstanceBeforeNewThread();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				LoginManager.setLogin(copy);
				try {
					work.run();
				} catch (Throwable e) {
					logger.error("后台任务执行失败", e);
				} finally {
					LoginManager.setLogin(null);
				}
			}
		});
	}

	@PreDestroy
	public void shutdown() {
		executor.shutdown();
	}
}
