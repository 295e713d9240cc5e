package jes.subsystem.s;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import jes.pub.entity.User;
import jes.pub.runtime.AbstractScheduledTask;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.ScheduledTaskResult;
import jes.pub.runtime.SchedulerTaskContainer;
import jes.tools.frequence.Frequence;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * The scheduler, started once the root context is up and checking once a minute under the login of user "system".
 * <p>
 * Tasks: the AbstractScheduledTasks listed by every SchedulerTaskContainer bean. A task is due when its startTime
 * ("HH:mm") of a day d has come and d minus offsetDay days is the data date (last day) of a period of its frequency;
 * it then runs for that data date: checkRunned, checkErrorInfo, runTask, wirteLogger.
 * <p>
 * Periodic jobs: each jes.pub.runtime.Runnable bean runs on the first check of every day, with the configuration
 * value (JesConfig) keyed by its bean name.
 */
@Component
public class SchedulerTaskRunner implements ApplicationListener<ContextRefreshedEvent> {
	private static final Logger logger = Logger.getLogger(SchedulerTaskRunner.class);

	@Autowired
	private ApplicationContext applicationContext;

	private ScheduledExecutorService executor;
	private LocalDateTime lastCheck;
	private LocalDate lastJobDay;

	@Override
	public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
		if (event.getApplicationContext() != applicationContext || executor != null) {
			return;
		}
		lastCheck = LocalDateTime.now();
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(java.lang.Runnable r) {
				Thread thread = new Thread(r, "jes-scheduler");
				thread.setDaemon(true);
				return thread;
			}
		});
		executor.scheduleAtFixedRate(new java.lang.Runnable() {
			@Override
			public void run() {
				check(LocalDateTime.now());
			}
		}, 60 - lastCheck.getSecond(), 60, TimeUnit.SECONDS);
	}

	@PreDestroy
	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	private synchronized void check(LocalDateTime now) {
		Login login = new Login("scheduler");
		login.setUser(new User("system", "system"));
		LoginManager.setLogin(login);
		try {
			if (!now.toLocalDate().equals(lastJobDay)) {
				lastJobDay = now.toLocalDate();
				runJobs();
			}
			for (SchedulerTaskContainer container : applicationContext.getBeansOfType(SchedulerTaskContainer.class).values()) {
				for (AbstractScheduledTask task : container.list()) {
					runIfDue(task, now);
				}
			}
		} catch (RuntimeException e) {
			logger.error("调度检查失败", e);
		} finally {
			lastCheck = now;
			LoginManager.setLogin(null);
		}
	}

	private void runJobs() {
		for (Map.Entry<String, jes.pub.runtime.Runnable> job : applicationContext.getBeansOfType(
				jes.pub.runtime.Runnable.class).entrySet()) {
			try {
				job.getValue().run(JesConfig.getConfigValue(job.getKey(), ""));
			} catch (RuntimeException e) {
				logger.error("定时作业失败:" + job.getKey(), e);
			}
		}
	}

	private void runIfDue(AbstractScheduledTask task, LocalDateTime now) {
		String dataDate = null;
		try {
			dataDate = dueDataDate(task, lastCheck, now);
			if (dataDate == null || task.checkRunned(dataDate)) {
				return;
			}
			Map<String, String> errorInfo = task.checkErrorInfo(dataDate);
			if (errorInfo != null && "false".equals(errorInfo.get("errorInfo"))) {
				logger.warn("任务[" + task.getTaskId() + "][" + dataDate + "]不能执行:" + errorInfo.get("msg"));
				return;
			}
			ScheduledTaskResult result = task.runTask(dataDate);
			task.wirteLogger(dataDate, result);
		} catch (Throwable e) {
			logger.error("任务[" + task.getTaskId() + "][" + dataDate + "]执行失败", e);
		}
	}

	/**
	 * The data date the task is due for in (from, to], or null: a day d in that span whose startTime lies in it
	 * and for which d minus offsetDay days ends a period of the task's frequency.
	 */
	static String dueDataDate(AbstractScheduledTask task, LocalDateTime from, LocalDateTime to) {
		if (task.getStartTime() == null || task.getFrequenceType() == null) {
			return null;
		}
		LocalTime startTime = LocalTime.parse(task.getStartTime().trim());
		for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
			LocalDateTime start = day.atTime(startTime);
			String base = day.minusDays(task.getOffsetDay()).toString();
			if (start.isAfter(from) && !start.isAfter(to)
					&& base.equals(Frequence.getInstance(base, task.getFrequenceType()).getDataDate())) {
				return base;
			}
		}
		return null;
	}
}
