package jes.pub.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The platform's batch executor: runs the tasks on the pool of jes.beehive.batch.BatchContainerExecutor,
 * each under a copy of the caller's login, since LoginManager holds the login per thread and the pool's
 * threads have none of their own.
 */
public class BatchContainerExecutor extends jes.beehive.batch.BatchContainerExecutor {

	@Override
	public List<Object> execute(List<Callable<Object>> taskList) {
		Login login = LoginManager.getLogin();
		List<Callable<Object>> bound = new ArrayList<Callable<Object>>(taskList.size());
		for (final Callable<Object> task : taskList) {
			final Login copy = login == null ? null : login.getNewInstanceBeforeNewThread();
			bound.add(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					LoginManager.setLogin(copy);
					try {
						return task.call();
					} finally {
						LoginManager.setLogin(null);
					}
				}
			});
		}
		return super.execute(bound);
	}
}
