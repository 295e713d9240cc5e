package jes.subsystem.s;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.pub.entity.OnlineLog;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The progress log of a background job, kept in memory per (threadId, userId) and polled by the browser
 * (refreshOnlineLog.ajax). Log times are unique and rising within one log, so a poll with the last time
 * it saw gets exactly the newer entries. A finished log is dropped an hour after its finish flag.
 */
@Service
public class OnlineLogService {
	private static final Logger logger = Logger.getLogger(OnlineLogService.class);

	/** The last entry of a finished job; the page stops polling on it. */
	public static final String FINISH_FLAG = "[MISSION_COMPLETE].";

	private static final long KEEP_FINISHED_MILLIS = 3600 * 1000L;

	private final Map<String, ThreadLog> logs = new ConcurrentHashMap<String, ThreadLog>();

	public void info(String threadId, String msg, String userId) {
		logger.info("[" + threadId + "] " + msg);
		add(threadId, userId, "INFO", msg);
	}

	public void warn(String threadId, String msg, String userId) {
		logger.warn("[" + threadId + "] " + msg);
		add(threadId, userId, "WARN", msg);
	}

	public void insertOnlineLog(String threadId, String msg, String userId) {
		info(threadId, msg, userId);
	}

	/** Logs for the thread and user of the current login. */
	public void insertOnlineLog(String msg) {
		Login login = LoginManager.getLogin();
		info(login.getThreadId(), msg, login.getUserId());
	}

	public void insertFinishFlag(String threadId, String userId) {
		add(threadId, userId, "INFO", FINISH_FLAG).finished = System.currentTimeMillis();
	}

	/** Every entry of filter's threadId and userId. */
	public List<OnlineLog> getonlineLogList(OnlineLog filter) {
		return since(filter, null);
	}

	/** The entries of filter's threadId and userId logged after filter's logTime. */
	public List<OnlineLog> getonlineLogListByLogTime(OnlineLog filter) {
		return since(filter, filter.getLogTime());
	}

	private List<OnlineLog> since(OnlineLog filter, String logTime) {
		List<OnlineLog> result = new ArrayList<OnlineLog>();
		ThreadLog log = logs.get(key(filter.getThreadId(), filter.getUserId()));
		if (log != null) {
			synchronized (log) {
				for (OnlineLog entry : log.entries) {
					if (logTime == null || entry.getLogTime().compareTo(logTime) > 0) {
						result.add(entry);
					}
				}
			}
		}
		return result;
	}

	private ThreadLog add(String threadId, String userId, String level, String msg) {
		String key = key(threadId, userId);
		ThreadLog log = logs.get(key);
		if (log == null) {
			dropFinished();
			logs.putIfAbsent(key, new ThreadLog());
			log = logs.get(key);
		}
		synchronized (log) {
			log.last = Math.max(System.currentTimeMillis(), log.last + 1);
			OnlineLog entry = new OnlineLog();
			entry.setThreadId(threadId);
			entry.setUserId(userId);
			entry.setLogLevel(level);
			entry.setLogTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(log.last)));
			entry.setLogInfo(msg);
			log.entries.add(entry);
		}
		return log;
	}

	private void dropFinished() {
		long now = System.currentTimeMillis();
		for (Iterator<ThreadLog> it = logs.values().iterator(); it.hasNext();) {
			ThreadLog log = it.next();
			if (log.finished > 0 && now - log.finished > KEEP_FINISHED_MILLIS) {
				it.remove();
			}
		}
	}

	private static String key(String threadId, String userId) {
		return threadId + "\t" + userId;
	}

	private static class ThreadLog {
		final List<OnlineLog> entries = new ArrayList<OnlineLog>();
		long last;
		volatile long finished;
	}
}
