package jes.subsystem.s;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Runs work in the background on a thread pool; the caller does not wait. A failure is only logged.
 */
@Service
public class AsynRunner {
	private static final Logger logger = Logger.getLogger(AsynRunner.class);

	private final ExecutorService executor = Executors.newCachedThreadPool();

	public void run(final Runnable work) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					work.run();
				} catch (Throwable e) {
					logger.error("后台任务执行失败", e);
				}
			}
		});
	}

	@PreDestroy
	public void shutdown() {
		executor.shutdown();
	}
}
